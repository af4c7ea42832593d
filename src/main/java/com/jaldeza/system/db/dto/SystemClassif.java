package com.jaldeza.system.db.dto;

import com.jaldeza.system.SysConstants;
import com.jaldeza.system.db.MultilangEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * Класификация.
 *
 */
@SqlResultSetMapping(
        name = "filterByCodeClassif",
        classes = {
                @ConstructorResult(
                        targetClass = SystemClassif.class,
                        columns = {
                                @ColumnResult(name = "ID", type = Long.class),
                                @ColumnResult(name = "CODE", type = Long.class),
                                @ColumnResult(name = "CODE_CLASSIF", type = Long.class),
                                @ColumnResult(name = "CODE_PREV", type = Long.class),
                                @ColumnResult(name = "CODE_PARENT", type = Long.class),
                                @ColumnResult(name = "TEKST", type = String.class),
                                @ColumnResult(name = "CODE_EXT", type = String.class),
                                @ColumnResult(name = "LEVEL_NUMBER", type = Integer.class)
                        }
                )
        }
)
@Entity
@Table(name = "SYSTEM_CLASSIF")
public class SystemClassif extends MultilangEntity {

    /**
     * Die Serial Version UID.
     */
    private static final long serialVersionUID = -545631164407428931L;

    /**
     * Код.
     */
    @Column(name = "CODE", nullable = false)
    private long code;

    /**
     * Код на класификация.
     */
    @Column(name = "CODE_CLASSIF", nullable = false)
    private long codeClassif;

    /**
     * Външен код.
     */
    @Column(name = "CODE_EXT", length = 50)
    private String codeExt;

    /**
     * Код на надредена класификация.
     */
    @Column(name = "CODE_PARENT", nullable = false)
    private long codeParent;

    /**
     * Код на предишна класификация.
     */
    @Column(name = "CODE_PREV", nullable = false)
    private long codePrev;

    /**
     * Дата до.
     */
    @Temporal(TemporalType.DATE)
    @Column(name = "DATE_DO", length = 7)
    private Date dateDo;

    /**
     * Дата от.
     */
    @Temporal(TemporalType.DATE)
    @Column(name = "DATE_OT", nullable = false, length = 7)
    private Date dateOt;

    /**
     * Доп Инфо.
     */
    @Column(name = "DOP_INFO", length = 255)
    private String dopInfo;

    /**
     * Идентификатор.
     */
    @SequenceGenerator(name = "SystemClassif", sequenceName = "SEQ_SYSTEM_CLASSIF", allocationSize = 1)
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SystemClassif")
    @Column(name = "ID", nullable = false)
    private Long id;

    /**
     * Ниво.
     */
    @Column(name = "LEVEL_NUMBER", nullable = false)
    private int levelNumber = 1;

    /**
     * Не може да се трие.
     */
    @Column(name = "NO_DELETE", nullable = false)
    private boolean noDelete;

    /**
     * Поредност, използва се за подреждане на класификации.
     */
    @Transient
    private Long pored;

    /**
     * Constructs a new instance.
     */
    public SystemClassif() {
        // A new instance starts with levelNumber 1 and noDelete false.
        super();
    }

    // Used by the "filterByCodeClassif" mapping. Parameter types and order must match its column
    // list, and id is the only value that may be null.
    public SystemClassif(Long id, long code, long codeClassif, long codePrev, long codeParent, String tekst,
            String codeExt, int levelNumber) {
        super(tekst);
        this.id = id;
        this.code = code;
        this.codeClassif = codeClassif;
        this.codePrev = codePrev;
        this.codeParent = codeParent;
        this.codeExt = codeExt;
        this.levelNumber = levelNumber;
    }


