/*
 * Callback built for the perceptInClass async processor function. It stores that function, and
 * both onComplete and onError return without writing any response.
 */
package com.dorbevex.classcomm;

class ClientPerceptInClassCallback implements
		org.apache.thrift.async.AsyncMethodCallback<Void> {
	ClientPerceptInClassCallback(ClassCommRemoteClient.AsyncProcessor.perceptInClass owner
			) {
		this.outer = owner;
	}

	final ClassCommRemoteClient.AsyncProcessor.perceptInClass outer;

	@Override
	public void onComplete(Void o) {
		
	}

	@Override
	public void onError(Exception e) {
		
	}

}
