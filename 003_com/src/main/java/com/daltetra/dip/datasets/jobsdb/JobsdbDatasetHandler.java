/*
 * Exposes metric and check records from a read-only jobs database as a dataset that can be read
 * but not written, with one unpartitioned split. The dataset's params fix everything: the view
 * picks one of four readers (metric history, latest metrics, check history, latest checks), the
 * scope picks how rows are narrowed (instance, project, whole project, one object), and optional
 * smartName, filter and comma-separated partition values narrow further. getSingleSplit builds an
 * inner split whose push hands the jobs database service a consumer. The consumer supplies a WHERE
 * fragment with ? placeholders, binds them in the same order in setParameters, and turns each
 * returned data point into a row. The service is autowired lazily on first use; write operations
 * throw and clear requests are only logged.
 */
package com.daltetra.dip.datasets.jobsdb;

import com.daltetra.dip.dataflow.ComputableHashComputer;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowOrientedDatasetHandler;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.shaker.types.Date;
import com.daltetra.dip.shaker.types.DoubleMeaning;
import com.daltetra.dip.shaker.types.LongMeaning;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.com.google.common.base.Function;
import com.daltetra.dss.shadelib.com.google.common.base.Joiner;
import com.daltetra.dss.shadelib.com.google.common.collect.FluentIterable;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Every read goes through the single split from getSingleSplit, so the partition, filter and
 * sample entry points all return the same data.
 */
public class JobsdbDatasetHandler implements RowOrientedDatasetHandler {
    /**
     * Can be null until getJobsDatabaseService runs Spring autowiring on this instance, so always
     * read it through that getter rather than directly.
     */
    @Autowired private ReadOnlyJobsInternalDB jobsDatabaseService;
    private final JobsdbDatasetParams params;

    private final Dataset dataset;

    public JobsdbDatasetHandler(Dataset dataset) {
        this.dataset = dataset;
        // Params are resolved once here; later changes to the dataset's params do not reach an
        // existing handler.
        this.params = dataset.getParamsAs(JobsdbDatasetParams.class);
    }

    @Override
    public Dataset getDataset() {
        return dataset;
    }

    @Override
    public boolean isManaged() {
        return true;
    }

    @Override
    public DatasetHandler.DatasetMeta<?,?> getMeta() {
        return META;
    }

    @Override
    public void close() {
    }

    @Override
    public DatasetTestHandler buildTestHandler() throws IOException {
        return new JobsdbDatasetTestHandler(this);
    }

    @Override
    public void checkConfiguration() throws IllegalArgumentException, IOException {
    }

    @Override
    public String suggestName() {
        // SINGLE_OBJECT with a blank smartName has no return inside the case and falls through to
        // the generic name below. Example: smartName "sales" with filter "rows" gives
        // "sales_rows_metrics".
        switch (params.scope) {
            case INSTANCE:
                return "instance_metrics";
            case PROJECT:
                return "project_only_metrics";
            case PROJECT_WHOLE:
                return "project_metrics";
            case SINGLE_OBJECT:
                if (StringUtils.isNotBlank(params.smartName)) {
                    if (StringUtils.isNotBlank(params.filter)) {
                        return params.smartName + "_"+ params.filter + "_metrics";
                    } else {
                        return params.smartName + "_metrics";
                    }
                }
        }
        return "metrics";
    }

    // Partitioning is not supported on this dataset: Either this dataset relates to one object (ponctual), or one project,
    // or the whole instance
    @Override
    public List<Partition> listPartitions() throws Exception {
        // The one partition has a null id; getFilterSplits reports the same null partition.
        return Lists.newArrayList(new Partition(null));
    }

    @Override
    public boolean partitionExists(Partition p) throws Exception {
        // Every partition reports as existing, whatever its id.
        return true;
    }

    @Override
    public boolean isParallelWritable() throws Exception {
        return false;
    }

