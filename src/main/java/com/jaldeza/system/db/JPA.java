package com.jaldeza.system.db;

import com.jaldeza.system.exceptions.BaseException;
import com.jaldeza.system.exceptions.DbErrorException;
import com.jaldeza.system.utils.SearchUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JPA Helper Utility.
 * <p>
 * 
 */
public class JPA {

	// -------------------------------------
	//      Persistence Unit Names
	// ----------------------------------------
	public static final String MAIN_UNIT_NAME = "hibernate";

	/**
	 * Returns null when the unit opens and can run an empty transaction; otherwise it returns the
	 * error message.
	 */
	public static String checkConnection(String unitName) {
		String error = null;
		boolean inited = false;
		try {
			error = getUtil(unitName).initError;
			if (error != null) {
				throw new IllegalStateException(error);
			}
			// Set only after the init check passes, so rollback and close are never tried on a
			// unit whose factory failed to start.
			inited = true;
			getUtil(unitName).begin();
			getUtil(unitName).commit();
		} catch (Exception e) {
			error = e.getMessage();
			if (inited) {
				getUtil(unitName).rollback();
			}
			if (inited) {
				LOGGER.error(e.getMessage(), e);
			}
		} finally {
			if (inited) {
				getUtil(unitName).closeConnection();
			}
		}
		return error;
	}

	/**
	 * Връща основния JPA.
	 * 
	 * @return JPA
	 */
	public static synchronized JPA getUtil() {
		// The main unit is created on first use and reused afterwards; synchronized, so that
		// concurrent first callers share one.
		if (jpa == null) {
			jpa = new JPA(MAIN_UNIT_NAME, false);
		}
		return jpa;
	}
	
	
	/**
	 * Връща JPA за посоченото име.
	 * <p>
	 * Ако името е <code>null</code> или е основното, се връща основния JPA.
	 * 
	 * @param unitName
	 *            Име на конфигурацията
	 * 
	 * @return JPA
	 */
	public static synchronized JPA getUtil(String unitName) {
		// The main unit is never stored in map; it always comes from the jpa field.
		if (unitName == null || unitName.equals(MAIN_UNIT_NAME)) {
			return getUtil();
		}
		JPA other = map.get(unitName);
		if (other == null) {
			other = new JPA(unitName, true);
			// A unit that failed to initialise is returned but not cached, so the next call tries
			// again.
			if (other.initError == null) {
				map.put(unitName, other);
			}
		}
		return other;
	}

	/**
	 * Спиране на EntityManagerFactory за конфигурация.
	 * 
	 * @param unitName
	 *            Име на конфигурацията
	 */
	public static synchronized void shutdown(String unitName) {
		LOGGER.info("Shutting down EntityManagerFactory for UnitName="
				+ unitName);
		try {
			JPA t = map.get(unitName);
			if (t != null) {
				// The unit is removed from map before its factory is closed, so a later getUtil
				// builds a fresh one.
				map.remove(unitName);
				t.emf.close();
			}
		} catch (Exception ex) {
			LOGGER.error(
					"Възникна системна грешка при спиране на връзката с БД.", ex);
		}
	}

	/**
	 * Спиране на EntityManagerFactory за всички конфигурации.
	 */
	public static synchronized void shutdown() {
		LOGGER.info("Shutting down ALL EntityManagerFactory ...");
		try {
			// The main factory is closed first; the named units in map are closed after it.
			jpa.emf.close();
			jpa = null;
			for (JPA t : map.values()) {
				t.emf.close();
			}
			map.clear();
		} catch (Exception ex) {
			LOGGER.error(
					"Възникна системна грешка при спиране на връзката с БД.", ex);
		}
	}

	// =========================================================================
	//                             C T O R S
	// =========================================================================
	/**
	 * Конструктор.
	 * 
	 * @param unitName
	 *            Име на конфигурацията
	 * @param dbProps
	 *            Конфигурация от БД
	 */
	private JPA(String unitName, boolean dbProps) {
		LOGGER.info("EntityManagerFactory Initialization for UnitName="
				+ unitName);
		try {
			if (dbProps) {
				LOGGER.info("Using DB Persistence Configuration.");
				// Records whether the main unit already had a transaction, so that an open session
				// belonging to the caller is not closed below.
				boolean isActive = getUtil().getEntityManager()
						.getTransaction().isActive();
				try {
					Query query = getUtil()
							.getEntityManager()
							.createNativeQuery(
									"select p.PROP_KEY, p.PROP_VAL from MODEL_AIS a inner join MODEL_PERSISTENCE p on p.AIS_ID = a.AIS_ID where a.DB_NAME = ?");
					query.setParameter(1, unitName);
					@SuppressWarnings("unchecked")
					List<Object[]> props = query.getResultList();
					// With no rows, the unit's own persistence definition is used instead.
					if (props.isEmpty()) {
						LOGGER.info("Missing DB Persistence Configuration --> Using FILE Persistence Configuration.");
						emf = Persistence
								.createEntityManagerFactory(unitName);
					} else {
						Map<String, String> properties = new HashMap<String, String>();
						for (Object[] prop : props) {
							properties.put(SearchUtils.asString(prop[0]),
									SearchUtils.asString(prop[1]));
						}
						// The database properties are applied over the main unit's definition, not
						// over unitName's.
						emf = Persistence.createEntityManagerFactory(
								MAIN_UNIT_NAME, properties);
					}
				} finally {
					if (!isActive) {
						getUtil().closeConnection();
					}
				}
			} else {
				LOGGER.info("Using FILE Persistence Configuration.");
				emf = Persistence.createEntityManagerFactory(unitName);
			}
			LOGGER.info("EntityManagerFactory Initialized Successfully.");
		} catch (Exception ex) {
			// Failures are kept in initError rather than thrown; checkConnection and getUtil read
			// this field.
			initError = BaseException.getExceptionMessageChain(ex, true);
			LOGGER.error(
					"Възникна системна грешка при инициализиране на фабриката за работа с БД.",
					ex);
		}
	}

