package com.dorbevex.classcomm;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * What a member does for its desktop app: ClassComm does it over JGroups, and
 * ClassCommRemoteServiceProxy serves it to the app as ClassCommRemoteService.
 */
public interface ClassCommService {

	String sendInClass(List<String> friendIds, int what, ByteBuffer content) throws Exception;

	void sendScreen(List<String> friendIds, ByteBuffer screen) throws Exception;

	String getTeacherId() throws Exception;

	void join(String groupId) throws Exception;

	void sendInGroup(List<String> friendIds, int what, ByteBuffer content) throws Exception;

	void leave() throws Exception;

	void stop() throws Exception;
}
