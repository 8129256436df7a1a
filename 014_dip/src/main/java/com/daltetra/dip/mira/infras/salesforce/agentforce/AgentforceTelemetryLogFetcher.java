/*
 * Pulls Salesforce Agentforce Session Tracing telemetry for one agent, page by page, and writes
 * one DAM interaction-log row per user-facing interaction into the agent's target dataset. Each
 * run reads a stored checkpoint and turns it into a cursor for the telemetry client. For each page
 * of interactions it loads the matching sessions, participants, messages, steps, OTel traces and
 * metered generative AI usage, and joins them by session or interaction id.
 * AgentforceTurnProjector turns each joined interaction into a row, and the metered usage is
 * weighted into platform usage. Rows are appended through an indexed writer, and the checkpoint is
 * persisted only after the writer has closed.
 */
package com.daltetra.dip.mira.infras.salesforce.agentforce;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SalesforceConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.mira.DamDatasetFetchResult;
import com.daltetra.dip.mira.MiraIndexedInteractionLogsWriter;
import com.daltetra.dip.mira.MiraUnifiedTraceUtils;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.LogFetchState;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.infras.salesforce.agentforce.telemetry.AgentforceGenerativeAiUsage;
import com.daltetra.dip.mira.infras.salesforce.agentforce.telemetry.AgentforceSessionTracingTelemetryClient;
import com.daltetra.dip.mira.infras.salesforce.agentforce.telemetry.AgentforceTelemetryCursor;
import com.daltetra.dip.mira.infras.salesforce.agentforce.telemetry.AgentforceTelemetryInteraction;
import com.daltetra.dip.mira.infras.salesforce.agentforce.telemetry.AgentforceTelemetryMessage;
import com.daltetra.dip.mira.infras.salesforce.agentforce.telemetry.AgentforceTelemetrySession;
import com.daltetra.dip.mira.infras.salesforce.agentforce.telemetry.AgentforceTelemetrySessionParticipant;
import com.daltetra.dip.mira.infras.salesforce.agentforce.telemetry.AgentforceTelemetryStep;
import com.daltetra.dip.mira.logging.DamInteractionLoggingDatasetHelper;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.mira.storage.MiraPlatformUsage;
import com.daltetra.dip.mira.storage.MiraTokenUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.Params;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Projects Salesforce Agentforce Session Tracing telemetry into the common DAM interaction logs dataset.
 */
public class AgentforceTelemetryLogFetcher extends BaseInteractionLogHandler {

    /**
     * Connection custom property read by getMaxFetchPagesPerRun to cap how many interaction pages
     * one run processes.
     */
    private static final String DATA360_MAX_FETCH_PAGES_PER_RUN_PROPERTY =
            "dku.connection.salesforce.agentforce.telemetry.data360.maxFetchPagesPerRun";
    /**
     * Page size asked of listInteractions; a page shorter than this is taken as the end of the
     * stable window and ends the run as complete.
     */
    private static final int INTERACTION_BATCH_SIZE = 200;
    /**
     * Cap used when the connection property is blank, so at most 1000 pages of 200 interactions,
     * or 200,000 interactions, are processed per run.
     */
    private static final int DEFAULT_MAX_FETCH_PAGES_PER_RUN = 1000;
    /**
     * How many interaction ids are put in the sample of the agent-only debug log and the
     * missing-input warning, so large pages do not flood the log.
     */
    private static final int NO_INPUT_INTERACTION_ID_SAMPLE_SIZE = 10;
    /**
     * Added to the fetch result warnings at most once per run, because costAccessDenied stops any
     * further usage queries after the first denial.
     */
    private static final String COST_ACCESS_WARNING = "Agentforce costs could not be retrieved because the Salesforce "
            + "connection user cannot query AiAgentGenerativeAiUsage and its required fields in the configured Data 360 "
            + "data space. Grant Data 360 API and data-governance read access to this DMO.";

    /**
     * Identity used to load the connection and dataset, to read connection properties and to build
     * both telemetry clients.
     */
    private final AuthCtx authCtx;
    /**
     * Supplies the connection name, infra name, initial lookback days and interaction stability
     * window.
     */
    private final AgentforceMiraInfra infra;
    /**
     * Supplies the target dataset id and the id used as the fetch-state and writer-source key.
     */
    private final AgentforceKnownAgent agent;

    /**
     * Injected by the autowire call in the constructor, not by Spring construction, so it is null
     * until that call has run.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private TransactionService transactionService;

    /**
     * Agentforce-specific column key and type, beyond the common DAM columns.
     */
    public enum AgentforceDamColumn {
        AGENTFORCE_INTERACTION_TOPIC_API_NAME("agentforce_interaction_topic_api_name", Type.STRING)
        ;

        public final String key;
        public final Type type;
        AgentforceDamColumn(String key, Type type) {
            this.key = key;
            this.type = type;
        }
    }

    /**
     * Stores the three collaborators first and then autowires the DAO and transaction fields, so
     * the object is fully usable once the constructor returns.
     */
    public AgentforceTelemetryLogFetcher(AuthCtx authCtx, AgentforceMiraInfra infra, AgentforceKnownAgent agent) {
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
        return AbstractMiraInfra.InteractionLogSchemaMode.DAM_AGENTFORCE;
    }

