/*
 * Stores discussions attached to taggable objects, their replies, and each user's read marker in
 * three SQL tables of the service's database, and reads them back as Discussion objects. Each row
 * is scoped by a project key and a workspace key, and an absent key is stored as an empty string.
 * Writes bind values into SQL strings that are built once as instance fields, and each public
 * write call ends with its own commit. Reads load the discussion rows first, then fetch the
 * replies and read markers for the whole batch in one query each, and attach them by discussion
 * id. Posting a reply also moves the discussion's last reply time and the author's read marker,
 * and the unread counts compare these two values. initDB creates the tables for a fresh database
 * and migrates version 1 by adding the workspace key column.
 */
package com.daltetra.dip.discussions;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.MiscCodes;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.discussions.Discussion.DiscussionReply;
import com.daltetra.dip.discussions.Discussion.User;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.sql.H2SQLDialect;
import com.daltetra.dip.sql.MySQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.queries.AddColumnQueryBuilder;
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
import com.daltetra.dip.sql.queries.QueryBuilderUtils;
import com.daltetra.dip.sql.queries.UpsertQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import jakarta.annotation.PostConstruct;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean. The init method below calls create() once construction and
 * injection are done.
 */
@Service
public class DiscussionsInternalDB extends AbstractDSSDBService {

    /**
     * Passed to the superclass along with the database name. initDB below handles stored version 0
     * (no tables yet) and version 1 (tables without the workspace key column).
     */
    private static final int SCHEMA_VERSION = 2;
    private static final String ERR_MSG_DISC_ID_NOT_SPEC = "Discussion id not specified";

    /**
     * Used both to locate the database file through ApplicationConfigurator and as the database
     * name handed to the superclass.
     */
    private static final String DB_NAME = "discussions";

    /**
     * The SQL-string fields below depend on the dialect and table resolution of the superclass, so
     * they can only be built after this super(...) call returns.
     */
    public DiscussionsInternalDB() {
        super(ApplicationConfigurator.getDatabaseFile(DB_NAME), DB_NAME, "discussions", SCHEMA_VERSION, false);
    }

    /**
     * Checked in Java before any SQL runs, measured by String.length(), which counts UTF-16 chars.
     * A 201-char topic is rejected by saveDiscussion, setDiscussion and massImportDiscussions. A
     * null topic passes this check and is left to the isNotBlank preconditions.
     */
    private static final int MAX_TOPIC_LENGTH = 200;
    /**
     * A reply text of exactly 10000 chars is accepted and 10001 is rejected, in both saveReply and
     * massImportDiscussions.
     */
    private static final int MAX_REPLY_LENGTH = 10000;

    /**
     * There is one row per discussion, one row per reply, and one row per user and discussion
     * holding the time up to which that user has read it.
     */
    private static final String discussionsTable = "DISCUSSIONS";
    private static final String discussionsRepliesTable = "DISCUSSIONS_REPLIES";
    private static final String discussionsAckTable = "DISCUSSIONS_ACK";

    /**
     * Column names shared by the three tables. Each SQL string below passes them through quote()
     * or a query builder.
     */
    private static final String projectKeyField = "PROJECT_KEY";
    private static final String workspaceKeyField = "WORKSPACE_KEY";
    private static final String discussionIdField = "DISCUSSION_ID";
    private static final String topicField = "TOPIC";
    private static final String objectTypeField = "OBJECT_TYPE";
    private static final String objectIdField = "OBJECT_ID";
    private static final String closedOnField = "CLOSED_ON";
    private static final String closedByField = "CLOSED_BY";
    private static final String lastReplyTimeField = "LAST_REPLY_TIME";
    private static final String replyIdField = "REPLY_ID";
    private static final String textField = "TEXT";
    private static final String authorField = "AUTHOR";
    private static final String timeField = "TIME";
    private static final String editedOnField = "EDITED_ON";
    private static final String userField = "USER";


    /**
     * Java runs instance field initializers right after the super(...) call in the constructor.
     * That is why getDialect(), resolveTable() and quote() can be used here, and the static column
     * arrays they read were set even earlier, at class initialization. The parameter order follows
     * discussionsColumns: project, id, topic, object type, object id, closed on, closed by, last
     * reply time, workspace.
     */
    private final String insertDiscussion = InsertQueryBuilder.insertInto(resolveTable(discussionsTable))
            .addColumns(discussionsColumns)
            .toSQL(getDialect());

    /**
     * Eight parameters, in discussionsRepliesColumns order: project, discussion id, reply id,
     * text, author, time, edited on, workspace.
     */
    private final String insertReply = InsertQueryBuilder.insertInto(resolveTable(discussionsRepliesTable))
            .addColumns(discussionsRepliesColumns)
            .toSQL(getDialect());

    /**
     * Parameters are the text, the edited-on time, then the four key columns: project, discussion
     * id, reply id, workspace. AUTHOR and TIME are not part of the SET list, so an edit leaves
     * them as first stored.
     */
    private final String updateReply =
            "UPDATE " + getQuotedFullResolvedTableName(discussionsRepliesTable) + " SET "
                    + quote(textField) + "=?, "
                    + quote(editedOnField) + "=? "
                    + "WHERE " + quote(projectKeyField) + "=? AND " + quote(discussionIdField) + "=? AND " + quote(replyIdField) + "=? AND " + quote(workspaceKeyField) + "=?";

    /**
     * Built as an upsert on project, discussion, user and workspace, so a repeated call for the
     * same user and discussion targets the same key instead of adding a row. Parameters follow
     * discussionsAckColumns: project, discussion id, user, time, workspace.
     */
    private final String mergeDiscussionAck = UpsertQueryBuilder.into(resolveTable(discussionsAckTable))
            .addKeyColumns(projectKeyField, discussionIdField, userField, workspaceKeyField)
            .addColumns(discussionsAckColumns)
            .toSQL(getDialect());

    /**
     * Overwrites every non-key column of one discussion. There are six values, then project,
     * discussion id and workspace for the WHERE clause. Only setDiscussion uses it.
     */
    private final String setDiscussion =
            "UPDATE " + getQuotedFullResolvedTableName(discussionsTable) + " SET "
                    + quote(objectTypeField) + "=?, "
                    + quote(objectIdField) + "=?, "
                    + quote(topicField) + "=?, "
                    + quote(closedOnField) + "=?, "
                    + quote(closedByField) + "=?, "
                    + quote(lastReplyTimeField) + "=? "
                    + "WHERE " + quote(projectKeyField) + "=? AND " + quote(discussionIdField) + "=? AND " + quote(workspaceKeyField) + "=?";

    /**
     * Sets only object type, object id and topic. Closure and last reply time therefore survive an
     * edit made through saveDiscussion.
     */
    private final String updateDiscussion =
            "UPDATE " + getQuotedFullResolvedTableName(discussionsTable) + " SET "
                    + quote(objectTypeField) + "=?, "
                    + quote(objectIdField) + "=?, "
                    + quote(topicField) + "=? "
                    + "WHERE " + quote(projectKeyField) + "=? AND " + quote(discussionIdField) + "=? AND " + quote(workspaceKeyField) + "=?";

    /**
     * Writes both closure columns together. close() passes 0 and an empty user here to reopen a
     * discussion.
     */
    private final String closeDiscussion =
            "UPDATE " + getQuotedFullResolvedTableName(discussionsTable) + " SET "
                    + quote(closedOnField) + "=?, "
                    + quote(closedByField) + "=? "
                    + "WHERE " + quote(projectKeyField) + "=? AND " + quote(discussionIdField) + "=? AND " + quote(workspaceKeyField) + "=?";

    /**
     * Set on each posted reply. getCountsForObject compares this value with a user's ack time to
     * decide unread, and sortDiscussions orders discussions by it.
     */
    private final String updateLastReplyTime =
            "UPDATE " + getQuotedFullResolvedTableName(discussionsTable) + " SET "
                    + quote(lastReplyTimeField) + "=? "
                    + "WHERE " + quote(projectKeyField) + "=? AND " + quote(discussionIdField) + "=? AND " + quote(workspaceKeyField) + "=?";


