/*
 * Callback built for the stop async processor function. It stores that function, and both
 * onComplete and onError return without writing any response.
 */
package com.dorbevex.classcomm;

class ServiceStopCallback implements
		org.apache.thrift.async.AsyncMethodCallback<Void> {
	ServiceStopCallback(ClassCommRemoteService.AsyncProcessor.stop owner
			) {
		this.outer = owner;
	}

	final ClassCommRemoteService.AsyncProcessor.stop outer;

	@Override
	public void onComplete(Void o) {
		
	}

	@Override
	public void onError(Exception e) {
		
	}

}
