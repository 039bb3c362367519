/*
 * Extends the generated service that the desktop app serves, adding two pieces for the member
 * side: a Stub that turns a Thrift connection into a ClassCommClient, and an AsyncProcessor that
 * serves the same five calls on a nonblocking Thrift server. The processor routes each incoming
 * call by method name through a map built in its constructor. Each entry overrides only
 * getResultHandler, so the generated function still reads the arguments and invokes the
 * AsyncIface, while the Client*Callback returned here takes the answer or the failure.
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
 * The service the desktop app serves on 47463. Iface, Processor and the structs are generated from
 * src/main/thrift; this adds the Stub, which a member uses as its ClassCommClient, and an
 * AsyncProcessor that answers through the Client*Callback classes.
 */
public class ClassCommRemoteClient extends com.dorbevex.classcomm.thrift.ClassCommRemoteClient {

	/**
	 * Adds no code of its own: the generated Client already has methods with the interface's
	 * signatures, so implementing ClassCommClient only lets a connection to a remote app stand
	 * wherever a local client is expected.
	 */
	public static class Stub extends Client implements ClassCommClient {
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
			// Each key must equal the method name the generated Client writes on the wire, since
			// the processor looks calls up by that name; a call whose name is missing here is not
			// dispatched to the AsyncIface.
			Map<String, AsyncProcessFunction<I, ? extends TBase, ?>> processMap = new HashMap<String, AsyncProcessFunction<I, ? extends TBase, ?>>();
			processMap.put("receiveInClass", new receiveInClass<I>());
			processMap.put("receiveScreen", new receiveScreen<I>());
			processMap.put("receiveInGroup", new receiveInGroup<I>());
			processMap.put("perceptInClass", new perceptInClass<I>());
			processMap.put("perceptInGroup", new perceptInGroup<I>());
			return processMap;
		}

		public static class receiveInClass<I extends AsyncIface> extends com.dorbevex.classcomm.thrift.ClassCommRemoteClient.AsyncProcessor.receiveInClass<I> {
			@Override
			public AsyncMethodCallback<Integer> getResultHandler(AsyncFrameBuffer fb, int seqid) {
				// receiveInClass is the one call answering with a value, so its callback is typed
				// to Integer and gets the frame buffer and sequence id of this request.
				return new ClientReceiveInClassCallback(this, this, fb, seqid);
			}
		}

		public static class receiveScreen<I extends AsyncIface> extends com.dorbevex.classcomm.thrift.ClassCommRemoteClient.AsyncProcessor.receiveScreen<I> {
			@Override
			public AsyncMethodCallback<Void> getResultHandler(AsyncFrameBuffer fb, int seqid) {
				return new ClientReceiveScreenCallback(this, this, fb, seqid);
			}
		}

		public static class receiveInGroup<I extends AsyncIface> extends com.dorbevex.classcomm.thrift.ClassCommRemoteClient.AsyncProcessor.receiveInGroup<I> {
			@Override
			public AsyncMethodCallback<Void> getResultHandler(AsyncFrameBuffer fb, int seqid) {
				return new ClientReceiveInGroupCallback(this, this, fb, seqid);
			}
		}

		public static class perceptInClass<I extends AsyncIface> extends com.dorbevex.classcomm.thrift.ClassCommRemoteClient.AsyncProcessor.perceptInClass<I> {
			@Override
			public AsyncMethodCallback<Void> getResultHandler(AsyncFrameBuffer fb, int seqid) {
				// Unlike the three calls above, both percept handlers get only the function, with
				// no frame buffer or sequence id.
				return new ClientPerceptInClassCallback(this);
			}
		}

		public static class perceptInGroup<I extends AsyncIface> extends com.dorbevex.classcomm.thrift.ClassCommRemoteClient.AsyncProcessor.perceptInGroup<I> {
			@Override
			public AsyncMethodCallback<Void> getResultHandler(AsyncFrameBuffer fb, int seqid) {
				return new ClientPerceptInGroupCallback(this);
			}
		}
	}
}
