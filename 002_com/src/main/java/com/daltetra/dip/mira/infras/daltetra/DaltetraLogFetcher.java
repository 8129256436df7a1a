/*
 * Incrementally copies agent interaction logs from logging datasets on a remote node into a local
 * target dataset. fetchAndWrite resolves the connection and target dataset, loads the persisted
 * fetch state and opens one remote client, then calls fetchVersionLogs for each saved model
 * version that has log settings. For each version, fetchVersionLogs streams tab-separated rows
 * newer than a lower bound and maps each onto the target schema with projectRow. It writes them in
 * batches capped by row count and approximate bytes. The newest log time seen per version becomes
 * that version's watermark in nested state objects, which are written back only after every
 * version has been processed.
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
import com.daltetra.dip.datalayer.streamimpl.StreamRow;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.input.formats.csv.RFC4180CSVParser;
import com.daltetra.dip.input.stream.InputStreamLineReader;
import com.daltetra.dip.llm.logging.InteractionLoggingDatasetHelper;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.DamDatasetFetchResult;
import com.daltetra.dip.mira.MiraIndexedInteractionLogsWriter;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.LogFetchState;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.mira.logging.DamInteractionLoggingDatasetHelper;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.nodeclients.RemoteNodeClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.processors.typespecific.MiraJSONUtils;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class DaltetraLogFetcher extends BaseInteractionLogHandler {

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.daltetra.logfetcher");

    private final AuthCtx authCtx;
    private final DaltetraDamInfra infra;
    private final DaltetraKnownAgent agent;

    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private TransactionService transactionService;

    public DaltetraLogFetcher(AuthCtx authCtx, DaltetraDamInfra infra, DaltetraKnownAgent agent) {
        this.authCtx = authCtx;
        this.infra = infra;
        this.agent = agent;
        // Field injection happens here, so connectionsDAO, datasetsDAO and transactionService stay
        // null until this call; nothing above it may use them.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public Schema getSchemaTemplate() {
        return DamInteractionLoggingDatasetHelper.getExpectedSchemaTemplate(getSchemaMode());
    }

    @Override
    public AbstractMiraInfra.InteractionLogSchemaMode getSchemaMode() {
        return AbstractMiraInfra.InteractionLogSchemaMode.DAM_DALTETRA;
    }

    @Override
    public MiraInteractionUsage extractInteractionUsage(Row row, StreamColumnFactory cf) {
        return DaltetraInteractionUsageExtractor.extract(row, cf);
    }

    @Override
    public DamDatasetFetchResult fetchAndWrite() throws Exception {
        validateConfiguration();

        RemoteDSSNodeConnection conn;
        Dataset targetDataset;
        try (Transaction t = transactionService.beginRead()) {
            conn = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, RemoteDSSNodeConnection.class);
            targetDataset = Dataset.fromSerialized(datasetsDAO.getMandatoryUnsafe(DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId)));
        }

        // The supplier gives a fresh empty state when nothing has been stored yet for this infra
        // and agent pair, so the first run has no watermarks.
        DSSLastFetchedState state = readFetchState(infra.name, agent.id, DSSLastFetchedState.class, DSSLastFetchedState::new);
        StreamColumnFactory cf = new StreamColumnFactory(getSchemaTemplate());
        StreamRowFactory rf = new StreamRowFactory();

        MiraInfraWithConnection.TimeoutSettings tos = infra.getResolvedTimeoutSettings();
        // The timeouts are configured in seconds and the client takes milliseconds, so a 30 second
        // connect timeout becomes 30000.
        try (RemoteNodeClient remoteNodeClient = conn.getClient(
                authCtx,
                tos.connectTimeoutSeconds.intValue() * 1000,
                tos.logFetchTimeoutSeconds.intValue() * 1000,
                tos.connectionRequestTimeoutSeconds.intValue() * 1000
                )) {
            logger.infoV("Running Daltetra log fetch for agent %s from infra %s across %d saved model versions", agent.id, infra.name, agent.agentLogSettingsByVersion.size());
            for (Map.Entry<String, DaltetraAgentLogSettings> e : agent.agentLogSettingsByVersion.entrySet()) {
                String smvId = e.getKey();
                DaltetraAgentLogSettings logSettings = e.getValue();
                // Versions with no settings or a blank source dataset name are skipped silently
                // instead of failing the whole fetch.
                if (logSettings == null || StringUtils.isBlank(logSettings.datasetFullName)) {
                    continue;
                }
                fetchVersionLogs(remoteNodeClient, targetDataset, cf, rf, state, smvId, logSettings);
            }
        }

        // This point is reached only if every version succeeded; an exception from any version
        // skips writeFetchState, so the next run starts again from the previously stored
        // watermarks.
        state.fetchedAt = DKUDateUtils.toIsoInstant(Instant.now());
        writeFetchState(state, infra.name, agent.id);
        return getFetchResult();
    }

    private void fetchVersionLogs(
            RemoteNodeClient remoteNodeClient,
            Dataset targetDataset,
            StreamColumnFactory cf,
            StreamRowFactory rf,
            DSSLastFetchedState state,
            String smvId,
            DaltetraAgentLogSettings logSettings
    ) throws Exception {
        // State is keyed first by the agent full name and then by saved model version id; both
        // levels are created on first use.
        SavedModelFetchState savedModelState = state.savedModels.computeIfAbsent(logSettings.agentFullName, ignored -> new SavedModelFetchState());
        VersionFetchState versionState = savedModelState.versions.computeIfAbsent(smvId, ignored -> new VersionFetchState());

        // A different source dataset invalidates the stored watermark
        if (!StringUtils.equals(versionState.sourceDatasetFullName, logSettings.datasetFullName)) {
            versionState.lastFetchedLogTime = null;
            versionState.sourceDatasetFullName = logSettings.datasetFullName;
        }

        Instant lastFetchedLogTime = MiraJSONUtils.parseStateTime(versionState.lastFetchedLogTime);
        // On a first fetch with a lookback of 7 days, the lower bound is now minus 7 days;
        // afterwards it is the stored watermark.
        Instant lowerBound = lastFetchedLogTime != null ? lastFetchedLogTime : Instant.now().minus(infra.getInitialLookbackDays(), ChronoUnit.DAYS);
        recordLowWatermark(lowerBound);

        // Starting at the lower bound keeps the watermark unchanged when no newer row arrives; on
        // a first fetch it becomes the lookback start.
        Instant maxFetchedLogTime = lowerBound;

        DatasetLocUtils.DatasetLoc sourceDatasetLoc = DatasetLocUtils.DatasetLoc.resolveFull(logSettings.datasetFullName).toDatasetLoc();
        SerializedDataset remoteDataset = getRemoteSourceDataset(remoteNodeClient, sourceDatasetLoc);
        if (remoteDataset == null || remoteDataset.getSchema() == null) {
            throw new IllegalArgumentException("Missing source Daltetra agent logging dataset or schema");
        }

        // The same column list is requested from the stream, so field positions in each parsed row
        // match the indexes in this list.
        List<String> sourceColumns = remoteDataset.getSchema().getColumns().stream()
                .map(SchemaColumn::getName)
                .toList();
        // May be null when no interaction id column is recognised; projectRow then leaves the
        // interaction id empty.
        String sourceInteractionIdColumn = InteractionLoggingDatasetHelper.getInteractionIdColumnName(sourceColumns);
        int logTimeIndex = sourceColumns.indexOf(LLMInteractionLogColumn.LOG_TIME.key);
        if (logTimeIndex < 0) {
            throw new IllegalArgumentException("Missing log_time column on source Daltetra agent logging dataset");
        }

        String filter = buildVersionFilter(logSettings, lowerBound);
        // The nanoTime suffix gives each run a distinct session id, even for the same infra, agent
        // and version.
        String sessionId = buildReadSessionId(smvId);
        // Guards the finally block so the remote session is finished only if starting the stream
        // succeeded.
        boolean streamOpened = false;
        long projectedCount = 0;
        long writtenCount = 0;
        long streamStartNanos = System.nanoTime();

        logger.infoV("Streaming Daltetra logs for log fetch for agent %s version %s from %s with filter [%s]",
                agent.id, smvId, logSettings.datasetFullName, filter);
        try (InputStream inputStream = startRemoteDatasetStreaming(remoteNodeClient, sourceDatasetLoc, sourceColumns, filter, sessionId)) {
            streamOpened = true;
            // The stream is read as UTF-8, tab-delimited, with RFC 4180 quoting rules.
            RFC4180CSVParser parser = new RFC4180CSVParser(new InputStreamLineReader(inputStream, StandardCharsets.UTF_8), '\t');
            // Reused for every record; the parser refills it on each call to next.
            List<String> rowFields = new ArrayList<>();
            Row pendingRow = null;
            boolean inputExhausted = false;
            List<Row> batch = new ArrayList<>();
            long batchBytes = 0;

            // The loop keeps running while input remains, a row is waiting for room, or a batch is
            // unflushed, so the last partial batch is always written.
            while (!inputExhausted || pendingRow != null || !batch.isEmpty()) {
                // A new record is read only when no row is waiting, so a row that did not fit is
                // never lost.
                if (pendingRow == null && !inputExhausted) {
                    if (!parser.next(rowFields)) {
                        inputExhausted = true;
                    } else {
                        projectedCount++;
                        // A record shorter than the log_time position yields null, which fails the
                        // check below if it parses to no time.
                        String rawLogTime = logTimeIndex < rowFields.size() ? rowFields.get(logTimeIndex) : null;
                        Instant rowLogTime = MiraJSONUtils.parseStateTime(rawLogTime);
                        if (rowLogTime == null) {
                            throw new IOException("Invalid " + LLMInteractionLogColumn.LOG_TIME.key
                                    + " in source Daltetra log dataset '" + logSettings.datasetFullName
                                    + "' for version '" + smvId + "' at row " + projectedCount
                                    + ": " + rawLogTime);
                        }
                        // Rows at or before the bound are dropped, so a row whose time equals the
                        // stored watermark is not written twice; this repeats the strict
                        // comparison in the remote filter.
                        if (!rowLogTime.isAfter(lowerBound)) {
                            continue;
                        }
                        pendingRow = projectRow(rowFields, cf, rf, sourceColumns, sourceInteractionIdColumn, infra.name, agent.id);
                        if (rowLogTime.isAfter(maxFetchedLogTime)) {
                            maxFetchedLogTime = rowLogTime;
                        }
                    }
                }

                // Add the pending row unless it would overflow a non-empty batch
                if (pendingRow != null) {
                    long rowBytes = ((StreamRow) pendingRow).getApproximateMemoryUsage();
                    // An empty batch always takes the row, so a row larger than maxBatchBytes is
                    // written alone. Example: with a limit of 1000, 900 bytes used and a 200 byte
                    // row, 200 > 100, so the row stays pending and forces a flush.
                    if (batch.isEmpty() || rowBytes <= maxBatchBytes - batchBytes) {
                        batch.add(pendingRow);
                        batchBytes += rowBytes;
                        pendingRow = null;
                    }
                }

                // Flush when the batch is full, a row did not fit, or input is exhausted
                if (!batch.isEmpty() && (pendingRow != null || batch.size() >= maxBatchRows || batchBytes >= maxBatchBytes || inputExhausted)) {
                    // Each batch opens and closes its own writer, so a batch is finished before
                    // the next record is read.
                    try (MiraIndexedInteractionLogsWriter dw = buildMiraIndexedInteractionLogsWriter(authCtx, targetDataset, getSchemaTemplate(), cf, buildTargetDatasetWriterSourceId(infra.name, agent.id))) {
                        for (Row batchRow : batch) {
                            // Only rows for which appendRow returns true are counted as forwarded.
                            if (dw.appendRow(batchRow, extractInteractionUsage(batchRow, cf))) {
                                writtenCount++;
                            }
                        }
                    }
                    batch.clear();
                    batchBytes = 0;
                }
            }
        } finally {
            // Runs on success and failure alike, so the remote session is closed even when parsing
            // or writing throws.
            if (streamOpened) {
                logger.debugV("Finishing Daltetra log streaming session %s for agent %s version %s after reading %d rows and forwarding %d rows to the writer",
                        sessionId, agent.id, smvId, projectedCount, writtenCount);
                finishRemoteDatasetStreaming(remoteNodeClient, sourceDatasetLoc, sessionId);
                logger.debugV("Finished Daltetra log streaming session %s for agent %s version %s", sessionId, agent.id, smvId);
            }
        }

        logger.debugV(
                "Completed Daltetra log stream for agent %s version %s: rowsRead=%d, rowsForwardedToWriter=%d, durationMs=%d",
                agent.id,
                smvId,
                projectedCount,
                writtenCount,
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - streamStartNanos)
        );

        // The watermark advances only after the whole stream has been read and written; a failure
        // earlier leaves the stored time as it was.
        versionState.lastFetchedLogTime = DKUDateUtils.toIsoInstant(maxFetchedLogTime);
        versionState.fetchedAt = DKUDateUtils.toIsoInstant(Instant.now());
        versionState.sourceDatasetFullName = logSettings.datasetFullName;
    }

    /**
     * Any failure fetching the remote dataset definition is rethrown as an IOException with
     * context about the infra and connection.
     */
    private SerializedDataset getRemoteSourceDataset(
            RemoteNodeClient remoteNodeClient,
            DatasetLocUtils.DatasetLoc sourceDatasetLoc
    ) throws IOException {
        try {
            return remoteNodeClient.getDataset(sourceDatasetLoc);
        } catch (Exception e) {
            throw remoteDaltetraNodeError("reading metadata for", sourceDatasetLoc, e);
        }
    }

    private InputStream startRemoteDatasetStreaming(
            RemoteNodeClient remoteNodeClient,
            DatasetLocUtils.DatasetLoc sourceDatasetLoc,
            List<String> sourceColumns,
            String filter,
            String sessionId
    ) throws IOException {
        try {
            return remoteNodeClient.streamDatasetData(sourceDatasetLoc, sourceColumns, filter, sessionId);
        } catch (Exception e) {
            throw remoteDaltetraNodeError("starting the stream for", sourceDatasetLoc, e);
        }
    }

    private void finishRemoteDatasetStreaming(
            RemoteNodeClient remoteNodeClient,
            DatasetLocUtils.DatasetLoc sourceDatasetLoc,
            String sessionId
    ) throws IOException {
        try {
            remoteNodeClient.finishDatasetStreaming(sourceDatasetLoc, sessionId);
        } catch (Exception e) {
            throw remoteDaltetraNodeError("finalizing the stream for", sourceDatasetLoc, e);
        }
    }

    /**
     * The wording depends on whether the cause is an API error reported by the remote node or some
     * other communication failure. A blank cause message is replaced by the exception's simple
     * class name, giving for example "...while reading metadata for source log dataset 'P.logs':
     * SocketTimeoutException".
     */
    private IOException remoteDaltetraNodeError(
            String action,
            DatasetLocUtils.DatasetLoc sourceDatasetLoc,
            Exception cause
    ) {
        String remoteNodeDescription = "remote Daltetra DSS node configured for infra '" + infra.name + "' through connection '" + infra.connectionName + "'";
        String message = (cause instanceof APIError.APIErrorException ? "The " + remoteNodeDescription + " reported an error while " : "Failed to communicate with the " + remoteNodeDescription + " while ")
                + action + " source log dataset '" + sourceDatasetLoc + "': "
                + StringUtils.defaultIfBlank(cause.getMessage(), cause.getClass().getSimpleName());
        return new IOException(message, cause);
    }

    /**
     * Builds one target row from one source record. The platform name and agent id come from the
     * local infra and agent, not from the source, and the trace is always null.
     */
    static Row projectRow(
            List<String> sourceRow,
            StreamColumnFactory cf,
            StreamRowFactory rf,
            List<String> sourceColumns,
            @Nullable String sourceInteractionIdColumn,
            String infraName,
            String agentId
    ) {
        Row row = rf.row();
        row.put(cf.column(DamCommonColumn.PLATFORM_NAME.key), infraName);
        row.put(cf.column(LLMInteractionLogColumn.AGENT_ID.key), agentId);
        row.put(cf.column(DamCommonColumn.TRACE.key), null);

        for (LLMInteractionLogColumn column : LLMInteractionLogColumn.values()) {
            // The agent id was already set from the local agent, so the source agent_id value is
            // not copied.
            if (column == LLMInteractionLogColumn.AGENT_ID) {
                continue;
            }

            // The source log time is stored as the trace ingestion time
            String sourceColumn = column == LLMInteractionLogColumn.INTERACTION_ID ? sourceInteractionIdColumn : column.key;
            String targetColumn = column == LLMInteractionLogColumn.LOG_TIME ? DamCommonColumn.TRACE_INGESTION_TIME.key : column.key;
            // A column missing from the source, or a record too short to reach it, yields null.
            int sourceIndex = sourceColumn != null ? sourceColumns.indexOf(sourceColumn) : -1;
            String value = sourceIndex >= 0 && sourceIndex < sourceRow.size() ? sourceRow.get(sourceIndex) : null;
            // Integer columns are parsed as long and blank values become null; a non-numeric value
            // throws NumberFormatException and stops the fetch.
            if (column.type.isInteger()) {
                if (StringUtils.isBlank(value)) {
                    row.put(cf.column(targetColumn), null);
                } else {
                    row.put(cf.column(targetColumn), Long.parseLong(value));
                }
            } else {
                row.put(cf.column(targetColumn), value);
            }
        }

        return row;
    }

    /**
     * Builds a filter in the remote expression language that matches the agent full name and
     * version as quoted strings, plus a strict time comparison. For a bound B it appends "&&
     * asDate(log_time) > asDate(<quoted ISO B>)".
     */
    private static String buildVersionFilter(DaltetraAgentLogSettings logSettings, Instant lowerBound) {
        StringBuilder sb = new StringBuilder();
        sb.append("agent_id == ").append(FilterDescUtils.getGrelQuotedString(logSettings.agentFullName));
        sb.append(" && agent_version == ").append(FilterDescUtils.getGrelQuotedString(logSettings.agentVersion));
        // fetchVersionLogs always passes a non-null bound, so the time clause is always present on
        // that path.
        if (lowerBound != null) {
            sb.append(" && ").append("asDate(").append(LLMInteractionLogColumn.LOG_TIME.key).append(")");
            sb.append(" > ").append("asDate(").append(FilterDescUtils.getGrelQuotedString(DKUDateUtils.toIsoInstant(lowerBound))).append(")");
        }
        return sb.toString();
    }

    private String buildReadSessionId(String smvId) {
        return "mira-daltetra-log-fetch-" + infra.name + "-" + agent.id + "-" + smvId + "-" + System.nanoTime();
    }

    @Override
    public void validateConfiguration() {
        if (!agent.hasFetchableLogSettings()) {
            throw new IllegalArgumentException("No Daltetra logging settings are available for agent " + KnownAgent.describeAgent(agent) + ". Check logging on the remote DSS node and rescan the infrastructure.");
        }
        if (StringUtils.isBlank(agent.targetDatasetId)) {
            throw new IllegalArgumentException("Missing target dataset for Daltetra agent " + KnownAgent.describeAgent(agent) + ".");
        }
    }

    /**
     * Root of the persisted fetch state, tagged with TYPE; linked maps keep models and versions in
     * insertion order when serialized.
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
     * Times are kept as ISO instant strings; sourceDatasetFullName lets a change of source dataset
     * reset lastFetchedLogTime.
     */
    public static class VersionFetchState {
        public String sourceDatasetFullName;
        public String lastFetchedLogTime;
        public String fetchedAt;
    }
}
