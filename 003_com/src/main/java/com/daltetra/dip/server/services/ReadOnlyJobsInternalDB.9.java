package com.daltetra.dip.server.services;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.DSSMetrics.TimeCtx;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityRunOrigin;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.jobsdb.JobsdbDatasetParams.RetrievalScope;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckOutcome;
import com.daltetra.dip.pivot.backend.sql.utils.QueryUtils;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Read-only queries over the metrics and checks tables: history joined with sessions on
 * SESSION_INDEX, and the "last" tables. Each call acquires its own connection and closes it before
 * returning.
 */
public class ReadOnlyJobsInternalDB extends AbstractDSSDBService {
    private static DKULogger logger = DKULogger.getLogger("dku.jobsdb.access");

    /**
     * metric is the only field that is not final.
     */
    public static class MetricDataPoint {
        public Metric metric;
        public final String projectKey;
        public final String objectId;
        public final long time;
        public final String value;
        public final Type type;
        public final String partition;
        public final String hash;

        public MetricDataPoint(Metric metric, String projectKey, String objectId, long time, String value, Type type, String partition, String hash) {
            this.projectKey = projectKey;
            this.objectId = objectId;
            this.metric = metric;
            this.time = time;
            this.value = value;
            this.type = type;
            this.partition = partition;
            this.hash = hash;
        }
    }

    public static class CheckDataPoint {
        public final String projectKey;
        public final String objectId;
        public final DataQualityRule check;
        public final long time;
        public final CheckOutcome outcome;
        public final String name;
        public final String message;
        public final String partition;
        public final int sessionIndex;
        public final DataQualityRunOrigin runOrigin;

        /**
         * Parameter order differs from field order: time, then name, then outcome.
         */
        public CheckDataPoint(DataQualityRule check, String projectKey, String objectId, long time, String name, CheckOutcome outcome, String message, String partition, int sessionIndex, DataQualityRunOrigin runOrigin) {
            this.projectKey = projectKey;
            this.objectId = objectId;
            this.check = check;
            this.time = time;
            this.name = name;
            this.outcome = outcome;
            this.message = message;
            this.partition = partition;
            this.sessionIndex = sessionIndex;
            this.runOrigin = runOrigin;
        }
    }

