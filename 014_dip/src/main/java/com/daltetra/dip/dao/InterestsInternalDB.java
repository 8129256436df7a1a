/*
 * Stores each user's watch level and star flag on objects in one INTERESTS table of an internal
 * database, and answers lookups over it. A row is keyed by user, object type, project key, object
 * id, workspace key and collection id, and missing keys are written as empty strings so that
 * equality lookups can bind the same value. Writers first read the current row, then update it or
 * insert a new one, keeping whichever flag the caller did not change. Readers keep rows with
 * STARRED=TRUE or WATCHING above 1 and map them to TaggableObjectRefWithInterest, skipping rows
 * whose type is a NonTaggableType. Each call prepares prebuilt SQL strings on a connection it
 * acquires itself, so init must create and upgrade the table before any query runs.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.MiscCodes;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.sql.queries.AddColumnQueryBuilder;
import com.daltetra.dip.sql.queries.CreateIndexQueryBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder.ExpressionBuilderFactory;
import com.daltetra.dip.sql.queries.QueryAst.OrderType;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.timelines.EnrichmentService.Enrichable;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import jakarta.annotation.PostConstruct;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.EnumUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

/**
 * Runs as a Spring service. Its one table is created in init, and every public method then
 * acquires its own connection and commits its own writes.
 */
@Service
public class InterestsInternalDB extends AbstractDSSDBService {
    private static final String DB_NAME = "user_interests";
    /**
     * This is the version that initDB's upgrade steps bring the table to. Its last step runs only
     * for stored versions below 6, so raising this number needs a matching new step in initDB.
     */
    private static final int SCHEMA_VERSION = 6;

    /**
     * A shared factory for the expressions used by queries built at run time (the aggregate counts
     * in getObjectAndUserInterest and getInterestsForObjectList), where a fixed string is not
     * used.
     */
    private static final ExpressionBuilderFactory EBF = new ExpressionBuilderFactory();

    /**
     * The statement fields below are instance initializers, so they are built only after this
     * super call returns. getQuotedFullResolvedTableName and quote therefore run against a base
     * class that is already set up for DB_NAME.
     */
    public InterestsInternalDB() {
        super(ApplicationConfigurator.getDatabaseFile(DB_NAME), DB_NAME, "user_interests", SCHEMA_VERSION, false);
    }

    /**
     * Spring calls this once the bean is built. Every prepared statement in this class assumes
     * that create() has already produced the INTERESTS table at SCHEMA_VERSION.
     */
    @PostConstruct
    public void init() throws SQLException {
        create();
    }

