/*
 * Maps a row of SYSLOGIC_LIST_OPIS through JPA. Each row holds an id taken one value at a time
 * from SEQ_SYSLOGIC_LIST_OPIS, two required classification codes, and a text passed to the
 * MultilangEntity superclass constructor. The six-argument constructor is the target of the
 * filterByNameOpis native-query mapping and also fills two transient display texts. The
 * SyslogicListEntity rows kept in the transient items field are never loaded by JPA and must be
 * attached through setItems. An instance is nested in LogicalListContainer for XML export, where
 * the id field carries an id element name.
 */
package com.jaldeza.system.db.dto;

import com.jaldeza.system.SysConstants;
import com.jaldeza.system.db.MultilangEntity;
import com.jaldeza.system.utils.Multilang;

import java.util.List;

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
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlElement;

/**
 * The persistent class for the SYSLOGIC_LIST_OPIS database table.
 *
 */
@SqlResultSetMappings({
        // "filterByNameOpis" feeds the six-argument constructor in column order.
        // "multilangConstruct" builds Multilang objects, not instances of this entity.
        @SqlResultSetMapping(
                name = "filterByNameOpis",
                classes = {
                        @ConstructorResult(
                                targetClass = SyslogicListOpisEntity.class,
                                columns = {
                                        @ColumnResult(name = "ID", type = Long.class),
                                        @ColumnResult(name = "TEKST", type = String.class),
                                        @ColumnResult(name = "CODE_CLASSIF_VOD", type = Long.class),
                                        @ColumnResult(name = "CODE_CLASSIF_POD", type = Long.class),
                                        @ColumnResult(name = "VODTEXT", type = String.class),
                                        @ColumnResult(name = "PODTEXT", type = String.class)
                                }
                        )
                }
        ),
        @SqlResultSetMapping(
                name = "multilangConstruct",
                classes = {
                        @ConstructorResult(
                                targetClass = Multilang.class,
                                columns = {
                                        @ColumnResult(name = "TEKST_KEY", type = Long.class),
                                        @ColumnResult(name = "LANG", type = Long.class),
                                        @ColumnResult(name = "TEKST", type = String.class),
                                        @ColumnResult(name = "TEKSTOPI", type = String.class)
                                }
                        )
                }
        )
})
@Entity
@Table(name = "SYSLOGIC_LIST_OPIS")
public class SyslogicListOpisEntity extends MultilangEntity {

    /**
     * Die Serial Version UID.
     */
    private static final long serialVersionUID = 5748650449879359665L;

    /**
     * The primary key.
     */
    @SequenceGenerator(name = "SyslogicListOpis", sequenceName = "SEQ_SYSLOGIC_LIST_OPIS", allocationSize = 1)
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SyslogicListOpis")
    @Column(name = "ID", nullable = false)
    @XmlElement(name = "id")
    private Long id;

    /**
     * codeClassifVod.
     */
    @Basic
    @Column(name = "CODE_CLASSIF_VOD", nullable = false)
    private long codeClassifVod;

    /**
     * codeClassifPod.
     */
    @Basic
    @Column(name = "CODE_CLASSIF_POD", nullable = false)
    private long codeClassifPod;

    // Filled from the VODTEXT column of a filterByNameOpis query or by setVodText; never written
    // to the table.
    @Transient
    private String vodText;

    // Filled from the PODTEXT column, in the same way as vodText.
    @Transient
    private String podText;

    // Null on a new instance and after any JPA load; it holds SyslogicListEntity rows only after
    // setItems is called.
    @Transient
    private List<SyslogicListEntity> items;

    /**
     * Default constructor.
     * */
    public SyslogicListOpisEntity() {

    }

    /**
     * Constructs a new instance.
     * @param id the id
     * @param tekst the tekst
     * @param codeClassifVod the codeClassifVod
     * @param codeClassifPod the codeClassifPod
     * @param vodText the vodText
     * @param podText the podText
     */
    public SyslogicListOpisEntity(
            Long id,
            String tekst,
            long codeClassifVod,
            long codeClassifPod,
            String vodText,
            String podText
    ) {
        // The text goes to the superclass constructor before the local fields are set, as Java
        // requires for an explicit super call.
        super(tekst);
        this.id = id;
        this.codeClassifVod = codeClassifVod;
        this.codeClassifPod = codeClassifPod;
        this.vodText = vodText;
        this.podText = podText;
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
    public void setId(long pValue) {
        // Takes a primitive long that is boxed into the Long field, so an id cannot be reset to
        // null through this setter.
        id = pValue;
    }

    /**
     * Get the CodeClassifVod.
     *
     * @return the CodeClassifVod.
     */
    public long getCodeClassifVod() {
        return codeClassifVod;
    }

    /**
     * Set the CodeClassifVod.
     *
     * @param pValue the CodeClassifVod to set
     */
    public void setCodeClassifVod(long pValue) {
        codeClassifVod = pValue;
    }

    /**
     * Get the CodeClassifPod.
     *
     * @return the CodeClassifPod.
     */
    public long getCodeClassifPod() {
        return codeClassifPod;
    }

    /**
     * Set the CodeClassifPod.
     *
     * @param pValue the CodeClassifPod to set
     */
    public void setCodeClassifPod(long pValue) {
        codeClassifPod = pValue;
    }

    public String getVodText() {
        return vodText;
    }

    public void setVodText(String vodText) {
        this.vodText = vodText;
    }

    public String getPodText() {
        return podText;
    }

    public void setPodText(String podText) {
        this.podText = podText;
    }

    @Override
    public Long getCodeMainObject() {
        // Returns a different SysConstants code from SyslogicListEntity, so the header and its
        // rows report distinct object codes.
        return SysConstants.CODE_ZNACHENIE_OBJECTS_IM_LIST;
    }

    @Override
    public boolean isAuditable() {
        // Always false for this class, whatever its field values.
        return false;
    }

    public List<SyslogicListEntity> getItems() {
        return items;
    }

    public void setItems(List<SyslogicListEntity> items) {
        this.items = items;
    }

    // Compares only the id and the two classification codes; the text, display texts and items are
    // ignored, so two headers with different item lists can still be equal.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SyslogicListOpisEntity that = (SyslogicListOpisEntity) o;

        // Two unsaved headers, both with a null id, are equal when their classification codes
        // match.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (codeClassifVod != that.codeClassifVod) return false;
        if (codeClassifPod != that.codeClassifPod) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Same folding as Long.hashCode; with id 2, codeClassifVod 7 and codeClassifPod 9, the
        // result is (31*2+7)*31+9 = 2148.
        int result = id != null ? (int) (id ^ (id >>> 32)) : 0;
        result = 31 * result + (int) (codeClassifVod ^ (codeClassifVod >>> 32));
        result = 31 * result + (int) (codeClassifPod ^ (codeClassifPod >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // Prints only the fields used by equals, leaving out the text, display texts and items.
        return "SyslogicListEntity [id=" + id
                + ", codeClassifVod=" + codeClassifVod + ", codeClassifPod="
                + codeClassifPod + "]";
    }

}
