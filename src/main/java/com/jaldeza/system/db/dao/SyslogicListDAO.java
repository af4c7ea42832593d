/*
 * Loads all rows of one logical list with a native SQL query. The query adds, from the list's
 * description, the classification codes of the leading and subordinate values, and any failure is
 * rethrown as DbErrorException with the cause kept.
 */
package com.jaldeza.system.db.dao;

import com.jaldeza.system.db.TrackableDAO;
import com.jaldeza.system.db.dto.SyslogicListEntity;
import com.jaldeza.system.exceptions.DbErrorException;

import java.util.List;

import javax.persistence.Query;

/**
 * DAO за редовете на логическите списъци.
 */
public class SyslogicListDAO extends TrackableDAO<SyslogicListEntity> {

	public SyslogicListDAO(Long userId) {
		super(userId);
	}

	/**
	 * @return редовете на списъка, с кодовете на класификациите на водещото и подчиненото значение
	 */
	@SuppressWarnings("unchecked")
	public List<SyslogicListEntity> filterByListId(long idList) throws DbErrorException {
		try {
			// The selected columns must match what the "filterById" result mapping reads. The
			// inner join drops any row whose CODE_LIST has no SYSLOGIC_LIST_OPIS record.
			Query query = createNativeQuery("select l.ID, l.CODE_LIST, l.CODE_VOD, l.CODE_POD, l.DATE_OT, l.DATE_DO,"
					+ " o.CODE_CLASSIF_VOD, o.CODE_CLASSIF_POD from SYSLOGIC_LIST l"
					+ " inner join SYSLOGIC_LIST_OPIS o on o.ID = l.CODE_LIST where l.CODE_LIST = :ID_LIST", "filterById");
			query.setParameter("ID_LIST", idList);
			return query.getResultList();
		} catch (Exception e) {
			throw new DbErrorException("Възникна грешка при извличане на редовете на логически списък.", e);
		}
	}
}
