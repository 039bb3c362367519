/*
 * Tests members end to end: an in-JVM member s1 whose client is a recording proxy, and a second
 * member t1 run as a child JVM. t1 reaches its desktop app on 47463, which is either a Thrift
 * server in this JVM backed by another recorder, or the CSharpApp process. The test drives t1
 * through its ClassCommRemoteService on 47462 and polls the recorders until the expected calls
 * show up, since delivery happens on other threads. A further test checks that a member whose
 * start failed can be started again.
 */
package com.dorbevex.classcomm;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;
import org.junit.Test;

/**
 * A class of two members: this JVM is member s1, and member t1 is a Bootstrap process whose desktop
 * app is this JVM or CSharpApp.
 */
public class MembersTest {

	/** Records each call as [method, arguments...], bytes as ISO-8859-1 text; receiveInClass answers 7. */
	static class Recorder implements InvocationHandler {
		/**
		 * Copy-on-write because calls are added from server and messaging threads while the test
		 * thread reads and searches the list.
		 */
		final List<List<Object>> calls = new CopyOnWriteArrayList<List<Object>>();

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			List<Object> call = new ArrayList<Object>(List.of(method.getName()));
			for(Object arg : args){
				// ISO-8859-1 maps each byte to one char, so any bytes survive and compare equal to
				// strings built by bytes() or new String(bytes, ISO_8859_1); array() takes the
				// whole backing array.
				call.add(arg instanceof ByteBuffer ? new String(((ByteBuffer)arg).array(), ISO_8859_1) : arg);
			}
			calls.add(call);
			// Only receiveInClass returns int, so it answers 7 and every void method gets null;
			// the 7 reappears in sendInClass's answer {"s1":7}.
			return method.getReturnType() == int.class ? 7 : null;
		}

