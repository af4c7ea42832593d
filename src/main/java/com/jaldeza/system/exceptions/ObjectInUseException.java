/*
 * Checked BaseException subclass signalling an object in use, taking a message and optionally a
 * cause.
 */
package com.jaldeza.system.exceptions;

public class ObjectInUseException extends BaseException {

	private static final long serialVersionUID = 23718416689627L;

	public ObjectInUseException(String message) {
		super(message);
	}

	public ObjectInUseException(String message, Throwable cause) {
		super(message, cause);
	}
}
