/*
 * Wraps one SyslogicListOpisEntity with an export date and a user id as the root element of an XML
 * document through JAXB, so the whole list can be marshalled or read back as one unit.
 */
package com.jaldeza.system.db.dto;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "LogicalListContainer")
public class LogicalListContainer {
    private Date dateExport;
    private Long userId;

    private SyslogicListOpisEntity list;

    /**
     * Starts with an empty entity, so getList returns a non-null value unless setList is later
     * given null.
     */
    public LogicalListContainer() {
        this.list = new SyslogicListOpisEntity();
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

    @XmlElement(name = "list")
    public SyslogicListOpisEntity getList() {
        return list;
    }

    public void setList(SyslogicListOpisEntity list) {
        this.list = list;
    }
}
