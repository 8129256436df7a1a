/*
 * Stores LLM conversations and their messages in two SQL tables, where messages form a tree
 * through parent ids and each conversation row records a head message id, its timestamp and a
 * current context. Subclasses supply connections through openConnection and may override
 * readConversationMetadataForUpdate; initializeStoreSchema creates the schema-info, conversation
 * and message tables and indexes that every other method queries, and rejects any stored schema
 * version other than CURRENT_SCHEMA_VERSION. Each write runs in one transaction: appends read the
 * conversation, check its archived state and the parent, insert messages, then move the head with
 * a compare-and-set update that raises a conflict if the head changed meanwhile. Reads return the
 * whole tree, one branch, or a branch plus its descendants, with parents ordered before children.
 */
package com.daltetra.dip.llm.conversations;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.llm.online.LLMClient.AbstractToolCall;
import com.daltetra.dip.llm.online.LLMClient.ChatMessage;
import com.daltetra.dip.llm.online.LLMClient.ToolOutput;
import com.daltetra.dip.llm.online.LLMClient.ToolValidationRequest;
import com.daltetra.dip.llm.online.LLMClient.ToolValidationResponse;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

abstract class AbstractSQLConversationStore implements ConversationStore {

    /**
     * Written into the schema-info row for a new store; validateSchemaInfo accepts only an exact
     * match, so raising this number makes initialization throw for every store still holding the
     * lower value.
     */
    static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * Holds a single row keyed by DEFAULT_STORE_ID that records the schema version and the product
     * versions that created and last updated the store.
     */
    private static final String SCHEMA_INFO_TABLE = "llm_conversation_schema_info";
    private static final String DEFAULT_STORE_ID = "default";
    /**
     * Table names are concatenated straight into SQL text, so they must stay valid plain
     * identifiers.
     */
    protected static final String CONVERSATIONS_TABLE = "llm_conversations";
    protected static final String MESSAGES_TABLE = "llm_conversation_messages";

    /**
     * Protected and final so subclasses can trigger schema setup without altering it; running it
     * again on an existing store only repeats the version check, because every CREATE uses IF NOT
     * EXISTS and the version row is inserted only when absent.
     */
    protected final void initializeStoreSchema() {
        initializeSchema();
    }

    @Override
    public void createConversation(PersistedConversation conversation) {
        // Input is checked before a connection is opened, so invalid conversations never reach the
        // database.
        validateConversation(conversation);
        try (SQLConnectionWrapper connection = openConnection(conversation.projectKey)) {
            // Autocommit is turned off so the rollback below can undo a failed insert before the
            // connection closes.
            connection.setAutoCommit(false);
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO " + CONVERSATIONS_TABLE + " (project_key, conversation_id, querying_user_id, dss_version, end_user_id, " +
                            "archived_at, created_at, updated_at, last_message_at, last_message_id, current_context, default_llm_id, metadata) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                statement.setString(1, conversation.projectKey);
                statement.setString(2, conversation.conversationId);
                statement.setString(3, conversation.queryingUserId);
                // A blank or null version in the input is replaced by the running product version,
                // because the column is NOT NULL.
                statement.setString(4, effectiveDssVersion(conversation.dssVersion));
                bindNullableString(statement, 5, conversation.endUserId);
                bindNullableLong(statement, 6, conversation.archivedAt);
                statement.setLong(7, conversation.createdAt);
                statement.setLong(8, conversation.updatedAt);
                bindNullableLong(statement, 9, conversation.lastMessageAt);
                bindNullableString(statement, 10, conversation.lastMessageId);
                bindNullableJson(statement, 11, conversation.currentContext);
                bindNullableString(statement, 12, conversation.defaultLlmId);
                bindNullableJson(statement, 13, conversation.metadata);
                statement.executeUpdate();
            } catch (SQLException e) {
                connection.rollback();
                if (isPrimaryKeyViolation(e)) {
                    throw new ConversationAlreadyExistsException("Conversation already exists: " + conversation.conversationId);
                }
                throw e;
            }
            // Commit runs only after the insert succeeded and its statement closed; any earlier
            // failure has already rolled back.
            connection.commit();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to create conversation " + conversation.conversationId, e);
        }
    }

    @Override
    public @Nullable PersistedConversation getConversation(String projectKey, String conversationId) {
        validateIdentity(projectKey, conversationId);
        try (SQLConnectionWrapper connection = openConnection(projectKey)) {
            // Returns null when no row matches; callers that need the conversation to exist must
            // check for that themselves.
            return readConversationMetadata(connection, projectKey, conversationId);
        } catch (SQLException e) {
            throw new RuntimeException("Failed to load conversation " + conversationId, e);
        }
    }

