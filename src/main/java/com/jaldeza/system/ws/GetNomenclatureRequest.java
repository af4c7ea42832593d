/*
 * Carries the arguments of getNomenclature as a JAXB bean bound by field, so the field names
 * themselves become the XML element names the service reads.
 */
package com.jaldeza.system.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Заявка за номенклатура: кой номенклатура, до кое ниво и на кой език.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetNomenclatureRequest", namespace = ClassificationsPortType.NAMESPACE)
public class GetNomenclatureRequest {

	private String requestArgument;
	/**
	 * A boxed Integer so it can stay unset; JAXB then writes no element for it, and the service
	 * applies no level limit.
	 */
	private Integer toLevel;
	private String language;

	public String getRequestArgument() {
		return requestArgument;
	}

	public void setRequestArgument(String requestArgument) {
		this.requestArgument = requestArgument;
	}

	public Integer getToLevel() {
		return toLevel;
	}

	public void setToLevel(Integer toLevel) {
		this.toLevel = toLevel;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
