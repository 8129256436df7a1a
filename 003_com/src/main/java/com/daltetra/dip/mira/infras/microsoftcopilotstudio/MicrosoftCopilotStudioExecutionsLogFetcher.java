/*
 * Fetches conversation transcripts for one Copilot Studio agent from Dataverse and writes one row
 * per extracted interaction into the agent's target dataset, resuming from a stored version
 * number. fetchAndWrite reads the connection and dataset inside a read transaction, loads the
 * fetch state, then opens a Dataverse client and a dataset writer. It walks transcripts newest
 * version first, stops at the first version not above the stored one, and splits each transcript's
 * content JSON into interactions with the extractor. Each interaction becomes a row, plus
 * tool-call rows when the writer accepts the row. After both resources close, it saves the highest
 * new version and the fetch time.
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
import com.daltetra.dip.mira.datamodel.LogFetchState;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.infras.FetcherToolUtils;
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

public class MicrosoftCopilotStudioExecutionsLogFetcher extends BaseLogFetcher {
    /**
     * Extra columns for this source. Their keys are looked up through the column factory when rows
     * are filled, and each is typed STRING, so the version number is written as text.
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
     * Splits a parsed transcript into interactions with messages, traces and timing.
     */
    private final MicrosoftCopilotStudioMessagesAndTraceExtractor messagesAndTraceExtractor = new MicrosoftCopilotStudioMessagesAndTraceExtractor();
    private final AuthCtx authCtx;
    private final MicrosoftCopilotStudioMiraInfra infra;
    private final MicrosoftCopilotStudioKnownAgent agent;

    /**
     * These stay null until the autowire call at the end of the constructor, so nothing before
     * that call may use them.
     */
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private TransactionService transactionService;

    public MicrosoftCopilotStudioExecutionsLogFetcher(AuthCtx authCtx, MicrosoftCopilotStudioMiraInfra infra, MicrosoftCopilotStudioKnownAgent agent) {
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
        return AbstractMiraInfra.LogFetchSchemaMode.DAM_MICROSOFT_COPILOT_STUDIO;
    }

    @Override
    protected MiraInteractionUsage extractInteractionUsage(Row row, StreamColumnFactory columnFactory) {
        // Returns no usage from the row. fetchAndWrite instead builds a usage object per
        // interaction, with its platform usages, and passes it to appendRow.
        return MiraInteractionUsage.empty();
    }

    @Override
    public DamDatasetFetchResult fetchAndWrite() throws Exception {
        logger.info("Start fetching Microsoft Copilot Studio conversations for agent " + agent.id + " in infra " + infra.name);
        // Checked before any transaction or network call is opened.
        if (StringUtils.isBlank(agent.targetDatasetId)) {
            throw new IllegalArgumentException("Missing targetDatasetId on MicrosoftCopilotStudio agent " + agent.id);
        }

        final MicrosoftCopilotStudioConnection connection;
        final SerializedDataset sd;
        // The read transaction is closed before any HTTP traffic, so it is not held while pages
        // download.
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, MicrosoftCopilotStudioConnection.class);
            AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId);
            sd = datasetsDAO.getMandatoryUnsafe(loc);
        }
        Dataset dataset = Dataset.fromSerialized(sd);
        CopilotLastFetchedState state = readFetchState(infra.name, agent.id, CopilotLastFetchedState.class, CopilotLastFetchedState::new);
        // MIN_VALUE means that on a first run no real version number can trigger the stop
        // condition below.
        long lastVersionNumber = state.lastVersionNumber == null ? Long.MIN_VALUE : state.lastVersionNumber;
        // The lookback bound applies only on a first run. For example, a lookback of 30 gives now
        // minus 30 days in UTC. Later runs rely on the version stop instead.
        @Nullable OffsetDateTime firstFetchLowerBound = state.lastVersionNumber == null
                ? OffsetDateTime.now(ZoneOffset.UTC).minusDays(infra.getInitialLookbackDays())
                : null;
        // Because transcripts arrive in descending version order, the first version kept here is
        // the highest of this run.
        Long firstNewVersionNumber = null;
        logger.info("Last fetched version number for agent " + agent.id + " is " + lastVersionNumber + " firstFetchLowerBound is " + firstFetchLowerBound);

        StreamColumnFactory cf = new StreamColumnFactory(getSchemaTemplate());
        StreamRowFactory rf = new StreamRowFactory();
        // Resources close in reverse order, writer first, then client. The state is written only
        // after both close, so an exception from them leaves the stored version unchanged.
        try (DataverseClient client = connection.getClient(authCtx, DeployerUtils.getUnifiedMonitoringConnectTimeout(), DeployerUtils.getUnifiedMonitoringSocketTimeout());
                MiraIndexedInteractionLogsWriter writer = buildMiraIndexedInteractionLogsWriter(authCtx, dataset, getSchemaTemplate(), cf, buildTargetDatasetWriterSourceId(infra.name, agent.id))) {
            logger.infoV("Listing conversation transcripts for agent %s from timestamp %s", agent.botId, firstFetchLowerBound);

            Iterator<JsonObject> transcripts = client.listConversationTranscripts(agent.botId, firstFetchLowerBound);
            while (transcripts.hasNext()) {
                JsonObject transcript = transcripts.next();
                logger.info("Got a result: " + transcript);
                Long versionNumber = JsonUtils.getAsLongOrNull(transcript, "versionnumber");
                // Stops the whole scan, since every later record has a lower version. Example:
                // stored 500 and versions 520, 510, 500, 490 means 520 and 510 are written and the
                // scan stops at 500. A null version never stops the scan.
                if (versionNumber != null && versionNumber <= lastVersionNumber) {
                    logger.info("Stopping fetching conversations for agent " + agent.id + " since we reached already fetched version number " + versionNumber);
                    break;
                }

                logger.info("Version number is " + versionNumber);

                // Uses the same field fallback as the server-side filter: start time, else
                // creation time.
                String logTime = StringUtils.defaultIfBlank(JsonUtils.getOrNullStr(transcript, "conversationstarttime"),
                        JsonUtils.getOrNullStr(transcript, "createdon"));
                OffsetDateTime parsedLogTime = MiraJSONUtils.parseStateTime(logTime);

                // Re-checks the lookback bound on the client side. Skipped records do not set
                // firstNewVersionNumber, and a record whose time cannot be parsed is kept.
                if (firstFetchLowerBound != null && parsedLogTime != null && parsedLogTime.isBefore(firstFetchLowerBound)) {
                    continue;
                }

                // Set even when the transcript later yields no interactions, so the next run will
                // not fetch it again.
                if (firstNewVersionNumber == null && versionNumber != null) {
                    firstNewVersionNumber = versionNumber;
                }

                String rawDataverseRecord = JsonUtils.getOrNullStr(transcript, "content");
                String conversationId = JsonUtils.getOrNullStr(transcript, "name");
                // Id for synthetic interaction ids, taken in order from the transcript id, the
                // conversation name, then a SHA-256 of the content, with null content hashed as an
                // empty string.
                String transcriptId = StringUtils.defaultIfBlank(
                        JsonUtils.getOrNullStr(transcript, "conversationtranscriptid"),
                        StringUtils.defaultIfBlank(conversationId, DigestUtils.sha256Hex(StringUtils.defaultString(rawDataverseRecord)))
                );

                // An empty list is returned for blank or unparseable content, so such a transcript
                // writes no rows.
                for (MicrosoftCopilotStudioMessagesAndTraceExtractor.InteractionExtractionResult interaction : extractInteractions(rawDataverseRecord, transcriptId)) {
                    Row row = rf.row();
                    // Begin time falls back to the transcript time, and end time falls back to
                    // begin time.
                    String interactionBeginTime = StringUtils.defaultIfBlank(interaction.beginTime, logTime);
                    String interactionEndTime = StringUtils.defaultIfBlank(interaction.endTime, interactionBeginTime);

                    JsonObject unifiedTrace = interaction.unifiedTrace;
                    // The unified trace is changed in place. Its attributes object is reused or
                    // created, the conversation id is added, and it is attached again before
                    // serialization.
                    JsonObject traceAttributes = unifiedTrace.has("attributes") && unifiedTrace.get("attributes").isJsonObject()
                            ? unifiedTrace.getAsJsonObject("attributes")
                            : new JsonObject();
                    if (conversationId != null) {
                        traceAttributes.addProperty("conversationId", conversationId);
                    }
                    unifiedTrace.add("attributes", traceAttributes);
                    String unifiedTraceJson = JSON.json(unifiedTrace);

                    row.put(cf.column(DamCommonColumn.INFRA_ID.key), infra.name);
                    row.put(cf.column(LLMInteractionLogColumn.AGENT_ID.key), agent.id);
                    row.put(cf.column(LLMInteractionLogColumn.AGENT_TYPE.key), "MICROSOFT_COPILOT_STUDIO");
                    row.put(cf.column(LLMInteractionLogColumn.CONVERSATION_ID.key), conversationId);
                    row.put(cf.column(LLMInteractionLogColumn.INTERACTION_ID.key), interaction.interactionId);
                    row.put(cf.column(LLMInteractionLogColumn.BEGIN_TIME.key), interactionBeginTime);
                    row.put(cf.column(LLMInteractionLogColumn.END_TIME.key), interactionEndTime);
                    if (interaction.durationMs != null) {
                        // DURATION is written only when the extractor produced one.
                        row.put(cf.column(LLMInteractionLogColumn.DURATION.key), interaction.durationMs.longValue());
                    }
                    row.put(cf.column(LLMInteractionLogColumn.INPUT_MESSAGES.key), interaction.inputMessages);
                    row.put(cf.column(LLMInteractionLogColumn.RESPONSE.key), interaction.response);
                    row.put(cf.column(LLMInteractionLogColumn.TRAJECTORY.key), null);
                    row.put(cf.column(DamCommonColumn.TRACE.key), interaction.trace);
                    row.put(cf.column(DamCommonColumn.UNIFIED_TRACE.key), unifiedTraceJson);
                    row.put(cf.column(DamCommonColumn.LOG_TIME.key), interactionBeginTime);
                    row.put(cf.column(MicrosoftCopilotStudioDamColumn.ODATA_VERSION_NUMBER.key), versionNumber == null ? null : String.valueOf(versionNumber));
                    row.put(cf.column(MicrosoftCopilotStudioDamColumn.RECORD_CREATED_ON.key), JsonUtils.getOrNullStr(transcript, "createdon"));
                    row.put(cf.column(MicrosoftCopilotStudioDamColumn.RECORD_MODIFIED_ON.key), JsonUtils.getOrNullStr(transcript, "modifiedon"));
                    row.put(cf.column(MicrosoftCopilotStudioDamColumn.RAW_DATAVERSE_RECORD.key), interaction.rawDataverseRecord);
                    row.put(cf.column(MicrosoftCopilotStudioDamColumn.MESSAGES_JSON.key), interaction.messages);

                    // Token usage is empty and only platform usages are carried. Tool-call rows
                    // follow only when appendRow returns true for this row.
                    if (writer.appendRow(row, new MiraInteractionUsage(MiraTokenUsage.empty(), List.of(), false, interaction.platformUsages, true))) {
                        FetcherToolUtils.buildToolCallRows(unifiedTrace, infra.name, agent.id, interaction.interactionId)
                                .forEach(writer::appendToolCall);
                    }
                }
            }
        }
        logger.info("Closed writer for dataset " + dataset.getName());
        // When nothing new was kept, the old version is retained, so the next run stops at the
        // same place.
        if (firstNewVersionNumber != null) {
            state.lastVersionNumber = firstNewVersionNumber;
        }
        // fetchedAt is updated on every successful run, even one that wrote nothing.
        state.fetchedAt = OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        writeFetchState(state, infra.name, agent.id);
        logger.info("Written new state for agent " + agent.id + ": lastVersionNumber=" + state.lastVersionNumber + ", fetchedAt=" + state.fetchedAt);
        return getFetchResult();
    }

    /**
     * Any parse or extraction failure is logged and turned into an empty list, so one malformed
     * transcript does not abort the run. A blank prefix is replaced with "copilot".
     */
    private List<MicrosoftCopilotStudioMessagesAndTraceExtractor.InteractionExtractionResult> extractInteractions(@Nullable String rawDataverseRecord,
            String syntheticInteractionIdPrefix) {
        if (StringUtils.isBlank(rawDataverseRecord)) {
            return List.of();
        }
        try {
            JsonObject parsedRawDataverseRecord = JSON.parse(rawDataverseRecord, JsonObject.class);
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
     * A null lastVersionNumber means nothing has been recorded yet, which puts fetchAndWrite into
     * first-run lookback mode.
     */
    public static class CopilotLastFetchedState extends LogFetchState {
        public static final String TYPE = "microsoft-copilot-studio";
        public Long lastVersionNumber;
        public String fetchedAt;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.mira.copilotstudio.fetcher");
}
