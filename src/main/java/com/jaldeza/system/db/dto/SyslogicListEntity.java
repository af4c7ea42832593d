/*
 * Maps one row of the SYSLOGIC_LIST table through JPA. Each row has an id drawn one value at a
 * time from SEQ_SYSLOGIC_LIST, three required numeric codes, and a date range whose DATE_DO end
 * may be null. Two named native-query mappings build instances straight from SQL columns:
 * filterByNameList calls the six-argument constructor, and filterById calls the eight-argument
 * one, which also fills two transient classification codes that are never written to the table.
 * equals and hashCode work from the same six persisted fields. getCodeMainObject overrides a
 * superclass method and returns a fixed SysConstants code.
 */
package com.jaldeza.system.db.dto;

import com.jaldeza.system.SysConstants;
import com.jaldeza.system.db.TrackableEntity;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.SqlResultSetMappings;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * Each ConstructorResult passes its columns to the constructor by position, so the column order
 * here must match the parameter order of the target constructor; reordering either side breaks the
 * mapping.
 */
@SqlResultSetMappings({
        // Six columns, ID through DATE_DO, so this mapping resolves to the six-argument
        // constructor and leaves both classification codes null.
        @SqlResultSetMapping(
                name = "filterByNameList",
                classes = {
                        @ConstructorResult(
                                targetClass = SyslogicListEntity.class,
                                columns = {
                                        @ColumnResult(name = "ID", type = Long.class),
                                        @ColumnResult(name = "CODE_LIST", type = Long.class),
                                        @ColumnResult(name = "CODE_VOD", type = Long.class),
                                        @ColumnResult(name = "CODE_POD", type = Long.class),
                                        @ColumnResult(name = "DATE_OT", type = Date.class),
                                        @ColumnResult(name = "DATE_DO", type = Date.class)
                                }
                        )
                }
        ),
        @SqlResultSetMapping(
                name = "filterById",
                classes = {
                        @ConstructorResult(
                                targetClass = SyslogicListEntity.class,
                                columns = {
                                        @ColumnResult(name = "ID", type = Long.class),
                                        @ColumnResult(name = "CODE_LIST", type = Long.class),
                                        @ColumnResult(name = "CODE_VOD", type = Long.class),
                                        @ColumnResult(name = "CODE_POD", type = Long.class),
                                        @ColumnResult(name = "DATE_OT", type = Date.class),
                                        @ColumnResult(name = "DATE_DO", type = Date.class),
                                        @ColumnResult(name = "CODE_CLASSIF_VOD", type = Long.class),
                                        @ColumnResult(name = "CODE_CLASSIF_POD", type = Long.class)
                                }
                        )
                }
        )
})
@Entity
@Table(name = "SYSLOGIC_LIST")
public class SyslogicListEntity extends TrackableEntity {

    /**
     * Die Serial Version UID.
     */
    private static final long serialVersionUID = -6702093154174259683L;

    /**
     * Id.
     */
    @SequenceGenerator(name = "SyslogicList", sequenceName = "SEQ_SYSLOGIC_LIST", allocationSize = 1)
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SyslogicList")
    @Column(name = "ID", nullable = false)
    private Long id;

    /**
     * codeList.
     */
    @Basic
    @Column(name = "CODE_LIST", nullable = false)
    private long codeList;

    /**
     * codeVod.
     */
    @Basic
    @Column(name = "CODE_VOD", nullable = false)
    private long codeVod;

    /**
     * codePod.
     */
    @Basic
    @Column(name = "CODE_POD", nullable = false)
    private long codePod;

    /**
     * DateOt.
     */
    @Basic
    @Temporal(TemporalType.DATE)
    @Column(name = "DATE_OT", nullable = false, length = 7)
    private Date dateOt;

    /**
     * DateDo.
     */
    @Basic
    @Temporal(TemporalType.DATE)
    @Column(name = "DATE_DO", length = 7)
    private Date dateDo;

    // Not stored in SYSLOGIC_LIST; filled only by the filterById mapping through the
    // eight-argument constructor, or by setCodeClassifVod.
    @Transient
    private Long codeClassifVod;

    // Same as codeClassifVod; both come from the CODE_CLASSIF_VOD and CODE_CLASSIF_POD columns in
    // the filterById query result.
    @Transient
    private Long codeClassifPod;

    /**
     * Default constructor.
     * */
    public SyslogicListEntity() {
    }
    
    /**
     * Constructs a new instance.
     *
     * @param id        the id
     * @param codeList  the code list
     * @param codeVod   the code vod
     * @param codePod   the code pod
     * @param dateOt    the date ot
     * @param dateDo    the date do
     */
    public SyslogicListEntity(
            Long id
            , long codeList
            , long codeVod
            , long codePod
            , Date dateOt
            , Date dateDo) {
        
        // Sets only the persisted fields, so codeClassifVod and codeClassifPod stay null on
        // instances built here.
        this.id= id;
        this.codeList= codeList;
        this.codeVod= codeVod;
        this.codePod= codePod;
        this.dateOt = dateOt;
        this.dateDo = dateDo;
    }

