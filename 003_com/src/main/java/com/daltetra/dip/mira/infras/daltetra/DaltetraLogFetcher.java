/*
 * Copies one agent's interaction logs from a remote node's logging dataset into a local target
 * dataset, one saved model version at a time, and keeps a per-version high-water mark so later
 * runs only read newer rows. `fetchAndWrite` validates the agent, looks up the connection and
 * target dataset inside a read transaction, and loads the stored fetch state. It then opens one
 * remote client and one writer and calls `fetchVersionLogs` for each version with a dataset name.
 * That method reads the remote schema, builds a filter, streams tab-separated rows, projects them
 * onto the template schema and updates that version's mark. The whole state is written once, after
 * every version has finished; if any version throws, nothing is saved and the next run starts
 * again from the previous marks.
 */
package com.daltetra.dip.mira.infras.daltetra;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.RemoteDSSNodeConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.input.formats.csv.RFC4180CSVParser;
import com.daltetra.dip.input.stream.InputStreamLineReader;
import com.daltetra.dip.llm.logging.InteractionLoggingDatasetHelper;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.DamDatasetFetchResult;
import com.daltetra.dip.mira.MiraIndexedInteractionLogsWriter;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.LogFetchState;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.logging.DamInteractionLoggingDatasetHelper;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.nodeclients.RemoteNodeClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.processors.typespecific.MiraJSONUtils;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class DaltetraLogFetcher extends BaseLogFetcher {
    private final AuthCtx authCtx;
    private final DaltetraDamInfra infra;
    private final DaltetraKnownAgent agent;

    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private TransactionService transactionService;

    /**
     * The DAO and transaction service fields stay null until the autowire call, so no method that
     * uses them may run before construction completes.
     */
    public DaltetraLogFetcher(AuthCtx authCtx, DaltetraDamInfra infra, DaltetraKnownAgent agent) {
        this.authCtx = authCtx;
        this.infra = infra;
        this.agent = agent;
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public Schema getSchemaTemplate() {
        return DamInteractionLoggingDatasetHelper.getExpectedSchemaTemplate(getSchemaMode());
    }

    @Override
    public AbstractMiraInfra.LogFetchSchemaMode getSchemaMode() {
        return AbstractMiraInfra.LogFetchSchemaMode.DAM_DALTETRA;
    }

    @Override
    protected MiraInteractionUsage extractInteractionUsage(Row row, StreamColumnFactory cf) {
        return DaltetraInteractionUsageExtractor.extract(row, cf);
    }

    @Override
    public DamDatasetFetchResult fetchAndWrite() throws Exception {
        // Fails before any connection or transaction is opened when no version has complete log
        // settings or no target dataset is set.
        validateConfiguration();

        RemoteDSSNodeConnection connection;
        Dataset targetDataset;
        // The read transaction covers only the two lookups; remote streaming happens after it is
        // closed.
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, RemoteDSSNodeConnection.class);
            targetDataset = Dataset.fromSerialized(datasetsDAO.getMandatoryUnsafe(DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId)));
        }

        // State is keyed by infra name and agent id; a fresh empty state is created when none is
        // stored yet.
        DSSLastFetchedState state = readFetchState(
            infra.name, agent.id, DSSLastFetchedState.class, DSSLastFetchedState::new);
        StreamColumnFactory cf = new StreamColumnFactory(getSchemaTemplate());
        StreamRowFactory rf = new StreamRowFactory();

        // The client and the writer are closed before the state is written, so the state is only
        // saved once every row has been handed to the writer.
        try (RemoteNodeClient client = connection.getClient(authCtx, DeployerUtils.getUnifiedMonitoringConnectTimeout(), DeployerUtils.getUnifiedMonitoringSocketTimeout());
                MiraIndexedInteractionLogsWriter writer = buildMiraIndexedInteractionLogsWriter(
                    authCtx, targetDataset, getSchemaTemplate(), cf, buildTargetDatasetWriterSourceId(infra.name, agent.id))) {
            logger.infoV("Running Daltetra log fetch for agent %s from infra %s across %d saved model versions",
                    agent.id, infra.name, agent.agentLogSettingsByVersion.size());
            for (Map.Entry<String, DaltetraAgentLogSettings> entry : agent.agentLogSettingsByVersion.entrySet()) {
                String smvId = entry.getKey();
                DaltetraAgentLogSettings logSettings = entry.getValue();
                // Only entries with a missing dataset name are skipped; entries that fail the full
                // completeness check in validation are still fetched if they name a dataset.
                if (logSettings == null || StringUtils.isBlank(logSettings.datasetFullName)) {
                    continue;
                }
                fetchVersionLogs(client, writer, cf, rf, state, smvId, logSettings);
            }
        }

        // The top-level timestamp is set once per run, after the last version completes.
        state.fetchedAt = OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        writeFetchState(state, infra.name, agent.id);
        return getFetchResult();
    }

    private void fetchVersionLogs(RemoteNodeClient client, MiraIndexedInteractionLogsWriter writer,
            StreamColumnFactory cf, StreamRowFactory rf,
            DSSLastFetchedState state, String smvId, DaltetraAgentLogSettings logSettings) throws Exception {
        // State is nested first by agent full name and then by version id, so two versions that
        // share an agent name share one saved model entry.
        SavedModelFetchState savedModelState = state.savedModels.computeIfAbsent(
                logSettings.agentFullName, ignored -> new SavedModelFetchState());
        VersionFetchState versionState = savedModelState.versions.computeIfAbsent(
                smvId, ignored -> new VersionFetchState());

        // When the version now points at a different source dataset, the mark is cleared so the
        // new dataset is read from the initial lookback window instead of from the old dataset's
        // last time.
        if (!StringUtils.equals(versionState.sourceDatasetFullName, logSettings.datasetFullName)) {
            versionState.lastFetchedLogTime = null;
            versionState.sourceDatasetFullName = logSettings.datasetFullName;
        }

        OffsetDateTime lastFetchedLogTime = MiraJSONUtils.parseStateTime(versionState.lastFetchedLogTime);
        // With no mark, reading starts at the initial lookback; for example, with 7 lookback days
        // the bound is the current UTC time minus 7 days.
        OffsetDateTime lowerBound = lastFetchedLogTime == null
                ? OffsetDateTime.now(ZoneOffset.UTC).minusDays(infra.getInitialLookbackDays()) : lastFetchedLogTime;
        // The mark starts at the lower bound, so a version with no newer rows keeps its previous
        // time, and a first run records the lookback start.
        OffsetDateTime maxFetchedLogTime = lowerBound;

        DatasetLocUtils.DatasetLoc sourceDatasetLoc = DatasetLocUtils.DatasetLoc.resolveFull(logSettings.datasetFullName).toDatasetLoc();
        SerializedDataset sourceDataset = getRemoteSourceDataset(client, sourceDatasetLoc);
        if (sourceDataset == null || sourceDataset.getSchema() == null) {
            throw new IllegalArgumentException("Missing source Daltetra agent logging dataset or schema");
        }

        List<String> sourceColumnNames = sourceDataset.getSchema().getColumns().stream()
                .map(SchemaColumn::getName)
                .toList();
        // May be null when no interaction id column is found; `projectRow` then leaves the
        // interaction id empty.
        String interactionIdSourceColumnName = InteractionLoggingDatasetHelper.getInteractionIdColumnName(sourceColumnNames);
        // The column index is taken from the remote schema order, which is also the column order
        // requested for the stream.
        int logTimeColumnIndex = sourceColumnNames.indexOf(LLMInteractionLogColumn.LOG_TIME.key);
        if (logTimeColumnIndex < 0) {
            throw new IllegalArgumentException("Missing log_time column on source Daltetra agent logging dataset");
        }

        String filterExpression = buildVersionFilter(logSettings, lowerBound);
        String readSessionId = buildReadSessionId(smvId);
        // Set only once the remote stream has started, so the finish call is skipped when starting
        // the stream failed.
        boolean streamOpened = false;
        long rowsRead = 0L;
        long rowsForwardedToWriter = 0L;
        long streamStartedAtNanos = System.nanoTime();
        logger.infoV("Streaming Daltetra logs for log fetch for agent %s version %s from %s with filter [%s]",
                agent.id, smvId, logSettings.datasetFullName, filterExpression);
        try (InputStream inputStream = startRemoteDatasetStreaming(
                client, sourceDatasetLoc, sourceColumnNames, filterExpression, readSessionId)) {
            streamOpened = true;
            // Rows arrive tab-separated with RFC 4180 style quoting, and the parser refills
            // `rowBuffer` for each row.
            RFC4180CSVParser parser = new RFC4180CSVParser(
                    new InputStreamLineReader(inputStream, StandardCharsets.UTF_8), '\t');
            List<String> rowBuffer = new ArrayList<>();
            while (parser.next(rowBuffer)) {
                rowsRead++;
                // A row shorter than the schema gives a null log time instead of an index error.
                String rowLogTimeValue = logTimeColumnIndex < rowBuffer.size() ? rowBuffer.get(logTimeColumnIndex) : null;
                OffsetDateTime rowLogTime = MiraJSONUtils.parseStateTime(rowLogTimeValue);
                // Rows at or before the bound are dropped locally as well, and an equal time
                // counts as already fetched: with a 10:00 bound, a 10:00 row is skipped and a
                // 10:01 row is kept. Rows whose log time is missing or cannot be parsed are kept
                // but never move the mark.
                if (rowLogTime != null && !rowLogTime.isAfter(lowerBound)) {
                    continue;
                }

                Row row = projectRow(rowBuffer, cf, rf, sourceColumnNames, interactionIdSourceColumnName);
                // The forwarded count rises only when the writer reports that it accepted the row.
                if (writer.appendRow(row, extractInteractionUsage(row, cf))) {
                    rowsForwardedToWriter++;
                }
                // The mark follows the latest log time among the kept rows, whether or not the
                // writer accepted each one.
                if (rowLogTime != null && rowLogTime.isAfter(maxFetchedLogTime)) {
                    maxFetchedLogTime = rowLogTime;
                }
            }
        } finally {
            // The remote session is finished even when parsing or writing throws; an exception
            // from finishing then replaces any exception raised while reading.
            if (streamOpened) {
                logger.debugV("Finishing Daltetra log streaming session %s for agent %s version %s after reading %d rows and forwarding %d rows to the writer",
                        readSessionId, agent.id, smvId, rowsRead, rowsForwardedToWriter);
                finishRemoteDatasetStreaming(client, sourceDatasetLoc, readSessionId);
                logger.debugV("Finished Daltetra log streaming session %s for agent %s version %s",
                        readSessionId, agent.id, smvId);
            }
        }

        logger.debugV("Completed Daltetra log stream for agent %s version %s: rowsRead=%d, rowsForwardedToWriter=%d, durationMs=%d",
                agent.id, smvId, rowsRead, rowsForwardedToWriter,
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - streamStartedAtNanos));

        // Reached only after the stream has been read and finished without error, so a failed
        // version keeps its previous mark in memory.
        versionState.lastFetchedLogTime = maxFetchedLogTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        versionState.fetchedAt = OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        versionState.sourceDatasetFullName = logSettings.datasetFullName;
    }

    /**
     * Any failure is rewrapped with the infra and connection names by `remoteDaltetraNodeError`.
     */
    private SerializedDataset getRemoteSourceDataset(RemoteNodeClient client, DatasetLocUtils.DatasetLoc sourceDatasetLoc) throws IOException {
        try {
            return client.getDataset(sourceDatasetLoc);
        } catch (Exception e) {
            throw remoteDaltetraNodeError("reading metadata for", sourceDatasetLoc, e);
        }
    }

    private InputStream startRemoteDatasetStreaming(RemoteNodeClient client,
            DatasetLocUtils.DatasetLoc sourceDatasetLoc,
            List<String> sourceColumnNames,
            String filterExpression,
            String readSessionId) throws IOException {
        try {
            return client.streamDatasetData(sourceDatasetLoc, sourceColumnNames, filterExpression, readSessionId);
        } catch (Exception e) {
            throw remoteDaltetraNodeError("starting the stream for", sourceDatasetLoc, e);
        }
    }

    private void finishRemoteDatasetStreaming(RemoteNodeClient client,
            DatasetLocUtils.DatasetLoc sourceDatasetLoc,
            String readSessionId) throws IOException {
        try {
            client.finishDatasetStreaming(sourceDatasetLoc, readSessionId);
        } catch (Exception e) {
            throw remoteDaltetraNodeError("finalizing the stream for", sourceDatasetLoc, e);
        }
    }

    /**
     * Builds a message that separates an error reported by the remote node's API from a failure to
     * reach it, and uses the exception's simple class name when its message is blank. The original
     * exception is kept as the cause.
     */
    private IOException remoteDaltetraNodeError(String action, DatasetLocUtils.DatasetLoc sourceDatasetLoc, Exception cause) {
        String remoteNode = "remote Daltetra DSS node configured for infra '" + infra.name + "' through connection '" + infra.connectionName + "'";
        String context = cause instanceof APIError.APIErrorException
            ? "The " + remoteNode + " reported an error while "
            : "Failed to communicate with the " + remoteNode + " while ";
        return new IOException(context + action + " source log dataset '" + sourceDatasetLoc + "': "
            + StringUtils.defaultIfBlank(cause.getMessage(), cause.getClass().getSimpleName()), cause);
    }

    /**
     * The infra id and agent id come from this fetcher, not from the source row, and the source
     * agent id column is never read. The interaction id is read from the resolved column name, and
     * every other column is read from the source column with the same key. A column missing from
     * the source, or a row too short to hold it, gives null. Integer columns are parsed as longs
     * with blank values as null, and a non-numeric value throws and aborts the version.
     */
    private Row projectRow(List<String> rowBuffer, StreamColumnFactory cf, StreamRowFactory rf,
            List<String> sourceColumnNames, @Nullable String interactionIdSourceColumnName) {
        Row row = rf.row();
        row.put(cf.column(DamCommonColumn.INFRA_ID.key), infra.name);
        row.put(cf.column(LLMInteractionLogColumn.AGENT_ID.key), agent.id);

        for (LLMInteractionLogColumn column : LLMInteractionLogColumn.values()) {
            if (column == LLMInteractionLogColumn.AGENT_ID) {
                continue;
            }
            String sourceColumnName = column == LLMInteractionLogColumn.INTERACTION_ID ? interactionIdSourceColumnName : column.key;
            int sourceColumnIndex = sourceColumnName == null ? -1 : sourceColumnNames.indexOf(sourceColumnName);
            String value = sourceColumnIndex >= 0 && sourceColumnIndex < rowBuffer.size() ? rowBuffer.get(sourceColumnIndex) : null;
            if (column.type.isInteger()) {
                if (StringUtils.isBlank(value)) {
                    row.put(cf.column(column.key), null);
                } else {
                    row.put(cf.column(column.key), Long.parseLong(value));
                }
            } else {
                row.put(cf.column(column.key), value);
            }
        }
        return row;
    }

    /**
     * Builds a filter of the form agent_id == quoted name && agent_version == quoted version, plus
     * asDate(log_time) > asDate(quoted ISO bound) when a bound is given. Quoting goes through the
     * GREL helper so that quotes inside the names stay literal.
     */
    private static String buildVersionFilter(DaltetraAgentLogSettings logSettings, OffsetDateTime lowerBound) {
        StringBuilder filter = new StringBuilder()
                .append("agent_id == ")
                .append(FilterDescUtils.getGrelQuotedString(logSettings.agentFullName))
                .append(" && agent_version == ")
                .append(FilterDescUtils.getGrelQuotedString(logSettings.agentVersion));
        // `fetchVersionLogs` always passes a non-null bound, so this clause is present on every
        // call from that method.
        if (lowerBound != null) {
            filter.append(" && ")
                    .append("asDate(")
                    .append(LLMInteractionLogColumn.LOG_TIME.key)
                    .append(")")
                    .append(" > ")
                    .append("asDate(")
                    .append(FilterDescUtils.getGrelQuotedString(lowerBound.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)))
                    .append(")");
        }
        return filter.toString();
    }

    private String buildReadSessionId(String smvId) {
        // The nanosecond suffix keeps session ids distinct between runs for the same infra, agent
        // and version.
        return "mira-daltetra-log-fetch-" + infra.name + "-" + agent.id + "-" + smvId + "-" + System.nanoTime();
    }

    @Override
    public void validateConfiguration() {
        // Requires at least one version entry with complete settings, which is checked through the
        // agent's own test.
        if (!this.agent.hasFetchableLogSettings()) {
            throw new IllegalArgumentException("No Daltetra logging settings are available for agent " + KnownAgent.describeAgent(this.agent)
                    + ". Check logging on the remote DSS node and rescan the infrastructure.");
        }
        if (StringUtils.isBlank(this.agent.targetDatasetId)) {
            throw new IllegalArgumentException("Missing target dataset for Daltetra agent " + KnownAgent.describeAgent(this.agent) + ".");
        }
    }

    /**
     * Persisted fetch state for one agent, holding one map level per agent full name, then one
     * entry per version.
     */
    public static class DSSLastFetchedState extends LogFetchState {
        public static final String TYPE = "daltetra";

        public Map<String, SavedModelFetchState> savedModels = new LinkedHashMap<>();

        public String fetchedAt;
    }

    public static class SavedModelFetchState {
        public Map<String, VersionFetchState> versions = new LinkedHashMap<>();
    }

    /**
     * Both times are stored as ISO offset strings; the log time is the latest row time read back
     * as the next run's lower bound.
     */
    public static class VersionFetchState {
        public String sourceDatasetFullName;
        public String lastFetchedLogTime;
        public String fetchedAt;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.daltetra.logfetcher");
}