    @Override
    public boolean executeFastPostCreateOperations() throws Exception {
        return false;
    }

    @Override
    public boolean executeSlowPostCreateOperations_NT() throws Exception {
        return false;
    }

    @Override
    public void executePreRenameOperations() {
    }

    @Override
    public void createManaged() throws Exception {
        // isManaged returns true, yet creating managed storage is refused here.
        throw new CodedException(DatasetCodes.ERR_DATASET_ACTION_NOT_SUPPORTED, "Cannot manage a Metrics dataset");
    }

    @Override
    public void clearAllData() throws Exception {
        // The three clear methods only log, so data in the jobs database is never touched from
        // here.
        logger.info("Request to clear a metrics dataset: ignored.");
    }

    @Override
    public void clearPartitions(List<Partition> partitions) throws Exception {
        logger.info("Request to clear partitions of a metrics dataset: ignored.");
    }

    @Override
    public void clearAllDataAndStructure() throws Exception {
        logger.info("Request to clear a metrics dataset and its structure: ignored.");
    }

    @Override
    public Output buildOutput(Partition targetPartition, int targetSplit, int resplitFactor, WarningsContext warningsContext) throws Exception {
        throw new CodedException(DatasetCodes.ERR_DATASET_ACTION_NOT_SUPPORTED, "Cannot write on a Metrics dataset");
    }

    @Override
    public boolean outputHandlesClear() {
        // Throws an Error rather than a CodedException, so handlers that catch only Exception will
        // not catch it.
        throw new Error("Cannot write on a Metrics dataset");
    }

    @Override
    public long getPartitionRecords(Partition p) throws Exception {
        // The partition is ignored and the count covers the whole dataset, because there is only
        // one partition.
        return getRecords();
    }

    @Override
    public DatasetReadiness getReadiness(Partition p, ComputableHashComputer.ReadinessComputationSession session) {
        // Always reported as ready, and getContentHash below gives no hash, so readiness does not
        // depend on the stored records.
        return DatasetReadiness.ready(null);
    }

    public String getContentHash(Partition p) {
        return null;
    }

    @Override
    public RowsInputSplit getSampleSplit() throws Exception {
        return getSingleSplit(); // there is only one
    }

    @Override
    public FilterResultWithSplits getFilterSplits(InputFilter p) throws Exception {
        // The InputFilter is ignored: all rows come back through the one split, and partition
        // narrowing comes only from params.partition.
        return new FilterResultWithSplits().withMatchingPartition(new Partition(null)).withSplit(getSingleSplit()); // there is only one
    }

    @Override
    public InputSplit getPartitionSplit(Partition p) throws Exception {
        return getSingleSplit(); // there is only one
    }

    @Override
    public RowsInputSplit getSingleSplit() throws Exception {
        // The boolean selects the latest-value reader (true) or the full-history reader (false);
        // any other view throws below.
        if (params.view == JobsdbDatasetParams.View.METRICS_HISTORY) {
            return new QueryBasedMetricsSplit(false);
        } else if (params.view == JobsdbDatasetParams.View.METRICS_LAST) {
            return new QueryBasedMetricsSplit(true);
        } else if (params.view == JobsdbDatasetParams.View.CHECKS_HISTORY) {
            return new QueryBasedChecksHistorySplit(false);
        } else if (params.view == JobsdbDatasetParams.View.CHECKS_LAST) {
            return new QueryBasedChecksHistorySplit(true);
        }
        throw new IllegalArgumentException("Unknown view type for the jobs db" + params.view);
    }

    private ReadOnlyJobsInternalDB getJobsDatabaseService() {
        // Lazy injection lets the handler be built with plain new and wired only when the database
        // is first needed.
        if (jobsDatabaseService == null) {
            SpringUtils.getInstance().autowire(this);
        }
        return jobsDatabaseService;
    }

