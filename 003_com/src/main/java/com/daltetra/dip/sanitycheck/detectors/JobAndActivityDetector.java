/*
 * Checks the job concurrency settings in the general settings for three cases: a job cap of 100 or
 * more, no cap on either jobs or activities, and a job cap above the activity cap. Each check is
 * skipped when its code is in the exclusion list. The checks are independent, so one run can
 * return several warnings.
 */
package com.daltetra.dip.sanitycheck.detectors;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.sanitycheck.SanityCheckDetectorBase;
import com.daltetra.dip.sanitycheck.SanityCheckInfoMessages;
import com.daltetra.dip.security.AuthCtx;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Verify settings about jobs and activities are consistent
 */
@Component
public class JobAndActivityDetector implements SanityCheckDetectorBase {

    /**
     * getCode returns the constant name, and these names are the strings the exclusion list is
     * compared against.
     */
    public enum Codes implements InfoMessage.MessageCode {
        WARN_JOBS_MAX_TOO_HIGH("Jobs - Max value too high", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_JOBS_NO_LIMIT("Jobs - No limits set", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_JOBS_MAX_OVER_MAX_ACTIVITIES("Jobs - Max jobs is over max activities", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING);

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        Codes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            return name();
        }

        @Override
        public String getCodeTitle() {
            return title;
        }

        public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }
    }

    @Override
    public List<InfoMessage.MessageCode> getCodes() {
        return Arrays.asList(Codes.values());
    }

    @Override
    public SanityCheckInfoMessages runAnalysis(AuthCtx authCtx, Set<String> exclusionList) {
        SanityCheckInfoMessages messages = new SanityCheckInfoMessages();

        // Quick exit
        if(exclusionList.containsAll(Arrays.stream(Codes.values()).map(Codes::getCode).collect(Collectors.toList()))) {
            return messages;
        }

        // Settings are loaded only after the all-excluded early return, so a run with every code
        // excluded never reads them.
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();

        // The threshold is inclusive: 100 warns and 99 does not. This check is independent of the
        // activity cap, so 150 jobs with a cap of 50 activities also triggers the third check.
        if (!exclusionList.contains(Codes.WARN_JOBS_MAX_TOO_HIGH.getCode()) && generalSettings.jekSettings.maxRunningJobs >= 100) {
            messages.withTrustedHTMLV(InfoMessage.Severity.WARNING, Codes.WARN_JOBS_MAX_TOO_HIGH,
                "The max jobs value is high: %s. This may reduce performance if too many jobs run concurrently and if the instance is not correctly sized.",
                Integer.toString(generalSettings.jekSettings.maxRunningJobs)
            );
        }

        // Both values must be 0 to warn, which the message reports as no limit. For example, 0
        // jobs with 5 activities does not trigger this warning.
        if (!exclusionList.contains(Codes.WARN_JOBS_NO_LIMIT.getCode()) && generalSettings.jekSettings.maxRunningJobs == 0 && generalSettings.maxRunningActivities == 0) {
            messages.withTrustedHTMLV(InfoMessage.Severity.WARNING, Codes.WARN_JOBS_NO_LIMIT,
                "There is no limit in the number of jobs. This may reduce performance if too many jobs run concurrently and if the instance is not correctly sized.",
                Integer.toString(generalSettings.jekSettings.maxRunningJobs)
            );
        }

        // Applies only when an activity cap above 0 is set. For example, 10 jobs with 5 activities
        // warns and the message names 5 as the effective limit, while an activity cap of 0 skips
        // this check.
        if (!exclusionList.contains(Codes.WARN_JOBS_MAX_OVER_MAX_ACTIVITIES.getCode()) && generalSettings.maxRunningActivities > 0 && generalSettings.jekSettings.maxRunningJobs > generalSettings.maxRunningActivities) {
            messages.withTrustedHTMLV(InfoMessage.Severity.WARNING, Codes.WARN_JOBS_MAX_OVER_MAX_ACTIVITIES,
                "The max number of jobs is over the max number of activities and will be limited by to %s.",
                Integer.toString(generalSettings.maxRunningActivities)
            );
        }

        return messages;
    }
}
