/*
 * Checked BaseException subclass signalling an object not found, taking a message and optionally a
 * cause.
 */
package com.jaldeza.system.exceptions;

public class ObjectNotFoundException extends BaseException {

	private static final long serialVersionUID = 27352485622965L;

	public ObjectNotFoundException(String message) {
		super(message);
	}

	public ObjectNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
