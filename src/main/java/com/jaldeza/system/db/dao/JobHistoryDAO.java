package com.jaldeza.system.db.dao;

import com.jaldeza.system.db.AbstractDAO;
import com.jaldeza.system.db.dto.JobHistory;

/**
 * Историята на изпълненията на Quartz задачите.
 */
public class JobHistoryDAO extends AbstractDAO<JobHistory> {

	public JobHistoryDAO(Long userId) {
		super(userId);
	}
}