    /**
     * Matches one discussion by its full key. getDiscussion reads only the first row returned.
     */
    private final String getDiscussion =
            "SELECT * FROM " + getQuotedFullResolvedTableName(discussionsTable) + " WHERE "
                    + quote(projectKeyField) + "=? AND " + quote(discussionIdField) + "=? AND " + quote(workspaceKeyField) + "=?";

    private final String getDiscussionsForObject =
            "SELECT * FROM " + getQuotedFullResolvedTableName(discussionsTable)
                    + " WHERE " + quote(projectKeyField) + "=? AND "
                    + quote(objectTypeField) + "=? AND "
                    + quote(objectIdField) + "=? AND "
                    + quote(workspaceKeyField) + "=?";

    /**
     * Matches only project-level discussions. The condition requires an empty workspace key, so
     * discussions scoped to a workspace never appear here.
     */
    private final String getDiscussionsForProject =
            "SELECT * FROM " + getQuotedFullResolvedTableName(discussionsTable)
                    + " WHERE " + quote(projectKeyField) + "=? AND "
                    + quote(workspaceKeyField) + "=''";

    /**
     * Mirror of the project query: workspace-level discussions are the rows stored with an empty
     * project key.
     */
    private final String getDiscussionsForWorkspace =
            "SELECT * FROM " + getQuotedFullResolvedTableName(discussionsTable)
                    + " WHERE " + quote(workspaceKeyField) + "=? AND "
                    + quote(projectKeyField) + "=''";

    /**
     * The three single-discussion deletes share one WHERE shape and one parameter order: project,
     * discussion id, workspace.
     */
    private final String deleteDiscussion =
            "DELETE FROM " + getQuotedFullResolvedTableName(discussionsTable)
                    + " WHERE " + quote(projectKeyField) + "=? AND "
                    + quote(discussionIdField) + "=? AND "
                    + quote(workspaceKeyField) + "=?";

    private final String deleteDiscussionReplies =
            "DELETE FROM " + getQuotedFullResolvedTableName(discussionsRepliesTable)
                    + " WHERE " + quote(projectKeyField) + "=? AND "
                    + quote(discussionIdField) + "=? AND "
                    + quote(workspaceKeyField) + "=?";

    private final String deleteDiscussionAcks =
            "DELETE FROM " + getQuotedFullResolvedTableName(discussionsAckTable)
                    + " WHERE " + quote(projectKeyField) + "=? AND "
                    + quote(discussionIdField) + "=? AND "
                    + quote(workspaceKeyField) + "=?";

    /**
     * These three deletes match PROJECT_KEY with LIKE. The SQL wildcards % and _ in the bound
     * value widen the match, and a value without wildcards matches only that exact key. Rows of
     * every workspace under a matching project key are included.
     */
    private final String massDeleteRepliesPattern =
            "DELETE FROM " + getQuotedFullResolvedTableName(discussionsRepliesTable)
                    + " WHERE " + quote(projectKeyField) + " LIKE ?";

    private final String massDeleteAcksPattern =
            "DELETE FROM " + getQuotedFullResolvedTableName(discussionsAckTable)
                    + " WHERE " + quote(projectKeyField) + " LIKE ?";

    private final String massDeleteDiscussionsPattern =
            "DELETE FROM " + getQuotedFullResolvedTableName(discussionsTable)
                    + " WHERE " + quote(projectKeyField) + " LIKE ?";

    /**
     * No filter: this returns every discussion of every project and workspace.
     */
    private final String getAllDiscussions =
            "SELECT * FROM " + getQuotedFullResolvedTableName(discussionsTable);

    /**
     * Re-points every discussion in a project that has the given type and old object id. There is
     * no workspace condition, so the change applies across all workspaces under that project key.
     */
    private final String changeObjectId =
            "UPDATE " + getQuotedFullResolvedTableName(discussionsTable) + " SET " + quote(objectIdField) + "=? WHERE "
                    + quote(projectKeyField) + "=? AND "
                    + quote(objectTypeField) + "=? AND "
                    + quote(objectIdField) + "=?";

    /**
     * Column definitions reused by more than one table. Every table carries the project,
     * discussion id and workspace key columns; the object columns exist only in the discussions
     * table.
     */
    private static final SchemaColumn PROJECT_KEY_SCHEMA_COLUMN = new SchemaColumn(projectKeyField, Type.STRING);
    private static final SchemaColumn WORKSPACE_KEY_SCHEMA_COLUMN = new SchemaColumn(workspaceKeyField, Type.STRING);
    private static final SchemaColumn OBJECT_TYPE_SCHEMA_COLUMN = new SchemaColumn(objectTypeField, Type.STRING);
    private static final SchemaColumn OBJECT_ID_SCHEMA_COLUMN = new SchemaColumn(objectIdField, Type.STRING);
    private static final SchemaColumn DISCUSSION_ID_SCHEMA_COLUMN = new SchemaColumn(discussionIdField, Type.STRING);


    /**
     * Column order here fixes the parameter order of insertDiscussion. CLOSED_ON holds the
     * System.currentTimeMillis() value written by close(), and a value of 0 is read as open.
     * LAST_REPLY_TIME stays 0 until a reply is posted.
     */
    private static final SchemaColumn[] discussionsColumns = new SchemaColumn[]{
        PROJECT_KEY_SCHEMA_COLUMN,
        DISCUSSION_ID_SCHEMA_COLUMN,
        new SchemaColumn(topicField, Type.STRING),
        OBJECT_TYPE_SCHEMA_COLUMN,
        OBJECT_ID_SCHEMA_COLUMN,
        new SchemaColumn(closedOnField, Type.BIGINT),
        new SchemaColumn(closedByField, Type.STRING),
        new SchemaColumn(lastReplyTimeField, Type.BIGINT),
        WORKSPACE_KEY_SCHEMA_COLUMN
    };
    /**
     * Index columns for discussions. They match the lookup by project, object type, object id and
     * workspace in getDiscussionsForObject.
     */
    private static final String[] discussionsIndexKeys = new String[]{projectKeyField, objectTypeField,
            objectIdField, workspaceKeyField};

    /**
     * TIME is the posting time, which insertReply also copies into the discussion's
     * LAST_REPLY_TIME. EDITED_ON is written as 0 on insert and is changed only by updateReply.
     */
    private static final SchemaColumn[] discussionsRepliesColumns = new SchemaColumn[]{
        PROJECT_KEY_SCHEMA_COLUMN,
        DISCUSSION_ID_SCHEMA_COLUMN,
        new SchemaColumn(replyIdField, Type.STRING),
        new SchemaColumn(textField, Type.STRING),
        new SchemaColumn(authorField, Type.STRING),
        new SchemaColumn(timeField, Type.BIGINT),
        new SchemaColumn(editedOnField, Type.BIGINT),
        WORKSPACE_KEY_SCHEMA_COLUMN
    };
    /**
     * Index columns for replies: the full key of a reply, which is the same set of columns as the
     * WHERE clause of updateReply.
     */
    private static final String[] discussionsRepliesKeys = new String[]{projectKeyField, discussionIdField,
            replyIdField, workspaceKeyField};

    /**
     * One row per user and discussion. TIME is the moment up to which that user has read the
     * discussion.
     */
    private static final SchemaColumn[] discussionsAckColumns = new SchemaColumn[]{
        PROJECT_KEY_SCHEMA_COLUMN,
        DISCUSSION_ID_SCHEMA_COLUMN,
        new SchemaColumn(userField, Type.STRING),
        new SchemaColumn(timeField, Type.BIGINT),
        WORKSPACE_KEY_SCHEMA_COLUMN
    };
    /**
     * Key columns of the ack table. They are passed to createTable, used as the upsert key, and
     * rebuilt as the primary key in the version 1 migration.
     */
    private static final String[] discussionsAckKeys = new String[]{projectKeyField, discussionIdField, userField,
            workspaceKeyField};