    @Override
    public long getRecords() throws Exception {
        // Counts use the same scope and resolved object as push, but not params.filter or
        // params.partition, so they can exceed the rows a push emits.
        if (params.view == JobsdbDatasetParams.View.METRICS_HISTORY) {
            return getJobsDatabaseService().getMetricHistoryCount(params.scope, resolveObjectForMetrics());
        } else if (params.view == JobsdbDatasetParams.View.METRICS_LAST) {
            return getJobsDatabaseService().getMetricLastCount(params.scope, resolveObjectForMetrics());
        } else if (params.view == JobsdbDatasetParams.View.CHECKS_HISTORY) {
            return getJobsDatabaseService().getCheckHistoryCount(params.scope, resolveObjectForMetrics());
        } else if (params.view == JobsdbDatasetParams.View.CHECKS_LAST) {
            return getJobsDatabaseService().getCheckLastCount(params.scope, resolveObjectForMetrics());
        }
        throw new IllegalArgumentException("Unknown view type for the jobs db" + params.view);
    }

    /**
     * A blank smartName gives a project-level location with a null id. Under SINGLE_OBJECT that
     * null id is bound later with the "__null__" fallback, the same marker used for project-level
     * rows.
     */
    public AnyLoc resolveObjectForMetrics() {
        if (StringUtils.isBlank(params.smartName)) {
            return new AnyLoc(dataset.getProjectKey(), null);
        } else {
            return AnyLoc.resolveSmart(dataset.getProjectKey(), params.smartName);
        }
    }

    /**
     * Column order and names must match the cf.column names used in the push methods.
     * SINGLE_OBJECT omits projectKey and objectId, and the push methods skip those columns in that
     * scope. Metric views give 11 columns (9 for one object), check views 7 (5 for one object).
     */
    public static Schema getSchema(JobsdbDatasetParams.RetrievalScope scope, JobsdbDatasetParams.View view) {
        List<SchemaColumn> columns = Lists.newArrayList();
        if (scope != JobsdbDatasetParams.RetrievalScope.SINGLE_OBJECT) {
            columns.add(new SchemaColumn("projectKey", Type.STRING));
            columns.add(new SchemaColumn("objectId", Type.STRING));
        }
        if (view == JobsdbDatasetParams.View.METRICS_HISTORY || view == JobsdbDatasetParams.View.METRICS_LAST) {
            columns.add(new SchemaColumn("partition", Type.STRING));
            columns.add(new SchemaColumn("metricId", Type.STRING));
            columns.add(new SchemaColumn("timeComputed", Type.DATE));
            columns.add(new SchemaColumn("valueType", Type.STRING));
            // The raw value is always stored as text, whatever its type; the typed columns after
            // it are filled only when parsing succeeds.
            columns.add(new SchemaColumn("stringValue", Type.STRING).withForcedMeaning("Text"));
            columns.add(new SchemaColumn("longValue", Type.BIGINT));
            columns.add(new SchemaColumn("doubleValue", Type.DOUBLE));
            columns.add(new SchemaColumn("booleanValue", Type.BOOLEAN));
            columns.add(new SchemaColumn("dateValue", Type.DATE));
        }
        if (view == JobsdbDatasetParams.View.CHECKS_HISTORY || view == JobsdbDatasetParams.View.CHECKS_LAST) {
            columns.add(new SchemaColumn("partition", Type.STRING));
            columns.add(new SchemaColumn("name", Type.STRING));
            columns.add(new SchemaColumn("timeComputed", Type.DATE));
            columns.add(new SchemaColumn("outcome", Type.STRING));
            columns.add(new SchemaColumn("message", Type.STRING));
        }
        return new Schema(columns, false);
    }

    private String quoteIdentifier(String identifier) {
        // Quoting follows the jobs database's own dialect, so generated SQL fits whichever engine
        // backs it.
        return getJobsDatabaseService().getDialect().quoteIdentifier(identifier);
    }
    
    private String quoteString(String str) {
        return getJobsDatabaseService().getDialect().quoteString(str);
    }

