/*
 * Declares the SOAP contract of the Classifications service: a single getNomenclature operation
 * that takes a GetNomenclatureRequest and returns a GetNomenclatureResult, both bound as bare
 * message parts.
 */
package com.jaldeza.system.ws;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * Интерфейс на уеб услугата "Classifications", от която се изграждат динамични класификации.
 */
@WebService(name = "ClassificationsPortType", targetNamespace = ClassificationsPortType.NAMESPACE)
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface ClassificationsPortType {

	/**
	 * The request, result and element types take their XML namespace from this constant, so the
	 * contract and its messages always agree.
	 */
	String NAMESPACE = "http://meta.data.bg/Classifications";

	@WebMethod(operationName = "getNomenclature")
	@WebResult(name = "GetNomenclatureResult", targetNamespace = NAMESPACE, partName = "result")
	GetNomenclatureResult getNomenclature(
			@WebParam(name = "GetNomenclatureRequest", targetNamespace = NAMESPACE, partName = "request") GetNomenclatureRequest request);
}