    @Override
    protected void initDB(int currentSchemaVersion, DSSDBConnection conn) throws SQLException {
        // Fresh database: every table gets the workspace key column from the start. Because the
        // version 1 block below tests the same unchanged parameter, it does not run as well.
        if (currentSchemaVersion == 0) {
            try (Statement st = conn.createStatement()) {
                // Discussions and replies are created without key columns and get an anonymous
                // index instead. The ack table is the only one created with key columns.
                createTable(discussionsTable, discussionsColumns, null, st);
                createAnonymousIndex(discussionsTable, discussionsIndexKeys, st);
                createTable(discussionsRepliesTable, discussionsRepliesColumns, null, st);
                createAnonymousIndex(discussionsRepliesTable, discussionsRepliesKeys, st);
                createTable(discussionsAckTable, discussionsAckColumns, discussionsAckKeys, st);
            }
        }

        // Migration from version 1. The workspace key column is added to each table, existing rows
        // get an empty workspace, and the indexes and the ack primary key are rebuilt to include
        // the new column.
        if (currentSchemaVersion == 1) {

            try (Statement st = conn.createStatement()) {

                addWorkspaceIdToTable(st, discussionsTable, discussionsIndexKeys);
                addWorkspaceIdToTable(st, discussionsRepliesTable, discussionsRepliesKeys);

                // The null index keys skip the index rebuild for the ack table. Its key is handled
                // by alterPrimaryKey on the next line.
                addWorkspaceIdToTable(st, discussionsAckTable, null);

                // Must run after addWorkspaceIdToTable has filled the column, because
                // alterPrimaryKey sets WORKSPACE_KEY NOT NULL, and that statement fails while any
                // row still holds NULL there.
                alterPrimaryKey(st, discussionsAckTable, discussionsAckKeys);

                logger.debug("Workspace column added and filled");
            }
        }
    }

    /**
     * Replaces a table's primary key in three steps: drop the current key, mark each new key
     * column NOT NULL, then add a key over keyColumns in the given order. For the ack table this
     * produces (PROJECT_KEY, DISCUSSION_ID, USER, WORKSPACE_KEY).
     */
    private void alterPrimaryKey(Statement st, String tableName, String[] keyColumns) throws SQLException {


        final SQLDialect dialect = getDialect();

        dropPrimaryKey(st, resolveTable(tableName));

        for (String newColumn : keyColumns) {
            st.execute("ALTER TABLE " + dialect.getQuotedTableFullName(resolveTable(tableName)) + " ALTER COLUMN " + dialect.quoteIdentifier(newColumn) + " SET NOT NULL");
        }

        // QueryBuilderUtils.tuple renders the key column list in the parenthesised form that ADD
        // PRIMARY KEY expects.
        String addPrimaryKey = String.format("ALTER TABLE %s ADD PRIMARY KEY %s", dialect.getQuotedTableFullName(resolveTable(tableName)), QueryBuilderUtils.tuple(Arrays.asList(keyColumns), dialect));

        st.execute(addPrimaryKey);

    }


    /**
     * MySQL can drop a primary key without naming it. For other dialects, the constraint names are
     * read from information_schema and each one is dropped by name. If the lookup finds no primary
     * key, nothing is dropped.
     */
    private void dropPrimaryKey(Statement st, SQLTable table) throws SQLException {
        SQLDialect dialect = getDialect();

        if (dialect instanceof MySQLDialect) {
            st.execute(String.format("ALTER TABLE %s DROP PRIMARY KEY", dialect.getQuotedTableFullName(table)));
        } else {

            // Other dialects need the primary key constraint name, looked up in information_schema
            final Set<String> constraints = new HashSet<>();
            // H2 lists constraints in information_schema.constraints; the other dialects use
            // table_constraints. The table name is compared exactly as returned by getTable().
            final String query = String.format("select constraint_name from information_schema.%s WHERE table_name='%s' AND constraint_type='PRIMARY KEY'", dialect instanceof H2SQLDialect ? "constraints" : "table_constraints", table.getTable());

            try (ResultSet resultSet = st.executeQuery(query)) {
                // Names are collected in a set, so a name listed more than once is dropped only
                // once.
                while (resultSet.next()) {
                    constraints.add(resultSet.getString("constraint_name"));
                }
            }

            for (String constraintName : constraints) {
                st.execute(String.format("ALTER TABLE %s DROP CONSTRAINT %s", dialect.getQuotedTableFullName(table), getDialect().quoteIdentifier(constraintName)));
            }
        }
    }

    /**
     * Adds WORKSPACE_KEY, optionally rebuilds the table's indexes over indexKeys, then sets the
     * new column to an empty string in every row. The empty string is the value the rest of this
     * class binds when there is no workspace.
     */
    private void addWorkspaceIdToTable(Statement st, String tableName, String[] indexKeys) throws SQLException {

        logger.debugV("Adding a workspace key column to the discussions table: %s", tableName);

        AddColumnQueryBuilder.addColumnTo(resolveTable(tableName)).addColumns(WORKSPACE_KEY_SCHEMA_COLUMN)
                .execute(st, getDialect());
        if (indexKeys != null) {


            // Existing indexes are dropped first, so the old index without the workspace column
            // does not remain next to the new one.
            dropExistingIndexesOnTable(st, resolveTable(tableName).getSchemaNullIfBlank(), resolveTable(tableName).getTable());

            createAnonymousIndex(tableName, indexKeys, st);
        }

        // There is no WHERE clause, so every existing row becomes a project-level row with an
        // empty workspace.
        String fillColumnQuery = String
                .format("UPDATE %s SET %s = '%s'", getDialect().getQuotedTableFullName(resolveTable(tableName)),
                        getDialect().quoteIdentifier(WORKSPACE_KEY_SCHEMA_COLUMN.getName()),
                        "");

        logger.debugV("Filling column workspaceId with empty value");

        st.execute(fillColumnQuery);

    }

