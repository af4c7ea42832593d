package com.jaldeza.system.ws.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;

/**
 * Извиква операция на SOAP уеб услуга по интерфейса й, на зададен адрес.
 */
public class WSClient {

	private WSClient() {
	}

	/**
	 * @param url адрес на услугата
	 * @param portType интерфейсът на услугата
	 * @param requestContext допълнителни свойства на заявката (например потребител и парола); може да е null
	 * @param resultType типът на резултата
	 * @param serviceName име на услугата
	 * @param namespace пространство от имена на услугата
	 * @param operation име на метода на интерфейса
	 * @param args аргументите на операцията
	 * @return резултатът от операцията
	 * @throws WSClientException при грешен адрес, недостъпна услуга или грешка в отговора
	 */
	public static <P, R> R invoke(String url, Class<P> portType, Map<String, Object> requestContext,
			Class<R> resultType, String serviceName, String namespace, String operation, Object... args)
			throws WSClientException {
		if (url == null || url.trim().isEmpty()) {
			throw new WSClientException("Не е зададен адрес на услугата " + serviceName, null);
		}
		try {
			// прокси по интерфейса се създава от WSDL описанието, което услугата публикува на адреса си
			Service service = Service.create(new URL(url.trim() + "?wsdl"), new QName(namespace, serviceName));
			P port = service.getPort(portType);
			Map<String, Object> context = ((BindingProvider) port).getRequestContext();
			context.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url.trim());
			if (requestContext != null) {
				context.putAll(requestContext);
			}
			Method method = null;
			for (Method m : portType.getMethods()) {
				if (m.getName().equals(operation) && m.getParameterTypes().length == args.length) {
					method = m;
					break;
				}
			}
			if (method == null) {
				throw new NoSuchMethodException(portType.getName() + "." + operation);
			}
			return resultType.cast(method.invoke(port, args));
		} catch (InvocationTargetException e) {
			throw new WSClientException("Грешка при извикване на " + serviceName + "." + operation + " на " + url
					+ ": " + e.getTargetException().getMessage(), e.getTargetException());
		} catch (Exception e) {
			throw new WSClientException("Грешка при извикване на " + serviceName + "." + operation + " на " + url
					+ ": " + e.getMessage(), e);
		}
	}
}
