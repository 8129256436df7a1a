/*
 * Pulls conversation transcript records from Dataverse for one Copilot Studio bot, splits each
 * record into interactions and writes one row per interaction into the agent's target dataset in
 * batches bounded by row count and approximate byte size. fetchAndWrite resolves the connection
 * and dataset inside a read transaction, loads the persisted fetch state, lists transcripts and
 * stops at the first version number already covered by that state. It builds rows and hands them
 * to writeBatch. Only after every batch is written does it store the first new version number seen
 * and the fetch time, so the state written for the next run reflects only completed work.
 */
package com.daltetra.dip.mira.infras.microsoftcopilotstudio;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.MicrosoftCopilotStudioConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRow;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.DamDatasetFetchResult;
import com.daltetra.dip.mira.MiraIndexedInteractionLogsWriter;
import com.daltetra.dip.mira.MiraUnifiedTraceUtils;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.LogFetchState;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.mira.logging.DamInteractionLoggingDatasetHelper;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.mira.storage.MiraTokenUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.processors.typespecific.MiraJSONUtils;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class MicrosoftCopilotStudioExecutionsLogFetcher extends BaseInteractionLogHandler {
    /**
     * Columns specific to this platform, added beside the common interaction log columns; key is
     * the dataset column name, and every entry is typed STRING, so the numeric version number is
     * written with String.valueOf.
     */
    public enum MicrosoftCopilotStudioDamColumn {
        ODATA_VERSION_NUMBER("copilot_studio_dataverse_record_version_number", Type.STRING),
        RECORD_CREATED_ON("copilot_studio_dataverse_record_created_on", Type.STRING),
        RECORD_MODIFIED_ON("copilot_studio_dataverse_record_modified_on", Type.STRING),
        RAW_DATAVERSE_RECORD("copilot_studio_dataverse_record_raw", Type.STRING),
        MESSAGES_JSON("copilot_studio_dataverse_record_messages", Type.STRING);

        public final String key;
        public final Type type;

        MicrosoftCopilotStudioDamColumn(String key, Type type) {
            this.key = key;
            this.type = type;
        }
    }

    /**
     * Turns one parsed Dataverse transcript into a list of interactions; it is used only through
     * extractInteractions.
     */
    private final MicrosoftCopilotStudioMessagesAndTraceExtractor messagesAndTraceExtractor =
            new MicrosoftCopilotStudioMessagesAndTraceExtractor();
    private final AuthCtx authCtx;
    private final MicrosoftCopilotStudioMiraInfra infra;
    private final MicrosoftCopilotStudioKnownAgent agent;

    /**
     * These fields are injected by the autowire call in the constructor and stay null until it
     * runs.
     */
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private TransactionService transactionService;

    public MicrosoftCopilotStudioExecutionsLogFetcher(AuthCtx authCtx,
                                                      MicrosoftCopilotStudioMiraInfra infra,
                                                      MicrosoftCopilotStudioKnownAgent agent) {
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
    public AbstractMiraInfra.InteractionLogSchemaMode getSchemaMode() {
        return AbstractMiraInfra.InteractionLogSchemaMode.DAM_MICROSOFT_COPILOT_STUDIO;
    }

    /**
     * Returns nothing here; the real per-row usage, carrying the extractor's platform usages, is
     * built in fetchAndWrite and passed to the writer with each row.
     */
    @Override
    public MiraInteractionUsage extractInteractionUsage(Row row, StreamColumnFactory columnFactory) {
        return MiraInteractionUsage.empty();
    }

    @Override
    public DamDatasetFetchResult fetchAndWrite() throws Exception {
        logger.info("Start fetching Microsoft Copilot Studio conversations for agent " + agent.id + " in infra " + infra.name);
        // Fails before any state read or remote call when the agent has no target dataset.
        if (StringUtils.isBlank(agent.targetDatasetId)) {
            throw new IllegalArgumentException("Missing targetDatasetId on MicrosoftCopilotStudio agent " + KnownAgent.describeAgent(agent));
        }

        MicrosoftCopilotStudioConnection connection;
        SerializedDataset sd;
        // The transaction only covers the DAO lookups and is closed before any network traffic
        // starts.
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, MicrosoftCopilotStudioConnection.class);
            AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId);
            sd = datasetsDAO.getMandatoryUnsafe(loc);
        }
        Dataset dataset = Dataset.fromSerialized(sd);

        CopilotLastFetchedState state = readFetchState(infra.name, agent.id, CopilotLastFetchedState.class, CopilotLastFetchedState::new);
        // Long.MIN_VALUE stands for "nothing fetched yet": no real version number is at or below
        // it, so the stop check below never triggers on a first run.
        long lastVersionNumber = state.lastVersionNumber == null ? Long.MIN_VALUE : state.lastVersionNumber;
        // A time bound is applied only on the first run, when no version number is stored; for
        // example a 30-day lookback gives now minus 30 days. Later runs rely on the version number
        // stop instead and pass no bound.
        @Nullable Instant firstFetchLowerBound = state.lastVersionNumber == null ?
                Instant.now().minus(infra.getInitialLookbackDays(), ChronoUnit.DAYS) :
                null;
        // The initial low watermark is the first-run bound, otherwise the previous fetchedAt,
        // otherwise the lookback from now when the state has no time either; each kept
        // transcript's time is recorded afterwards.
        recordLowWatermark(firstFetchLowerBound != null ?
                firstFetchLowerBound :
                StringUtils.isNotBlank(state.fetchedAt) ?
                        MiraJSONUtils.parseStateTime(state.fetchedAt) :
                        Instant.now().minus(infra.getInitialLookbackDays(), ChronoUnit.DAYS)
        );
        // Stays null when no new transcript carries a version number, in which case the stored
        // version number is left as it was.
        Long firstNewVersionNumber = null;

        logger.info("Last fetched version number for agent " + agent.id + " is " + lastVersionNumber + " firstFetchLowerBound is " + firstFetchLowerBound);

        StreamColumnFactory cf = new StreamColumnFactory(getSchemaTemplate());
        StreamRowFactory rf = new StreamRowFactory();

        MiraInfraWithConnection.TimeoutSettings timeouts = infra.getResolvedTimeoutSettings();
        // Timeouts are configured in seconds and converted to milliseconds; the log-fetch timeout
        // is used here where the scanner uses its scan timeout. The client is closed when the loop
        // and final flush finish or fail.
        try (DataverseClient client = connection.getClient(authCtx,
                timeouts.connectTimeoutSeconds * 1000,
                timeouts.logFetchTimeoutSeconds * 1000,
                timeouts.connectionRequestTimeoutSeconds * 1000)) {
            logger.infoV("Listing conversation transcripts for agent %s from timestamp %s", agent.botId, firstFetchLowerBound);
            Iterator<JsonObject> transcripts = client.listConversationTranscripts(agent.botId,
                    firstFetchLowerBound == null ? null : firstFetchLowerBound.atOffset(ZoneOffset.UTC));
            List<InteractionLogRow> batchRows = new ArrayList<>();
            // Running size of the pending batch, reset together with the list on every flush.
            long batchBytes = 0L;

            while (transcripts.hasNext()) {
                JsonObject transcript = transcripts.next();
                logger.info("Got a result: " + transcript);

                // A transcript without a version number can neither stop the loop nor become the
                // new mark.
                Long versionNumber = JsonUtils.getAsLongOrNull(transcript, "versionnumber");
                // Break rather than skip: every transcript after this one is treated as already
                // fetched, including any that might have a higher version number.
                if (versionNumber != null && versionNumber <= lastVersionNumber) {
                    logger.info("Stopping fetching conversations for agent " + agent.id + " since we reached already fetched version number " + versionNumber);
                    break;
                }
                logger.info("Version number is " + versionNumber);

                // The conversation start time is preferred; the record creation time is the
                // fallback.
                String logTime = StringUtils.defaultIfBlank(
                        JsonUtils.getOrNullStr(transcript, "conversationstarttime"),
                        JsonUtils.getOrNullStr(transcript, "createdon")
                );
                Instant parsedLogTime = MiraJSONUtils.parseStateTime(logTime);
                // Only on a first run, transcripts older than the bound are skipped; one whose
                // time parses to null is kept.
                if (firstFetchLowerBound != null && parsedLogTime != null && parsedLogTime.isBefore(firstFetchLowerBound)) {
                    continue;
                }
                recordLowWatermark(parsedLogTime);

                // Set from the first transcript that passes the time filter, so skipped older
                // records never become the mark.
                if (firstNewVersionNumber == null && versionNumber != null) {
                    firstNewVersionNumber = versionNumber;
                }

                String rawDataverseRecord = JsonUtils.getOrNullStr(transcript, "content");
                String conversationId = JsonUtils.getOrNullStr(transcript, "name");
                // Fallback chain for the interaction id prefix: conversationtranscriptid, then
                // name, then the SHA-256 hex of the content, where null content hashes as the
                // empty string.
                String transcriptId = StringUtils.defaultIfBlank(
                        JsonUtils.getOrNullStr(transcript, "conversationtranscriptid"),
                        StringUtils.defaultIfBlank(conversationId, DigestUtils.sha256Hex(StringUtils.defaultString(rawDataverseRecord)))
                );
                List<MicrosoftCopilotStudioMessagesAndTraceExtractor.InteractionExtractionResult> interactions =
                        extractInteractions(rawDataverseRecord, transcriptId);
                // Blank or unparseable content yields no interactions and thus no rows, but the
                // transcript still counts for the version mark above.
                for (MicrosoftCopilotStudioMessagesAndTraceExtractor.InteractionExtractionResult interaction : interactions) {
                    Row row = rf.row();
                    // Interaction times fall back to the transcript time, and the end time falls
                    // back to the begin time.
                    String interactionBeginTime = StringUtils.defaultIfBlank(interaction.beginTime, logTime);
                    String interactionEndTime = StringUtils.defaultIfBlank(interaction.endTime, interactionBeginTime);
                    JsonObject unifiedTrace = interaction.unifiedTrace;
                    // Existing attributes are reused when they are a JSON object and otherwise
                    // replaced by a new one; the trace object itself is modified before it is
                    // serialized.
                    JsonObject traceAttributes = unifiedTrace.has("attributes") && unifiedTrace.get("attributes").isJsonObject() ?
                            unifiedTrace.getAsJsonObject("attributes") : new JsonObject();
                    if (conversationId != null) {
                        traceAttributes.addProperty("conversationId", conversationId);
                    }
                    unifiedTrace.add("attributes", traceAttributes);
                    String unifiedTraceJson = JSON.json(unifiedTrace);

                    row.put(cf.column(DamCommonColumn.PLATFORM_NAME.key), infra.name);
                    row.put(cf.column(LLMInteractionLogColumn.AGENT_ID.key), agent.id);
                    row.put(cf.column(LLMInteractionLogColumn.AGENT_TYPE.key), "MICROSOFT_COPILOT_STUDIO");
                    row.put(cf.column(LLMInteractionLogColumn.CONVERSATION_ID.key), conversationId);
                    row.put(cf.column(LLMInteractionLogColumn.INTERACTION_ID.key), interaction.interactionId);
                    row.put(cf.column(LLMInteractionLogColumn.BEGIN_TIME.key), interactionBeginTime);
                    row.put(cf.column(LLMInteractionLogColumn.END_TIME.key), interactionEndTime);
                    if (interaction.durationMs != null) {
                        row.put(cf.column(LLMInteractionLogColumn.DURATION.key), (long) interaction.durationMs);
                    }
                    row.put(cf.column(LLMInteractionLogColumn.INPUT_MESSAGES.key), interaction.inputMessages);
                    row.put(cf.column(LLMInteractionLogColumn.RESPONSE.key), interaction.response);
                    row.put(cf.column(DamCommonColumn.ORIGINAL_TRACE.key), interaction.trace);
                    row.put(cf.column(DamCommonColumn.TRACE.key), unifiedTraceJson);
                    // Ingestion time is the interaction begin time, not the time this fetch runs.
                    row.put(cf.column(DamCommonColumn.TRACE_INGESTION_TIME.key), interactionBeginTime);
                    row.put(cf.column(MicrosoftCopilotStudioDamColumn.ODATA_VERSION_NUMBER.key),
                            versionNumber == null ? null : String.valueOf(versionNumber));
                    row.put(cf.column(MicrosoftCopilotStudioDamColumn.RECORD_CREATED_ON.key),
                            JsonUtils.getOrNullStr(transcript, "createdon"));
                    row.put(cf.column(MicrosoftCopilotStudioDamColumn.RECORD_MODIFIED_ON.key),
                            JsonUtils.getOrNullStr(transcript, "modifiedon"));
                    row.put(cf.column(MicrosoftCopilotStudioDamColumn.RAW_DATAVERSE_RECORD.key),
                            interaction.rawDataverseRecord);
                    row.put(cf.column(MicrosoftCopilotStudioDamColumn.MESSAGES_JSON.key),
                            interaction.messages);

                    // The cast holds because rows come from StreamRowFactory.
                    long rowBytes = ((StreamRow) row).getApproximateMemoryUsage();
                    // Flushes before adding when the row would push the batch past the byte limit.
                    // The non-empty check means an oversized row still goes into a batch: with a
                    // limit of 1000, 700 pending and a 400-byte row, the batch is flushed and the
                    // row starts a new one; a 1200-byte row is added alone and flushed by the
                    // check below.
                    if (!batchRows.isEmpty() && rowBytes > maxBatchBytes - batchBytes) {
                        writeBatch(dataset, cf, batchRows);
                        batchRows.clear();
                        batchBytes = 0L;
                    }
                    // Token usage is empty here; only the extractor's platform usages are passed
                    // along with the row.
                    batchRows.add(new InteractionLogRow(
                            row,
                            new MiraInteractionUsage(
                                    MiraTokenUsage.empty(),
                                    List.of(),
                                    false,
                                    interaction.platformUsages,
                                    true
                            )
                    ));
                    batchBytes += rowBytes;
                    if (batchRows.size() >= maxBatchRows || batchBytes >= maxBatchBytes) {
                        writeBatch(dataset, cf, batchRows);
                        batchRows.clear();
                        batchBytes = 0L;
                    }
                }
            }

            // Writes whatever is left over; writeBatch returns at once when nothing is pending.
            writeBatch(dataset, cf, batchRows);
        }
        logger.info("Closed writer for dataset " + dataset.getName());

        // Reached only if every batch was written; an exception before this point leaves the
        // stored state unchanged, so the next run lists the same transcripts again.
        if (firstNewVersionNumber != null) {
            state.lastVersionNumber = firstNewVersionNumber;
        }
        // fetchedAt advances on every completed run, even when no new transcript was found.
        state.fetchedAt = DKUDateUtils.toIsoInstant(Instant.now());
        writeFetchState(state, infra.name, agent.id);
        logger.info("Written new state for agent " + agent.id + ": lastVersionNumber=" + state.lastVersionNumber + ", fetchedAt=" + state.fetchedAt);

        return getFetchResult();
    }

    /**
     * Keeps each built row with its usage until its batch is written.
     */
    private record InteractionLogRow(Row row, MiraInteractionUsage usage) {}

    /**
     * Opens a new indexed writer for each batch and closes it when the batch is done. Tool calls
     * are indexed only for rows the writer reports as appended, reading the unified trace and
     * interaction id back from the row's own columns.
     */
    private void writeBatch(
            Dataset dataset,
            StreamColumnFactory cf,
            List<InteractionLogRow> batchRows
    ) throws Exception {
        if (batchRows.isEmpty()) {
            return;
        }
        try (MiraIndexedInteractionLogsWriter writer = buildMiraIndexedInteractionLogsWriter(
                authCtx,
                dataset,
                getSchemaTemplate(),
                cf,
                buildTargetDatasetWriterSourceId(infra.name, agent.id)
        )) {
            for (InteractionLogRow interaction : batchRows) {
                Row row = interaction.row();
                if (writer.appendRow(row, interaction.usage())) {
                    JsonObject unifiedTrace = MiraUnifiedTraceUtils.parseRootObject(row.get(cf.column(DamCommonColumn.TRACE.key)));
                    String interactionId = row.get(cf.column(LLMInteractionLogColumn.INTERACTION_ID.key));
                    writer.indexToolCalls(unifiedTrace, infra.name, agent.id, interactionId);
                }
            }
        }
    }

    /**
     * Returns an empty list for blank content, content that parses to null, or any exception
     * during parsing or extraction, logging a warning in the exception case, so one bad record
     * does not stop the fetch.
     */
    private List<MicrosoftCopilotStudioMessagesAndTraceExtractor.InteractionExtractionResult> extractInteractions(
            String rawDataverseRecord,
            String syntheticInteractionIdPrefix
    ) {
        if (StringUtils.isBlank(rawDataverseRecord)) {
            return List.of();
        }
        try {
            JsonObject parsedRawDataverseRecord = (JsonObject) JSON.parse(rawDataverseRecord, JsonObject.class);
            if (parsedRawDataverseRecord == null) {
                return List.of();
            }
            return messagesAndTraceExtractor.extractInteractions(
                    parsedRawDataverseRecord,
                    StringUtils.defaultIfBlank(syntheticInteractionIdPrefix, "copilot")
            );
        } catch (Exception e) {
            logger.warn("Failed to split Microsoft Copilot Studio Dataverse record into interactions", e);
            return List.of();
        }
    }

    /**
     * Persisted fetch state for one infra and agent pair; a null lastVersionNumber means no
     * version has been stored yet and triggers the first-run time bound.
     */
    public static class CopilotLastFetchedState extends LogFetchState {
        public static final String TYPE = "microsoft-copilot-studio";
        public Long lastVersionNumber;
        public String fetchedAt;
    }

    /**
     * Shared logger for all fetcher instances.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.mira.copilotstudio.fetcher");
}
