/*
 * Pulls Copilot Studio conversation transcripts for one agent from Dataverse and appends each one
 * as a row to the agent's target dataset. A fetch state, keyed by infra name and agent id, records
 * how far earlier runs got. fetchAndWrite first reads the connection and dataset definition inside
 * a read transaction and loads that state. It then walks the client's transcript iterator, turning
 * each transcript into a row through the column and row factories and the indexed writer. When the
 * resources close, it stores the first new version number it saw and a UTC fetch time.
 * extractMessagesAndTrace turns each transcript's raw content into messages, response, trace and
 * duration.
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
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.logging.DamInteractionLoggingDatasetHelper;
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

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Inherits readFetchState, writeFetchState, the writer builders and getFetchResult from
 * BaseLogFetcher.
 */
public class MicrosoftCopilotStudioConversationsActiveFetcher extends BaseLogFetcher {
    /**
     * One extractor per fetcher, shared by every transcript that extractMessagesAndTrace handles.
     */
    private final MicrosoftCopilotStudioMessagesAndTraceExtractor messagesAndTraceExtractor = new MicrosoftCopilotStudioMessagesAndTraceExtractor();

    /**
     * Source-specific columns written next to the common interaction-log columns; each key has the
     * copistud_ prefix and every type is STRING, so the version number is stored as text.
     */
    public enum MicrosoftCopilotStudioDamColumn {
        ODATA_VERSION_NUMBER("copistud_odata_version_number", Type.STRING),
        RECORD_CREATED_ON("copistud_record_created_on", Type.STRING),
        RECORD_MODIFIED_ON("copistud_record_modified_on", Type.STRING),
        RAW_DATAVERSE_RECORD("copistud_raw_dataverse_record", Type.STRING),
        RAW_ODATA_DATA("copistud_raw_odata_data", Type.STRING),
        MESSAGES_JSON("copistud_messages_json", Type.STRING);

        public final String key;
        public final Type type;

        MicrosoftCopilotStudioDamColumn(String key, Type type) {
            this.key = key;
            this.type = type;
        }
    }

    private final AuthCtx authCtx;
    private final MicrosoftCopilotStudioMiraInfra infra;
    private final MicrosoftCopilotStudioKnownAgent agent;

    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private TransactionService transactionService;

