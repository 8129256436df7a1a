/*
 * Stores conversations in a PostgreSQL database reached through a named connection, using the SQL
 * logic inherited from AbstractSQLConversationStore. Normally each new connection looks up the
 * named connection and opens through SQLConnectionProvider under the internal admin context. The
 * constructor marked for tests instead opens connections from a PostgreSQLConnection object held
 * by the store. The metadata read used during updates is overridden with SELECT ... FOR UPDATE, so
 * concurrent writers to one conversation wait on a row lock.
 */
package com.daltetra.dip.llm.conversations;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.PostgreSQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jspecify.annotations.Nullable;

public class PostgreSQLConversationStore extends AbstractSQLConversationStore {

    /**
     * Used for lookups and in error messages; in the direct mode it is the held connection's name.
     */
    private final String connectionName;

    /**
     * Null in the named-connection mode; required when useDssConnectionProvider is false.
     */
    private final @Nullable PostgreSQLConnection directConnection;

    private final boolean useDssConnectionProvider;

    public PostgreSQLConversationStore(String connectionName) {
        this(connectionName, null, true);
    }

    @VisibleForTesting
    public PostgreSQLConversationStore(PostgreSQLConnection directConnection, boolean useDssConnectionProvider) {
        this(directConnection.name, Preconditions.checkNotNull(directConnection, "directConnection cannot be null"), useDssConnectionProvider);
    }

    private PostgreSQLConversationStore(String connectionName, @Nullable PostgreSQLConnection directConnection, boolean useDssConnectionProvider) {
        this.connectionName = Preconditions.checkNotNull(connectionName, "connectionName cannot be null");
        this.directConnection = directConnection;
        this.useDssConnectionProvider = useDssConnectionProvider;
        // Called after every field is set, since openConnection reads all three.
        initializeStoreSchema();
    }

    @Override
    protected SQLConnectionWrapper openConnection(@Nullable String projectKey) throws SQLException {
        if (!useDssConnectionProvider) {
            return openDirectConnection();
        }
        try {
            SQLConnectionData connectionData = getConnectionData();
            // The projectKey argument is not passed on, so the connection opens with no project
            // under the internal admin context.
            return SQLConnectionProvider.newConnection(connectionData, DSSAuthCtx.internalAdminAuth(), null);
        } catch (DKUSecurityException | InterruptedException e) {
            throw new RuntimeException("Failed to open PostgreSQL conversation store connection " + connectionName, e);
        }
    }

    @Override
    protected PersistedConversation readConversationMetadataForUpdate(
            SQLConnectionWrapper connection,
            String projectKey,
            String conversationId
    ) throws SQLException {
        // FOR UPDATE takes a row lock that lasts until the surrounding transaction ends, so two
        // updates of the same conversation run one after the other.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT project_key, conversation_id, querying_user_id, dss_version, end_user_id, archived_at, created_at, updated_at, last_message_at, "
                        + "last_message_id, current_context, default_llm_id, metadata "
                        + "FROM llm_conversations WHERE project_key = ? AND conversation_id = ? FOR UPDATE"
        )) {
            statement.setString(1, projectKey);
            statement.setString(2, conversationId);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    // No row means the conversation does not exist, and null is returned rather
                    // than an exception thrown.
                    return null;
                }
                // Only the metadata columns are read, so messages stays empty.
                PersistedConversation conversation = new PersistedConversation();
                conversation.projectKey = resultSet.getString("project_key");
                conversation.conversationId = resultSet.getString("conversation_id");
                conversation.queryingUserId = resultSet.getString("querying_user_id");
                conversation.dssVersion = resultSet.getString("dss_version");
                conversation.endUserId = resultSet.getString("end_user_id");
                long archivedAt = resultSet.getLong("archived_at");
                // getLong returns 0 for SQL NULL, so wasNull is checked straight away to keep an
                // unarchived conversation at null rather than at epoch 0.
                conversation.archivedAt = resultSet.wasNull() ? null : archivedAt;
                conversation.createdAt = resultSet.getLong("created_at");
                conversation.updatedAt = resultSet.getLong("updated_at");
                long lastMessageAt = resultSet.getLong("last_message_at");
                conversation.lastMessageAt = resultSet.wasNull() ? null : lastMessageAt;
                conversation.lastMessageId = resultSet.getString("last_message_id");
                String currentContext = resultSet.getString("current_context");
                // JSON columns come back as text and are parsed into a JsonObject; SQL NULL stays
                // null.
                conversation.currentContext = currentContext == null ? null : JSON.parse(currentContext, JsonObject.class);
                conversation.defaultLlmId = resultSet.getString("default_llm_id");
                String metadata = resultSet.getString("metadata");
                conversation.metadata = metadata == null ? null : JSON.parse(metadata, JsonObject.class);
                return conversation;
            }
        }
    }

    private SQLConnectionData getConnectionData() throws DKUSecurityException, SQLException {
        try {
            // Only this lookup's exceptions matter, since its result is discarded; an IOException
            // from it is rethrown below with the connection name.
            ConnectionsDAO.get().getMandatoryConnectionUnsafeUnexpandedAs(
                    DSSAuthCtx.internalAdminAuth(),
                    connectionName,
                    PostgreSQLConnection.class
            );
            // Runs on every open rather than being kept in a field as the SQLite store does.
            return SQLConnectionProvider.getConnectionData_NT(DSSAuthCtx.internalAdminAuth(), null, connectionName);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load PostgreSQL connection " + connectionName, e);
        }
    }

    private SQLConnectionWrapper openDirectConnection() throws SQLException {
        // The public name-based constructor always enables the provider, so only the test
        // constructor's held object reaches this path.
        Preconditions.checkState(directConnection != null, "directConnection is required when DSS connection provider is disabled");
        try {
            return SQLConnectionProvider.newConnection(
                    getConnectionDataForDirectMode(),
                    DSSAuthCtx.internalAdminAuth(),
                    null,
                    "postgresql-conversations-test",
                    true
            );
        } catch (DKUSecurityException | InterruptedException e) {
            throw new RuntimeException("Failed to open direct PostgreSQL conversation store connection", e);
        }
    }

    private com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData getConnectionDataForDirectMode() {
        try {
            // The connection data comes from the held object on every open, with no lookup by
            // name.
            return Preconditions.checkNotNull(directConnection, "directConnection cannot be null")
                    .getConnectionData_NT(DSSAuthCtx.internalAdminAuth(), null);
        } catch (DKUSecurityException | SQLException e) {
            throw new RuntimeException("Failed to initialize PostgreSQL conversation store connection data", e);
        }
    }
}
