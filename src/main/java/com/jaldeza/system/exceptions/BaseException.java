package com.jaldeza.system.exceptions;

/**
 * Базов клас на проверимите изключения в системата.
 */
public class BaseException extends Exception {

	private static final long serialVersionUID = 3716287410523718836L;

	public BaseException(String message) {
		super(message);
	}

	public BaseException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Събира съобщенията на изключението и на всички негови причини в един текст.
	 *
	 * @param t изключение
	 * @param withClassName при true всяко съобщение се предхожда от името на класа си
	 * @return съобщенията, разделени с нов ред
	 */
	public static String getExceptionMessageChain(Throwable t, boolean withClassName) {
		StringBuilder sb = new StringBuilder();
		for (Throwable e = t; e != null; e = e.getCause() == e ? null : e.getCause()) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			if (withClassName) {
				sb.append(e.getClass().getName()).append(": ");
			}
			sb.append(e.getMessage());
		}
		return sb.toString();
	}
}