    @Override
    public List<PersistedConversationMessage> getConversationMessages(String projectKey, String conversationId, @Nullable String messageId, boolean withThreads) {
        validateIdentity(projectKey, conversationId);
        try (SQLConnectionWrapper connection = openConnection(projectKey)) {
            // Existence is checked first, so a missing conversation raises
            // ConversationNotFoundException instead of yielding an empty list.
            PersistedConversation conversation = readConversationMetadata(connection, projectKey, conversationId);
            if (conversation == null) {
                throw new ConversationNotFoundException("Conversation not found: " + conversationId);
            }
            // The list is already in parent-first order from orderMessagesParentFirst, and every
            // later filter keeps that order.
            List<PersistedConversationMessage> allMessages = readAllMessages(connection, projectKey, conversationId);
            // With no target and threads requested, the whole tree is returned without building
            // the id map.
            if (messageId == null && withThreads) {
                return allMessages;
            }
            Map<String, PersistedConversationMessage> messagesById = new HashMap<>();
            for (PersistedConversationMessage message : allMessages) {
                messagesById.put(message.messageId, message);
            }
            // With no explicit target the branch ends at the conversation head; a conversation
            // that has no head yet, as after creation with no messages, gives an empty list.
            String targetMessageId = messageId == null ? conversation.lastMessageId : messageId;
            if (targetMessageId == null) {
                return List.of();
            }
            // The branch comes from rebuildBranch on the conversation, using the id map built from
            // every row of this conversation.
            List<PersistedConversationMessage> parentMessages = conversation.rebuildBranch(targetMessageId, messagesById);
            if (!withThreads) {
                return parentMessages;
            }
            // The set only records which ids to keep; the returned order comes from filtering
            // allMessages, so it stays parent-first instead of following insertion into the set.
            Set<String> selectedMessageIds = new LinkedHashSet<>();
            parentMessages.forEach(message -> selectedMessageIds.add(message.messageId));
            // Adds every message below the target, so sibling threads that split off further down
            // the branch are included.
            addDescendantMessageIds(targetMessageId, allMessages, selectedMessageIds);
            return allMessages.stream().filter(message -> selectedMessageIds.contains(message.messageId)).toList();
        } catch (ConversationNotFoundException | ConversationStateConflictException e) {
            throw e;
        } catch (SQLException e) {
            throw new RuntimeException("Failed to load messages for conversation " + conversationId, e);
        }
    }