    /**
     * The creation flag chooses between inserting a new open discussion and updating only the
     * topic and object of an existing one. The topic length is checked here; the other checks live
     * in createDiscussion and updateDiscussion.
     */
    public void saveDiscussion(Discussion discussion, boolean creation) throws CodedSQLException {
        try {
            if (discussion.topic != null && discussion.topic.length() > MAX_TOPIC_LENGTH) {
                throw new IllegalArgumentException("Discussion topic is too long: " + discussion.topic.length()
                        + " (max length: " + MAX_TOPIC_LENGTH + ")");
            }
            if (creation) {
                createDiscussion(discussion.projectKey, discussion.workspaceKey, discussion.objectType, discussion.objectId, discussion.id,
                        discussion.topic);
            } else {
                updateDiscussion(discussion.projectKey, discussion.workspaceKey, discussion.objectType, discussion.objectId, discussion.id,
                        discussion.topic);
            }
        } catch (CodedSQLException e) {
            // This clause comes before the SQLException one, so an error that already carries a
            // code passes through without being wrapped again.
            throw e;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB , ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Restores a discussion with its stored closure and last reply time, all of its replies with
     * their stored times, and one read marker per entry in discussion.users. Everything runs on
     * one connection with a single commit at the end.
     */
    void importWholeDiscussion(Discussion discussion) throws CodedSQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(discussion.id), ERR_MSG_DISC_ID_NOT_SPEC);
        Preconditions.checkArgument(StringUtils.isNotBlank(discussion.topic), "Discussion topic is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(discussion.objectId), "Discussion is not attached to any object");
        Preconditions.checkArgument(discussion.objectType != null, "Discussion object has no specified type");
        assert discussion.objectType != null;

        try (DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            // Nine parameters, in insertDiscussion order. A null project or workspace key is
            // stored as an empty string, as elsewhere in this class.
            PreparedStatement ps = getPreparedStatement(conn, insertDiscussion);
            ps.setString(++i, StringUtils.defaultString(discussion.projectKey, ""));
            ps.setString(++i, discussion.id);
            ps.setString(++i, discussion.topic);
            ps.setString(++i, discussion.objectType.toString());
            ps.setString(++i, discussion.objectId);
            ps.setLong(++i, discussion.closedOn);
            ps.setString(++i, discussion.closedBy);
            ps.setLong(++i, discussion.lastReplyTime);
            ps.setString(++i, StringUtils.defaultString(discussion.workspaceKey, ""));
            ps.execute();

            // Each reply is checked when the loop reaches it, after the discussion row has already
            // been sent on this connection. The reply's edited-on time is kept, whereas
            // massImportDiscussions writes 0.
            for (DiscussionReply reply : discussion.getReplies()) {
                Preconditions.checkArgument(StringUtils.isNotBlank(reply.id),
                        "Discussion reply id is not specified");
                Preconditions.checkArgument(StringUtils.isNotBlank(reply.author), "Author not specified");
                Preconditions.checkArgument(StringUtils.isNotEmpty(reply.text), "Empty message");

                i = 0;
                PreparedStatement psReply = getPreparedStatement(conn, insertReply);
                psReply.setString(++i, StringUtils.defaultString(discussion.projectKey, ""));
                psReply.setString(++i, discussion.id);
                psReply.setString(++i, reply.id);
                psReply.setString(++i, reply.text);
                psReply.setString(++i, reply.author);
                psReply.setLong(++i, reply.time);
                psReply.setLong(++i, reply.editedOn);
                psReply.setString(++i, StringUtils.defaultString(discussion.workspaceKey, ""));
                psReply.execute();
            }

            // Read markers come from discussion.users, with one upsert per login carrying that
            // user's lastReadTime.
            for (User u : discussion.users.values()) {
                Preconditions.checkArgument(StringUtils.isNotBlank(u.login), "User login not specified");

                i = 0;
                PreparedStatement psAck = getPreparedStatement(conn, mergeDiscussionAck);
                psAck.setString(++i, StringUtils.defaultString(discussion.projectKey, ""));
                psAck.setString(++i, discussion.id);
                psAck.setString(++i, u.login);
                psAck.setLong(++i, u.lastReadTime);
                psAck.setString(++i, StringUtils.defaultString(discussion.workspaceKey, ""));
                psAck.execute();
            }

            conn.commit();
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Inserts a new open discussion: CLOSED_ON 0, CLOSED_BY empty and LAST_REPLY_TIME 0. Since
     * there is no ack row yet, getCountsForObject counts it as unread for every user until they
     * ack it.
     */
    private void createDiscussion(@Nullable String projectKey, @Nullable String workspaceKey, TaggableType objectType,
            String objectId, String discussionId, String topic) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(discussionId), ERR_MSG_DISC_ID_NOT_SPEC);
        Preconditions.checkArgument(StringUtils.isNotBlank(topic), "Discussion topic is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(objectId), "Discussion is not attached to any object");
        Preconditions.checkArgument(objectType != null, "Discussion object has no specified type");
        assert objectType != null;
        try (DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, insertDiscussion);
            ps.setString(++i, StringUtils.defaultString(projectKey, ""));
            ps.setString(++i, discussionId);
            ps.setString(++i, topic);
            ps.setString(++i, objectType.toString());
            ps.setString(++i, objectId);
            ps.setLong(++i, 0L);
            ps.setString(++i, "");
            ps.setLong(++i, 0L);
            ps.setString(++i, StringUtils.defaultString(workspaceKey, ""));
            ps.execute();
            conn.commit();
        }
    }

    /**
     * Edits the topic and attached object of an existing discussion, matched by full key. If no
     * row matches, the UPDATE changes nothing and raises no error.
     */
    private void updateDiscussion(@Nullable String projectKey, @Nullable String workspaceKey, TaggableType objectType,
            String objectId, String discussionId, String topic) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(discussionId), ERR_MSG_DISC_ID_NOT_SPEC);
        Preconditions.checkArgument(StringUtils.isNotBlank(topic), "Discussion topic is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(objectId), "Discussion is not attached to any object");
        Preconditions.checkArgument(objectType != null, "Discussion object has no specified type");
        assert objectType != null;

        try (DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, updateDiscussion);
            ps.setString(++i, objectType.toString());
            ps.setString(++i, objectId);
            ps.setString(++i, topic);
            ps.setString(++i, StringUtils.defaultString(projectKey, ""));
            ps.setString(++i, discussionId);
            ps.setString(++i, StringUtils.defaultString(workspaceKey, ""));
            ps.execute();
            conn.commit();
        }
    }

    /**
     * Overwrites all mutable columns of a discussion, including closure and last reply time.
     * Unlike saveDiscussion, it rejects a call where both the project key and the workspace key
     * are blank.
     */
    void setDiscussion(String discussionId, @Nullable String projectKey, @Nullable String workspaceKey, TaggableType objectType, String objectId,
            String topic, long closedOn, String closedBy, long lastReplyTime) throws CodedSQLException {
        if (topic != null && topic.length() > MAX_TOPIC_LENGTH) {
            throw new IllegalArgumentException("Discussion topic is too long: " + topic.length() + " (max length: "
                    + MAX_TOPIC_LENGTH + ")");
        }
        Preconditions.checkArgument(StringUtils.isNotBlank(discussionId), ERR_MSG_DISC_ID_NOT_SPEC);
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey) || StringUtils.isNotBlank(workspaceKey),
                "Either Project key or workspace key must be specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(objectId), "Object id not specified");
        assert objectType != null;
        try {
            try (DSSDBConnection conn = acquireConnection()) {
                int i = 0;
                PreparedStatement ps = getPreparedStatement(conn, setDiscussion);
                ps.setString(++i, objectType.toString());
                ps.setString(++i, objectId);
                ps.setString(++i, topic);
                ps.setLong(++i, closedOn);
                ps.setString(++i, closedBy);
                ps.setLong(++i, lastReplyTime);
                ps.setString(++i, StringUtils.defaultString(projectKey, ""));
                ps.setString(++i, discussionId);
                ps.setString(++i, StringUtils.defaultString(workspaceKey, ""));
                ps.execute();

                conn.commit();
            }
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * When closed is true, it records the current time and the user. When closed is false, it
     * writes 0 and an empty string back, which reopens the discussion. The user precondition
     * applies in both cases.
     */
    void close(@Nullable String projectKey, @Nullable String workspaceKey, String discussionId, boolean closed, String user) throws CodedSQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(discussionId), ERR_MSG_DISC_ID_NOT_SPEC);
        Preconditions.checkArgument(StringUtils.isNotBlank(user), "A user must be associated with a discussion resolution");

        try (DSSDBConnection conn = acquireConnection()) {

            long time;
            String user2;
            // The stored time is epoch milliseconds. getCountsForObject treats any value above 0
            // as closed.
            if (closed) {
                time = System.currentTimeMillis();
                user2 = user;
            } else {
                time = 0;
                user2 = "";
            }

            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, closeDiscussion);
            ps.setLong(++i, time);
            ps.setString(++i, user2);
            ps.setString(++i, StringUtils.defaultString(projectKey, ""));
            ps.setString(++i, discussionId);
            ps.setString(++i, StringUtils.defaultString(workspaceKey, ""));
            ps.execute();
            conn.commit();
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }


    /**
     * The text is validated first: null or empty is rejected, and so is any length above
     * MAX_REPLY_LENGTH, such as 10001. newReply chooses insertReply, which uses reply.time, or
     * updateReply, which uses reply.editedOn.
     */
    public void saveReply(@Nullable String projectKey, @Nullable String workspaceKey, String discussionId, DiscussionReply reply, boolean newReply) throws CodedSQLException, NotFoundException {
        if (StringUtils.isEmpty(reply.text)) {
            throw new IllegalArgumentException("Empty discussion message");
        }
        if (reply.text.length() > MAX_REPLY_LENGTH) {
            throw new IllegalArgumentException("Discussion message is too long: " + reply.text.length()
                    + " (max length: " + MAX_REPLY_LENGTH + ")");
        }
        try {
            if (newReply) {
                insertReply(projectKey, workspaceKey, discussionId, reply.id, reply.text, reply.author, reply.time);
            } else {
                updateReply(projectKey, workspaceKey, discussionId, reply.id, reply.text, reply.author, reply.editedOn);
            }
        } catch (CodedSQLException e) {
            throw e;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB , ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Checks that the discussion exists, then on one connection inserts the reply, sets the
     * discussion's LAST_REPLY_TIME to this reply's time, and marks the author as having read up to
     * that time. It commits once at the end.
     */
    private void insertReply(@Nullable String projectKey, @Nullable String workspaceKey, String discussionId, String replyId, String text, String author,
            long time) throws SQLException, NotFoundException {
        Preconditions.checkArgument(StringUtils.isNotBlank(discussionId), ERR_MSG_DISC_ID_NOT_SPEC);
        Preconditions.checkArgument(StringUtils.isNotBlank(replyId), "Discussion reply id is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(author), "Author not specified");
        Preconditions.checkArgument(StringUtils.isNotEmpty(text), "Empty message");
        // The returned discussion is discarded. The call serves only as an existence check and
        // throws NotFoundException when no discussion matches the key.
        getDiscussion(projectKey, workspaceKey, discussionId);

        try (DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, insertReply);
            ps.setString(++i, StringUtils.defaultString(projectKey, ""));
            ps.setString(++i, discussionId);
            ps.setString(++i, replyId);
            ps.setString(++i, text);
            ps.setString(++i, author);
            ps.setLong(++i, time);
            ps.setLong(++i, 0L);
            ps.setString(++i, StringUtils.defaultString(workspaceKey, ""));
            ps.execute();

            i = 0;
            // The discussion's last reply time becomes the time of the reply just inserted.
            PreparedStatement ps2 = getPreparedStatement(conn, updateLastReplyTime);
            ps2.setLong(++i, time);
            ps2.setString(++i, StringUtils.defaultString(projectKey, ""));
            ps2.setString(++i, discussionId);
            ps2.setString(++i, StringUtils.defaultString(workspaceKey, ""));
            ps2.execute();

            i = 0;
            // The author's ack is set to the same time. getCountsForObject flags unread only when
            // LAST_REPLY_TIME is greater than the ack time. So a reply at 5000 with an author ack
            // of 5000 stays read for its author, while another user whose ack is 4000 sees the
            // discussion as unread.
            PreparedStatement ps3 = getPreparedStatement(conn, mergeDiscussionAck);
            ps3.setString(++i, StringUtils.defaultString(projectKey, ""));
            ps3.setString(++i, discussionId);
            ps3.setString(++i, author);
            ps3.setLong(++i, time);
            ps3.setString(++i, StringUtils.defaultString(workspaceKey, ""));
            ps3.execute();

            conn.commit();
        }
    }

    /**
     * Changes only the text and edited-on time. The author must be non-blank but is not written.
     * LAST_REPLY_TIME stays unchanged, so an edit does not make the discussion unread for anyone.
     */
    private void updateReply(@Nullable String projectKey, @Nullable String workspaceKey, String discussionId, String replyId, String text, String author,
            long editedOn) throws SQLException, NotFoundException {
        Preconditions.checkArgument(StringUtils.isNotBlank(discussionId), ERR_MSG_DISC_ID_NOT_SPEC);
        Preconditions.checkArgument(StringUtils.isNotBlank(replyId), "Discussion reply id not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(author), "Author not specified");

        try (DSSDBConnection conn = acquireConnection()) {

            // The existence check runs while conn is already open. A missing discussion throws
            // NotFoundException before the UPDATE; a reply id that matches no row simply updates
            // nothing.
            getDiscussion(projectKey, workspaceKey, discussionId);

            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, updateReply);
            ps.setString(++i, text);
            ps.setLong(++i, editedOn);
            ps.setString(++i, StringUtils.defaultString(projectKey, ""));
            ps.setString(++i, discussionId);
            ps.setString(++i, replyId);
            ps.setString(++i, StringUtils.defaultString(workspaceKey, ""));
            ps.execute();

            conn.commit();
        }
    }

    /**
     * open plus closed equals total. unread counts only open discussions, so it is never larger
     * than open.
     */
    public static class DiscussionCounts {
        int unread;
        int open;
        int closed;
        int total;
    }

    /**
     * Loads the object's discussions without replies and counts them by CLOSED_ON. It then reads
     * this user's ack rows for those ids in one query and compares times. With no discussions it
     * returns all zeros and skips the ack query.
     */
    DiscussionCounts getCountsForObject(@Nullable String projectKey, @Nullable String workspaceKey, TaggableType objectType, String objectId, String user)
            throws CodedSQLException {
        try {
            DiscussionCounts counts = new DiscussionCounts();

            List<Discussion> discussions = getDiscussionsForObjectNoReplies(projectKey, workspaceKey, objectType, objectId);
            counts.total = discussions.size();
            // Returning early here also keeps the IN list below from being empty.
            if (counts.total == 0) {
                return counts;
            }
            List<String> values = new ArrayList<>(discussions.size());
            for (Discussion c : discussions) {
                if (c.closedOn > 0) {
                    counts.closed++;
                } else {
                    counts.open++;
                }
                // Ids are written into the SQL as literals escaped by the dialect's quoteString,
                // and the list becomes the IN clause below.
                values.add(getDialect().quoteString(c.id));
            }

            // Filters acks by user, project, workspace and the id list. For example, ids d1 and d2
            // produce an IN list of the two quoted ids, in the dialect's own quoting.
            String sql = "SELECT * FROM " + getQuotedFullResolvedTableName(discussionsAckTable)
                    + " WHERE " + quote(userField) + "=" + getDialect().quoteString(user) + " AND "
                    + quote(projectKeyField) + "=" + getDialect().quoteString(StringUtils.defaultString(projectKey, "")) + " AND "
                    + quote(workspaceKeyField) + "=" + getDialect().quoteString(StringUtils.defaultString(workspaceKey, "")) + " AND "
                    + quote(discussionIdField) + " IN (" + StringUtils.join(values, ", ") + ")";
            Map<String, Long> lastReadTimeByDiscussionId = new HashMap<>(discussions.size());

            try (DSSDBConnection conn = acquireConnection()) {
                try (Statement st = conn.createStatement()) {
                    try (ResultSet rs = st.executeQuery(sql)) {
                        while (rs.next()) {
                            String discussionId = rs.getString(discussionIdField);
                            long lastReadTime = rs.getLong(timeField);
                            lastReadTimeByDiscussionId.put(discussionId, lastReadTime);
                        }
                    }
                }
            }

            // Only discussions with CLOSED_ON equal to 0 are considered. Example: LAST_REPLY_TIME
            // 5000 with ack 4000 is unread; with ack 5000 or 6000 it is read; with no ack row it
            // is unread whatever the reply time.
            for (Discussion c : discussions) {
                if (c.closedOn == 0) {
                    Long lastReadTime = lastReadTimeByDiscussionId.get(c.id);
                    long lastReplyTime = c.lastReplyTime;
                    if (lastReadTime == null || lastReplyTime > lastReadTime) {
                        counts.unread++;
                    }
                }
            }

            return counts;
        } catch (CodedSQLException e) {
            throw e;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Full load for one object: the discussions, then their replies and acks in one query each.
     * Replies are then sorted within each discussion, and the discussions are ordered by last
     * reply time, oldest first.
     */
    List<Discussion> getForObject(@Nullable String projectKey, @Nullable String workspaceKey, TaggableType objectType, String objectId)
            throws CodedSQLException {
        try {
            List<Discussion> discussions = getDiscussionsForObjectNoReplies(projectKey, workspaceKey, objectType, objectId);
            if (!discussions.isEmpty()) {
                readDiscussionsReplies(discussions);
                readDiscussionsAcks(discussions);
                sortDiscussions(discussions);
            }
            return discussions;
        } catch (CodedSQLException e) {
            throw e;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Loads every discussion with its replies and acks and groups them by an object reference
     * built from project, type, object id and workspace. A discussion whose reference cannot be
     * built is logged and left out, and each group is then sorted like getForObject.
     */
    Map<TaggableObjectRef, List<Discussion>> getAllDiscussions() throws CodedSQLException {
        try {
            List<Discussion> discussions = getAllDiscussionsNoReplies();
            if (!discussions.isEmpty()) {
                readDiscussionsReplies(discussions);
                readDiscussionsAcks(discussions);
            }

            Map<TaggableObjectRef, List<Discussion>> map = new HashMap<>(discussions.size());
            for (Discussion c : discussions) {
                try {
                    TaggableObjectRef ref = new TaggableObjectRef(c.projectKey, c.objectType, c.objectId, c.workspaceKey);
                    if (!map.containsKey(ref)) {
                        map.put(ref, new ArrayList<>());
                    }
                    map.get(ref).add(c);
                } catch (Exception e) {
                    logger.error("Failed to read discussion", e);
                }
            }
            for (List<Discussion> cs : map.values()) {
                sortDiscussions(cs);
            }

            return map;
        } catch (CodedSQLException e) {
            throw e;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Groups discussions by scope. The key is P1 for project P1 with a blank workspace, P1.W1 for
     * project P1 with workspace W1, and .W1 for workspace W1 with an empty project key.
     */
    private String getConditionsKey(Discussion discussion) {
        if (StringUtils.isNotBlank(discussion.workspaceKey)) {
            return discussion.projectKey + "." + discussion.workspaceKey;
        } else {
            return discussion.projectKey;
        }
    }

    /**
     * Inverse of getConditionsKey: P1 gives project P1 and an empty workspace, and .W1 gives an
     * empty project and W1. With values for d1 and d2, it returns one parenthesised condition on
     * project, workspace and DISCUSSION_ID IN the two ids.
     */
    private String buildCondition(String key, List<String> value) {
        // key is either "projectKey" or "projectKey.workspaceKey", as built by getConditionsKey
        String[] keys = key.split("\\.");
        String projectKey = keys[0];
        String workspaceKey = keys.length < 2 ? "" : keys[1];

        return "( " + quote(projectKeyField) + "=" + getDialect().quoteString(projectKey) + " AND "
                + quote(workspaceKeyField) + "=" + getDialect().quoteString(workspaceKey) + " AND "
                + quote(discussionIdField) + " IN (" + StringUtils.join(value, ", ") + ") )";
    }

    /**
     * Fetches the acks of all given discussions in one query: ids are grouped by scope and the
     * groups are joined with OR. Each row is attached to its discussion by id through
     * discussionsMap. Callers pass only non-empty lists, which keeps the WHERE clause from being
     * empty.
     */
    private void readDiscussionsAcks(List<Discussion> discussions) throws SQLException {
        Map<String, Discussion> discussionsMap = new HashMap<>(discussions.size());
        Map<String, List<String>> conditions = new HashMap<>();
        for (Discussion c : discussions) {
            discussionsMap.put(c.id, c);
            String conditionKey = getConditionsKey(c);
            if (!conditions.containsKey(conditionKey)) {
                conditions.put(conditionKey, new ArrayList<>());
            }
            conditions.get(conditionKey).add(getDialect().quoteString(c.id));
        }

        List<String> andCond = new ArrayList<>();
        for (Entry<String, List<String>> e : conditions.entrySet()) {
            andCond.add(buildCondition(e.getKey(), e.getValue()));
        }

        // Example: d1 and d2 in project P1 plus d3 in workspace W1 form two groups. The result is
        // the P1 condition with d1 and d2, OR the W1 condition (with an empty project) with d3.
        String sql = "SELECT * FROM " + getQuotedFullResolvedTableName(discussionsAckTable) + " WHERE " + StringUtils.join(andCond, " OR ");
        try (DSSDBConnection conn = acquireConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery(sql)) {
                    while (rs.next()) {
                        String discussionId = rs.getString(discussionIdField);
                        String login = rs.getString(userField);
                        long time = rs.getLong(timeField);
                        // addLastReadTime records one login's time on the matching discussion.
                        discussionsMap.get(discussionId).addLastReadTime(login, time);
                    }
                }
            }
        }
    }

    /**
     * Uses the same grouping and single query as readDiscussionsAcks, but for replies. A row that
     * fails to read or attach is logged and skipped, and the remaining rows still load.
     */
    private void readDiscussionsReplies(List<Discussion> discussions) throws SQLException {
        Map<String, Discussion> discussionsMap = new HashMap<>(discussions.size());
        Map<String, List<String>> conditions = new HashMap<>();

        for (Discussion c : discussions) {
            discussionsMap.put(c.id, c);
            String conditionKey = getConditionsKey(c);
            if (!conditions.containsKey(conditionKey)) {
                conditions.put(conditionKey, new ArrayList<>());
            }
            conditions.get(conditionKey).add(getDialect().quoteString(c.id));
        }

        List<String> andCond = new ArrayList<>();
        for (Entry<String, List<String>> e : conditions.entrySet()) {
            andCond.add(buildCondition(e.getKey(), e.getValue()));
        }

        String sql = "SELECT * FROM " + getQuotedFullResolvedTableName(discussionsRepliesTable) + " WHERE " + StringUtils.join(andCond, " OR ");

        try (DSSDBConnection conn = acquireConnection()) {
            try (Statement st = conn.createStatement()) {
                try (ResultSet rs = st.executeQuery(sql)) {
                    while (rs.next()) {
                        try {
                            String discussionId = rs.getString(discussionIdField);
                            DiscussionReply reply = readReply(rs);
                            discussionsMap.get(discussionId).addReply(reply);
                        } catch (Exception e) {
                            logger.error("Failed to read discussion", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Single-discussion form, used by getDiscussion to fill in the replies.
     */
    private void addRepliesToDiscussion(Discussion c) throws SQLException {
        readDiscussionsReplies(Collections.singletonList(c));
    }

    /**
     * Returns discussion rows only, matched on project, object type, object id and workspace, with
     * null keys bound as empty strings.
     */
    private List<Discussion> getDiscussionsForObjectNoReplies(@Nullable String projectKey, @Nullable String workspaceKey, TaggableType objectType,
            String objectId)
            throws CodedSQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(objectId), "Object id not specified");
        Preconditions.checkArgument(objectType != null, "Object has no type");
        assert objectType != null;

        try {
            try (DSSDBConnection conn = acquireConnection()) {
                PreparedStatement ps = getPreparedStatement(conn, getDiscussionsForObject);
                ps.setString(1, StringUtils.defaultString(projectKey, ""));
                ps.setString(2, objectType.toString());
                ps.setString(3, objectId);
                ps.setString(4, StringUtils.defaultString(workspaceKey, ""));
                ps.execute();
                List<Discussion> ret = new ArrayList<>();
                try (ResultSet rs = ps.getResultSet()) {
                    while (rs.next()) {
                        ret.add(readDiscussion(rs));
                    }
                }
                return ret;
            }
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Returns project-level discussions only. A blank project key is rejected, and the query
     * excludes workspace-scoped rows.
     */
    public List<Discussion> getDiscussionsForProjectNoReplies(String projectKey) throws CodedSQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key not specified");

        try {
            try (DSSDBConnection conn = acquireConnection()) {
                PreparedStatement ps = getPreparedStatement(conn, getDiscussionsForProject);
                ps.setString(1, projectKey);
                ps.execute();
                List<Discussion> ret = new ArrayList<>();
                try (ResultSet rs = ps.getResultSet()) {
                    while (rs.next()) {
                        ret.add(readDiscussion(rs));
                    }
                }
                return ret;
            }
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB , ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Adds replies and acks to the project's discussions. Unlike getForObject, no sorting is
     * applied.
     */
    public List<Discussion> getDiscussionsForProject(String projectKey)
            throws CodedSQLException {
        try {
            List<Discussion> discussions = getDiscussionsForProjectNoReplies(projectKey);
            if (!discussions.isEmpty()) {
                readDiscussionsReplies(discussions);
                readDiscussionsAcks(discussions);
            }
            return discussions;
        } catch (CodedSQLException e) {
            throw e;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB , ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Returns workspace-level discussions only. A blank workspace key is rejected, and the query
     * requires an empty project key.
     */
    public List<Discussion> getDiscussionsForWorkspaceNoReplies(String workspaceKey) throws CodedSQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(workspaceKey), "Workspace key not specified");

        try {
            try (DSSDBConnection conn = acquireConnection()) {
                PreparedStatement ps = getPreparedStatement(conn, getDiscussionsForWorkspace);
                ps.setString(1, workspaceKey);
                ps.execute();
                List<Discussion> ret = new ArrayList<>();
                try (ResultSet rs = ps.getResultSet()) {
                    while (rs.next()) {
                        ret.add(readDiscussion(rs));
                    }
                }
                return ret;
            }
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Returns every discussion row. It throws plain SQLException, which getAllDiscussions turns
     * into a CodedSQLException.
     */
    public List<Discussion> getAllDiscussionsNoReplies() throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getAllDiscussions);
            ps.execute();
            List<Discussion> ret = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    ret.add(readDiscussion(rs));
                }
            }
            return ret;
        }
    }

    /**
     * Replies are sorted within each discussion by Discussion.sortReplies, then the list is sorted
     * by LAST_REPLY_TIME ascending. List.sort is stable, so discussions with equal times keep
     * their query order.
     */
    private void sortDiscussions(List<Discussion> discussions) {
        for (Discussion c : discussions) {
            c.sortReplies();
        }
        discussions.sort(Comparator.comparingLong(c -> c.lastReplyTime));
    }

    /**
     * Loads one discussion with its replies but not its read markers, and throws NotFoundException
     * when no row matches the full key. The connection is closed before the replies query opens
     * its own.
     */
    Discussion getDiscussion(@Nullable String projectKey, @Nullable String workspaceKey, String discussionId)
            throws CodedSQLException, NotFoundException {
        Preconditions.checkArgument(StringUtils.isNotBlank(discussionId), ERR_MSG_DISC_ID_NOT_SPEC);

        try {
            Discussion c;
            try (DSSDBConnection conn = acquireConnection()) {
                PreparedStatement ps = getPreparedStatement(conn, getDiscussion);
                ps.setString(1, StringUtils.defaultString(projectKey, ""));
                ps.setString(2, discussionId);
                ps.setString(3, StringUtils.defaultString(workspaceKey, ""));
                ps.execute();
                try (ResultSet rs = ps.getResultSet()) {
                    if (!rs.next()) {
                        throw new NotFoundException("Discussion not found: " + projectKey + "." + discussionId);
                    }
                    c = readDiscussion(rs);
                }
            }

            addRepliesToDiscussion(c);
            return c;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB , ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Returns a map from user login to a map keyed by project and discussion id joined by a dot,
     * holding that user's last read time. The workspace column is not read, so discussion d3 in a
     * workspace with an empty project key appears under the key .d3.
     */
    public Map<String, Map<String, Long>> getAllLastReadTimes() throws CodedSQLException {
        String sql = "SELECT * FROM " + getQuotedFullResolvedTableName(discussionsAckTable);
        Map<String, Map<String, Long>> timesPerUser = new HashMap<>();
        try {
            try (DSSDBConnection conn = acquireConnection()) {
                try (Statement st = conn.createStatement()) {
                    try (ResultSet rs = st.executeQuery(sql)) {
                        while (rs.next()) {
                            String user = rs.getString(userField);
                            String projectKey = rs.getString(projectKeyField);
                            String discussionId = rs.getString(discussionIdField);
                            long time = rs.getLong(timeField);
                            if (!timesPerUser.containsKey(user)) {
                                timesPerUser.put(user, new HashMap<>());
                            }
                            timesPerUser.get(user).put(projectKey + "." + discussionId, time);
                        }
                    }
                }
            }

            return timesPerUser;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Maps one discussions row to a Discussion. The type column is read back through
     * TaggableType.valueOf, while writes store objectType.toString().
     */
    private Discussion readDiscussion(ResultSet rs) throws SQLException {
        return new Discussion(rs.getString(discussionIdField), rs.getString(projectKeyField), rs.getString(workspaceKeyField), rs.getString(objectIdField),
                TaggableType.valueOf(rs.getString(objectTypeField)), rs.getString(topicField), rs.getLong(closedOnField), rs.getString(closedByField),
                rs.getLong(lastReplyTimeField));
    }

    /**
     * Reads the reply columns except the discussion id, which the caller reads itself to attach
     * the reply.
     */
    private DiscussionReply readReply(ResultSet rs) throws SQLException {
        return new DiscussionReply(rs.getString(replyIdField), rs.getString(textField), rs.getString(authorField), rs.getLong(timeField),
                rs.getLong(editedOnField));
    }

    /**
     * Marks the discussion as read by user up to now and returns that time. The upsert replaces
     * any earlier marker, so the discussion stays read for this user until LAST_REPLY_TIME moves
     * past the returned value.
     */
    public long ack(@Nullable String projectKey, @Nullable String workspaceKey, String discussionId, String user) throws CodedSQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(discussionId), ERR_MSG_DISC_ID_NOT_SPEC);
        Preconditions.checkArgument(StringUtils.isNotBlank(user), "User login not specified");
        long now = System.currentTimeMillis();
        try {
            try (DSSDBConnection conn = acquireConnection()) {
                int i = 0;
                PreparedStatement ps = getPreparedStatement(conn, mergeDiscussionAck);
                ps.setString(++i, StringUtils.defaultString(projectKey, ""));
                ps.setString(++i, discussionId);
                ps.setString(++i, user);
                ps.setLong(++i, now);
                ps.setString(++i, StringUtils.defaultString(workspaceKey, ""));
                ps.execute();
                conn.commit();
            }

            return now;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Bulk import. Every discussion and reply is validated before the connection opens, so one bad
     * entry rejects the whole collection with nothing written. Discussions are inserted open with
     * LAST_REPLY_TIME 0 and replies with EDITED_ON 0. Each reply then sets LAST_REPLY_TIME and its
     * author's read marker to the reply's time. Closure state, edit times and discussion.users are
     * not copied.
     */
    public void massImportDiscussions(Collection<Discussion> discussions) throws CodedSQLException {
        for (Discussion discussion : discussions) {
            if (discussion.topic != null && discussion.topic.length() > MAX_TOPIC_LENGTH) {
                throw new IllegalArgumentException(
                        "Discussion topic is too long: %d (max length: %d)".formatted(discussion.topic.length(), MAX_TOPIC_LENGTH));
            }
            Preconditions.checkArgument(StringUtils.isNotBlank(discussion.id), ERR_MSG_DISC_ID_NOT_SPEC);
            Preconditions.checkArgument(StringUtils.isNotBlank(discussion.topic), "Discussion topic is not specified");
            Preconditions.checkArgument(StringUtils.isNotBlank(discussion.objectId), "Discussion is not attached to any object");
            Preconditions.checkArgument(Objects.nonNull(discussion.objectType), "Discussion object has no specified type");


            for (DiscussionReply reply : discussion.getReplies()) {
                if (StringUtils.isEmpty(reply.text)) {
                    throw new IllegalArgumentException("Empty discussion message");
                }
                if (reply.text.length() > MAX_REPLY_LENGTH) {
                    throw new IllegalArgumentException("Discussion message is too long: %d (max length: %d)"
                            .formatted(reply.text.length(), MAX_REPLY_LENGTH));
                }
            }
        }

        try (DSSDBConnection conn = acquireConnection()) {
            // Four statements are reused for the whole import. For each row, parameters are bound,
            // added to the statement's batch, and then cleared.
            PreparedStatement discStmt = getPreparedStatement(conn, insertDiscussion);
            PreparedStatement replyStmt = getPreparedStatement(conn, insertReply);
            PreparedStatement lastReplyStmt = getPreparedStatement(conn, updateLastReplyTime);
            PreparedStatement mergeDiscussionStmt = getPreparedStatement(conn, mergeDiscussionAck);
            int nDiscussions = 0;

            for (Discussion discussion : discussions) {
                nDiscussions++;

                // Null keys become empty strings once per discussion and are shared by all of its
                // rows.
                String projectKey = StringUtils.defaultString(discussion.projectKey, "");
                String workspaceKey = StringUtils.defaultString(discussion.workspaceKey, "");

                int i = 0;
                discStmt.setString(++i, projectKey);
                discStmt.setString(++i, discussion.id);
                discStmt.setString(++i, discussion.topic);
                discStmt.setString(++i, discussion.objectType.toString());
                discStmt.setString(++i, discussion.objectId);
                discStmt.setLong(++i, 0L);
                discStmt.setString(++i, "");
                discStmt.setLong(++i, 0L);
                discStmt.setString(++i, workspaceKey);
                discStmt.addBatch();
                discStmt.clearParameters();

                for (DiscussionReply reply : discussion.getReplies()) {
                    i = 0;
                    replyStmt.setString(++i, projectKey);
                    replyStmt.setString(++i, discussion.id);
                    replyStmt.setString(++i, reply.id);
                    replyStmt.setString(++i, reply.text);
                    replyStmt.setString(++i, reply.author);
                    replyStmt.setLong(++i, reply.time);
                    replyStmt.setLong(++i, 0L);
                    replyStmt.setString(++i, workspaceKey);
                    replyStmt.addBatch();
                    replyStmt.clearParameters();

                    i = 0;
                    // Queued once per reply. After the flush, LAST_REPLY_TIME holds the time of
                    // the reply queued last for that discussion.
                    lastReplyStmt.setLong(++i, reply.time);
                    lastReplyStmt.setString(++i, projectKey);
                    lastReplyStmt.setString(++i, discussion.id);
                    lastReplyStmt.setString(++i, workspaceKey);
                    lastReplyStmt.addBatch();
                    lastReplyStmt.clearParameters();

                    i = 0;
                    // Queued once per reply author. An author with several replies ends with the
                    // time of their reply queued last.
                    mergeDiscussionStmt.setString(++i, projectKey);
                    mergeDiscussionStmt.setString(++i, discussion.id);
                    mergeDiscussionStmt.setString(++i, reply.author);
                    mergeDiscussionStmt.setLong(++i, reply.time);
                    mergeDiscussionStmt.setString(++i, workspaceKey);
                    mergeDiscussionStmt.addBatch();
                    mergeDiscussionStmt.clearParameters();
                }

                // Flushes every 1000 discussions. For example, 2500 discussions flush after the
                // 1000th and 2000th, and the remaining 500 flush after the loop. Only discussions
                // are counted; their replies go out in the same flush. Discussions run first, so
                // the LAST_REPLY_TIME updates and acks that follow find rows inserted in this
                // flush.
                if (nDiscussions % 1000 == 0) {
                    logger.info("Running next batch (saved %d discussions)".formatted(nDiscussions));
                    discStmt.executeBatch();
                    replyStmt.executeBatch();
                    lastReplyStmt.executeBatch();
                    mergeDiscussionStmt.executeBatch();
                }
            }

            // Skipped when the count is an exact multiple of 1000, including zero, because those
            // rows were already flushed or there are none.
            if (nDiscussions % 1000 != 0) {
                logger.info("Running next batch (saved %d discussions)".formatted(nDiscussions));
                discStmt.executeBatch();
                replyStmt.executeBatch();
                lastReplyStmt.executeBatch();
                mergeDiscussionStmt.executeBatch();
            }

            // One commit covers every batch of the import.
            conn.commit();
        } catch (CodedSQLException e) {
            throw e;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Deletes replies, then acks, then discussions whose PROJECT_KEY matches the LIKE pattern, all
     * in one commit. Any failure, SQL or not, is rethrown as a CodedSQLException.
     */
    public void deleteDiscussionsForProject(String projectKeyPattern) throws CodedSQLException {
        try (DSSDBConnection conn = acquireConnection()) {

            PreparedStatement repliesPs = getPreparedStatement(conn, massDeleteRepliesPattern);
            repliesPs.setString(1, projectKeyPattern);
            repliesPs.execute();

            PreparedStatement acksPs = getPreparedStatement(conn, massDeleteAcksPattern);
            acksPs.setString(1, projectKeyPattern);
            acksPs.execute();

            PreparedStatement discussionsPs = getPreparedStatement(conn, massDeleteDiscussionsPattern);
            discussionsPs.setString(1, projectKeyPattern);
            discussionsPs.execute();

            conn.commit();
        } catch (Exception e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Removes one discussion with its replies and read markers, matched on the full key, and
     * commits the three deletes together. There is no id check: an id that matches nothing deletes
     * no rows.
     */
    void deleteDiscussion(@Nullable String projectKey, @Nullable String workspaceKey, String discussionId) throws CodedSQLException {
        logger.info("Delete discussion: " + discussionId);
        try (DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, deleteDiscussion);
            ps.setString(++i, StringUtils.defaultString(projectKey, ""));
            ps.setString(++i, discussionId);
            ps.setString(++i, StringUtils.defaultString(workspaceKey, ""));
            ps.execute();

            int repliesIndex = 0;
            PreparedStatement repliesPs = getPreparedStatement(conn, deleteDiscussionReplies);
            repliesPs.setString(++repliesIndex, StringUtils.defaultString(projectKey, ""));
            repliesPs.setString(++repliesIndex, discussionId);
            repliesPs.setString(++repliesIndex, StringUtils.defaultString(workspaceKey, ""));
            repliesPs.execute();

            int acksIndex = 0;
            PreparedStatement acksPs = getPreparedStatement(conn, deleteDiscussionAcks);
            acksPs.setString(++acksIndex, StringUtils.defaultString(projectKey, ""));
            acksPs.setString(++acksIndex, discussionId);
            acksPs.setString(++acksIndex, StringUtils.defaultString(workspaceKey, ""));
            acksPs.execute();

            conn.commit();
        } catch (Exception e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Re-points the discussions of one project from objectId to newObjectId for one object type,
     * across every workspace. SQL errors reach the caller as plain SQLException.
     */
    public void changeObjectId(TaggableType objectType, String projectKey, String objectId, String newObjectId) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key must be specified");
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, changeObjectId);
            ps.setString(1, newObjectId);
            ps.setString(2, projectKey);
            ps.setString(3, objectType.toString());
            ps.setString(4, objectId);
            ps.execute();
            conn.commit();
        }
    }


    /**
     * Names of the three tables, in the order initDB creates them.
     */
    public static final List<String> TABLES = ImmutableList.of(discussionsTable, discussionsRepliesTable, discussionsAckTable);

    /**
     * Shared by all instances. It is set at class initialization, before any method here can log.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.discussions");

    /**
     * Runs after Spring builds the bean. create() comes from the superclass.
     */
    @PostConstruct
    public void init() throws SQLException {
        this.create();
    }
}