    /**
     * The DAO and service fields stay null until the autowire call at the end, so no method that
     * uses them may run before the constructor finishes.
     */
    public MicrosoftCopilotStudioConversationsActiveFetcher(AuthCtx authCtx, MicrosoftCopilotStudioMiraInfra infra, MicrosoftCopilotStudioKnownAgent agent) {
        this.authCtx = authCtx;
        this.infra = infra;
        this.agent = agent;
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public Schema getSchemaTemplate() {
        // The same template feeds the column factory and the writer, so every cf.column(key)
        // lookup below must match a column this schema mode defines.
        return DamInteractionLoggingDatasetHelper.getExpectedSchemaTemplate(getSchemaMode());
    }

    @Override
    public AbstractMiraInfra.LogFetchSchemaMode getSchemaMode() {
        return AbstractMiraInfra.LogFetchSchemaMode.DAM_MICROSOFT_COPILOT_STUDIO;
    }

    @Override
    public DamDatasetFetchResult fetchAndWrite() throws Exception {
        logger.info("Start fetching Microsoft Copilot Studio conversations for agent " + agent.id + " in infra " + infra.name);
        // Fails before any transaction or network client is opened, because without a target
        // dataset there is nowhere to write.
        if (StringUtils.isBlank(agent.targetDatasetId)) {
            throw new IllegalArgumentException("Missing targetDatasetId on MicrosoftCopilotStudio agent " + agent.id);
        }

        final MicrosoftCopilotStudioConnection connection;
        final SerializedDataset sd;
        // The transaction only covers the two metadata reads and closes before the remote listing
        // starts.
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, MicrosoftCopilotStudioConnection.class);
            AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId);
            sd = datasetsDAO.getMandatoryUnsafe(loc);
        }
        Dataset dataset = Dataset.fromSerialized(sd);

        CopilotLastFetchedState state = readFetchState(infra.name, agent.id, CopilotLastFetchedState.class, CopilotLastFetchedState::new);
        // On a first run Long.MIN_VALUE makes the stop check below pass for any version number
        // above that minimum.
        long lastVersionNumber = state.lastVersionNumber == null ? Long.MIN_VALUE : state.lastVersionNumber;
        // Set only on a first run: with a lookback of 7 days it is now minus 7 days in UTC. It is
        // passed to the client and also used to skip older transcripts. On later runs it is null,
        // and the stored version number is the only cutoff.
        final @Nullable OffsetDateTime firstFetchLowerBound = state.lastVersionNumber == null ? OffsetDateTime.now(ZoneOffset.UTC).minusDays(infra.getInitialLookbackDays()) : null;
        // Holds the version number of the first transcript that gets past both checks; it becomes
        // the next run's cutoff.
        Long firstNewVersionNumber = null;
        logger.info("Last fetched version number for agent " + agent.id + " is " + lastVersionNumber);

        StreamColumnFactory cf = new StreamColumnFactory(getSchemaTemplate());
        StreamRowFactory rf = new StreamRowFactory();

        // The state update below runs only if the loop and the closing of both resources complete
        // without an exception; otherwise the next run starts again from the old version number.
        try (
                final DataverseClient client = connection.getClient(
                        authCtx,
                        DeployerUtils.getUnifiedMonitoringConnectTimeout(),
                        DeployerUtils.getUnifiedMonitoringSocketTimeout()
                );
                final MiraIndexedInteractionLogsWriter writer = buildMiraIndexedInteractionLogsWriter(
                        authCtx, dataset, getSchemaTemplate(), cf, buildTargetDatasetWriterSourceId(infra.name, agent.id)
                )
        ) {
            logger.info("Listing conversation transcripts for agent " + agent.botId);
            Iterator<JsonObject> transcripts = client.listConversationTranscripts(agent.botId, firstFetchLowerBound);
            while (transcripts.hasNext()) {
                JsonObject transcript = transcripts.next();
                logger.info("Got a result: " + transcript);

                // A transcript with no versionnumber never stops the loop and is never stored as
                // the cutoff.
                Long versionNumber = JsonUtils.getAsLongOrNull(transcript, "versionnumber");
                // The first transcript at or below the stored version ends the loop, so no
                // transcript after it in the iterator is read.
                if (versionNumber != null && versionNumber <= lastVersionNumber) {
                    logger.info("Stopping fetching conversations for agent " + agent.id + " since we reached already fetched version number " + versionNumber);
                    break;
                }
                logger.info("Version number is " + versionNumber);

                // The start time is taken from conversationstarttime, or from createdon when that
                // is blank; the same string fills both BEGIN_TIME and LOG_TIME.
                String logTime = StringUtils.defaultIfBlank(JsonUtils.getOrNullStr(transcript, "conversationstarttime"), JsonUtils.getOrNullStr(transcript, "createdon"));
                OffsetDateTime parsedLogTime = MiraJSONUtils.parseStateTime(logTime);
                // A time that fails to parse (null) is never skipped. A skipped transcript does
                // not set firstNewVersionNumber, so it is not written and not recorded.
                if (firstFetchLowerBound != null && parsedLogTime != null && parsedLogTime.isBefore(firstFetchLowerBound)) {
                    continue;
                }

                if (firstNewVersionNumber == null && versionNumber != null) {
                    firstNewVersionNumber = versionNumber;
                }

                Row row = rf.row();
                String rawDataverseRecord = JsonUtils.getOrNullStr(transcript, "content");
                // A transcript with blank or unparsable content still yields a row; only the
                // extracted fields are null.
                MicrosoftCopilotStudioMessagesAndTraceExtractor.ExtractionResult extractionResult = extractMessagesAndTrace(rawDataverseRecord);

                row.put(cf.column(DamCommonColumn.INFRA_ID.key), infra.name);
                row.put(cf.column(LLMInteractionLogColumn.AGENT_ID.key), agent.id);
                row.put(cf.column(LLMInteractionLogColumn.AGENT_TYPE.key), "MICROSOFT_COPILOT_STUDIO");
                row.put(cf.column(LLMInteractionLogColumn.CONVERSATION_ID.key), JsonUtils.getOrNullStr(transcript, "name"));
                row.put(cf.column(LLMInteractionLogColumn.INTERACTION_ID.key), JsonUtils.getOrNullStr(transcript, "conversationtranscriptid"));
                row.put(cf.column(LLMInteractionLogColumn.BEGIN_TIME.key), logTime);
                // When no duration was extracted, the DURATION column is left unset rather than
                // given a placeholder.
                if (extractionResult.durationMs != null) {
                    row.put(cf.column(LLMInteractionLogColumn.DURATION.key), extractionResult.durationMs.longValue());
                }
                row.put(cf.column(LLMInteractionLogColumn.INPUT_MESSAGES.key), extractionResult.inputMessages);
                row.put(cf.column(LLMInteractionLogColumn.RESPONSE.key), extractionResult.response);
                // This source never fills a trajectory.
                row.put(cf.column(LLMInteractionLogColumn.TRAJECTORY.key), null);
                row.put(cf.column(DamCommonColumn.TRACE.key), extractionResult.trace);
                row.put(cf.column(DamCommonColumn.LOG_TIME.key), logTime);
                // The version number is converted to a string to match the STRING column type.
                row.put(cf.column(MicrosoftCopilotStudioDamColumn.ODATA_VERSION_NUMBER.key), versionNumber == null ? null : String.valueOf(versionNumber));
                row.put(cf.column(MicrosoftCopilotStudioDamColumn.RECORD_CREATED_ON.key), JsonUtils.getOrNullStr(transcript, "createdon"));
                row.put(cf.column(MicrosoftCopilotStudioDamColumn.RECORD_MODIFIED_ON.key), JsonUtils.getOrNullStr(transcript, "modifiedon"));
                row.put(cf.column(MicrosoftCopilotStudioDamColumn.RAW_DATAVERSE_RECORD.key), rawDataverseRecord);
                // The whole transcript record is serialized here, while RAW_DATAVERSE_RECORD keeps
                // only its content field.
                row.put(cf.column(MicrosoftCopilotStudioDamColumn.RAW_ODATA_DATA.key), JSON.json(transcript));
                row.put(cf.column(MicrosoftCopilotStudioDamColumn.MESSAGES_JSON.key), extractionResult.messages);

                writer.appendRow(row);
            }
        }
        logger.info("Closed writer for dataset " + dataset.getName());

        // If no new transcript was written, the old cutoff is kept but fetchedAt still advances.
        if (firstNewVersionNumber != null) {
            state.lastVersionNumber = firstNewVersionNumber;
        }
        // Stored as ISO-8601 with a UTC offset.
        state.fetchedAt = OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        // Persisted only after the writer has closed, so the stored cutoff never points past rows
        // that failed before the writer closed.
        writeFetchState(state, infra.name, agent.id);
        logger.info("Written new state for agent " + agent.id + ": lastVersionNumber=" + state.lastVersionNumber + ", fetchedAt=" + state.fetchedAt);

        return getFetchResult();
    }

    private MicrosoftCopilotStudioMessagesAndTraceExtractor.ExtractionResult extractMessagesAndTrace(String rawDataverseRecord) {
        // Blank content, a null parse result and any exception all give the same five-null result,
        // so the caller never has to handle a failure.
        if (StringUtils.isBlank(rawDataverseRecord)) {
            return new MicrosoftCopilotStudioMessagesAndTraceExtractor.ExtractionResult(null, null, null, null, null);
        }
        try {
            JsonObject parsedRawDataverseRecord = JSON.parse(rawDataverseRecord, JsonObject.class);
            if (parsedRawDataverseRecord == null) {
                return new MicrosoftCopilotStudioMessagesAndTraceExtractor.ExtractionResult(null, null, null, null, null);
            }
            return messagesAndTraceExtractor.extract(parsedRawDataverseRecord);
        } catch (Exception e) {
            logger.warn("Failed to extract messages and trace from Microsoft Copilot Studio Dataverse record", e);
            return new MicrosoftCopilotStudioMessagesAndTraceExtractor.ExtractionResult(null, null, null, null, null);
        }
    }

    /**
     * Persisted per infra and agent through readFetchState and writeFetchState; a null
     * lastVersionNumber means no run has stored a cutoff yet, and that triggers the lookback
     * window.
     */
    public static class CopilotLastFetchedState {
        public Long lastVersionNumber;
        public String fetchedAt;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.mira.copilotstudio.fetcher");
}
