/*
 * Checked BaseException subclass signalling an unexpected result, taking a message and optionally
 * a cause.
 */
package com.jaldeza.system.exceptions;

public class UnexpectedResultException extends BaseException {

	private static final long serialVersionUID = 1016598841009L;

	public UnexpectedResultException(String message) {
		super(message);
	}

	public UnexpectedResultException(String message, Throwable cause) {
		super(message, cause);
	}
}
