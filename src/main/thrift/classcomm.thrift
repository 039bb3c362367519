namespace java com.dorbevex.classcomm.thrift

// Served by each member on 47462: what the desktop app asks of the class.
service ClassCommRemoteService {
	string sendInClass(1: list<string> friendIds, 2: i32 what, 3: binary content),
	void sendScreen(1: list<string> friendIds, 2: binary screen),
	string getTeacherId(),
	oneway void join(1: string groupId),
	void sendInGroup(1: list<string> friendIds, 2: i32 what, 3: binary content),
	oneway void leave(),
	oneway void stop()
}

// Served by the desktop app on 47463: what the class hands to it.
service ClassCommRemoteClient {
	i32 receiveInClass(1: string fromId, 2: i32 what, 3: binary content),
	void receiveScreen(1: string fromId, 2: binary screen),
	void receiveInGroup(1: string fromId, 2: i32 what, 3: binary content),
	oneway void perceptInClass(1: list<string> view),
	oneway void perceptInGroup(1: list<string> view)
}
