/*
 * Turns the generative-AI settings into a ConversationStoreConfig and builds the matching
 * ConversationStore, which is either a local SQLite file or a named PostgreSQL connection.
 * getCurrentConfig rereads the stored settings on each call. The config's equals and hashCode let
 * callers such as DefaultConversationStoreProvider tell when a new store is needed.
 * validateSettings parses candidate settings the same way and, for PostgreSQL, checks that the
 * referenced connection resolves.
 */
package com.daltetra.dip.llm.conversations;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.PostgreSQLConnection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.ConversationPersistenceSettings.BackendType;
import com.daltetra.dip.security.DSSAuthCtx;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConversationStoreFactory {

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private ConnectionsDAO connectionsDAO;

    /**
     * Value object compared by backend and connection name; a cached store is keyed on it.
     */
    public static class ConversationStoreConfig {

        public final BackendType backendType;

        public final @Nullable String sqlConnectionName;

        public ConversationStoreConfig(BackendType backendType, @Nullable String sqlConnectionName) {
            this.backendType = backendType;
            // The name is kept only for POSTGRESQL and is trimmed to null, so " pg1 " and "pg1"
            // compare equal, and a leftover name under LOCAL_SQLITE never makes two SQLite configs
            // differ.
            this.sqlConnectionName = backendType == BackendType.POSTGRESQL
                    ? StringUtils.trimToNull(sqlConnectionName)
                    : null;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof ConversationStoreConfig that)) {
                return false;
            }
            return backendType == that.backendType && Objects.equals(sqlConnectionName, that.sqlConnectionName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(backendType, sqlConnectionName);
        }
    }

    public ConversationStoreConfig getCurrentConfig() {
        try {
            // Settings are reread on every call, so a change takes effect at the next lookup; an
            // IOException is rethrown unchecked.
            return fromSettings(generalSettingsDAO.getUnsafeAutoTXN().generativeAISettings);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read general settings for conversation persistence", e);
        }
    }

    public ConversationStore createStore(ConversationStoreConfig config) {
        // A switch expression over the enum with no default, so adding a BackendType stops
        // compilation until it gets a case here.
        return switch (config.backendType) {
            case LOCAL_SQLITE -> new LocalSQLiteConversationStore(resolveLocalDbFile());
            // Fails with IllegalArgumentException, before any store is built, when POSTGRESQL has
            // no usable name.
            case POSTGRESQL -> new PostgreSQLConversationStore(requireSqlConnectionName(config));
        };
    }

    public void validateSettings(GeneralSettingsDAO.GenerativeAISettings generativeAISettings) throws IOException {
        ConversationStoreConfig config = fromSettings(generativeAISettings);
        // The SQLite backend references nothing external, so nothing is checked for it.
        if (config.backendType != BackendType.POSTGRESQL) {
            return;
        }
        try {
            // requireSqlConnectionName runs inside this try, so a blank name is also reported with
            // the generic message below, with the original exception as its cause.
            connectionsDAO.getMandatoryConnectionUnsafeUnexpandedAs(
                    DSSAuthCtx.internalAdminAuth(),
                    requireSqlConnectionName(config),
                    PostgreSQLConnection.class
            );
        } catch (Exception exception) {
            throw new IllegalArgumentException(
                    "Conversation persistence SQL backend must reference a valid PostgreSQL connection",
                    exception
            );
        }
    }

    private ConversationStoreConfig fromSettings(GeneralSettingsDAO.GenerativeAISettings generativeAISettings) {
        // Missing settings at either level fall back to a freshly constructed default, and a null
        // backendType then means LOCAL_SQLITE.
        GeneralSettingsDAO.ConversationPersistenceSettings settings = generativeAISettings != null
                && generativeAISettings.conversationPersistenceSettings != null
                ? generativeAISettings.conversationPersistenceSettings
                : new GeneralSettingsDAO.ConversationPersistenceSettings();
        BackendType backendType = settings.backendType == null
                ? BackendType.LOCAL_SQLITE
                : settings.backendType;
        return new ConversationStoreConfig(backendType, settings.sqlConnectionName);
    }

    private String requireSqlConnectionName(ConversationStoreConfig config) {
        // The config constructor has already trimmed blanks to null, so this covers null, empty
        // and whitespace-only names alike.
        if (StringUtils.isBlank(config.sqlConnectionName)) {
            throw new IllegalArgumentException("Conversation persistence PostgreSQL backend requires 'sqlConnectionName'");
        }
        return config.sqlConnectionName;
    }

    private File resolveLocalDbFile() {
        // The parent directory need not exist yet, because LocalSQLiteConversationStore creates it
        // on construction.
        return DKUApp.getFile(new String[] {"llm-conversations", "conversations.sqlite"});
    }
}
