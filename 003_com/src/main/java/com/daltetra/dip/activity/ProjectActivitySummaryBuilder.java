/*
 * Builds a snapshot of one project's activity from the usage-stats database for a window that ends
 * now. The constructor autowires the database service and fixes the project key, span kind and
 * span count. build then computes a start date at UTC midnight, moves it forward to the project's
 * first recorded data when needed, and fills a ProjectActivitySummary with series and summaries
 * queried from that start. With totalCommitsOnly set, only the commit series is fetched.
 */
package com.daltetra.dip.activity;

import com.daltetra.dip.pivot.backend.dss.LongDataMatrix;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;

public class ProjectActivitySummaryBuilder {

    /**
     * Plain holder filled by build; any field it does not set stays null, which is every field
     * except totalCommits when only commits are requested.
     */
    public static class ProjectActivitySummary {
        public IDSSUsageStatsInternalDB.TimeSeries totalPresence;
        public IDSSUsageStatsInternalDB.TimeSeries totalHoursWithWrites;
        public IDSSUsageStatsInternalDB.TimeSeries totalCommits;
        public LongDataMatrix totalCommitsPerHour;
        public IDSSUsageStatsInternalDB.CommitsSummary commitsSummary;
        public List<IDSSUsageStatsInternalDB.ProjectContributor> contributorsSummary;
        public List<IDSSUsageStatsInternalDB.ProjectContributor> contributorsSummaryAllTime;
        public IDSSUsageStatsInternalDB.ContributorsChartData contributorsChart;

    }

    @Autowired
    private DSSUsageStatsInternalDB dbService;

    private String projectKey;
    private final int timeSpan;
    private final int nbSpans; // number of time spans to retrieve

    public ProjectActivitySummaryBuilder(String projectKey) {
        this(projectKey, 1);
    }

    public ProjectActivitySummaryBuilder(String projectKey, int timeSpan) {
        this(projectKey, timeSpan, 1);
    }

    public ProjectActivitySummaryBuilder(String projectKey, int timeSpan, int nbSpans) {
        // Injects dbService into this manually created object; build queries it, so this must run
        // before any query.
        SpringUtils.getInstance().autowire(this);
        this.projectKey = projectKey;
        assert timeSpan == 0 ||
                timeSpan == 1 ||
                timeSpan == 2 ||
                timeSpan == 4 ||
                timeSpan == 3;
        this.timeSpan = timeSpan;
        this.nbSpans = nbSpans;
    }

    public ProjectActivitySummary build(boolean totalCommitsOnly) throws Exception {
        logger.debug("Starting to build ProjectActivitySummary for " + projectKey);
        ProjectActivitySummary snippet = new ProjectActivitySummary();
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // Compute 'since' date, round to 0:00
        switch (timeSpan) {
        case 0:
            c.setTimeInMillis(0l);
            break;
        case 1:
            c.add(Calendar.YEAR, -1 * nbSpans);
            c.add(Calendar.DATE, +1); // Jump one day forward
            break;
        case 2:
            c.add(Calendar.MONTH, -1 * nbSpans);
            c.add(Calendar.DATE, +1); // Jump one day forward
            break;
        case 3:
        case 4:
            c.add(Calendar.DATE, -6 * nbSpans);
            break;
        default:
            throw new IllegalArgumentException("Unsupported time span " + timeSpan);
        }
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        long since = c.getTimeInMillis();
        // If the project's data starts after the window start, the start moves to that first data
        // time and is rounded down to its UTC midnight; for example, first data at 10 Mar 14:30
        // gives 10 Mar 00:00.
        long first = Math.max(dbService.getFirstDataTime_cached(projectKey), since);
        if (since < first) {
            c.setTimeInMillis(first);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            since = c.getTimeInMillis();
        }
        logger.info("Computing total commits");
        snippet.totalCommits = dbService.getGlobalCommits_cached(projectKey, since);
        if (!totalCommitsOnly) {
            logger.info("Computing total presence");
            snippet.totalPresence = dbService.getProjectPresenceData(projectKey, since);
            logger.info("Computing HWW");
            snippet.totalHoursWithWrites = dbService.getGlobalProjectHoursWithWrites(projectKey, since);
            logger.info("Computing CS");
            snippet.commitsSummary = dbService.getCommitsSummary(projectKey, since);
            logger.info("Computing CS2");
            snippet.contributorsSummary = dbService.getPerContributorSummary(projectKey, since);
            logger.info("Computing CS3");
            // Passing 0L here and in the next query ignores the window and covers all recorded
            // time; the contributors chart takes no start at all.
            snippet.contributorsSummaryAllTime = dbService.getPerContributorSummary(projectKey, 0L);
            logger.info("Computing CS4");
            snippet.totalCommitsPerHour = dbService.getTotalCommitsPerHour(projectKey, 0L);
            logger.info("Computing CS5");
            snippet.contributorsChart = dbService.getContributorsChart(projectKey);
        }

        logger.info("Done computing summary for project " + projectKey);
        return snippet;
    }

    /**
     * One static logger shared by every builder instance.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.activity.projectactivity.summary");

}
