package com.jaldeza.system.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Помощни методи за HTTP заявки.
 */
public class HTTPUtils {

	/** Разширения на статичните ресурси, които не изискват вход. */
	private static final String[] RESOURCE_EXTENSIONS = { ".css", ".js", ".png", ".jpg", ".jpeg", ".gif", ".ico",
			".svg", ".woff", ".woff2", ".ttf", ".eot", ".map" };

	private HTTPUtils() {
	}

	/**
	 * @return адресът на приложението, например http://host:8080/app/ (завършва с "/")
	 */
	public static String getServerAddress(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		sb.append(request.getScheme()).append("://").append(request.getServerName());
		int port = request.getServerPort();
		if (!("http".equals(request.getScheme()) && port == 80) && !("https".equals(request.getScheme()) && port == 443)) {
			sb.append(":").append(port);
		}
		sb.append(request.getContextPath()).append("/");
		return sb.toString();
	}

	/**
	 * @return true за заявка към статичен ресурс (JSF ресурс или файл с разширение на ресурс)
	 */
	public static boolean isResource(String url) {
		if (url == null) {
			return false;
		}
		String path = url.toLowerCase();
		int q = path.indexOf('?');
		if (q > -1) {
			path = path.substring(0, q);
		}
		// path parameters such as ";jsessionid=..." are not part of the path
		path = path.replaceAll(";[^/]*", "");
		if (path.contains("/javax.faces.resource/")) {
			return true;
		}
		for (String ext : RESOURCE_EXTENSIONS) {
			if (path.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}
}
