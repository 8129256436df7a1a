/*
 * Keeps user requests (project access, object sharing, plugin installs, code environment installs
 * and a few account-level requests) in an internal SQL database with a REQUESTS table, plus a
 * CODE_ENVS table that holds environment settings keyed by request id. Fixed lookup, update and
 * delete statements are built once per instance from the column constants. createRequest checks
 * the request and routes it to an insert method whose bound values must follow the matching column
 * array. Every read goes through readRequest, which rebuilds type-specific details and, for code
 * environment requests, runs a second query against CODE_ENVS on the same connection. Paged
 * listing and facet counts share one PreparedWhereConditions that combines the facet filters with
 * a permission filter.
 */
package com.daltetra.dip.requestcenter;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.MiscCodes;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.DSSInternalCodeEnvsService;
import com.daltetra.dip.code.StandardPythonInterpreter;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.CombinedSelectQueryBuilder;
import com.daltetra.dip.sql.queries.CreateIndexQueryBuilder;
import com.daltetra.dip.sql.queries.CreateTableQueryBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonObject;

import jakarta.annotation.PostConstruct;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class RequestsInternalDB extends AbstractDSSDBService {
    /**
     * initDB has one branch for version 0 and one for versions below 2. A fresh database therefore
     * runs both branches, a version 1 database runs only the CODE_ENVS step, and a version 2
     * database runs neither.
     */
    private static final int SCHEMA_VERSION = 2;
    /**
     * Used both to find the database file through ApplicationConfigurator and as the name passed
     * to the base service.
     */
    private static final String DB_NAME = "requests";

    /**
     * One shared factory builds every WHERE expression in this class: the facet filters, the
     * permission filter and the permission-change lookup.
     */
    private static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

    /**
     * These instance initializers run after the super(...) call in the constructor, so each SQL
     * string is built once per instance with the dialect the base class reports. The values bound
     * in createAccessRequest must follow the order of createAccessRequestsColumns.
     */
    private final String createAccessRequest = InsertQueryBuilder
        .insertInto(resolveTable(REQUESTS_TABLE))
        .addColumns(createAccessRequestsColumns)
        .toSQL(getDialect());

    /**
     * Same as the access insert plus TARGET_PROJECT_KEY, which readRequestDetails turns back into
     * the sharing target project.
     */
    private final String createShareRequest = InsertQueryBuilder
        .insertInto(resolveTable(REQUESTS_TABLE))
        .addColumns(createShareRequestsColumns)
        .toSQL(getDialect());
    
    /**
     * The plugin column list has no OBJECT_PROJECT_KEY, so plugin requests are stored with a NULL
     * project key. This is what lets the IS NULL global-object queries find them.
     */
    private final String createPluginRequest = InsertQueryBuilder
        .insertInto(resolveTable(REQUESTS_TABLE))
        .addColumns(createPluginRequestsColumns)
        .toSQL(getDialect());

    /**
     * The basic insert leaves out both the project key and the object id, so those columns stay
     * empty for instance-access, profile-upgrade and AI-services requests.
     */
    private final String createBasicRequest = InsertQueryBuilder
        .insertInto(resolveTable(REQUESTS_TABLE))
        .addColumns(createBasicRequestsColumns)
        .toSQL(getDialect());

    /**
     * Uses the same column set as plugin requests. It is always paired with createRequestedCodeEnv
     * in one transaction, so each code environment request has a matching CODE_ENVS row.
     */
    private final String createCodeEnvRequest = InsertQueryBuilder
            .insertInto(resolveTable(REQUESTS_TABLE))
            .addColumns(createCodeEnvRequestsColumns)
            .toSQL(getDialect());

    /**
     * Inserts all 13 CODE_ENVS columns. createCodeEnvRequest binds them in the order of
     * codeEnvsColumns, starting with REQUEST_ID.
     */
    private final String createRequestedCodeEnv = InsertQueryBuilder
            .insertInto(resolveTable(CODE_ENVS_TABLE))
            .addColumns(codeEnvsColumns)
            .toSQL(getDialect());

    /**
     * Looks up a single request by id. getRequestOrNull returns null when it finds no row.
     */
    private final String getRequest =
        "SELECT * FROM " + getQuotedFullResolvedTableName(REQUESTS_TABLE) + " WHERE " + quote(REQUEST_ID) + "=?";
    /**
     * Fetches the code environment row for one request id. The unique index that initDB creates on
     * REQUEST_ID means at most one row can match.
     */
    private final String getRequestedCodeEnv =
            "SELECT * FROM " + getQuotedFullResolvedTableName(CODE_ENVS_TABLE)+ " WHERE " + quote(REQUEST_ID) + "=?";


    /**
     * Sorting by CREATED_ON descending with LIMIT 1 keeps only the newest match. The placeholders
     * are bound in the order user, project key, object type, object id.
     */
    private final String getLatestProjectObjectRequest =
        "SELECT * FROM" + getQuotedFullResolvedTableName(REQUESTS_TABLE)+ " WHERE " + quote(USER) + "=? AND " + quote(OBJECT_PROJECT_KEY) + "=? AND "
            + quote(OBJECT_TYPE) + "=? AND " + quote(OBJECT_ID) + "=? ORDER BY " + quote(CREATED_ON) + " DESC LIMIT 1";

    /**
     * PENDING is written into the SQL as a quoted literal, so only two placeholders remain: the
     * request type, then the user.
     */
    private final String getLatestPendingRequestForRequestType =
        "SELECT * FROM" + getQuotedFullResolvedTableName(REQUESTS_TABLE) + " WHERE " + quote(REQUEST_TYPE) + "=? AND " + quote(STATUS) + "="
            + quoteString(Request.RequestStatus.PENDING.toString()) + " AND " + quote(USER) + "=? ORDER BY " + quote(CREATED_ON) + " DESC LIMIT 1";

    /**
     * Same as the project-object lookup but without the project key, so a match can come from any
     * project or from a global object.
     */
    private final String getLatestObjectRequest =
        "SELECT * FROM" + getQuotedFullResolvedTableName(REQUESTS_TABLE) + " WHERE " + quote(USER) + "=? AND " + quote(OBJECT_TYPE) + "=? AND "
            + quote(OBJECT_ID) + "=? ORDER BY " + quote(CREATED_ON) + " DESC LIMIT 1";

    /**
     * Has five placeholders: status, closing message, closing user, closed-on time, and the
     * request id in the WHERE clause.
     */
    private final String updateStatus =
        "UPDATE " + getQuotedFullResolvedTableName(REQUESTS_TABLE) + " SET " + quote(STATUS) + "=?, " + quote(CLOSING_MESSAGE) + "=?, " + quote(CLOSING_USER)
            + "=?, " + quote(CLOSED_ON) + "=? WHERE " + quote(REQUEST_ID) + "=?";

    /**
     * Pending status is inlined as a literal. The caller binds request type, object type, project
     * key and object id, in that order.
     */
    private final String getPendingRequestsForProjectObject = "SELECT * FROM " + getQuotedFullResolvedTableName(REQUESTS_TABLE) + " WHERE "
        + quote(STATUS) + "=" + quoteString(Request.RequestStatus.PENDING.toString()) + " AND " + quote(REQUEST_TYPE) + "=? AND " + quote(OBJECT_TYPE) + "=? AND "
        + quote(OBJECT_PROJECT_KEY) + "=? AND " + quote(OBJECT_ID) + "=?";

    /**
     * Matches pending requests on an object by type and id only, whatever project key the row has.
     */
    private final String getPendingRequestsForObject = "SELECT * FROM " + getQuotedFullResolvedTableName(REQUESTS_TABLE) + " WHERE "
            + quote(STATUS) + "=" + quoteString(Request.RequestStatus.PENDING.toString()) + " AND "
            + quote(OBJECT_TYPE) + "=? AND " + quote(OBJECT_ID) + "=?";

    /**
     * Both the OBJECT_SHARE type and PENDING status are inlined as literals, so only the target
     * project key is bound.
     */
    private final String getPendingShareRequestsForTargetProject = "SELECT * FROM " + getQuotedFullResolvedTableName(REQUESTS_TABLE)
        + " WHERE " + quote(REQUEST_TYPE) + "=" + quoteString(Request.RequestType.OBJECT_SHARE.toString()) + " AND " + quote(STATUS) + "="
        + quoteString(Request.RequestStatus.PENDING.toString()) + " AND " + quote(TARGET_PROJECT_KEY) + "=?";

    /**
     * Lists every pending request raised by one login, across all request types.
     */
    private final String getPendingRequestsFromUser = "SELECT * FROM " + getQuotedFullResolvedTableName(REQUESTS_TABLE) + " WHERE "
        + quote(STATUS) + "=" + quoteString(Request.RequestStatus.PENDING.toString()) + " AND " + quote(USER) + "=?";

    /**
     * Only OBJECT_ID is rewritten. The project key and object type stay in the WHERE clause, so
     * rows for another project or another object type with the same name are left alone.
     */
    private final String updateDatasetName = "UPDATE " + getQuotedFullResolvedTableName(REQUESTS_TABLE) + " SET "
        + quote(OBJECT_ID) + "=? "
        + " WHERE " + quote(OBJECT_ID) + "=? AND " + quote(OBJECT_PROJECT_KEY) + "=?"
        + " AND " + quote(OBJECT_TYPE) + "=?";

    /**
     * Changes only TARGET_NAME in CODE_ENVS. The REQUESTS row for the same id is not touched.
     */
    private final String updateCodeEnvName = "UPDATE " + getQuotedFullResolvedTableName(CODE_ENVS_TABLE) + " SET "
            + quote(CODE_ENV_TARGET_NAME) + "=?"
            + " WHERE " + quote(REQUEST_ID) + "=?";

    /**
     * Matches by OBJECT_PROJECT_KEY. Global requests have a NULL key, so they never match here.
     */
    private final String getRequestsForProject = "SELECT * FROM " + getQuotedFullResolvedTableName(REQUESTS_TABLE)
        + " WHERE " + quote(OBJECT_PROJECT_KEY) + "=?";

    /**
     * Deletes from REQUESTS only. Any CODE_ENVS rows are not touched by this statement.
     */
    private final String deleteRequestsForProject = "DELETE FROM " + getQuotedFullResolvedTableName(REQUESTS_TABLE)
        + " WHERE " + quote(OBJECT_PROJECT_KEY) + "=?";

    /**
     * Plugin and code environment inserts leave OBJECT_PROJECT_KEY empty, so this query finds them
     * by type and id with an IS NULL test.
     */
    private final String getRequestsForGlobalObject = "SELECT * FROM " + getQuotedFullResolvedTableName(REQUESTS_TABLE)
        + " WHERE " + quote(OBJECT_TYPE) + "=? AND " + quote(OBJECT_ID) + "=? AND " + quote(OBJECT_PROJECT_KEY) + " is NULL";

    /**
     * This is the delete counterpart of getRequestsForGlobalObject. deleteRequestsForPlugin uses
     * it with the PLUGIN object type.
     */
    private final String deleteRequestsForGlobalObject = "DELETE FROM " + getQuotedFullResolvedTableName(REQUESTS_TABLE)
        + " WHERE " + quote(OBJECT_TYPE) + "=? AND " + quote(OBJECT_ID) + "=? AND " + quote(OBJECT_PROJECT_KEY) + " is NULL";

    /**
     * These are compile-time String constants, so the compiler inlines them. That is why the
     * instance initializers above can use them even though they are declared further down.
     */
    private static final String REQUESTS_TABLE = "REQUESTS";
    private static final String CODE_ENVS_TABLE = "CODE_ENVS";
    private static final String REQUEST_ID = "REQUEST_ID";
    private static final String USER = "USER";
    private static final String REQUEST_MESSAGE = "REQUEST_MESSAGE";
    private static final String REQUEST_TYPE = "REQUEST_TYPE";
    public static final String OBJECT_TYPE = "OBJECT_TYPE";
    public static final String OBJECT_PROJECT_KEY = "OBJECT_PROJECT_KEY";
    private static final String OBJECT_WORKSPACE_KEY = "OBJECT_WORKSPACE_KEY";
    private static final String OBJECT_ID = "OBJECT_ID";
    private static final String TARGET_PROJECT_KEY = "TARGET_PROJECT_KEY";
    private static final String CREATED_ON = "CREATED_ON";
    public static final String STATUS = "STATUS";
    private static final String CLOSING_MESSAGE = "CLOSING_MESSAGE";
    private static final String CLOSING_USER = "CLOSING_USER";
    private static final String CLOSED_ON = "CLOSED_ON";

    private static final String ENV_NAME = "ENV_NAME";
    private static final String ENV_LANG = "ENV_LANG";
    private static final String DEPLOYMENT_MODE = "DEPLOYMENT_MODE";
    private static final String PYTHON_INTERPRETER = "PYTHON_INTERPRETER";
    private static final String CONDA = "CONDA";
    private static final String INSTALL_CORE_PACKAGES = "INSTALL_CORE_PACKAGES";
    private static final String CORE_PACKAGES_SET = "CORE_PACKAGES_SET";
    private static final String INSTALL_JUPYTER_SUPPORT = "INSTALL_JUPYTER_SUPPORT";
    private static final String SPEC_PACKAGES_LIST = "SPEC_PACKAGES_LIST";
    private static final String SPEC_CONDA_ENV = "SPEC_CONDA_ENV";
    /**
     * The constant name differs from the stored column name: the column itself is called SOURCE.
     * readCodeEnvRequestDetails maps its value onto CodeEnvRequestSource.
     */
    private static final String CODE_ENV_REQUEST_SOURCE = "SOURCE";
    private static final String CODE_ENV_TARGET_NAME = "TARGET_NAME";

    // columns definitions
    private static final SchemaColumn REQUEST_ID_SCHEMA_COLUMN = new SchemaColumn(REQUEST_ID, Type.STRING);
    /**
     * Each SchemaColumn pairs a column name with its type. The arrays below reuse them both for
     * creating tables and for listing insert columns.
     */
    private static final SchemaColumn USER_SCHEMA_COLUMN = new SchemaColumn(USER, Type.STRING);
    private static final SchemaColumn REQUEST_MESSAGE_SCHEMA_COLUMN = new SchemaColumn(REQUEST_MESSAGE, Type.STRING);
    private static final SchemaColumn REQUEST_TYPE_SCHEMA_COLUMN = new SchemaColumn(REQUEST_TYPE, Type.STRING);
    private static final SchemaColumn OBJECT_TYPE_SCHEMA_COLUMN = new SchemaColumn(OBJECT_TYPE, Type.STRING);
    private static final SchemaColumn OBJECT_PROJECT_KEY_SCHEMA_COLUMN = new SchemaColumn(OBJECT_PROJECT_KEY, Type.STRING);
    private static final SchemaColumn OBJECT_WORKSPACE_KEY_SCHEMA_COLUMN = new SchemaColumn(OBJECT_WORKSPACE_KEY, Type.STRING);
    private static final SchemaColumn OBJECT_ID_SCHEMA_COLUMN = new SchemaColumn(OBJECT_ID, Type.STRING);
    private static final SchemaColumn TARGET_PROJECT_KEY_SCHEMA_COLUMN = new SchemaColumn(TARGET_PROJECT_KEY, Type.STRING);
    /**
     * Stored as BIGINT. CLOSED_ON is filled with System.currentTimeMillis() when a request is
     * closed, while CREATED_ON takes whatever value the caller put in request.createdOn.
     */
    private static final SchemaColumn CREATED_ON_SCHEMA_COLUMN = new SchemaColumn(CREATED_ON, Type.BIGINT);
    private static final SchemaColumn STATUS_SCHEMA_COLUMN = new SchemaColumn(STATUS, Type.STRING);
    private static final SchemaColumn CLOSING_MESSAGE_SCHEMA_COLUMN = new SchemaColumn(CLOSING_MESSAGE, Type.STRING);
    private static final SchemaColumn CLOSING_USER_SCHEMA_COLUMN = new SchemaColumn(CLOSING_USER, Type.STRING);
    private static final SchemaColumn CLOSED_ON_SCHEMA_COLUMN = new SchemaColumn(CLOSED_ON, Type.BIGINT);

    private static final SchemaColumn ENV_NAME_SCHEMA_COLUMN = new SchemaColumn(ENV_NAME, Type.STRING);
    private static final SchemaColumn ENV_LANG_SCHEMA_COLUMN = new SchemaColumn(ENV_LANG, Type.STRING);
    private static final SchemaColumn DEPLOYMENT_MODE_SCHEMA_COLUMN = new SchemaColumn(DEPLOYMENT_MODE, Type.STRING);
    private static final SchemaColumn PYTHON_INTERPRETER_SCHEMA_COLUMN = new SchemaColumn(PYTHON_INTERPRETER, Type.STRING);
    /**
     * The three boolean columns (conda, core packages and Jupyter support) are written with
     * setBoolean and read back with getBoolean.
     */
    private static final SchemaColumn CONDA_SCHEMA_COLUMN = new SchemaColumn(CONDA, Type.BOOLEAN);
    private static final SchemaColumn INSTALL_CORE_PACKAGES_SCHEMA_COLUMN = new SchemaColumn(INSTALL_CORE_PACKAGES, Type.BOOLEAN);
    private static final SchemaColumn CORE_PACKAGES_SET_SCHEMA_COLUMN = new SchemaColumn(CORE_PACKAGES_SET, Type.STRING);
    private static final SchemaColumn INSTALL_JUPYTER_SUPPORT_SCHEMA_COLUMN = new SchemaColumn(INSTALL_JUPYTER_SUPPORT, Type.BOOLEAN);
    private static final SchemaColumn SPEC_PACKAGES_LIST_SCHEMA_COLUMN = new SchemaColumn(SPEC_PACKAGES_LIST, Type.STRING);
    private static final SchemaColumn SPEC_CONDA_ENV_SCHEMA_COLUMN = new SchemaColumn(SPEC_CONDA_ENV, Type.STRING);
    private static final SchemaColumn CODE_ENV_REQUEST_SOURCE_SCHEMA_COLUMN = new SchemaColumn(CODE_ENV_REQUEST_SOURCE, Type.STRING);
    private static final SchemaColumn CODE_ENV_TARGET_NAME_SCHEMA_COLUMN = new SchemaColumn(CODE_ENV_TARGET_NAME, Type.STRING);


    /**
     * This is the full REQUESTS schema, 14 columns, used when initDB creates the table at version
     * 0. readRequest reads columns by name, so the order here only matters for table creation.
     */
    private static final SchemaColumn[] requestsColumns = {
        REQUEST_ID_SCHEMA_COLUMN, USER_SCHEMA_COLUMN, REQUEST_MESSAGE_SCHEMA_COLUMN, REQUEST_TYPE_SCHEMA_COLUMN, OBJECT_TYPE_SCHEMA_COLUMN,
        OBJECT_PROJECT_KEY_SCHEMA_COLUMN, OBJECT_WORKSPACE_KEY_SCHEMA_COLUMN, OBJECT_ID_SCHEMA_COLUMN, TARGET_PROJECT_KEY_SCHEMA_COLUMN, CREATED_ON_SCHEMA_COLUMN,
        STATUS_SCHEMA_COLUMN, CLOSING_MESSAGE_SCHEMA_COLUMN, CLOSING_USER_SCHEMA_COLUMN, CLOSED_ON_SCHEMA_COLUMN
    };

    /**
     * Holds all 13 CODE_ENVS columns. createCodeEnvRequest binds values positionally in exactly
     * this order, so reordering this array without changing that method would put values into the
     * wrong columns.
     */
    private static final SchemaColumn[] codeEnvsColumns = {REQUEST_ID_SCHEMA_COLUMN,
            ENV_NAME_SCHEMA_COLUMN,
            ENV_LANG_SCHEMA_COLUMN,
            DEPLOYMENT_MODE_SCHEMA_COLUMN,
            PYTHON_INTERPRETER_SCHEMA_COLUMN,
            CONDA_SCHEMA_COLUMN,
            INSTALL_CORE_PACKAGES_SCHEMA_COLUMN,
            CORE_PACKAGES_SET_SCHEMA_COLUMN,
            INSTALL_JUPYTER_SUPPORT_SCHEMA_COLUMN,
            SPEC_PACKAGES_LIST_SCHEMA_COLUMN,
            SPEC_CONDA_ENV_SCHEMA_COLUMN,
            CODE_ENV_REQUEST_SOURCE_SCHEMA_COLUMN,
            CODE_ENV_TARGET_NAME_SCHEMA_COLUMN
    };

    /**
     * Nine columns. The closing fields are not listed, so they stay empty until closeRequest or
     * closeImplicitlyAnsweredRequests sets them.
     */
    private static final SchemaColumn[] createAccessRequestsColumns = {
        REQUEST_ID_SCHEMA_COLUMN, USER_SCHEMA_COLUMN, REQUEST_MESSAGE_SCHEMA_COLUMN, REQUEST_TYPE_SCHEMA_COLUMN, OBJECT_TYPE_SCHEMA_COLUMN,
        OBJECT_PROJECT_KEY_SCHEMA_COLUMN, OBJECT_ID_SCHEMA_COLUMN, CREATED_ON_SCHEMA_COLUMN,
        STATUS_SCHEMA_COLUMN
    };

    /**
     * Ten columns: the access set plus TARGET_PROJECT_KEY, inserted just before CREATED_ON.
     * createShareRequest binds the target project at that position.
     */
    private static final SchemaColumn[] createShareRequestsColumns = {
        REQUEST_ID_SCHEMA_COLUMN, USER_SCHEMA_COLUMN, REQUEST_MESSAGE_SCHEMA_COLUMN, REQUEST_TYPE_SCHEMA_COLUMN, OBJECT_TYPE_SCHEMA_COLUMN,
        OBJECT_PROJECT_KEY_SCHEMA_COLUMN, OBJECT_ID_SCHEMA_COLUMN, TARGET_PROJECT_KEY_SCHEMA_COLUMN, CREATED_ON_SCHEMA_COLUMN,
        STATUS_SCHEMA_COLUMN
    };
    
    /**
     * Eight columns, with no project key and no target project.
     */
    private static final SchemaColumn[] createPluginRequestsColumns = {
        REQUEST_ID_SCHEMA_COLUMN, USER_SCHEMA_COLUMN, REQUEST_MESSAGE_SCHEMA_COLUMN, REQUEST_TYPE_SCHEMA_COLUMN, OBJECT_TYPE_SCHEMA_COLUMN,
        OBJECT_ID_SCHEMA_COLUMN, CREATED_ON_SCHEMA_COLUMN, STATUS_SCHEMA_COLUMN
    };

    /**
     * Seven columns, with neither a project key nor an object id.
     */
    private static final SchemaColumn[] createBasicRequestsColumns = {
        REQUEST_ID_SCHEMA_COLUMN, USER_SCHEMA_COLUMN, REQUEST_MESSAGE_SCHEMA_COLUMN, REQUEST_TYPE_SCHEMA_COLUMN, OBJECT_TYPE_SCHEMA_COLUMN,
        CREATED_ON_SCHEMA_COLUMN, STATUS_SCHEMA_COLUMN
    };

    /**
     * Same eight columns as plugin requests. The environment settings go to CODE_ENVS instead of
     * REQUESTS.
     */
    private static final SchemaColumn[] createCodeEnvRequestsColumns = {
        REQUEST_ID_SCHEMA_COLUMN, USER_SCHEMA_COLUMN, REQUEST_MESSAGE_SCHEMA_COLUMN, REQUEST_TYPE_SCHEMA_COLUMN, OBJECT_TYPE_SCHEMA_COLUMN,
        OBJECT_ID_SCHEMA_COLUMN, CREATED_ON_SCHEMA_COLUMN, STATUS_SCHEMA_COLUMN
    };

    /**
     * These are the only columns accepted as facet filters and counted in facet aggregations.
     * buildPreparedWhereConditions ignores any other key.
     */
    private static final List<String> FACETS_COLUMNS = ImmutableList.of(STATUS, OBJECT_TYPE, OBJECT_PROJECT_KEY);

    /**
     * These aliases name the output columns of each facet query. addSelectedFacetsToAggregation
     * reads the literal "key", so KEY_ALIAS must stay equal to it.
     */
    private static final String FACET_ALIAS = "facet";
    private static final String KEY_ALIAS = "key";
    private static final String VALUE_ALIAS = "value";

    /**
     * Passes the database file location and name to the base service, together with
     * SCHEMA_VERSION, which is the version initDB is expected to reach.
     */
    public RequestsInternalDB() {
        super(ApplicationConfigurator.getDatabaseFile(DB_NAME), DB_NAME, "requests", SCHEMA_VERSION, false);
    }

    /**
     * Both tables managed by this service, in creation order.
     */
    public static final List<String> TABLES = ImmutableList.of(REQUESTS_TABLE, CODE_ENVS_TABLE);

    /**
     * The container calls this once after construction. create() comes from the base class, and
     * initDB is the override that brings the tables up to SCHEMA_VERSION from the version it is
     * given.
     */
    @PostConstruct
    public void init() throws SQLException {
        create();
    }

    /**
     * Applies schema steps one after another according to the stored version. Any SQLException is
     * rethrown as a coded internal-database error with the original as its cause.
     */
    @Override
    protected void initDB(int currentSchemaVersion, DSSDBConnection conn) throws SQLException {
        try {
            // Version 0 means an empty database, so the REQUESTS table and its index are created
            // here, before the version 2 step runs below.
            if (currentSchemaVersion == 0) {
                try (Statement st = conn.createStatement()) {
                    SQLDialect dialect = getDialect();
                    // A null third argument is passed to createTable. The index is added next, on
                    // request id plus project key.
                    createTable(REQUESTS_TABLE, requestsColumns, null, st);
                    CreateIndexQueryBuilder.createAnonymousIndex(resolveTable(REQUESTS_TABLE))
                            .addColumns(REQUEST_ID, OBJECT_PROJECT_KEY)
                            .execute(st, dialect);
                }
            }
            // This step is written to be repeatable. The table creation is guarded by ifNotExists,
            // and old indexes are dropped before the unique one is added.
            if (currentSchemaVersion < 2) {
                try (Statement st = conn.createStatement()) {
                    SQLDialect dialect = getDialect();
                    // ifNotExists lets this step succeed when CODE_ENVS already exists, for
                    // example when a previous upgrade stopped before finishing.
                    CreateTableQueryBuilder.createTable(resolveTable(CODE_ENVS_TABLE))
                            .addColumns(codeEnvsColumns)
                            .ifNotExists()
                            .execute(st, getDialect());
                    // Existing indexes on CODE_ENVS are removed first, so the unique index below
                    // does not collide with a leftover index from an earlier attempt.
                    dropExistingIndexesOnTable(st, resolveTable(CODE_ENVS_TABLE).getSchemaNullIfBlank(), resolveTable(CODE_ENVS_TABLE).getTable());
                    // A unique index on REQUEST_ID allows at most one code environment row per
                    // request. A second insert with the same id fails.
                    CreateIndexQueryBuilder
                            .createAnonymousUniqueIndex(resolveTable(CODE_ENVS_TABLE))
                            .addColumns(REQUEST_ID)
                            .execute(st, dialect);
                }
            }

        } catch (SQLException e) {
            // Every schema failure is reported with the same error code and message. The
            // underlying SQLException is kept as the cause.
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, "Failed to access internal database", e);
        }

    }

    /**
     * Builds a Request from the current row only; it never moves the cursor. For code environment
     * requests it also runs a query on CODE_ENVS using the same connection.
     */
    private Request readRequest(ResultSet rs, DSSDBConnection conn) throws SQLException {
        Request request = new Request();
        request.requestId = rs.getString(REQUEST_ID);
        request.requesterLogin = rs.getString(USER);
        request.requestMessage = rs.getString(REQUEST_MESSAGE);
        // valueOf throws IllegalArgumentException when a stored string is not a constant of the
        // enum. getAllRequests catches this for each row, but the other list methods let it
        // escape.
        request.requestType = Request.RequestType.valueOf(rs.getString(REQUEST_TYPE));
        request.objectType = Request.RequestObjectType.valueOf(rs.getString(OBJECT_TYPE));
        request.objectProjectKey = rs.getString(OBJECT_PROJECT_KEY);
        request.objectWorkspaceKey = rs.getString(OBJECT_WORKSPACE_KEY);
        request.objectId = rs.getString(OBJECT_ID);
        // Which details are filled depends on the request type parsed just above, so the type must
        // be read before this call.
        request.requestDetails = readRequestDetails(request.requestType, rs, conn);
        // JDBC getLong returns 0 for SQL NULL, so a request that has never been closed reads back
        // with closedOn equal to 0.
        request.createdOn = rs.getLong(CREATED_ON);
        request.status = Request.RequestStatus.valueOf(rs.getString(STATUS));
        request.closingMessage = rs.getString(CLOSING_MESSAGE);
        request.closingUser = rs.getString(CLOSING_USER);
        request.closedOn = rs.getLong(CLOSED_ON);

        return request;
    }

    /**
     * Chooses the details class from the request type. Only OBJECT_SHARE and INSTALL_CODE_ENV read
     * any more data; the other types get empty or marker objects.
     */
    private Request.RequestDetails readRequestDetails(Request.RequestType requestType, ResultSet rs, DSSDBConnection conn) throws SQLException {
        switch (requestType) {
            case PROJECT_READ:
            case PROJECT_WRITE:
            case PROJECT_EXECUTE_APP:
            case PROFILE_UPGRADE:
            case INSTANCE_ACCESS:
            case ENABLE_AI_SERVICES:
            case EXTRA_CREDITS_LIMIT_INCREASE:
                // These types store nothing beyond the common columns, so an empty details object
                // is returned.
                return new Request.EmptyRequestDetails();

            // The sharing target comes from TARGET_PROJECT_KEY, the column only createShareRequest
            // fills.
            case OBJECT_SHARE:
                Request.ObjectSharingRequestDetails details = new Request.ObjectSharingRequestDetails();
                details.sharingTargetProject = rs.getString(TARGET_PROJECT_KEY);
                return details;

            case INSTALL_PLUGIN:
            case UPDATE_PLUGIN:
                // Plugin details carry no stored fields; the plugin id is already in objectId.
                return new Request.PluginRequestDetails();

            // Code environment details are stored in CODE_ENVS, so they need a second query.
            case INSTALL_CODE_ENV:
                return readCodeEnvRequestDetails(rs, conn);

            // Reached only by a RequestType constant not listed above. The error stops the read of
            // this row.
            default:
                throw new IllegalStateException("Unknown request type");
        }
    }

    /**
     * Looks up the CODE_ENVS row for the current request id. When no row exists, the details are
     * returned with none of their fields set from the database.
     */
    private Request.CodeEnvRequestDetails readCodeEnvRequestDetails(ResultSet rs, DSSDBConnection conn) throws SQLException {
        Request.CodeEnvRequestDetails details = new Request.CodeEnvRequestDetails();

        // Runs while the caller's cursor on REQUESTS is still open on the same connection.
        PreparedStatement ps = getPreparedStatement(conn, getRequestedCodeEnv);
        ps.setString(1, rs.getString(REQUEST_ID));
        ps.execute();

        try (ResultSet rs_code_env = ps.getResultSet()) {
            // Only the first row is read. The unique index on REQUEST_ID means there should not be
            // a second one.
            if (rs_code_env.next()) {
                // The package list and conda spec are read only for environments that are not
                // internal. For internal environment names they are left unset.
                if (!DSSInternalCodeEnvsService.DSSInternalCodeEnvType.isInternalCodeEnvName(rs_code_env.getString(ENV_NAME))) {
                    details.specPackagesList = rs_code_env.getString(SPEC_PACKAGES_LIST);
                    details.specCondaEnvironment = rs_code_env.getString(SPEC_CONDA_ENV);
                }

                String envLang = rs_code_env.getString(ENV_LANG);
                // The language is stored as a plain string. Only "python" and "R" are recognised;
                // any other value, including NULL, ends in NotImplementedException.
                if (Objects.equals(envLang, "python")) {
                    details.envLang = CodeEnvModel.EnvLang.PYTHON;
                    CodeEnvModel.PythonEnvDesc desc = new CodeEnvModel.PythonEnvDesc();

                    // An internal environment gets only its deployment mode. Interpreter, conda
                    // and core-package settings are not read, which matches the nulls and fixed
                    // booleans createCodeEnvRequest writes for them.
                    if (DSSInternalCodeEnvsService.DSSInternalCodeEnvType.isInternalCodeEnvName(rs_code_env.getString(ENV_NAME))) {
                        desc.deploymentMode = CodeEnvModel.CodeEnvDeploymentMode.DSS_INTERNAL;
                        details.desc = desc;
                    } else {
                        // valueOf on the deployment mode, interpreter and core package set throws
                        // if the stored value is NULL or not a known constant.
                        desc.conda = rs_code_env.getBoolean(CONDA);
                        desc.deploymentMode = CodeEnvModel.CodeEnvDeploymentMode.valueOf(rs_code_env.getString(DEPLOYMENT_MODE));
                        desc.pythonInterpreter = StandardPythonInterpreter.valueOf(rs_code_env.getString(PYTHON_INTERPRETER));
                        desc.installCorePackages = rs_code_env.getBoolean(INSTALL_CORE_PACKAGES);
                        desc.corePackagesSet = CodeEnvModel.PythonEnvDesc.CorePythonPackagesSet.valueOf(rs_code_env.getString(CORE_PACKAGES_SET));
                        desc.installJupyterSupport = rs_code_env.getBoolean(INSTALL_JUPYTER_SUPPORT);
                        details.desc = desc;
                    }
                } else if (Objects.equals(envLang, "R")) {
                    details.envLang = CodeEnvModel.EnvLang.R;
                    CodeEnvModel.REnvDesc desc = new CodeEnvModel.REnvDesc();
                    desc.conda = rs_code_env.getBoolean(CONDA);
                    desc.deploymentMode = CodeEnvModel.CodeEnvDeploymentMode.valueOf(rs_code_env.getString(DEPLOYMENT_MODE));
                    desc.installCorePackages = rs_code_env.getBoolean(INSTALL_CORE_PACKAGES);
                    desc.installJupyterSupport = rs_code_env.getBoolean(INSTALL_JUPYTER_SUPPORT);
                    details.desc = desc;

                } else {
                    // Raised for an unrecognised language. getAllRequests logs it and skips the
                    // row; the other read paths let it propagate.
                    throw new NotImplementedException("Unknown code env lang : " + envLang);
                }
                // Source and target name are read for every recognised language, internal
                // environments included.
                details.source = Request.CodeEnvRequestDetails.CodeEnvRequestSource.valueOf(rs_code_env.getString(CODE_ENV_REQUEST_SOURCE));
                details.targetName = rs_code_env.getString(CODE_ENV_TARGET_NAME);
            }
        }
        return details;
    }

    /**
     * Runs a single UNION query with one facet count per column in FACETS_COLUMNS. It then groups
     * the rows by facet name into key/value buckets and adds the selected values that are missing.
     */
    public Map<String, List<JsonObject>> buildAggregation(Map<String, List<String>> facets, PreparedWhereConditions conditions) throws SQLException {
        // Each branch of the union drops its own facet filter, so the counts for a facet show
        // every value that is still reachable under the other filters.
        String facetsUnionQuery = buildFacetsUnionQuery(conditions);
        Map<String, List<JsonObject>> aggregation = new HashMap<>();
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, facetsUnionQuery);
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    // Each row has the form (facet, key, value), for example ("STATUS", "PENDING",
                    // 3). That row becomes the bucket {key: "PENDING", value: 3} under STATUS.
                    String facet = rs.getString(FACET_ALIAS);
                    String key = rs.getString(KEY_ALIAS);
                    int value = rs.getInt(VALUE_ALIAS);

                    // Null or empty keys are not displayed
                    if (StringUtils.isNotEmpty(key)) {
                        // The bucket list for a facet is created the first time that facet shows
                        // up. Rows for a facet arrive together because the query sorts by facet
                        // name.
                        aggregation.putIfAbsent(facet, new ArrayList<>());
                        JsonObject bucket = buildAggregationBucket(key, value);
                        aggregation.get(facet).add(bucket);
                    }
                }
            }
        }
        // Without this step, a selected value that has no matching rows would vanish from the
        // facet list. The step runs after all query rows have been added.
        addSelectedFacetsToAggregation(facets, aggregation);
        return aggregation;
    }

    /**
     * Always add the selected values to the aggregation, with a count of 0 when they are not already present.
     * Existing buckets are left untouched.
     */
    @VisibleForTesting
    protected void addSelectedFacetsToAggregation(Map<String, List<String>> facets, Map<String, List<JsonObject>> aggregation) {
        for (Map.Entry<String, List<String>> entry : facets.entrySet()) {
            String facet = entry.getKey();
            aggregation.putIfAbsent(facet, new ArrayList<>());
            for (String bucketKey : entry.getValue()) {
                List<JsonObject> buckets = aggregation.get(facet);
                // Example: STATUS is selected as ["PENDING", "REJECTED"] and the query returned
                // only PENDING with a count of 3. REJECTED is added with value 0, and the PENDING
                // bucket keeps its count of 3.
                if (buckets.stream().noneMatch(obj -> bucketKey.equals(obj.get("key").getAsString()))) {
                    JsonObject element = buildAggregationBucket(bucketKey, 0);
                    buckets.add(element);
                }
            }
        }
    }

    /**
     * Produces the bucket shape {key, value} used both for query rows and for zero-count selected
     * values.
     */
    private JsonObject buildAggregationBucket(String key, int value) {
        JsonObject element = new JsonObject();
        element.addProperty(KEY_ALIAS, key);
        element.addProperty(VALUE_ALIAS, value);
        return element;
    }

    /**
     * Returns one page of requests, newest first, that pass every facet filter and the permission
     * filter. The offset is bound first and the limit second, matching the "OFFSET ? LIMIT ?"
     * suffix.
     */
    public List<Request> getAllRequests(PreparedWhereConditions conditions, int offset, int limit) throws SQLException {
        List<Request> ret = new ArrayList<>();
        try (DSSDBConnection conn = acquireConnection()) {
            String sql = buildGetAllRequestsQuery(conditions);

            PreparedStatement ps = getPreparedStatement(conn, sql);
            // These are the only placeholders in the query. The filter values are already written
            // into the SQL by the expression builders.
            ps.setInt(1, offset);
            ps.setInt(2, limit);

            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    // A row that cannot be parsed is logged and skipped, so the page can hold
                    // fewer than limit items.
                    try {
                        ret.add(readRequest(rs, conn));
                    } catch (Exception e) {
                        logger.warn("Failed to read request item", e);
                    }
                }
                return ret;
            }
        }
    }

    /**
     * Returns null rather than throwing when no request has this id. Any SQLException is reported
     * with its message chain under the internal-database code.
     */
    public Request getRequestOrNull(String requestId) throws CodedSQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getRequest);
            ps.setString(1, requestId);
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                if (rs.next()) {
                    return readRequest(rs, conn);
                } else {
                    return null;
                }
            }
        } catch (CodedSQLException e) {
            throw e;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Finds the newest pending request of a given type raised by a user. The mandatory flag
     * decides whether a missing request gives NotFoundException or null.
     */
    public Request getLatestPendingRequestForRequestType(String user, Request.RequestType requestType, boolean mandatory)
        throws CodedSQLException, NotFoundException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getLatestPendingRequestForRequestType);
            ps.setString(1, requestType.toString());
            ps.setString(2, user);
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                if (rs.next()) {
                    return readRequest(rs, conn);
                } else {
                    // With mandatory=true a missing request is an error for the caller. With false
                    // the method returns null.
                    if (mandatory) {
                        throw new NotFoundException("No pending request for user");
                    }
                    return null;
                }
            }
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Returns the newest request of any status that this user made for one object in one project,
     * or null or NotFoundException when there is none, depending on mandatory.
     */
    public Request getLatestProjectObjectRequestForUser(String user, String objectProjectKey, Request.RequestObjectType objectType, String objectId,
        boolean mandatory) throws CodedSQLException, NotFoundException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getLatestProjectObjectRequest);
            ps.setString(1, user);
            ps.setString(2, objectProjectKey);
            ps.setString(3, objectType.toString());
            ps.setString(4, objectId);
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                if (rs.next()) {
                    return readRequest(rs, conn);
                } else {
                    if (mandatory) {
                        throw new NotFoundException("Request not found");
                    }
                    return null;
                }
            }
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Like the project-scoped lookup but without a project key, so the newest match can come from
     * any project or from a global object.
     */
    public Request getLatestObjectRequestForUser(String user, Request.RequestObjectType objectType, String objectId, boolean mandatory)
        throws CodedSQLException, NotFoundException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getLatestObjectRequest);
            ps.setString(1, user);
            ps.setString(2, objectType.toString());
            ps.setString(3, objectId);
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                if (rs.next()) {
                    return readRequest(rs, conn);
                } else {
                    if (mandatory) {
                        throw new NotFoundException("Request not found");
                    }
                    return null;
                }
            }
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Sets the status, closing message, closing user and the current time on one request, then
     * commits. A request id that does not exist updates nothing and raises no error.
     */
    public void closeRequest(String requestId, Request.RequestStatus closingStatus, String closingUser, String closingMessage)
        throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, updateStatus);
            ps.setString(++i, closingStatus.toString());
            ps.setString(++i, closingMessage);
            ps.setString(++i, closingUser);
            // The closing time comes from the server clock in milliseconds, not from the caller.
            ps.setLong(++i, System.currentTimeMillis());
            ps.setString(++i, requestId);
            ps.execute();
            conn.commit();
        }
    }

    /**
     * Closes many requests in one UPDATE. It sets the status, message and closing time but does
     * not set CLOSING_USER.
     */
    public void closeImplicitlyAnsweredRequests(List<Request> requests, Request.RequestStatus closingStatus, String closingMessage) throws SQLException {
        // An empty list would produce an empty IN () list, so the method returns before any SQL is
        // built.
        if (requests.isEmpty()) return;

        // The request ids and the message are written into the SQL as quoted literals by the
        // dialect, so the statement runs with no bound parameters.
        String sql = buildQueryToCloseImplicitlyAnsweredRequest(requests, closingStatus, closingMessage);
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, sql);
            ps.execute();
            conn.commit();
        }
    }

    /**
     * Binds values in the order of createAccessRequestsColumns: id, requester, message, type,
     * object type, project key, object id, creation time, status.
     */
    private void createAccessRequest(Request request) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, createAccessRequest);
            ps.setString(++i, request.requestId);
            ps.setString(++i, request.requesterLogin);
            ps.setString(++i, request.requestMessage);
            ps.setString(++i, request.requestType.toString());
            ps.setString(++i, request.objectType.toString());
            ps.setString(++i, request.objectProjectKey);
            ps.setString(++i, request.objectId);
            ps.setLong(++i, request.createdOn);
            ps.setString(++i, request.status.toString());
            ps.execute();
            conn.commit();
        }
    }

    /**
     * The details are cast to ObjectSharingRequestDetails, so a sharing request whose details are
     * another class fails here with ClassCastException.
     */
    private void createShareRequest(Request request) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, createShareRequest);
            ps.setString(++i, request.requestId);
            ps.setString(++i, request.requesterLogin);
            ps.setString(++i, request.requestMessage);
            ps.setString(++i, request.requestType.toString());
            ps.setString(++i, request.objectType.toString());
            ps.setString(++i, request.objectProjectKey);
            ps.setString(++i, request.objectId);
            // The target project goes in eighth, matching TARGET_PROJECT_KEY's place in
            // createShareRequestsColumns.
            ps.setString(++i, ((Request.ObjectSharingRequestDetails) request.requestDetails).sharingTargetProject);
            ps.setLong(++i, request.createdOn);
            ps.setString(++i, request.status.toString());
            ps.execute();
            conn.commit();
        }
    }

    /**
     * Binds eight values. No project key is written, so the request is stored as a global object.
     */
    private void createPluginRequest(Request request) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, createPluginRequest);
            ps.setString(++i, request.requestId);
            ps.setString(++i, request.requesterLogin);
            ps.setString(++i, request.requestMessage);
            ps.setString(++i, request.requestType.toString());
            ps.setString(++i, request.objectType.toString());
            ps.setString(++i, request.objectId);
            ps.setLong(++i, request.createdOn);
            ps.setString(++i, request.status.toString());
            ps.execute();
            conn.commit();
        }
    }

    /**
     * Writes the REQUESTS row and the CODE_ENVS row on one connection and commits only after both
     * inserts, so the two rows are committed together.
     */
    private void createCodeEnvRequest(Request request) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            PreparedStatement ps_req = getPreparedStatement(conn, createCodeEnvRequest);
            ps_req.setString(++i, request.requestId);
            ps_req.setString(++i, request.requesterLogin);
            ps_req.setString(++i, request.requestMessage);
            ps_req.setString(++i, request.requestType.toString());
            ps_req.setString(++i, request.objectType.toString());
            ps_req.setString(++i, request.objectId);
            ps_req.setLong(++i, request.createdOn);
            ps_req.setString(++i, request.status.toString());
            // The REQUESTS insert runs first. A failure in the CODE_ENVS insert below stops the
            // method before its commit.
            ps_req.execute();

            // A separate counter j is used for the CODE_ENVS statement because its positions
            // restart at 1.
            int j = 0;
            PreparedStatement ps_code_env = getPreparedStatement(conn, createRequestedCodeEnv);
            Request.CodeEnvRequestDetails requestDetails = (Request.CodeEnvRequestDetails) request.requestDetails;
            ps_code_env.setString(++j, request.requestId);
            // ENV_NAME takes the request's object id. readCodeEnvRequestDetails later checks that
            // name to decide whether the environment is internal.
            ps_code_env.setString(++j, request.objectId);
            ps_code_env.setString(++j, requestDetails.envLang.getLanguageInfo());
            ps_code_env.setString(++j, requestDetails.desc.deploymentMode.toString());

            // Both branches bind exactly five values (positions 5 to 9), so the shared tail that
            // follows always starts at position 10.
            if (requestDetails.envLang == CodeEnvModel.EnvLang.PYTHON) {
                CodeEnvModel.PythonEnvDesc envDesc = (CodeEnvModel.PythonEnvDesc) requestDetails.desc;

                // For internal environments the interpreter and package set are stored as NULL,
                // conda and core packages as false, and Jupyter support as true.
                if (!DSSInternalCodeEnvsService.DSSInternalCodeEnvType.isInternalCodeEnvName(request.objectId)) {
                    ps_code_env.setString(++j, envDesc.pythonInterpreter.toString());
                    ps_code_env.setBoolean(++j, envDesc.conda);
                    ps_code_env.setBoolean(++j, envDesc.installCorePackages);
                    ps_code_env.setString(++j, envDesc.corePackagesSet.toString());
                    ps_code_env.setBoolean(++j, envDesc.installJupyterSupport);
                } else { // DSS Internal env
                    ps_code_env.setString(++j, null);
                    ps_code_env.setBoolean(++j, false);
                    ps_code_env.setBoolean(++j, false);
                    ps_code_env.setString(++j, null);
                    ps_code_env.setBoolean(++j, true);
                }

            } else {
                // The R description has no interpreter or core package set, so empty strings fill
                // those two positions.
                CodeEnvModel.REnvDesc envDesc = (CodeEnvModel.REnvDesc) requestDetails.desc;
                ps_code_env.setString(++j, "");
                ps_code_env.setBoolean(++j, envDesc.conda);
                ps_code_env.setBoolean(++j, envDesc.installCorePackages);
                ps_code_env.setString(++j, "");
                ps_code_env.setBoolean(++j, envDesc.installJupyterSupport);
            }
            // The last four positions are package list, conda spec, source and target name. A null
            // source throws NullPointerException here, before either row is committed.
            ps_code_env.setString(++j, requestDetails.specPackagesList);
            ps_code_env.setString(++j, requestDetails.specCondaEnvironment);
            ps_code_env.setString(++j, requestDetails.source.toString());
            ps_code_env.setString(++j, requestDetails.targetName);
            ps_code_env.execute();
            // The single commit covers both inserts made on this connection.
            conn.commit();
        }
    }

    /**
     * Binds seven values, with no project key and no object id.
     */
    private void createBasicRequest(Request request) throws SQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, createBasicRequest);
            ps.setString(++i, request.requestId);
            ps.setString(++i, request.requesterLogin);
            ps.setString(++i, request.requestMessage);
            ps.setString(++i, request.requestType.toString());
            ps.setString(++i, request.objectType.toString());
            ps.setLong(++i, request.createdOn);
            ps.setString(++i, request.status.toString());
            ps.execute();
            conn.commit();
        }
    }

    /**
     * Validates the request and then stores it with the insert method for its type. SQL errors are
     * converted to CodedSQLException; invalid arguments throw IllegalArgumentException from
     * Preconditions.
     */
    public void createRequest(Request request) throws CodedSQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(request.requestId), "Request id not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(request.requesterLogin), "User login is not specified");
        // The null check comes before toString, so a missing type gives the precondition message
        // instead of a NullPointerException.
        Preconditions.checkArgument(request.requestType != null && StringUtils.isNotBlank(request.requestType.toString()), "Request type is not specified");
        Preconditions.checkArgument(request.objectType != null && StringUtils.isNotBlank(request.objectType.toString()), "Object type is not specified");
        Preconditions.checkArgument(request.hasValidObjectId(), "Object id is not specified");
        Preconditions.checkArgument(request.requestDetails != null, "Request details is not specified");

        try {
            // The predicates are tested in this order and the first match picks the insert method.
            // The column set written depends on that choice.
            if (request.requestType.isAccessRequest()) {
                createAccessRequest(request);
            } else if (request.requestType.isSharingRequest()) {
                createShareRequest(request);
            } else if (request.requestType.isPluginRequest()) {
                createPluginRequest(request);
            } else if (request.requestType.isCodeEnvRequest()) {
                createCodeEnvRequest(request);
            } else if (request.requestType.isInstanceAccessRequest() || request.requestType.isProfileUpgradeRequest() || request.requestType.isAIServicesRequest()) {
                createBasicRequest(request);
            } else {
                // A type that matches none of the predicates is rejected before anything is
                // written.
                throw new IllegalStateException("Unknown request type");
            }
        } catch (SQLException e) {
            // Only SQLException is wrapped here. The IllegalStateException above and the
            // precondition failures propagate unchanged.
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Removes every request whose project key matches and logs how many rows were deleted. Global
     * requests are never matched because their project key is NULL.
     */
    public void deleteRequestsForProject(String projectKey) throws CodedSQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, deleteRequestsForProject);
            ps.setString(1, projectKey);
            ps.execute();
            logger.info("Deleted " + ps.getUpdateCount() + " requests for project " + projectKey);
            conn.commit();
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Deletes requests whose object type is PLUGIN, whose id is this plugin id, and whose project
     * key is NULL.
     */
    public void deleteRequestsForPlugin(String pluginId) throws CodedSQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, deleteRequestsForGlobalObject);
            ps.setString(1, Request.RequestObjectType.PLUGIN.toString());
            ps.setString(2, pluginId);
            ps.execute();
            logger.info("Deleted " + ps.getUpdateCount() + " requests for plugin " + pluginId);
            conn.commit();
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Deletes the CODE_ENVS rows first and then the REQUESTS rows for the same ids, with one
     * commit at the end. An empty list returns before any SQL is built.
     */
    public void deleteRequestsForCodeEnv(List<Request> codeEnvRequests) throws CodedSQLException {
        if (codeEnvRequests.isEmpty()) return;
        try (DSSDBConnection conn = acquireConnection()) {
            // Both statements take the ids from the given Request objects; the database is not
            // queried for matching rows first.
            String sqlDetails = buildDeleteCodeEnvDetailsQuery(codeEnvRequests);
            PreparedStatement ps = getPreparedStatement(conn, sqlDetails);
            ps.execute();
            logger.info("Deleted " + ps.getUpdateCount() + " request details for code env ");

            // This second delete runs on the same connection, so it is committed together with the
            // details delete.
            String sql = buildDeleteRequestsQuery(codeEnvRequests);
            PreparedStatement ps2 = getPreparedStatement(conn, sql);
            ps2.execute();

            logger.info("Deleted " + ps2.getUpdateCount() + " requests for code env ");

            conn.commit();
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Returns every request in the project whatever its status. A row that cannot be parsed fails
     * the whole call.
     */
    public List<Request> getRequestsForProject(String projectKey) throws CodedSQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getRequestsForProject);
            ps.setString(1, projectKey);
            ps.execute();
            List<Request> requests = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    requests.add(readRequest(rs, conn));
                }
                return requests;
            }
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Global-object lookup with the PLUGIN type, returning requests of every status.
     */
    public List<Request> getRequestsForPlugin(String pluginId) throws CodedSQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getRequestsForGlobalObject);
            ps.setString(1, Request.RequestObjectType.PLUGIN.toString());
            ps.setString(2, pluginId);
            ps.execute();
            List<Request> requests = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    requests.add(readRequest(rs, conn));
                }
                return requests;
            }
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Global-object lookup with the CODE_ENV type. Each row also triggers the CODE_ENVS query
     * inside readRequest.
     */
    public List<Request> getRequestsForCodeEnv(String envName) throws CodedSQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, getRequestsForGlobalObject);
            ps.setString(1, Request.RequestObjectType.CODE_ENV.toString());
            ps.setString(2, envName);
            ps.execute();
            List<Request> requests = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    requests.add(readRequest(rs, conn));
                }
                return requests;
            }
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Only PENDING rows are returned. The four bound values follow the order of the WHERE clause
     * in getPendingRequestsForProjectObject.
     */
    public List<Request> getPendingRequestsForProjectObject(Request.RequestType requestType, Request.RequestObjectType objectType, String objectProjectKey,
        String objectId) throws CodedSQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, getPendingRequestsForProjectObject);
            ps.setString(++i, requestType.toString());
            ps.setString(++i, objectType.toString());
            ps.setString(++i, objectProjectKey);
            ps.setString(++i, objectId);
            ps.execute();
            List<Request> requests = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    requests.add(readRequest(rs, conn));
                }
                return requests;
            }
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Returns pending requests for an object in any project, or for a global object.
     */
    public List<Request> getPendingRequestsForObject(Request.RequestObjectType objectType, String objectId) throws CodedSQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, getPendingRequestsForObject);
            ps.setString(++i, objectType.toString());
            ps.setString(++i, objectId);
            ps.execute();
            List<Request> requests = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    requests.add(readRequest(rs, conn));
                }
                return requests;
            }
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }


    /**
     * Returns pending share requests whose target is this project. This is the reverse of the
     * object-project lookups, which match the source project.
     */
    public List<Request> getPendingShareRequestsForTargetProject(String targetProjectKey) throws CodedSQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, getPendingShareRequestsForTargetProject);
            ps.setString(++i, targetProjectKey);
            ps.execute();
            List<Request> requests = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    requests.add(readRequest(rs, conn));
                }
                return requests;
            }
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Finds the pending requests that match any of the listed permission changes, using one OR
     * clause per change.
     */
    public List<Request> getPendingRequestsForPermissionChange(List<RequestsService.AutomaticallyClosedRequestInfo> changes) throws CodedSQLException {
        SQLDialect dialect = getDialect();

        SelectQueryBuilder sqb = new SelectQueryBuilder();
        sqb.from(resolveTable(REQUESTS_TABLE), REQUESTS_TABLE);
        sqb.select("*");
        // Each change matches on request type, object type, project key, object id and user, and
        // on PENDING status.
        sqb.where(buildWhereConditionFromPermissionChanges(changes));

        String sql = sqb.toSQL(dialect);

        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, sql);

            ps.execute();
            List<Request> requests = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    requests.add(readRequest(rs, conn));
                }
                return requests;
            }
        } catch (CodedSQLException e) {
            throw e;
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }

    }

    /**
     * Returns pending requests of every type raised by the given login.
     */
    public List<Request> getPendingRequestsFromUser(String login) throws CodedSQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, getPendingRequestsFromUser);
            ps.setString(++i, login);
            ps.execute();
            List<Request> requests = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    requests.add(readRequest(rs, conn));
                }
                return requests;
            }
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Points requests for a renamed dataset at the new name. Only DATASET rows in the old
     * dataset's project whose object id is the old name are changed.
     */
    public void updateRequestsOnDatasetRename(DatasetLocUtils.DatasetLoc oldName, DatasetLocUtils.DatasetLoc newName)
        throws CodedSQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, updateDatasetName);
            // The new name fills the SET placeholder and the old name, project key and type fill
            // the WHERE placeholders.
            ps.setString(++i, newName.getName());
            ps.setString(++i, oldName.getName());
            ps.setString(++i, oldName.getProjectKey());
            ps.setString(++i, Request.RequestObjectType.DATASET.toString());

            ps.execute();
            // The update count is logged after commit and is read from the same statement.
            conn.commit();
            logger.info("Renamed " + ps.getUpdateCount() + " requests containing dataset " + oldName.getFullName());
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Holds the WHERE pieces for one listing: one expression per selected facet column, plus the
     * permission filter. Facet counts need to leave out one facet at a time, so the pieces are
     * kept separate.
     */
    public static class PreparedWhereConditions {
        /**
         * Maps a facet column name to its IN-list condition. A facet is present only when at least
         * one value was selected.
         */
        Map<String, ExpressionBuilder> facets;
        /**
         * buildPreparedWhereConditions always sets this, using a constant false when the caller
         * has no rights.
         */
        ExpressionBuilder aclFilter;

        {
            // An instance initializer, so every instance starts with an empty, mutable map.
            facets = new HashMap<>();
        }

        /**
         * Returns every facet condition except the named one, plus the permission filter. Passing
         * null leaves out nothing, because a key is never equal to null.
         */
        ExpressionBuilder[] getWhereConditionExcluding(String facetName) {
            List<ExpressionBuilder> selected = facets.entrySet().stream()
                .filter(e -> !e.getKey().equals(facetName))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
            // The permission filter is added for every caller, so no facet count or listing can
            // bypass it.
            selected.add(aclFilter);
            return selected.toArray(new ExpressionBuilder[0]);
        }
    }

    /**
     * Prepare where conditions for all facets
     */
    public PreparedWhereConditions buildPreparedWhereConditions(RequestsService.RequestsAclContext aclFilter, Map<String, List<String>> facets) {
        // {STATUS: ['PENDING', 'ANSWERED'], OBJECT_PROJECT_KEY: ['PROJ1'], FOO: ['BAR', 'FUN']}
        PreparedWhereConditions res = new PreparedWhereConditions();

        // The loop runs over FACETS_COLUMNS, not over the caller's map. In the example, STATUS
        // becomes STATUS IN ('PENDING','ANSWERED'), OBJECT_PROJECT_KEY becomes an IN list with
        // 'PROJ1', and FOO is ignored.
        for (String facetName : FACETS_COLUMNS) {
            // A facet missing from the map, or mapped to an empty list, adds no condition at all.
            List<String> facet = facets.getOrDefault(facetName, new ArrayList<> ());
            if (!facet.isEmpty()) {
                res.facets.put(facetName, EBF.col(facetName).inList(facet));
            }
        }

        // Each permission level adds one alternative, and they are ORed below. For example, admin
        // on A and edit-plus-read on B gives (KEY IN (A)) OR (KEY IN (B) AND TYPE IN
        // (PROJECT_READ, PROJECT_WRITE, PROJECT_EXECUTE_APP)).
        List<ExpressionBuilder> projectWhereConditions = new ArrayList<>();
        // Admin projects place no restriction on request type.
        if (!aclFilter.projectsWithAdminRights.isEmpty()) {
            projectWhereConditions.add(EBF.col(OBJECT_PROJECT_KEY).inList(aclFilter.projectsWithAdminRights));
        }
        // These projects expose only the three project permission request types.
        if (!aclFilter.projectsWithEditPermissionsAndRead.isEmpty()) {
            projectWhereConditions.add(EBF.col(OBJECT_PROJECT_KEY).inList(aclFilter.projectsWithEditPermissionsAndRead).and(
                EBF.col(REQUEST_TYPE).inList(Arrays.asList(
                    Request.RequestType.PROJECT_READ.toString(),
                    Request.RequestType.PROJECT_WRITE.toString(),
                    Request.RequestType.PROJECT_EXECUTE_APP.toString()
                ))
            ));
        }
        // These projects expose only app execution requests.
        if (!aclFilter.projectsWithEditPermissionsAndExecuteApp.isEmpty()) {
            projectWhereConditions.add(EBF.col(OBJECT_PROJECT_KEY).inList(aclFilter.projectsWithEditPermissionsAndExecuteApp).and(EBF.col(REQUEST_TYPE).eq(Request.RequestType.PROJECT_EXECUTE_APP.toString())));
        }
        // These projects expose only OBJECT_SHARE requests.
        if (!aclFilter.projectsWithManageExposedElements.isEmpty()) {
            projectWhereConditions.add(EBF.col(OBJECT_PROJECT_KEY).inList(aclFilter.projectsWithManageExposedElements).and(EBF.col(REQUEST_TYPE).eq(Request.RequestType.OBJECT_SHARE.toString())));
        }

        // A NULL project key marks plugin and code environment requests, whose inserts store no
        // project key.
        if (aclFilter.includeGlobalObjects) {
            // This includes all objects that are not inside a project
            projectWhereConditions.add(EBF.col(OBJECT_PROJECT_KEY).isnull());
        }

        // With no alternatives the filter is a constant false, so such a user sees no requests
        // instead of all of them.
        if (projectWhereConditions.isEmpty()) {
            res.aclFilter = EBF.cst(false);
        } else {
            res.aclFilter = EBF.or(projectWhereConditions.toArray(new ExpressionBuilder[0]));
        }

        return res;
    }

    /**
     * Builds one grouped count query per facet column, joins them with a union, and sorts the
     * result by facet name.
     */
    private String buildFacetsUnionQuery(PreparedWhereConditions conditions) {
        CombinedSelectQueryBuilder union = CombinedSelectQueryBuilder.newUnion(true);
        SQLUtils.SQLTable table = resolveTable(REQUESTS_TABLE);

        // The facet's own filter is left out of its count. Example: with STATUS=PENDING selected,
        // the STATUS branch still counts ANSWERED rows under the other filters.
        for (String facetColumn: FACETS_COLUMNS) {
            ExpressionBuilder[] whereCondition = conditions.getWhereConditionExcluding(facetColumn);
            union.add(buildFacetQuery(table, facetColumn, whereCondition));
        }

        // The ORDER BY is added after the union SQL, so it applies to the combined result.
        return String.format(
            "%s ORDER BY %s DESC",
            union.toSQL(getDialect()),
            quote(FACET_ALIAS)
        );
    }

    /**
     * Produces, in effect, SELECT '<facet>' AS facet, <facet> AS key, COUNT(*) AS value ... GROUP
     * BY <facet>.
     */
    private SelectQueryBuilder buildFacetQuery(SQLUtils.SQLTable table, String facetName, ExpressionBuilder[] whereCondition) {

        SelectQueryBuilder sqb = new SelectQueryBuilder();
        sqb.from(table, REQUESTS_TABLE);
        // The facet name is selected as a constant so rows from different branches of the union
        // can be told apart.
        sqb.select(EBF.cst(facetName), FACET_ALIAS);
        sqb.select(facetName, KEY_ALIAS);
        sqb.select(EBF.count("*"), VALUE_ALIAS);
        sqb.where(whereCondition);
        sqb.group(facetName);

        return sqb;
    }

    /**
     * Build the SQL query to get all the requests matching the specified conditions and showing related pagination info
     */
    private String buildGetAllRequestsQuery(PreparedWhereConditions conditions) {
        // e.g. SELECT * FROM REQUESTS
        //      WHERE STATUS IN ('PENDING', 'ANSWERED_ACCEPTED') AND OBJECT_TYPE IN ('WIKI')
        //      ORDER BY CREATED_ON DESC OFFSET ? LIMIT ?

        SelectQueryBuilder sqb = new SelectQueryBuilder();
        // Sorting by CREATED_ON descending gives a stable newest-first order for the OFFSET/LIMIT
        // pages.
        sqb.from(resolveTable(REQUESTS_TABLE), REQUESTS_TABLE);
        sqb.select("*");
        // Null excludes nothing, so every selected facet filter and the permission filter apply.
        sqb.where(conditions.getWhereConditionExcluding(null));
        sqb.order(CREATED_ON, QueryAst.OrderType.DESC);

        // The paging clause is appended as raw text, so getAllRequests must bind offset then limit
        // as parameters 1 and 2.
        return sqb.toSQL(getDialect()) + " OFFSET ? LIMIT ?";
    }

    /**
     * Returns the distinct project keys found in REQUESTS. NULL keys from global requests are
     * skipped, so the list holds only real projects.
     */
    public List<String> getAllRequestsProjects() throws SQLException {
        SelectQueryBuilder sqb = new SelectQueryBuilder();
        sqb.from(resolveTable(REQUESTS_TABLE), REQUESTS_TABLE);
        sqb.select(OBJECT_PROJECT_KEY);
        sqb.selectDistinct();
        List<String> ret = new ArrayList<>();

        try (DSSDBConnection conn = acquireConnection()) {
            PreparedStatement ps = getPreparedStatement(conn, sqb.toSQL(getDialect()));
            ps.execute();
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    String projectKey = rs.getString(OBJECT_PROJECT_KEY);
                    // DISTINCT still returns one NULL row when global requests exist, so it is
                    // filtered out here.
                    if (projectKey != null) {
                        ret.add(projectKey);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Builds an UPDATE that sets status, closing message and closing time for every listed id.
     * With ids a and b the end reads WHERE REQUEST_ID IN ('a','b').
     */
    @VisibleForTesting
    String buildQueryToCloseImplicitlyAnsweredRequest(List<Request> requests, Request.RequestStatus closingStatus, String closingMessage) {
        SQLDialect dialect = getDialect();
        return String.format(
            "UPDATE %s SET %s=%s, %s=%s, %s=%s WHERE %s IN (%s)",
            getQuotedFullResolvedTableName(REQUESTS_TABLE),
            dialect.quoteIdentifier(STATUS),
            dialect.quoteString(closingStatus.toString()),
            dialect.quoteIdentifier(CLOSING_MESSAGE),
            dialect.quoteString(closingMessage),
            dialect.quoteIdentifier(CLOSED_ON),
            System.currentTimeMillis(),
            dialect.quoteIdentifier(REQUEST_ID),
            requests.stream().map(r -> dialect.quoteString(r.requestId)).collect(Collectors.joining(","))
        );
    }

    /**
     * Builds a DELETE on REQUESTS with the ids quoted by the dialect and joined by commas. An
     * empty list would give IN (), which deleteRequestsForCodeEnv prevents by returning early.
     */
    private String buildDeleteRequestsQuery(List<Request> requests) {
        SQLDialect dialect = getDialect();
        return String.format(
                "DELETE FROM %s WHERE %s IN (%s)",
                getQuotedFullResolvedTableName(REQUESTS_TABLE),
                dialect.quoteIdentifier(REQUEST_ID),
                requests.stream().map(r -> dialect.quoteString(r.requestId)).collect(Collectors.joining(","))
        );
    }

    /**
     * Same shape as buildDeleteRequestsQuery but targets CODE_ENVS, whose rows share the request
     * id.
     */
    private String buildDeleteCodeEnvDetailsQuery(List<Request> requests) {
        SQLDialect dialect = getDialect();
        return String.format(
                "DELETE FROM %s WHERE %s IN (%s)",
                getQuotedFullResolvedTableName(CODE_ENVS_TABLE),
                dialect.quoteIdentifier(REQUEST_ID),
                requests.stream().map(r -> dialect.quoteString(r.requestId)).collect(Collectors.joining(","))
        );
    }

    /**
     * Combines one condition per change with OR. Each condition matches type, object, project, id
     * and user, and requires the request to be PENDING.
     */
    @VisibleForTesting
    ExpressionBuilder buildWhereConditionFromPermissionChanges(List<RequestsService.AutomaticallyClosedRequestInfo> changes) {
        // This expression is the starting point for the chain of OR calls.
        ExpressionBuilder whereCondition = EBF.expr();
        for (RequestsService.AutomaticallyClosedRequestInfo change: changes) {
            whereCondition = whereCondition.or(
                EBF.col(REQUEST_TYPE).eq(change.permissionType.toString())
                   .and(EBF.col(OBJECT_TYPE).eq(change.objectType.toString()))
                   .and(EBF.col(OBJECT_PROJECT_KEY).eq(change.objectProjectKey))
                   .and(EBF.col(OBJECT_ID).eq(change.objectId))
                   .and(EBF.col(USER).eq(change.userLogin))
                   .and(EBF.col(STATUS).eq(Request.RequestStatus.PENDING.toString()))
            );
        }
        return whereCondition;
    }

    /**
     * Used for the row-level warnings and for the counts logged after deletes, renames and code
     * environment updates.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.requests");

    /**
     * Sets the target name of the CODE_ENVS row for one request and commits. An unknown request id
     * updates no row and raises no error.
     */
    public void updateCodeEnvTargetName(String requestId, String targetName) throws CodedSQLException {
        try (DSSDBConnection conn = acquireConnection()) {
            int i = 0;
            PreparedStatement ps = getPreparedStatement(conn, updateCodeEnvName);
            ps.setString(++i, targetName);
            ps.setString(++i, requestId);

            ps.execute();
            conn.commit();
            logger.info("Updated request " + requestId + " with name " + targetName);
        } catch (SQLException e) {
            throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, ExceptionUtils.getMessageWithCauses(e));
        }
    }

}