    // Statements
    private final String insert = "INSERT INTO " + getQuotedFullResolvedTableName(INTERESTS_TABLE) + " VALUES (?,?,?,?,?,?,?,?)";
    /**
     * Lookup by the full six-column key, used by getRawInterest, which reads only the first row.
     * Duplicate keys are not prevented, so ORDER BY STARRED DESC makes a starred duplicate win.
     */
    private final String get = "SELECT " + quote(WATCHING_COLUMN) + ", " + quote(STARRED_COLUMN)
            + " FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE)
            + " WHERE " + quote(USER_COLUMN) + "=?"
            + " AND " + quote(OBJECT_TYPE_COLUMN) + "=?"
            + " AND " + quote(PROJECT_KEY_COLUMN) + "=?"
            + " AND " + quote(OBJECT_ID_COLUMN) + "=?"
            + " AND " + quote(WORKSPACE_KEY_COLUMN) + "=?"
            + " AND " + quote(COLLECTION_ID_COLUMN) + "=?"
            + " ORDER BY " + quote(STARRED_COLUMN) + " DESC, " + quote(PROJECT_KEY_COLUMN) + ", " + quote(OBJECT_TYPE_COLUMN) + ", " + quote(OBJECT_ID_COLUMN);
    /**
     * Parameters 1 and 2 are the new WATCHING and STARRED values and parameters 3 to 8 are the
     * key, matching the bind order in the raw update method.
     */
    private final String update = "UPDATE " + getQuotedFullResolvedTableName(INTERESTS_TABLE)
            + " SET " + quote(WATCHING_COLUMN) + "=?, " + quote(STARRED_COLUMN) + "=?"
            + " WHERE " + quote(USER_COLUMN) + "=?"
            + " AND " + quote(OBJECT_TYPE_COLUMN) + "=?"
            + " AND " + quote(PROJECT_KEY_COLUMN) + "=?"
            + " AND " + quote(OBJECT_ID_COLUMN) + "=?"
            + " AND " + quote(WORKSPACE_KEY_COLUMN) + "=?"
            + " AND " + quote(COLLECTION_ID_COLUMN) + "=?";
    /**
     * WATCHING>1 keeps rows whose Watching ordinal is SHALLOW or YES, the same threshold as
     * Watching.enabled(). It selects the column labels that getAllWatches and readTOR read by
     * name.
     */
    private final String getAllWatches = "SELECT "
            + quote(USER_COLUMN) + ", "
            + quote(OBJECT_TYPE_COLUMN) + ", "
            + quote(PROJECT_KEY_COLUMN) + ", "
            + quote(OBJECT_ID_COLUMN) + ", "
            + quote(WATCHING_COLUMN) + ", "
            + quote(STARRED_COLUMN) + ", "
            + quote(WORKSPACE_KEY_COLUMN)
        + " FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE) + " WHERE " + quote(WATCHING_COLUMN) + ">1";
    /**
     * Only project-level rows (OBJECT_TYPE 'PROJECT') with WATCHING>2 count here, which means the
     * YES ordinal. getAllDeepWatches groups the result by project key.
     */
    private final String getAllDeepWatches = "SELECT "
            + quote(USER_COLUMN) + ", "
            + quote(PROJECT_KEY_COLUMN)
            + " FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE) + " WHERE " + quote(OBJECT_TYPE_COLUMN) + "='PROJECT' AND " + quote(WATCHING_COLUMN) + ">2";
    /**
     * Direct watchers of one object in one workspace, at SHALLOW or YES. Collection id is not part
     * of the filter.
     */
    private final String getWatchingUsers = "SELECT " + quote(USER_COLUMN) + " FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE)
        + " WHERE " + quote(OBJECT_TYPE_COLUMN) + "=? AND " + quote(PROJECT_KEY_COLUMN) + "=? AND " + quote(OBJECT_ID_COLUMN) + "=? AND "
            + quote(WORKSPACE_KEY_COLUMN) + "=? AND " + quote(WATCHING_COLUMN) + ">1";
    /**
     * The project-wide counterpart of getWatchingUsers. It only needs the project key, because
     * deep watches live on the PROJECT row.
     */
    private final String getDeepWatchingUsers = "SELECT " + quote(USER_COLUMN) + " FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE)
        + " WHERE " + quote(OBJECT_TYPE_COLUMN) + "='PROJECT' AND " + quote(PROJECT_KEY_COLUMN) + "=? AND " + quote(WATCHING_COLUMN) + ">2";
    /**
     * Shared SELECT prefix that ends with WHERE. Its seven columns (type, project, id, watching,
     * starred, workspace, collection) are read by name in parseResultSetAsTaggableType and in the
     * enterprise-asset and non-taggable readers.
     */
    private final String base = "SELECT " + quote(OBJECT_TYPE_COLUMN) + ", " + quote(PROJECT_KEY_COLUMN) + ", " + quote(OBJECT_ID_COLUMN) + ", "
            + quote(WATCHING_COLUMN) + ", " + quote(STARRED_COLUMN) + ", " + quote(WORKSPACE_KEY_COLUMN) + ", " + quote(COLLECTION_ID_COLUMN)
        + " FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE) + " WHERE ";
    /**
     * The unfiltered interest list. Starred rows come first, then rows are ordered by project,
     * type and id, so LIMIT/OFFSET pages come back in a stable order.
     */
    private final String getUserInterests = base + quote(USER_COLUMN) + "=?"
            + " AND ("  + quote(STARRED_COLUMN) + "=TRUE OR " + quote(WATCHING_COLUMN) + ">1)"
            + " ORDER BY " + quote(STARRED_COLUMN) + " DESC, " + quote(PROJECT_KEY_COLUMN) + ", " + quote(OBJECT_TYPE_COLUMN) + ", " + quote(OBJECT_ID_COLUMN)
            + " LIMIT ? OFFSET ?";
    private final String getUserInterestsForType = base + quote(USER_COLUMN) + "=?"
            + " AND " + quote(OBJECT_TYPE_COLUMN) + "=?"
            + " AND ("  + quote(STARRED_COLUMN) + "=TRUE OR " + quote(WATCHING_COLUMN) + ">1)"
            + " ORDER BY " + quote(STARRED_COLUMN) + " DESC, " + quote(PROJECT_KEY_COLUMN) + ", " + quote(OBJECT_TYPE_COLUMN) + ", " + quote(OBJECT_ID_COLUMN)
            + " LIMIT ? OFFSET ?";
    private final String getUserInterestsForProject = base + quote(USER_COLUMN) + "=?"
            + " AND " + quote(PROJECT_KEY_COLUMN) + "=?"
            + " AND ("  + quote(STARRED_COLUMN) + "=TRUE OR " + quote(WATCHING_COLUMN) + ">1)"
            + " ORDER BY " + quote(STARRED_COLUMN) + " DESC, " + quote(PROJECT_KEY_COLUMN) + ", " + quote(OBJECT_TYPE_COLUMN) + ", " + quote(OBJECT_ID_COLUMN)
            + " LIMIT ? OFFSET ?";
    /**
     * Workspace-scoped variants order by WORKSPACE_KEY rather than PROJECT_KEY after the starred
     * flag.
     */
    private final String getUserInterestsForWorkspace = base + quote(USER_COLUMN) + "=?"
            + " AND " + quote(WORKSPACE_KEY_COLUMN) + "=?"
            + " AND ("  + quote(STARRED_COLUMN) + "=TRUE OR " + quote(WATCHING_COLUMN) + ">1)"
            + " ORDER BY " + quote(STARRED_COLUMN) + " DESC, " + quote(WORKSPACE_KEY_COLUMN) + ", " + quote(OBJECT_TYPE_COLUMN) + ", " + quote(OBJECT_ID_COLUMN)
            + " LIMIT ? OFFSET ?";
    /**
     * Binds user, type, project and workspace, then limit and offset: six parameters in this
     * order.
     */
    private final String getUserInterestsForProjectTypeAndWorkspace = base + quote(USER_COLUMN) + "=?"
            + " AND " + quote(OBJECT_TYPE_COLUMN) + "=?"
            + " AND " + quote(PROJECT_KEY_COLUMN) + "=?"
            + " AND " + quote(WORKSPACE_KEY_COLUMN) + "=?"
            + " AND ("  + quote(STARRED_COLUMN) + "=TRUE OR " + quote(WATCHING_COLUMN) + ">1)"
            + " ORDER BY " + quote(STARRED_COLUMN) + " DESC, " + quote(WORKSPACE_KEY_COLUMN) + ", " +quote(PROJECT_KEY_COLUMN) + ", " + quote(OBJECT_TYPE_COLUMN) + ", " + quote(OBJECT_ID_COLUMN)
            + " LIMIT ? OFFSET ?";
    private final String getUserInterestsForProjectAndType = base + quote(USER_COLUMN) + "=?"
            + " AND " + quote(OBJECT_TYPE_COLUMN) + "=?"
            + " AND " + quote(PROJECT_KEY_COLUMN) + "=?"
            + " AND ("  + quote(STARRED_COLUMN) + "=TRUE OR " + quote(WATCHING_COLUMN) + ">1)"
            + " ORDER BY " + quote(STARRED_COLUMN) + " DESC, " + quote(PROJECT_KEY_COLUMN) + ", " + quote(OBJECT_TYPE_COLUMN) + ", " + quote(OBJECT_ID_COLUMN)
            + " LIMIT ? OFFSET ?";
    private final String getUserInterestsForWorkspaceAndType = base + quote(USER_COLUMN) + "=?"
            + " AND " + quote(OBJECT_TYPE_COLUMN) + "=?"
            + " AND " + quote(WORKSPACE_KEY_COLUMN) + "=?"
            + " AND ("  + quote(STARRED_COLUMN) + "=TRUE OR " + quote(WATCHING_COLUMN) + ">1)"
            + " ORDER BY " + quote(STARRED_COLUMN) + " DESC, " + quote(WORKSPACE_KEY_COLUMN) + ", " + quote(OBJECT_TYPE_COLUMN) + ", " + quote(OBJECT_ID_COLUMN)
            + " LIMIT ? OFFSET ?";
    /**
     * Users who starred one exact object, regardless of their watch level.
     */
    private final String getUsersWithStar = "SELECT " + quote(USER_COLUMN) + " FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE) + " WHERE " + quote(OBJECT_TYPE_COLUMN) + "=? AND " + quote(PROJECT_KEY_COLUMN) + "=? AND " + quote(OBJECT_ID_COLUMN) + "=? AND " + quote(WORKSPACE_KEY_COLUMN) + "=? AND " + quote(STARRED_COLUMN) + "=TRUE ORDER BY " + quote(USER_COLUMN);
    /**
     * The same as getUserInterests with the watching condition removed, so it returns only starred
     * rows. getUserInterests picks it when starsOnly is set.
     */
    private final String getUserStars = base + quote(USER_COLUMN) + "=?"
            + " AND ("  + quote(STARRED_COLUMN) + "=TRUE)"
            + " ORDER BY " + quote(STARRED_COLUMN) + " DESC, " + quote(PROJECT_KEY_COLUMN) + ", " + quote(OBJECT_TYPE_COLUMN) + ", " + quote(OBJECT_ID_COLUMN)
            + " LIMIT ? OFFSET ?";
    /**
     * No LIMIT here: all starred rows of one object type for a user are returned. Binds type
     * first, then user.
     */
    private final String getAllUserStarredItemsForObjectType = base + quote(OBJECT_TYPE_COLUMN) + "=? AND " + quote(USER_COLUMN) +"=? AND " + quote(STARRED_COLUMN) +"=TRUE;";
    /**
     * Adds the collection id as the third bind, after type and user.
     */
    private final String getAllUserStarredItemsForObjectTypeAndCollection = base + quote(OBJECT_TYPE_COLUMN) + "=? AND " + quote(USER_COLUMN) +"=? AND " + quote(COLLECTION_ID_COLUMN) + "=? AND " + quote(STARRED_COLUMN) +"=TRUE;";
    /**
     * The APP type is inlined through quoteString, so the only parameter is the project key.
     * DISTINCT collapses rows from different users and workspaces into one id each.
     */
    private final String getAllInterestedAppIds = "SELECT DISTINCT " + quote(OBJECT_ID_COLUMN) + " FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE)
            + " WHERE " + quote(OBJECT_TYPE_COLUMN) + "=" + quoteString(TaggableType.APP.toString())
            + " AND " + quote(PROJECT_KEY_COLUMN) + "=?";

    /**
     * Removes every user's rows for the project across all workspaces and types.
     */
    private final String deleteProject = "DELETE FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE) + " WHERE " + quote(PROJECT_KEY_COLUMN) + "=?";
    private final String deleteWorkspace = "DELETE FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE) + " WHERE " + quote(WORKSPACE_KEY_COLUMN) + "=?";
    /**
     * The object type is the literal PROJECT_FOLDER, the same text as
     * NonTaggableType.PROJECT_FOLDER.name(), which is what setNonTaggableTypeStar stores for
     * folders.
     */
    private final String deleteProjectFolder = "DELETE FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE) + " WHERE " + quote(OBJECT_ID_COLUMN) + "=? AND " + quote(OBJECT_TYPE_COLUMN) + "=" + quoteString(PROJECT_FOLDER_TYPE);
    private final String deleteEnterpriseAsset = "DELETE FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE) + " WHERE " + quote(OBJECT_ID_COLUMN) + "=? AND " + quote(OBJECT_TYPE_COLUMN) + "=? AND " + quote(COLLECTION_ID_COLUMN) + "=?";
    /**
     * The user condition is appended at the end, so it binds as parameter 4 after id, type and
     * collection.
     */
    private final String deleteUserEnterpriseAsset = deleteEnterpriseAsset + " AND " + quote(USER_COLUMN) + "=?";
    private final String deleteEnterpriseAssetCollection = "DELETE FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE) + " WHERE " + quote(COLLECTION_ID_COLUMN) + "=?";
    /**
     * The user condition again comes last, binding as parameter 2.
     */
    private final String deleteUserEnterpriseAssetCollection = deleteEnterpriseAssetCollection + " AND " + quote(USER_COLUMN) + "=?";
    /**
     * Matches type, project and id in every workspace and for every user.
     */
    private final String deleteObject = "DELETE FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE) + " WHERE " + quote(OBJECT_TYPE_COLUMN) + "=? AND " + quote(PROJECT_KEY_COLUMN) + "=? AND " + quote(OBJECT_ID_COLUMN) + "=?";
    private final String deleteObjectFromWorkspace = "DELETE FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE) + " WHERE " + quote(OBJECT_TYPE_COLUMN) + "=? AND " + quote(PROJECT_KEY_COLUMN) + "=? AND " + quote(OBJECT_ID_COLUMN) + "=? AND " + quote(WORKSPACE_KEY_COLUMN) + "=?";
    private final String deleteUser = "DELETE FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE) + " WHERE " + quote(USER_COLUMN) + "=?";
    /**
     * SET comes before WHERE, so the new id binds first and the old id last.
     */
    private final String changeObjectId = "UPDATE " + getQuotedFullResolvedTableName(INTERESTS_TABLE) + " SET " + quote(OBJECT_ID_COLUMN) + "=? WHERE " + quote(PROJECT_KEY_COLUMN) + "=? AND " + quote(OBJECT_TYPE_COLUMN) + "=? AND " + quote(OBJECT_ID_COLUMN) + "=?";

