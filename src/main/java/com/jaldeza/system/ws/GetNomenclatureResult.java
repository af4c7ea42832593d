/*
 * Holds the answer to getNomenclature: a status string and a Nomenclature wrapping the element
 * list, both bound by field so JAXB reads and writes the fields without the accessors.
 */
package com.jaldeza.system.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Отговор с номенклатура: статус ("OK" при успех) и елементите й.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetNomenclatureResult", namespace = ClassificationsPortType.NAMESPACE)
public class GetNomenclatureResult {

	private String status;
	private Nomenclature nomenclature;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Nomenclature getNomenclature() {
		return nomenclature;
	}

	public void setNomenclature(Nomenclature nomenclature) {
		this.nomenclature = nomenclature;
	}

	/**
	 * Wraps the elements so they marshal as repeated element children inside one nomenclature
	 * element.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "Nomenclature", namespace = ClassificationsPortType.NAMESPACE)
	public static class Nomenclature {

		private List<NomenclatureElement> element;

		public List<NomenclatureElement> getElement() {
			// Created on first read, so callers get an empty list rather than null when the
			// response held no elements.
			if (element == null) {
				element = new ArrayList<>();
			}
			return element;
		}
	}
}
