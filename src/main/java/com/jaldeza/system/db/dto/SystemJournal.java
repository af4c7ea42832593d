/*
 * JPA entity for one SYSTEM_JOURNAL row. It records the user, action code, object code and id, an
 * identifying text of up to 2000 characters, the action time, and the object's content as bytes or
 * as XML text. The six-argument constructor fills a new entry and stamps the current time, and the
 * id comes from SEQ_SYSTEM_JOURNAL on insert. Only the constructor sets codeObject, idObject,
 * identObject and objectContent, because they have getters but no setters.
 */
package com.jaldeza.system.db.dto;

import com.jaldeza.system.utils.SearchUtils;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Запис в системния журнал: кой, кога и какво действие е извършил върху обект.
 */
@Entity
@Table(name = "SYSTEM_JOURNAL")
public class SystemJournal implements Serializable {

    private static final long serialVersionUID = 6398850734117652290L;

    @SequenceGenerator(name = "SystemJournal", sequenceName = "SEQ_SYSTEM_JOURNAL", allocationSize = 1)
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SystemJournal")
    @Column(name = "ID", nullable = false)
    private Long id;

    @Column(name = "ID_USER")
    private Long idUser;

    /**
     * Declared non-null, so an entry built with the no-argument constructor needs a codeAction
     * before it can be saved.
     */
    @Column(name = "CODE_ACTION", nullable = false)
    private Long codeAction;

    @Column(name = "CODE_OBJECT")
    private Long codeObject;

    @Column(name = "ID_OBJECT")
    private Long idObject;

    @Column(name = "IDENT_OBJECT", length = 2000)
    private String identObject;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DATE_ACTION", nullable = false)
    private Date dateAction;

    @Column(name = "OBJECT_CONTENT")
    private byte[] objectContent;

    @Column(name = "OBJECT_XML")
    private String objectXml;

    /**
     * Needed by JPA to load rows. It leaves every field null, including the non-null columns.
     */
    public SystemJournal() {
    }

    /**
     * idObject is accepted as any Object and stored as the Long that SearchUtils.asLong returns.
     * objectXml is not set here and stays null until setObjectXml.
     */
    public SystemJournal(Long idUser, Long codeAction, Long codeObject, Object idObject, String identObject,
            byte[] objectContent) {
        this.idUser = idUser;
        this.codeAction = codeAction;
        this.codeObject = codeObject;
        this.idObject = SearchUtils.asLong(idObject);
        this.identObject = identObject;
        this.objectContent = objectContent;
        // The time recorded is when the entry was constructed, not when it is saved; setDateAction
        // can replace it.
        this.dateAction = new Date();
    }

    public Long getId() {
        return id;
    }

    public Long getIdUser() {
        return idUser;
    }

    public void setIdUser(Long idUser) {
        this.idUser = idUser;
    }

    public Long getCodeAction() {
        return codeAction;
    }

    public void setCodeAction(Long codeAction) {
        this.codeAction = codeAction;
    }

    public Long getCodeObject() {
        return codeObject;
    }

    public Long getIdObject() {
        return idObject;
    }

    public String getIdentObject() {
        return identObject;
    }

    public Date getDateAction() {
        return dateAction;
    }

    public void setDateAction(Date dateAction) {
        this.dateAction = dateAction;
    }

    /**
     * Returns the stored array itself, so changes made through the returned array affect this
     * entry.
     */
    public byte[] getObjectContent() {
        return objectContent;
    }

    public String getObjectXml() {
        return objectXml;
    }

    public void setObjectXml(String objectXml) {
        this.objectXml = objectXml;
    }
}