    @Override
    public List<PersistedConversation> listConversations(String projectKey, @Nullable String endUserId, boolean includeArchived) {
        // Only projectKey is required; a null endUserId lists conversations of all end users.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "projectKey cannot be blank");
        StringBuilder sql = new StringBuilder("SELECT project_key, conversation_id, querying_user_id, dss_version, end_user_id, archived_at, created_at, updated_at, last_message_at, last_message_id, current_context, default_llm_id, metadata FROM ")
                .append(CONVERSATIONS_TABLE)
                .append(" WHERE project_key = ?");
        // Filters are appended conditionally, so parameter positions shift: projectKey is always
        // index 1 and endUserId is index 2 only when present, while the archived filter takes no
        // parameter.
        if (endUserId != null) {
            sql.append(" AND end_user_id = ?");
        }
        if (!includeArchived) {
            sql.append(" AND archived_at IS NULL");
        }
        // Most recent activity first: a conversation with messages sorts by its last message time,
        // one without sorts by its creation time, and conversation_id breaks ties; for example A
        // created at 100 with no messages and B created at 50 with a last message at 200 come out
        // B then A.
        sql.append(" ORDER BY COALESCE(last_message_at, created_at) DESC, conversation_id ASC");

        List<PersistedConversation> conversations = new ArrayList<>();
        try (SQLConnectionWrapper connection = openConnection(projectKey);
             PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            statement.setString(1, projectKey);
            if (endUserId != null) {
                statement.setString(2, endUserId);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // Each row is mapped with the same column set that readConversationMetadata
                    // uses.
                    conversations.add(mapConversation(resultSet));
                }
            }
            return conversations;
        } catch (SQLException e) {
            throw new RuntimeException("Failed to list conversations for project " + projectKey, e);
        }
    }

    @Override
    public void updateConversationProperties(ConversationPropertiesUpdate update) {
        Preconditions.checkNotNull(update, "update cannot be null");
        // Field checks are delegated to the update object before any connection is opened.
        update.validateForStorage();
        try (SQLConnectionWrapper connection = openConnection(update.projectKey)) {
            connection.setAutoCommit(false);
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE " + CONVERSATIONS_TABLE + " SET dss_version = ?, end_user_id = ?, archived_at = ?, updated_at = ?, default_llm_id = ?, metadata = ? " +
                            "WHERE project_key = ? AND conversation_id = ?")) {
                // The stored version is always replaced by the running product version, whatever
                // the update carries.
                statement.setString(1, currentDssVersion());
                // Every listed column is overwritten, including with null: a null endUserId,
                // defaultLlmId or metadata clears the column, and a null archivedAt clears
                // archived_at, which makes the conversation active again, so callers must send the
                // full desired values.
                bindNullableString(statement, 2, update.endUserId);
                bindNullableLong(statement, 3, update.archivedAt);
                statement.setLong(4, update.updatedAt);
                bindNullableString(statement, 5, update.defaultLlmId);
                bindNullableJson(statement, 6, update.metadata);
                statement.setString(7, update.projectKey);
                statement.setString(8, update.conversationId);
                int updatedRows = statement.executeUpdate();
                // Zero rows means no conversation with that key; the exception is thrown inside
                // the inner try so the rollback runs, then it propagates unwrapped because the
                // outer handler catches only SQLException.
                if (updatedRows == 0) {
                    throw new ConversationNotFoundException("Conversation not found: " + update.conversationId);
                }
                connection.commit();
            } catch (RuntimeException | SQLException e) {
                connection.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to update conversation " + update.conversationId, e);
        }
    }

    @Override
    public void deleteConversation(String projectKey, String conversationId) {
        validateIdentity(projectKey, conversationId);
        try (SQLConnectionWrapper connection = openConnection(projectKey)) {
            connection.setAutoCommit(false);
            // Only the conversation row is deleted here; its message rows go through the ON DELETE
            // CASCADE foreign key declared in createCurrentTables.
            try (PreparedStatement statement = connection.prepareStatement(
                    "DELETE FROM " + CONVERSATIONS_TABLE + " WHERE project_key = ? AND conversation_id = ?")) {
                statement.setString(1, projectKey);
                statement.setString(2, conversationId);
                int deletedRows = statement.executeUpdate();
                if (deletedRows == 0) {
                    throw new ConversationNotFoundException("Conversation not found: " + conversationId);
                }
                connection.commit();
            } catch (RuntimeException | SQLException e) {
                connection.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to delete conversation " + conversationId, e);
        }
    }

    @Override
    public List<PersistedConversationMessage> appendInputMessages(String projectKey, String conversationId, @Nullable String parentMessageId,
                                                                  List<PersistedConversationMessage> messages, long updatedAt) {
        validateIdentity(projectKey, conversationId);
        Preconditions.checkNotNull(messages, "messages cannot be null");
        Preconditions.checkArgument(!messages.isEmpty(), "messages cannot be empty");
        // The inputs are passed through the PersistedConversationMessage constructor, and the
        // constructed objects, not the caller's, receive parent ids, end user and context below
        // and are returned.
        List<PersistedConversationMessage> messagesToInsert = messages.stream().map(PersistedConversationMessage::new).toList();
        // A continuation is exactly one message whose role is tool or toolValidationResponses,
        // answering pending tool calls or validation requests; any other batch must hold only user
        // or system messages, so [user, system] and [tool] pass while [tool, tool] fails the role
        // check.
        boolean isContinuation = messagesToInsert.size() == 1
                && ("tool".equals(messagesToInsert.get(0).role)
                || "toolValidationResponses".equals(messagesToInsert.get(0).role));
        if (!isContinuation) {
            for (PersistedConversationMessage messageToInsert : messagesToInsert) {
                if (!"user".equals(messageToInsert.role)
                        && !"system".equals(messageToInsert.role)) {
                    throw new IllegalArgumentException("Input message roles must be either 'user' or 'system', except for singleton continuations");
                }
            }
        }

        try (SQLConnectionWrapper connection = openConnection(projectKey)) {
            connection.setAutoCommit(false);
            try {
                // Goes through the overridable hook so subclasses can read the row under a lock;
                // the head compare-and-set further down detects a concurrent change either way.
                PersistedConversation conversation = readConversationMetadataForUpdate(connection, projectKey, conversationId);
                if (conversation == null) {
                    throw new ConversationNotFoundException("Conversation not found: " + conversationId);
                }
                if (conversation.isArchived()) {
                    throw new ConversationArchivedException("Conversation is archived: " + conversationId);
                }

                // A blank parent id counts as absent, so "  " becomes null and the conversation
                // head is used as the parent instead.
                String requestedParentMessageId = StringUtils.trimToNull(parentMessageId);
                String resolvedParentMessageId = requestedParentMessageId == null ? conversation.lastMessageId : requestedParentMessageId;
                // readMessage returns null for a null id, so an empty conversation with no parent
                // gives a null parent; user and system messages accept that, while both
                // continuation validators reject it as a conflict.
                PersistedConversationMessage parentMessage = readMessage(connection, projectKey, conversationId, resolvedParentMessageId);
                // Only an id that was given or taken from the head but has no stored row is an
                // error; a null id with no row is the empty-conversation case.
                if (resolvedParentMessageId != null && parentMessage == null) {
                    throw new ConversationStateConflictException("Unknown parent message: " + resolvedParentMessageId);
                }

                if (isContinuation) {
                    validateContinuationMessage(parentMessage, messagesToInsert.get(0));
                } else {
                    validateUserOrSystemMessageParent(parentMessage);
                }

                // The new messages inherit the parent's context; each one gets its own deep copy
                // so no two rows or the head update share one mutable JsonObject.
                JsonObject baseContext = parentMessage != null && parentMessage.context != null
                        ? parentMessage.context.deepCopy() : null;

                // Links the batch into a chain: with parent P and inputs A then B, A gets parent
                // P, B gets parent A, and B becomes the new head.
                String nextParentMessageId = resolvedParentMessageId;
                for (PersistedConversationMessage messageToInsert : messagesToInsert) {
                    messageToInsert.parentMessageId = nextParentMessageId;
                    // The end user always comes from the conversation, whatever the input messages
                    // carried.
                    messageToInsert.endUserId = conversation.endUserId;
                    messageToInsert.context = baseContext == null ? null : baseContext.deepCopy();
                    nextParentMessageId = messageToInsert.messageId;
                }

                insertMessages(connection, projectKey, conversationId, messagesToInsert);

                PersistedConversationMessage newHead = messagesToInsert.get(messagesToInsert.size() - 1);
                // Compares against the head read at the start of this transaction; if another
                // writer moved it, or archived the conversation, in between, zero rows are updated
                // and the rollback also removes the messages just inserted. When the caller picked
                // an older parent, the head still moves to the new message.
                int updatedRows = updateConversationHead(connection, projectKey, conversationId, conversation.lastMessageId,
                        newHead, baseContext, updatedAt);
                if (updatedRows == 0) {
                    throw new ConversationStateConflictException("Expected current head " + conversation.lastMessageId + " but found a different value");
                }
                connection.commit();
                return messagesToInsert;
            } catch (RuntimeException | SQLException e) {
                connection.rollback();
                throw e;
            }
        } catch (ConversationNotFoundException | ConversationArchivedException | ConversationStateConflictException e) {
            throw e;
        } catch (SQLException e) {
            throw new RuntimeException("Failed to append input messages to conversation " + conversationId, e);
        }
    }


    @Override
    public void appendMessages(String projectKey, String conversationId, ConversationAppend append) {
        validateIdentity(projectKey, conversationId);
        Preconditions.checkNotNull(append, "append cannot be null");
        // Unlike appendInputMessages, this path takes parent ids, context and the expected head
        // from the caller and applies no role checks; insertMessages still verifies that each
        // parent exists.
        append.validateForStorage();

        try (SQLConnectionWrapper connection = openConnection(projectKey)) {
            connection.setAutoCommit(false);
            try {
                PersistedConversation conversation = readConversationMetadataForUpdate(connection, projectKey, conversationId);
                if (conversation == null) {
                    throw new ConversationNotFoundException("Conversation not found: " + conversationId);
                }
                if (conversation.isArchived()) {
                    throw new ConversationArchivedException("Conversation is archived: " + conversationId);
                }

                insertMessages(connection, projectKey, conversationId, append.messages);
                // The last element of the list becomes the head, so callers must order the list
                // ending with the newest message.
                PersistedConversationMessage newHead = append.messages.get(append.messages.size() - 1);
                // The expected head is the caller's value, not the one just read, so an append
                // computed against a stale head fails as a conflict.
                int updatedRows = updateConversationHead(connection, projectKey, conversationId, append.expectedCurrentHeadMessageId,
                        newHead, append.currentContext, append.updatedAt);
                if (updatedRows == 0) {
                    throw new ConversationStateConflictException("Expected current head " + append.expectedCurrentHeadMessageId + " but found a different value");
                }
                connection.commit();
            } catch (RuntimeException | SQLException e) {
                connection.rollback();
                throw e;
            }
        } catch (ConversationNotFoundException | ConversationArchivedException | ConversationStateConflictException e) {
            throw e;
        } catch (SQLException e) {
            throw new RuntimeException("Failed to append messages to conversation " + conversationId, e);
        }
    }

    // Moves the head only if it still points at the expected message; returns the number of updated rows
    private int updateConversationHead(SQLConnectionWrapper connection, String projectKey, String conversationId,
                                       @Nullable String expectedCurrentHeadMessageId, PersistedConversationMessage newHead,
                                       @Nullable JsonObject currentContext, long updatedAt) throws SQLException {
        // Keeps updated_at from being earlier than the new head: updatedAt 100 with a head created
        // at 150 stores 150.
        long effectiveUpdatedAt = Math.max(updatedAt, newHead.createdAt);
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE " + CONVERSATIONS_TABLE + " SET updated_at = ?, last_message_at = ?, last_message_id = ?, current_context = ?, dss_version = ? " +
                        "WHERE project_key = ? AND conversation_id = ? AND archived_at IS NULL AND ((last_message_id IS NULL AND ? IS NULL) OR last_message_id = ?)")) {
            statement.setLong(1, effectiveUpdatedAt);
            statement.setLong(2, newHead.createdAt);
            statement.setString(3, newHead.messageId);
            bindNullableJson(statement, 4, currentContext);
            statement.setString(5, currentDssVersion());
            statement.setString(6, projectKey);
            statement.setString(7, conversationId);
            bindNullableString(statement, 8, expectedCurrentHeadMessageId);
            bindNullableString(statement, 9, expectedCurrentHeadMessageId);
            return statement.executeUpdate();
        }
    }

    private @Nullable PersistedConversationMessage readMessage(SQLConnectionWrapper connection, String projectKey,
                                                               String conversationId, @Nullable String messageId) throws SQLException {
        // Null means no message was asked for, so no query runs.
        if (messageId == null) {
            return null;
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT message_id, parent_message_id, querying_user_id, dss_version, end_user_id, role, status, message_payload, context, trace, error_metadata, created_at " +
                        "FROM " + MESSAGES_TABLE + " WHERE project_key = ? AND conversation_id = ? AND message_id = ?")) {
            statement.setString(1, projectKey);
            statement.setString(2, conversationId);
            statement.setString(3, messageId);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? mapMessage(resultSet) : null;
            }
        }
    }

    private void validateContinuationMessage(@Nullable PersistedConversationMessage parentMessage, PersistedConversationMessage inputMessage) {
        // Dispatches on the stored role; only the two continuation roles have a validator, any
        // other role is rejected.
        switch (inputMessage.role) {
            case "tool":
                validateToolOutputs(parentMessage, inputMessage.messagePayload.toolOutputs);
                break;
            case "toolValidationResponses":
                validateToolValidationResponses(parentMessage, inputMessage.messagePayload.toolValidationResponses);
                break;
            default:
                throw new IllegalArgumentException("Continuation message role must be either 'tool' or 'toolValidationResponses'");
        }
    }

    /**
     * A null parent is the start of an empty conversation and is always accepted; otherwise
     * pending tool calls or a pending validation-request message must be answered before a user or
     * system message can follow.
     */
    private void validateUserOrSystemMessageParent(@Nullable PersistedConversationMessage parentMessage) {
        if (parentMessage == null) {
            return;
        }
        if ("assistant".equals(parentMessage.role) && parentMessage.messagePayload.toolCalls != null &&
                !parentMessage.messagePayload.toolCalls.isEmpty()) {
            throw new ConversationStateConflictException("User/system messages cannot follow a message with pending tool calls");
        }
        if ("toolValidationRequests".equals(parentMessage.role)) {
            throw new ConversationStateConflictException("User/system messages cannot follow a message with pending tool validation requests");
        }
    }

    /**
     * The single tool message must answer every pending call of an assistant parent exactly once:
     * with calls {a, b}, outputs {a, b} pass, {a} fails the final set comparison, and {a, a} fails
     * the duplicate check.
     */
    private void validateToolOutputs(@Nullable PersistedConversationMessage parentMessage, List<ToolOutput> toolOutputs) {
        if (toolOutputs == null || toolOutputs.isEmpty()) {
            throw new IllegalArgumentException("Tool messages must contain tool outputs");
        }
        if (parentMessage == null) {
            throw new ConversationStateConflictException("Conversation has no pending tool calls");
        }
        if (!"assistant".equals(parentMessage.role) || parentMessage.messagePayload.toolCalls == null
                || parentMessage.messagePayload.toolCalls.isEmpty()) {
            throw new ConversationStateConflictException("Selected parent has no pending tool calls");
        }
        Set<String> expectedIds = new HashSet<>();
        for (AbstractToolCall toolCall : parentMessage.messagePayload.toolCalls) {
            // Bad ids on the stored parent are reported as a state conflict, while bad ids in the
            // caller's outputs below are reported as IllegalArgumentException.
            if (toolCall == null || StringUtils.isBlank(toolCall.id) || !expectedIds.add(toolCall.id)) {
                throw new ConversationStateConflictException("Pending tool calls must have unique non-blank ids");
            }
        }
        Set<String> providedIds = new HashSet<>();
        for (ToolOutput toolOutput : toolOutputs) {
            if (toolOutput == null || StringUtils.isBlank(toolOutput.callId)) {
                throw new IllegalArgumentException("Tool outputs must have non-blank callIds");
            }
            if (!providedIds.add(toolOutput.callId)) {
                throw new IllegalArgumentException("Each pending tool call must have exactly one output");
            }
        }
        // Set equality rejects both missing and extra ids in a single check.
        if (!Objects.equals(expectedIds, providedIds)) {
            throw new ConversationStateConflictException("Provided tool outputs must exactly match the selected parent tool call ids");
        }
    }

    /**
     * Mirrors validateToolOutputs for validation requests: with requests {r1, r2}, responses {r1,
     * r2} pass, {r1} or {r1, r3} fail the set comparison, and {r1, r1} fails the duplicate check.
     */
    private void validateToolValidationResponses(@Nullable PersistedConversationMessage parentMessage,
                                                   List<ToolValidationResponse> toolValidationResponses) {
        if (toolValidationResponses == null || toolValidationResponses.isEmpty()) {
            throw new IllegalArgumentException("Tool validation response messages must not be empty");
        }
        if (parentMessage == null) {
            throw new ConversationStateConflictException("Conversation has no pending validation requests");
        }
        if (!"toolValidationRequests".equals(parentMessage.role)
                || parentMessage.messagePayload.toolValidationRequests == null
                || parentMessage.messagePayload.toolValidationRequests.isEmpty()) {
            throw new ConversationStateConflictException("Selected parent has no pending validation requests");
        }
        Set<String> expectedIds = new HashSet<>();
        for (ToolValidationRequest request : parentMessage.messagePayload.toolValidationRequests) {
            if (request == null || StringUtils.isBlank(request.id) || !expectedIds.add(request.id)) {
                throw new ConversationStateConflictException("Pending tool validation requests must have unique non-blank ids");
            }
        }
        Set<String> providedIds = new HashSet<>();
        for (ToolValidationResponse response : toolValidationResponses) {
            if (response == null || StringUtils.isBlank(response.validationRequestId)) {
                throw new IllegalArgumentException("Tool validation responses must have non-blank validationRequestIds");
            }
            if (!providedIds.add(response.validationRequestId)) {
                throw new IllegalArgumentException("Each pending tool validation request must have exactly one response");
            }
        }
        if (!Objects.equals(expectedIds, providedIds)) {
            throw new ConversationStateConflictException("Provided toolValidationResponses must exactly match the selected parent validationRequestIds");
        }
    }

    /**
     * Called with null for schema setup and with the project key for data access; every caller
     * closes the returned connection through try-with-resources and relies on it supporting
     * setAutoCommit, commit and rollback.
     */
    protected abstract SQLConnectionWrapper openConnection(@Nullable String projectKey) throws SQLException;

    /**
     * The default reads without any lock, like getConversation; subclasses can override it to lock
     * the conversation row for the rest of the transaction.
     */
    protected @Nullable PersistedConversation readConversationMetadataForUpdate(SQLConnectionWrapper connection, String projectKey, String conversationId) throws SQLException {
        return readConversationMetadata(connection, projectKey, conversationId);
    }

    /**
     * Reuses one prepared statement for the whole batch; ids inserted so far are tracked so a
     * message may name an earlier message of the same batch as its parent, which means a parent
     * must come before its child in the list.
     */
    private void insertMessages(SQLConnectionWrapper connection, String projectKey, String conversationId,
                                List<PersistedConversationMessage> messages) throws SQLException {
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO " + MESSAGES_TABLE + " (project_key, conversation_id, message_id, parent_message_id, querying_user_id, dss_version, end_user_id, role, status, " +
                        "message_payload, context, trace, error_metadata, created_at) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            List<String> insertedMessageIds = new ArrayList<>();
            for (PersistedConversationMessage message : messages) {
                // Each message is checked and its parent verified before binding, so a bad message
                // stops the batch at that point and the caller's rollback discards the earlier
                // inserts.
                message.validateForStorage();
                validateParentExists(connection, projectKey, conversationId, message.parentMessageId, insertedMessageIds);
                insert.setString(1, projectKey);
                insert.setString(2, conversationId);
                insert.setString(3, message.messageId);
                bindNullableString(insert, 4, message.parentMessageId);
                insert.setString(5, message.queryingUserId);
                insert.setString(6, effectiveDssVersion(message.dssVersion));
                bindNullableString(insert, 7, message.endUserId);
                insert.setString(8, message.role);
                insert.setString(9, message.status);
                // The payload is always serialized because message_payload is NOT NULL, while
                // context, trace and error metadata may be null.
                insert.setString(10, JSON.json(message.messagePayload));
                bindNullableJson(insert, 11, message.context);
                bindNullableJson(insert, 12, message.trace);
                bindNullableJson(insert, 13, message.errorMetadata);
                insert.setLong(14, message.createdAt);
                try {
                    insert.executeUpdate();
                } catch (SQLException e) {
                    if (isPrimaryKeyViolation(e)) {
                        throw new ConversationStateConflictException("Message already exists: " + message.messageId);
                    }
                    throw e;
                }
                // Recorded only after a successful insert, so later messages can point to it.
                insertedMessageIds.add(message.messageId);
            }
        }
    }

    private void validateParentExists(SQLConnectionWrapper connection, String projectKey, String conversationId,
                                      @Nullable String parentMessageId, List<String> insertedMessageIds) throws SQLException {
        // Parents from earlier in the batch skip the query; the lookup filters on conversation_id
        // too, so a parent stored in another conversation counts as unknown.
        if (parentMessageId == null || insertedMessageIds.contains(parentMessageId)) {
            return;
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT 1 FROM " + MESSAGES_TABLE + " WHERE project_key = ? AND conversation_id = ? AND message_id = ?")) {
            statement.setString(1, projectKey);
            statement.setString(2, conversationId);
            statement.setString(3, parentMessageId);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    throw new ConversationStateConflictException("Unknown parent message: " + parentMessageId);
                }
            }
        }
    }

    /**
     * Breadth-first walk from the given message: each dequeued id scans every message for its
     * children, so the cost grows with the message count times the number of descendants.
     */
    private void addDescendantMessageIds(String messageId, List<PersistedConversationMessage> allMessages, Set<String> selectedMessageIds) {
        ArrayDeque<String> pending = new ArrayDeque<>();
        pending.add(messageId);
        while (!pending.isEmpty()) {
            String parentId = pending.removeFirst();
            for (PersistedConversationMessage message : allMessages) {
                // The set insert both collects the id and prevents re-queuing, so ids already
                // selected, such as those on the branch, are not expanded again and a cycle cannot
                // loop forever.
                if (Objects.equals(message.parentMessageId, parentId) && selectedMessageIds.add(message.messageId)) {
                    pending.addLast(message.messageId);
                }
            }
        }
    }

    private List<PersistedConversationMessage> readAllMessages(SQLConnectionWrapper connection, String projectKey,
                                                               String conversationId) throws SQLException {
        List<PersistedConversationMessage> messages = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT message_id, parent_message_id, querying_user_id, dss_version, end_user_id, role, status, message_payload, context, trace, error_metadata, created_at " +
                        "FROM " + MESSAGES_TABLE + " WHERE project_key = ? AND conversation_id = ? ORDER BY created_at ASC, message_id ASC")) {
            statement.setString(1, projectKey);
            statement.setString(2, conversationId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    messages.add(mapMessage(resultSet));
                }
            }
        }
        return orderMessagesParentFirst(messages);
    }

    // Parents always come before their children; ready messages are taken by creation time, then id
    private List<PersistedConversationMessage> orderMessagesParentFirst(List<PersistedConversationMessage> messages) {
        // Both maps are built in one pass over the rows.
        Map<String, PersistedConversationMessage> messagesById = new HashMap<>();
        Map<String, List<PersistedConversationMessage>> childrenByParentId = new HashMap<>();
        for (PersistedConversationMessage message : messages) {
            messagesById.put(message.messageId, message);
            if (message.parentMessageId != null) {
                childrenByParentId.computeIfAbsent(message.parentMessageId, ignored -> new ArrayList<>()).add(message);
            }
        }

        Comparator<PersistedConversationMessage> chronologicalOrder = Comparator
                .comparingLong((PersistedConversationMessage message) -> message.createdAt)
                .thenComparing(message -> message.messageId);
        PriorityQueue<PersistedConversationMessage> readyMessages = new PriorityQueue<>(chronologicalOrder);
        for (PersistedConversationMessage message : messages) {
            // Messages with no parent, or whose parent is not among this conversation's rows,
            // start as ready and are treated as roots.
            if (message.parentMessageId == null || !messagesById.containsKey(message.parentMessageId)) {
                readyMessages.add(message);
            }
        }

        List<PersistedConversationMessage> orderedMessages = new ArrayList<>(messages.size());
        while (!readyMessages.isEmpty()) {
            PersistedConversationMessage message = readyMessages.remove();
            orderedMessages.add(message);
            // A child becomes ready only after its parent is emitted: with root R at 3, root P at
            // 5 and child C of P at 1, the output is R, P, C, so C follows its parent despite
            // being older.
            readyMessages.addAll(childrenByParentId.getOrDefault(message.messageId, List.of()));
        }
        // Messages in a cycle, such as A with parent B and B with parent A, each have a known
        // parent and never become ready, so fewer messages come out than went in.
        if (orderedMessages.size() != messages.size()) {
            throw new ConversationStateConflictException("Conversation messages contain a parent cycle");
        }
        return orderedMessages;
    }

    private @Nullable PersistedConversation readConversationMetadata(SQLConnectionWrapper connection, String projectKey,
                                                                     String conversationId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT project_key, conversation_id, querying_user_id, dss_version, end_user_id, archived_at, created_at, updated_at, last_message_at, last_message_id, " +
                        "current_context, default_llm_id, metadata FROM " + CONVERSATIONS_TABLE + " WHERE project_key = ? AND conversation_id = ?")) {
            statement.setString(1, projectKey);
            statement.setString(2, conversationId);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return null;
                }
                return mapConversation(resultSet);
            }
        }
    }

    /**
     * Reads columns by name; the nullable timestamps go through getNullableLong because getLong
     * returns 0 for SQL NULL.
     */
    private PersistedConversation mapConversation(ResultSet resultSet) throws SQLException {
        PersistedConversation conversation = new PersistedConversation();
        conversation.projectKey = resultSet.getString("project_key");
        conversation.conversationId = resultSet.getString("conversation_id");
        conversation.queryingUserId = resultSet.getString("querying_user_id");
        conversation.dssVersion = resultSet.getString("dss_version");
        conversation.endUserId = resultSet.getString("end_user_id");
        conversation.archivedAt = getNullableLong(resultSet, "archived_at");
        conversation.createdAt = resultSet.getLong("created_at");
        conversation.updatedAt = resultSet.getLong("updated_at");
        conversation.lastMessageAt = getNullableLong(resultSet, "last_message_at");
        conversation.lastMessageId = resultSet.getString("last_message_id");
        conversation.currentContext = parseNullableJsonObject(resultSet.getString("current_context"));
        conversation.defaultLlmId = resultSet.getString("default_llm_id");
        conversation.metadata = parseNullableJsonObject(resultSet.getString("metadata"));
        return conversation;
    }

    private PersistedConversationMessage mapMessage(ResultSet resultSet) throws SQLException {
        PersistedConversationMessage message = new PersistedConversationMessage();
        message.messageId = resultSet.getString("message_id");
        message.parentMessageId = resultSet.getString("parent_message_id");
        message.queryingUserId = resultSet.getString("querying_user_id");
        message.dssVersion = resultSet.getString("dss_version");
        message.endUserId = resultSet.getString("end_user_id");
        message.role = resultSet.getString("role");
        message.status = resultSet.getString("status");
        // The payload column is parsed back into a ChatMessage; the role check that follows throws
        // IllegalArgumentException on read when the stored role and payload role differ.
        message.messagePayload = (ChatMessage) JSON.parse(resultSet.getString("message_payload"), ChatMessage.class);
        message.context = parseNullableJsonObject(resultSet.getString("context"));
        message.trace = parseNullableJsonObject(resultSet.getString("trace"));
        message.errorMetadata = parseNullableJsonObject(resultSet.getString("error_metadata"));
        message.createdAt = resultSet.getLong("created_at");
        // Runs on every mapped message, so one inconsistent row makes the whole conversation read
        // fail.
        assertRoleConsistency(message);
        return message;
    }

    private void initializeSchema() {
        // Opened without a project key because the schema is shared by all projects.
        try (SQLConnectionWrapper connection = openConnection(null);
             Statement statement = connection.createStatement()) {
            // Creation of the info table, the version check, the version row, the tables and the
            // indexes are committed together; whether schema statements are undone by a failure
            // depends on the database.
            connection.setAutoCommit(false);
            createSchemaInfoTable(statement);
            validateSchemaInfo(connection);
            createCurrentTables(statement);
            ensureIndexes(statement);
            connection.commit();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to initialize conversation store schema", e);
        }
    }

    private void createSchemaInfoTable(Statement statement) throws SQLException {
        // Timestamps are BIGINT columns, filled with millisecond values where this class creates
        // them.
        statement.execute("CREATE TABLE IF NOT EXISTS " + SCHEMA_INFO_TABLE + " (" +
                "store_id TEXT NOT NULL PRIMARY KEY," +
                "schema_version INT NOT NULL," +
                "created_dss_version TEXT NOT NULL," +
                "updated_dss_version TEXT NOT NULL," +
                "updated_at BIGINT NOT NULL" +
                ")");
    }

    /**
     * A missing row means a fresh store, which is stamped with the current version; an existing
     * row must match it exactly.
     */
    private void validateSchemaInfo(SQLConnectionWrapper connection) throws SQLException {
        Integer storedSchemaVersion = readSchemaVersion(connection);
        if (storedSchemaVersion == null) {
            insertSchemaInfo(connection);
            return;
        }
        if (storedSchemaVersion > CURRENT_SCHEMA_VERSION) {
            throw new IllegalStateException("Conversation store schema version " + storedSchemaVersion +
                    " is newer than supported version " + CURRENT_SCHEMA_VERSION);
        }
        if (storedSchemaVersion < CURRENT_SCHEMA_VERSION) {
            throw new IllegalStateException("Conversation store schema version " + storedSchemaVersion +
                    " is older than supported version " + CURRENT_SCHEMA_VERSION);
        }
    }

    private @Nullable Integer readSchemaVersion(SQLConnectionWrapper connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT schema_version FROM " + SCHEMA_INFO_TABLE + " WHERE store_id = ?")) {
            statement.setString(1, DEFAULT_STORE_ID);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getInt("schema_version") : null;
            }
        }
    }

    private void insertSchemaInfo(SQLConnectionWrapper connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + SCHEMA_INFO_TABLE + " (store_id, schema_version, created_dss_version, updated_dss_version, updated_at) VALUES (?, ?, ?, ?, ?)")) {
            String dssVersion = currentDssVersion();
            statement.setString(1, DEFAULT_STORE_ID);
            statement.setInt(2, CURRENT_SCHEMA_VERSION);
            statement.setString(3, dssVersion);
            statement.setString(4, dssVersion);
            // The update time is the current time in epoch milliseconds.
            statement.setLong(5, System.currentTimeMillis());
            statement.executeUpdate();
        }
    }

    private void createCurrentTables(Statement statement) throws SQLException {
        // Conversations are keyed by project and id; the nullable columns hold the head, archive
        // time and JSON text for context and metadata.
        statement.execute("CREATE TABLE IF NOT EXISTS " + CONVERSATIONS_TABLE + " (" +
                "project_key TEXT NOT NULL," +
                "conversation_id TEXT NOT NULL," +
                "querying_user_id TEXT NOT NULL," +
                "dss_version TEXT NOT NULL," +
                "end_user_id TEXT," +
                "archived_at BIGINT," +
                "created_at BIGINT NOT NULL," +
                "updated_at BIGINT NOT NULL," +
                "last_message_at BIGINT," +
                "last_message_id TEXT," +
                "current_context TEXT," +
                "default_llm_id TEXT," +
                "metadata TEXT," +
                "PRIMARY KEY (project_key, conversation_id)" +
                ")");
        // Messages are keyed by (project_key, message_id), so message ids must be unique across a
        // whole project, and the foreign key removes them when their conversation row is deleted.
        statement.execute("CREATE TABLE IF NOT EXISTS " + MESSAGES_TABLE + " (" +
                "project_key TEXT NOT NULL," +
                "conversation_id TEXT NOT NULL," +
                "message_id TEXT NOT NULL," +
                "parent_message_id TEXT," +
                "querying_user_id TEXT NOT NULL," +
                "dss_version TEXT NOT NULL," +
                "end_user_id TEXT," +
                "role TEXT NOT NULL," +
                "status TEXT NOT NULL," +
                "message_payload TEXT NOT NULL," +
                "context TEXT," +
                "trace TEXT," +
                "error_metadata TEXT," +
                "created_at BIGINT NOT NULL," +
                "PRIMARY KEY (project_key, message_id)," +
                "FOREIGN KEY (project_key, conversation_id) REFERENCES " + CONVERSATIONS_TABLE + "(project_key, conversation_id) ON DELETE CASCADE" +
                ")");
    }

    private void ensureIndexes(Statement statement) throws SQLException {
        // Both partial indexes follow the listConversations ORDER BY for non-archived rows, one
        // per project and one per project and end user; they need a database that supports
        // expression and partial indexes.
        statement.execute("CREATE INDEX IF NOT EXISTS idx_llm_conversations_project_active_order ON " + CONVERSATIONS_TABLE +
                " (project_key, COALESCE(last_message_at, created_at) DESC, conversation_id ASC) WHERE archived_at IS NULL");
        statement.execute("CREATE INDEX IF NOT EXISTS idx_llm_conversations_project_end_user_active_order ON " + CONVERSATIONS_TABLE +
                " (project_key, end_user_id, COALESCE(last_message_at, created_at) DESC, conversation_id ASC) WHERE archived_at IS NULL");
        // Matches the lookup and ordering used by readAllMessages.
        statement.execute("CREATE INDEX IF NOT EXISTS idx_llm_messages_conversation_created ON " + MESSAGES_TABLE +
                " (project_key, conversation_id, created_at, message_id)");
    }

    private void validateConversation(PersistedConversation conversation) {
        Preconditions.checkNotNull(conversation, "conversation cannot be null");
        conversation.validateForStorage();
    }

    /**
     * isNotBlank also rejects null, so null ids fail here with IllegalArgumentException.
     */
    private void validateIdentity(String projectKey, String conversationId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "projectKey cannot be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(conversationId), "conversationId cannot be blank");
    }

    private void assertRoleConsistency(PersistedConversationMessage message) {
        Preconditions.checkArgument(StringUtils.isNotBlank(message.messagePayload.role), "messagePayload.role cannot be blank");
        Preconditions.checkArgument(StringUtils.equals(message.role, message.messagePayload.role), "message.role and messagePayload.role must match");
    }

    private boolean isPrimaryKeyViolation(SQLException exception) {
        // SQLState 23505 is the standard unique-violation code; the message text checks cover
        // drivers that report key clashes with another state.
        return StringUtils.equals("23505", exception.getSQLState())
                || StringUtils.containsIgnoreCase(exception.getMessage(), "UNIQUE")
                || StringUtils.containsIgnoreCase(exception.getMessage(), "PRIMARY KEY");
    }

    /**
     * Protected so subclasses can supply a different version string; used wherever a stored
     * version is stamped.
     */
    protected String currentDssVersion() {
        return ApplicationConfigurator.getDSSVersion().product_version;
    }

    private String effectiveDssVersion(@Nullable String dssVersion) {
        // Null, empty or whitespace-only input all fall back to the running product version.
        return StringUtils.defaultIfBlank(dssVersion, currentDssVersion());
    }

    private void bindNullableString(PreparedStatement statement, int index, @Nullable String value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.VARCHAR);
        } else {
            statement.setString(index, value);
        }
    }

    private void bindNullableLong(PreparedStatement statement, int index, @Nullable Long value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.BIGINT);
        } else {
            statement.setLong(index, value);
        }
    }

    /**
     * Null becomes SQL NULL rather than serialized JSON, so a missing object reads back as null.
     */
    private void bindNullableJson(PreparedStatement statement, int index, @Nullable JsonObject value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.VARCHAR);
        } else {
            statement.setString(index, JSON.json(value));
        }
    }

    private @Nullable Long getNullableLong(ResultSet resultSet, String columnName) throws SQLException {
        // wasNull must be checked right after getLong, because getLong returns 0 for SQL NULL.
        long value = resultSet.getLong(columnName);
        return resultSet.wasNull() ? null : value;
    }

    private @Nullable JsonObject parseNullableJsonObject(@Nullable String value) {
        // Null stays null; any other text is parsed and cast to JsonObject.
        return value == null ? null : (JsonObject) JSON.parse(value, JsonObject.class);
    }
}
