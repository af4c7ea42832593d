/*
 * Checked exception for authorization failures, taking a message and optionally the cause passed
 * to BaseException.
 */
package com.jaldeza.system.exceptions;

public class AuthorizationException extends BaseException {

	private static final long serialVersionUID = 9299100711146L;

	public AuthorizationException(String message) {
		super(message);
	}

	public AuthorizationException(String message, Throwable cause) {
		super(message, cause);
	}
}
