package com.dorbevex.classcomm;

import java.io.Serializable;

/**
 * One message in a group: ClassComm.sendInGroup sends it, readDialog reads it back.
 */
public class Dialog implements Serializable {

	public int what;
	public byte[] content;

	public Dialog(int what, byte[] content) {
		this.what = what;
		this.content = content;
	}
}
