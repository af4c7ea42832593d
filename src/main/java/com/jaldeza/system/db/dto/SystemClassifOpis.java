/*
 * JPA entity for a classification description in SYSTEM_CLASSIF_OPIS. It extends MultilangEntity,
 * which holds the name text read through getTekst. Besides the id, every column is either a
 * non-null boolean or int, or a nullable text or Long. The "filterByName" mapping turns a
 * seven-column native query row into an instance through the seven-argument constructor. The items
 * list is transient: it is never written to the table and is only carried in memory for XML export
 * and import.
 */
package com.jaldeza.system.db.dto;

import com.jaldeza.system.SysConstants;
import com.jaldeza.system.db.MultilangEntity;

import java.util.List;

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
import javax.persistence.Transient;

/**
 * Описание на системна класификация.
 */
@SqlResultSetMapping(
        name = "filterByName",
        classes = {
                @ConstructorResult(
                        targetClass = SystemClassifOpis.class,
                        columns = {
                                @ColumnResult(name = "ID", type = Long.class),
                                @ColumnResult(name = "TEKST", type = String.class),
                                @ColumnResult(name = "ABC_SORT", type = Boolean.class),
                                @ColumnResult(name = "USER_EDITABLE", type = Boolean.class),
                                @ColumnResult(name = "DNAMIC", type = Boolean.class),
                                @ColumnResult(name = "LOGICAL", type = Boolean.class),
                                @ColumnResult(name = "AIS_ID", type = Long.class)
                        }
                )
        }
)
@Entity
@Table(name = "SYSTEM_CLASSIF_OPIS")
public class SystemClassifOpis extends MultilangEntity {

    private static final long serialVersionUID = 2279106370046284313L;

    // Each insert draws one value from SEQ_SYSTEM_CLASSIF_OPIS; the id stays null until the entity
    // is saved.
    @SequenceGenerator(name = "SystemClassifOpis", sequenceName = "SEQ_SYSTEM_CLASSIF_OPIS", allocationSize = 1)
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SystemClassifOpis")
    @Column(name = "ID", nullable = false)
    private Long id;

    @Column(name = "LINEAR", nullable = false)
    private boolean linear;

    @Column(name = "LEVEL_EXPAND", nullable = false)
    private int levelExpand;

    @Column(name = "CACHE_STARTUP", nullable = false)
    private boolean cacheStartup;

    @Column(name = "ABC_SORT", nullable = false)
    private boolean abcSort;

    // The column is spelled DNAMIC, and the "filterByName" mapping uses the same spelling, so a
    // rename must change both places.
    @Column(name = "DNAMIC", nullable = false)
    private boolean dynamic;

    @Column(name = "DYNAMIC_METHOD", length = 500)
    private String dynamicMethod;

    // Column spelled EXTRNAL; the Java name differs from it.
    @Column(name = "EXTRNAL", nullable = false)
    private boolean external;

    @Column(name = "USER_EDITABLE", nullable = false)
    private boolean userEditable;

    @Column(name = "LOGICAL", nullable = false)
    private boolean logical;

    // Nullable Long, so a description without a logical source keeps null rather than 0.
    @Column(name = "LOGICAL_SOURCE_ID")
    private Long logicalSourceId;

    @Column(name = "NUM_CODE_EXT", nullable = false)
    private boolean numCodeExt;

    @Column(name = "AIS_ID")
    private Long aisId;

    /** Елементите на класификацията; не се пазят тук, пренасят се при експорт и импорт в XML. */
    @Transient
    private List<SystemClassif> items;

    // Needed by JPA. New descriptions are built this way and get their id on save.
    public SystemClassifOpis() {
    }

    /** Използва се от mapping-а "filterByName". */
    public SystemClassifOpis(Long id, String tekst, Boolean abcSort, Boolean userEditable, Boolean dynamic,
            Boolean logical, Long aisId) {
        // Any field the mapping doesn't supply keeps its Java default: false for linear,
        // cacheStartup, external and numCodeExt, 0 for levelExpand, and null for dynamicMethod and
        // logicalSourceId.
        super(tekst);
        this.id = id;
        // Boolean.TRUE.equals turns a NULL column into false instead of failing on unboxing. For
        // example, ABC_SORT null gives abcSort false, and the same applies to the next three
        // flags.
        this.abcSort = Boolean.TRUE.equals(abcSort);
        this.userEditable = Boolean.TRUE.equals(userEditable);
        this.dynamic = Boolean.TRUE.equals(dynamic);
        this.logical = Boolean.TRUE.equals(logical);
        this.aisId = aisId;
    }

    @Override
    public Long getCodeMainObject() {
        // Every description reports the same object code constant, whatever its id.
        return SysConstants.CODE_ZNACHENIE_OBJECTS_IM_OPIS;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isLinear() {
        return linear;
    }

    public void setLinear(boolean linear) {
        this.linear = linear;
    }

    public int getLevelExpand() {
        return levelExpand;
    }

    public void setLevelExpand(int levelExpand) {
        this.levelExpand = levelExpand;
    }

    public boolean isCacheStartup() {
        return cacheStartup;
    }

    public void setCacheStartup(boolean cacheStartup) {
        this.cacheStartup = cacheStartup;
    }

    public boolean isAbcSort() {
        return abcSort;
    }

    public void setAbcSort(boolean abcSort) {
        this.abcSort = abcSort;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public String getDynamicMethod() {
        return dynamicMethod;
    }

    public void setDynamicMethod(String dynamicMethod) {
        this.dynamicMethod = dynamicMethod;
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public boolean isUserEditable() {
        return userEditable;
    }

    public void setUserEditable(boolean userEditable) {
        this.userEditable = userEditable;
    }

    public boolean isLogical() {
        return logical;
    }

    public void setLogical(boolean logical) {
        this.logical = logical;
    }

    public Long getLogicalSourceId() {
        return logicalSourceId;
    }

    public void setLogicalSourceId(Long logicalSourceId) {
        this.logicalSourceId = logicalSourceId;
    }

    public boolean isNumCodeExt() {
        return numCodeExt;
    }

    public void setNumCodeExt(boolean numCodeExt) {
        this.numCodeExt = numCodeExt;
    }

    public Long getAisId() {
        return aisId;
    }

    public void setAisId(Long aisId) {
        this.aisId = aisId;
    }

    // Returns null until setItems is called, because the field has no initial list.
    public List<SystemClassif> getItems() {
        return items;
    }

    public void setItems(List<SystemClassif> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        // Prints only the id, name, dynamic, logical and logicalSourceId fields; the other flags
        // are left out.
        return "SystemClassifOpis [id=" + id + ", tekst=" + getTekst() + ", dynamic=" + dynamic + ", logical=" + logical
                + ", logicalSourceId=" + logicalSourceId + "]";
    }
}
