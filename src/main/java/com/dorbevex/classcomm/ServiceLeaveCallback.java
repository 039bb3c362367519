/*
 * Callback built for the leave async processor function. It stores that function, and both
 * onComplete and onError return without writing any response.
 */
package com.dorbevex.classcomm;

class ServiceLeaveCallback implements
		org.apache.thrift.async.AsyncMethodCallback<Void> {
	ServiceLeaveCallback(ClassCommRemoteService.AsyncProcessor.leave owner
			) {
		this.outer = owner;
	}

	final ClassCommRemoteService.AsyncProcessor.leave outer;

	@Override
	public void onComplete(Void o) {
		
	}

	@Override
	public void onError(Exception e) {
		
	}

}
