/*
 * Holds a list of SystemClassifOpis objects together with an export date, the exporting user id
 * and a count, as the root element of an XML document through JAXB.
 */
package com.jaldeza.system.db.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SystemClassifContainer")
public class SystemClassifContainer {
    private Date dateExport;
    private Long userId;
    /**
     * Stored on its own and not computed from the list size, so whoever fills the container must
     * keep it matching classifications.size().
     */
    private Long numberOfClassifications;
    /**
     * Starts as an empty ArrayList, so adding works before any setter call; setClassifications
     * replaces this reference with the caller's list.
     */
    private List<SystemClassifOpis> classifications = new ArrayList<>();

    public List<SystemClassifOpis> getClassifications() {
        return classifications;
    }

    /**
     * Each list entry is written as a repeated classification element rather than one wrapped
     * collection element.
     */
    @XmlElement(name = "classification")
    public void setClassifications(List<SystemClassifOpis> classifications) {
        this.classifications = classifications;
    }

    @XmlElement(name = "dateExport")
	public Date getDateExport() {
		return dateExport;
	}

	public void setDateExport(Date dateExport) {
		this.dateExport = dateExport;
	}

    public Long getUserId() {
        return userId;
    }

    @XmlElement(name = "userId")
    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getNumberOfClassifications() {
        return numberOfClassifications;
    }

    @XmlElement(name = "numberOfClassifications")
    public void setNumberOfClassifications(Long numberOfClassifications) {
        this.numberOfClassifications = numberOfClassifications;
    }
}
