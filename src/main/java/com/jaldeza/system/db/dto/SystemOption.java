/*
 * JPA entity for one SYSTEM_OPTION row, pairing a required label of up to 255 characters with an
 * optional value of up to 2000. The id comes from SEQ_SYSTEM_OPTION when the row is saved. The
 * class also declares the "CounterKG" result mapping, which reads a single Long column aliased
 * CNT, so a count query can use it without returning a SystemOption. getCodeMainObject always
 * returns the option object code constant.
 */
package com.jaldeza.system.db.dto;

import com.jaldeza.system.SysConstants;
import com.jaldeza.system.db.PersistentEntity;

import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Table;

/**
 * Системна настройка: ключ и стойност.
 * <p>
 * Тук е обявен и "CounterKG" - резултатът на броящата заявка на LazyDataModelSQL2Array, когато
 * SelectMetadata.isCachable(): една колона с псевдоним CNT, напр.
 * <code>select count(*) as CNT from ...</code>
 */
@SqlResultSetMapping(name = "CounterKG", columns = @ColumnResult(name = "CNT", type = Long.class))
@Entity
@Table(name = "SYSTEM_OPTION")
public class SystemOption implements PersistentEntity {

    private static final long serialVersionUID = -1407306474281924180L;

    @SequenceGenerator(name = "SystemOption", sequenceName = "SEQ_SYSTEM_OPTION", allocationSize = 1)
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SystemOption")
    @Column(name = "ID", nullable = false)
    private Long id;

    /**
     * Non-null: an option without a label cannot be saved.
     */
    @Column(name = "OPTION_LABEL", nullable = false, length = 255)
    private String optionLabel;

    /**
     * Nullable, so a label may exist with no value.
     */
    @Column(name = "OPTION_VALUE", length = 2000)
    private String optionValue;

    @Override
    public Long getCodeMainObject() {
        return SysConstants.CODE_ZNACHENIE_OBJECTS_IM_OPTION;
    }

    /**
     * Null until the first save assigns it from the sequence.
     */
    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOptionLabel() {
        return optionLabel;
    }

    public void setOptionLabel(String optionLabel) {
        this.optionLabel = optionLabel;
    }

    public String getOptionValue() {
        return optionValue;
    }

    public void setOptionValue(String optionValue) {
        this.optionValue = optionValue;
    }
}