		<T> T as(Class<T> type) {
			return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, this));
		}

		void await(Object... call) throws InterruptedException {
			List<Object> expected = Arrays.asList(call);
			// Matching is by equality of the whole call list, so the order in which calls arrived
			// does not matter.
			boolean found = until(() -> calls.contains(expected));
			assertTrue(expected + " not among " + calls, found);
		}
	}

	/** Waits up to 30 seconds for done. */
	static boolean until(BooleanSupplier done) throws InterruptedException {
		// 300 rounds of 100 ms give the 30 seconds; the check after the loop lets a condition that
		// turned true during the last sleep still count.
		for(int i = 0; i < 300 && !done.getAsBoolean(); i++){
			Thread.sleep(100);
		}
		return done.getAsBoolean();
	}

	/** A child JVM on this classpath, printing UTF-8. */
	static ProcessBuilder java(String main, String... args) {
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Djava.net.preferIPv4Stack=true", "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), main));
		command.addAll(List.of(args));
		// Merging stderr into stdout lets one file or one reader take all of the child's output.
		return new ProcessBuilder(command).redirectErrorStream(true);
	}

	/** Connects to the member's ClassCommRemoteService on 47462 once it listens. */
	static ClassCommRemoteService.Stub member() throws Exception {
		// Tries up to 301 times, 100 ms apart, and rethrows the last transport failure once the
		// member still isn't listening.
		for(int i = 0; ; i++){
			try{
				TSocket transport = new TSocket("127.0.0.1", 47462);
				transport.open();
				return new ClassCommRemoteService.Stub(new TCompactProtocol(transport));
			}catch(TTransportException e){
				if(i == 300){
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	static ByteBuffer bytes(String text) {
		return ByteBuffer.wrap(text.getBytes(ISO_8859_1));
	}

	@Test
	public void twoMembers() throws Exception {
		// A class id taken from nanoTime keeps each run from meeting members of an earlier one.
		String classId = "c" + System.nanoTime();
		Recorder s1 = new Recorder(), app = new Recorder();
		ClassComm comm = ClassComm.getInstance("s1", classId, false, s1.as(ClassCommClient.class), "1M", "60K", "1M", "60K");
		// Plays t1's desktop app: t1 connects to 47463 and its calls land in the app recorder.
		TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(new TServerSocket(47463))
				.protocolFactory(new TCompactProtocol.Factory())
				.processor(new ClassCommRemoteClient.Processor<ClassCommRemoteClient.Iface>(app.as(ClassCommRemoteClient.Iface.class))));
		new Thread(server::serve).start();
		Process t1 = java("com.dorbevex.classcomm.Bootstrap", "-id", "t1", "-class", classId, "-teacher", "true")
				.redirectOutput(new File("target/t1.log")).start();
		try{
			ClassCommRemoteService.Stub member = member();
			// Both sides must see the same two-member view before any message is sent.
			app.await("perceptInClass", List.of("s1", "t1"));
			s1.await("perceptInClass", List.of("s1", "t1"));
			assertEquals("t1", member.getTeacherId());
			assertEquals("t1", comm.getTeacherId());

			// The answer maps each receiving member's id to what its client returned, here the
			// recorder's 7.
			assertEquals("{\"s1\":7}", member.sendInClass(List.of("s1"), 3, bytes("note")));
			s1.await("receiveInClass", "t1", 3, "note");

			comm.join("g");
			member.join("g");
			s1.await("perceptInGroup", List.of("s1", "t1"));
			app.await("perceptInGroup", List.of("s1", "t1"));
			member.sendInGroup(List.of("s1"), 4, bytes("group"));
			s1.await("receiveInGroup", "t1", 4, "group");
			// t1 hands each group message to its app on a thread of its own, all through one connection.
			for(int i = 0; i < 20; i++){
				comm.sendInGroup(List.of("t1"), i, bytes("m" + i));
			}
			// Each of the 20 messages must reach the app with its own what and content, though not
			// necessarily in order.
			for(int i = 0; i < 20; i++){
				app.await("receiveInGroup", "s1", i, "m" + i);
			}
			member.leave();
			// After t1 leaves, s1's group view shrinks to itself alone.
			s1.await("perceptInGroup", List.of("s1"));

			member.stop();
			// stop must end the t1 process by itself, with exit code 0.
			assertTrue(t1.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, t1.exitValue());
		}finally{
			t1.destroyForcibly();
			server.stop();
			comm.stop();
		}
	}

	/** A start that throws leaves nothing open, so the next getInstance starts the member again. */
	@Test
	public void startIsRetriedAfterItFailed() throws Exception {
		Recorder t1 = new Recorder();
		// A multicast port above 65535 makes the first start throw IllegalArgumentException.
		System.setProperty("jgroups.udp.mcast_port", "70000");
		try{
			assertThrows(IllegalArgumentException.class, () -> ClassComm.getInstance("t1", "c" + System.nanoTime(), true, t1.as(ClassCommClient.class), "1M", "60K", "1M", "60K"));
		}finally{
			System.clearProperty("jgroups.udp.mcast_port");
		}
		// Same member id, with the property cleared, must start normally.
		ClassComm comm = ClassComm.getInstance("t1", "c" + System.nanoTime(), true, t1.as(ClassCommClient.class), "1M", "60K", "1M", "60K");
		try{
			assertEquals("t1", comm.getTeacherId());
		}finally{
			comm.stop();
		}
	}

	/** CSharpApp starts t1 through bin/c:\start.bat and sends the .jpg files in c:\ twice. */
	@Test
	public void csharpAppSendsItsPictures() throws Exception {
		String classId = "c" + System.nanoTime();
		Recorder s1 = new Recorder();
		ClassComm comm = ClassComm.getInstance("s1", classId, false, s1.as(ClassCommClient.class), "1M", "60K", "1M", "60K");
		// A subdirectory literally named c:\ inside the working directory holds the pictures.
		File dir = Files.createTempDirectory("csharpapp").toFile(), pictures = new File(dir, "c:\\");
		pictures.mkdir();
		byte[] big = new byte[100000], small = new byte[3000];
		new Random().nextBytes(big);
		new Random().nextBytes(small);
		Files.write(new File(pictures, "big.jpg").toPath(), big);
		Files.write(new File(pictures, "small.JPG").toPath(), small);
		// Only the two .jpg files count, in either case of extension; note.txt must not be sent,
		// so two rounds give four screens.
		Files.write(new File(pictures, "note.txt").toPath(), small);
		ProcessBuilder builder = java("com.dorbevex.classcomm.CSharpApp", "t1", classId, "true", "1M", "60K", "1M", "60K", "2").directory(dir);
		// Putting bin first on PATH lets CSharpApp find its start script there.
		builder.environment().put("PATH", new File("bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		Process app = builder.start();
		List<String> out = new CopyOnWriteArrayList<String>();
		// Reads the child's output on its own thread, so the child never blocks on a full pipe and
		// the test can look for the prompt.
		new Thread(() -> new BufferedReader(new InputStreamReader(app.getInputStream(), UTF_8)).lines().forEach(out::add)).start();
		OutputStream enter = app.getOutputStream();
		try{
			ClassCommRemoteService.Stub member = member();
			enter.write('\n');
			enter.flush();
			assertTrue(out.toString(), until(() -> out.contains("回车开始操作...")));
			enter.write('\n');
			enter.flush();
			assertTrue(s1.calls.toString(), until(() -> s1.calls.stream().filter(call -> call.get(0).equals("receiveScreen")).count() == 4));
			assertEquals(2, Collections.frequency(s1.calls, List.of("receiveScreen", "t1", new String(big, ISO_8859_1))));
			assertEquals(2, Collections.frequency(s1.calls, List.of("receiveScreen", "t1", new String(small, ISO_8859_1))));
			member.stop();
		}finally{
			// Kills the processes CSharpApp started as well, which destroying the app alone would
			// leave running.
			app.descendants().forEach(ProcessHandle::destroyForcibly);
			app.destroyForcibly();
			comm.stop();
		}
	}
}
