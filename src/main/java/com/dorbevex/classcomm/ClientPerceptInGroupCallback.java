/*
 * Callback built for the perceptInGroup async processor function. It stores that function, and
 * both onComplete and onError return without writing any response.
 */
package com.dorbevex.classcomm;

class ClientPerceptInGroupCallback implements
		org.apache.thrift.async.AsyncMethodCallback<Void> {
	ClientPerceptInGroupCallback(
			ClassCommRemoteClient.AsyncProcessor.perceptInGroup owner
			) {
		this.outer = owner;
	}

	final ClassCommRemoteClient.AsyncProcessor.perceptInGroup outer;

	@Override
	public void onComplete(Void o) {
	}

	@Override
	public void onError(Exception e) {
	}

}