    // The Long arguments are unboxed into long fields, so passing a null code, codeClassif,
    // codeParent or codePrev throws NullPointerException. The text is set through setTekst instead
    // of the superclass constructor.
    public SystemClassif(
            Long id,
            Long code,
            Long codeClassif,
            int levelNumber,
            Long codeParent,
            Long codePrev,
            String tekst,
            Date dateOt,
            Date dateDo,
            String codeExt,
            String dopInfo
    ) {
        this.id = id;
        this.code = code;
        this.codeClassif = codeClassif;
        this.levelNumber = levelNumber;
        this.codeParent = codeParent;
        this.codePrev = codePrev;
        this.setTekst(tekst);
        // Copies the dates so that later changes to the caller's Date objects do not reach this
        // entity.
        this.dateOt = (dateOt == null ? null : (Date) dateOt.clone());
        this.dateDo = (dateDo == null ? null : (Date) dateDo.clone());
        this.codeExt = codeExt;
        this.setDopInfo(dopInfo);
    }

    /**
     * Перегруден конструктор
     * @param codeClassif класификация
     * @param code код
     * @param codePrev код на предишна класификация
     * @param codeParent код на надредена класификация
     * @param text описание
     * @param levelNumber ниво
     * @param codeExt външен код
     * @param dopInfo доп инфо
     */
    public SystemClassif(
            Long codeClassif,
            Long code,
            Long codePrev,
            Long codeParent,
            String text,
            Integer levelNumber,
            String codeExt,
            String dopInfo) {

        // Every Long and Integer argument here is unboxed, and none may be null. id is left null
        // so the sequence can assign it on insert.
        super(text);

        this.codeClassif = codeClassif;
        this.code = code;
        this.codePrev = codePrev;
        this.codeParent = codeParent;
        this.levelNumber = levelNumber;
        this.codeExt = codeExt;
        this.dopInfo = dopInfo;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SystemClassif clone() throws CloneNotSupportedException {
        return (SystemClassif) super.clone();
    }

    /**
     * Getter for attribute {@link SystemClassif#code}.
     *
     * @return the {@link SystemClassif#code} attribute value.
     */
    public long getCode() {
        return code;
    }

    /**
     * Getter for attribute {@link SystemClassif#codeClassif}.
     *
     * @return the {@link SystemClassif#codeClassif} attribute value.
     */
    public long getCodeClassif() {
        return codeClassif;
    }

    /**
     * Getter for attribute {@link SystemClassif#codeExt}.
     *
     * @return the {@link SystemClassif#codeExt} attribute value.
     */
    public String getCodeExt() {
        return codeExt;
    }

    /**
     * Get the codeMainObject.
     *
     * @return the codeMainObject.
     */
    @Override
    public Long getCodeMainObject() {
        // Fixed code identifying this kind of main object. It is the same for every instance.
        return SysConstants.CODE_ZNACHENIE_OBJECTS_IM_CLASSIF;
    }

    /**
     * Getter for attribute {@link SystemClassif#codeParent}.
     *
     * @return the {@link SystemClassif#codeParent} attribute value.
     */
    public long getCodeParent() {
        return codeParent;
    }

    /**
     * Getter for attribute {@link SystemClassif#codePrev}.
     *
     * @return the {@link SystemClassif#codePrev} attribute value.
     */
    public long getCodePrev() {
        return codePrev;
    }

    /**
     * Getter for attribute {@link SystemClassif#dateDo}.
     *
     * @return the {@link SystemClassif#dateDo} attribute value.
     */
    public Date getDateDo() {
        return dateDo;
    }

    /**
     * Getter for attribute {@link SystemClassif#dateOt}.
     *
     * @return the {@link SystemClassif#dateOt} attribute value.
     */
    public Date getDateOt() {
        return dateOt;
    }

    /**
     * Getter for attribute {@link SystemClassif#dopInfo}.
     *
     * @return the {@link SystemClassif#dopInfo} attribute value.
     */
    public String getDopInfo() {
        return dopInfo;
    }

    /**
     * Getter for attribute {@link SystemClassif#id}.
     *
     * @return the {@link SystemClassif#id} attribute value.
     */

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Getter for attribute {@link SystemClassif#levelNumber}.
     *
     * @return the {@link SystemClassif#levelNumber} attribute value.
     */
    public int getLevelNumber() {
        return levelNumber;
    }



    /**
     * Checks attribute {@link SystemClassif#noDelete} state.
     *
     * @return true if {@link SystemClassif#noDelete} attribute value is true.
     */
    public boolean isNoDelete() {
        return noDelete;
    }

    /**
     * Setter for attribute {@link SystemClassif#code}.
     *
     * @param pCode the {@link SystemClassif#code} attribute value to set.
     */
    public void setCode(long pCode) {
        code = pCode;
    }

    /**
     * Setter for attribute {@link SystemClassif#codeClassif}.
     *
     * @param pCodeClassif the {@link SystemClassif#codeClassif} attribute value to set.
     */
    public void setCodeClassif(long pCodeClassif) {
        codeClassif = pCodeClassif;
    }

    /**
     * Setter for attribute {@link SystemClassif#codeExt}.
     *
     * @param pCodeExt the {@link SystemClassif#codeExt} attribute value to set.
     */
    public void setCodeExt(String pCodeExt) {
        codeExt = pCodeExt;
    }

    /**
     * Setter for attribute {@link SystemClassif#codeParent}.
     *
     * @param pCodeParent the {@link SystemClassif#codeParent} attribute value to set.
     */
    public void setCodeParent(long pCodeParent) {
        codeParent = pCodeParent;
    }

    /**
     * Setter for attribute {@link SystemClassif#codePrev}.
     *
     * @param pCodePrev the {@link SystemClassif#codePrev} attribute value to set.
     */
    public void setCodePrev(long pCodePrev) {
        codePrev = pCodePrev;
    }

    /**
     * Setter for attribute {@link SystemClassif#dateDo}.
     *
     * @param pDateDo the {@link SystemClassif#dateDo} attribute value to set.
     */
    public void setDateDo(Date pDateDo) {
        dateDo = pDateDo;
    }

    /**
     * Setter for attribute {@link SystemClassif#dateOt}.
     *
     * @param pDateOt the {@link SystemClassif#dateOt} attribute value to set.
     */
    public void setDateOt(Date pDateOt) {
        dateOt = pDateOt;
    }

    /**
     * Setter for attribute {@link SystemClassif#dopInfo}.
     *
     * @param pDopInfo the {@link SystemClassif#dopInfo} attribute value to set.
     */
    public void setDopInfo(String pDopInfo) {
        dopInfo = pDopInfo;
    }

    /**
     * Setter for attribute {@link SystemClassif#id}.
     *
     * @param pId the {@link SystemClassif#id} attribute value to set.
     */

    public void setId(Long pId) {
        id = pId;
    }

    /**
     * Setter for attribute {@link SystemClassif#levelNumber}.
     *
     * @param pLevelNumber the {@link SystemClassif#levelNumber} attribute value to set.
     */
    public void setLevelNumber(int pLevelNumber) {
        levelNumber = pLevelNumber;
    }

    /**
     * Setter for attribute {@link SystemClassif#noDelete}.
     *
     * @param pNoDelete the {@link SystemClassif#noDelete} attribute value to set.
     */
    public void setNoDelete(boolean pNoDelete) {
        noDelete = pNoDelete;
    }


    @Override
    public String toString() {
        return "SystemClassif [id= " + id + ", code=" + code + ", codeClassif=" + codeClassif + ", codeExt=" + codeExt
                + ", codeParent=" + codeParent + ", codePrev=" + codePrev + ", dateDo=" + dateDo + ", dateOt=" + dateOt
                + ", dopInfo=" + dopInfo + ", id=" + id + ", levelNumber="
                + levelNumber + ", noDelete=" + noDelete + ", getTekst()=" + getTekst() + ", getTekstKey()="
                + getTekstKey() + ", getTekstOpi()=" + getTekstOpi() + "]";
    }

    /**
     * Getter for attribute {@link SystemClassif#pored}.
     *
     * @return the {@link SystemClassif#pored} attribute value.
     */
    public Long getPored() {
        // Used only for ordering and never persisted. It is null unless set.
        return pored;
    }

    /**
     * Setter for attribute {@link SystemClassif#pored}.
     *
     * @param pPored the {@link SystemClassif#pored} attribute value to set.
     */
    public void setPored(Long pPored) {
        pored = pPored;
    }

}
