/*
 * Pulls interaction logs for one agent from a remote node and appends them to a local target
 * dataset. It keeps a per-version log-time watermark between runs so that each run picks up only
 * newer rows. fetchAndWrite validates the setup, resolves the connection and target dataset, and
 * loads the stored fetch state. It then opens one client and one writer that all versions share.
 * For each version, fetchVersionLogs streams the source dataset as tab-separated rows, filtered by
 * agent, version and time, maps each row with projectRow and advances the watermark. The state is
 * persisted only after every version has streamed, so an exception in any version leaves the
 * stored watermarks unchanged.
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
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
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
        // The fetcher is created with new, so its DAO and transaction fields are injected here.
        // They stay null until this call runs.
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
    public MiraInteractionUsage extractInteractionUsage(Row row, StreamColumnFactory streamColumnFactory) {
        return DaltetraInteractionUsageExtractor.extract(row, streamColumnFactory);
    }

    @Override
    public DamDatasetFetchResult fetchAndWrite() throws Exception {
        // Runs first, so missing log settings or a missing target fail before any lookup or remote
        // call.
        validateConfiguration();

        RemoteDSSNodeConnection remoteConnection;
        Dataset target;
        // The connection and target dataset are read inside a read transaction, which closes
        // before the long remote streaming starts.
        try (Transaction ignored = transactionService.beginRead()) {
            remoteConnection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, RemoteDSSNodeConnection.class);
            target = Dataset.fromSerialized(datasetsDAO.getMandatoryUnsafe(DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId)));
        }

        // The constructor reference gives readFetchState a way to build an empty state.
        DSSLastFetchedState state = readFetchState(infra.name, agent.id, DSSLastFetchedState.class, DSSLastFetchedState::new);
        // This column factory is shared by the writer, projectRow and usage extraction, so they
        // all use columns from the same schema template.
        StreamColumnFactory cf = new StreamColumnFactory(getSchemaTemplate());
        StreamRowFactory rf = new StreamRowFactory();

        // One client and one writer serve every version. try-with-resources closes both after the
        // loop, including when a version throws.
        try (RemoteNodeClient client = remoteConnection.getClient(authCtx, DeployerUtils.getUnifiedMonitoringConnectTimeout(), DeployerUtils.getUnifiedMonitoringSocketTimeout());
             MiraIndexedInteractionLogsWriter writer = buildMiraIndexedInteractionLogsWriter(
                     authCtx,
                     target,
                     getSchemaTemplate(),
                     cf,
                     buildTargetDatasetWriterSourceId(infra.name, agent.id))) {
            logger.infoV("Running Daltetra log fetch for agent %s from infra %s across %d saved model versions",
                    agent.id,
                    infra.name,
                    agent.agentLogSettingsByVersion.size());

            for (Map.Entry<String, DaltetraAgentLogSettings> entry : agent.agentLogSettingsByVersion.entrySet()) {
                String smvId = entry.getKey();
                DaltetraAgentLogSettings logSettings = entry.getValue();
                // Skips versions with no settings or no source dataset name. Their stored state is
                // not touched.
                if (logSettings == null || StringUtils.isBlank(logSettings.datasetFullName)) {
                    continue;
                }
                fetchVersionLogs(client, writer, cf, rf, state, smvId, logSettings);
            }
        }

        // Reached only when every version streamed without throwing.
        state.fetchedAt = OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        writeFetchState(state, infra.name, agent.id);
        return getFetchResult();
    }

    private void fetchVersionLogs(RemoteNodeClient client,
                                  MiraIndexedInteractionLogsWriter writer,
                                  StreamColumnFactory cf,
                                  StreamRowFactory rf,
                                  DSSLastFetchedState state,
                                  String smvId,
                                  DaltetraAgentLogSettings logSettings) throws Exception {
        // State is keyed first by the agent's full name, then by version id. Versions whose
        // settings share an agent name share one entry.
        SavedModelFetchState savedModelState = state.savedModels.computeIfAbsent(logSettings.agentFullName, ignored -> new SavedModelFetchState());
        VersionFetchState versionState = savedModelState.versions.computeIfAbsent(smvId, ignored -> new VersionFetchState());
        // A different source dataset means the stored watermark no longer applies
        if (!StringUtils.equals(versionState.sourceDatasetFullName, logSettings.datasetFullName)) {
            versionState.lastFetchedLogTime = null;
            versionState.sourceDatasetFullName = logSettings.datasetFullName;
        }

        // Null when no watermark is stored yet or it was just reset above.
        OffsetDateTime previousLastFetchedLogTime = MiraJSONUtils.parseStateTime(versionState.lastFetchedLogTime);
        // On the first fetch for a version, the lower bound is the initial lookback days
        // subtracted from the current UTC time. With a setting of 7, only the last 7 days are
        // read.
        OffsetDateTime effectiveLowerBound = previousLastFetchedLogTime != null
                ? previousLastFetchedLogTime
                : OffsetDateTime.now(ZoneOffset.UTC).minusDays(infra.getInitialLookbackDays());
        // Reported once per version, with that version's lower bound.
        recordLowWatermark(effectiveLowerBound.toInstant());

        // Starts at the lower bound, so the saved watermark never moves backwards, even when no
        // rows arrive.
        OffsetDateTime maxFetchedLogTime = effectiveLowerBound;
        DatasetLocUtils.DatasetLoc sourceDatasetLoc = DatasetLocUtils.DatasetLoc.resolveFull(logSettings.datasetFullName).toDatasetLoc();
        SerializedDataset sourceDataset = getRemoteSourceDataset(client, sourceDatasetLoc);
        // A missing dataset or schema stops the whole fetch, not just this version.
        if (sourceDataset == null || sourceDataset.getSchema() == null) {
            throw new IllegalArgumentException("Missing source Daltetra agent logging dataset or schema");
        }

        List<String> sourceColumnNames = sourceDataset.getSchema().getColumns().stream().map(SchemaColumn::getName).toList();
        String interactionIdSourceColumnName = InteractionLoggingDatasetHelper.getInteractionIdColumnName(sourceColumnNames);
        // The log_time column drives both the local skip check and the watermark. Without it, the
        // fetch fails instead of writing rows it cannot order.
        int logTimeColumnIndex = sourceColumnNames.indexOf(LLMInteractionLogColumn.LOG_TIME.key);
        if (logTimeColumnIndex < 0) {
            throw new IllegalArgumentException("Missing log_time column on source Daltetra agent logging dataset");
        }

        // The remote filter already restricts rows to those after the bound. The loop below
        // applies the same time test again on each row.
        String filterExpression = buildVersionFilter(logSettings, effectiveLowerBound);
        String readSessionId = buildReadSessionId(smvId);
        // Tracks whether the remote session started, so it is finished only when it exists.
        boolean streamOpened = false;
        long rowsReadFromSource = 0;
        long rowsForwardedToWriter = 0;
        long streamStartedAtNanos = System.nanoTime();
        logger.infoV("Streaming Daltetra logs for log fetch for agent %s version %s from %s with filter [%s]",
                agent.id,
                smvId,
                logSettings.datasetFullName,
                filterExpression);
        try (InputStream inputStream = startRemoteDatasetStreaming(client, sourceDatasetLoc, sourceColumnNames, filterExpression, readSessionId)) {
            streamOpened = true;
            // Parses the stream as tab-separated values under RFC 4180 quoting, filling rowBuffer
            // with one row's fields per call.
            RFC4180CSVParser parser = new RFC4180CSVParser(new InputStreamLineReader(inputStream, StandardCharsets.UTF_8), '\t');
            List<String> rowBuffer = new ArrayList<>();
            while (parser.next(rowBuffer)) {
                rowsReadFromSource++;
                // A row shorter than the log_time index yields a null log time.
                String logTimeString = logTimeColumnIndex < rowBuffer.size() ? rowBuffer.get(logTimeColumnIndex) : null;
                OffsetDateTime logTime = MiraJSONUtils.parseStateTime(logTimeString);
                // Skip rows already covered by the previous fetch
                if (logTime != null && !logTime.isAfter(effectiveLowerBound)) {
                    continue;
                }

                Row row = projectRow(rowBuffer, cf, rf, sourceColumnNames, interactionIdSourceColumnName, infra.name, agent.id);
                // appendRow returning false means the writer did not take the row. This counter
                // only feeds the log lines.
                if (writer.appendRow(row, extractInteractionUsage(row, cf))) {
                    rowsForwardedToWriter++;
                }
                // With kept rows at 10:01 and 10:05, the watermark ends at 10:05.
                if (logTime != null && logTime.isAfter(maxFetchedLogTime)) {
                    maxFetchedLogTime = logTime;
                }
            }
        } finally {
            // Finishing in finally closes the remote session even if parsing or writing throws. If
            // finishing also throws, that exception replaces the earlier one.
            if (streamOpened) {
                logger.debugV("Finishing Daltetra log streaming session %s for agent %s version %s after reading %d rows and forwarding %d rows to the writer",
                        readSessionId,
                        agent.id,
                        smvId,
                        rowsReadFromSource,
                        rowsForwardedToWriter);
                finishRemoteDatasetStreaming(client, sourceDatasetLoc, readSessionId);
                logger.debugV("Finished Daltetra log streaming session %s for agent %s version %s",
                        readSessionId,
                        agent.id,
                        smvId);
            }
        }
        long streamDurationMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - streamStartedAtNanos);
        logger.debugV("Completed Daltetra log stream for agent %s version %s: rowsRead=%d, rowsForwardedToWriter=%d, durationMs=%d",
                agent.id,
                smvId,
                rowsReadFromSource,
                rowsForwardedToWriter,
                streamDurationMs);

        // Updates the in-memory state only. fetchAndWrite persists it after all versions succeed.
        versionState.lastFetchedLogTime = maxFetchedLogTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        versionState.fetchedAt = OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        versionState.sourceDatasetFullName = logSettings.datasetFullName;
    }

    /**
     * Wraps any failure into an IOException that names the infra, connection and dataset.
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
     * An APIErrorException means the remote node answered with an error, so the message says it
     * reported one. Any other exception is described as a communication failure. When the cause
     * has no message, its simple class name is used instead.
     */
    private IOException remoteDaltetraNodeError(String operation, DatasetLocUtils.DatasetLoc sourceDatasetLoc, Exception cause) {
        String remoteNodeContext = "remote Daltetra DSS node configured for infra '" + infra.name + "' through connection '" + infra.connectionName + "'";
        String prefix = cause instanceof APIError.APIErrorException
                ? "The " + remoteNodeContext + " reported an error while "
                : "Failed to communicate with the " + remoteNodeContext + " while ";
        return new IOException(prefix + operation + " source log dataset '" + sourceDatasetLoc + "': "
                + StringUtils.defaultIfBlank(cause.getMessage(), cause.getClass().getSimpleName()), cause);
    }

    /**
     * Builds one target row from the source fields. It sets the platform name and the local agent
     * id, leaves the trace null, then copies every log column by name. The source agent id column
     * is ignored, so the local id always wins. The interaction id comes from the detected source
     * column, and is null when none was found. log_time is written into the trace ingestion time
     * column. Integer columns are parsed as Long, with blanks becoming null. A non-numeric value
     * throws NumberFormatException and ends the stream.
     */
    static Row projectRow(List<String> rowBuffer,
                          StreamColumnFactory cf,
                          StreamRowFactory rf,
                          List<String> sourceColumnNames,
                          @Nullable String interactionIdSourceColumnName,
                          String infraName,
                          String agentId) {
        Row row = rf.row();
        row.put(cf.column(DamCommonColumn.PLATFORM_NAME.key), infraName);
        row.put(cf.column(LLMInteractionLogColumn.AGENT_ID.key), agentId);
        row.put(cf.column(DamCommonColumn.TRACE.key), null);

        for (LLMInteractionLogColumn targetColumn : LLMInteractionLogColumn.values()) {
            if (targetColumn == LLMInteractionLogColumn.AGENT_ID) {
                continue;
            }
            String sourceColumnName = targetColumn == LLMInteractionLogColumn.INTERACTION_ID
                    ? interactionIdSourceColumnName
                    : targetColumn.key;
            String outputColumnKey = targetColumn == LLMInteractionLogColumn.LOG_TIME ? DamCommonColumn.TRACE_INGESTION_TIME.key : targetColumn.key;
            // A missing source column or a short row gives a null value.
            int sourceColumnIndex = sourceColumnName == null ? -1 : sourceColumnNames.indexOf(sourceColumnName);
            String value = sourceColumnIndex < 0 || sourceColumnIndex >= rowBuffer.size() ? null : rowBuffer.get(sourceColumnIndex);
            if (targetColumn.type.isInteger()) {
                row.put(cf.column(outputColumnKey), StringUtils.isBlank(value) ? null : Long.parseLong(value));
            } else {
                row.put(cf.column(outputColumnKey), value);
            }
        }
        return row;
    }

    /**
     * Produces a GREL expression that matches the agent name and version, adding a strict
     * later-than test on log_time when a time is given. Values are quoted with
     * getGrelQuotedString, so quotes inside a name cannot break the expression.
     */
    private static String buildVersionFilter(DaltetraAgentLogSettings logSettings, OffsetDateTime lastFetchedLogTime) {
        StringBuilder filter = new StringBuilder();
        filter.append("agent_id == ").append(FilterDescUtils.getGrelQuotedString(logSettings.agentFullName))
                .append(" && agent_version == ").append(FilterDescUtils.getGrelQuotedString(logSettings.agentVersion));
        if (lastFetchedLogTime != null) {
            filter.append(" && ")
                    .append("asDate(").append(LLMInteractionLogColumn.LOG_TIME.key).append(")")
                    .append(" > ")
                    .append("asDate(").append(FilterDescUtils.getGrelQuotedString(lastFetchedLogTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))).append(")");
        }
        return filter.toString();
    }

    /**
     * The nanoTime suffix keeps session ids distinct across repeated runs for the same version.
     */
    private String buildReadSessionId(String smvId) {
        return "mira-daltetra-log-fetch-" + infra.name + "-" + agent.id + "-" + smvId + "-" + System.nanoTime();
    }

    @Override
    public void validateConfiguration() {
        // Fails unless at least one version has an agent name, agent version and dataset name.
        if (!agent.hasFetchableLogSettings()) {
            throw new IllegalArgumentException("No Daltetra logging settings are available for agent " + KnownAgent.describeAgent(agent) + ". Check logging on the remote DSS node and rescan the infrastructure.");
        }
        if (StringUtils.isBlank(agent.targetDatasetId)) {
            throw new IllegalArgumentException("Missing target dataset for Daltetra agent " + KnownAgent.describeAgent(agent) + ".");
        }
    }

    /**
     * Persisted fetch state. Saved models are keyed by agent full name, then versions by version
     * id. Times are stored as ISO offset date-time strings in UTC.
     */
    public static class DSSLastFetchedState extends LogFetchState {
        public static final String TYPE = "daltetra";

        public Map<String, SavedModelFetchState> savedModels = new LinkedHashMap<>();
        public String fetchedAt;
    }

    public static class SavedModelFetchState {
        public Map<String, VersionFetchState> versions = new LinkedHashMap<>();
    }

    public static class VersionFetchState {
        /**
         * Remembers which source dataset the watermark belongs to. A change of dataset resets the
         * watermark.
         */
        public String sourceDatasetFullName;
        public String lastFetchedLogTime;
        public String fetchedAt;
    }
}
