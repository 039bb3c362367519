/*
 * Writes the outcome of an asynchronous receiveInClass call back over a nonblocking Thrift server
 * connection. onComplete wraps the Integer result in a receiveInClass_result and sends it as a
 * REPLY. onError sends an INTERNAL_ERROR TApplicationException as an EXCEPTION message. Both
 * responses carry the request's sequence id, and if a write fails the error is logged and the
 * frame buffer is closed.
 */
package com.dorbevex.classcomm;

import org.apache.thrift.AsyncProcessFunction;

class ClientReceiveInClassCallback implements
		org.apache.thrift.async.AsyncMethodCallback<Integer> {
	ClientReceiveInClassCallback(
			ClassCommRemoteClient.AsyncProcessor.receiveInClass owner,
			AsyncProcessFunction fcall,
			org.apache.thrift.server.AbstractNonblockingServer.AsyncFrameBuffer fb, int seqid) {
		this.outer = owner;
		this.fcall = fcall;
		this.frameBuffer = fb;
		this.seqId = seqid;
	}

	final ClassCommRemoteClient.AsyncProcessor.receiveInClass outer;
	private final AsyncProcessFunction fcall;
	private final org.apache.thrift.server.AbstractNonblockingServer.AsyncFrameBuffer frameBuffer;
	/**
	 * Sequence id of the request being answered, echoed so the caller can match this response to
	 * its call.
	 */
	private final int seqId;

	public void onComplete(Integer o) {
		ClassCommRemoteClient.receiveInClass_result result = new ClassCommRemoteClient.receiveInClass_result();
		// Unboxing o into the primitive success field throws NullPointerException if o is null.
		result.success = o;
		// success is a primitive int, so Thrift tracks it with an isset flag; without this line
		// the writer treats the field as unset and leaves it out of the reply.
		result.setSuccessIsSet(true);
		try {
			fcall.sendResponse(frameBuffer, result,
					org.apache.thrift.protocol.TMessageType.REPLY, seqId);
			return;
		} catch (Exception ex) {
			ClassCommRemoteClient.AsyncProcessor.LOGGER.error(
					"Exception writing to internal frame buffer", ex);
		}
		// Reached only when sendResponse threw; after a successful send the return above skips
		// this close.
		frameBuffer.close();
	}

	public void onError(Exception e) {
		org.apache.thrift.TSerializable msg = new org.apache.thrift.TApplicationException(
				org.apache.thrift.TApplicationException.INTERNAL_ERROR,
				e.getMessage());
		try {
			fcall.sendResponse(frameBuffer, msg,
					org.apache.thrift.protocol.TMessageType.EXCEPTION, seqId);
			return;
		} catch (Exception ex) {
			ClassCommRemoteClient.AsyncProcessor.LOGGER.error(
					"Exception writing to internal frame buffer", ex);
		}
		frameBuffer.close();
	}

}
