package com.daltetra.dip.server.services;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityRunOrigin;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Internal DB for computed metrics and check results. This class focuses on read operations.
 */
public class ReadOnlyJobsInternalDB extends AbstractDSSDBService {

    /**
     * One stored metric value at a compute time. value is kept as the raw string from the
     * database, and type records how to read it.
     */
    public static class MetricDataPoint {
        public Metric metric;
        public final String projectKey, objectId;
        public final long time;
        public final String value;
        public final Type type;
        public final String partition;
        public final String hash;

        public MetricDataPoint(Metric metric, String projectKey, String objectId,
                long time, String value, Type type, String partition, String hash) {
            super();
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

    /**
     * One stored check outcome at a compute time, with its session index and run origin.
     */
    public static class CheckDataPoint {
        public final String projectKey, objectId;
        public final DataQualityRule check;
        public final long time;
        public final AbstractCheckContext.CheckOutcome outcome;
        public final String name;
        public final String message;
        public final String partition;
        public final int sessionIndex;
        public final DataQualityRunOrigin runOrigin;

        public CheckDataPoint(DataQualityRule check, String projectKey, String objectId,
                long time, String name, AbstractCheckContext.CheckOutcome outcome,
                String message, String partition, int sessionIndex, DataQualityRunOrigin runOrigin) {
            super();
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

    /**
     * Same contract as MetricDataPointConsumer, for check results. handle returning false stops
     * the read.
     */
    public interface CheckDataPointConsumer {

        public boolean caresAboutOrder();
        /**
         * Defaults to ascending order. A consumer overrides this only when it also reports
         * caresAboutOrder.
         */
        public default boolean reverseOrder() {
            return false;
        }
        public String getFilterClause(boolean last);
        public void setParameters(PreparedStatement select) throws SQLException;
        public boolean handle(CheckDataPoint point) throws Exception;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.jobsdb.access");

    public List<MetricDataPoint> getMetrics(final AnyLoc loc, final String partitionId, String metricId) throws Exception {
        logger.debug("Getting data of metric " + metricId + " for " + loc.getFullName());

        List<MetricDataPoint> data = Lists.newArrayList();

        MetricDataPointConsumer consumer = new MetricDataPointConsumer() {
            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                // Bind positions follow the ? order in getFilterClause: project key, object id,
                // partition, metric id.
                select.setString(1, loc.getProjectKey());
                setNotNullStringParameter(select, 2, loc.getId(), "__null__");
                setNotNullStringParameter(select, 3, partitionId, "NP");
                select.setString(4, metricId);
            }

            @Override
            public boolean handle(MetricDataPoint point) {
                data.add(point);
                return true;
            }

            @Override
            public String getFilterClause(boolean last) {
                // The sentinel exclusion is part of the clause itself. Without it, rows stored
                // with the literal "__null__" as their id would reach readMetrics, which only
                // drops blank ids.
                return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? " +
                        "AND s." + quote("PARTITION") + " = ? AND h." + quote("METRIC_ID") + " = ? " +
                        "AND h." + quote("METRIC_ID") + " != " + quoteString("__null__");
            }

            @Override
            public boolean caresAboutOrder() {
                return true;
            }
        };
        readMetrics(consumer);

        return data;
    }

    /**
     * Streams points newest first. The predicate can return false to stop early, for example after
     * collecting the most recent N values, without loading the full history.
     */
    public void browseRecentMetricData(final AnyLoc loc, final String partitionId, String metricId, Predicate<MetricDataPoint> handleMethod) throws Exception {

        logger.debug("Getting recent data for metric " + metricId + " for " + loc.getFullName() + " (" + partitionId + ")");


        MetricDataPointConsumer consumer = new MetricDataPointConsumer() {
            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                select.setString(1, loc.getProjectKey());
                setNotNullStringParameter(select, 2, loc.getId(), "__null__");
                setNotNullStringParameter(select, 3, partitionId, "NP");
                select.setString(4, metricId);
            }

            @Override
            public boolean handle(MetricDataPoint point) {
                return handleMethod.test(point);
            }

            @Override
            public String getFilterClause(boolean last) {
                return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? " +
                        "AND s." + quote("PARTITION") + " = ? AND h." + quote("METRIC_ID") + " = ? " +
                        "AND h." + quote("METRIC_ID") + " != " + quoteString("__null__");
            }

            @Override
            public boolean caresAboutOrder() {
                return true;
            }

            // Combined with caresAboutOrder, this appends DESC so the newest compute time comes
            // first.
            @Override
            public boolean orderDesc() {
                return true;
            }
        };
        readMetrics(consumer);
    }

    /**
     * Matches every partition, so points from different partitions are interleaved in time order.
     * Only three parameters are bound because the partition condition is absent.
     */
    public List<MetricDataPoint> getMetrics(final AnyLoc loc, String metricId) throws Exception {
        logger.debug("Getting data of metric " + metricId + " for " + loc.getFullName() + " (any partition)");

        List<MetricDataPoint> data = Lists.newArrayList();

        MetricDataPointConsumer consumer = new MetricDataPointConsumer() {
            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                select.setString(1, loc.getProjectKey());
                setNotNullStringParameter(select, 2, loc.getId(), "__null__");
                select.setString(3, metricId);
            }

            @Override
            public boolean handle(MetricDataPoint point) {
                data.add(point);
                return true;
            }

            @Override
            public String getFilterClause(boolean last) {
                // Compared with the partition-specific overload, this clause has no PARTITION
                // condition. The metric id therefore moves to placeholder 3.
                return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? " +
                        "AND h." + quote("METRIC_ID") + " = ? " +
                        "AND h." + quote("METRIC_ID") + " != " + quoteString("__null__");
            }

            @Override
            public boolean caresAboutOrder() {
                return true;
            }
        };
        readMetrics(consumer);

        return data;
    }

    /**
     * Returns "s.<col>" for the last-values table and "h.<col>" for the history table. This
     * matches the aliases used in readMetrics and readLastMetrics.
     */
    public String getColumn(boolean last, String columnName) {
        return (last ? "s." : "h.") + quote(columnName);
    }

    /**
     * Callback contract for readMetrics and readLastMetrics. getFilterClause and setParameters
     * must agree on the number and order of the ? placeholders. When caresAboutOrder is true, rows
     * arrive sorted by compute time, ascending unless orderDesc is true.
     */
    public interface MetricDataPointConsumer {

        public boolean caresAboutOrder();

        public default boolean orderDesc() {
            return false;
        }

        public String getFilterClause(boolean last);
        public void setParameters(PreparedStatement select) throws SQLException;
        public boolean handle(MetricDataPoint point) throws Exception;
    }

    /**
     * Calls the consumer for every MetricDataPoint matched
     * @param consumer
     * @throws Exception
     */
    public void readMetrics(MetricDataPointConsumer consumer) throws Exception {
        // Both closing resources are released in reverse order, so the connection is returned only
        // after the timing context has been opened around the whole read. Every query here follows
        // this pattern.
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.readMetrics");
                DSSDBConnection ac = acquireConnection()) {
            String query = "SELECT s." + quote("TIME_COMPUTE") + ", s." +
                    quote("PARTITION") + ", h." + quote("METRIC_ID") + ", h." + quote("VALUE_TYPE") + ", h."
                    + quote("VALUE") + ", s." + quote("HASH") + ", s." + quote("PROJECT_KEY") + ", s." + quote("OBJECT_ID") + " ";

            query += "FROM " + getQuotedFullResolvedTableName("METRICS_HISTORY") + " h INNER JOIN "
                    + getQuotedFullResolvedTableName("METRICS_SESSIONS") + " s ON s." + quote("SESSION_INDEX") + " = h."
                    + quote("SESSION_INDEX");

            String clause = consumer.getFilterClause(false);
            query += StringUtils.isBlank(clause) ? "" : (" WHERE " + clause);
            // When ordering is not requested, no ORDER BY is emitted and row order is whatever the
            // database returns.
            if (consumer.caresAboutOrder()) {
                query += " ORDER BY s." + quote("TIME_COMPUTE");
                if (consumer.orderDesc()) {
                    query += " DESC";
                }
            }
            try (PreparedStatement select = ac.prepareNonPersistedStatement(query)) {
                consumer.setParameters(select);
                ResultSet rs = select.executeQuery();
                // Rows are handed over one at a time while the cursor is open. A consumer that
                // returns false from handle stops the scan, and the remaining rows are never
                // fetched.
                while (rs.next()) {
                    long time = rs.getLong(1);
                    String partition = rs.getString(2);
                    String metricId = parseNullableString(rs.getString(3));
                    // valueOf runs before the blank-id check. An unknown or null VALUE_TYPE
                    // therefore throws and aborts the whole read, even on a row that would have
                    // been skipped.
                    Type valueType = Type.valueOf(rs.getString(4));
                    String value = rs.getString(5);
                    String hash = rs.getString(6);

                    // Blank ids are skipped here as well as being excluded by the filter clauses,
                    // so a consumer with an empty clause still never sees them.
                    if (StringUtils.isBlank(metricId)) {
                        continue;
                    }

                    Metric metric = Metric.deserializeMetric(metricId);
                    // The deserialized metric is re-stamped with the stored id and the row's value
                    // type, so the point carries what the database holds rather than what
                    // deserialization produced.
                    if (!consumer.handle(new MetricDataPoint(metric.withId(metricId).withDataType(valueType),
                            rs.getString(7), parseNullableString(rs.getString(8)), time, value, valueType, partition, hash))) {
                        break;
                    }
                }
            }
        }
    }

