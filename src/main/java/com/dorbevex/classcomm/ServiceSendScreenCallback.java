/*
 * Replies to an asynchronous sendScreen call through a nonblocking Thrift frame buffer. onComplete
 * writes an empty sendScreen_result as a REPLY. onError writes an INTERNAL_ERROR
 * TApplicationException with the exception's message, typed EXCEPTION. Both use the request's
 * sequence id, and if a write throws, the exception is logged and the frame buffer closed.
 */
package com.dorbevex.classcomm;

import org.apache.thrift.AsyncProcessFunction;

class ServiceSendScreenCallback implements
		org.apache.thrift.async.AsyncMethodCallback<Void> {

	ServiceSendScreenCallback(
			ClassCommRemoteService.AsyncProcessor.sendScreen owner,
			AsyncProcessFunction fcall,
			org.apache.thrift.server.AbstractNonblockingServer.AsyncFrameBuffer fb,int seqid) {
		this.outer = owner;
		this.fcall = fcall;
		this.frameBuffer = fb;
		this.seqId = seqid;
	}

	final ClassCommRemoteService.AsyncProcessor.sendScreen outer;
	private final AsyncProcessFunction fcall;
	private final org.apache.thrift.server.AbstractNonblockingServer.AsyncFrameBuffer frameBuffer;
	/**
	 * Request sequence id, echoed so the caller can pair this reply with its call.
	 */
	private final int seqId;

	public void onComplete(Void o) {
		ClassCommRemoteService.sendScreen_result result = new ClassCommRemoteService.sendScreen_result();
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

	public void onError(Exception e) {
		// The error code is always INTERNAL_ERROR whatever type e has, and e.getMessage() may be
		// null.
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
		// Only after a failed send; success returns before reaching this close.
		frameBuffer.close();
	}

}
