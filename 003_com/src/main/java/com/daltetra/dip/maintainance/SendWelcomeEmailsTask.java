/*
 * Quartz job that asks the welcome email service to send the welcome email to users who still lack
 * it, logging start and end through a shared logger. Any failure is rethrown as a
 * JobExecutionException so the scheduler records the run as failed, and
 * DisallowConcurrentExecution keeps two runs of this job from overlapping.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.WelcomeEmailService;
import com.daltetra.dip.utils.DKULogger;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Daily check to make sure new users get their Welcome emails sent
 */
@Component
@DisallowConcurrentExecution
public class SendWelcomeEmailsTask implements Job {

    private static final DKULogger logger = DKULogger.getLogger("dku.welcomeEmails.daily");

    @Autowired
    private WelcomeEmailService welcomeEmailService;

    public SendWelcomeEmailsTask() {
        // The service field is injected by hand here, so it is filled even when the job object is
        // built by reflection rather than by Spring.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        DKULogger.startCurrentCall();

        try {
            logger.info("Sending Welcome Emails Task");
            welcomeEmailService.sendWelcomeEmailToUsersMissingIt(logger);
            logger.info("Done Sending Welcome Emails Task");
        } catch (Exception e) {
            throw new JobExecutionException("Sending Welcome Emails Task failed", e);
        } finally {
            // Runs on success and on failure, so every startCurrentCall is paired with
            // endCurrentCall.
            DKULogger.endCurrentCall();
        }
    }
}
