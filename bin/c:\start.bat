#!/bin/sh
# The launcher that CSharpApp runs as c:\start.bat, found with this folder on PATH: starts a
# Bootstrap member with the arguments it is given, on the classpath the build leaves in target/.
top=$(cd "$(dirname "$0")/.." && pwd)
exec java -cp "$top/target/classes:$top/target/lib/*" com.dorbevex.classcomm.Bootstrap "$@"
