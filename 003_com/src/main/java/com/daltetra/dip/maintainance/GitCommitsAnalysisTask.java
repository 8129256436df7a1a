/*
 * Quartz job that refreshes the Git commits analysis of every project. Project keys are read
 * inside a read transaction that is closed before any analysis starts. A single GitCommitsAnalyzer
 * then updates each project in turn.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.activity.GitCommitsAnalyzer;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Periodically analyze git commits in all projects
 *
 */
@DisallowConcurrentExecution
public class GitCommitsAnalysisTask implements Job {
    public GitCommitsAnalysisTask() {
        SpringUtils.getInstance().autowire(this);
    }

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        DKULogger.startCurrentCall();
        try {
            logger.info("Collecting stats about last Git commits");
            List<String> pkeys;

            try (Transaction t = transactionService.beginRead()) {
                pkeys = projectsService.listProjectKeys();
            }

            GitCommitsAnalyzer analyzer = new GitCommitsAnalyzer();
            // Failures are collected rather than thrown, so one broken project does not stop the
            // others. For example, if the second and third of three projects fail, all three are
            // attempted; the second one's exception becomes the job failure cause and the third is
            // only logged.
            List<Exception> commitExceptions = new ArrayList<>();
            for (String pkey : pkeys) {
                logger.infoV("Updating commits analysis for %s", pkey);
                try {
                    analyzer.updateProjectAnalysis(pkey);
                } catch (Exception e) {
                    logger.error("Git commits analysis for project " + pkey + " failed", e);
                    commitExceptions.add(e);
                }
            }
            if (!commitExceptions.isEmpty()) {
                // Rethrowing inside the try lets the catch below wrap it in a
                // JobExecutionException like any other failure.
                throw commitExceptions.get(0);
            }
        } catch (Exception e) {
            throw new JobExecutionException("Git commits analysis failed", e);
        } finally {
            DKULogger.endCurrentCall();
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.maint.git");
}