    private String quotedNullString() {
        // The sentinel literal that stands for a missing object id; PROJECT scope compares
        // OBJECT_ID against it so only project-level rows match.
        return quoteString("__null__");
    }

    /**
     * Partition values are inlined as quoted literals, not placeholders, so they do not shift the
     * parameter indexes bound in setParameters. Example: "a,b" gives PARTITION = 'a' OR PARTITION
     * = 'b', with dialect quoting. Values are not trimmed, so "a, b" matches ' b'. A blank setting
     * gives null and adds no condition.
     */
    private String buildPartitionFilter() {
        if (StringUtils.isNotBlank(params.partition)) {
            return FluentIterable.from(params.partition.split(","))
                    .transform(new Function<String, Object>() {
                        @Override
                        public Object apply(String s) {
                            // The column is not prefixed with a table alias, unlike the other
                            // conditions in the filter clause.
                            return quoteIdentifier("PARTITION") + " = " + quoteString(s);
                        }
                    })
                    .join(Joiner.on(" OR "));
        } else {
            return null;
        }
    }

    /**
     * Reads metric data points and fills the metric-view schema. rowsPushed is a field, so the
     * returned count keeps growing if one instance is pushed more than once; getSingleSplit
     * creates a fresh instance on each call.
     */
    class QueryBasedMetricsSplit extends RowsInputSplit {
        long rowsPushed = 0;
        private final boolean last;

        QueryBasedMetricsSplit(boolean last) {
            this.last = last;
        }
        