    public void readLastMetrics(MetricDataPointConsumer consumer) throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.readLastMetrics");
                DSSDBConnection ac = acquireConnection()) {
            // Everything is read from METRICS_LAST alone under the alias s, with no join. Filter
            // clauses written with s. prefixes therefore work for both readMetrics and
            // readLastMetrics.
            String query = "SELECT s." + quote("TIME_COMPUTE") + ", s." +
                    quote("PARTITION") + ", s." + quote("METRIC_ID") + ", s." + quote("VALUE_TYPE") + ", s."
                    + quote("VALUE") + ", s." + quote("HASH") + ", s." + quote("PROJECT_KEY") + ", s." + quote("OBJECT_ID") + " ";
            // This passes true, while readMetrics passes false. Consumers can use the flag with
            // getColumn to pick the right table alias.
            String clause = consumer.getFilterClause(true);
            query += "FROM " + getQuotedFullResolvedTableName("METRICS_LAST") + " s " +
                    (StringUtils.isBlank(clause) ? "" : (" WHERE " + clause));
            if (consumer.caresAboutOrder()) {
                query += " ORDER BY s." + quote("TIME_COMPUTE");
                if (consumer.orderDesc()) {
                    query += " DESC";
                }
            }

            try (PreparedStatement select = ac.prepareNonPersistedStatement(query)) {
                consumer.setParameters(select);
                ResultSet rs = select.executeQuery();
                while (rs.next()) {
                    long time = rs.getLong(1);
                    String partition = rs.getString(2);
                    String metricId = parseNullableString(rs.getString(3));
                    Type valueType = Type.valueOf(rs.getString(4));
                    String value = rs.getString(5);
                    String hash = rs.getString(6);

                    if (StringUtils.isBlank(metricId)) {
                        continue;
                    }

                    Metric metric = Metric.deserializeMetric(metricId);
                    if (!consumer.handle(new MetricDataPoint(metric.withId(metricId).withDataType(valueType),
                            rs.getString(7), parseNullableString(rs.getString(8)), time, value, valueType, partition, hash))) {
                        break;
                    }
                }
            }
        }
    }

    public List<String> getMetricIdsList(AnyLoc loc) throws SQLException {
        return getMetricIdsList(loc.getProjectKey(), loc.getId());
    }

    public List<String> getMetricIdsList(String projectKey, String objectId) throws SQLException {
        logger.debug("Getting known metrics ids for " + projectKey + "." + objectId);

        List<String> computed = Lists.newArrayList();
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getMetricIdsList");
                DSSDBConnection ac = acquireConnection();
                PreparedStatement select = ac.prepareNonPersistedStatement("select " + quote("METRIC_ID") + ", count(*) from " + getQuotedFullResolvedTableName("METRICS_LAST") +
                        " where " + quote("PROJECT_KEY") + " = ? and " + quote("OBJECT_ID") + " = ?"
                        + " group by " + quote("METRIC_ID"))) {
            select.setString(1, projectKey);
            setNotNullStringParameter(select, 2, objectId, "__null__");
            ResultSet rs = select.executeQuery();

            while (rs.next()) {
                String metricId = parseNullableString(rs.getString(1));
                computed.add(metricId);
            }
        }

        return computed;
    }

    public Map<String, String> getCheckIdsAndDisplayNames(AnyLoc loc) throws SQLException {
        return getCheckIdsAndDisplayNames(loc.getProjectKey(), loc.getId());
    }

    public Map<String, String> getCheckIdsAndDisplayNames(String projectKey, String objectId) throws SQLException {
        logger.debug("Getting known check ids/display names for " + projectKey + "." + objectId);
        Map<String, String> computed = Maps.newHashMap();
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getCheckIdsList");
                DSSDBConnection ac = acquireConnection();
                PreparedStatement select = ac.prepareNonPersistedStatement("select " + quote("NAME") + ", MIN(" + quote("CHECK_JSON") + ") from " + getQuotedFullResolvedTableName("CHECKS_LAST") +
                    " where " + quote("PROJECT_KEY") + " = ? and " + quote("OBJECT_ID") + " = ?" +
                    " group by " + quote("NAME"))) {
            select.setString(1, projectKey);
            setNotNullStringParameter(select, 2, objectId, "__null__");
            ResultSet rs = select.executeQuery();

            while (rs.next()) {
                String name = parseNullableString(rs.getString(1));
                String checkData = rs.getString(2);
                computed.put(name, getCheckDisplayName(checkData));
            }
        }

        return computed;
    }

    public Set<String> getDistinctPartitionWhereChecksComputed(String projectKey, String objectId, Set<String> checkIds)
            throws SQLException {
        // An empty set returns early because "in ()" is not valid SQL.
        if (checkIds.isEmpty()) {
            return Collections.emptySet();
        }
        String checkIdListString = checkIds.stream()
                .map(this::quoteString)
                .collect(Collectors.joining(","));

        logger.debug(
                "Getting distinct partitions for " + projectKey + "." + objectId + " where the following rules have already been computed :" + checkIdListString);
        Set<String> partitions = new HashSet<String>();
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.db.jobs.access.getDistinctPartitionWhereChecksComputed");
                DSSDBConnection ac = acquireConnection()) {
            // Values are inlined through quoteString rather than bound as parameters, because the
            // IN list has a variable length.
            String query = "select distinct " + quote("PARTITION")
                    + " from " + getQuotedFullResolvedTableName("CHECKS_LAST")
                    + " where " + quote("PROJECT_KEY") + " = " + quoteString(projectKey)
                    + " and " + quote("OBJECT_ID") + " = " + quoteString(objectId)
                    + " and " + quote("NAME") + " in (" + checkIdListString + ")";
            try (PreparedStatement select = ac.prepareNonPersistedStatement(query)) {
                ResultSet rs = select.executeQuery();
                while (rs.next()) {
                    String partition = rs.getString(1);
                    partitions.add(partition);
                }
            }

        }

        return partitions;
    }

    public Map<String, CheckDataPoint> getLastChecksResultForPartition(final String projectKey, final String objectId, final String partition, @Nullable final String ruleId) throws Exception {
        logger.debug("Getting last checks results for project " + projectKey + "  on dataset " + objectId + " for partition " + partition);

        final Map<String, CheckDataPoint> computed = new HashMap<>();

        readLastChecks(new CheckDataPointConsumer() {
            @Override
            public boolean caresAboutOrder() {
                return false;
            }

            @Override
            public String getFilterClause(boolean last) {
                // The optional rule filter adds a fourth placeholder. The matching bind in
                // setParameters is guarded by the same null test, and the two must change
                // together.
                String filterClause = "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? " +
                        "AND s." + quote("PARTITION") + " = ?";
                if (ruleId != null) {
                    filterClause += " AND s." + quote("NAME") + " = ?";
                }
                return filterClause;
            }

            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                select.setString(1, projectKey);
                setNotNullStringParameter(select, 2, objectId, "__null__");
                setNotNullStringParameter(select, 3, partition, "NP");
                if (ruleId != null) {
                    select.setString(4, ruleId);
                }
            }

            @Override
            public boolean handle(CheckDataPoint point) throws Exception {
                // Results are keyed by check id, and a later row with the same id replaces an
                // earlier one. No ordering is requested, so which row wins is left to the
                // database.
                computed.put(point.check.getId(), point);
                return true;
            }
        });

        return computed;
    }

    /**
     * Reads one row per metric from METRICS_LAST for a single partition. The order of the returned
     * list is unspecified.
     */
    public List<MetricDataPoint> getLastMetrics(final AnyLoc loc, final String partitionId) throws Exception {
        logger.debug("Getting last computed metrics for " + loc.getFullName() + " (" + partitionId + ")");
        List<MetricDataPoint> computed = Lists.newArrayList();
        readLastMetrics(new MetricDataPointConsumer() {
            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                select.setString(1, loc.getProjectKey());
                setNotNullStringParameter(select, 2, loc.getId(), "__null__");
                setNotNullStringParameter(select, 3, partitionId, "NP");
            }

            @Override
            public boolean handle(MetricDataPoint point) throws Exception {
                computed.add(point);
                return true;
            }

            @Override
            public String getFilterClause(boolean last) {
                return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? " +
                        "AND s." + quote("PARTITION") + " = ? " +
                        "AND s." + quote("METRIC_ID") + " != " + quoteString("__null__");
            }

            @Override
            public boolean caresAboutOrder() {
                return false;
            }
        });

        return computed;
    }

    /**
     * Covers every partition of the object, so the same metric id can appear once per partition.
     */
    public List<MetricDataPoint> getLastMetrics(final AnyLoc loc) throws Exception {
        logger.debug("Getting last computed metrics for " + loc.getFullName());
        List<MetricDataPoint> computed = Lists.newArrayList();
        readLastMetrics(new MetricDataPointConsumer() {
            @Override
            public void setParameters(PreparedStatement select) throws SQLException {
                select.setString(1, loc.getProjectKey());
                setNotNullStringParameter(select, 2, loc.getId(), "__null__");
            }

            @Override
            public boolean handle(MetricDataPoint point) throws Exception {
                computed.add(point);
                return true;
            }

            @Override
            public String getFilterClause(boolean last) {
                return "s." + quote("PROJECT_KEY") + " = ? AND s." + quote("OBJECT_ID") + " = ? " +
                        "AND s." + quote("METRIC_ID") + " != " + quoteString("__null__");
            }

            @Override
            public boolean caresAboutOrder() {
                return false;
            }
        });

        return computed;
    }
}
