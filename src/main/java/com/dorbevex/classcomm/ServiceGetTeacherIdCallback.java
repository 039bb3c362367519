/*
 * Sends the result of an asynchronous getTeacherId call through a nonblocking Thrift frame buffer.
 * onComplete places the returned String in a getTeacherId_result and writes it as a REPLY. onError
 * writes an INTERNAL_ERROR TApplicationException carrying the exception's message, typed
 * EXCEPTION. Both use the request's sequence id, and a failed write is logged and then the frame
 * buffer is closed.
 */
package com.dorbevex.classcomm;

import org.apache.thrift.AsyncProcessFunction;

class ServiceGetTeacherIdCallback implements
		org.apache.thrift.async.AsyncMethodCallback<String> {
	ServiceGetTeacherIdCallback(
			ClassCommRemoteService.AsyncProcessor.getTeacherId owner,
			AsyncProcessFunction fcall,
			org.apache.thrift.server.AbstractNonblockingServer.AsyncFrameBuffer fb, int seqid) {
		this.outer = owner;
		this.fcall = fcall;
		this.frameBuffer = fb;
		this.seqId = seqid;
	}

	final ClassCommRemoteService.AsyncProcessor.getTeacherId outer;
	private final AsyncProcessFunction fcall;
	private final org.apache.thrift.server.AbstractNonblockingServer.AsyncFrameBuffer frameBuffer;
	/**
	 * Sequence id of the request, echoed so the caller can match the reply.
	 */
	private final int seqId;

	@Override
	public void onComplete(String o) {
		ClassCommRemoteService.getTeacherId_result result = new ClassCommRemoteService.getTeacherId_result();
		// success is an object field, so a non-null string marks it as set without a separate
		// flag; a null o leaves it unset in the reply.
		result.success = o;
		try {
			fcall.sendResponse(frameBuffer, result,
					org.apache.thrift.protocol.TMessageType.REPLY, seqId);
			return;
		} catch (Exception ex) {
			ClassCommRemoteService.AsyncProcessor.LOGGER.error(
					"Exception writing to internal frame buffer", ex);
		}
		frameBuffer.close();
	}

	@Override
	public void onError(Exception e) {
		org.apache.thrift.TSerializable msg = new org.apache.thrift.TApplicationException(
				org.apache.thrift.TApplicationException.INTERNAL_ERROR,
				e.getMessage());
		try {
			fcall.sendResponse(frameBuffer, msg,
					org.apache.thrift.protocol.TMessageType.EXCEPTION, seqId);
			return;
		} catch (Exception ex) {
			ClassCommRemoteService.AsyncProcessor.LOGGER.error(
					"Exception writing to internal frame buffer", ex);
		}
		// Reached only after sendResponse threw, since a successful send returns first.
		frameBuffer.close();
	}

}
