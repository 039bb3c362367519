/*
 * Prints each incoming event to standard output, prefixed with the local time formatted yyyy-MM-dd
 * HH:mm:ss. Text payloads are decoded as UTF-8 from the buffer's remaining bytes. Screen payloads
 * are printed only through the buffer's toString. Two counters number the screen and group
 * messages in the order they arrive.
 */
package com.dorbevex.classcomm;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.thrift.TException;

class Handler implements ClassCommRemoteClient.Iface {

	/**
	 * Starts at 1 and is post-incremented when used, so the first screen logged shows (1), the
	 * second (2).
	 */
	private int screenCount = 1;
	private int groupCount = 1;

	@Override
	public int receiveInClass(String fromId, int what,ByteBuffer content) throws TException {
		try {
			// Decodes the bytes from position to limit; content must be array-backed and writable
			// or array() throws.
			System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())+" receiveInClass接收小纸条:"+fromId+"-> "+what+ " "+(new String(content.array(),content.arrayOffset()+content.position(),content.remaining(),"utf-8")));
		} catch (UnsupportedEncodingException e) {
			// Only reachable if the named charset is unsupported; UTF-8 support is required on
			// every Java platform.
			throw new TException(e.getMessage(),e.getCause());
		}
		// Returns 1 for every call, whatever the sender or content.
		return 1;
	}

	@Override
	public void receiveScreen(String fromId,ByteBuffer screen) throws TException {
		// Concatenating a ByteBuffer prints its class, position, limit and capacity, not its
		// bytes.
		System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())+" receiveScreen("+(screenCount++)+"):"+fromId+"->"+screen);
	}

	@Override
	public void receiveInGroup(String fromId, int what,ByteBuffer content) throws TException {
		try {
			// Reads position to limit through the backing array, so the buffer's position is left
			// unchanged.
			System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())+" receiveInGroup("+(groupCount++)+"):"+fromId+"-> "+what+ " "+(new String(content.array(),content.arrayOffset()+content.position(),content.remaining(),"utf-8")));
		} catch (UnsupportedEncodingException e) {
			throw new TException(e.getMessage(),e.getCause());
		}
	}

	@Override
	public void perceptInClass(List<String> view) throws TException {
		// view must be non-null; for a list a, b this prints "class members(2):[a, b]".
		System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())+" class members("+view.size()+"):"+view);
	}

	@Override
	public void perceptInGroup(List<String> view) throws TException {
		System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())+" group members("+view.size()+"):"+view);
	}
}
