/*
 * Extends the trackable DAO so that multilingual entities keep their translations in a separate
 * table, reached through native SQL and keyed by TEKST_KEY and LANG. On persist, a new key is
 * drawn from a sequence named after that table and the entity row is stored; one translation row
 * is then inserted per Multilang. Merge updates the existing translation rows by language, and
 * delete removes the entity and then every translation under its key. findById reloads the
 * translations through the "multilangConstruct" mapping. Subclasses name the table and may turn
 * off the automatic translation handling or the deletion of translations.
 */
package com.jaldeza.system.db;

import com.jaldeza.system.exceptions.DbErrorException;
import com.jaldeza.system.exceptions.ObjectInUseException;
import com.jaldeza.system.utils.Multilang;

import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MultilangDAO<M extends MultilangEntity>
	extends TrackableDAO<M>
{
	private static final Logger LOGGER = LoggerFactory
		.getLogger(MultilangDAO.class);

	protected MultilangDAO(Long userId)
	{
		super(userId);
	}

	protected MultilangDAO(String unitName)
	{
		super(unitName);
	}

	protected MultilangDAO(String unitName, Long userId)
	{
		super(unitName, userId);
	}

	@Override
	public void delete(M entity)
		throws DbErrorException, ObjectInUseException
	{
		// The parent delete runs first; a failure in the translation delete below is wrapped in
		// DbErrorException after that call has already run.
		super.delete(entity);
		// Subclasses override this hook to keep the translation rows; the default always allows
		// their deletion.
		if (!isDeleteTranslationsAllowed(entity))
		{
			return;
		}
		if (LOGGER.isDebugEnabled())
		{
			LOGGER
				.debug("BEGIN Изтриване на преводи за: " + entity);
		}
		try
		{
			Query query = createNativeQuery(
				"delete from " + getMultilangTableName()
					+ " where TEKST_KEY = ?");
			query.setParameter(1, entity.getTekstKey());
			query.executeUpdate();
		}
		catch (Exception e)
		{
			throw new DbErrorException(
				"Възникна грешка при изтриване на преводи за : "
					+ entity,
				e);
		}
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug(
				"SUCCESSFUL Изтриване на преводи за: " + entity);
		}
	}

	@Override
	public M findById(Object id)
		throws DbErrorException
	{
		M m = super.findById(id);
		// A missing entity is returned as null with no translation query.
		if (m == null)
		{
			return m;
		}
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Търсят се всички преводи за: " + m);
		}
		setTranslations(m);
		return m;
	}

	/**
	 * Replaces the entity's list with every row stored under its TEKST_KEY; a key with no rows
	 * yields the list the query returns, which is empty.
	 */
	public final void setTranslations(M m)
		throws DbErrorException
	{
		try
		{
			Query query = createNativeQuery(
				"select TEKST_KEY, LANG, TEKST, TEKSTOPI from " + getMultilangTableName()
					+ " where TEKST_KEY = ?",
				"multilangConstruct");
			query.setParameter(1, m.getTekstKey());
			m.setTranslations(query.getResultList());
		}
		catch (Exception e)
		{
			throw new DbErrorException(
				"Възникна грешка при извличане на преводи за : ", e);
		}
	}

	protected long generateTekstKey()
		throws DbErrorException
	{
		// For a table named X the sequence read is SEQ_X.
		return nextVal("SEQ_" + getMultilangTableName());
	}

	protected abstract String getMultilangTableName();

	protected boolean isDeleteTranslationsAllowed(M entity)
		throws DbErrorException
	{
		return true;
	}

	/**
	 * When true, persist and merge leave TEKST_KEY and the translation rows to the subclass.
	 */
	protected boolean isSpecificTranslations()
	{
		return false;
	}

	@Override
	protected M merge(M entity)
		throws DbErrorException
	{
		M merged = super.merge(entity);
		if (!isSpecificTranslations())
		{
			// The update reads the caller's list, because the merged copy does not carry the
			// transient translations.
			updateTranslations(entity, merged);
		}
		return merged;
	}

	@Override
	protected void persist(M entity)
		throws DbErrorException
	{
		// The flag is read once, so key generation and the translation insert follow the same
		// choice.
		boolean specific = isSpecificTranslations();
		if (!specific)
		{
			// The key is set before the parent persist because TEKST_KEY is a non-null column of
			// the entity row.
			entity.setTekstKey(generateTekstKey());
		}
		super.persist(entity);
		if (!specific)
		{
			// Translation rows are inserted only after the entity row is stored.
			saveTranslations(entity);
		}
	}

	protected final void saveTranslations(M entity)
		throws DbErrorException
	{
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug(
				"BEGIN Записване в базата на преводи за: " + entity);
		}
		try
		{
			Query query = createNativeQuery("insert into "
				+ getMultilangTableName() + " (TEKST_KEY, LANG, TEKST, TEKSTOPI) values (?, ?, ?, ?)");
			// One native query is reused and its parameters are rebound on each pass; an empty
			// list inserts nothing.
			for (Multilang t : entity.getTranslations())
			{
				query.setParameter(1, entity.getTekstKey());
				query.setParameter(2, t.getLang());
				query.setParameter(3, t.getTekst());
				query.setParameter(4, t.getTekstopi());
				query.executeUpdate();
			}
		}
		catch (Exception e)
		{
			throw new DbErrorException(
				"Възникна грешка при запис на преводи за : ", e);
		}
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug(
				"SUCCESSFUL Записване в базата на преводи за: "
					+ entity);
		}
	}

	protected final void updateTranslations(M entity, M merged)
		throws DbErrorException
	{
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("BEGIN Промяна в базата на преводи за: "
				+ entity);
		}
		try
		{
			// Only existing rows change: a language with no stored row matches zero rows and is
			// not inserted.
			Query query = createNativeQuery("update "
				+ getMultilangTableName() + " set TEKST = ?, TEKSTOPI = ? "
				+ "where TEKST_KEY = ? and LANG = ?");
			for (Multilang t : entity.getTranslations())
			{
				query.setParameter(1, t.getTekst());
				query.setParameter(2, t.getTekstopi());
				query.setParameter(3, entity.getTekstKey());
				query.setParameter(4, t.getLang());
				query.executeUpdate();
			}
		}
		catch (Exception e)
		{
			throw new DbErrorException(
				"Възникна грешка при актуализиране на преводи за : ", e);
		}
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug(
				"SUCCESSFUL Промяна в базата на преводи за: "
					+ entity);
		}
		// The merged instance receives the same list reference, so the returned entity exposes the
		// saved translations.
		merged.setTranslations(entity.getTranslations());
	}
}
