/*
 * Records each Quartz job run as a JobHistory row, once when it starts and again when it ends.
 * jobToBeExecuted builds the record, stores it in the execution context under the JobHistory class
 * key and saves it in its own transaction. jobWasExecuted takes the same object back from the
 * context, fills in end time, comment, status and exception text, and saves it again. The two
 * callbacks share state only through the context, so jobWasExecuted relies on jobToBeExecuted
 * having run for the same context.
 */
package com.jaldeza.system.quartz;

import com.jaldeza.system.SysConstants;
import com.jaldeza.system.db.JPA;
import com.jaldeza.system.db.dao.JobHistoryDAO;
import com.jaldeza.system.db.dto.JobHistory;

import java.util.Date;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseJobListener implements JobListener {

	public final String LISTENER_NAME;
	private static final Logger LOGGER = LoggerFactory
			.getLogger(BaseJobListener.class);

	public BaseJobListener(String name) {
		LISTENER_NAME = name;
	}

	public String getName() {
		return LISTENER_NAME;
	}

	public void jobToBeExecuted(JobExecutionContext context) {

		// each run keeps its own history in its context, as jobs may run at the same time
		JobHistory jobHistory = new JobHistory();
		// Put in the context before the save, so the object is there even when the save fails and
		// the method returns early.
		context.put(JobHistory.class, jobHistory);
		jobHistory.setTriggerKeyName(context.getTrigger().getKey().getName());
		jobHistory.setJobKeyName(context.getJobDetail().getKey().getName());
		jobHistory.setStartTime(context.getFireTime());

		LOGGER.debug("Before executing trigger:"
				+ jobHistory.getTriggerKeyName() + " jobName:"
				+ jobHistory.getJobKeyName());

		try {
			JPA.getUtil().begin();
			jobHistory = new JobHistoryDAO(null).save(jobHistory);
			JPA.getUtil().commit();
		} catch (Exception e) {
			JPA.getUtil().rollback();
			LOGGER.error(e.getMessage(), e);
			return;
		} finally {
			JPA.getUtil().closeConnection();
		}
	}

	public void jobExecutionVetoed(JobExecutionContext context) {
		// we have no need for that
	}

	public void jobWasExecuted(JobExecutionContext context,
			JobExecutionException jobException) {

		JobHistory jobHistory = (JobHistory) context.get(JobHistory.class);
		LOGGER.debug("after executing trigger:"
				+ jobHistory.getTriggerKeyName() + " jobName:"
				+ jobHistory.getJobKeyName());

		jobHistory.setEndTime(new Date());

		BaseJobResult result = (BaseJobResult) context.getResult();

		// A thrown job exception sets error status and keeps any comment the job left in its
		// result. With no exception and no result, status and comment stay unset.
		if (jobException != null) {
			if (result != null) {
				jobHistory.setComment(result.getComment());
			} else {
				jobHistory.setComment(null);
			}
			jobHistory.setException(jobException.toString());
			jobHistory.setStatus(SysConstants.JOB_STATUS_ERROR);
		} else if (result != null) {
			jobHistory.setComment(result.getComment());
			jobHistory.setStatus(result.getStatus());
		}

		try {
			JPA.getUtil().begin();
			jobHistory = new JobHistoryDAO(null).save(jobHistory);
			JPA.getUtil().commit();
		} catch (Exception e) {
			JPA.getUtil().rollback();
			LOGGER.error(e.getMessage(), e);
			return;
		} finally {
			JPA.getUtil().closeConnection();
		}
	}
}
