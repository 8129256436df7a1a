/*
 * Declares the storage and query contract for project activity statistics. Write methods record
 * commit analyses, connection tasks, hourly user presence and project saves. Read methods return
 * per-project time series, summaries, contributor lists and chart data, most of them limited by a
 * since timestamp. The nested classes are the plain records passed in and out of these methods.
 */
package com.daltetra.dip.activity;

import com.daltetra.dip.pivot.backend.dss.LongDataList;
import com.daltetra.dip.pivot.backend.dss.LongDataMatrix;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

public interface IDSSUsageStatsInternalDB {
    void storeCommitsAnalysis(String projectKey, List<CommitAnalysis> analysis, long maxTime) throws SQLException;
    /**
     * The _cached variants below throw ExecutionException rather than SQLException.
     */
    long getFirstDataTime(String projectKey) throws SQLException;
    long getLastAnalyzedHour(String projectKey) throws SQLException;
    void storeConnectionTask(ConnectionTask connectionTask) throws SQLException;
    void storeUserPresences(List<UserPresenceItem> presences) throws SQLException;
    void storeProjectSave(String project, String user, long ts) throws SQLException;

    ContributorsChartData getContributorsChart(String projectKey) throws Exception;
    TimeSeries getGlobalProjectHoursWithWrites(String projectKey, long since) throws SQLException, ParseException;
    TimeSeries getGlobalCommits(String projectKey, long since) throws SQLException, ParseException;
    LongDataMatrix getTotalCommitsPerHour(String projectKey, long since) throws SQLException, ParseException;
    CommitsSummary getCommitsSummary(String projectKey, long since) throws SQLException;
    List<ProjectContributor> getPerContributorSummary(String projectKey, long since) throws SQLException;
    TimeSeries getProjectPresenceData(String projectKey, long since) throws SQLException, ParseException;

    // both cached
    long getFirstDataTime_cached(String projectKey) throws ExecutionException;
    TimeSeries getGlobalCommits_cached(String projectKey, long since) throws ExecutionException;



    /**
     * One record per analysed commit; file and line counts start at zero so only counts that were
     * seen need setting.
     */
    static class CommitAnalysis {
        String projectKey;
        String author;
        String commitId;
        long timestamp;
        int addedFiles = 0;
        int removedFiles = 0;
        int changedFiles = 0;

        int addedLines = 0;
        int removedLines = 0;
    }

    /**
     * startTime and endTime are boxed, so either can be left null; taskData starts as an empty
     * JSON object rather than null.
     */
    public static class ConnectionTask {
        String projectKey;
        String connectionId;
        ConnectionTasksService.ConnectionTaskType taskType;
        JsonObject taskData = new JsonObject();
        String initiator;
        Long startTime;
        Long endTime;
    }

    /**
     * Pairs a list of bucket start timestamps with a value list of the same length, index for
     * index, plus a total of the values.
     */
    public static class TimeSeries implements Comparable<TimeSeries>{
        public LongDataList dayTS;
        public LongDataList value;
        public long totalValue;

        /**
         * The no-argument constructor leaves both lists null.
         */
        public TimeSeries() { 
        }
        public TimeSeries(int nbDays) {
            dayTS = LongDataList.createNoMinMax(nbDays);
            value = LongDataList.createNoMinMax(nbDays);
        }

        /**
         * Adds to whatever totalValue already holds, so a second call counts every value twice.
         */
        public void compileTotalValue() {
            for (long v : value.data) {
                totalValue += v;
            }
        }

        /**
         * The sign is flipped so an ascending sort puts the largest totals first: totals 5 and 9
         * sort as 9, then 5.
         */
        public int compareTo(TimeSeries o) {
            return -Long.compare(totalValue, o.totalValue);
        }

        /**
         * Only the timestamps are filled in; the values stay as created. The calendar is stepped
         * in UTC, so daily(start, 3) gives start, start+86,400,000 and start+172,800,000 ms, with
         * no daylight-saving shifts.
         */
        public static TimeSeries interval(long start, int nbBuckets, int field, int amount) {
            TimeSeries ts = new TimeSeries(nbBuckets);

            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(start);

            for (int i = 0; i < nbBuckets; i++) {
                ts.dayTS.data[i] = c.getTimeInMillis();
                c.add(field, amount);
            }
            return ts;
        }

        public static TimeSeries daily(long start, int nbBuckets) {
            return interval(start, nbBuckets, Calendar.DAY_OF_MONTH, 1);
        }

        public static TimeSeries hourly(long start, int nbBuckets) {
            // Calendar.HOUR is the 12-hour field, but add still moves the time forward by one hour
            // per step.
            return interval(start, nbBuckets, Calendar.HOUR, 1);
        }
    }

    public static class UserTimeSeries extends TimeSeries {
        public String user;

        public UserTimeSeries() {
        }

        public UserTimeSeries(String user, int nbDays) {
            super(nbDays);
            this.user = user;
        }
    }

    /**
     * One row per user, project and hour; hourTimestamp marks the hour bucket.
     */
    public static class UserPresenceItem {
        public String user;
        public String projectKey;
        public long hourTimestamp;
        public long presenceTime;
    }

    public static class ProjectContributor {
        public String user;

        public int commits;
        public int addedLines;
        public int removedLines;

        public int writeHours;
        public long totalPresence;
    }

    public static class CommitsSummary {
        public int nbAuthors;
        public int nbCommits;
        public int added;
        public int removed;
    }

    public static class ContributorData {
        public String contributor;
        public LongDataList commits;
        public LongDataList added;
        public LongDataList removed;
    }

    /**
     * perContributor maps each contributor to its own lists, beside one global entry. bucketsTS,
     * together with minTS and maxTS, describes the time range of the chart.
     */
    public static class ContributorsChartData {
        public ContributorData global;

        public Map<String, ContributorData> perContributor = new HashMap<>();

        public long minTS;
        public long maxTS;

        public LongDataList bucketsTS;
    }
}