        @Override
        public long push(ProcessorOutput out, ColumnFactory cf, RowFactory rf, ExtractionLimit limit, InputSplitProgressListener listener, WarningsContext warningsContext) throws Exception {
            // These columns are null in SINGLE_OBJECT scope; handle checks for null before writing
            // them.
            final Column projectKeyColumn = params.scope == JobsdbDatasetParams.RetrievalScope.SINGLE_OBJECT ? null : cf.column("projectKey");
            final Column objectIdColumn =  params.scope == JobsdbDatasetParams.RetrievalScope.SINGLE_OBJECT ? null : cf.column("objectId");
            final Column partitionColumn = cf.column("partition");
            final Column metricIdColumn = cf.column("metricId");
            final Column timeComputeColumn = cf.column("timeComputed");
            final Column valueTypeColumn = cf.column("valueType");
            final Column stringValueColumn = cf.column("stringValue");
            final Column longValueColumn = cf.column("longValue");
            final Column booleanValueColumn = cf.column("booleanValue");
            final Column dateValueColumn = cf.column("dateValue");
            final Column doubleValueColumn = cf.column("doubleValue");

            // Progress is reported as an offset from what the listener had already counted before
            // this split started.
            final long rowsBefore = listener == null ? 0 : listener.getReadRecords();
            final AnyLoc loc = resolveObjectForMetrics();
            // The parsers are created once per push and reused for every data point in handle.
            final com.daltetra.dip.shaker.types.Boolean booleanMeaning = new com.daltetra.dip.shaker.types.Boolean();
            final Date dateMeaning = new com.daltetra.dip.shaker.types.Date();
            final DoubleMeaning doubleMeaning = new com.daltetra.dip.shaker.types.DoubleMeaning();
            final LongMeaning longMeaning = new com.daltetra.dip.shaker.types.LongMeaning();

            logger.info("List metrics of " + loc.getFullName());
            // Built once per push and captured by the consumer, which only wraps it in
            // parentheses.
            final String partitionFilter = buildPartitionFilter();
            ReadOnlyJobsInternalDB.MetricDataPointConsumer consumer = new ReadOnlyJobsInternalDB.MetricDataPointConsumer() {
                @Override
                public void setParameters(PreparedStatement select) throws SQLException {
                    // The binding order must mirror the ? order in getFilterClause: filter first,
                    // then scope. Example: SINGLE_OBJECT with a filter binds 1 to the metric id, 2
                    // to the project key and 3 to the object id. INSTANCE binds only the filter,
                    // if any.
                    int nextIndex = 1;
                    if (StringUtils.isNotBlank(params.filter)) {
                        select.setString(nextIndex++, params.filter);
                    }
                    switch (params.scope) {
                        case PROJECT:
                            select.setString(nextIndex++, loc.getProjectKey()); // project key
                            break;
                        case PROJECT_WHOLE:
                            select.setString(nextIndex++, loc.getProjectKey()); // project key
                            break;
                        case SINGLE_OBJECT:
                            select.setString(nextIndex++, loc.getProjectKey()); // project key
                            // A null object id falls back to "__null__", the same marker that
                            // quotedNullString inlines for project-level rows.
                            ReadOnlyJobsInternalDB.setNotNullStringParameter(select, nextIndex++, loc.getId(), "__null__");
                            break;
                    }

                }
                @Override
                public boolean handle(ReadOnlyJobsInternalDB.MetricDataPoint point) throws Exception {
                    // Called once per data point. Returning false stops the read, returning true
                    // asks for more.
                    Row r = rf.row();
                    if (projectKeyColumn != null) {
                        r.put(projectKeyColumn, point.projectKey);
                    }
                    if (objectIdColumn != null) {
                        r.put(objectIdColumn, point.objectId);
                    }
                    r.put(partitionColumn, point.partition);
                    r.put(metricIdColumn, point.metric.getId());
                    // Times are written in an ISO form that date parsing can read, matching the
                    // DATE type in getSchema.
                    r.put(timeComputeColumn, DKUtils.isoFormatReadableByDateFormat(point.time));
                    r.put(valueTypeColumn, point.type.name());
                    r.put(stringValueColumn, point.value);
                    try {
                        // Only the typed column for the point's type is filled. Example: type INT
                        // with value "42" puts 42 in longValue; DATE values are parsed to a long
                        // and reformatted like timeComputed. Other types keep only stringValue.
                        switch (point.type) {
                            case BIGINT:
                            case INT:
                            case SMALLINT:
                            case TINYINT:
                                r.put(longValueColumn, longMeaning.permissiveLongValue(point.value)); break;
                            case BOOLEAN:
                                r.put(booleanValueColumn, booleanMeaning.parse(point.value)); break;
                            case DATE:
                                r.put(dateValueColumn, DKUtils.isoFormatReadableByDateFormat(dateMeaning.longValue(point.value))); break;
                            case DOUBLE:
                            case FLOAT:
                                r.put(doubleValueColumn, doubleMeaning.doubleValue(point.value)); break;
                            default:
                                /* do nothing (string value is enough) */
                        }
                    } catch (Exception e) {
                        // Unparsable typed value: the string value is still stored
                    }

                    // Every 100th row updates progress and checks for cancellation, and every
                    // 2000th also logs, so a row count of 2000 triggers all three.
                    rowsPushed++;
                    if (rowsPushed%100 == 0) {
                        if (listener != null) {
                            listener.setData(0, 0, rowsBefore + rowsPushed);
                        }
                        FutureProgressState.checkInterrupt();
                        if (rowsPushed%2000 == 0) {
                            logger.info("Read " + rowsPushed + " records from DB");
                        }
                    }

                    // The row is emitted before the limit check, so with maxRecords 10 the tenth
                    // row is still output and then reading stops. A maxRecords of zero or less
                    // means no limit.
                    out.emitRow(r);
                    if (limit != null && limit.maxRecords > 0) {
                        if (rowsPushed >= limit.maxRecords) {
                            return false;
                        }
                    }
                    return true;
                }
                // The parameter shadows the split's field. It picks the alias for the metric id
                // column, s. for latest values and h. for history, while scope conditions always
                // use s. With no filter, no partitions and INSTANCE scope, the joined result is an
                // empty string.
                @Override
                public String getFilterClause(boolean last) {
                    List<String> elts = new ArrayList<>();

                    if (StringUtils.isNotBlank(params.filter)) {
                        elts.add((last ? "s." : "h.") + quoteIdentifier("METRIC_ID") + " = ?");
                    }
                    if (partitionFilter != null) {
                        elts.add("("+partitionFilter+")");
                    }
                    switch (params.scope) {
                        case PROJECT:
                            // One placeholder only: the object id is the inlined null marker,
                            // which keeps this clause in line with the single bind in
                            // setParameters.
                            elts.add("s." + quoteIdentifier("PROJECT_KEY") + " = ? and s." + quoteIdentifier("OBJECT_ID") + " = " + quotedNullString());
                            break;
                        case PROJECT_WHOLE:
                            elts.add("s." + quoteIdentifier("PROJECT_KEY") + " = ?");
                            break;
                        case SINGLE_OBJECT:
                            // Two placeholders, matching the project key and object id binds for
                            // SINGLE_OBJECT.
                            elts.add("s." + quoteIdentifier("PROJECT_KEY") + " = ? AND s." + quoteIdentifier("OBJECT_ID") + " = ?");
                            break;
                        case INSTANCE:
                            // nothing
                    }
                    return StringUtils.join(elts, " AND ");
                }
                @Override
                public boolean caresAboutOrder() {
                    return false;
                }

            };
            // The same consumer serves both readers; only the table alias chosen in
            // getFilterClause differs.
            if (last) {
                getJobsDatabaseService().readLastMetrics(consumer);
            } else {
                getJobsDatabaseService().readMetrics(consumer);

            }
            // The count of rows handled, including the last one emitted before a limit stopped the
            // read.
            return rowsPushed;
        }

