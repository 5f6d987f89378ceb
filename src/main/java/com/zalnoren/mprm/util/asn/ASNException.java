/*
 * Checked exception raised by the encode and decode code, carrying either a message or a wrapped
 * cause.
 */
package com.zalnoren.mprm.util.asn;

public class ASNException extends Exception {
	public ASNException(String msg) {
		super(msg);
	}

	public ASNException(Exception e) {
		super(e);
	}

}
