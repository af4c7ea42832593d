/*
 * Contract for entities stored through an EntityManager: each supplies an id and a main-object
 * code. Identifying text, the audit flag, the audit snapshot and the printable rows have defaults
 * that implementors may override.
 */
package com.jaldeza.system.db;

import com.jaldeza.system.BaseSystemData;
import com.jaldeza.system.exceptions.DbErrorException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Интерфейс за данните, които могат да се съхраняват през EntityManager.
 */
public abstract interface PersistentEntity extends Serializable
{
	public Long getCodeMainObject();

	public Object getId();

	default public String getIdentInfo()
		throws DbErrorException
	{
		return null;
	}

	default public boolean isAuditable()
	{
		return true;
	}

	default public PersistentEntity toAuditSerializeObject(String unitName)
	{
		// By default the entity audits itself, and unitName is ignored.
		return this;
	}
	
	default public List<Object[]> printObject(BaseSystemData systemData, Integer lang, Date date)
			throws DbErrorException
	{
		// By default there are no rows to print.
		return new ArrayList<Object[]>();
	}
}
