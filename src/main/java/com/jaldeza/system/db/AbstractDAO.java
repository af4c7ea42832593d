package com.jaldeza.system.db;

import com.jaldeza.system.SysConstants;
import com.jaldeza.system.db.dto.SystemJournal;
import com.jaldeza.system.exceptions.DbErrorException;
import com.jaldeza.system.exceptions.ObjectInUseException;
import com.jaldeza.system.utils.JAXBHelper;
import com.jaldeza.system.utils.SearchUtils;
import com.jaldeza.system.utils.Serializator;

import java.lang.reflect.ParameterizedType;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Абстрактен генеричен Dao.
 * <P>
 * 
 */
public abstract class AbstractDAO<E extends PersistentEntity> {

	// =======================================================================
	//                         C T O R S
	// =======================================================================
	/**
	 * Конструктор.
	 */
	protected AbstractDAO() {
		// Reads E from the direct subclass declaration, such as a DAO extending AbstractDAO<X>.
		// The subclass must name a concrete type argument, or this cast fails.
		entityClass = (Class<E>) ((ParameterizedType) getClass()
				.getGenericSuperclass()).getActualTypeArguments()[0];
	}

	/**
	 * Конструктор.
	 * 
	 * @param userId
	 *            ИД потребител
	 */
	protected AbstractDAO(Long userId) {
		this();
		this.userId = userId;
	}

	/**
	 * Конструктор.
	 * 
	 * @param unitName
	 *            Име на статическата конфигурация
	 */
	protected AbstractDAO(String unitName) {
		this();
		this.unitName = unitName;
	}

	/**
	 * Конструктор.
	 * 
	 * @param unitName
	 *            Име на статическата конфигурация
	 * @param userId
	 *            ИД потребител
	 */
	protected AbstractDAO(String unitName, Long userId) {
		// Chains through the unitName constructor, so the default constructor still resolves
		// entityClass.
		this(unitName);
		this.userId = userId;
	}

	// =======================================================================
	//                      P U B L I C      M E T H O D S
	// =======================================================================
	/**
	 * Създаване на query по име.
	 * 
	 * @param name
	 *            Име на query
	 * @return Query
	 */
	public Query createNamedQuery(String name) {
		return getEntityManager().createNamedQuery(name);
	}

	/**
	 * Създаване на native query.
	 * 
	 * @param queryString
	 *            Заявка
	 * @return Query
	 */
	public Query createNativeQuery(String queryString) {
		return getEntityManager().createNativeQuery(queryString);
	}

	/**
	 * Създаване на native query.
	 * 
	 * @param queryString
	 *            Заявка
	 * @param resultSetMapping
	 *            Име на mapping за резултата
	 * @return Query
	 */
	public Query createNativeQuery(String queryString, String resultSetMapping) {
		return getEntityManager().createNativeQuery(queryString,
				resultSetMapping);
	}

	/**
	 * Създаване на query.
	 * 
	 * @param queryString
	 *            Заявка
	 * @return Query
	 */
	public Query createQuery(String queryString) {
		return getEntityManager().createQuery(queryString);
	}

	/**
	 * Изтриване на обект от базата за данни.
	 * 
	 * @param entity
	 *            Обект
	 * 
	 * @throws DbErrorException
	 *             - SQL грешка
	 */
	public void delete(E entity) throws DbErrorException, ObjectInUseException {
		if (DEBUG) {
			LOGGER.debug("BEGIN Изтриване от базата на обект от тип:"
					+ getEntityClassName() + "; " + entity);
		}
		// Audit is written with action code 3 before the row is removed, while the entity is still
		// present.
		if (entity.isAuditable()) {
			saveAudit(entity, SysConstants.CODE_DEIN_IZTRIVANE);
		}
		try {
			boolean attached = getEntityManager().contains(entity);
			// remove only accepts a managed instance, so a detached one is merged first and the
			// managed copy is removed.
			if (!attached) {
				// try to reatach dettached object
				LOGGER.debug("MERGE dettached object before DELETE: {}", entity);
				entity = getEntityManager().merge(entity);
			}
			getEntityManager().remove(entity);
		} catch (Exception e) {
			throw new DbErrorException("Delete instance "
					+ getEntityClassName() + " with ID="
					+ getEntityId(entity) + " failed.", e);
		}
		if (DEBUG) {
			LOGGER.debug("SUCCESSFUL Изтриване от базата на обект от тип:"
					+ getEntityClassName() + "; " + entity);
		}
	}

