/*
 * Callback built for the join async processor function. It stores that function, and both
 * onComplete and onError return without writing any response.
 */
package com.dorbevex.classcomm;

class ServiceJoinCallback implements
		org.apache.thrift.async.AsyncMethodCallback<Void> {
	ServiceJoinCallback(ClassCommRemoteService.AsyncProcessor.join owner
			) {
		this.outer = owner;
	}

	final ClassCommRemoteService.AsyncProcessor.join outer;

	@Override
	public void onComplete(Void o) {
		
	}

	@Override
	public void onError(Exception e) {
		
	}

}