    @Override
    public MiraInteractionUsage extractInteractionUsage(Row row, StreamColumnFactory columnFactory) {
        return MiraInteractionUsage.empty();
    }

    @Override
    public DamDatasetFetchResult fetchAndWrite() throws Exception {
        // Precondition: without a target dataset there is nowhere to write, so the run fails
        // before any Salesforce call.
        if (StringUtils.isBlank(agent.targetDatasetId)) {
            throw ErrorContext.iaef("Missing targetDatasetId on Agentforce agent %s", KnownAgent.describeAgent(agent));
        }

        AnyLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId);
        SalesforceConnection connection;
        SerializedDataset sd;
        // The read transaction covers only loading the connection and the dataset definition; it
        // is closed before any network call or write.
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionUnsafeUnexpandedAs(authCtx, infra.connectionName, SalesforceConnection.class);
            sd = datasetsDAO.getMandatoryUnsafe(datasetLoc);
        }
        Dataset dataset = Dataset.fromSerialized(sd);

        Schema schemaTemplate = getSchemaTemplate();
        StreamColumnFactory cf = new StreamColumnFactory(schemaTemplate);

        int connectionTimeout = DeployerUtils.getUnifiedMonitoringConnectTimeout();
        int socketTimeout = DeployerUtils.getUnifiedMonitoringSocketTimeout();
        // Read once per run; an unparsable value fails the run here, before any telemetry request.
        int maxFetchPagesPerRun = getMaxFetchPagesPerRun(connection);

        // Both clients are closed by try-with-resources only after the fetch state has been
        // written.
        try (AgentforceSessionTracingTelemetryClient telemetryClient = new AgentforceSessionTracingTelemetryClient(
                connection, this.authCtx, connectionTimeout, socketTimeout);
             AgentforceOtelTraceClient otelTraceClient = new AgentforceOtelTraceClient(
                connection, this.authCtx, connectionTimeout, socketTimeout)) {

            // The stored checkpoint for this infra and agent, or a fresh default-constructed state
            // with blank fields on the first run.
            AgentforceLastFetchedState state = readFetchState(
                    infra.name,
                    agent.id,
                    AgentforceLastFetchedState.class,
                    AgentforceLastFetchedState::new
            );

            // The cursor carries both the checkpoint and the bounds into every listInteractions
            // call, and it is updated after each written page.
            AgentforceTelemetryCursor cursor = new AgentforceTelemetryCursor();
            cursor.lastCheckpointedInteractionOrderingTimestamp = state.lastCheckpointedInteractionOrderingTimestamp;
            cursor.lastCheckpointedInteractionId = state.lastCheckpointedInteractionId;
            // First run only: the lower bound is the current UTC time minus the initial lookback.
            // For example, with 7 lookback days it is the instant 7 days before now.
            if (StringUtils.isBlank(state.lastCheckpointedInteractionOrderingTimestamp)) {
                cursor.firstFetchLowerBoundOrderingTimestamp = OffsetDateTime.now(ZoneOffset.UTC)
                        .minusDays(infra.getInitialLookbackDays())
                        .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            }
            // The low watermark is the stored checkpoint timestamp, or the first-fetch lower bound
            // when none is stored. Both are ISO offset strings, which OffsetDateTime.parse needs.
            recordLowWatermark(OffsetDateTime.parse(StringUtils.defaultIfBlank(
                    cursor.lastCheckpointedInteractionOrderingTimestamp,
                    cursor.firstFetchLowerBoundOrderingTimestamp)).toInstant());
            // Upper bound fixed once per run as now minus the stability window. For example, with
            // 30 minutes it is the instant 30 minutes ago. This value becomes the next checkpoint
            // when the run finishes the window.
            cursor.stableBeforeOrderingTimestamp = OffsetDateTime.now(ZoneOffset.UTC)
                    .minus(Duration.ofMinutes(infra.getInteractionStabilityWindowMinutes()))
                    .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);

            // One projector is shared by all pages and is keyed by infra and agent.
            AgentforceTurnProjector turnProjector = new AgentforceTurnProjector(infra.name, agent.id);

            int pagesProcessed = 0;
            // The pending checkpoint starts as the stored one, so a run that breaks before
            // finishing any page writes the same checkpoint back.
            String pendingCheckpointInteractionId = state.lastCheckpointedInteractionId;
            String pendingCheckpointOrderingTimestamp = state.lastCheckpointedInteractionOrderingTimestamp;
            // Set only by an empty or short page, which means the run reached the end of the
            // stable window.
            boolean completedStableWindow = false;
            // Once usage access is denied, it stays denied for the rest of the run, so later pages
            // skip the usage query and are written without platform usage.
            boolean costAccessDenied = false;

            // The writer must be closed before writeFetchState runs, so appended rows are flushed
            // before the checkpoint moves past them.
            try (MiraIndexedInteractionLogsWriter writer = buildMiraIndexedInteractionLogsWriter(
                    authCtx,
                    dataset,
                    schemaTemplate,
                    cf,
                    buildTargetDatasetWriterSourceId(infra.name, agent.id))) {
                // Each pass handles exactly one page. It leaves on an empty page, a short page,
                // the page cap, or a page with interactions still waiting for usage.
                do {
                    List<AgentforceTelemetryInteraction> interactions = telemetryClient.listInteractions(agent, cursor, INTERACTION_BATCH_SIZE);
                    // An empty page means nothing remains before the upper bound, so the window
                    // counts as completed.
                    if (interactions.isEmpty()) {
                        completedStableWindow = true;
                        break;
                    }

                    // Session ids are deduplicated because several interactions can share one
                    // session, and each session is fetched once per page.
                    List<String> sessionIds = interactions.stream()
                            .filter(java.util.Objects::nonNull)
                            .filter(distinctInteraction -> StringUtils.isNotBlank(distinctInteraction.sessionId))
                            .map(distinctInteraction -> distinctInteraction.sessionId)
                            .distinct()
                            .toList();

                    // A session id that no session comes back for makes the interaction loop below
                    // throw.
                    List<AgentforceTelemetrySession> sessions = telemetryClient.listSessionsBySessionIds(sessionIds);
                    Map<String, AgentforceTelemetrySession> sessionsBySessionId = indexSessionsBySessionId(sessions);

                    List<AgentforceTelemetrySessionParticipant> participants = telemetryClient.listParticipantsBySessionIds(sessionIds);
                    // Participants are grouped by session, so each interaction looks only at the
                    // participants of its own session.
                    Map<String, List<AgentforceTelemetrySessionParticipant>> participantsBySessionId = groupByNonBlankKey(participants, p -> p.sessionId);

                    // Interaction ids are not deduplicated; a repeated id would group its
                    // messages, steps and usage once under that id.
                    List<String> interactionIds = interactions.stream()
                            .filter(java.util.Objects::nonNull)
                            .filter(interaction -> StringUtils.isNotBlank(interaction.interactionId))
                            .map(interaction -> interaction.interactionId)
                            .toList();

                    List<AgentforceTelemetryMessage> messages = telemetryClient.listMessagesByInteractionIds(interactionIds);
                    List<AgentforceTelemetryStep> steps = telemetryClient.listStepsByInteractionIds(interactionIds);
                    Map<String, List<AgentforceTelemetryMessage>> messagesByInteractionId = groupByNonBlankKey(messages, m -> m.interactionId);
                    Map<String, List<AgentforceTelemetryStep>> stepsByInteractionId = groupByNonBlankKey(steps, s -> s.interactionId);
                    // One trace lookup per distinct session. Sessions whose lookup failed have no
                    // entry, and their turns get a null trace.
                    Map<String, JsonObject> otelTraceBySessionId = fetchOtelTracesBySessionId(
                            otelTraceClient,
                            sessionIds);
                    // Empty by default, so when access was denied on an earlier page the grouping
                    // below yields no usage for any interaction.
                    List<AgentforceGenerativeAiUsage> generativeAiUsages = List.of();
                    // Copied per page, because the denial can also happen on this page inside the
                    // catch below.
                    boolean platformUsageAvailable = !costAccessDenied;
                    if (!costAccessDenied) {
                        // Only the access-denied exception is caught; any other failure of the
                        // usage query aborts the run without moving the checkpoint.
                        try {
                            generativeAiUsages = telemetryClient.listGenerativeAiUsageByInteractionIds(interactionIds);
                        } catch (AgentforceSessionTracingTelemetryClient.AgentforceUsageAccessDeniedException e) {
                            logger.warnV(e, COST_ACCESS_WARNING);
                            getFetchResult().warnings.add(COST_ACCESS_WARNING);
                            costAccessDenied = true;
                            platformUsageAvailable = false;
                        }
                    }
                    Map<String, List<AgentforceGenerativeAiUsage>> generativeAiUsagesByInteractionId =
                            groupByNonBlankKey(generativeAiUsages, generativeAiUsage -> generativeAiUsage.interactionId);
                    // Per-page collectors. pageRows and pageInteractionUsages grow together, so
                    // index i of one always matches index i of the other.
                    List<String> interactionsWithoutInputMessages = new ArrayList<>();
                    List<String> discardedAgentOnlyInteractions = new ArrayList<>();
                    List<Row> pageRows = new ArrayList<>();
                    List<MiraInteractionUsage> pageInteractionUsages = new ArrayList<>();
                    List<String> interactionsWaitingForUsage = new ArrayList<>();

                    for (AgentforceTelemetryInteraction interaction : interactions) {
                        // Null or id-less interactions are skipped without a row, but they can
                        // still be the last element used for the checkpoint.
                        if (interaction == null || StringUtils.isBlank(interaction.interactionId)) {
                            continue;
                        }

                        AgentforceTelemetrySession session = sessionsBySessionId.get(interaction.sessionId);
                        // A missing session is treated as a malformed page, and the exception
                        // stops the whole run before anything is written for this page.
                        if (session == null) {
                            throw ErrorContext.ioef(
                                    "Malformed Agentforce Session Tracing page: missing session context for interaction %s (sessionId=%s)",
                                    interaction.interactionId, interaction.sessionId);
                        }

                        // Sessions without participants get an empty list, so every message
                        // resolves to no participant.
                        List<AgentforceTelemetrySessionParticipant> sessionParticipants = participantsBySessionId.getOrDefault(
                                interaction.sessionId,
                                List.of());
                        Map<String, AgentforceTelemetrySessionParticipant> participantsBySessionParticipantId =
                                indexParticipantsBySessionParticipantId(
                                        sessionParticipants);

                        List<AgentforceTelemetryMessage> interactionMessages = messagesByInteractionId.getOrDefault(
                                interaction.interactionId,
                                List.of());
                        List<AgentforceTelemetryStep> interactionSteps = stepsByInteractionId.getOrDefault(interaction.interactionId, List.of());

                        // Splits the messages into input and output chat messages and picks at
                        // most one agent and one user participant.
                        AgentforceTurnProjector.ResolvedInteraction resolvedInteraction = resolveInteraction(
                                interaction,
                                interactionMessages,
                                interactionSteps,
                                participantsBySessionParticipantId);

                        // Interactions with only agent output and no user are dropped entirely and
                        // only reported in the debug log.
                        if (isAgentOnlyInteraction(resolvedInteraction)) {
                            discardedAgentOnlyInteractions.add(interaction.interactionId);
                            continue;
                        }
                        // Still written, but counted so the page-level warning can report them.
                        if (resolvedInteraction.inputChatMessages().isEmpty()) {
                            interactionsWithoutInputMessages.add(interaction.interactionId);
                        }

                        JsonObject otelTrace = otelTraceBySessionId.get(interaction.sessionId);
                        // The row is built before the usage check, so an interaction that is then
                        // held back still has its row built, but the row is not kept.
                        Row turnRow = turnProjector.buildTurnRow(cf, session, resolvedInteraction, otelTrace);
                        List<AgentforceGenerativeAiUsage> interactionGenerativeAiUsages =
                                generativeAiUsagesByInteractionId.getOrDefault(interaction.interactionId, List.of());
                        if (platformUsageAvailable && interactionGenerativeAiUsages.isEmpty()) {
                            // Usage not reported yet: the whole page is held back and the checkpoint is not
                            // advanced, so the next run re-reads it.
                            interactionsWaitingForUsage.add(interaction.interactionId);
                            continue;
                        }
                        // Keyed by unit, then by the raw usage type. Insertion-ordered maps keep
                        // the first-seen order for the MiraPlatformUsage list.
                        Map<MiraPlatformUsage.Unit, Map<String, Double>> platformQuantities = new LinkedHashMap<>();
                        for (AgentforceGenerativeAiUsage generativeAiUsage : interactionGenerativeAiUsages) {
                            // A null or false metered flag both count as unmetered, and such
                            // records never reach the validation below.
                            if (!Boolean.TRUE.equals(generativeAiUsage.metered)) {
                                continue;
                            }
                            // Only metered records are validated; one bad record aborts the run,
                            // so no partial cost is written for the page.
                            if (StringUtils.isBlank(generativeAiUsage.usageType)
                                    || generativeAiUsage.quantity == null
                                    || !Double.isFinite(generativeAiUsage.quantity)
                                    || generativeAiUsage.quantity < 0d) {
                                throw ErrorContext.ioef(
                                        "Malformed metered Salesforce Agentforce usage %s for interaction %s: "
                                                + "usage_type and a finite non-negative usage_quantity are required",
                                        generativeAiUsage.id,
                                        interaction.interactionId);
                            }
                            // Normalised for matching only, for example "Standard Action" becomes
                            // "STANDARD_ACTION". The raw usageType is still used as the map key
                            // below.
                            String usageType = generativeAiUsage.usageType
                                    .toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]+", "_");
                            String unitType = StringUtils.defaultString(generativeAiUsage.unitType)
                                    .toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]+", "_");
                            // Only upper-cased, because it is matched with a plain contains on
                            // "SANDBOX".
                            String tierQualifier = StringUtils.defaultString(generativeAiUsage.tierQualifier)
                                    .toUpperCase(Locale.ROOT);
                            double quantity = generativeAiUsage.quantity.doubleValue();
                            // Weight metered quantities into Flex Credits; sandbox tiers use a lower rate for actions.
                            MiraPlatformUsage.Unit unit;
                            // The branch order decides ties. Conversation wins over everything
                            // else, and voice actions are checked before standard or custom
                            // actions, so "VOICE_STANDARD_ACTION" gets the voice rate.
                            if (usageType.contains("CONVERSATION") || unitType.contains("CONVERSATION")) {
                                unit = MiraPlatformUsage.Unit.CONVERSATION;
                            } else if (usageType.contains("VOICE") && usageType.contains("ACTION")) {
                                unit = MiraPlatformUsage.Unit.FLEX_CREDIT;
                                // For example, a voice action with quantity 2 becomes 60 Flex
                                // Credits, or 48 on a sandbox tier.
                                quantity *= tierQualifier.contains("SANDBOX") ? 24d : 30d;
                            } else if (usageType.contains("ACTION")
                                    && (usageType.contains("STANDARD") || usageType.contains("CUSTOM"))) {
                                unit = MiraPlatformUsage.Unit.FLEX_CREDIT;
                                // For example, a standard action with quantity 3 becomes 60 Flex
                                // Credits, or 48 on a sandbox tier.
                                quantity *= tierQualifier.contains("SANDBOX") ? 16d : 20d;
                            } else if ((usageType.contains("PROMPT") || unitType.contains("PROMPT"))
                                    && usageType.contains("ADVANCED")) {
                                unit = MiraPlatformUsage.Unit.FLEX_CREDIT;
                                // Checked before the standard prompt branch, so a type containing
                                // both ADVANCED and STANDARD is weighted at 16 per unit.
                                quantity *= 16d;
                            } else if ((usageType.contains("PROMPT") || unitType.contains("PROMPT"))
                                    && usageType.contains("STANDARD")) {
                                unit = MiraPlatformUsage.Unit.FLEX_CREDIT;
                                // For example, 5 standard prompt units become 20 Flex Credits.
                                quantity *= 4d;
                            } else if ((usageType.contains("PROMPT") || unitType.contains("PROMPT"))
                                    && (usageType.contains("STARTER") || usageType.contains("BASIC"))) {
                                unit = MiraPlatformUsage.Unit.FLEX_CREDIT;
                                // For example, 5 starter or basic prompt units become 10 Flex
                                // Credits.
                                quantity *= 2d;
                            } else {
                                // Unknown metered usage types are reported as warnings and left out of the estimate.
                                String warning = "Salesforce Agentforce returned an unknown metered usage type '"
                                        + generativeAiUsage.usageType + "' with unit type '"
                                        + generativeAiUsage.unitType + "'. Its cost was not estimated.";
                                // The warning text embeds the raw usage and unit types, so each
                                // distinct pair is reported once per run even if it recurs on many
                                // interactions.
                                if (!getFetchResult().warnings.contains(warning)) {
                                    getFetchResult().warnings.add(warning);
                                }
                                logger.warnV(warning);
                                continue;
                            }
                            // Records of the same raw type and unit are summed after weighting.
                            // For example, two production standard-action records of quantity 1
                            // give 20 + 20 = 40.
                            platformQuantities.computeIfAbsent(unit, ignoredUnit -> new LinkedHashMap<>())
                                    .merge(generativeAiUsage.usageType, quantity, Double::sum);
                        }
                        // Flattens the nested map into one MiraPlatformUsage per unit and raw
                        // usage type.
                        List<MiraPlatformUsage> platformUsages = new ArrayList<>();
                        for (Map.Entry<MiraPlatformUsage.Unit, Map<String, Double>> unitEntry
                                : platformQuantities.entrySet()) {
                            for (Map.Entry<String, Double> usageEntry : unitEntry.getValue().entrySet()) {
                                platformUsages.add(new MiraPlatformUsage(
                                        usageEntry.getKey(),
                                        unitEntry.getKey(),
                                        usageEntry.getValue()));
                            }
                        }
                        pageRows.add(turnRow);
                        // Token usage is empty and no tool calls are listed. The availability flag
                        // is false after a cost-access denial, which tells consumers the empty
                        // platform list is unknown rather than zero.
                        pageInteractionUsages.add(new MiraInteractionUsage(
                                MiraTokenUsage.empty(),
                                List.of(),
                                false,
                                platformUsages,
                                platformUsageAvailable));
                    }

                    // Discards and warnings are logged even when the page is then held back, so a
                    // held-back page is reported again on the next run.
                    logDiscardedAgentOnlyInteractions(discardedAgentOnlyInteractions);
                    warnInteractionsWithoutInputMessages(interactionsWithoutInputMessages);
                    // Breaking here, before any append and before the checkpoint update, keeps the
                    // whole page unwritten. The state keeps the previous page's checkpoint, so the
                    // next run fetches this page again.
                    if (!interactionsWaitingForUsage.isEmpty()) {
                        logger.infoV(
                                "Waiting for Salesforce Agentforce metering decisions for %d interaction(s) before writing the current page; interaction ids=%s",
                                interactionsWaitingForUsage.size(), interactionsWaitingForUsage);
                        break;
                    }
                    for (int i = 0; i < pageRows.size(); i++) {
                        Row row = pageRows.get(i);
                        // Tool calls are indexed only for rows the writer reports as appended, and
                        // the trace and interaction id are read back from the row as projected.
                        if (writer.appendRow(row, pageInteractionUsages.get(i))) {
                            JsonObject unifiedTrace = MiraUnifiedTraceUtils.parseRootObject(
                                    row.get(cf.column(BaseInteractionLogHandler.DamCommonColumn.TRACE.key)));
                            String interactionId = row.get(cf.column(LLMInteractionLogColumn.INTERACTION_ID.key));
                            writer.indexToolCalls(unifiedTrace, infra.name, agent.id, interactionId);
                        }
                    }
                    // The checkpoint is the last element of the page as returned, whether it was
                    // written, discarded as agent-only or held back, so the next page continues
                    // after it.
                    AgentforceTelemetryInteraction lastCompletedInteraction = interactions.get(interactions.size() - 1);
                    String lastCompletedOrderingTimestamp = lastCompletedInteraction.orderingTimestamp;
                    // A checkpoint needs both an id and a timestamp. Without them the run fails,
                    // and the rows already appended for this page are flushed when the writer
                    // closes, while the stored state stays at the previous checkpoint.
                    if (StringUtils.isBlank(lastCompletedInteraction.interactionId)
                            || StringUtils.isBlank(lastCompletedOrderingTimestamp)) {
                        throw ErrorContext.ioef(
                                "Malformed Agentforce Session Tracing page: cannot checkpoint last completed interaction (interactionId=%s, orderingTimestamp=%s)",
                                lastCompletedInteraction.interactionId,
                                lastCompletedOrderingTimestamp);
                    }

                    // The pending values feed the final state, and the cursor copy makes the next
                    // listInteractions call continue after this interaction.
                    pendingCheckpointInteractionId = lastCompletedInteraction.interactionId;
                    pendingCheckpointOrderingTimestamp = lastCompletedOrderingTimestamp;
                    cursor.lastCheckpointedInteractionId = pendingCheckpointInteractionId;
                    cursor.lastCheckpointedInteractionOrderingTimestamp = pendingCheckpointOrderingTimestamp;
                    pagesProcessed++;

                    logger.infoV(
                            "Fetched Agentforce Session Tracing page %d for agent %s (%s) in infra %s: %d interactions, %d sessions, pending checkpoint=%s / %s",
                            pagesProcessed,
                            agent.id,
                            agent.displayName,
                            infra.name,
                            interactions.size(),
                            sessionIds.size(),
                            pendingCheckpointOrderingTimestamp,
                            pendingCheckpointInteractionId);

                    // A page shorter than the batch size is taken as the end of the window, so no
                    // further page is requested.
                    if (interactions.size() < INTERACTION_BATCH_SIZE) {
                        completedStableWindow = true;
                        break;
                    }
                    // A cap of zero or less never stops the loop. When the cap is reached, the run
                    // ends as incomplete and the next run resumes from the pending checkpoint.
                    if (maxFetchPagesPerRun > 0 && pagesProcessed >= maxFetchPagesPerRun) {
                        logger.infoV(
                                "Stopped Agentforce Session Tracing log fetch after reaching max fetch pages per run (%d). Pending checkpoint=%s / %s",
                                maxFetchPagesPerRun,
                                pendingCheckpointOrderingTimestamp,
                                pendingCheckpointInteractionId);
                        break;
                    }
                } while (true);
            }

            // After a completed window the next run starts at this run's stable upper bound;
            // otherwise it resumes at the last checkpointed interaction.
            String checkpointOrderingTimestamp = completedStableWindow
                    ? cursor.stableBeforeOrderingTimestamp
                    : pendingCheckpointOrderingTimestamp;

            // The interaction id is cleared when the window is complete, because the checkpoint is
            // then a pure timestamp bound that no interaction is tied to.
            state.lastCheckpointedInteractionId = completedStableWindow ? null : pendingCheckpointInteractionId;
            state.lastCheckpointedInteractionOrderingTimestamp = checkpointOrderingTimestamp;
            state.fetchedAt = OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            // Reached only after the writer has closed without error. Any exception earlier in the
            // method leaves the stored state unchanged.
            writeFetchState(state, infra.name, agent.id);
        }

        // Returns the shared fetch result, including any cost-access and unknown-usage-type
        // warnings added during the run.
        return getFetchResult();
    }

    /**
     * Fetches one OTel trace per session. Failures are logged and leave the trace null for that session
     * instead of failing the whole fetch.
     */
    private Map<String, JsonObject> fetchOtelTracesBySessionId(
            AgentforceOtelTraceClient otelTraceClient,
            List<String> sessionIds) {
        Map<String, JsonObject> tracesBySessionId = new LinkedHashMap<>();
        for (String sessionId : sessionIds) {
            try {
                // Whatever the client returns is stored, so only a thrown exception leaves the
                // session without an entry.
                JsonObject trace = otelTraceClient.getSessionTrace(sessionId);
                tracesBySessionId.put(sessionId, trace);
            } catch (Exception e) {
                logger.warnV(
                        e,
                        "Failed to fetch Salesforce Agentforce OTel trace for session %s. The target trace column will be null for its turns.",
                        sessionId);
            }
        }
        return tracesBySessionId;
    }

    /**
     * Sessions with a blank id are dropped; if two sessions share an id, the later one in the list
     * wins.
     */
    private Map<String, AgentforceTelemetrySession> indexSessionsBySessionId(List<AgentforceTelemetrySession> sessions) {
        Map<String, AgentforceTelemetrySession> sessionsBySessionId = new LinkedHashMap<>();
        for (AgentforceTelemetrySession session : sessions) {
            if (StringUtils.isBlank(session.sessionId)) {
                continue;
            }
            sessionsBySessionId.put(session.sessionId, session);
        }
        return sessionsBySessionId;
    }

    private void logDiscardedAgentOnlyInteractions(List<String> interactionIds) {
        if (interactionIds.isEmpty()) {
            return;
        }
        // Only the first ten ids are logged, while the count reports the full list size.
        List<String> sampleInteractionIds = interactionIds.stream()
                .limit(NO_INPUT_INTERACTION_ID_SAMPLE_SIZE)
                .toList();
        logger.debugV(
                "Discarded %d Salesforce Agentforce Session Tracing agent-only interactions for agent %s (%s) in infra %s before writing interaction logs; sample interaction ids=%s",
                interactionIds.size(),
                agent.id,
                agent.displayName,
                infra.name,
                sampleInteractionIds);
    }

    /**
     * An interaction counts as agent-only when it has no input messages and no linked user
     * participant but does have output. An interaction with no messages at all is kept.
     */
    private static boolean isAgentOnlyInteraction(AgentforceTurnProjector.ResolvedInteraction resolvedInteraction) {
        return resolvedInteraction.inputChatMessages().isEmpty()
                && resolvedInteraction.participants().userParticipant() == null
                && !resolvedInteraction.outputChatMessages().isEmpty();
    }

    private void warnInteractionsWithoutInputMessages(List<String> interactionIds) {
        if (interactionIds.isEmpty()) {
            return;
        }
        // The same ten-id sample as the debug log, but at warning level, because these
        // interactions are still written.
        List<String> sampleInteractionIds = interactionIds.stream()
                .limit(NO_INPUT_INTERACTION_ID_SAMPLE_SIZE)
                .toList();
        logger.warnV(
                "Salesforce Agentforce Session Tracing page for agent %s (%s) in infra %s contains %d interactions with no resolved input messages; sample interaction ids=%s",
                agent.id,
                agent.displayName,
                infra.name,
                interactionIds.size(),
                sampleInteractionIds);
    }

    /**
     * Participants with a blank id are dropped; with duplicate ids, the later participant wins.
     */
    private Map<String, AgentforceTelemetrySessionParticipant> indexParticipantsBySessionParticipantId(List<AgentforceTelemetrySessionParticipant> sessionParticipants) {
        Map<String, AgentforceTelemetrySessionParticipant> participantsBySessionParticipantId = new LinkedHashMap<>();

        for (AgentforceTelemetrySessionParticipant participant : sessionParticipants) {
            if (StringUtils.isBlank(participant.sessionParticipantId)) {
                continue;
            }
            participantsBySessionParticipantId.put(participant.sessionParticipantId, participant);
        }

        return participantsBySessionParticipantId;
    }

    /**
     * Walks the messages in order. The first agent participant seen, and the first user
     * participant seen on an input message, become the linked pair. Different later participants
     * are only collected for a warning. Every message with content is added to the input or output
     * list, whatever participant it has.
     */
    private AgentforceTurnProjector.ResolvedInteraction resolveInteraction(
            AgentforceTelemetryInteraction interaction,
            List<AgentforceTelemetryMessage> interactionMessages,
            List<AgentforceTelemetryStep> interactionSteps,
            Map<String, AgentforceTelemetrySessionParticipant> participantsBySessionParticipantId) {

        List<LLMClient.ChatMessage> inputChatMessages = new ArrayList<>();
        List<LLMClient.ChatMessage> outputChatMessages = new ArrayList<>();
        AgentforceTelemetrySessionParticipant linkedAgentParticipant = null;
        AgentforceTelemetrySessionParticipant linkedUserParticipant = null;
        Set<String> ignoredAgentParticipants = new LinkedHashSet<>();
        Set<String> ignoredUserParticipants = new LinkedHashSet<>();

        for (AgentforceTelemetryMessage message : interactionMessages) {
            AgentforceTelemetrySessionParticipant participant = resolveMessageParticipant(message, participantsBySessionParticipantId);
            // Agent participants are taken from input and output messages alike.
            if (participant != null && participant.isAgent()) {
                if (linkedAgentParticipant == null) {
                    linkedAgentParticipant = participant;
                } else if (isDifferentParticipant(linkedAgentParticipant, participant)) {
                    ignoredAgentParticipants.add(formatParticipant(participant));
                }
            }
            // User participants are taken only from input messages, so a user-attributed output
            // message never links a user.
            if (participant != null && participant.isUser() && message.isInput()) {
                if (linkedUserParticipant == null) {
                    linkedUserParticipant = participant;
                } else if (isDifferentParticipant(linkedUserParticipant, participant)) {
                    ignoredUserParticipants.add(formatParticipant(participant));
                }
            }
            // Runs even when no participant resolved, so messages without a participant still
            // count toward input or output.
            addResolvedChatMessage(inputChatMessages, outputChatMessages, message);
        }

        warnMultipleLinkedParticipants(interaction, "agent", linkedAgentParticipant, ignoredAgentParticipants);
        warnMultipleLinkedParticipants(interaction, "user", linkedUserParticipant, ignoredUserParticipants);

        AgentforceTurnProjector.InteractionParticipants interactionParticipants = new AgentforceTurnProjector.InteractionParticipants(
                linkedAgentParticipant,
                linkedUserParticipant);

        return new AgentforceTurnProjector.ResolvedInteraction(
                interaction,
                inputChatMessages,
                outputChatMessages,
                interactionSteps,
                interactionParticipants);
    }

    private static boolean isDifferentParticipant(
            AgentforceTelemetrySessionParticipant selected,
            AgentforceTelemetrySessionParticipant candidate) {
        // Compares only session participant ids, so two participants that both have null ids count
        // as the same.
        return !StringUtils.equals(selected.sessionParticipantId, candidate.sessionParticipantId);
    }

    private static void warnMultipleLinkedParticipants(
            AgentforceTelemetryInteraction interaction,
            String role,
            AgentforceTelemetrySessionParticipant selected,
            Set<String> ignoredParticipants) {
        // Nothing is logged unless a second, different participant was found for the role.
        if (ignoredParticipants.isEmpty()) {
            return;
        }
        logger.warnV(
                "Salesforce Agentforce Session Tracing interaction %s (sessionId=%s) references multiple %s participants; keeping %s and ignoring %s",
                interaction.interactionId,
                interaction.sessionId,
                role,
                formatParticipant(selected),
                ignoredParticipants);
    }

    private static String formatParticipant(AgentforceTelemetrySessionParticipant participant) {
        // Used both for the kept participant and for each ignored one, so the warning shows the
        // two ids side by side.
        return "sessionParticipantId=%s participantId=%s".formatted(
                participant.sessionParticipantId,
                participant.participantId);
    }

    private static void addResolvedChatMessage(
            List<LLMClient.ChatMessage> inputChatMessages,
            List<LLMClient.ChatMessage> outputChatMessages,
            AgentforceTelemetryMessage message) {
        // Blank messages contribute to neither list, so a turn made only of blank input counts as
        // having no input messages.
        if (StringUtils.isBlank(message.content)) {
            return;
        }

        // A message that is neither input nor output is dropped.
        if (message.isInput()) {
            inputChatMessages.add(new LLMClient.ChatMessage("user", message.content));
        } else if (message.isOutput()) {
            outputChatMessages.add(new LLMClient.ChatMessage("assistant", message.content));
        }
    }

    private @Nullable AgentforceTelemetrySessionParticipant resolveMessageParticipant(
            AgentforceTelemetryMessage message,
            Map<String, AgentforceTelemetrySessionParticipant> participantsBySessionParticipantId) {
        // A null participant id and an id missing from the session's participants both resolve to
        // no participant.
        if (message.sessionParticipantId == null) {
            return null;
        }
        return participantsBySessionParticipantId.get(message.sessionParticipantId);
    }

    private int getMaxFetchPagesPerRun(SalesforceConnection connection) {
        // The cap is read from the connection's custom properties, resolved for the caller's
        // identity.
        Params props = AbstractSQLConnection.CustomDatabaseProperty.toParams(connection.getDkuProperties(authCtx));
        // Trimmed first, so " 50 " parses as 50; a blank value falls back to the default.
        String configuredValue = StringUtils.trim(props.getParam(DATA360_MAX_FETCH_PAGES_PER_RUN_PROPERTY));
        if (StringUtils.isBlank(configuredValue)) {
            return DEFAULT_MAX_FETCH_PAGES_PER_RUN;
        }
        try {
            // Any integer is accepted. Zero or a negative value disables the cap, and a
            // non-integer such as "abc" fails the run with the message below.
            return Integer.parseInt(configuredValue);
        } catch (NumberFormatException e) {
            throw ErrorContext.iaef(
                    e,
                    "Invalid Salesforce Agentforce Session Tracing connection property %s=%s. Expected an integer number of fetch pages per run; use <= 0 to disable the cap.",
                    DATA360_MAX_FETCH_PAGES_PER_RUN_PROPERTY,
                    configuredValue);
        }
    }

    /**
     * Groups values by the extracted key, keeping list order within each group. Null values and
     * blank keys are left out, so the getOrDefault lookups treat them as absent.
     */
    private <T> Map<String, List<T>> groupByNonBlankKey(List<T> values, Function<T, String> keyExtractor) {
        Map<String, List<T>> grouped = new LinkedHashMap<>();
        for (T value : values) {
            if (value == null) {
                continue;
            }
            String key = keyExtractor.apply(value);
            if (StringUtils.isBlank(key)) {
                continue;
            }
            grouped.computeIfAbsent(key, ignored -> new ArrayList<>()).add(value);
        }
        return grouped;
    }

    /**
     * Persisted per infra and agent. Both checkpoint fields hold ISO offset timestamps or ids, and
     * the id is null after a completed window.
     */
    public static class AgentforceLastFetchedState extends LogFetchState {
        public static final String TYPE = "agentforce";
        public String lastCheckpointedInteractionOrderingTimestamp;
        public String lastCheckpointedInteractionId;
        public String fetchedAt;
    }

    /**
     * Shared by the static helpers as well as the instance methods, which is why it is static.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.salesforce");
}
