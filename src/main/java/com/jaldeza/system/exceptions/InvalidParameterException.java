/*
 * Checked BaseException subclass for invalid parameters, with an optional cause passed to the
 * superclass.
 */
package com.jaldeza.system.exceptions;

public class InvalidParameterException extends BaseException {

	private static final long serialVersionUID = 17567933072322L;

	public InvalidParameterException(String message) {
		super(message);
	}

	public InvalidParameterException(String message, Throwable cause) {
		super(message, cause);
	}
}
