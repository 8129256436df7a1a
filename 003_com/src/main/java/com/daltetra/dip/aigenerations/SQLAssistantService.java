/*
 * Answers natural-language questions about SQL by sending the user's message, the current query or
 * error, the stored conversation history and schema details of the chosen tables to a chat
 * gateway. The answer is produced off the request thread by a future thread. When project,
 * notebook and cell ids are all given, the thread saves the user message before the gateway call
 * and the reply after it. An abort hook can mark the turn as aborted and cancel the gateway call,
 * and a shared lock and flag decide which of the two writes reaches the stored conversation. The
 * remaining public methods read, load and delete stored conversations, check licensing and
 * settings, and turn table selections into column-level context.
 */
package com.daltetra.dip.aigenerations;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.aigenerations.SqlAssistantConversation.ContextTable;
import com.daltetra.dip.aigenerations.SqlAssistantConversation.Message;
import com.daltetra.dip.aigenerations.SqlAssistantConversation.MessageRole;
import com.daltetra.dip.aigenerations.SqlAssistantConversation.QueryConversation;
import com.daltetra.dip.aigenerations.SqlAssistantConversation.StatusNote;
import com.daltetra.dip.aigenerations.SqlAssistantConversation.TableListingMode;
import com.daltetra.dip.aigenerations.SqlAssistantConversation.UserData;
import com.daltetra.dip.aigenerations.sqlassistant.SQLAssistantChatHelper;
import com.daltetra.dip.aigenerations.sqlassistant.SQLAssistantContextBuilder;
import com.daltetra.dip.aigenerations.sqlassistant.SQLAssistantContextBuilder.PreparedContext;
import com.daltetra.dip.aigenerations.sqlassistant.SQLAssistantGatewayQuery;
import com.daltetra.dip.aigenerations.sqlassistant.SQLAssistantGatewayResult;
import com.daltetra.dip.aigenerations.sqlassistant.SQLAssistantPromptBuilder;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.dao.SqlAssistantConversationsDAO;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.runtime.gateway.ChatGatewayClient;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest.UsagePurpose;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.SQLUtils.SQLTableFields;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AIFeaturesUtil;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.NDC;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SQLAssistantService {

    @Autowired private FutureService futureService;
    @Autowired private LicenseStatusService licenseStatusService;
    @Autowired private SqlAssistantConversationsDAO conversationsDAO;
    @Autowired private SQLNotebooksDAO sqlNotebooksDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private ConnectionsService connectionsService;
    @Autowired private ChatGatewayClient gatewayClient;

    private final SQLAssistantChatHelper chatHelper = new SQLAssistantChatHelper();

    /**
     * Where a request came from; the value is copied unchanged into the gateway query by
     * createChatQuery.
     */
    public static enum RequestOrigin {
        SQL_NOTEBOOK,
    }
    
    /**
     * Result of loadConversationHistory: messages is never null, and version stays null when the
     * stored conversation could not be read.
     */
    public static class LoadedConversationHistory {
        public List<Message> messages = new ArrayList<>();
        public @Nullable Integer version;
    }
    
    @UIModel
    public static class SQLErrorContext {
        public String error;
        public String query;
    }

    /**
     * Schema context for one table as sent to the gateway; built only by the three
     * enrichTableContext* helpers, which fill every field the same way except columns.
     */
    public static class EnrichedTableContext {
        public String qualifiedName; // full qualified quoted name of the table (e.g. catalog.schema."tableName")
        public String lookupKey; // catalog.schema.table (unquoted form for lookup purposes)
        /**
         * Empty, never null, when no schema could be fetched; prepareTablesContext uses an empty
         * list to tell that an extracted table did not resolve.
         */
        public List<ColumnInfo> columns;
        /**
         * Quoted with the dialect, or null when the source catalog was null or empty; schema
         * follows the same rule.
         */
        public @Nullable String catalog;
        public @Nullable String schema;
    }

    public static class ColumnInfo {
        public String name;
        public String type;
        
        public ColumnInfo() {}
        
        public ColumnInfo(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * Payload returned through the future; statusNotes carries truncation warnings on success and
     * a single error note on failure.
     */
    @UIModel
    public static class SQLAssistantAnswer {
        public SQLAssistantAnswerStatus status;
        public List<StatusNote> statusNotes;

        @UINullable
        public Message assistantMessage;
        /**
         * Set only on SUCCESS answers, from the parsed gateway result.
         */
        public String requestId;
        /**
         * Filled only after a successful save in persistNewResponse or by requestAbortedAnswer, so
         * a successful answer without persistence leaves it null.
         */
        public String conversationId;
        /**
         * Tables from the requested extractedTables that were successfully resolved.
         */
        @UINullable
        public List<ContextTable> validExtractedTables;
    }

    public static enum SQLAssistantAnswerStatus {
        SUCCESS,
        ERROR,
        ABORTED,
    }

    /**
     * Packs every input into a future thread and hands it to the future service; the work itself
     * runs in SQLAssistantAnswerFutureThread.compute, and the caller gets the future response
     * typed for SQLAssistantAnswer.
     */
    public FutureResponse<SQLAssistantAnswer> computeAnswer(AuthCtx owner, String userMessage, @Nullable String currentSqlQuery, @Nullable SQLErrorContext currentSqlErrorContext, AbstractSQLConnection connection, @Nullable RequestOrigin requestOrigin, @Nullable String projectKey, @Nullable String notebookId, @Nullable String cellId, @Nullable String conversationId, List<SerializedDataset> datasets, List<ContextTable> selectedTables, @Nullable List<ContextTable> extractedTables, TableListingMode tableListingMode) throws Exception {
        SQLAssistantAnswerFutureThread futureThread = new SQLAssistantAnswerFutureThread(owner, userMessage, currentSqlQuery, currentSqlErrorContext, connection, requestOrigin, projectKey, notebookId, cellId, conversationId, datasets, selectedTables, extractedTables, tableListingMode);
        return futureService.runFuture(futureThread, 0, new TypeToken<FutureResponse<SQLAssistantAnswer>>() {});
    }

    /**
     * Runs one assistant turn: optional save of the user message, table context preparation, the
     * gateway call, then optional save of the reply. Its fields are shared between the computing
     * thread and the abort hook, which is why some are volatile or guarded by
     * saveConversationLock.
     */
    private class SQLAssistantAnswerFutureThread extends SimpleFutureThread<SQLAssistantAnswer> {

        private final String userMessage;
        private final @Nullable String currentSqlQuery;
        private final @Nullable SQLErrorContext currentSqlErrorContext;
        private final @Nullable RequestOrigin requestOrigin;
        private final AuthCtx authCtx;
        private final AbstractSQLConnection connection;
        private final @Nullable String projectKey;
        private final @Nullable String notebookId;
        private final @Nullable String cellId;
        private final String conversationId;
        private final List<SerializedDataset> datasets;
        private final List<ContextTable> selectedTables;
        private final List<ContextTable> extractedTables;
        private final SQLDialect dialect;
        private final TableListingMode tableListingMode;
        /**
         * Guards the choice between saving the reply and marking the turn aborted, so both writes
         * never go to the same stored conversation.
         */
        private final Object saveConversationLock = new Object();
        /**
         * Handed to the gateway client during the chat call; the abort hook takes and clears it so
         * a handle is cancelled from here at most once.
         */
        private final AtomicReference<ChatGatewayClient.CancelHandle> gatewayCancelHandle = new AtomicReference<>();
        /**
         * Written by the abort hook and read by compute on another thread, hence volatile.
         */
        private volatile boolean requestAborted = false;
        /**
         * Set once a reply or an abort mark has been saved; whichever write sets it first stops
         * the other under saveConversationLock.
         */
        private volatile boolean responseSaved = false;

        SQLAssistantAnswerFutureThread(AuthCtx owner, String userMessage, @Nullable String currentSqlQuery, @Nullable SQLErrorContext currentSqlErrorContext, AbstractSQLConnection connection, @Nullable RequestOrigin requestOrigin, @Nullable String projectKey, @Nullable String notebookId, @Nullable String cellId, @Nullable String conversationId, List<SerializedDataset> datasets, List<ContextTable> selectedTables, @Nullable List<ContextTable> extractedTables, TableListingMode tableListingMode) throws Exception {
            super(owner);
            this.userMessage = userMessage;
            this.currentSqlQuery = currentSqlQuery;
            this.currentSqlErrorContext = currentSqlErrorContext;
            this.authCtx = owner;
            this.connection = connection;
            // The dialect is read once here and reused for the query's dialect id and for quoting
            // identifiers.
            this.dialect = connection.getDialect();
            this.requestOrigin = requestOrigin;
            this.projectKey = projectKey;
            this.notebookId = notebookId;
            this.cellId = cellId;
            // A blank or missing id starts a new conversation with a freshly generated id, which
            // persistNewUserMessage then treats as differing from any stored one.
            this.conversationId = StringUtils.isNotBlank(conversationId) ? conversationId : SecretKeyGenerator.generateSmall();
            this.datasets = datasets;
            this.selectedTables = selectedTables;
            // Normalised to an empty list so the rest of the thread never checks for null
            // extracted tables.
            this.extractedTables = extractedTables != null ? extractedTables : new ArrayList<>();
            this.tableListingMode = tableListingMode;
        }

        /**
         * Persistence needs all three ids; if any one is blank, nothing is read from or written to
         * the conversation store and only the current message is sent.
         */
        private boolean isPersistenceEnabled() {
            return StringUtils.isNotBlank(projectKey) && StringUtils.isNotBlank(notebookId) && StringUtils.isNotBlank(cellId);
        }

        /**
         * Reads the notebook inside a read transaction and requires a cell with the exact id;
         * getMandatoryUnsafe is relied on to fail when the notebook itself is missing.
         */
        private void checkNotebookAndCellExist() throws IOException {
            try (Transaction ignored = transactionService.beginRead()) {
                SQLNotebook notebook = sqlNotebooksDAO.getMandatoryUnsafe(projectKey, notebookId);
                boolean cellExists = notebook.cells.stream().anyMatch(cell -> cell.id.equals(cellId));
                if (!cellExists) {
                    throw new NotFoundException("SQL notebook cell does not exist: " + projectKey + "." + notebookId + "." + cellId);
                }
            }
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("sql_assistant_answer", "SQL Assistant");
        }

        @Override
        protected SQLAssistantAnswer compute() {
            NDC.push("sql-assistant-answer");
            logger.info("Computing SQL Assistant answer");
            
            try {
                // Filled either from the saved conversation (including the new user message) or
                // with just the new user message when persistence is off.
                List<Message> conversationHistory = new ArrayList<>();
                
                if (isPersistenceEnabled()) {
                    try {
                        // Checked before saving, so a missing notebook or cell returns an ERROR
                        // answer instead of writing a conversation for it.
                        checkNotebookAndCellExist();
                    } catch (IOException e) {
                        return handleFailedRequest(e, ExceptionUtils.getMessageWithCauses(e));
                    }
                    conversationHistory = persistNewUserMessage(selectedTables);
                } else {
                    conversationHistory = List.of(Message.userMessage(userMessage));
                }

                // The hook is active only for the try block, so an abort during context
                // preparation, the gateway call or the reply save runs
                // abortCurrentRequestAndPersistAbort.
                try (FutureAborter.AutoCloseableAbortHook ignored = FutureAborter.pushAutoCloseableHook(this::abortCurrentRequestAndPersistAbort)) {
                    PreparedTablesContext prepared = prepareTablesContext(
                            authCtx, projectKey, connection, dialect, datasets, selectedTables, extractedTables);

                    // An abort during table preparation skips the gateway call completely.
                    if (requestAborted) {
                        return requestAbortedAnswer();
                    }

                    SQLAssistantGatewayQuery answerRequest = createChatQuery(prepared.tablesContext, conversationHistory);
                    SQLAssistantAnswer response = requestGatewayAndProcessResponse(answerRequest);
                    // An empty list becomes null here so the UI sees no extracted tables field.
                    response.validExtractedTables = prepared.validExtractedTables.isEmpty() ? null : prepared.validExtractedTables;

                    if (isPersistenceEnabled()) {
                        try {
                            // Checked again after the gateway call because the notebook or cell
                            // may have been removed while waiting; in that case the reply is
                            // dropped and an ERROR answer is returned.
                            checkNotebookAndCellExist();
                        } catch (IOException e) {
                            return handleFailedRequest(e, ExceptionUtils.getMessageWithCauses(e));
                        }
                        // If the abort hook already saved its mark, responseSaved is true and the
                        // reply is not appended to the stored conversation.
                        synchronized (saveConversationLock) {
                            if (!responseSaved) {
                                persistNewResponse(response);
                            }
                        }
                    }
                    
                    // An abort that arrives after the reply was computed still yields an ABORTED
                    // answer, even when the reply has already been saved.
                    return requestAborted ? requestAbortedAnswer() : response;
                }
            } finally {
                NDC.pop();
            }
        }

        /**
         * The flag is set first so compute sees the abort even if saving the mark fails. The mark
         * is written only when no reply was saved, and cancelling the gateway call comes last,
         * after the stored state is settled.
         */
        private void abortCurrentRequestAndPersistAbort() {
            requestAborted = true;
            synchronized (saveConversationLock) {
                if (isPersistenceEnabled() && !responseSaved) {
                    markLatestUserMessageAsAborted(projectKey, notebookId, cellId, conversationId, authCtx);
                }
            }
            ChatGatewayClient.CancelHandle cancelHandle = gatewayCancelHandle.getAndSet(null);
            if (cancelHandle != null) {
                cancelHandle.cancel();
            }
        }

        /**
         * Loads the caller's stored conversation for the cell and appends the user message. If the
         * stored conversation has another id, a new one is created with this request's id and
         * overwrites it on save. Selected tables and listing mode are replaced, not merged. It
         * returns a copy of all messages, so later edits to the stored object do not change the
         * history sent. If anything fails, the request goes on with just the current message.
         */
        private List<Message> persistNewUserMessage(List<ContextTable> selectedTables) {
            try {
                String userId = authCtx.getAssociatedDSSUserMand();
                QueryConversation conversation = conversationsDAO.getConversation(projectKey, notebookId, cellId, userId);
                if (!conversationId.equals(conversation.conversationId)) {
                    conversation = QueryConversation.create(conversationId);
                }
                conversation.messages.add(Message.userMessage(userMessage));
                conversation.selectedTables = selectedTables != null ? new ArrayList<>(selectedTables) : new ArrayList<>();
                conversation.tableListingMode = tableListingMode;
                conversationsDAO.saveConversation(projectKey, notebookId, cellId, userId, conversation);
                logger.debug("Persisted SQL Assistant user message for conversation " + conversation.conversationId);
                return new ArrayList<>(conversation.messages);
            } catch (Exception e) {
                logger.warn("Failed to persist SQL Assistant user message", e);
                return List.of(Message.userMessage(userMessage));
            }
        }

        /**
         * Re-reads the stored conversation rather than reusing the earlier copy, so writes made in
         * between are kept. Only SUCCESS replies with a message are appended, but status notes and
         * extracted tables are always replaced, so an ERROR answer still records its error note.
         * responseSaved and the answer's conversationId are set only after the save succeeds.
         */
        private void persistNewResponse(SQLAssistantAnswer response) {
            try {
                String userId = authCtx.getAssociatedDSSUserMand();
                QueryConversation conversation = conversationsDAO.getConversation(projectKey, notebookId, cellId, userId);
                // The stored conversation may not be the one this request's user message went to.
                if (!StringUtils.equals(conversationId, conversation.conversationId)) {
                    logger.info("Skipping SQL Assistant response persistence because conversation changed from " + conversationId + " to " + conversation.conversationId);
                    return;
                }
                if (response.status == SQLAssistantAnswerStatus.SUCCESS && response.assistantMessage != null) {
                    conversation.messages.add(response.assistantMessage);
                }
                if (response.statusNotes != null) {
                    conversation.statusNotes = new ArrayList<>(response.statusNotes);
                } else {
                    conversation.statusNotes = new ArrayList<>();
                }
                conversation.extractedTables = response.validExtractedTables != null
                        ? new ArrayList<>(response.validExtractedTables) : new ArrayList<>();
                conversationsDAO.saveConversation(projectKey, notebookId, cellId, userId, conversation);
                responseSaved = true;
                response.conversationId = conversation.conversationId;
                logger.debug("Persisted SQL Assistant response for conversation " + conversation.conversationId);
            } catch (Exception e) {
                logger.warn("Failed to persist SQL Assistant response", e);
            }
        }

        /**
         * Walks the messages backwards and flags only the most recent USER message, which is the
         * one this request appended. If the stored id differs, or the conversation has no user
         * message, nothing is written and responseSaved stays false. Failures are only logged.
         */
        @VisibleForTesting
        void markLatestUserMessageAsAborted(String projectKey, String notebookId, String cellId, String expectedConversationId, AuthCtx authCtx) {
            try {
                String userId = authCtx.getAssociatedDSSUserMand();
                QueryConversation conversation = conversationsDAO.getConversation(projectKey, notebookId, cellId, userId);
                if (!StringUtils.equals(expectedConversationId, conversation.conversationId)) {
                    logger.info("Skipping SQL Assistant abort persistence because conversation changed from " + expectedConversationId + " to " + conversation.conversationId);
                    return;
                }
                for (int i = conversation.messages.size() - 1; i >= 0; i--) {
                    Message message = conversation.messages.get(i);
                    if (message.role == MessageRole.USER) {
                        message.userData.aborted = true;
                        conversationsDAO.saveConversation(projectKey, notebookId, cellId, userId, conversation);
                        responseSaved = true;
                        return;
                    }
                }
            } catch (Exception e) {
                logger.warn("Failed to persist SQL Assistant aborted message", e);
            }
        }

        /**
         * Builds the prompt and fits the table context and history into the context window of the
         * usage purpose, sends the chat request, and turns the parsed result into a SUCCESS
         * answer. Every exception becomes an ERROR answer; only IOException gets the
         * request-failed prefix.
         */
        private SQLAssistantAnswer requestGatewayAndProcessResponse(SQLAssistantGatewayQuery query) {
            try {
                UsagePurpose usagePurpose = getUsagePurpose();
                int maxContextTokens = AIFeaturesUtil.getGatewayContextWindowTokens(usagePurpose);
                SQLAssistantContextBuilder contextBuilder = new SQLAssistantContextBuilder(maxContextTokens);
                SQLAssistantPromptBuilder promptBuilder = new SQLAssistantPromptBuilder();
                // The base prompt is built first and passed in, so the context builder can budget
                // the tables and history around it.
                PreparedContext preparedContext = contextBuilder.prepareContext(
                        query.tablesContext,
                        query.conversationHistory,
                        promptBuilder.buildBasePrompt(query.dialect, query.userMessage, query.currentSqlQuery, query.currentErrorContext)
                );

                CobuildGatewayChatRequest request = chatHelper.buildRequest(authCtx, usagePurpose, preparedContext, query);

                // The shared cancel handle is passed in so an abort on another thread can cancel
                // this blocking call.
                CobuildGatewayChatResponse gatewayResponse = gatewayClient.chat(authCtx, projectKey, request, gatewayCancelHandle);

                SQLAssistantGatewayResult resp = chatHelper.parseResponse(gatewayResponse, preparedContext);

                SQLAssistantAnswer finalResp = new SQLAssistantAnswer();
                finalResp.status = SQLAssistantAnswerStatus.SUCCESS;
                finalResp.assistantMessage = Message.assistantMessage(resp.output().answer(), resp.output().sqlQuery(), resp.output().sqlQueryName());
                finalResp.requestId = resp.requestId();
                List<StatusNote> statusNotes = new ArrayList<>();
                // The context builder reports truncation through the parsed result, and each kind
                // of truncation adds its own warning note; with no truncation the notes list is
                // empty, not null.
                if (resp.conversationTruncated()) {
                    statusNotes.add(new StatusNote(StatusNote.Level.WARNING, "The conversation history was truncated. Consider starting a new conversation for better results."));
                }
                if (resp.tablesContextTruncated()) {
                    statusNotes.add(new StatusNote(StatusNote.Level.WARNING, "The tables information were truncated. Consider selecting fewer tables."));
                }
                finalResp.statusNotes = statusNotes;

                return finalResp;
            } catch (IOException e) {
                return handleFailedRequest(e, "SQL Assistant request failed: " + ExceptionUtils.getMessageWithCauses(e));
            } catch (DKUSecurityException | IllegalArgumentException e) {
                return handleFailedRequest(e, ExceptionUtils.getMessageWithCauses(e));
            } catch (Exception e) {
                return handleFailedRequest(e, ExceptionUtils.getMessageWithCauses(e));
            }
        }

        /**
         * Always MAIN; the same value picks both the token budget and the request purpose.
         */
        private UsagePurpose getUsagePurpose() {
            return UsagePurpose.MAIN;
        }

        /**
         * The license id is null when either the licensing status or its content is missing.
         * History messages are sanitized one by one into a new list, so the stored messages
         * themselves are not changed.
         */
        private SQLAssistantGatewayQuery createChatQuery(List<EnrichedTableContext> tablesContext, List<Message> conversationHistory) {
            LicenseStatusService.LicensingStatus licensingStatus = licenseStatusService.getLicensingStatus();
            GeneralSettingsDAO.AIDrivenAnalyticsSettings aiDrivenAnalyticsSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().aiDrivenAnalyticsSettings;

            SQLAssistantGatewayQuery request = new SQLAssistantGatewayQuery();
            request.licenseId = licensingStatus != null && licensingStatus.licenseContent != null ? licensingStatus.licenseContent.licenseId : null;
            request.telemetryEnabled = aiDrivenAnalyticsSettings.telemetryEnabled;
            request.requestOrigin = requestOrigin;
            request.userMessage = userMessage;
            request.currentSqlQuery = currentSqlQuery;
            request.currentErrorContext = currentSqlErrorContext;
            request.conversationHistory = conversationHistory.stream()
                    .map(SQLAssistantService::sanitizeMessageBeforeSendingToGateway)
                    .collect(Collectors.toCollection(ArrayList::new));
            request.tablesContext = tablesContext;
            request.dialect = dialect.getId();
            request.conversationId = conversationId;
            return request;
        }

        /**
         * The exception is optional and is only logged; the answer carries the given text as its
         * one ERROR note and no message, request id or conversation id.
         */
        private SQLAssistantAnswer handleFailedRequest(@Nullable Exception e, String text) {
            if (e != null) {
                logger.error("Exception while processing SQL chat request", e);
            }
            SQLAssistantAnswer finalResp = new SQLAssistantAnswer();
            finalResp.status = SQLAssistantAnswerStatus.ERROR;
            finalResp.statusNotes = List.of(new StatusNote(StatusNote.Level.ERROR, text));
            return finalResp;
        }

        /**
         * Carries the conversation id so the client can keep using the same conversation after an
         * abort.
         */
        private SQLAssistantAnswer requestAbortedAnswer() {
            SQLAssistantAnswer finalResp = new SQLAssistantAnswer();
            finalResp.status = SQLAssistantAnswerStatus.ABORTED;
            finalResp.conversationId = conversationId;
            return finalResp;
        }
    }
    
    /**
     * A null licensing status is treated like a community license and throws
     * IllegalArgumentException; otherwise the SQL assistant must be enabled in the AI analytics
     * settings or IllegalStateException is thrown.
     */
    public void checkUserCanUseSQLAssistant() {
        LicenseStatusService.LicensingStatus licensingStatus = licenseStatusService.getLicensingStatus();
        if (licensingStatus != null && !licensingStatus.community) {
            GeneralSettingsDAO.AIDrivenAnalyticsSettings aiDrivenAnalyticsSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().aiDrivenAnalyticsSettings;
            if (!aiDrivenAnalyticsSettings.isAssistantEnabled(GeneralSettingsDAO.AiAssistant.SQL_ASSISTANT)) {
                throw new IllegalStateException("SQL Assistant is not enabled");
            }
        } else {
            throw new IllegalArgumentException("AI services are not available with Daltetra Free Edition");
        }
    }
    
    public QueryConversation getConversation(String projectKey, String notebookId, String cellId, AuthCtx authCtx) throws DKUSecurityException {
        String userId = authCtx.getAssociatedDSSUserMand();
        return conversationsDAO.getConversation(projectKey, notebookId, cellId, userId);
    }
    
    public void deleteConversation(String projectKey, String notebookId, String cellId, AuthCtx authCtx) throws DKUSecurityException {
        String userId = authCtx.getAssociatedDSSUserMand();
        conversationsDAO.deleteUserConversation(projectKey, notebookId, cellId, userId);
    }
    
    public void deleteCellConversations(String projectKey, String notebookId, String cellId) {
        conversationsDAO.deleteCellConversations(projectKey, notebookId, cellId);
    }
    
    public void deleteNotebookConversations(String projectKey, String notebookId) {
        conversationsDAO.deleteNotebookConversations(projectKey, notebookId);
    }
    
    /**
     * Never throws: any failure to read returns an empty history with a null version, and an empty
     * stored conversation returns its version with no messages. The messages are copied into a new
     * list.
     */
    public LoadedConversationHistory loadConversationHistory(AuthCtx authCtx, String projectKey, String notebookId, String cellId) {
        LoadedConversationHistory loadedConversationHistory = new LoadedConversationHistory();
        try {
            QueryConversation conversation = getConversation(projectKey, notebookId, cellId, authCtx);
            loadedConversationHistory.version = conversation.version;
            if (conversation.messages.isEmpty()) {
                return loadedConversationHistory;
            }
            loadedConversationHistory.messages = new ArrayList<>(conversation.messages);
            return loadedConversationHistory;
        } catch (Exception e) {
            logger.warn("Failed to load persisted conversation history, starting fresh", e);
            return loadedConversationHistory;
        }
    }

    @VisibleForTesting
    private static Message sanitizeMessageBeforeSendingToGateway(Message message) {
        Message copiedMessage = message;
        if (message.userData != null && message.userData.aborted != null) {
            copiedMessage = new Message();
            copiedMessage.role = message.role;
            copiedMessage.timestamp = message.timestamp;

            copiedMessage.userData = new UserData();
            copiedMessage.userData.content = message.userData.content;
            copiedMessage.userData.aborted = null;
        }
        return copiedMessage;
    }

    @VisibleForTesting
    record PreparedTablesContext(List<EnrichedTableContext> tablesContext, List<ContextTable> validExtractedTables) {}

    /**
     * Deduplicates extracted tables against the user-selected tables, builds the combined
     * table context, enriches it, and validates extracted tables.
     */
    @VisibleForTesting
    PreparedTablesContext prepareTablesContext(AuthCtx authCtx, String projectKey,
            AbstractSQLConnection connection, SQLDialect dialect,
            List<SerializedDataset> datasets,
            List<ContextTable> selectedTables,
            @Nullable List<ContextTable> extractedTables) {
        // Tables are compared by their unquoted lookup key, so a table both selected and extracted
        // is enriched once and counted as selected.
        Set<String> selectedKeys = selectedTables != null
                ? selectedTables.stream()
                    .map(t -> buildTableLookupKey(t.catalog, t.schema, t.table))
                    .collect(Collectors.toSet())
                : Set.of();

        List<ContextTable> deduplicatedExtracted = extractedTables != null
                ? extractedTables.stream()
                    .filter(t -> !selectedKeys.contains(buildTableLookupKey(t.catalog, t.schema, t.table)))
                    .toList()
                : List.of();

        List<ContextTable> allTables = new ArrayList<>();
        if (selectedTables != null) {
            allTables.addAll(selectedTables);
        }
        allTables.addAll(deduplicatedExtracted);

        List<EnrichedTableContext> tablesContext;
        // With no tables at all, the enrichment and its schema lookups are skipped.
        if (!allTables.isEmpty()) {
            tablesContext = enrichTablesContext(
                    authCtx, projectKey, connection, dialect, datasets, allTables);
        } else {
            tablesContext = new ArrayList<>();
        }

        List<ContextTable> validExtracted = List.of();
        if (!deduplicatedExtracted.isEmpty()) {
            // An extracted table counts as resolved only if its enriched entry has columns.
            // Example: selected [s.a], extracted [s.a, s.b, s.c]; deduplication leaves [s.b, s.c];
            // if s.c gets no columns, resolved keys are {s.a, s.b} and validExtracted is [s.b].
            Set<String> resolvedKeys = tablesContext.stream()
                    .filter(tc -> tc.columns != null && !tc.columns.isEmpty())
                    .map(tc -> tc.lookupKey)
                    .collect(Collectors.toSet());

            validExtracted = deduplicatedExtracted.stream()
                    .filter(t -> resolvedKeys.contains(buildTableLookupKey(t.catalog, t.schema, t.table)))
                    .toList();

            Set<String> validExtractedKeys = validExtracted.stream()
                    .map(t -> buildTableLookupKey(t.catalog, t.schema, t.table))
                    .collect(Collectors.toSet());
            // Selected tables stay even without columns, while unresolved extracted ones are
            // removed; in the example the context keeps s.a and s.b and drops s.c. When nothing
            // was extracted this filter does not run.
            tablesContext = tablesContext.stream()
                    .filter(tc -> selectedKeys.contains(tc.lookupKey)
                            || validExtractedKeys.contains(tc.lookupKey))
                    .toList();

            if (validExtracted.size() < deduplicatedExtracted.size()) {
                logger.warn("Could not resolve tables extracted from query: " + deduplicatedExtracted.stream()
                        .map(t -> buildTableLookupKey(t.catalog, t.schema, t.table))
                        .filter(key -> !validExtractedKeys.contains(key))
                        .collect(Collectors.joining(", ")));
            }
        }

        return new PreparedTablesContext(tablesContext, validExtracted);
    }

    /**
     * Project SQL datasets on this connection are matched to the selected tables by lookup key and
     * take their schema from the dataset. All other tables are fetched in one batch from the
     * connection. Dataset-backed entries come first in selection order, then external ones in the
     * order the batch returns. An entry with no columns stands for a table whose schema could not
     * be fetched.
     */
    public List<EnrichedTableContext> enrichTablesContext(AuthCtx authCtx, String projectKey, AbstractSQLConnection sqlConnection, SQLDialect dialect, List<SerializedDataset> datasets, List<ContextTable> selectedTables) {
        List<EnrichedTableContext> tablesContext = new ArrayList<>();
        Map<String, SerializedDataset> datasetsByTableKey = new HashMap<>();
        for (SerializedDataset sds : datasets) {
            // Only SQL datasets whose resolved connection name equals this connection and whose
            // table is non-blank are indexed; if two datasets map to the same key, the later one
            // wins.
            if (sds.getParams() instanceof AbstractSQLDatasetHandler.AbstractSQLConfig sqlConfig) {
                AbstractSQLDatasetHandler.AbstractSQLConfig config = sqlConfig.getResolved(projectKey);
                if (config.connection != null && config.connection.equals(sqlConnection.name) && !StringUtils.isBlank(config.table)) {
                    String key = buildTableLookupKey(config.catalog, config.schema, config.table);
                    datasetsByTableKey.put(key, sds);
                }
            }
        }

        List<ContextTable> externalTables = new ArrayList<>();
        for (ContextTable selection : selectedTables) {
            String tableKey = buildTableLookupKey(selection.catalog, selection.schema, selection.table);
            SerializedDataset projectDataset = datasetsByTableKey.get(tableKey);

            if (projectDataset != null) {
                try {
                    Dataset dataset = Dataset.fromSerialized(projectDataset);
                    tablesContext.add(enrichTableContextFromDataset(dialect, dataset, projectKey));
                } catch (IllegalArgumentException e) {
                    logger.warn("Failed to get schema for dataset " + selection.table + ": " + e.getMessage());
                    tablesContext.add(enrichTableContextWithoutColumns(dialect, selection.catalog, selection.schema, selection.table));
                }
            } else {
                externalTables.add(selection);
            }
        }

        if (!externalTables.isEmpty()) {
            try {
                List<SQLTableFields> externalTablesFields = connectionsService.listSQLFields(sqlConnection, externalTables.stream().map(t -> new SQLTable(t.catalog, t.schema, t.table)).toList(), authCtx, projectKey);
                for (SQLTableFields tableWithFields : externalTablesFields) {
                    SQLTable table = tableWithFields.table();
                    // A table returned with no fields is kept as a column-less entry, so
                    // prepareTablesContext can treat it as unresolved.
                    if (tableWithFields.fields().isEmpty()) {
                        logger.warn("SQL Assistant failed to fetch schema for table: " + table.getTable() + " (connection: " + sqlConnection.name + ")");
                        tablesContext.add(enrichTableContextWithoutColumns(dialect, table.getCatalog(), table.getSchemaNullIfBlank(), table.getTable()));
                    } else {
                        tablesContext.add(enrichTableContextFromFields(dialect, table.getCatalog(), table.getSchemaNullIfBlank(), table.getTable(), tableWithFields.fields()));
                    }
                }
            } catch (Exception e) {
                // A failure of the whole batch still yields one column-less entry per external
                // table, so every selected table stays in the context.
                logger.warn("Failed to fetch schemas for external tables", e);
                for (ContextTable table : externalTables) {
                    tablesContext.add(enrichTableContextWithoutColumns(dialect, table.catalog, table.schema, table.table));
                }
            }
        }

        return tablesContext;
    }

    /**
     * Column names are taken already quoted from the fields, and a missing type is sent as
     * VARCHAR.
     */
    private EnrichedTableContext enrichTableContextFromFields(SQLDialect dialect, String catalog, String schema, String table, List<SQLUtils.SQLField> fields) {
        EnrichedTableContext ctx = new EnrichedTableContext();
        ctx.qualifiedName = dialect.getQuotedTableFullName(catalog, schema, table);
        ctx.lookupKey = buildTableLookupKey(catalog, schema, table);
        // The lookup key uses the raw names while catalog and schema are stored quoted, and empty
        // values become null rather than a quoted empty identifier.
        ctx.catalog = catalog != null && !catalog.isEmpty() ? dialect.quoteIdentifier(catalog) : null;
        ctx.schema = schema != null && !schema.isEmpty() ? dialect.quoteIdentifier(schema) : null;
        ctx.columns = fields.stream()
            .map(f -> new ColumnInfo(f.quotedName, f.type != null ? f.type : "VARCHAR"))
            .toList();
        return ctx;
    }

    private EnrichedTableContext enrichTableContextWithoutColumns(SQLDialect dialect, String catalog, String schema, String table) {
        EnrichedTableContext ctx = new EnrichedTableContext();
        ctx.qualifiedName = dialect.getQuotedTableFullName(catalog, schema, table);
        ctx.lookupKey = buildTableLookupKey(catalog, schema, table);
        ctx.catalog = catalog != null && !catalog.isEmpty() ? dialect.quoteIdentifier(catalog) : null;
        ctx.schema = schema != null && !schema.isEmpty() ? dialect.quoteIdentifier(schema) : null;
        ctx.columns = new ArrayList<>();
        return ctx;
    }

    /**
     * Catalog, schema and table come from the dataset config resolved for the project, and each
     * column gets a quoted name and the dialect's SQL declaration for its type.
     */
    private EnrichedTableContext enrichTableContextFromDataset(SQLDialect dialect, Dataset dataset, String projectKey) {
        AbstractSQLDatasetHandler.AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getResolved(projectKey);
        EnrichedTableContext ctx = new EnrichedTableContext();
        ctx.qualifiedName = dialect.getQuotedTableFullName(config.catalog, config.schema, config.table);
        ctx.lookupKey = buildTableLookupKey(config.catalog, config.schema, config.table);
        ctx.catalog = config.catalog != null && !config.catalog.isEmpty() ? dialect.quoteIdentifier(config.catalog) : null;
        ctx.schema = config.schema != null && !config.schema.isEmpty() ? dialect.quoteIdentifier(config.schema) : null;
        ctx.columns = dataset.getSchema().getColumns().stream()
            .map(col -> new ColumnInfo(dialect.quoteIdentifier(col.getName()), dialect.getSQLType(col, dataset).sqlDecl))
            .toList();
        return ctx;
    }

    /**
     * Joins the non-empty parts with dots and skips null or empty catalog and schema, so (null,
     * "sales", "orders") gives "sales.orders" and ("db", "", "t") gives "db.t". Names are not
     * quoted, and keys are compared as exact, case-sensitive strings.
     */
    private String buildTableLookupKey(String catalog, String schema, String table) {
        StringBuilder sb = new StringBuilder();
        if (catalog != null && !catalog.isEmpty()) {
            sb.append(catalog).append(".");
        }
        if (schema != null && !schema.isEmpty()) {
            sb.append(schema).append(".");
        }
        sb.append(table);
        return sb.toString();
    }

    /**
     * Static and shared with the nested future thread, which logs through the same logger.
     */
    private static final DKULogger logger = DKULogger.getLogger(SQLAssistantService.class);
}
