package com.jaldeza.system.db.dao;

import com.jaldeza.system.db.MultilangDAO;
import com.jaldeza.system.db.dto.SyslogicListOpisEntity;

/**
 * DAO за описанията на логическите списъци; преводите им са в SYSLOGIC_LIST_MULTILANG.
 */
public class SyslogicListOpisDAO extends MultilangDAO<SyslogicListOpisEntity> {

	public SyslogicListOpisDAO(Long userId) {
		super(userId);
	}

	@Override
	protected String getMultilangTableName() {
		return "SYSLOGIC_LIST_MULTILANG";
	}
}
