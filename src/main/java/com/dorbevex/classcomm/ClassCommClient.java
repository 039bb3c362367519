package com.dorbevex.classcomm;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * What a member hands to its desktop app: Bootstrap gives ClassComm a ClassCommRemoteClient.Stub
 * as one.
 */
public interface ClassCommClient {

	int receiveInClass(String fromId, int what, ByteBuffer content) throws Exception;

	void receiveScreen(String fromId, ByteBuffer screen) throws Exception;

	void receiveInGroup(String fromId, int what, ByteBuffer content) throws Exception;

	void perceptInClass(List<String> view) throws Exception;

	void perceptInGroup(List<String> view) throws Exception;
}
