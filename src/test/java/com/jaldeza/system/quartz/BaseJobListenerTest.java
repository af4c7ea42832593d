/*
 * Runs jobs on an in-memory Quartz scheduler with BaseJobListener registered and reads back the
 * JOB_HISTORY row each run leaves. start schedules a job with a one-shot trigger, await polls
 * until the trigger is gone, and row renders the job's history row as one pipe-separated string.
 * Each assertion therefore checks trigger name, status, comment, exception, time order and the row
 * count at once. OkJob reports from inside its own run how many open rows exist for its name,
 * which shows that the row was written before the job body ran.
 */
package com.jaldeza.system.quartz;

import static com.jaldeza.system.db.dao.ClassifEditTest.val;
import static org.junit.Assert.*;

import com.jaldeza.system.TestDb;

import java.util.Properties;

import org.junit.Test;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Each run of a job on a real scheduler is recorded in JOB_HISTORY by BaseJobListener.
 */
public class BaseJobListenerTest {

	/** Reports whether its history row was already written when it ran; a run takes a while. */
	public static class OkJob implements Job {
		@Override
		public void execute(JobExecutionContext c) throws JobExecutionException {
			try {
				// The pause lets the two jobs started together overlap.
				Thread.sleep(300);
				// Counts rows with a null END_TIME for this job's name; "open rows 1" means the
				// row written at start is still open.
				c.setResult(new BaseJobResult(1, "open rows " + val(
						"select count(*) from JOB_HISTORY where JOB_KEY_NAME = ? and END_TIME is null", c.getJobDetail().getKey().getName())));
			} catch (Exception e) {
				throw new JobExecutionException(e);
			}
		}
	}

	/** Fails, with a result when its data has a comment. */
	public static class FailJob implements Job {
		@Override
		public void execute(JobExecutionContext c) throws JobExecutionException {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				// ends sooner
			}
			// run passes a null comment, so that run sets no result.
			String comment = c.getMergedJobDataMap().getString("comment");
			if (comment != null) {
				c.setResult(new BaseJobResult(2, comment));
			}
			throw new JobExecutionException("boom");
		}
	}

	/**
	 * A startNow trigger with no repeat fires once and is then removed by Quartz.
	 */
	static void start(Scheduler s, Class<? extends Job> job, String name, String trigger, String comment) throws Exception {
		s.scheduleJob(JobBuilder.newJob(job).withIdentity(name).usingJobData("comment", comment).build(),
				TriggerBuilder.newTrigger().withIdentity(trigger).startNow().build());
	}

	/** Waits until each trigger is removed, which happens once its job and listeners are done. */
	static void await(Scheduler s, String... triggers) throws Exception {
		for (String t : triggers) {
			// At most 200 checks, 50 ms apart, which is about 10 seconds per trigger.
			for (int i = 0; i < 200 && s.checkExists(TriggerKey.triggerKey(t)); i++) {
				Thread.sleep(50);
			}
			assertFalse(s.checkExists(TriggerKey.triggerKey(t)));
		}
	}

	static void run(Scheduler s, Class<? extends Job> job, String name, String trigger) throws Exception {
		start(s, job, name, trigger, null);
		await(s, trigger);
	}

	/**
	 * count(*) over () appends the number of history rows for the job, so a duplicate row shows as
	 * 2; a job without a row gives null.
	 */
	static Object row(String job) throws Exception {
		return val("select TRIGGER_KEY_NAME || '|' || STATUS || '|' || coalesce(JOB_COMMENT, '-') || '|' || coalesce(JOB_EXCEPTION, '-') "
				+ "|| '|' || (END_TIME >= START_TIME) || '|' || count(*) over () from JOB_HISTORY where JOB_KEY_NAME = ?", job);
	}

	@Test
	public void runsAreRecorded() throws Exception {
		TestDb.init();
		Properties p = new Properties();
		p.setProperty("org.quartz.scheduler.instanceName", "daosHistory");
		p.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		// Two threads, so the two jobs below run at the same time.
		p.setProperty("org.quartz.threadPool.threadCount", "2");
		// RAMJobStore keeps the scheduler's own state in memory; only the listener writes to the
		// database.
		p.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		Scheduler s = new StdSchedulerFactory(p).getScheduler();
		s.getListenerManager().addJobListener(new BaseJobListener("history"));
		s.start();
		try {
			// two runs at the same time
			start(s, OkJob.class, "daosOk", "daosOkT", null);
			start(s, FailJob.class, "daosFail", "daosFailT", "half");
			await(s, "daosOkT", "daosFailT");
			// Status 1 with the job's result text as comment and no exception.
			assertEquals("daosOkT|1|open rows 1|-|true|1", row("daosOk"));
			assertNull(val("select 1 from SYSTEM_JOURNAL j join JOB_HISTORY h on h.ID = j.ID_OBJECT where j.CODE_OBJECT is null and h.JOB_KEY_NAME = 'daosOk'"));

			// A failed run is stored with status 3 and the exception's toString; the comment comes
			// from the result the job set.
			assertEquals("daosFailT|3|half|org.quartz.JobExecutionException: boom|true|1", row("daosFail"));
			run(s, FailJob.class, "daosFail2", "daosFail2T");
			assertEquals("daosFail2T|3|-|org.quartz.JobExecutionException: boom|true|1", row("daosFail2"));

			// a trigger name longer than the column: neither write succeeds, the scheduler goes on
			run(s, OkJob.class, "daosBad", new String(new char[201]).replace('\0', 't'));
			assertNull(row("daosBad"));
			// A later job is still recorded normally after the failed writes.
			run(s, OkJob.class, "daosAfter", "daosAfterT");
			assertEquals("daosAfterT|1|open rows 1|-|true|1", row("daosAfter"));
			assertTrue(s.isStarted() && !s.isShutdown());
		} finally {
			// shutdown(true) waits for running jobs to finish before returning.
			s.shutdown(true);
		}
	}
}