    // DB schema
    public static final String INTERESTS_TABLE = "INTERESTS";
    private static final String USER_COLUMN = "USER";
    private static final SchemaColumn USER_SCHEMA_COLUMN = new SchemaColumn(USER_COLUMN, Type.STRING);
    private static final String OBJECT_TYPE_COLUMN = "OBJECT_TYPE";
    private static final SchemaColumn OBJECT_TYPE_SCHEMA_COLUMN = new SchemaColumn(OBJECT_TYPE_COLUMN, Type.STRING);
    private static final String PROJECT_KEY_COLUMN = "PROJECT_KEY";
    private static final SchemaColumn PROJECT_KEY_SCHEMA_COLUMN = new SchemaColumn(PROJECT_KEY_COLUMN, Type.STRING);
    private static final String OBJECT_ID_COLUMN = "OBJECT_ID";
    private static final SchemaColumn OBJECT_ID_SCHEMA_COLUMN = new SchemaColumn(OBJECT_ID_COLUMN, Type.STRING);
    private static final String WATCHING_COLUMN = "WATCHING";
    private static final SchemaColumn WATCHING_SCHEMA_COLUMN = new SchemaColumn(WATCHING_COLUMN, Type.TINYINT);
    private static final String STARRED_COLUMN = "STARRED";
    private static final SchemaColumn STARRED_SCHEMA_COLUMN = new SchemaColumn(STARRED_COLUMN, Type.BOOLEAN);
    private static final String WORKSPACE_KEY_COLUMN = "WORKSPACE_KEY";
    private static final SchemaColumn WORKSPACE_KEY_SCHEMA_COLUMN = new SchemaColumn(WORKSPACE_KEY_COLUMN, Type.STRING);
    private static final String COLLECTION_ID_COLUMN = "COLLECTION_ID";
    private static final SchemaColumn COLLECTION_ID_SCHEMA_COLUMN = new SchemaColumn(COLLECTION_ID_COLUMN, Type.STRING);

    /**
     * The order here is the physical column order created by createTable, and the positional
     * INSERT ... VALUES (?,?,?,?,?,?,?,?) relies on it. Reordering this array would shift every
     * inserted value into the wrong column.
     */
    private static final SchemaColumn[] interestsColumns = { USER_SCHEMA_COLUMN, OBJECT_TYPE_SCHEMA_COLUMN, PROJECT_KEY_SCHEMA_COLUMN,
            OBJECT_ID_SCHEMA_COLUMN, WATCHING_SCHEMA_COLUMN, STARRED_SCHEMA_COLUMN, WORKSPACE_KEY_SCHEMA_COLUMN, COLLECTION_ID_SCHEMA_COLUMN };

    /**
     * Stored in WATCHING as the ordinal: INO=0, ENO=1, SHALLOW=2, YES=3. The SQL thresholds >1 and
     * >2 and the watching(int) decoder all depend on this declaration order.
     */
    public enum Watching {
        INO, ENO, SHALLOW, YES;

        /**
         * True for SHALLOW and YES, matching the WATCHING>1 filter used throughout the SQL.
         */
        public boolean enabled() {
            return ordinal() > 1;
        }
    }

    /**
     * Base for the result types. Watching defaults to INO and starred to false, which is what
     * callers see when a user has no row.
     */
    public static class Interest {
        public Watching watching = Watching.INO;
        public boolean starred;

        /**
         * -1 means "not computed". Only getObjectAndUserInterest and the aggregate query in
         * getInterestsForObjectList set these counts.
         */
        public int nbWatching = -1;
        public int nbStarred = -1;
    }

    /**
     * A user's row reduced to its two flags. getRawInterest fills it, and getAllWatches uses it as
     * the map value.
     */
    public static class RawInterest {
        public RawInterest() {
        }

        public RawInterest(Watching watching, boolean starred) {
            this.watching = watching;
            this.starred = starred;
        }

        public Watching watching;
        public boolean starred;
    }

    /*
     *  The types of supported non taggable objects
     */
    public enum NonTaggableType {
        /**
         * Rows of these types share the table with taggable rows. Each taggable reader checks
         * OBJECT_TYPE against these names first and skips a match before calling
         * TaggableType.valueOf.
         */
        PROJECT_FOLDER, MIRA_AGENT
    }

    public static class NonTaggableObjectWithInterest extends Interest {
        public NonTaggableType objectType;
        public String objectId;
    }

    /**
     * Carries both the object reference and the interest. getDetails returns the same mutable
     * details object each time, so content added to it stays on this instance.
     */
    public static class TaggableObjectRefWithInterest extends Interest implements Enrichable {

        public TaggableObjectRefWithInterest() {
        }

        public TaggableObjectRefWithInterest(TaggableType objectType, String projectKey, String objectId, String workspaceKey, String collectionId) {
            this.objectType = objectType;
            this.projectKey = projectKey;
            this.objectId = objectId;
            this.workspaceKey = workspaceKey;
            this.collectionId = collectionId;
        }

        public TaggableType objectType;
        public String projectKey;
        public String objectId;
        public String workspaceKey;
        public String collectionId;

        public JsonObject details = new JsonObject();

        @Override
        public TaggableType getTaggableType() {
            return objectType;
        }

        @Override
        public String getProjectKey() {
            return projectKey;
        }

        @Override
        public String getObjectId() {
            return objectId;
        }

        @Override
        public String getWorkspaceKey() {
            return workspaceKey;
        }

        @Override
        public String getUserLogin() {
            return null;
        }

        @Override
        public JsonObject getDetails() {
            return details;
        }
    }

    /**
     * direct holds users watching the object itself. deep holds users with a YES watch on its
     * project row, and stays empty for workspace objects.
     */
    public static class WatchersResponse {
        public Set<String> direct;
        public Set<String> deep;
    }

