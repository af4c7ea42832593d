/*
 * Periodically refreshes the cached classifications held by a BaseSystemData. The constructor
 * schedules the instance on a static single-thread scheduler that every instance shares. Each run
 * reads the locally stored last-modified date, asks the database for the classification codes
 * changed since then, reloads and re-reads each one, and then calls the processDynamicClassif
 * hook. A single thread runs all scheduled work, so runs never execute at the same time. stopIt
 * shuts down the shared scheduler, which ends the schedule of every instance.
 */
package com.jaldeza.system;

import com.jaldeza.system.db.JPA;
import com.jaldeza.system.utils.SearchUtils;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemDataSynchronizer implements Runnable {
	
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemDataSynchronizer.class);
    protected BaseSystemData systemData;
	private static ScheduledExecutorService scheduler;
    	
    /**
     * A null or zero period becomes 120 seconds. The first run waits 60 seconds, so a period of 30
     * gives runs at 60 s, 90 s, 120 s and so on. A negative period makes scheduleAtFixedRate
     * throw, which is caught and logged, leaving nothing scheduled. A shut-down scheduler is
     * replaced by a new one.
     */
    public SystemDataSynchronizer(BaseSystemData systemData, Long seconds) {
    	this.systemData = systemData;
    	try {
    		LOGGER.debug("SystemDataSynchronizer Initialization BEGIN !");
    		if (scheduler == null || scheduler.isShutdown()) {
    			scheduler = Executors.newSingleThreadScheduledExecutor();
    		}
    		if (seconds == null || seconds == 0) {
    			seconds = 120l;
    		}
    		scheduler.scheduleAtFixedRate(this, 60, seconds, TimeUnit.SECONDS);
    		LOGGER.debug("SystemDataSynchronizer Initialization END !");
    	} catch (Exception e) {
    		LOGGER.error("ERROR in SystemDataSynchronizer Initialization !", e);
    	}
    }
    
	@Override
	public void run() {
		LOGGER.debug("SystemDataSynchronizer -> RUN <-");
		try {
			
			// Without a local date, the system minimum date is used, so every classification with
			// any date counts as changed.
			Date h2Date = systemData.findH2dateLastMod();
			if (h2Date == null) {
				h2Date = SearchUtils.systemMinDate();
			}
			// classifications changed in the database after the last modification date held locally
			String sql = " select c.CODE_CLASSIF from SYSTEM_CLASSIF c"
					+" group by c.CODE_CLASSIF"
					+" having max (case when c.DATE_LAST_MOD is null"
					+ " then c.DATE_REG else c.DATE_LAST_MOD end) > :dateLastMod";
			Query query = JPA.getUtil().getEntityManager().createNativeQuery(sql)
					.setParameter("dateLastMod",h2Date);
			List<Object> ids = query.getResultList();
			if (!ids.isEmpty()) {
				LOGGER.info("Start reset classifications: SystemData={}, h2Date={}", systemData.getClass().getName(), h2Date);
				for (Object object : ids) {
					LOGGER.info("\tCODE_CLASSIF={}", object);
					Long id = SearchUtils.asLong(object);
					systemData.reloadClassif(id);
					// The classification is read again right after reloading, for the current date
					// in the default language.
					systemData.getSysClassification(id, new Date(), SysConstants.CODE_DEFAULT_LANG, -1l);		
				}
			}
			processDynamicClassif(h2Date);

		} catch (Exception e) {
			// This catch matters because an exception escaping run would cancel every later
			// fixed-rate run.
			LOGGER.error("SystemData synchronization ERROR", e);
		} finally {
			// The connection is closed after every run, including failed ones.
			JPA.getUtil().closeConnection();
		}
	}
	
    public void stopIt() {
    	LOGGER.debug("Shutting down SystemDataSynchronizer !");
        scheduler.shutdown();
    }
    
    
    /**
     * Empty by default. It receives the same cutoff date and runs after the classification reload,
     * inside the same try block.
     */
    protected void processDynamicClassif(Date h2Date) {
    }

}