	/**
	 * Изтриване на обект от базата по ИД.
	 * 
	 * @param id
	 *            ИД на обекта
	 * 
	 * @throws DbErrorException
	 */
	public void deleteById(Object id) throws DbErrorException, ObjectInUseException {
		E entity = findById(id);
		if (entity == null) {
			throw new DbErrorException("Delete instance " + getEntityClassName() + " with ID=" + id + " failed: not found.");
		}
		delete(entity);
	}

	/**
	 * Намиране на всички обекти от посочения тип.
	 * 
	 * @return Списък с обекти
	 * 
	 * @throws DbErrorException
	 */
	public List<E> findAll() throws DbErrorException {
		if (DEBUG) {
			LOGGER.debug("Търсят се всички обекти от тип:"
					+ getEntityClassName());
		}
		try {
			// The JPQL uses the simple class name, so the entity name must match it.
			TypedQuery<E> query = getEntityManager().createQuery(
					"from " + getEntityClassName(), getEntityClass());
			

			return query.getResultList();
		} catch (Exception e) {
			throw new DbErrorException("Find all instances "
					+ getEntityClassName() + " failed.", e);
		}
	}

	/**
	 * Намиране на обект по ID.
	 * 
	 * @param id
	 *            ИД на обекта
	 * 
	 * @return Обект
	 * 
	 * @throws DbErrorException
	 */
	public E findById(Object id) throws DbErrorException {
		if (DEBUG) {
			LOGGER.debug("Търси се обект от тип:" + getEntityClassName()
					+ " с ID=" + id);
		}
		try {
			return getEntityManager().find(getEntityClass(), id);
		} catch (Exception e) {
			throw new DbErrorException("Find instance "
					+ getEntityClassName() + " with ID=" + id + " failed.", e);
		}
	}

	/**
	 * Запис на обект в базата.
	 * <p>
	 * Ако обекта съдържа ИД, се счита, че съществува и се извиква merge. <BR>
	 * Ако не съдържа ИД, се счита за нов и се извиква persist.
	 * 
	 * @param entity
	 *            Обект
	 * 
	 * @return Записания обект
	 * 
	 * @throws DbErrorException
	 *             - SQL грешка
	 */
	public E save(E entity) throws DbErrorException {
		if (DEBUG) {
			LOGGER.debug("BEGIN Записване в базата на обект от тип:"
					+ getEntityClassName() + "; " + entity);
		}
		// Action code 1 means insert, and 2 means update. The same codes go to the journal.
		long codeAction = SysConstants.CODE_DEIN_ZAPIS;
		E saved = null;
		// Whether the entity is new is decided only by a null id; any non-null id goes through
		// merge.
		if (entity.getId() == null) {
			persist(entity);
			saved = entity;
		} else {
			codeAction = SysConstants.CODE_DEIN_KOREKCIA;
			saved = merge(entity);
		}
		if (DEBUG) {
			LOGGER.debug("SUCCESSFUL Записване в базата на обект от тип:"
					+ getEntityClassName() + "; " + entity);
		}
		if (entity.isAuditable()) {
			// This uses saved, not entity, because merge returns a different managed instance,
			// while persist keeps the same one.
			saveAudit(saved, codeAction);
		}

		return saved;
	}

	// =======================================================================
	//                       P R O T E C T E D   M E T H O D S
	// =======================================================================
	/**
	 * Връща Class на генеричния обект.
	 * 
	 * @return Class
	 */
	protected final Class<E> getEntityClass() {
		return entityClass;
	}

	/**
	 * Връща името на генеричния обект.
	 * 
	 * @return Име
	 */
	protected final String getEntityClassName() {
		return entityClass.getSimpleName();
	}

	/**
	 * Връща EntityManager.
	 * 
	 * @return EntityManager
	 */
	protected EntityManager getEntityManager() {
		// A null unitName selects the main persistence unit.
		return unitName == null ? JPA.getUtil().getEntityManager()
				: JPA.getUtil(unitName).getEntityManager();
	}

	/**
	 * Връща име на статическата конфигурация.
	 * 
	 * @return Име
	 */
	protected final String getUnitName() {
		return unitName;
	}

	/**
	 * Връща ИД на потребителя.
	 * 
	 * @return ИД на потребителя
	 */
	protected final Long getUserId() {
		return userId;
	}

	/**
	 * Обновяване на обект в базата за данни.
	 * 
	 * @param entity
	 *            Обект
	 * @return Обновения обект
	 * @throws DbErrorException
	 *             - SQL грешка
	 */
	protected E merge(E entity) throws DbErrorException {
		E merged = null;
		try {
			merged = getEntityManager().merge(entity);
		} catch (Exception e) {
			throw new DbErrorException("Update instance "
					+ getEntityClassName() + " with ID="
					+ getEntityId(entity) + " failed.", e);
		}
		return merged;
	}
	