    /**
     * The precondition throws before the try, but database failures are only logged. The caller
     * cannot tell whether the rows were removed, and the same holds for the other deleteFor
     * methods.
     */
    public void deleteForProject(String projectKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "projectKey not specified");
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, deleteProject);
            ps.setString(1, projectKey);
            ps.execute();
            conn.commit();
        } catch (Exception e) {
            logger.errorV("Failed to delete user interests for project '%s': %s", projectKey, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    public void deleteForWorkspace(String workspaceKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(workspaceKey), "workspaceKey not specified");
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, deleteWorkspace);
            ps.setString(1, workspaceKey);
            ps.execute();
            conn.commit();
        } catch (Exception e) {
            logger.errorV("Failed to delete user interests for workspace '%s': %s", workspaceKey, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * An empty list returns without opening a connection. Otherwise one statement is reused for
     * every id and all deletes are committed together at the end.
     */
    public void deleteForNonTaggableObjects(NonTaggableType objectType, List<String> objectIds) {
        if (objectIds.isEmpty()) {
            return;
        }

        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, "DELETE FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE) + " WHERE " + quote(OBJECT_TYPE_COLUMN) + "=? AND " + quote(OBJECT_ID_COLUMN) + "=?");
            for (String objectId : objectIds) {
                ps.setString(1, objectType.name());
                ps.setString(2, objectId);
                ps.execute();
            }
            conn.commit();
        } catch (Exception e) {
            logger.errorV(e, "Failed to delete interests for non-taggable objects of type %s", objectType);
        }
    }

    public void deleteForFolder(String folderId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(folderId), "folderId not specified");
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, deleteProjectFolder);
            ps.setString(1, folderId);
            ps.execute();
            conn.commit();
        } catch (Exception e) {
            logger.errorV("Failed to delete user interests for project folder '%s': %s", folderId, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * A null userId picks the statement without a user condition, so the asset's rows are removed
     * for every user. Bind positions 1 to 3 are id, type and collection in both variants.
     */
    public void deleteForEnterpriseAsset(String collectionId, String assetId, TaggableType assetType, @Nullable String userId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(assetId), "assetId not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(collectionId), "collectionId not specified");
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, userId == null ? deleteEnterpriseAsset : deleteUserEnterpriseAsset);
            ps.setString(1, assetId);
            ps.setString(2, assetType.toString());
            ps.setString(3, collectionId);
            if (userId != null) {
                ps.setString(4, userId);
            }
            ps.execute();
            conn.commit();
        } catch (Exception e) {
            String userContext = userId == null ? "" : " for user '" + userId + "'";
            logger.errorV("Failed to delete user interests for enterprise asset '%s.%s'%s: %s", collectionId,  assetId, userContext, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * With a null userId the whole collection is cleared for all users. Otherwise only that user's
     * rows go.
     */
    public void deleteForEnterpriseAssetCollection(String collectionId, @Nullable String userId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(collectionId), "collectionId not specified");
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, userId == null ? deleteEnterpriseAssetCollection : deleteUserEnterpriseAssetCollection);
            ps.setString(1, collectionId);
            if (userId != null) {
                ps.setString(2, userId);
            }
            ps.execute();
            conn.commit();
        } catch (Exception e) {
            String userContext = userId == null ? "" : " for user '" + userId + "'";
            logger.errorV("Failed to delete user interests for collection '%s'%s: %s", collectionId, userContext, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Upgrades are cumulative: a table at version 3 runs the <4, <5 and <6 blocks in turn, while a
     * new table (version 0) runs all four. Any SQLException is wrapped in a CodedSQLException.
     */
    @Override
    protected void initDB(int currentSchemaVersion, DSSDBConnection conn) throws CodedSQLException {
        try {
            // At version 0 the table is created from interestsColumns, which already includes
            // WORKSPACE_KEY and COLLECTION_ID. The later steps therefore only add indexes in that
            // case.
            if (currentSchemaVersion == 0) {
                try (final Statement st = conn.createStatement()) {
                    createTable(INTERESTS_TABLE, interestsColumns, null, st);
                }
            }
            if (currentSchemaVersion < 4) {
                try (final Statement st = conn.createStatement()) {
                    // Three indexes: by user, by (type, project, id), and by (user, type,
                    // project). They match the leading filters of the per-user and per-object
                    // queries.
                    CreateIndexQueryBuilder.createAnonymousIndex(resolveTable(INTERESTS_TABLE))
                            .addColumns(USER_COLUMN)
                            .execute(st, getDialect());
                    CreateIndexQueryBuilder.createAnonymousIndex(resolveTable(INTERESTS_TABLE))
                            .addColumns(OBJECT_TYPE_COLUMN, PROJECT_KEY_COLUMN, OBJECT_ID_COLUMN)
                            .execute(st, getDialect());
                    CreateIndexQueryBuilder.createAnonymousIndex(resolveTable(INTERESTS_TABLE))
                            .addColumns(USER_COLUMN, OBJECT_TYPE_COLUMN, PROJECT_KEY_COLUMN)
                            .execute(st, getDialect());
                }
            }
            if (currentSchemaVersion < 5) {
                try (final Statement st = conn.createStatement()) {
                    // Add workspace key column
                    if(currentSchemaVersion == 0) {
                        // Database was just created
                        createAnonymousIndex(INTERESTS_TABLE, new String[]{WORKSPACE_KEY_SCHEMA_COLUMN.getName()}, st);
                    } else {
                        // For an existing table the column must be added first, then indexed, then
                        // filled with an empty string. Without the fill, old rows would hold NULL
                        // and would never match the "=?" lookups that bind an empty string for a
                        // missing workspace key.
                        logger.debug("Adding workspaceKey column to interest DB");
                        AddColumnQueryBuilder.addColumnTo(resolveTable(INTERESTS_TABLE)).addColumns(WORKSPACE_KEY_SCHEMA_COLUMN).execute(st, getDialect());
                        createAnonymousIndex(INTERESTS_TABLE, new String[]{WORKSPACE_KEY_SCHEMA_COLUMN.getName()}, st);

                        String fillColumnQuery = String.format("UPDATE %s SET %s = '%s'", getDialect().getQuotedTableFullName(resolveTable(INTERESTS_TABLE)), getDialect().quoteIdentifier(WORKSPACE_KEY_SCHEMA_COLUMN.getName()), "");
                        logger.debug("Filling column workspaceId with empty value");
                        st.execute(fillColumnQuery);
                    }
                }
            }
            if (currentSchemaVersion < 6) {
                try (final Statement st = conn.createStatement()) {
                    // Add collection id column
                    if(currentSchemaVersion == 0) {
                        // Database was just created
                        createAnonymousIndex(INTERESTS_TABLE, new String[]{COLLECTION_ID_SCHEMA_COLUMN.getName()}, st);
                    } else {
                        // The same three steps as the workspace column, so that old rows match
                        // lookups that bind an empty collection id.
                        logger.debug("Adding collectionId column to interest DB");
                        AddColumnQueryBuilder.addColumnTo(resolveTable(INTERESTS_TABLE)).addColumns(COLLECTION_ID_SCHEMA_COLUMN).execute(st, getDialect());
                        createAnonymousIndex(INTERESTS_TABLE, new String[]{COLLECTION_ID_SCHEMA_COLUMN.getName()}, st);

                        String fillColumnQuery = String.format("UPDATE %s SET %s = '%s'", getDialect().getQuotedTableFullName(resolveTable(INTERESTS_TABLE)), getDialect().quoteIdentifier(COLLECTION_ID_SCHEMA_COLUMN.getName()), "");
                        logger.debug("Filling column collectionId with empty value");
                        st.execute(fillColumnQuery);
                    }
                }
            }
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, "Failed to access internal database", e);
        }
    }

    /**
     * A blank workspaceKey is sent as an empty string, which is how project-scoped rows are
     * stored. Example: project "P", workspace null → direct holds SHALLOW/YES watchers of the
     * object in "P", and deep holds users with YES on project "P".
     */
    public WatchersResponse getEffectiveWatchingUsers(TaggableType objectType, @Nullable String projectKey, String objectId, @Nullable String workspaceKey) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey) || StringUtils.isNotBlank(workspaceKey),
                "Either Project key or workspace key must be specified");
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getWatchingUsers);
            ps.setString(1, objectType.toString());
            ps.setString(2, StringUtils.defaultString(projectKey, ""));
            ps.setString(3, objectId);
            ps.setString(4, StringUtils.defaultString(workspaceKey, ""));
            ps.execute();
            Set<String> users = new HashSet<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    users.add(rs.getString(1));
                }
            }
            WatchersResponse ret = new WatchersResponse();
            ret.direct = users;
            // The deep lookup reuses this connection. It runs only when workspaceKey is empty, and
            // the precondition then guarantees a non-blank projectKey.
            ret.deep = StringUtils.isEmpty(workspaceKey) ? getDeepWatchingUsers(projectKey, conn) : Collections.emptySet();
            return ret;
        }
    }

    public Map<String, List<String>> getAllDeepWatches() throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getAllDeepWatches);
            ps.execute();
            // Each project key maps to the users holding a YES watch on that project's PROJECT
            // row. The list is created on the first row seen for a project.
            Map<String, List<String>> ret = new HashMap<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    String projectKey = rs.getString("PROJECT_KEY");
                    if (!ret.keySet().contains(projectKey)) {
                        ret.put(projectKey, new ArrayList<String>());
                    }
                    String user = rs.getString("USER");
                    ret.get(projectKey).add(user);
                }
            }
            return ret;
        }
    }

    public List<String> getUsersWithStar(TaggableType objectType, @Nullable String projectKey, String objectId, @Nullable String workspaceKey) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey) || StringUtils.isNotBlank(workspaceKey),
                "Either Project key or workspace key must be specified");
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getUsersWithStar);
            ps.setString(1, objectType.toString());
            ps.setString(2, StringUtils.defaultString(projectKey, ""));
            ps.setString(3, objectId);
            ps.setString(4, StringUtils.defaultString(workspaceKey, ""));
            ps.execute();
            // Duplicates collapse through the set. The returned list follows HashSet iteration
            // order, not the ORDER BY in the SQL.
            Set<String> users = new HashSet<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    users.add(rs.getString(1));
                }
            }
            return Lists.newArrayList(users);
        }
    }

    /**
     * INO stands for "no row". It is what a user who never watched or starred the object gets.
     */
    public Watching getWatching(String user, TaggableType objectType, String projectKey, String objectId, String workspaceKey, String collectionId) throws SQLException {
        RawInterest ri = get(user, objectType, projectKey, objectId, workspaceKey, collectionId);
        if (ri != null) {
            return ri.watching;
        } else {
            return Watching.INO;
        }
    }

    /**
     * Read, then write, each on its own connection. An existing row keeps its starred flag; a new
     * row is inserted unstarred.
     */
    public void setWatch(String user, TaggableType objectType, String projectKey, String objectId, String workspaceKey, String collectionId, Watching watching)
            throws SQLException {
        RawInterest ri = get(user, objectType, projectKey, objectId, workspaceKey, collectionId);
        if (ri != null) {
            update(user, objectType, projectKey, objectId, workspaceKey, collectionId, watching, ri.starred);
        } else {
            insert(user, objectType, projectKey, objectId, workspaceKey, collectionId, watching, false);
        }
    }

    /**
     * An existing row keeps its watch level. A new row gets a null watching, which the insert
     * stores as INO. Unstarring updates the row in place and does not delete it.
     */
    public void setStar(String user, TaggableType objectType, String projectKey, String objectId, String workspaceKey, String collectionId, boolean starred)
            throws SQLException {
        RawInterest ri = get(user, objectType, projectKey, objectId, workspaceKey, collectionId);
        if (ri != null) {
            update(user, objectType, projectKey, objectId, workspaceKey, collectionId, ri.watching, starred);
        } else {
            insert(user, objectType, projectKey, objectId, workspaceKey, collectionId, null, starred);
        }
    }

    /**
     * Non-taggable rows have no project, workspace or collection. Those columns are stored as
     * empty strings, so the lookup and the write use the same key.
     */
    public void setNonTaggableTypeStar(String user, NonTaggableType objectType, String objectId, boolean starred)
            throws SQLException {
        RawInterest ri = get(user, objectType, null, objectId, null);
        if (ri != null) {
            update(user, objectType, objectId, ri.watching, starred);
        } else {
            insert(user, objectType, objectId,  null, starred);
        }
    }

    /**
     * Fills the counts from every user's rows and fills watching and starred from this user's own
     * row. The count query does not filter on collection id, while the per-user lookup does.
     */
    public Interest getObjectAndUserInterest(String user, TaggableType objectType, @Nullable String projectKey, String objectId, @Nullable String workspaceKey, String collectionId) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey) || StringUtils.isNotBlank(workspaceKey) || StringUtils.isNotBlank(collectionId),
                "Either Project key, workspace key or collectionId must be specified");
        TaggableObjectRefWithInterest ret = new TaggableObjectRefWithInterest(objectType, projectKey, objectId, workspaceKey, collectionId);
        SelectQueryBuilder sqb = new SelectQueryBuilder();
        sqb.from(resolveTable(INTERESTS_TABLE), INTERESTS_TABLE);
        // A row counts as watching when WATCHING>1. Example: alice YES unstarred, bob ENO starred,
        // carol INO unstarred → carol fails the WHERE, so nb_watching=1 and nb_starred=1.
        sqb.select(EBF.caseWhen(EBF.col(WATCHING_COLUMN).gt(1), 1, 0).sum(), "nb_watching");
        sqb.select(EBF.col(STARRED_COLUMN).castToInt().sum(), "nb_starred");
        // The parameters bind in the order the conditions appear here: type, project, object id,
        // workspace.
        sqb.where(EBF.parameterizedColumnOperation(OBJECT_TYPE_COLUMN, QueryUtils.OperatorType.NULL_UNSAFE_EQ)
                .and(EBF.parameterizedColumnOperation(PROJECT_KEY_COLUMN, QueryUtils.OperatorType.NULL_UNSAFE_EQ))
                .and(EBF.parameterizedColumnOperation(OBJECT_ID_COLUMN, QueryUtils.OperatorType.NULL_UNSAFE_EQ))
                .and(EBF.parameterizedColumnOperation(WORKSPACE_KEY_COLUMN, QueryUtils.OperatorType.NULL_UNSAFE_EQ))
                .and(EBF.col(STARRED_COLUMN).isTrue()
                        .or(EBF.col(WATCHING_COLUMN).gt(1))));

        try (DSSDBConnection c2 = acquireConnection();
                PreparedStatement ps = c2.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
            ps.setString(1, objectType.toString());
            ps.setString(2, StringUtils.defaultString(projectKey, ""));
            ps.setString(3, objectId);
            ps.setString(4, StringUtils.defaultString(workspaceKey, ""));
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                // An aggregate without GROUP BY yields one row. When nothing matches, the sums are
                // SQL NULL and getInt returns 0, so the -1 defaults are replaced by 0.
                if (rs.next()) {
                    ret.nbWatching = rs.getInt(1);
                    ret.nbStarred = rs.getInt(2);
                }
            }
        }
        // Two further full-key lookups, each on its own connection, supply this user's flags.
        ret.watching = getWatching(user, objectType, projectKey, objectId, workspaceKey, collectionId);
        ret.starred = hasStarred(user, objectType, projectKey, objectId, workspaceKey, collectionId);
        return ret;
    }

    /**
     * The page size used by the overloads that take no offset or limit.
     */
    private static final int DEFAULT_LIMIT = 100000;

    /**
     * Dispatch on which filters are set. Only the no-filter branch honours starsOnly. Every
     * branch pages with the caller's limit and offset.
     */
    public List<TaggableObjectRefWithInterest> getUserInterests(String user, int limit, int offset, TaggableType type, String projectKey, String workspaceKey, boolean starsOnly) throws SQLException {
        // The branches are tested in order, and the public overloads take (offset, limit) while
        // the private ones take (limit, offset). Example: type null, project "P", workspace "W" →
        // the workspace branch runs and "P" is ignored. A type with both keys blank goes to
        // getUserInterestsForType.
        if (type == null && StringUtils.isBlank(projectKey) && StringUtils.isBlank(workspaceKey)) {
            return getUserInterests(user, limit, offset, starsOnly);
        }

        if (type != null && StringUtils.isNotBlank(projectKey) && StringUtils.isNotBlank(workspaceKey)) {
            return this.getUserInterestsForProjectTypeAndWorkspace(user, type, projectKey, workspaceKey, offset, limit);
        }

        if (type != null && StringUtils.isNotBlank(projectKey) && StringUtils.isBlank(workspaceKey)) {
            return this.getUserInterestsForProjectAndType(user, type, projectKey, offset, limit);
        }

        if (type != null && StringUtils.isBlank(projectKey) && StringUtils.isNotBlank(workspaceKey)) {
            return this.getUserInterestsForWorkspaceAndType(user, type, workspaceKey, offset, limit);
        }

        if (type != null) {
            return getUserInterestsForType(user, limit, offset, type);
        }

        if (StringUtils.isNotBlank(workspaceKey)) {
            return getUserInterestsForWorkspace(user, limit, offset, workspaceKey);
        }

        // Reached only with type null, a blank workspace and a non-blank projectKey; the all-blank
        // case returned earlier.
        return getUserInterestsForProject(user, limit, offset, projectKey);
    }

    public List<TaggableObjectRefWithInterest> getUserInterestsForProjectTypeAndWorkspace(String user, TaggableType objectType, String projectKey, String workspaceKey) throws SQLException {
        return getUserInterestsForProjectTypeAndWorkspace(user, objectType, projectKey, workspaceKey, 0 , DEFAULT_LIMIT);
    }

    /**
     * Binds user, type, project and workspace, then limit before offset to match "LIMIT ? OFFSET
     * ?". Rows with a non-taggable or unreadable type are dropped, so a page can hold fewer items
     * than limit.
     */
    public List<TaggableObjectRefWithInterest> getUserInterestsForProjectTypeAndWorkspace(String user, TaggableType objectType, String projectKey, String workspaceKey, int offset, int limit) throws SQLException {
        logger.trace(() -> "getUserInterestsForProjectTypeAndWorkspace:" + projectKey + " " + objectType + " " + workspaceKey);
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getUserInterestsForProjectTypeAndWorkspace);
            ps.setString(1, user);
            ps.setString(2, objectType.toString());
            ps.setString(3, projectKey);
            ps.setString(4, workspaceKey);
            ps.setInt(5, limit);
            ps.setInt(6, offset);
            ps.execute();
            List<TaggableObjectRefWithInterest> owis = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    parseResultSetAsTaggableType(rs).ifPresent(owis::add);
                }
            }
            return owis;
        }
    }

    public List<TaggableObjectRefWithInterest> getUserInterestsForProjectAndType(String user, TaggableType objectType, String projectKey) throws SQLException {
        return getUserInterestsForProjectAndType(user, objectType, projectKey, 0 , DEFAULT_LIMIT);
    }

    /**
     * Matches rows with this project key in any workspace, because the SQL has no workspace
     * condition.
     */
    public List<TaggableObjectRefWithInterest> getUserInterestsForProjectAndType(String user, TaggableType objectType, String projectKey, int offset, int limit) throws SQLException {
        logger.trace(() -> "getUserInterestsForProjectAndType:" + projectKey + " " + objectType);
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getUserInterestsForProjectAndType);
            ps.setString(1, user);
            ps.setString(2, objectType.toString());
            ps.setString(3, projectKey);
            ps.setInt(4, limit);
            ps.setInt(5, offset);
            ps.execute();
            List<TaggableObjectRefWithInterest> owis = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    parseResultSetAsTaggableType(rs).ifPresent(owis::add);
                }
            }
            return owis;
        }
    }

    public List<TaggableObjectRefWithInterest> getUserInterestsForWorkspaceAndType(String user, TaggableType objectType, String workspaceKey) throws SQLException {
        return getUserInterestsForWorkspaceAndType(user, objectType, workspaceKey, 0 , DEFAULT_LIMIT);
    }

    /**
     * Matches rows with this workspace key for any project key.
     */
    public List<TaggableObjectRefWithInterest> getUserInterestsForWorkspaceAndType(String user, TaggableType objectType, String workspaceKey, int offset, int limit) throws SQLException {
        logger.trace(() -> "getUserInterestsForWorkspaceAndType:" + workspaceKey + " " + objectType);
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getUserInterestsForWorkspaceAndType);
            ps.setString(1, user);
            ps.setString(2, objectType.toString());
            ps.setString(3, workspaceKey);
            ps.setInt(4, limit);
            ps.setInt(5, offset);
            ps.execute();
            List<TaggableObjectRefWithInterest> owis = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    parseResultSetAsTaggableType(rs).ifPresent(owis::add);
                }
            }
            return owis;
        }
    }

    /**
     * The user key is put before readTOR filters the row, so a user whose only watches are
     * non-taggable rows still appears, with an empty set. An OBJECT_TYPE outside both enums makes
     * valueOf throw and aborts the whole call.
     */
    public Map<String, Set<TaggableObjectRef>> getAllWatchesByUser() throws SQLException {
        Map<String, Set<TaggableObjectRef>> ret = new HashMap<>();
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getAllWatches);
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    String user = rs.getString("user");
                    if (!ret.containsKey(user)) {
                        ret.put(user, new HashSet<TaggableObjectRef>());
                    }
                    readTOR(rs).ifPresent(tor -> ret.get(user).add(tor));
                }
            }
            return ret;
        }
    }

    /**
     * Unlike getAllWatchesByUser, each row is decoded inside its own try, so an unknown type or a
     * WATCHING code outside 0..3 only logs a warning and skips that row.
     */
    public Map<String, Map<TaggableObjectRef, RawInterest>> getAllWatches() throws SQLException {
        Map<String, Map<TaggableObjectRef, RawInterest>> ret = new HashMap<>();
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getAllWatches);
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    try {
                        String objectTypeRaw = rs.getString("OBJECT_TYPE");
                        if (EnumUtils.isValidEnum(NonTaggableType.class, objectTypeRaw)) {
                            // skip non-taggable types
                            continue;
                        }
                        String user = rs.getString("USER");
                        String projectKey = rs.getString("PROJECT_KEY");
                        TaggableType objectType = TaggableType.valueOf(objectTypeRaw);
                        String objectId = rs.getString("OBJECT_ID");
                        Watching watching = Watching.values()[rs.getInt("WATCHING")];
                        boolean starred = rs.getBoolean("STARRED");
                        String workspaceKey = rs.getString("WORKSPACE_KEY");

                        TaggableObjectRef tor = new TaggableObjectRef(projectKey, objectType, objectId, workspaceKey);
                        RawInterest interest = new RawInterest(watching, starred);
                        if (!ret.containsKey(user)) {
                            ret.put(user, new HashMap<TaggableObjectRef, RawInterest>());
                        }
                        // A later row for the same user and equal reference replaces the earlier
                        // interest.
                        ret.get(user).put(tor, interest);
                    } catch (Exception e) {
                        logger.warn("Invalid watch in interests", e);
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Runs two queries on one connection and merges them by object id. The result covers every
     * object in the project that any user starred or watched at SHALLOW/YES, ignoring rows that
     * carry a workspace key. The order of the result is HashMap order.
     */
    public List<TaggableObjectRefWithInterest> getInterestsForObjectList(String user, TaggableType objectType, String projectKey) throws SQLException {
        Map<String, TaggableObjectRefWithInterest> interestsMap = new HashMap<String, TaggableObjectRefWithInterest>(1000);
        try (DSSDBConnection c2 = acquireConnection()) {
            SelectQueryBuilder sqb = new SelectQueryBuilder();
            sqb.from("INTERESTS");
            sqb.select("OBJECT_ID");
            // The first pass groups by OBJECT_ID across all users, so each id gets its nb_watching
            // and nb_starred, bound by type then project. Example: X watched YES by alice and
            // starred by bob gives nbWatching=1 and nbStarred=1.
            sqb.select(EBF.caseWhen(EBF.col(WATCHING_COLUMN).gt(1), 1, 0).sum(), "nb_watching");
            sqb.select(EBF.col(STARRED_COLUMN).castToInt().sum(), "nb_starred");
            sqb.where(EBF.parameterizedColumnOperation(OBJECT_TYPE_COLUMN, QueryUtils.OperatorType.NULL_UNSAFE_EQ)
                    .and(EBF.parameterizedColumnOperation(PROJECT_KEY_COLUMN, QueryUtils.OperatorType.NULL_UNSAFE_EQ))
                    .and(EBF.col(WORKSPACE_KEY_COLUMN).isNullOrEmptyString())
                    .and(EBF.col(STARRED_COLUMN).isTrue()
                            .or(EBF.col(WATCHING_COLUMN).gt(1))));
            sqb.group(OBJECT_ID_COLUMN);
            try (PreparedStatement ps = c2.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                ps.setString(1, objectType.toString());
                ps.setString(2, projectKey);
                ps.execute();
                try (ResultSet rs = ps.getResultSet()) {
                    while (rs.next()) {
                        try {
                            TaggableObjectRefWithInterest owi = new TaggableObjectRefWithInterest();
                            owi.objectType = objectType;
                            owi.projectKey = projectKey;
                            owi.workspaceKey = "";
                            owi.objectId = rs.getString(1);
                            owi.nbWatching = rs.getInt(2);
                            owi.nbStarred = rs.getInt(3);
                            interestsMap.put(owi.objectId, owi);
                        } catch (Exception e) {
                            logger.error("Failed to read user star", e);
                        }
                    }
                }
            }
            {
                sqb = new SelectQueryBuilder();
                sqb.from("INTERESTS");
                sqb.select("OBJECT_TYPE");
                sqb.select("PROJECT_KEY");
                sqb.select("OBJECT_ID");
                sqb.select(WATCHING_COLUMN);
                sqb.select(STARRED_COLUMN);
                // The second pass reads this user's own rows with the same filters, binding user,
                // type and project in that order.
                sqb.where(EBF.parameterizedColumnOperation(USER_COLUMN, QueryUtils.OperatorType.NULL_UNSAFE_EQ)
                        .and(EBF.parameterizedColumnOperation(OBJECT_TYPE_COLUMN, QueryUtils.OperatorType.NULL_UNSAFE_EQ))
                        .and(EBF.parameterizedColumnOperation(PROJECT_KEY_COLUMN, QueryUtils.OperatorType.NULL_UNSAFE_EQ))
                        .and(EBF.col(WORKSPACE_KEY_COLUMN).isNullOrEmptyString())
                        .and(EBF.col(STARRED_COLUMN).isTrue()
                                .or(EBF.col(WATCHING_COLUMN).gt(1))));
                sqb.order(STARRED_COLUMN, OrderType.DESC).order(PROJECT_KEY_COLUMN)
                        .order(OBJECT_TYPE_COLUMN)
                        .order(OBJECT_ID_COLUMN);

                try (PreparedStatement ps = c2.prepareNonPersistedStatement(sqb.toSQL(getDialect()))) {
                    ps.setString(1, user);
                    ps.setString(2, objectType.toString());
                    ps.setString(3, projectKey);
                    ps.execute();
                    try (ResultSet rs = ps.getResultSet()) {
                        List<TaggableObjectRefWithInterest> owis = new ArrayList<TaggableObjectRefWithInterest>();
                        while (rs.next()) {
                            try {
                                String objectId = rs.getString(3);
                                // Merges the user's flags into the aggregate entry. An id missing
                                // from the first pass gets a new entry whose counts stay at -1.
                                // Objects the user has no row for keep INO and false.
                                TaggableObjectRefWithInterest owi = interestsMap.get(objectId);
                                if (owi == null) {
                                    owi = new TaggableObjectRefWithInterest();
                                    owi.objectType = objectType;
                                    owi.projectKey = projectKey;
                                    owi.workspaceKey = "";
                                    owi.objectId = objectId;
                                    interestsMap.put(owi.objectId, owi);
                                }
                                owi.watching = watching(rs.getInt(4));
                                owi.starred = rs.getBoolean(5);
                                owis.add(owi);
                            } catch (Exception e) {
                                logger.error("Failed to read user star", e);
                            }
                        }
                    }
                }
                // The result is taken from interestsMap, not from the per-user owis list.
                return Lists.newArrayList(interestsMap.values());
            }
        }
    }

    public void deleteUser(String user) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, deleteUser);
            ps.setString(1, user);
            ps.execute();
            conn.commit();
        }
    }

    /**
     * Clears the object's rows in every workspace and for every user. Unlike the deleteFor
     * methods, failures propagate to the caller.
     */
    public void deleteObject(TaggableType objectType, String projectKey, String objectId) throws Exception {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, deleteObject);
            ps.setString(1, objectType.toString());
            ps.setString(2, projectKey);
            ps.setString(3, objectId);
            ps.execute();
            conn.commit();
        }
    }

    /**
     * Lists app ids with any row in the project, whatever the flags, since the query checks
     * neither STARRED nor WATCHING.
     */
    public List<String> getAllInterestedAppIds(String projectKey) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getAllInterestedAppIds);
            ps.setString(1, projectKey);
            ps.execute();
            List<String> appIds = new ArrayList<String>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    appIds.add(rs.getString(1));
                }
            }
            return appIds;
        }
    }

    /**
     * All three keys must be non-blank, so workspace-scoped deletes never fall back to matching
     * empty-string keys.
     */
    public void deleteObjectFromWorkspace(TaggableType objectType, String projectKey, String objectId, String workspaceKey) throws Exception {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "projectKey not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(objectId), "objectId not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(workspaceKey), "workspaceKey not specified");
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, deleteObjectFromWorkspace);
            ps.setString(1, objectType.toString());
            ps.setString(2, projectKey);
            ps.setString(3, objectId);
            ps.setString(4, workspaceKey);
            ps.execute();
            conn.commit();
        }
    }

    /**
     * Rows for the old id are renamed in place for every user and workspace within the project, so
     * existing watches and stars follow the new id.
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
     * Builds one DELETE with a group per user, joined by OR. Example: {alice:[P1,P2], bob:[]} →
     * WHERE USER='alice' AND PROJECT_KEY IN ('P1','P2'). AND binds tighter than OR, so each user
     * is tied to their own projects.
     */
    public void deleteUnauthorized(Map<String, List<String>> changes) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM " + getQuotedFullResolvedTableName(INTERESTS_TABLE) + " WHERE ");
        boolean firstUser = true;
        for (Entry<String, List<String>> entry : changes.entrySet()) {
            String user = entry.getKey();
            List<String> changesForUser = entry.getValue();
            // An empty list is skipped. Otherwise it would produce "IN ()", which is not valid
            // SQL.
            if (changesForUser.isEmpty()) {
                continue;
            }
            if (!firstUser) {
                sb.append(" OR ");
            }
            // Values are inlined through the dialect's quoteString rather than bound, because the
            // number of conditions varies.
            sb.append("\n\t ").append(quote(USER_COLUMN)).append("=").append(getDialect().quoteString(user));
            sb.append(" AND ").append(quote(PROJECT_KEY_COLUMN)).append(" IN (");

            boolean firstProjectKey = true;
            for (String projectKey : changesForUser) {
                if (!firstProjectKey) {
                    sb.append(",");
                }
                sb.append(getDialect().quoteString(projectKey));
                firstProjectKey = false;
            }
            sb.append(")");
            firstUser = false;
        }
        // firstUser still true means every list was empty. Returning here avoids running a DELETE
        // with an empty WHERE.
        if (firstUser) {
            // No condition was added: nothing to delete
            return;
        }
        String sql = sb.toString();
        logger.info("Deleting unauthorized interests. Query:\n " + sql);
        try (DSSDBConnection conn = acquireConnection();
                Statement st = conn.createStatement()) {
            st.execute(sql);
            conn.commit();
        }
    }

    /**
     * Uses the caller's connection and leaves it open; getEffectiveWatchingUsers owns it.
     */
    private Set<String> getDeepWatchingUsers(String projectKey, DSSDBConnection conn) throws SQLException {
        PreparedStatement ps = getPreparedStatement(conn, getDeepWatchingUsers);
        ps.setString(1, projectKey);
        ps.execute();
        Set<String> users = new HashSet<>();
        try (ResultSet rs = ps.getResultSet()) {
            while (rs.next()) {
                users.add(rs.getString(1));
            }
        }
        return users;
    }

    /**
     * Returns empty both for non-taggable types and for any read failure, which is logged, so
     * callers lose that row without an exception. Collection id is not read.
     */
    private Optional<TaggableObjectRefWithInterest> parseResultSetAsTaggableType(ResultSet rs) {
        try {
            String objectType = rs.getString("OBJECT_TYPE");
            if (EnumUtils.isValidEnum(NonTaggableType.class, objectType)) {
                return Optional.empty();
            }
            TaggableObjectRefWithInterest owi = new TaggableObjectRefWithInterest();
            owi.objectType = TaggableType.valueOf(objectType);
            owi.projectKey = rs.getString("PROJECT_KEY");
            owi.objectId = rs.getString("OBJECT_ID");
            owi.watching = watching(rs.getInt("WATCHING"));
            owi.starred = rs.getBoolean("STARRED");
            owi.workspaceKey = rs.getString("WORKSPACE_KEY");
            return Optional.of(owi);
        } catch (Exception e) {
            logger.error("Failed to read user star", e);
            return Optional.empty();
        }
    }

    /**
     * Missing project, workspace or collection keys bind as empty strings, matching how insert
     * stores them. Returns null when no row exists; otherwise returns the first row, with a
     * starred duplicate first.
     */
    private RawInterest getRawInterest(String user, String rawObjectType, @Nullable String projectKey, String objectId, @Nullable String workspaceKey, @Nullable String collectionId) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, get);
            ps.setString(1, user);
            ps.setString(2, rawObjectType);
            ps.setString(3, StringUtils.defaultString(projectKey, ""));
            ps.setString(4, objectId);
            ps.setString(5, StringUtils.defaultString(workspaceKey, ""));
            ps.setString(6, StringUtils.defaultString(collectionId, ""));
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                if (!rs.next()) {
                    return null;
                }
                RawInterest ri = new RawInterest();
                ri.watching = watching(rs.getInt(1));
                ri.starred = rs.getBoolean(2);
                return ri;
            }
        }
    }

    /**
     * Non-taggable lookups pass no collection id, so it binds as an empty string.
     */
    private RawInterest get(String user, NonTaggableType objectType, @Nullable String projectKey, String objectId, @Nullable String workspaceKey) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(user), "User not specified");
        Preconditions.checkArgument(objectType != null, "Should be part of non-taggable supported type");
        Preconditions.checkArgument(StringUtils.isNotBlank(objectId), "Object id not specified");

        return getRawInterest(user, objectType.toString(), projectKey, objectId, workspaceKey, null);
    }

    /**
     * At least one scope key must be present. The full key, including an empty string for each
     * missing scope, must match exactly.
     */
    private RawInterest get(String user, TaggableType objectType, @Nullable String projectKey, String objectId, @Nullable String workspaceKey, @Nullable String collectionId) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(user), "User not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey) || StringUtils.isNotBlank(workspaceKey) || StringUtils.isNotBlank(collectionId),
                "Either Project key, workspace key or collectionId must be specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(objectId), "Object id not specified");
        Preconditions.checkArgument(objectType != null, "Object type not specified");

        return getRawInterest(user, objectType.toString(), projectKey, objectId, workspaceKey, collectionId);
    }

    private boolean hasStarred(String user, TaggableType objectType, String projectKey, String objectId, String workspaceKey, String collectionId) throws SQLException {
        RawInterest ri = get(user, objectType, projectKey, objectId, workspaceKey, collectionId);
        if (ri != null) {
            return ri.starred;
        } else {
            return false;
        }
    }

    /**
     * The binds follow the interestsColumns order, 1 to 8. Nulls become empty strings, and a null
     * watching becomes INO's ordinal.
     */
    private void insert(String user, String rawObjectType, @Nullable String projectKey, String objectId, @Nullable String workspaceKey, @Nullable String collectionId, Watching watching, boolean starred)
            throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, insert);
            ps.setString(1, user);
            ps.setString(2, rawObjectType);
            ps.setString(3, StringUtils.defaultString(projectKey, ""));
            ps.setString(4, objectId);
            ps.setInt(5, watching(watching));
            ps.setBoolean(6, starred);
            ps.setString(7, StringUtils.defaultString(workspaceKey, ""));
            ps.setString(8, StringUtils.defaultString(collectionId, ""));
            ps.execute();
            conn.commit();
        }
    }

    /**
     * Only the scope precondition sits here; the raw insert performs no checks.
     */
    private void insert(String user, TaggableType objectType, String projectKey, String objectId, String workspaceKey, String collectionId, Watching watching, boolean starred)
            throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey) || StringUtils.isNotBlank(workspaceKey) || StringUtils.isNotBlank(collectionId),
                "Should either be a project folder or need project key or workspace key or collectionId to be defined");
        insert(user, objectType.toString(), projectKey, objectId, workspaceKey, collectionId, watching, starred);
    }

    private void insert(String user, NonTaggableType objectType, String objectId, Watching watching, boolean starred) throws SQLException {
        insert(user, objectType.toString(), null, objectId, null, null, watching, starred);
    }

    /**
     * Bind positions: the two new values first, then the six key columns in WHERE order.
     */
    private void update(String user, String rawObjectType, @Nullable String projectKey, String objectId, @Nullable String workspaceKey, @Nullable String collectionId, Watching watching, boolean starred)
            throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, update);
            ps.setInt(1, watching(watching));
            ps.setBoolean(2, starred);
            ps.setString(3, user);
            ps.setString(4, rawObjectType);
            ps.setString(5, StringUtils.defaultString(projectKey, ""));
            ps.setString(6, objectId);
            ps.setString(7, StringUtils.defaultString(workspaceKey, ""));
            ps.setString(8, StringUtils.defaultString(collectionId, ""));
            ps.execute();
            conn.commit();
        }
    }

    private void update(String user, TaggableType objectType, String projectKey, String objectId, String workspaceKey, String collectionId, Watching watching, boolean starred)
            throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey) || StringUtils.isNotBlank(workspaceKey) || StringUtils.isNotBlank(collectionId),
                "Need project key, workspace key or collectionId to be defined");
        update(user, objectType.toString(), projectKey, objectId, workspaceKey, collectionId, watching, starred);
    }

    private void update(String user, NonTaggableType objectType, String objectId, Watching watching, boolean starred) throws SQLException {
        update(user, objectType.toString(), null, objectId, null, null, watching, starred);
    }

    /**
     * Inverse of the ordinal encoding. A stored code outside 0..3 throws
     * ArrayIndexOutOfBoundsException, which the per-row catches in the readers turn into a skipped
     * row.
     */
    private Watching watching(int code) {
        return Watching.values()[code];
    }

    /**
     * Null maps to INO (0), which is how setStar inserts a row without touching the watch level.
     */
    private int watching(Watching watching) {
        if (watching == null) {
            return Watching.INO.ordinal();
        }
        return watching.ordinal();
    }

    /**
     * Skips non-taggable rows. Any other unknown type makes valueOf throw, and that exception is
     * not caught here.
     */
    private Optional<TaggableObjectRef> readTOR(ResultSet rs) throws SQLException {
        String objectType = rs.getString("OBJECT_TYPE");
        if (EnumUtils.isValidEnum(NonTaggableType.class, objectType)) {
            return Optional.empty();
        }
        String projectKey = rs.getString("PROJECT_KEY");
        TaggableType type = TaggableType.valueOf(rs.getString("OBJECT_TYPE"));
        String id = rs.getString("OBJECT_ID");
        String workspaceKey = rs.getString("WORKSPACE_KEY");
        return Optional.of(new TaggableObjectRef(projectKey, type, id, workspaceKey));
    }

    /**
     * Private variants take limit before offset, the reverse of the public paged overloads.
     */
    private List<TaggableObjectRefWithInterest> getUserInterestsForType(String user, int limit, int offset, TaggableType type) throws SQLException {
        logger.trace(() -> "getUserInterestsForType user=" + user + " type=" + type);
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getUserInterestsForType);
            ps.setString(1, user);
            ps.setString(2, type.toString());
            ps.setInt(3, limit);
            ps.setInt(4, offset);
            ps.execute();
            List<TaggableObjectRefWithInterest> owis = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    parseResultSetAsTaggableType(rs).ifPresent(owis::add);
                }
            }
            return owis;
        }
    }

    private List<TaggableObjectRefWithInterest> getUserInterestsForProject(String user, int limit, int offset, String projectKey) throws SQLException {
        logger.trace(() -> "getUserInterestsForProject: user=" + user + " project=" + projectKey);
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getUserInterestsForProject);
            ps.setString(1, user);
            ps.setString(2, projectKey);
            ps.setInt(3, limit);
            ps.setInt(4, offset);
            ps.execute();
            List<TaggableObjectRefWithInterest> owis = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    parseResultSetAsTaggableType(rs).ifPresent(owis::add);
                }
            }
            return owis;
        }
    }

    private List<TaggableObjectRefWithInterest> getUserInterestsForWorkspace(String user, int limit, int offset, String workspaceKey) throws SQLException {
        logger.trace(() -> "getUserInterestsForWorkspace: user=" + user + " workspace=" + workspaceKey);
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getUserInterestsForWorkspace);
            ps.setString(1, user);
            ps.setString(2, workspaceKey);
            ps.setInt(3, limit);
            ps.setInt(4, offset);
            ps.execute();
            List<TaggableObjectRefWithInterest> owis = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    parseResultSetAsTaggableType(rs).ifPresent(owis::add);
                }
            }
            return owis;
        }
    }

    /**
     * The only branch where starsOnly switches the statement. Both statements bind user, limit and
     * offset in the same positions.
     */
    private List<TaggableObjectRefWithInterest> getUserInterests(String user, int limit, int offset, boolean starsOnly) throws SQLException {
        logger.trace(() -> "getUserInterests: user=" + user);
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, starsOnly ? getUserStars : getUserInterests);
            ps.setString(1, user);
            ps.setInt(2, limit);
            ps.setInt(3, offset);
            ps.execute();
            List<TaggableObjectRefWithInterest> owis = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    parseResultSetAsTaggableType(rs).ifPresent(owis::add);
                }
            }
            return owis;
        }
    }

    // Get User interests for non taggable objects
    public List<NonTaggableObjectWithInterest> getUserInterestsForNonTaggableType(String user, NonTaggableType objectType) throws SQLException {
        // Returns only starred rows of the given type for the user, with no paging. Rows whose
        // type does not parse are logged and skipped.
        logger.trace(() -> "getUserInterestsForNonTaggableType: user=" + user + ", type=" + objectType);
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getAllUserStarredItemsForObjectType);
            ps.setString(1, objectType.name());
            ps.setString(2, user);
            ps.execute();
            List<NonTaggableObjectWithInterest> ret = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    try {
                        NonTaggableObjectWithInterest nonTaggableObjectWithInterest = new NonTaggableObjectWithInterest();
                        nonTaggableObjectWithInterest.objectType = NonTaggableType.valueOf(rs.getString("OBJECT_TYPE"));
                        nonTaggableObjectWithInterest.objectId = rs.getString("OBJECT_ID");
                        nonTaggableObjectWithInterest.watching = watching(rs.getInt(WATCHING_COLUMN));
                        nonTaggableObjectWithInterest.starred = rs.getBoolean(STARRED_COLUMN);
                        ret.add(nonTaggableObjectWithInterest);
                    } catch (Exception e) {
                        logger.error("Failed to read user non-taggable object star", e);
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Returns starred assets of one type in one collection. projectKey and workspaceKey are left
     * null on the results, and objectType comes from the argument rather than from the row.
     */
    public List<TaggableObjectRefWithInterest> getUserInterestsForEnterpriseAssets(String user, TaggableType assetType, @NonNull String collectionId) throws SQLException {
        logger.trace(() -> "getUserInterestsForEnterpriseAssets: user=" + user);
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getAllUserStarredItemsForObjectTypeAndCollection);
            ps.setString(1, assetType.toString());
            ps.setString(2, user);
            ps.setString(3, collectionId);
            ps.execute();
            List<TaggableObjectRefWithInterest> ret = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    try {
                        TaggableObjectRefWithInterest taggableObjectRefWithInterest = new TaggableObjectRefWithInterest();
                        taggableObjectRefWithInterest.objectType = assetType;
                        taggableObjectRefWithInterest.objectId = rs.getString(OBJECT_ID_COLUMN);
                        taggableObjectRefWithInterest.watching = watching(rs.getInt(WATCHING_COLUMN));
                        taggableObjectRefWithInterest.starred = rs.getBoolean(STARRED_COLUMN);
                        taggableObjectRefWithInterest.collectionId = rs.getString(COLLECTION_ID_COLUMN);
                        ret.add(taggableObjectRefWithInterest);
                    } catch (Exception e) {
                        logger.error("Failed to read user enterprise asset star", e);
                    }
                }
            }
            return ret;
        }
    }

    private static final String PROJECT_FOLDER_TYPE = "PROJECT_FOLDER";
    /**
     * Static and initialized at class load, so the constructor path and every instance share this
     * logger.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.collaboration.interests");
}
