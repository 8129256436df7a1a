/*
 * Fetches the conversation transcripts of one Copilot Studio bot from Dataverse, splits each
 * transcript into interactions and writes one row per interaction into the agent's target dataset.
 * fetchAndWrite first resolves the connection and dataset inside a read transaction, then reads
 * the stored CopilotLastFetchedState to pick either a time lower bound (first run) or a
 * version-number stop point (later runs). extractInteractions parses each record's content and
 * hands it to the shared extractor. The new state is written only after the client and writer have
 * closed, so an exception during listing or writing leaves the previous state in place. Stopping
 * at the first already-seen version and storing the first kept version both depend on the listing
 * returning higher version numbers before lower ones.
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
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.DamDatasetFetchResult;
import com.daltetra.dip.mira.MiraIndexedInteractionLogsWriter;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.LogFetchState;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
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
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class MicrosoftCopilotStudioExecutionsLogFetcher extends BaseInteractionLogHandler {

    /**
     * Copilot-specific columns added to the DAM schema, each a column key plus its type;
     * fetchAndWrite fills all five on every row it builds.
     */
    public static enum MicrosoftCopilotStudioDamColumn {
        ODATA_VERSION_NUMBER("copilot_studio_dataverse_record_version_number", Type.STRING),
        RECORD_CREATED_ON("copilot_studio_dataverse_record_created_on", Type.STRING),
        RECORD_MODIFIED_ON("copilot_studio_dataverse_record_modified_on", Type.STRING),
        RAW_DATAVERSE_RECORD("copilot_studio_dataverse_record_raw", Type.STRING),
        MESSAGES_JSON("copilot_studio_dataverse_record_messages", Type.STRING);

        public final Type type;
        public final String key;

        private MicrosoftCopilotStudioDamColumn(String key, Type type) {
            this.key = key;
            this.type = type;
        }
    }

    /**
     * One extractor instance is reused for every transcript of every fetch done by this handler.
     */
    private final MicrosoftCopilotStudioMessagesAndTraceExtractor messagesAndTraceExtractor =
            new MicrosoftCopilotStudioMessagesAndTraceExtractor();

    private final AuthCtx authCtx;
    private final MicrosoftCopilotStudioMiraInfra infra;
    private final MicrosoftCopilotStudioKnownAgent agent;

    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private TransactionService transactionService;

    public MicrosoftCopilotStudioExecutionsLogFetcher(AuthCtx authCtx,
            MicrosoftCopilotStudioMiraInfra infra,
            MicrosoftCopilotStudioKnownAgent agent) {
        this.authCtx = authCtx;
        this.infra = infra;
        this.agent = agent;
        // Must stay last: it injects connectionsDAO, datasetsDAO and transactionService, which
        // fetchAndWrite uses immediately.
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
     * Usage for the rows this handler writes is passed explicitly to appendRow in fetchAndWrite,
     * carrying each interaction's platform usages, so this path reports nothing.
     */
    @Override
    public MiraInteractionUsage extractInteractionUsage(Row row, StreamColumnFactory columnFactory) {
        return MiraInteractionUsage.empty();
    }

    @Override
    public DamDatasetFetchResult fetchAndWrite() throws Exception {
        logger.info("Start fetching Microsoft Copilot Studio conversations for agent " + agent.id + " in infra " + infra.name);

        // Fails before any remote call or state read when the agent has no target dataset
        // configured.
        if (StringUtils.isBlank(agent.targetDatasetId)) {
            throw new IllegalArgumentException("Missing targetDatasetId on MicrosoftCopilotStudio agent " + KnownAgent.describeAgent(agent));
        }
        final MicrosoftCopilotStudioConnection connection;
        final SerializedDataset sd;
        // The read transaction covers only the connection and dataset lookups; the Dataverse
        // client and the writer run after it has closed.
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, MicrosoftCopilotStudioConnection.class);
            AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId);
            sd = datasetsDAO.getMandatoryUnsafe(loc);
        }
        Dataset dataset = Dataset.fromSerialized(sd);

        CopilotLastFetchedState state = readFetchState(infra.name, agent.id, CopilotLastFetchedState.class, CopilotLastFetchedState::new);
        // With no stored version, Long.MIN_VALUE makes the stop check below practically never
        // fire, so the first run is bounded only by time.
        long lastVersionNumber = state.lastVersionNumber == null ? Long.MIN_VALUE : state.lastVersionNumber;
        // Only the first fetch is bounded by the initial lookback; later fetches stop on the stored version number
        @Nullable OffsetDateTime firstFetchLowerBound = state.lastVersionNumber == null
                ? OffsetDateTime.now(ZoneOffset.UTC).minusDays(infra.getInitialLookbackDays())
                : null;
        // Low watermark choice: on a first run it is the lookback bound (for example 30 lookback
        // days gives now minus 30 days); on later runs it is the previous fetchedAt, falling back
        // to the lookback bound when fetchedAt is blank.
        recordLowWatermark((firstFetchLowerBound != null
                ? firstFetchLowerBound
                : (StringUtils.isNotBlank(state.fetchedAt)
                        ? OffsetDateTime.parse(state.fetchedAt)
                        : OffsetDateTime.now(ZoneOffset.UTC).minusDays(infra.getInitialLookbackDays()))).toInstant());
        // Version number of the first transcript kept in this run; it becomes the stored stop
        // point for the next run.
        Long firstNewVersionNumber = null;

        logger.info("Last fetched version number for agent " + agent.id + " is " + lastVersionNumber + " firstFetchLowerBound is " + firstFetchLowerBound);

        // The same column factory is handed to the writer, so the columns put into rows match the
        // writer's schema template.
        StreamColumnFactory cf = new StreamColumnFactory(getSchemaTemplate());
        StreamRowFactory rf = new StreamRowFactory();

        try (DataverseClient client = connection.getClient(
                authCtx,
                DeployerUtils.getUnifiedMonitoringConnectTimeout(),
                DeployerUtils.getUnifiedMonitoringSocketTimeout());
                MiraIndexedInteractionLogsWriter writer = buildMiraIndexedInteractionLogsWriter(authCtx,
                        dataset,
                        getSchemaTemplate(),
                        cf,
                        buildTargetDatasetWriterSourceId(infra.name, agent.id))
        ) {
            logger.infoV("Listing conversation transcripts for agent %s from timestamp %s", agent.botId, firstFetchLowerBound);
            // On later runs the lower bound is null, so the listing is not time-bounded and only
            // the version-number check ends the loop.
            final Iterator<JsonObject> transcripts = client.listConversationTranscripts(agent.botId, firstFetchLowerBound);
            while (transcripts.hasNext()) {
                final JsonObject transcript = transcripts.next();
                logger.info("Got a result: " + transcript);

                // Records without a version number never trigger the stop and never set
                // firstNewVersionNumber, but are still written.
                Long versionNumber = JsonUtils.getAsLongOrNull(transcript, "versionnumber");
                // Stop at the first record already covered by a previous fetch
                if (versionNumber != null && versionNumber <= lastVersionNumber) {
                    logger.info("Stopping fetching conversations for agent " + agent.id + " since we reached already fetched version number " + versionNumber);
                    break;
                }
                logger.info("Version number is " + versionNumber);

                // The row time is conversationstarttime, or createdon when that is blank.
                final String logTime = StringUtils.defaultIfBlank(
                        JsonUtils.getOrNullStr(transcript, "conversationstarttime"),
                        JsonUtils.getOrNullStr(transcript, "createdon"));
                final OffsetDateTime parsedLogTime = MiraJSONUtils.parseStateTime(logTime);
                // Only on the first run, records older than the lookback bound are skipped with
                // continue rather than break, so later records are still examined; records whose
                // time cannot be parsed are kept.
                if (firstFetchLowerBound != null && parsedLogTime != null && parsedLogTime.isBefore(firstFetchLowerBound)) {
                    continue;
                }
                recordLowWatermark(parsedLogTime == null ? null : parsedLogTime.toInstant());
                // Only the first kept record with a version sets this, even if later records carry
                // higher numbers.
                if (firstNewVersionNumber == null && versionNumber != null) {
                    firstNewVersionNumber = versionNumber;
                }

                final String rawDataverseRecord = JsonUtils.getOrNullStr(transcript, "content");
                final String conversationId = JsonUtils.getOrNullStr(transcript, "name");
                // Id fallback chain used as the synthetic interaction id prefix:
                // conversationtranscriptid, else name, else the SHA-256 hex of the content (of the
                // empty string when content is null).
                final String transcriptId = StringUtils.defaultIfBlank(
                        JsonUtils.getOrNullStr(transcript, "conversationtranscriptid"),
                        StringUtils.defaultIfBlank(conversationId, DigestUtils.sha256Hex(StringUtils.defaultString(rawDataverseRecord))));

                // A transcript with blank or unparseable content yields no rows here, though its
                // version number has already been captured above.
                final List<MicrosoftCopilotStudioMessagesAndTraceExtractor.InteractionExtractionResult> interactions =
                        extractInteractions(rawDataverseRecord, transcriptId);
                for (final MicrosoftCopilotStudioMessagesAndTraceExtractor.InteractionExtractionResult interaction : interactions) {
                    final Row row = rf.row();
                    // Missing interaction times fall back in turn: begin time to the transcript
                    // time, end time to the begin time; an interaction with neither gets both
                    // equal to conversationstarttime or createdon.
                    final String interactionBeginTime = StringUtils.defaultIfBlank(interaction.beginTime, logTime);
                    final String interactionEndTime = StringUtils.defaultIfBlank(interaction.endTime, interactionBeginTime);
                    final JsonObject unifiedTrace = interaction.unifiedTrace;
                    // Existing attributes are mutated in place when they are a JSON object;
                    // otherwise a new object replaces them, which is why it is re-added below
                    // before serialising.
                    final JsonObject traceAttributes = unifiedTrace.has("attributes") && unifiedTrace.get("attributes").isJsonObject()
                            ? unifiedTrace.getAsJsonObject("attributes")
                            : new JsonObject();
                    if (conversationId != null) {
                        traceAttributes.addProperty("conversationId", conversationId);
                    }
                    unifiedTrace.add("attributes", traceAttributes);
                    // Serialised after the conversationId is added, so the TRACE column and
                    // indexToolCalls see the same enriched trace.
                    final String unifiedTraceJson = JSON.json(unifiedTrace);

                    row.put(cf.column(DamCommonColumn.PLATFORM_NAME.key), infra.name);
                    row.put(cf.column(LLMInteractionLogColumn.AGENT_ID.key), agent.id);
                    row.put(cf.column(LLMInteractionLogColumn.AGENT_TYPE.key), "MICROSOFT_COPILOT_STUDIO");
                    row.put(cf.column(LLMInteractionLogColumn.CONVERSATION_ID.key), conversationId);
                    row.put(cf.column(LLMInteractionLogColumn.INTERACTION_ID.key), interaction.interactionId);
                    row.put(cf.column(LLMInteractionLogColumn.BEGIN_TIME.key), interactionBeginTime);
                    row.put(cf.column(LLMInteractionLogColumn.END_TIME.key), interactionEndTime);
                    // Duration is written only when the extractor computed it; otherwise the
                    // column is left unset for this row.
                    if (interaction.durationMs != null) {
                        row.put(cf.column(LLMInteractionLogColumn.DURATION.key), interaction.durationMs.longValue());
                    }
                    row.put(cf.column(LLMInteractionLogColumn.INPUT_MESSAGES.key), interaction.inputMessages);
                    row.put(cf.column(LLMInteractionLogColumn.RESPONSE.key), interaction.response);
                    row.put(cf.column(DamCommonColumn.ORIGINAL_TRACE.key), interaction.trace);
                    row.put(cf.column(DamCommonColumn.TRACE.key), unifiedTraceJson);
                    // Ingestion time is set to the interaction begin time, not to the time of this
                    // fetch.
                    row.put(cf.column(DamCommonColumn.TRACE_INGESTION_TIME.key), interactionBeginTime);
                    // Stored as text because every Copilot-specific column is declared as STRING.
                    row.put(cf.column(MicrosoftCopilotStudioDamColumn.ODATA_VERSION_NUMBER.key),
                            versionNumber == null ? null : String.valueOf(versionNumber));
                    row.put(cf.column(MicrosoftCopilotStudioDamColumn.RECORD_CREATED_ON.key), JsonUtils.getOrNullStr(transcript, "createdon"));
                    row.put(cf.column(MicrosoftCopilotStudioDamColumn.RECORD_MODIFIED_ON.key), JsonUtils.getOrNullStr(transcript, "modifiedon"));
                    row.put(cf.column(MicrosoftCopilotStudioDamColumn.RAW_DATAVERSE_RECORD.key), interaction.rawDataverseRecord);
                    row.put(cf.column(MicrosoftCopilotStudioDamColumn.MESSAGES_JSON.key), interaction.messages);

                    // Token usage is empty and only the interaction's platform usages are carried.
                    final boolean appended = writer.appendRow(
                            row,
                            new MiraInteractionUsage(
                                    MiraTokenUsage.empty(),
                                    List.of(),
                                    false,
                                    interaction.platformUsages,
                                    true));
                    // Tool calls are indexed only for rows the writer actually accepted.
                    if (appended) {
                        writer.indexToolCalls(unifiedTrace, infra.name, agent.id, interaction.interactionId);
                    }

                }
            }
        }
        // Reached only after both resources closed without error; any exception in the loop skips
        // the state update below.
        logger.info("Closed writer for dataset " + dataset.getName());

        // Keeps the old stop point when nothing new was kept; for example a stored 500 with listed
        // versions 520, 510, 500 writes the first two rows, stops at 500 and stores 520.
        if (firstNewVersionNumber != null) {
            state.lastVersionNumber = firstNewVersionNumber;
        }
        // Written in ISO offset form so the next run can read it back with OffsetDateTime.parse
        // for its low watermark.
        state.fetchedAt = OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        writeFetchState(state, infra.name, agent.id);
        logger.info("Written new state for agent " + agent.id + ": lastVersionNumber=" + state.lastVersionNumber + ", fetchedAt=" + state.fetchedAt);

        return getFetchResult();
    }

    /**
     * Returns an empty list for blank content, for content that parses to null, and for any
     * exception during parsing or extraction.
     */
    private List<MicrosoftCopilotStudioMessagesAndTraceExtractor.InteractionExtractionResult> extractInteractions(
            String rawDataverseRecord,
            String syntheticInteractionIdPrefix) {
        if (StringUtils.isBlank(rawDataverseRecord)) {
            return List.of();
        }
        try {
            final JsonObject parsedRawDataverseRecord = JSON.parse(rawDataverseRecord, JsonObject.class);
            if (parsedRawDataverseRecord == null) {
                return List.of();
            }
            return messagesAndTraceExtractor.extractInteractions(
                    parsedRawDataverseRecord,
                    StringUtils.defaultIfBlank(syntheticInteractionIdPrefix, "copilot"));
        } catch (Exception e) {
            // The failure is only logged so that one malformed record does not abort the whole
            // fetch.
            logger.warn("Failed to split Microsoft Copilot Studio Dataverse record into interactions", e);
            return List.of();
        }
    }

    /**
     * Persisted per infra name and agent id through readFetchState and writeFetchState;
     * lastVersionNumber stays null until a run keeps a versioned record, so until then each run
     * reuses the lookback bound.
     */
    public static class CopilotLastFetchedState extends LogFetchState {
        public static final String TYPE = "microsoft-copilot-studio";

        public Long lastVersionNumber;
        public String fetchedAt;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.mira.copilotstudio.fetcher");
}
