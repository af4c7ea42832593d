/*
 * Stamps the acting user id and the current time on a TrackableEntity before handing it to the
 * parent DAO: registration fields on persist, last-change fields on merge.
 */
package com.jaldeza.system.db;

import com.jaldeza.system.exceptions.DbErrorException;

import java.util.Date;

public abstract class TrackableDAO<T extends TrackableEntity>
	extends AbstractDAO<T>
{
	protected TrackableDAO(Long userId)
	{
		super(userId);
	}

	protected TrackableDAO(String unitName)
	{
		super(unitName);
	}

	protected TrackableDAO(String unitName, Long userId)
	{
		super(unitName, userId);
	}

	@Override
	protected T merge(T entity)
		throws DbErrorException
	{
		entity.setUserLastMod(getUserId());
		entity.setDateLastMod(new Date());
		// The stamps are set before super.merge, so the returned copy carries them too.
		return super.merge(entity);
	}

	@Override
	protected void persist(T entity)
		throws DbErrorException
	{
		entity.setUserReg(getUserId());
		entity.setDateReg(new Date());
		super.persist(entity);
	}
}
