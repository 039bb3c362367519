/*
 * Adapts a ClassCommService to the Thrift ClassCommRemoteService.Iface interface so it can be
 * served remotely. Each method passes its arguments unchanged to the wrapped service and returns
 * that service's result. Any exception from the wrapped call is caught and rethrown as a new
 * TException built from its message and its cause, including one that is already a TException.
 */
package com.dorbevex.classcomm;

import java.nio.ByteBuffer;
import java.util.List;

import org.apache.thrift.TException;

public class ClassCommRemoteServiceProxy implements ClassCommRemoteService.Iface {

	/**
	 * Receives every call. The no-argument constructor leaves this null, so each call then fails
	 * with a NullPointerException that reaches the caller as a TException.
	 */
	private ClassCommService real;

	public ClassCommRemoteServiceProxy(){}

	public ClassCommRemoteServiceProxy(ClassCommService real) {
		this.real = real;
	}

	@Override
	public String sendInClass(List<String> friendIds, int what, ByteBuffer content) throws TException {
		try {
			return real.sendInClass(friendIds, what, content);
		} catch (Exception e) {
			// The new TException gets e's message and e.getCause(), not e itself, so e's own type
			// and stack trace are not carried into it.
			throw new TException(e.getMessage(),e.getCause());
		}
	}

	@Override
	public void sendScreen(List<String> friendIds, ByteBuffer screen) throws TException {
		try {
			real.sendScreen(friendIds, screen);
		} catch (Exception e) {
			throw new TException(e.getMessage(),e.getCause());
		}
	}

	@Override
	public String getTeacherId() throws TException {
		try {
			return real.getTeacherId();
		} catch (Exception e) {
			throw new TException(e.getMessage(),e.getCause());
		}
	}

	@Override
	public void join(String groupId) throws TException {
		try {
			real.join(groupId);
		} catch (Exception e) {
			throw new TException(e.getMessage(),e.getCause());
		}
	}

	@Override
	public void sendInGroup(List<String> friendIds, int what, ByteBuffer content) throws TException {
		try {
			real.sendInGroup(friendIds, what, content);
		} catch (Exception e) {
			throw new TException(e.getMessage(),e.getCause());
		}
	}

	@Override
	public void leave() throws TException {
		try {
			real.leave();
		} catch (Exception e) {
			throw new TException(e.getMessage(),e.getCause());
		}
	}

	@Override
	public void stop() throws TException {
		try {
			real.stop();
		} catch (Exception e) {
			throw new TException(e.getMessage(),e.getCause());
		}
	}

}
