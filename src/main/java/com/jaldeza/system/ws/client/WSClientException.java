package com.jaldeza.system.ws.client;

/**
 * Грешка при извикване на уеб услуга през WSClient.
 */
public class WSClientException extends Exception {

	private static final long serialVersionUID = -3021637455823012570L;

	public WSClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