    /**
     * Constructs a new instance.
     * @param id the id
     * @param codeList the codeList
     * @param codeVod the codeVod
     * @param codePod the codePod
     * @param dateOt the dateOt
     * @param dateDo the dateDo
     * @param codeClassifVod the codeClassifVod
     * @param codeClassifPod the codeClassifPod
     */
    public SyslogicListEntity (
            Long id,
            long codeList,
            long codeVod,
            long codePod,
            Date dateOt,
            Date dateDo,
            long codeClassifVod,
            long codeClassifPod
    ) {
        // The two primitive long classification parameters are boxed into the Long fields, so
        // instances from this constructor never hold null there.
        this.id = id;
        this.codeList = codeList;
        this.codeVod = codeVod;
        this.codePod = codePod;
        this.dateOt = dateOt;
        this.dateDo = dateDo;
        this.codeClassifVod = codeClassifVod;
        this.codeClassifPod = codeClassifPod;
    }
        
    /**
     * Get the Id.
     *
     * @return the Id.
     */
    @Override
    public Long getId() {
        return id;
    }

    /**
     * Set the Id.
     *
     * @param pValue the Id to set
     */
    public void setId(Long pValue) {
        // A null id is allowed; JPA fills it from the sequence when the entity is persisted.
        id = pValue;
    }

    /**
     * Get the CodeList.
     *
     * @return the CodeList.
     */
    public long getCodeList() {
        return codeList;
    }

    /**
     * Set the CodeList.
     *
     * @param pValue the CodeList to set
     */
    public void setCodeList(long pValue) {
        codeList = pValue;
    }

    /**
     * Get the CodeVod.
     *
     * @return the CodeVod.
     */
    public long getCodeVod() {
        return codeVod;
    }

    /**
     * Set the CodeVod.
     *
     * @param pValue the CodeVod to set
     */
    public void setCodeVod(long pValue) {
        codeVod = pValue;
    }

    /**
     * Get the CodePod.
     *
     * @return the CodePod.
     */
    public long getCodePod() {
        return codePod;
    }

    /**
     * Set the CodePod.
     *
     * @param pValue the CodePod to set
     */
    public void setCodePod(long pValue) {
        codePod = pValue;
    }

    /**
     * Get the DateOt.
     *
     * @return the DateOt.
     */
    public Date getDateOt() {
        return dateOt;
    }

    /**
     * Set the DateOt.
     *
     * @param pValue the DateOt to set
     */
    public void setDateOt(Date pValue) {
        dateOt = pValue;
    }

    /**
     * Get the DateDo.
     *
     * @return the DateDo.
     */
    public Date getDateDo() {
        return dateDo;
    }

    /**
     * Set the DateDo.
     *
     * @param pValue the DateDo to set
     */
    public void setDateDo(Date pValue) {
        dateDo = pValue;
    }

    // Returns null unless the eight-argument constructor or the setter was used.
    public Long getCodeClassifVod() {
        return codeClassifVod;
    }

    public void setCodeClassifVod(Long codeClassifVod) {
        this.codeClassifVod = codeClassifVod;
    }

    public Long getCodeClassifPod() {
        return codeClassifPod;
    }

    public void setCodeClassifPod(Long codeClassifPod) {
        this.codeClassifPod = codeClassifPod;
    }

    // Uses getClass rather than instanceof, so an instance is only ever equal to another instance
    // of exactly the same class.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SyslogicListEntity that = (SyslogicListEntity) o;

        // Null-safe: two entities that both have a null id pass this check and are then compared
        // on their remaining fields.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        // The codes are primitive longs, so they are compared by value with no null case.
        if (codeList != that.codeList) return false;
        if (codeVod != that.codeVod) return false;
        if (codePod != that.codePod) return false;
        // DATE_DO may be null while DATE_OT is required, but both dates go through the same
        // null-safe comparison.
        if (dateOt != null ? !dateOt.equals(that.dateOt) : that.dateOt != null) return false;
        if (dateDo != null ? !dateDo.equals(that.dateDo) : that.dateDo != null) return false;

        // The transient classification codes are not compared, so a row loaded through filterById
        // equals the same row loaded through filterByNameList.
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the way Long.hashCode does; for id 5 the high half is 0,
        // so the result is 5.
        int result = id != null ? (int) (id ^ (id >>> 32)) : 0;
        // Each field is mixed in as 31 times the previous result plus its hash; with id 5 and
        // codeList 3, the result is 31*5+3 = 158.
        result = 31 * result + (int) (codeList ^ (codeList >>> 32));
        result = 31 * result + (int) (codeVod ^ (codeVod >>> 32));
        result = 31 * result + (int) (codePod ^ (codePod >>> 32));
        // Null dates add 0, which keeps hashCode consistent with the null-safe checks in equals.
        result = 31 * result + (dateOt != null ? dateOt.hashCode() : 0);
        result = 31 * result + (dateDo != null ? dateDo.hashCode() : 0);
        return result;
    }

    @Override
    public SyslogicListEntity clone() throws CloneNotSupportedException {
        // Delegates to the superclass clone and only narrows the return type, so callers need no
        // cast.
        return (SyslogicListEntity) super.clone();
    }

    @Override
    public Long getCodeMainObject() {
        // Fixed per class; every instance reports the same object code, whatever its field values.
        return SysConstants.CODE_ZNACHENIE_OBJECTS_IM_LISTROW;
    }

    @Override
    public String toString() {
        // Unlike equals and hashCode, the text also shows the transient classification codes.
        return "SyslogicListEntity [id=" + id + ", codeList=" + codeList + ", codeVod=" + codeVod + ", codePod="
                + codePod + ", dateOt=" + dateOt + ", dateDo=" + dateDo + ", codeClassifVod=" + codeClassifVod
                + ", codeClassifPod=" + codeClassifPod + "]";
    }

}