	// =========================================================================
	//                     P U B L I C   M E T H O D S
	// =========================================================================
	/**
	 * Стартиране на транзакция към БД.
	 * 
	 * @throws DbErrorException
	 */
	public void begin() throws DbErrorException {
		try {
			getEntityManager().getTransaction().begin();
		} catch (Exception ex) {
			throw new DbErrorException(
					"Възникна системна грешка при стартиране на транзакция към БД.", ex);
		}
	}

	/**
	 * Извиква clear() на сесия към БД.
	 * 
	 * @throws DbErrorException
	 */
	public void clear() throws DbErrorException {
		try {
			getEntityManager().clear();
		} catch (Exception ex) {
			throw new DbErrorException(
					"Възникна системна грешка при clear() на сесия към БД.", ex);
		}
	}

	/**
	 * Затваряне на сесия към БД.
	 */
	public void closeConnection() {
		try {
			EntityManager entityManager = threadLocal.get();
			if (entityManager != null) {
				if (entityManager.isOpen()) {
					entityManager.close();
				}
				// The thread-local is cleared, so the next getEntityManager on this thread opens a
				// new EntityManager.
				threadLocal.set(null);
			}
		} catch (Exception ex) {
			LOGGER.error(
					"Възникна системна грешка при затваряне на сесия към БД.", ex);
		}
	}

	/**
	 * Извиква commit() на транзакция към БД.
	 * 
	 * @throws DbErrorException
	 */
	public void commit() throws DbErrorException {
		try {
			getEntityManager().getTransaction().commit();
		} catch (Exception ex) {
			throw new DbErrorException(
					"Възникна системна грешка при commit() на транзакция към БД.", ex);
		}
	}

	/**
	 * Извиква flush() на сесия към БД.
	 * 
	 * @throws DbErrorException
	 */
	public void flush() throws DbErrorException {
		try {
			getEntityManager().flush();
		} catch (Exception ex) {
			throw new DbErrorException(
					"Възникна системна грешка при flush() на сесия към БД.", ex);
		}
	}

	/**
	 * Връща името на текущият DB VENDOR.
	 * 
	 * @return DB VENDOR или <code>null</code>
	 */
	public String getDbVendorName() {
		try {
			// String.valueOf turns a missing property into "null", which is returned as "NULL"
			// rather than null.
			return String.valueOf(emf.getProperties().get("db.vendor.name"))
					.toUpperCase();
		} catch (Exception ex) {
			LOGGER.error("Unknown DB Vendor !!!", ex);
		}
		return null;
	}

	/**
	 * Връща EntityManager за текущият thread.
	 * 
	 * @return EntityManager
	 */
	public EntityManager getEntityManager() {
		// Each thread holds its own EntityManager for this unit until closeConnection is called.
		EntityManager entityManager = threadLocal.get();
		if (entityManager == null) {
			entityManager = emf.createEntityManager();
			threadLocal.set(entityManager);
		}
		return entityManager;
	}

	/**
	 * Връща стойност на пропърти от EntityManagerFactory.
	 * 
	 * @param key
	 *            Ключ на пропърти
	 * 
	 * @return Стойност
	 */
	public String getProperty(String key) {
		try {
			// A missing key returns the string "null", not null.
			return String.valueOf(emf.getProperties().get(key));
		} catch (Exception ex) {
			LOGGER.error("Unknown key=" + key, ex);
		}
		return "UKNOWN KEY=" + key;
	}

	/**
	 * Извиква rollback() на транзакция към БД.
	 */
	public void rollback() {
		try {
			getEntityManager().getTransaction().rollback();
		} catch (Exception ex) {
			LOGGER.error(
					"Възникна системна грешка при изпълнение на rollback().", ex);
		}
	}
	
	public boolean isLoaded(Object entity)
	{
		return getEntityManager().getEntityManagerFactory().getPersistenceUnitUtil().isLoaded(entity);
	}
	
	
	// =========================================================================
	//                       P R I V A T E     F I E L D S
	// =========================================================================
	private static JPA jpa;
	private static final Logger LOGGER = LoggerFactory.getLogger(JPA.class);
	private static Map<String, JPA> map = new HashMap<String, JPA>();
	private EntityManagerFactory emf;
	private String initError;
	private ThreadLocal<EntityManager> threadLocal = new ThreadLocal<EntityManager>();
}
