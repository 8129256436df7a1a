/*
 * Runs the sanity checks on a schedule, never concurrently with itself. It reads the exclusion
 * list from general settings in a read transaction and starts the sanity check service as internal
 * admin with that list. It then blocks until the future service returns the final response. Any
 * failure, including a final response without a result, surfaces as a JobExecutionException.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureServiceBase;
import com.daltetra.dip.sanitycheck.SanityCheckService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

@DisallowConcurrentExecution
public class RunSanityChecksTask implements Job {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private SanityCheckService sanityCheckService;

    @Autowired
    private FutureServiceBase futureService;

    public RunSanityChecksTask() {
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        DKULogger.startCurrentCall();
        try {
            logger.info("Starting scheduled sanity checks run");

            // Stays empty unless both the settings and their exclusion list are non-null; copying
            // into a HashSet collapses duplicate entries.
            Set<String> exclusionList = Collections.emptySet();
            try (Transaction t = transactionService.beginRead()) {
                GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.getUnsafe();
                if (generalSettings != null && generalSettings.sanityCheckExclusionList != null) {
                    exclusionList = new HashSet<>(generalSettings.sanityCheckExclusionList);
                }
            }

            FutureResponse<InfoMessage.InfoMessages> future = sanityCheckService.run(DSSAuthCtx.internalAdminAuth(), exclusionList);
            // Blocks this scheduler thread until the run reaches its final response; a response
            // with hasResult false is treated as a failure.
            FutureResponse<InfoMessage.InfoMessages> response = futureService.waitForFinalResponse(future);
            if (!response.hasResult) {
                throw new JobExecutionException("Sanity checks finished without a result");
            }
        } catch (Exception e) {
            throw new JobExecutionException("Failed to start sanity checks", e);
        } finally {
            DKULogger.endCurrentCall();
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.maint.sanitycheck");
}
