/*
 * Carries one element of a nomenclature as a JAXB bean bound by field: numeric codes, a level, a
 * name, an external code and two validity dates.
 */
package com.jaldeza.system.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Елемент на номенклатура.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NomenclatureElement", namespace = ClassificationsPortType.NAMESPACE)
public class NomenclatureElement {

	/**
	 * Each field is boxed or an object, so an element the XML leaves out reads as null and callers
	 * must check before unboxing.
	 */
	private Long code;
	private Long codeParent;
	private Long codePrev;
	private Integer level;
	private String name;
	private String codeExt;
	/**
	 * Bound as xs:date, so only the calendar date is written and read, with no time of day.
	 */
	@XmlSchemaType(name = "date")
	private XMLGregorianCalendar dateFrom;
	@XmlSchemaType(name = "date")
	private XMLGregorianCalendar dateTo;

	public Long getCode() {
		return code;
	}

	public void setCode(Long code) {
		this.code = code;
	}

	public Long getCodeParent() {
		return codeParent;
	}

	public void setCodeParent(Long codeParent) {
		this.codeParent = codeParent;
	}

	public Long getCodePrev() {
		return codePrev;
	}

	public void setCodePrev(Long codePrev) {
		this.codePrev = codePrev;
	}

	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCodeExt() {
		return codeExt;
	}

	public void setCodeExt(String codeExt) {
		this.codeExt = codeExt;
	}

	public XMLGregorianCalendar getDateFrom() {
		return dateFrom;
	}

	public void setDateFrom(XMLGregorianCalendar dateFrom) {
		this.dateFrom = dateFrom;
	}

	public XMLGregorianCalendar getDateTo() {
		return dateTo;
	}

	public void setDateTo(XMLGregorianCalendar dateTo) {
		this.dateTo = dateTo;
	}
}