	/**Извежда следващия номер от посочена последователност<p>
	 * 
	 * @param seqName Идентификатор на последователността
	 * 
	 * @return Следващия номер от последователността с подаденото име
	 * 
	 * @throws DbErrorException
	 */
	public final long nextVal(String seqName) throws DbErrorException
    {
    	LOGGER.debug("Get sequance:" + seqName + " next val");
    	
    	// The vendor name comes from this unit's factory properties. A missing property yields
    	// "NULL", which falls to the last branch.
    	String dbName = JPA.getUtil(unitName).getDbVendorName();
    	String sql = "";
    	// Sequence syntax depends on the vendor: Oracle reads from dual, PostgreSQL calls
    	// nextval(), and any other vendor uses NEXT VALUE FOR.
    	if("ORACLE".equals(dbName))
    	{
    		sql = "select " + seqName + ".nextval from dual";
    	}
    	else if ("POSTGRESQL".equals(dbName.toUpperCase()))
    	{
    		sql = "SELECT nextval('" + seqName + "') ";
    	}
    	else
    	{
    		sql = "SELECT NEXT VALUE FOR " + seqName;
    	}
		try
		{
			LOGGER.debug("get next value with this syntax:" + sql);
			Query query =  createNativeQuery(sql);
        	// The single result is converted to long whatever numeric type the driver returns.
        	return SearchUtils.asLong(query.getSingleResult());
		}
		catch (Exception e)
		{
			throw new DbErrorException("Възникна грешка при генериране на следващ номер: " + seqName, e);
		}
    }

	/**
	 * Запис на нов обект в базата за данни.
	 * 
	 * @param entity
	 *            Обект
	 * 
	 * @throws DbErrorException
	 *             - SQL грешка
	 */
	protected void persist(E entity) throws DbErrorException {
		try {
			getEntityManager().persist(entity);
		} catch (Exception e) {
			throw new DbErrorException("Save instance " + getEntityClassName()
					+ " failed.", e);
		}
	}

	// =======================================================================
	//                         P R I V A T E      M E T H O D S
	// =======================================================================
	/**
	 * Извлича ID на обекта.
	 * 
	 * @param entity
	 *            Обект
	 * 
	 * @return Идентификатор или <code>null</code> ако обекта е <code>null</code>
	 */
	private Object getEntityId(PersistentEntity entity) {
		return entity == null ? null : entity.getId();
	}

	public void saveAudit(E entity, long codeAction) throws DbErrorException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("BEGIN Запис в журнала на обект от тип:{}",
					getEntityClassName());
		}
		// сериализиране на entity за журнала
		try {
			// Flushing first makes the generated id of a newly persisted entity available before
			// it goes into the journal.
			getEntityManager().flush();
			SystemJournal journal = null;

			// Entities implementing AuditExt build their own journal and are stored as XML. All
			// other entities go through the serialized audit object.
			if (entity instanceof AuditExt) {
				String objectXml = JAXBHelper.objectToXml(entity, true);
				journal = ((AuditExt) entity).toSystemJournal();
				// A null journal from the entity means no journal entry is written for this call.
				if (journal == null) {
					// журнала не е попълнен
					return;
				}
				journal.setObjectXml(objectXml);
				journal.setIdUser(getUserId());
				journal.setCodeAction(codeAction);
				journal.setDateAction(new Date());
			} else {
				byte[] objectContent = Serializator.serialize2BArray(entity
						.toAuditSerializeObject(getUnitName()));

				journal = new SystemJournal(getUserId(), codeAction,
						entity.getCodeMainObject(), entity.getId(), // populated with generated ID
						entity.getIdentInfo(), objectContent);
			}

			// The journal is written through the same EntityManager, so it commits or rolls back
			// together with the change.
			getEntityManager().persist(journal);
		} catch (Exception e) {
			throw new DbErrorException(
					"Възникна грешка при журналиране на обект.", e);
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("SUCCESSFUL Запис в журнала на обект от тип:{}",
					getEntityClassName());
		}
	}

	// =======================================================================
	//                        F I E L D S
	// =======================================================================
	private static final Logger LOGGER = LoggerFactory
			.getLogger(AbstractDAO.class);
	/**
	 * This is evaluated once at class load, so later log-level changes do not affect the
	 * DEBUG-guarded messages.
	 */
	private static final boolean DEBUG = LOGGER.isDebugEnabled();

	private Class<E> entityClass;
	private String unitName;
	private Long userId;
}
