/*
 * Checked BaseException subclass for database errors; its second constructor keeps the underlying
 * cause.
 */
package com.jaldeza.system.exceptions;

public class DbErrorException extends BaseException {

	private static final long serialVersionUID = 29997013956913L;

	public DbErrorException(String message) {
		super(message);
	}

	public DbErrorException(String message, Throwable cause) {
		super(message, cause);
	}
}