    public List<MetricDataPoint> getLastMetricValues(final AnyLoc loc, final String metricId) throws Exception {
        logger.trace(() -> "Getting last computed values of " + metricId + " for " + loc.getFullName());
        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLastMetricValues.metricId")) {

            List<MetricDataPoint> computed = Lists.newArrayList();

            readLastMetrics(new MetricDataPointConsumer() {

                @Override
                public void setParameters(PreparedStatement select) throws SQLException {
                    select.setString(1, loc.getProjectKey());
                    // Parameter indexes must follow the placeholder order in getFilterClause:
                    // project key, object id, metric id. "__null__" is passed as the value for a
                    // null id, the same value project-level rows carry in OBJECT_ID.
                    setNotNullStringParameter(select, 2, loc.getId(), "__null__");
                    select.setString(3, metricId);
                }

                @Override
                public String getFilterClause(boolean last) {
                    return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? AND s." + quote("METRIC_ID") + " = ?";
                }

                @Override
                public boolean handle(MetricDataPoint point) throws Exception {
                    computed.add(point);
                    return true;
                }

                @Override
                public boolean caresAboutOrder() {
                    return false;
                }
            });

            return computed;
        }
    }

    public List<MetricDataPoint> getLastMetricValues(final AnyLoc loc, final String partitionId, final List<String> metricIds) throws Exception {
        logger.trace(() -> "Getting last computed values of " + metricIds.size() + " metrics for " + loc.getFullName());
        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getLastMetricValues.metricIds")) {

            List<MetricDataPoint> computed = Lists.newArrayList();
            // With no metric id, an empty list is returned without running a query, so the IN list
            // below is never built from an empty list.
            if (metricIds.isEmpty()) {
                logger.traceV("No metrics selected for %s. You need to select columns.", loc.getFullName());
                return computed;
            }

            readLastMetrics(new MetricDataPointConsumer() {

                @Override
                public void setParameters(PreparedStatement select) throws SQLException {
                    select.setString(1, loc.getProjectKey());
                    setNotNullStringParameter(select, 2, loc.getId(), "__null__");
                    // "NP" is passed as the substitute for a null partition id.
                    setNotNullStringParameter(select, 3, partitionId, "NP");
                }

                @Override
                public String getFilterClause(boolean last) {
                    // Metric ids are written into the SQL by QueryUtils.inValues rather than
                    // bound, so setParameters only fills three placeholders.
                    return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? AND s." + quote("PARTITION") + " = ? AND " + QueryUtils.inValues(getDialect(), "s." + quote("METRIC_ID"), metricIds, null, Type.STRING);
                }

                @Override
                public boolean handle(MetricDataPoint point) throws Exception {
                    computed.add(point);
                    return true;
                }

                @Override
                public boolean caresAboutOrder() {
                    return false;
                }
            });

            return computed;
        }
    }

    /**
     * Callback for readLastMetrics, supplying the filter clause and its bound values and receiving
     * each point. The implementations in this class ignore the last flag and always return true
     * from handle, so every row is collected.
     */
    public interface MetricDataPointConsumer {
        public boolean caresAboutOrder();

        public default boolean orderDesc() {
            return false;
        }

        public String getFilterClause(boolean last);

        public void setParameters(PreparedStatement statement) throws SQLException;

        public boolean handle(MetricDataPoint point) throws Exception;
    }

    /**
     * Appends its own " where " to sql, so the given query must not already contain a WHERE
     * clause. The caller owns and closes the returned statement.
     */
    private PreparedStatement prepareStatementForRetrievalScope(DSSDBConnection conn, String sql, RetrievalScope scope, AnyLoc loc) throws SQLException {
        switch (scope) {
            case SINGLE_OBJECT:
                PreparedStatement ps = conn.prepareNonPersistedStatement(sql + " where " + quote("PROJECT_KEY") + " = ? and " + quote("OBJECT_ID") + " = ?");
                ps.setString(1, loc.getProjectKey());
                setNotNullStringParameter(ps, 2, loc.getId(), "__null__");
                return ps;
            // Only project-level rows, whose OBJECT_ID holds the "__null__" placeholder.
            case PROJECT:
                ps = conn.prepareNonPersistedStatement(sql + " where " + quote("PROJECT_KEY") + " = ? and " + quote("OBJECT_ID") + " = " + quoteString("__null__"));
                ps.setString(1, loc.getProjectKey());
                return ps;
            // Every row of the project, both project-level and per-object.
            case PROJECT_WHOLE:
                ps = conn.prepareNonPersistedStatement(sql + " where " + quote("PROJECT_KEY") + " = ?");
                ps.setString(1, loc.getProjectKey());
                return ps;
            // No filter and no parameters. loc is not read, so it may be null for this scope.
            case INSTANCE:
                return conn.prepareNonPersistedStatement(sql);
            // Reached only if RetrievalScope has a constant not listed here.
            default:
                throw new Error("unreachable");
        }
    }

    /**
     * Returns 0 when the query yields no row. The result set is released when the statement is
     * closed.
     */
    private long returnFirstResultAsLong(PreparedStatement ps) throws SQLException {
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            return rs.getLong(1);
        } else {
            return 0;
        }
    }

    /**
     * loc may be null here only with INSTANCE scope. The log line guards against that case.
     */
    public long getMetricHistoryCount(RetrievalScope scope, AnyLoc loc) throws SQLException {
        logger.debugV("Counting computed metrics for scope=%s loc=%s", scope, loc == null ? null : loc.getFullName());

        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getMetricHistoryCount");
             DSSDBConnection ac = acquireConnection();
             PreparedStatement select = prepareStatementForRetrievalScope(ac,
                     "SELECT COUNT(1) FROM " + getQuotedFullResolvedTableName("METRICS_HISTORY") + " h INNER JOIN " + getQuotedFullResolvedTableName("METRICS_SESSIONS") + " s ON s."
                             + quote("SESSION_INDEX") + " = h." + quote("SESSION_INDEX"), scope, loc)) {

            return returnFirstResultAsLong(select);
        }
    }

    public boolean hasMetricHistory(@NonNull final AnyLoc loc, @NonNull final ProbeTypeFilter probeTypeFilter) throws SQLException {
        logger.debugV("Checking presence of metrics history for loc=%s ", loc.getFullName());

        // Each probe type becomes its own AND condition on METRIC_ID, matched as the prefix
        // "type:". Both lists are streamed, so neither may be null. Left unset, they are empty and
        // add no condition.
        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getMetricSizeHistoryCount");
             DSSDBConnection ac = acquireConnection();
             PreparedStatement select = ac.prepareNonPersistedStatement("SELECT 1 FROM " + getQuotedFullResolvedTableName("METRICS_LAST") +
                     "WHERE " + quote("PROJECT_KEY") + " = ? and " + quote("OBJECT_ID") + " = ?"
                     + probeTypeFilter
                     .includedProbeTypes
                     .stream()
                     .map(probeType -> " AND " + quote("METRIC_ID") + " like ?")
                     .collect(Collectors.joining(""))
                     + probeTypeFilter
                     .excludedProbeTypes
                     .stream()
                     .map(probeType -> " AND " + quote("METRIC_ID") + " not like ?")
                     .collect(Collectors.joining("")))) {

            select.setString(1, loc.getProjectKey());
            setNotNullStringParameter(select, 2, loc.getId(), "__null__");
            List<String> probeTypeList = Stream.concat(probeTypeFilter.includedProbeTypes.stream(), probeTypeFilter.excludedProbeTypes.stream()).collect(Collectors.toList());
            // Values are bound in the order their placeholders were appended: included prefixes
            // first, then excluded ones, starting at index 3. With included ["a","b"] and excluded
            // ["c"], indexes 3 and 4 get "a:%" and "b:%" for LIKE, and index 5 gets "c:%" for NOT
            // LIKE.
            for (int i = 0; i < probeTypeList.size(); i++) {
                String probeType = probeTypeList.get(i);
                select.setString((3 + i), probeType + ":%");
            }

            // True as soon as one row exists. The row's content is never read.
            return select.executeQuery().next();
        }
    }

    public static class ProbeTypeFilter {

        List<String> includedProbeTypes = new ArrayList<>();
        List<String> excludedProbeTypes = new ArrayList<>();

        public ProbeTypeFilter withIncludedProbeTypes(List<String> includedProbeTypes) {
            this.includedProbeTypes = includedProbeTypes;
            return this;
        }

        public ProbeTypeFilter withExcludedProbeTypes(List<String> excludedProbeTypes) {
            this.excludedProbeTypes = excludedProbeTypes;
            return this;
        }
    }

    public long getMetricLastCount(RetrievalScope scope, AnyLoc loc) throws SQLException {
        logger.debug("Counting computed metrics for " + loc.getFullName());

        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getMetricLastCount");
             DSSDBConnection ac = acquireConnection();
             PreparedStatement select = prepareStatementForRetrievalScope(ac,
                     "SELECT COUNT(1) FROM " + getQuotedFullResolvedTableName("METRICS_LAST"), scope, loc)) {

            return returnFirstResultAsLong(select);
        }
    }

    // ========================================= CHECK DATA STUFF =============================================================

    public long getCheckHistoryCount(RetrievalScope scope, AnyLoc loc) throws SQLException {
        logger.debug("Counting computed checks for " + loc.getFullName());

        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getCheckHistoryCount");
             DSSDBConnection ac = acquireConnection();
             PreparedStatement select = prepareStatementForRetrievalScope(ac,
                     "SELECT COUNT(1) FROM " + getQuotedFullResolvedTableName("CHECKS_HISTORY") + " h INNER JOIN " + getQuotedFullResolvedTableName("CHECKS_SESSIONS") + " s ON s."
                             + quote("SESSION_INDEX") + " = h." + quote("SESSION_INDEX"), scope, loc)) {

            return returnFirstResultAsLong(select);
        }
    }


    public long getCheckLastCount(RetrievalScope scope, AnyLoc loc) throws SQLException {
        logger.debug("Counting computed checks for " + loc.getFullName());

        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getCheckLastCount");
             DSSDBConnection ac = acquireConnection();
             PreparedStatement select = prepareStatementForRetrievalScope(ac,
                     "SELECT COUNT(1) FROM " + getQuotedFullResolvedTableName("CHECKS_LAST"), scope, loc)) {

            return returnFirstResultAsLong(select);
        }
    }

    /**
     * Callback for readChecks. A blank filter clause means no WHERE. setParameters must bind every
     * placeholder the clause wrote. handle returning false stops the read. reverseOrder is
     * consulted only when caresAboutOrder is true.
     */
    public interface CheckDataPointConsumer {
        public boolean caresAboutOrder();

        public default boolean reverseOrder() {
            return false;
        }

        public String getFilterClause(boolean last);

        public void setParameters(PreparedStatement statement) throws SQLException;

        public boolean handle(CheckDataPoint point) throws Exception;
    }

    public List<CheckDataPoint> getChecks(final AnyLoc loc, final String partitionId, final String checkName) throws Exception {
        return getChecks(loc.getProjectKey(), loc.getId(), partitionId, checkName);
    }

    public List<CheckDataPoint> getChecks(String projectKey, String objectId, final String partitionId, final String name) throws Exception {
        logger.debug("Getting data of check " + name + " for " + objectId + "on project" + projectKey);

        final List<CheckDataPoint> data = Lists.newArrayList();

        CheckDataPointConsumer consumer = new CheckDataPointConsumer() {

            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                select.setString(1, projectKey);
                setNotNullStringParameter(select, 2, objectId, "__null__");
                setNotNullStringParameter(select, 3, partitionId, "NP");
                select.setString(4, name);
            }

            @Override
            public String getFilterClause(boolean last) {
                // Rows whose NAME is the "__null__" placeholder are excluded, so asking for that
                // name returns nothing. Because caresAboutOrder is true, the result comes back
                // oldest first.
                return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? AND s." + quote("PARTITION") + " = ? AND h." + quote("NAME") + " = ? AND h." + quote("NAME") + " != " + quoteString("__null__");
            }

            @Override
            public boolean handle(CheckDataPoint point) {
                data.add(point);
                return true;
            }

            @Override
            public boolean caresAboutOrder() {
                return true;
            }
        };

        readChecks(consumer);

        return data;
    }

    public List<CheckDataPoint> getChecks(final AnyLoc loc, final String checkName) throws Exception {
        logger.debug("Getting data of check " + checkName + " for " + loc.getFullName() + " (any partition)");

        final List<CheckDataPoint> data = Lists.newArrayList();

        CheckDataPointConsumer consumer = new CheckDataPointConsumer() {

            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                select.setString(1, loc.getProjectKey());
                setNotNullStringParameter(select, 2, loc.getId(), "__null__");
                select.setString(3, checkName);
            }

            @Override
            public String getFilterClause(boolean last) {
                // Same filter as the partitioned variant but without a PARTITION condition, so
                // points from every partition come back in one time-ordered list.
                return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? AND h." + quote("NAME") + " = ? AND h." + quote("NAME") + " != " + quoteString("__null__");
            }

            @Override
            public boolean handle(CheckDataPoint point) {
                data.add(point);
                return true;
            }

            @Override
            public boolean caresAboutOrder() {
                return true;
            }
        };

        readChecks(consumer);

        return data;
    }


    public void readChecks(CheckDataPointConsumer consumer) throws Exception {
        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.readChecks"); DSSDBConnection ac = acquireConnection()) {
            // Columns 1 to 10 are read by position in the loop below. Reordering this select list
            // means changing those reads too.
            String query = "SELECT s." + quote("TIME_COMPUTE") + ", s." + quote("PARTITION") + ", h." + quote("NAME") + ", h." + quote("CHECK_JSON")
                    + ", h." + quote("OUTCOME") + ", h." + quote("MESSAGE") + ", s." + quote("PROJECT_KEY") + ", s." + quote("OBJECT_ID")
                    + ", s." + quote("SESSION_INDEX") + ", s." + quote("RUN_ORIGIN") + " ";

            query += "FROM " + getQuotedFullResolvedTableName("CHECKS_HISTORY") + " h INNER JOIN " + getQuotedFullResolvedTableName("CHECKS_SESSIONS") + " s ON s." + quote("SESSION_INDEX") + " = h." + quote("SESSION_INDEX");

            String clause = consumer.getFilterClause(false);
            query += StringUtils.isBlank(clause) ? "" : (" WHERE " + clause);

            // Without ordering, rows arrive in whatever order the database returns them. Ascending
            // TIME_COMPUTE gives oldest first, and reverseOrder flips this to newest first.
            if (consumer.caresAboutOrder()) {
                query += " ORDER BY s." + quote("TIME_COMPUTE");
                if (consumer.reverseOrder()) {
                    query += " DESC";
                }
            }

            try (PreparedStatement select = ac.prepareNonPersistedStatement(query)) {
                consumer.setParameters(select);

                ResultSet rs = select.executeQuery();
                while (rs.next()) {
                    long time = rs.getLong(1);
                    String partition = rs.getString(2);
                    String name = parseNullableString(rs.getString(3));
                    String checkData = rs.getString(4);
                    // Enum valueOf throws on a null or unknown stored outcome, which aborts the
                    // whole read.
                    CheckOutcome outcome = CheckOutcome.valueOf(rs.getString(5));
                    String message = rs.getString(6);
                    String projectKey = rs.getString(7);
                    String objectId = parseNullableString(rs.getString(8));
                    int sessionIndex = rs.getInt(9);
                    DataQualityRunOrigin runOrigin = DataQualityRunOrigin.parse(parseNullableString(rs.getString(10)));

                    // A blank CHECK_JSON yields a null check instead of a parse error.
                    DataQualityRule check = StringUtils.isBlank(checkData) ? null : (DataQualityRule) JSON.parse(checkData, DataQualityRule.class);

                    // Arguments follow the constructor order, where name comes before outcome. A
                    // false return from handle stops reading the remaining rows.
                    if (!consumer.handle(new CheckDataPoint(check, projectKey, objectId, time, name, outcome, message, partition, sessionIndex, runOrigin)))
                        break;
                }
            }
        }
    }

    /**
     * Blank JSON gives "". Otherwise the display name is recomputed on the parsed rule before it
     * is read.
     */
    private String getCheckDisplayName(String checkData) {
        if (StringUtils.isBlank(checkData)) return "";
        DataQualityRule check = (DataQualityRule) JSON.parse(checkData, DataQualityRule.class);
        check.updateDisplayName();
        return check.displayName;
    }

    /**
     * Maps each check NAME ever recorded for the object to a display name taken from one of its
     * stored definitions.
     */
    public Map<String, String> getAllRulesThatEverExisted(String projectKey, String datasetName, @Nullable String partition) throws Exception {
        Map<String, String> result = new HashMap<>();
        try (TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getAllRulesThatEverExisted"); DSSDBConnection ac = acquireConnection()) {
            // Values are inlined with quoteString rather than bound, so the statement takes no
            // parameters. A null partition drops the PARTITION condition and covers all
            // partitions. MIN keeps, per name, the smallest CHECK_JSON string, not the earliest
            // one.
            String query = "SELECT h." + quote("NAME") + ", MIN(" +  quote("CHECK_JSON") +  ") FROM " + getQuotedFullResolvedTableName("CHECKS_HISTORY") + " h INNER JOIN " + getQuotedFullResolvedTableName("CHECKS_SESSIONS") + " s ON s."
                + quote("SESSION_INDEX") + " = h." + quote("SESSION_INDEX") + " WHERE  s." + quote("PROJECT_KEY") + " = " + quoteString(projectKey) + " AND  s." + quote("OBJECT_ID") + " = " + quoteString(datasetName) + (partition != null ? (" AND s." + quote("PARTITION") + " = " + quoteString(partition)) : "") + " GROUP BY h." + quote("NAME");

            try (PreparedStatement select = ac.prepareNonPersistedStatement(query)) {
                ResultSet rs = select.executeQuery();
                while (rs.next()) {
                    String checkData = rs.getString(2);
                    result.put(rs.getString(1), getCheckDisplayName(checkData));
                }
            }
        }
        return result;
    }
}
