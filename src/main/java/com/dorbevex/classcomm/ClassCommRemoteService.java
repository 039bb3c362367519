/*
 * Extends the generated service a member serves, adding a Stub that the desktop app or a test uses
 * to call a member, and an AsyncProcessor that serves the seven calls on a nonblocking Thrift
 * server. Incoming calls are matched by method name against a map built in each constructor. Every
 * entry is a generated process function with getResultHandler overridden, so argument reading and
 * the AsyncIface call stay generated, while the returned Service*Callback is what receives the
 * result or the error.
 */
package com.dorbevex.classcomm;

import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.AsyncProcessFunction;
import org.apache.thrift.TBase;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.AbstractNonblockingServer.AsyncFrameBuffer;

/**
 * The service a member serves on 47462. Iface, Processor and the structs are generated from
 * src/main/thrift; this adds the Stub and an AsyncProcessor that answers through the Service*Callback
 * classes.
 */
public class ClassCommRemoteService extends com.dorbevex.classcomm.thrift.ClassCommRemoteService {

	/**
	 * Unlike ClassCommRemoteClient.Stub it implements no local interface, so callers use the
	 * generated Client's methods directly and handle its Thrift exceptions.
	 */
	public static class Stub extends Client {
		public Stub(TProtocol prot) {
			super(prot);
		}
	}

	public static class AsyncProcessor<I extends AsyncIface> extends org.apache.thrift.TBaseAsyncProcessor<I> {
		static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(AsyncProcessor.class.getName());

		public AsyncProcessor(I iface) {
			super(iface, getProcessMap());
		}

		private static <I extends AsyncIface> Map<String, AsyncProcessFunction<I, ? extends TBase, ?>> getProcessMap() {
			// Seven entries, one for each method of ClassCommService; a name left out here is not
			// dispatched even though the generated Client can still send it.
			Map<String, AsyncProcessFunction<I, ? extends TBase, ?>> processMap = new HashMap<String, AsyncProcessFunction<I, ? extends TBase, ?>>();
			processMap.put("sendInClass", new sendInClass<I>());
			processMap.put("sendScreen", new sendScreen<I>());
			processMap.put("getTeacherId", new getTeacherId<I>());
			processMap.put("join", new join<I>());
			processMap.put("sendInGroup", new sendInGroup<I>());
			processMap.put("leave", new leave<I>());
			processMap.put("stop", new stop<I>());
			return processMap;
		}

		public static class sendInClass<I extends AsyncIface> extends com.dorbevex.classcomm.thrift.ClassCommRemoteService.AsyncProcessor.sendInClass<I> {
			@Override
			public AsyncMethodCallback<String> getResultHandler(AsyncFrameBuffer fb, int seqid) {
				// The String type matches what sendInClass returns; MembersTest reads that answer
				// as a JSON object of member id to the value each member's receiveInClass
				// returned.
				return new ServiceSendInClassCallback(this, this, fb, seqid);
			}
		}

		public static class sendScreen<I extends AsyncIface> extends com.dorbevex.classcomm.thrift.ClassCommRemoteService.AsyncProcessor.sendScreen<I> {
			@Override
			public AsyncMethodCallback<Void> getResultHandler(AsyncFrameBuffer fb, int seqid) {
				return new ServiceSendScreenCallback(this, this, fb, seqid);
			}
		}

		public static class getTeacherId<I extends AsyncIface> extends com.dorbevex.classcomm.thrift.ClassCommRemoteService.AsyncProcessor.getTeacherId<I> {
			@Override
			public AsyncMethodCallback<String> getResultHandler(AsyncFrameBuffer fb, int seqid) {
				// getTeacherId is the other call that answers with a String, and like sendInClass
				// its callback gets the frame buffer and sequence id.
				return new ServiceGetTeacherIdCallback(this, this, fb, seqid);
			}
		}

		public static class join<I extends AsyncIface> extends com.dorbevex.classcomm.thrift.ClassCommRemoteService.AsyncProcessor.join<I> {
			@Override
			public AsyncMethodCallback<Void> getResultHandler(AsyncFrameBuffer fb, int seqid) {
				// join, leave and stop hand their callback only the function, with no frame buffer
				// or sequence id, unlike sendInClass, sendScreen, getTeacherId and sendInGroup.
				return new ServiceJoinCallback(this);
			}
		}

		public static class sendInGroup<I extends AsyncIface> extends com.dorbevex.classcomm.thrift.ClassCommRemoteService.AsyncProcessor.sendInGroup<I> {
			@Override
			public AsyncMethodCallback<Void> getResultHandler(AsyncFrameBuffer fb, int seqid) {
				return new ServiceSendInGroupCallback(this, this, fb, seqid);
			}
		}

		public static class leave<I extends AsyncIface> extends com.dorbevex.classcomm.thrift.ClassCommRemoteService.AsyncProcessor.leave<I> {
			@Override
			public AsyncMethodCallback<Void> getResultHandler(AsyncFrameBuffer fb, int seqid) {
				return new ServiceLeaveCallback(this);
			}
		}

		public static class stop<I extends AsyncIface> extends com.dorbevex.classcomm.thrift.ClassCommRemoteService.AsyncProcessor.stop<I> {
			@Override
			public AsyncMethodCallback<Void> getResultHandler(AsyncFrameBuffer fb, int seqid) {
				return new ServiceStopCallback(this);
			}
		}
	}
}
