/*
 * Data models for a SQL assistant conversation, grouped as static nested types inside a holder
 * class that cannot be instantiated. A QueryConversation carries an id, a format version, an
 * ordered list of Messages, context tables, a table listing mode and status notes. Each Message
 * has a role and a payload: USER messages fill userData and ASSISTANT messages fill assistantData.
 * The version constants tell SqlAssistantConversationMigrator whether a loaded conversation still
 * uses the older layout, where text sat in Message.content.
 */
package com.daltetra.dip.aigenerations;

import com.daltetra.j2ts.annotations.UIIgnore;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class SqlAssistantConversation {

    /**
     * The private constructor leaves the outer class as a namespace only, so nothing can create an
     * instance of it.
     */
    private SqlAssistantConversation() {
        // Prevent instantiation
    }

    // ---- Data models ----

    @UIModel
    public static class ContextTable {
        @Nullable
        public String  catalog;
        @Nullable
        public String  schema;
        public String  table;

        public ContextTable() {}

        /**
         * Catalog and schema may be null, so a table can be named without them. Only the table
         * name is expected to be present.
         */
        public ContextTable(String catalog, String schema, String table) {
            this.catalog = catalog;
            this.schema = schema;
            this.table = table;
        }
    }

    @UIModel
    public static class StatusNote {
        @UIModel
        public enum Level {
            WARNING,
            ERROR
        }

        public Level  level;
        public String text;

        public StatusNote() {}

        public StatusNote(Level level, String text) {
            this.level = level;
            this.text = text;
        }
    }

    @UIModel
    public enum MessageRole {
        USER,
        ASSISTANT,
        /**
         * Found only in version-0 conversations. The migrator folds such a message into the
         * ASSISTANT message just before it, and drops one that has no ASSISTANT before it.
         */
        @Deprecated
        ASSISTANT_SQL_QUERY
    }

    @UIModel
    public static class UserData {
        public String     content;
        /**
         * Defaults to false through both the field initializer and the content constructor. It is
         * nullable, so a deserialized record may still carry no value.
         */
        @Nullable
        public Boolean    aborted = false;

        public UserData() {}

        public UserData(String content) {
            this.content = content;
            this.aborted = false;
        }
    }

    @UIModel
    public static class AssistantData {
        @UINullable
        public String reasoning;
        @UINullable
        public String sqlQuery;
        @UINullable
        public String sqlQueryName;

        public AssistantData() {}

        public AssistantData(String reasoning, String sqlQuery, String sqlQueryName) {
            this.reasoning = reasoning;
            this.sqlQuery = sqlQuery;
            this.sqlQueryName = sqlQueryName;
        }
    }

    @UIModel
    public static class Message {

        public MessageRole      role;
        /**
         * Holds the message text in the version-0 layout. Migration moves it into userData or
         * assistantData and sets it to null.
         */
        @UIIgnore
        @Deprecated
        @Nullable
        public String          content;
        @UINullable
        public UserData         userData;
        @UINullable
        public AssistantData    assistantData;
        /**
         * Wall-clock time of creation in epoch milliseconds, taken from System.currentTimeMillis.
         */
        public long             timestamp;

        /**
         * Sets only userData, so assistantData stays null. Code that reads a message should pick
         * the payload from role.
         */
        public static Message userMessage(String content) {
            Message m = new Message();
            m.role = MessageRole.USER;
            m.userData = new UserData(content);
            m.timestamp = System.currentTimeMillis();
            return m;
        }

        /**
         * Any of the three arguments may be null. The migrator passes a null sqlQueryName, and a
         * null sqlQuery when no SQL message followed.
         */
        public static Message assistantMessage(String reasoning, String sqlQuery, String sqlQueryName) {
            Message m = new Message();
            m.role = MessageRole.ASSISTANT;
            m.assistantData = new AssistantData(reasoning, sqlQuery, sqlQueryName);
            m.timestamp = System.currentTimeMillis();
            return m;
        }
    }

    @UIModel
    public enum TableListingMode {
        PROJECT, ALL;
    }

    @UIModel
    public static class QueryConversation {

        //------------------------------------------------------------------------------------------------------------
        // Version constants
        //------------------------------------------------------------------------------------------------------------

        public static final int VERSION_0 = 0;
        public static final int VERSION_1 = 1;
        /**
         * If this value is raised, the migrator's switch needs a case for the version before it.
         * Otherwise migrateIfNeeded falls into its default branch and throws.
         */
        public static final int CURRENT_VERSION = VERSION_1;

        public String                   conversationId;
        /**
         * Defaults to VERSION_0, so an object built without the factories is treated as the old
         * layout and gets migrated. Both factories overwrite it with CURRENT_VERSION.
         */
        public int                      version              = VERSION_0;
        public List<Message>            messages             = new ArrayList<>();
        public List<ContextTable>       selectedTables       = new ArrayList<>();
        public List<ContextTable>       extractedTables      = new ArrayList<>();
        public TableListingMode         tableListingMode;
        public List<StatusNote>         statusNotes          = new ArrayList<>();
        public long                     lastUpdated;

        //------------------------------------------------------------------------------------------------------------
        // Factory
        //------------------------------------------------------------------------------------------------------------

        private QueryConversation() {}

        /**
         * Only this constructor stamps lastUpdated. After create() with no arguments,
         * conversationId is null and lastUpdated is 0.
         */
        private QueryConversation(String conversationId) {
            this.conversationId = conversationId;
            this.lastUpdated = System.currentTimeMillis();
        }

        public static QueryConversation create() {
            QueryConversation c = new QueryConversation();
            c.version = CURRENT_VERSION;
            return c;
        }

        public static QueryConversation create(String conversationId) {
            QueryConversation c = new QueryConversation(conversationId);
            c.version = CURRENT_VERSION;
            return c;
        }
    }

}