        @Override
        public String getDesc() {
            return "JobsDb_metrics";
        }
    }


    /**
     * Check counterpart of the metric split: same binding order, progress, limit and scope rules,
     * with check columns and NAME instead of METRIC_ID as the filter column.
     */
    class QueryBasedChecksHistorySplit extends RowsInputSplit {
        long rowsPushed = 0;
        private final boolean last;

        public QueryBasedChecksHistorySplit(boolean last) {
            this.last = last;
        }

        @Override
        public long push(ProcessorOutput out, ColumnFactory cf, RowFactory rf, ExtractionLimit limit, final InputSplitProgressListener listener, WarningsContext warningsContext) throws Exception {
            final long rowsBefore = listener == null ? 0 : listener.getReadRecords();
            AnyLoc loc = resolveObjectForMetrics();

            // Null in SINGLE_OBJECT scope, which matches the schema that drops these columns.
            final Column projectKeyColumn = params.scope == JobsdbDatasetParams.RetrievalScope.SINGLE_OBJECT ? null : cf.column("projectKey");
            final Column objectIdColumn = params.scope == JobsdbDatasetParams.RetrievalScope.SINGLE_OBJECT ? null : cf.column("objectId");
            final Column partitionColumn = cf.column("partition");
            final Column nameColumn = cf.column("name");
            final Column timeComputeColumn = cf.column("timeComputed");
            final Column outcomeColumn = cf.column("outcome");
            final Column messageColumn = cf.column("message");

            logger.info("List checks of " + loc.getFullName());
            final String partitionFilter = buildPartitionFilter();

            ReadOnlyJobsInternalDB.CheckDataPointConsumer consumer = new ReadOnlyJobsInternalDB.CheckDataPointConsumer() {
                @Override
                public void setParameters(PreparedStatement select) throws SQLException {
                    // Must stay in step with this split's getFilterClause, in the same order as in
                    // the metric split.
                    int nextIndex = 1;
                    if (StringUtils.isNotBlank(params.filter)) {
                        select.setString(nextIndex++, params.filter);
                    }
                    switch (params.scope) {
                        case PROJECT:
                            select.setString(nextIndex++, loc.getProjectKey()); // project key
                            break;
                        case PROJECT_WHOLE:
                            select.setString(nextIndex++, loc.getProjectKey()); // project key
                            break;
                        case SINGLE_OBJECT:
                            select.setString(nextIndex++, loc.getProjectKey()); // project key
                            ReadOnlyJobsInternalDB.setNotNullStringParameter(select, nextIndex++, loc.getId(), "__null__");
                            break;
                    }

                }
                @Override
                public boolean handle(ReadOnlyJobsInternalDB.CheckDataPoint point) throws Exception {
                    Row r = rf.row();
                    if (projectKeyColumn != null) {
                        r.put(projectKeyColumn, point.projectKey);
                    }
                    if (objectIdColumn != null) {
                        r.put(objectIdColumn, point.objectId);
                    }
                    r.put(partitionColumn, point.partition);
                    r.put(nameColumn, point.name);
                    r.put(timeComputeColumn, DKUtils.isoFormatReadableByDateFormat(point.time));
                    // The outcome is stored by its enum name, giving a plain string column.
                    r.put(outcomeColumn, point.outcome.name());
                    r.put(messageColumn, point.message);

                    // Same cadence as the metric split: progress and cancellation every 100 rows,
                    // a log line every 2000.
                    rowsPushed++;
                    if (rowsPushed%100 == 0) {
                        if (listener != null) {
                            listener.setData(0, 0, rowsBefore + rowsPushed);
                        }
                        FutureProgressState.checkInterrupt();
                        if (rowsPushed%2000 == 0) {
                            logger.info("Read " + rowsPushed + " records from DB");
                        }
                    }

                    out.emitRow(r);
                    // As in the metric split, the row that reaches the limit is emitted before
                    // reading stops.
                    if (limit != null && limit.maxRecords > 0) {
                        if (rowsPushed >= limit.maxRecords) {
                            return false;
                        }
                    }
                    return true;
                }
                @Override
                public String getFilterClause(boolean last) {
                    List<String> elts = new ArrayList<>();

                    if (StringUtils.isNotBlank(params.filter)) {
                        // Checks are filtered by name, with the same s./h. alias choice as
                        // metrics.
                        elts.add((last ? "s." : "h.") + quoteIdentifier("NAME") + " = ?");
                    }
                    if (partitionFilter != null) {
                        elts.add("("+partitionFilter+")");
                    }
                    switch (params.scope) {
                        case PROJECT:
                            elts.add("s." + quoteIdentifier("PROJECT_KEY") + " = ? and s." + quoteIdentifier("OBJECT_ID") + " = " + quotedNullString());
                            break;
                        case PROJECT_WHOLE:
                            elts.add("s." + quoteIdentifier("PROJECT_KEY") + " = ?");
                            break;
                        case SINGLE_OBJECT:
                            elts.add("s." + quoteIdentifier("PROJECT_KEY") + " = ? AND s." + quoteIdentifier("OBJECT_ID") + " = ?");
                            break;
                        case INSTANCE:
                            // nothing
                    }
                    return StringUtils.join(elts, " AND ");
                }
                @Override
                public boolean caresAboutOrder() {
                    return false;
                }

            };
            // Chooses between the latest-check and full-history readers.
            if (last) {
                getJobsDatabaseService().readLastChecks(consumer);
            } else {
                getJobsDatabaseService().readChecks(consumer);
            }
            return rowsPushed;
        }

        @Override
        public String getDesc() {
            // Label for this split, distinct from the metric split's label.
            return "JobsDb_checks";
        }
    }

    /**
     * Shared descriptor returned by getMeta for every handler.
     */
    public static final JobsdbDatasetMeta META = new JobsdbDatasetMeta();

    /**
     * One logger, shared by the handler and both inner splits.
     */
    private static final Logger logger = Logger.getLogger("dku.datasets.metrics");
}
