package com.daltetra.dip.llm.conversations;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.connections.SQLiteConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.DSSAuthCtx;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class LocalSQLiteConversationStore extends AbstractSQLConversationStore {

    private final File dbFile;

    private final SQLConnectionData connectionData;

    /**
     * The one-argument constructor sets this to true; false selects a raw JDBC connection.
     */
    private final boolean useDssConnectionProvider;

    public LocalSQLiteConversationStore(File dbFile) {
        this(dbFile, true);
    }

    @VisibleForTesting
    public LocalSQLiteConversationStore(File dbFile, boolean useDssConnectionProvider) {
        this.dbFile = Preconditions.checkNotNull(dbFile, "dbFile cannot be null");
        // The directory has to exist before SQLite can create the file on the first connection.
        ensureParentDirectoryExists();
        this.connectionData = buildConnectionData(dbFile);
        this.useDssConnectionProvider = useDssConnectionProvider;
        // Called only after every field is set, since openConnection relies on connectionData and
        // useDssConnectionProvider.
        initializeStoreSchema();
    }

    @Override
    public synchronized void createConversation(PersistedConversation conversation) {
        super.createConversation(conversation);
    }

    @Override
    public synchronized void updateConversationProperties(ConversationPropertiesUpdate update) {
        super.updateConversationProperties(update);
    }

    @Override
    public synchronized void deleteConversation(String projectKey, String conversationId) {
        super.deleteConversation(projectKey, conversationId);
    }

    @Override
    public synchronized List<PersistedConversationMessage> appendInputMessages(
            String projectKey,
            String conversationId,
            @Nullable String parentMessageId,
            List<PersistedConversationMessage> messages,
            long updatedAt
    ) {
        return super.appendInputMessages(projectKey, conversationId, parentMessageId, messages, updatedAt);
    }

    @Override
    public synchronized void appendMessages(
            String projectKey,
            String conversationId,
            ConversationAppend append
    ) {
        super.appendMessages(projectKey, conversationId, append);
    }

    @Override
    protected SQLConnectionWrapper openConnection(@Nullable String projectKey) throws SQLException {
        if (!useDssConnectionProvider) {
            return openDirectConnection();
        }
        try {
            // Opens through the shared provider with an empty auth context and passes the project
            // key on as given.
            SQLConnectionWrapper connection = SQLConnectionProvider.newConnection(
                    connectionData,
                    DSSAuthCtx.newNone(),
                    projectKey
            );
            configureConnection(connection);
            return connection;
        } catch (DKUSecurityException | InterruptedException e) {
            // Security and interrupt failures are rethrown unchecked, which leaves SQLException as
            // the only checked failure.
            throw new RuntimeException("Failed to open local SQLite conversation store connection", e);
        }
    }

    private SQLConnectionWrapper openDirectConnection() throws SQLException {
        Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
        // Wrapped with the same connectionData, so callers get the same wrapper type on either
        // path.
        SQLConnectionWrapper wrapper = new SQLConnectionWrapper(
                connectionData,
                connection,
                "local-sqlite-conversations-test",
                true
        );
        configureConnection(wrapper);
        return wrapper;
    }

    private void configureConnection(SQLConnectionWrapper connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA foreign_keys = ON");
            // Waits up to 5000 ms for a lock held by another connection instead of failing at once
            // with a busy error.
            statement.execute("PRAGMA busy_timeout = 5000");
        }
    }

    private void ensureParentDirectoryExists() {
        File parentFile = dbFile.getParentFile();
        // getParentFile returns null for a bare file name, in which case there is nothing to
        // create.
        if (parentFile == null || parentFile.exists()) {
            return;
        }
        try {
            // createDirectories also creates missing intermediate directories and does not fail if
            // the directory appeared in the meantime.
            Files.createDirectories(parentFile.toPath());
        } catch (IOException e) {
            throw new RuntimeException("Failed to create conversation store directory " + parentFile, e);
        }
    }

    private SQLConnectionData buildConnectionData(File dbFile) {
        // The connection definition is built here, pointed at the file's absolute path, rather
        // than looked up by name.
        SQLiteConnection sqLiteConnection = new SQLiteConnection();
        sqLiteConnection.params.filepath = dbFile.getAbsolutePath();
        sqLiteConnection.params.properties.add(new AbstractSQLConnection.CustomDatabaseProperty("USER", "sqlite_admin", true));
        sqLiteConnection.name = "internal-sqlite-connection-for-conversations";
        try {
            // Converted once, at construction, with an empty auth context; every connection on the
            // provider path reuses the result.
            return sqLiteConnection.getConnectionData_NT(DSSAuthCtx.newNone(), null);
        } catch (DKUSecurityException | SQLException e) {
            throw new RuntimeException("Failed to initialize local SQLite conversation store connection data", e);
        }
    }
}
