/*
 * Spring controller that serves the SQL notebook HTTP endpoints under /api/sql-notebooks. They
 * cover listing and reading notebooks and the connections they can use, creating, copying and
 * saving notebooks, running queries, and handling query history, progress, export and per-cell
 * explore settings. Most handlers follow the same order: they check the request parameters, open a
 * read or write transaction, resolve the user and check a project privilege inside it, and then
 * run any longer work after the transaction has closed. The result is written as JSON. Write
 * handlers commit with a message, and several emit an audit trail event after the commit.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.Cluster.ClusterArchitecture;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.AbstractSQLConnection.AbstractSQLParams;
import com.daltetra.dip.connections.AbstractSQLConnection.AbstractSQLParamsWithStdFields;
import com.daltetra.dip.connections.ConnectionsDAO.VirtualConnectionType;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.HiveConnection;
import com.daltetra.dip.connections.ImpalaConnection;
import com.daltetra.dip.connections.JdbcConnection;
import com.daltetra.dip.connections.SparkConnection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO.ProgressStatus;
import com.daltetra.dip.dao.SQLNotebooksDAO.StartedQuery;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.ExportParams;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.export.ExportStatus;
import com.daltetra.dip.export.input.ExportInput;
import com.daltetra.dip.futures.FutureServiceBase.JobNotFoundException;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.hive.MetastoreInspectionService.MetastoreKind;
import com.daltetra.dip.impala.ImpalaConfigurator;
import com.daltetra.dip.queries.ExecutionPlanService;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams.SparkExecutionEngine;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.TagFilterUtils;
import com.daltetra.dip.server.TagFilterUtils.TagFilter;
import com.daltetra.dip.server.connections.ConnectionsImportController;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.SQLNotebooksService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.FilteredTaggableItems;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectSaveInfo;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectSummary;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.spark.SparkConfigurator;
import com.daltetra.dip.spark.submit.SparkSubmitHelper;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.sqlnotebooks.SQLNotebook.SQLNotebookListItem;
import com.daltetra.dip.sqlnotebooks.SQLNotebookQuery;
import com.daltetra.dip.sqlnotebooks.SQLNotebookResultExploreParams.ChartParams;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.exceptions.TransactionBadlyFailedError;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction.TransactionGitCommitPolicy;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class SQLNotebooksController extends DIPInternalControllerBase {

    /**
     * Commit delay, in milliseconds, passed to commit for saves that happen often: explore
     * scripts, explore charts and notebook saves. The value 60 * 1000 is one minute.
     */
    private static final int FREQUENT_ACTION_COMMIT_DELAY_MS = 60 * 1000;

    /**
     * Collaborating services injected by Spring. The controller keeps no per-request data in
     * fields, so each handler works only from its own parameters and locals.
     */
    @Autowired private UIAuthService authService;
    @Autowired private ProjectsService projectsService;
    @Autowired private SQLNotebooksService sqlNotebooksService;
    @Autowired private ExportService exportService;
    @Autowired private TransactionService transactionService;
    @Autowired private ConnectionsService connectionsService;
    @Autowired private TimelinesService timelinesService;
    @Autowired private MetastoreInspectionService metastoreInspectionService;
    @Autowired private InterestsService interestsService;
    @Autowired private TaggableObjectsService taggableObjectsService;
    @Autowired private LicenseEnforcementService licenseEnforcementService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private ExecutionPlanService executionPlanService;
    @Autowired private PermissionsService permissionsService;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private SQLNotebooksDAO sqlNotebooksDAO;

    /**
     * Lists a project's notebooks as list items, filtered by an optional tag filter. Notebooks
     * rejected by the filter are only counted, in filteredOut. The work runs in three phases. A
     * first read transaction checks READ_CONF, resolves the user and loads the notebooks. A loop
     * outside any transaction then adds running status to each notebook. A second read transaction
     * builds the items and their edition info from tags. Interest data is added last, outside both
     * transactions.
     */
    @AuditedCall({"msgType", "notebooks-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/sql-notebooks/list-heads")
    public void listHeads(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam(required=false) String tagFilter) throws Exception {
        TagFilter tf = JSON.parse(tagFilter, TagFilter.class);
        FilteredTaggableItems<SQLNotebookListItem> heads = new FilteredTaggableItems<SQLNotebookListItem>();
        AuthCtx u;
        List<SQLNotebook> notebooks;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            u = authService.getMandatoryUser(req);
            notebooks = sqlNotebooksService.list(projectKey);
        }
        // Running status is added between the two read transactions, so no transaction stays open
        // while each notebook's status is looked up.
        for(SQLNotebook nbk: notebooks) {
            sqlNotebooksService.enrichWithRunningStatus_NT(nbk);
        }
        try (Transaction t = transactionService.beginRead()) {
            for (SQLNotebook nbk: notebooks) {
                // Example: with 5 notebooks of which 2 fail the filter, heads.items gets 3 entries
                // and filteredOut ends at 2.
                if (!TagFilterUtils.matches(tf, nbk.tags)) {
                    heads.filteredOut++;
                    continue;
                }
                SQLNotebookListItem head = new SQLNotebookListItem(nbk);
                // Edition info is taken from the notebook's tags and copied onto the list item,
                // inside the second read transaction.
                taggableObjectsService.setEditionInfoFromTags(nbk, head);
                heads.items.add(head);
            }
        }
        // Uses the user resolved in the first transaction. Only the items that passed the filter
        // get interest data.
        interestsService.enrichListItems(u.getAssociatedDSSUser(), projectKey, heads.items);
        writeJSON(resp, heads);
    }

    /**
     * One entry in a notebook's connection picker. It is either a real SQL connection or a virtual
     * Spark SQL, Impala or Hive database built in listConnections. The defaults give dropdown-only
     * catalog and schema input. listConnections changes them from the connection's properties.
     */
    @UIModel
    public static class NotebookConnection {
        public String name;
        public String type;
        public String database;
        public String hostname;
        public String label;
        public ConnectionsImportController.CatalogAndSchemaInputMode defaultCatalogAndSchemaInputMode = ConnectionsImportController.CatalogAndSchemaInputMode.DROPDOWN;
        public boolean allowCatalogAndSchemaFreeTextInput = false;
        public boolean allowCatalogAndSchemaDropdownInput = true;
        public String defaultCatalog;
        public String defaultSchema;
        /**
         * Boxed so it stays null for non-JDBC connections, and also when the capability check
         * fails.
         */
        public Boolean jdbcConnectionSupportsBrowsingCatalogs;
    }

    /**
     * Response of listConnections. hiveError holds the failure of the metastore database listing.
     * Real connections gathered before that failure are still returned in nconns.
     */
    public static class NotebookConnectionListing {
        List<NotebookConnection> nconns = new ArrayList<>();
        public APIError hiveError;
    }

    /**
     * Builds the list of connections a notebook can use, in three stages. First, inside a read
     * transaction and after a license check, each SQL connection the user may freely use becomes
     * an entry with host, database and catalog/schema input settings. Then, outside the
     * transaction and only if the project has a metastore kind, each metastore database yields
     * virtual entries depending on the Spark engine and the metastore kind. Finally, a flag-gated
     * default Spark SQL entry may be appended.
     */
    @AuditedCall({"msgType", "connections-list", "for", "notebooks"})
    @RequestMapping(value="/api/sql-notebooks/list-connections")
    public void listConnections(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception{
        NotebookConnectionListing ret = new NotebookConnectionListing();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
            for (Map.Entry<String, DSSConnection> entry : connectionsService.listUnsafe().entrySet()) {
                DSSConnection conn = entry.getValue();
                try {
                    // Connections that are not SQL connections, and connections the user cannot
                    // freely use, are skipped without any message.
                    if (!(conn instanceof AbstractSQLConnection) || !conn.isFreelyUsableBy(authCtx)) continue;
                    AbstractSQLConnection sqlConn = (AbstractSQLConnection)conn;
                    NotebookConnection nconn =  new NotebookConnection();
                    nconn.name = entry.getKey();
                    nconn.type = sqlConn.getType();
                    if (sqlConn instanceof JdbcConnection jdbcConnection) {
                        // Computed only for JDBC connections. The helper returns null instead of
                        // throwing, so a broken dialect does not drop the connection from the
                        // list.
                        nconn.jdbcConnectionSupportsBrowsingCatalogs = getJdbcConnectionSupportsBrowsingCatalogs(jdbcConnection);
                    }
                    AbstractSQLParams params = sqlConn.getParams();
                    // Connections with standard params give host and db directly. Otherwise the
                    // database comes from the type-specific getter for Hive, Impala or Spark, and
                    // hostname stays null. Other types keep both fields null.
                    if (params instanceof AbstractSQLConnection.AbstractSQLParamsWithStdFields) {
                        nconn.hostname = ((AbstractSQLParamsWithStdFields) params).host;
                        nconn.database = ((AbstractSQLParamsWithStdFields) params).db;
                    } else if (sqlConn instanceof HiveConnection) {
                        nconn.database = ((HiveConnection) sqlConn).getDatabaseName();
                    } else if (sqlConn instanceof ImpalaConnection) {
                        nconn.database = ((ImpalaConnection) sqlConn).getDatabaseName();
                    } else if (sqlConn instanceof SparkConnection) {
                        nconn.database = ((SparkConnection) sqlConn).getDatabaseName();
                    }
                    // A real connection's label is its own name. The virtual entries below use the
                    // database name as label instead.
                    nconn.label = nconn.name;

                    var p = sqlConn.getDkuPropertiesAsParams();
                    // Dropdown input is allowed unless a connection disables it. When disabled,
                    // free text becomes both the default mode and the only allowed mode.
                    if (!p.getBoolParam("dku.connection.sql.allowCatalogAndSchemaDropdownInput", true)) {
                        nconn.defaultCatalogAndSchemaInputMode = ConnectionsImportController.CatalogAndSchemaInputMode.FREE_TEXT;
                        nconn.allowCatalogAndSchemaFreeTextInput = true;
                        nconn.allowCatalogAndSchemaDropdownInput = false;
                    }
                    // Free text can be enabled while keeping the dropdown. Example: with the
                    // dropdown property absent and the free-text property true, the entry keeps
                    // DROPDOWN as default mode and allows both inputs.
                    if (p.getBoolParam("dku.connection.sql.allowCatalogAndSchemaFreeTextInput", false)) {
                        nconn.allowCatalogAndSchemaFreeTextInput = true;
                    }
                    // Default catalog and schema come straight from connection properties. They
                    // stay null when those properties are not set.
                    nconn.defaultCatalog = p.getParam("dku.connection.sql.defaultCatalogForTablesListing");
                    nconn.defaultSchema = p.getParam("dku.connection.sql.defaultSchemaForTablesListing");

                    ret.nconns.add(nconn);
                } catch (IllegalArgumentException e) {
                    logger.error("Failed to read connection during list-connections: " + conn.name, e);
                }
            }
        }

        // Both lookups run after the read transaction has closed, using the user captured inside
        // it.
        MetastoreKind metastoreKind = metastoreInspectionService.getMetastoreKind(authCtx, projectKey);
        SparkExecutionEngine interactiveSparkExecutionEngine = SparkConfigurator.interactiveSparkSQLExecutionEngine(authCtx, projectKey);

        // With a null metastore kind, no per-database virtual entries are added and hiveError
        // stays null.
        if (metastoreKind != null) {
            ClusterSelector clusterSelector = new ClusterSelector();
            String clusterId = clusterSelector.getClusterForProject(projectKey, ClusterArchitecture.HADOOP);
            try {
                // Lists the databases seen from the project's Hadoop cluster. Any Exception raised
                // while listing or building entries is stored in hiveError and logged. Entries
                // added before the failure stay in the list.
                for (String db : metastoreInspectionService.newInspector(metastoreKind).listHiveDatabase(clusterId, "default", authCtx, projectKey)) {
                    // For each database, up to three virtual entries are added in this order.
                    // Spark SQL is added when an interactive engine is set. Impala is added when
                    // the metastore is reached through HiveServer2 and Impala is available. Hive
                    // is added for HiveServer2 or AWS Glue metastores. Example: database sales
                    // with SPARK_SUBMIT, HIVE_VIA_HS2 and Impala available gives
                    // @virtual(spark-livy):sales, @virtual(impala-jdbc):sales and
                    // @virtual(hive-jdbc):sales.
                    if (interactiveSparkExecutionEngine != null) {
                        NotebookConnection nconnSpark = new NotebookConnection();
                        switch (interactiveSparkExecutionEngine) {
                            case SPARK_SUBMIT:
                                nconnSpark.name = "@virtual(spark-livy):" + db;
                                nconnSpark.type = "SparkSQL";
                                nconnSpark.label = db;
                                nconnSpark.database = db;
                                ret.nconns.add(nconnSpark);
                                break;
                            // Only SPARK_SUBMIT is handled here; any other engine value throws an
                            // Error.
                            default:
                                throw new Error("Unsupported execution engine: " + interactiveSparkExecutionEngine);
                        }
                    }
                    // Impala entries need both the HiveServer2 metastore kind and Impala
                    // availability for this user and project. AWS Glue alone never yields an
                    // Impala entry.
                    if (metastoreKind == MetastoreKind.HIVE_VIA_HS2 && ImpalaConfigurator.impalaAvailable(authCtx, projectKey)) {
                        NotebookConnection nconnImpala = new NotebookConnection();
                        nconnImpala.name = "@virtual(impala-jdbc):" + db;
                        nconnImpala.type = "Impala";
                        nconnImpala.label = db;
                        nconnImpala.database = db;
                        ret.nconns.add(nconnImpala);
                    }
                    if (metastoreKind == MetastoreKind.HIVE_VIA_HS2 || metastoreKind == MetastoreKind.AWS_GLUE) {
                        NotebookConnection nconnHive = new NotebookConnection();
                        nconnHive.name = "@virtual(hive-jdbc):" + db;
                        nconnHive.type = "HiveServer2";
                        nconnHive.database = db;
                        nconnHive.label = db;
                        ret.nconns.add(nconnHive);
                    }
                }
            } catch (Exception e) {
                ret.hiveError = new APIError(e, true);
                logger.error("Failed to list hive databases", e);
            }
        }

        // DSS Catalog-enabled Spark SQL, behind a configuration flag
        if (interactiveSparkExecutionEngine == SparkExecutionEngine.SPARK_SUBMIT && ApplicationConfigurator.getParams().getBoolParam("dku.sparksqlnotebook_with_dsscatalog.enabled", false)) {
            // The entry is added only when the interactive Spark version is 3 or higher. Its
            // database is fixed to default, whatever the metastore holds.
            String sparkVersion = SparkConfigurator.interactiveSparkSQLSparkVersion(authCtx, projectKey);
            if (SparkSubmitHelper.isSpark3OrMore(sparkVersion)) {
                String db = "default";
                NotebookConnection nconnSpark = new NotebookConnection();
                nconnSpark.name = "@virtual(spark-livy):" + db;
                nconnSpark.type = "SparkSQL";
                nconnSpark.label = db;
                nconnSpark.database = db;
                ret.nconns.add(nconnSpark);
            }
        }
        writeJSON(resp, ret);
    }

    /**
     * Returns true if <code>connection</code> either corresponds to a dialect that is catalog aware or has
     * supportsBrowsingCatalogs set in its params. Returns null if anything goes wrong.
     */
    private static Boolean getJdbcConnectionSupportsBrowsingCatalogs(JdbcConnection connection) {
        // The dialect is checked first. The params flag is read only when the dialect is not
        // catalog aware, because || short-circuits.
        try {
            return connection.getDialect().isCatalogAware() || connection.params.supportsBrowsingCatalogs;
        } catch (Exception e) {
            logger.warn("Failed to determine JDBC catalog-browsing capability for connection " + connection.name, e);
            // Returning null leaves jdbcConnectionSupportsBrowsingCatalogs unset, the same as for
            // non-JDBC connections.
            return null;
        }
    }

    /**
     * Returns a notebook's full definition as JSON after a READ_CONF check. The looked-up value is
     * written as is, so if the lookup gives null for an unknown id, null is what the client
     * receives.
     */
    @AuditedCall({"msgType", "notebook-read-meta", "projectKey", "${projectKey}", "notebookId", "${id}"})
    @RequestMapping("/api/sql-notebooks/get")
    public void get(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String id) throws Exception {
        // An empty id is rejected before any transaction is opened.
        ErrorContext.checkNotEmpty(id, "notebook id");
        SQLNotebook notebook;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            notebook = sqlNotebooksService.getOrNullUnsafe(projectKey, id);
        }
        writeJSON(resp, notebook);
    }

    /**
     * Returns the notebook's variables as a name-to-value map. They are computed inside the read
     * transaction after the READ_CONF check, with the chosen expansion mode and the calling user.
     */
    @AuditedCall({"msgType", "notebook-read-variables", "projectKey", "${projectKey}"})
    @RequestMapping("/api/sql-notebooks/get-variables")
    public void getVariables(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String notebookId, @RequestParam SQLNotebookQuery.VariableExpansionMode variableExpansionMode) throws Exception {
        Map<String, String> variables;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            variables = sqlNotebooksService.getAllNotebookVariables_T(projectKey, notebookId, variableExpansionMode, authService.getMandatoryUser(req));
        }
        writeJSON(resp, variables);
    }

    /**
     * Returns expr expanded against the notebook's variables for the given mode and user, written
     * as a JSON string. The call is not audited, and it only needs READ_CONF.
     */
    @AuditNotNeeded
    @RequestMapping("/api/sql-notebooks/expand-expr-unresolved")
    public void expandVariableAllowUnresolved(
            HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String notebookId, @RequestParam SQLNotebookQuery.VariableExpansionMode variableExpansionMode,
            @RequestParam String expr
    ) throws Exception {
        String expandedExpr;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            expandedExpr = sqlNotebooksService.expandExpressionAllowUnresolvedWithNotebookContext_T(projectKey, notebookId, variableExpansionMode, expr, authService.getMandatoryUser(req));
        }
        writeJSON(resp, expandedExpr);
    }

    /**
     * Builds the notebook summary. The object is loaded in the read transaction after the
     * READ_CONF check. Its timeline and the user's interest are fetched after the transaction
     * closes, using the user captured inside it.
     */
    @AuditedCall({"msgType", "notebook-read-meta", "projectKey", "${projectKey}", "notebookId", "${id}"})
    @RequestMapping("/api/sql-notebooks/get-summary")
    public void getSummary(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String id) throws Exception {
        TaggableObjectSummary summ = new TaggableObjectSummary();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            summ.object = sqlNotebooksService.getMandatoryUnsafe(projectKey, id);
        }
        // Uses the creation and version tags of the notebook loaded above, together with its
        // taggable type, to select the timeline.
        summ.timeline = timelinesService.getObjectTimeline_NT(summ.object.getTaggableType(), projectKey, id, summ.object.creationTag, summ.object.versionTag, 0, 100);
        summ.interest = interestsService.getObjectAndUserInterest_noFail(authCtx, summ.object.getTaggableType(), projectKey, id);
        writeJSON(resp, summ);
    }

    @AuditedCall({"msgType", "notebook-result-read-explore-script", "projectKey", "${projectKey}", "notebookId", "${id}"})
    @RequestMapping("/api/sql-notebooks/get-explore-script")
    @ResponseBody
    public SerializedShakerScript getExploreParams(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String notebookId, @RequestParam String cellId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            return sqlNotebooksService.getExploreScript(projectKey, notebookId, cellId);
        }
    }

    /**
     * Saves one cell's explore script under WRITE_CONF and commits it with the one-minute
     * frequent-action delay. Only status 200 is sent back, with no body.
     */
    @AuditedCall({"msgType", "notebook-result-save-explore-script", "projectKey", "${projectKey}", "notebookId", "${id}"})
    @RequestMapping(value = "/api/sql-notebooks/save-explore-script", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    public void saveExploreParams(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String notebookId, @RequestParam String cellId, @RequestParam SerializedShakerScript exploreScript) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            sqlNotebooksService.saveExploreScript(projectKey, notebookId, cellId, exploreScript);
            t.commit("Saved explore script for SQL notebook " + notebookId + " in project " + projectKey, FREQUENT_ACTION_COMMIT_DELAY_MS, TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
        }
    }

    @AuditedCall({"msgType", "notebook-result-read-explore-chart", "projectKey", "${projectKey}", "notebookId", "${id}"})
    @RequestMapping("/api/sql-notebooks/get-explore-chart")
    @ResponseBody
    public ChartParams getExploreChart(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String notebookId, @RequestParam String cellId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            return sqlNotebooksService.getExploreChart(projectKey, notebookId, cellId);
        }
    }

    /**
     * Saves one cell's explore chart settings under WRITE_CONF and commits them with the
     * frequent-action delay. Only status 200 is sent back.
     */
    @AuditedCall({"msgType", "notebook-result-save-explore-chart", "projectKey", "${projectKey}", "notebookId", "${id}"})
    @RequestMapping(value = "/api/sql-notebooks/save-explore-chart", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    public void saveExploreChart(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String notebookId, @RequestParam String cellId, @RequestParam ChartParams exploreChart) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            sqlNotebooksService.saveExploreChart(projectKey, notebookId, cellId, exploreChart);
            t.commit("Saved explore charts for SQL notebook " + notebookId + " in project " + projectKey, FREQUENT_ACTION_COMMIT_DELAY_MS, TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
        }
    }

    /**
     * Copies a notebook under a new, non-empty name and returns the new id as JSON. The commit and
     * the audit event both run inside the write transaction, and the audit event is emitted only
     * after commit returns.
     */
    @AuditInline
    @RequestMapping("/api/sql-notebooks/copy")
    public void copy(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String notebookId, @RequestParam String newNotebookName) throws Exception{
        ErrorContext.checkNotEmpty(notebookId, "notebook id");
        ErrorContext.checkNotEmpty(newNotebookName, "new notebook name");
        Id newId;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // The id returned by the service is wrapped in Id so that both the commit message and
            // the response use the same value.
            newId = new Id(sqlNotebooksService.copy(user, projectKey, notebookId, newNotebookName));
            t.commit("Copied SQL notebook to " + projectKey + "." + newId.id);
            auditTrailService.generic("sql-notebook-copy").with("projectKey", projectKey).with("sourceId", notebookId).with("newId", newId.id).emit();
        }
        writeJSON(resp, newId);
    }

    /**
     * Reports whether streamed export is available for query qid, as a map with the single key
     * streamedExportAvailable. The READ_CONF check runs in its own short transaction, and the test
     * itself runs after the transaction closes.
     */
    @AuditNotNeeded
    @RequestMapping("/api/sql-notebooks/test-streamed-export")
    public void testStreamedExport(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String notebookId, @RequestParam String cellId, @RequestParam String qid) throws Exception {
        Map<String, Object> rv = new HashMap<>();
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        rv.put("streamedExportAvailable", sqlNotebooksService.testStreamedExport(projectKey, notebookId, qid));
        writeJSON(resp, rv);
    }

    /**
     * Saves a notebook posted as JSON. saveInfo may be absent, and its summaryOnly flag selects
     * both the kind of save and the commit message. Both commit paths use the frequent-action
     * delay. The audit event follows the commit, and the notebook returned by the service is
     * written back.
     */
    @AuditInline
    @RequestMapping("/api/sql-notebooks/save")
    public void save(HttpServletRequest req, HttpServletResponse resp, @RequestParam String notebook, @RequestParam(required=false) String saveInfo)
            throws TransactionBadlyFailedError, Exception {
        ErrorContext.checkNotEmpty(notebook, "notebook data");
        TaggableObjectSaveInfo si = TaggableObjectSaveInfo.parse(saveInfo);
        SQLNotebook newNotebook;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // Parsed inside the write transaction, because the project to check comes from the
            // posted notebook and not from a request parameter.
            SQLNotebook snb = JSON.parse(notebook, SQLNotebook.class);
            AuthCtx u = authService.getMandatoryUser(req);
            // The privilege check uses snb.projectKey. The user must also be allowed to use the
            // notebook's connection before anything is saved.
            projectsService.checkPerm(u, snb.projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            connectionsService.checkUserForConnection(u, snb.connection);
            newNotebook = sqlNotebooksService.save(snb, si.summaryOnly);
            if(si.summaryOnly){
                t.commit("Updated summary for SQL notebook " + snb.projectKey + "." + snb.name + " (id: " + snb.id + ")",
                        FREQUENT_ACTION_COMMIT_DELAY_MS, TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
            }
            else
                t.commit("Saved settings for SQL notebook " + snb.projectKey + "." + snb.name + " (id: " + snb.id + ")",
                        FREQUENT_ACTION_COMMIT_DELAY_MS, TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
            auditTrailService.generic("sql-notebook-save").with("projectKey", snb.projectKey).with("notebookId", snb.id).emit();
        }
        writeJSON(resp, newNotebook);
    }

    /**
     * The READ_CONF check runs in a short read transaction. The status is computed after it
     * closes.
     */
    @AuditedCall({"msgType", "notebook-read-status", "projectKey", "${projectKey}", "notebookId", "${notebookId}"})
    @RequestMapping("/api/sql-notebooks/get-status")
    public void getStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String notebookId)
            throws Exception {
        ErrorContext.checkNotEmpty(notebookId, "notebook id");
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        writeJSON(resp, sqlNotebooksService.getStatus_NT(projectKey, notebookId));
    }

    /**
     * Returns the history of one cell. Users with WRITE_CONF get keepFutureIdInResponse set to
     * true. All other users must pass READ_CONF, and the flag stays false.
     */
    @AuditedCall({"msgType", "notebook-read-history", "projectKey", "${projectKey}", "notebookId", "${notebookId}"})
    @RequestMapping("/api/sql-notebooks/get-cell-history")
    public void getCellHistory(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                               @RequestParam String notebookId, @RequestParam String cellId)
            throws Exception {
        ErrorContext.checkNotEmpty(notebookId, "notebook id");
        ErrorContext.checkNotEmpty(cellId, "cell id");
        boolean keepFutureIdInResponse = false;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            if(permissionsService.hasProjectPrivilege(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF)){
                keepFutureIdInResponse = true;
            }
            else {
                projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            }
        }
        writeJSON(resp, sqlNotebooksService.getCellHistory_NT(projectKey, notebookId, cellId, keepFutureIdInResponse));
    }
    
    /**
     * Removes one query from a cell's history after a WRITE_CONF check. The removal runs outside
     * the transaction, with the user captured inside it. Nothing is written to the response.
     */
    @AuditedCall({"msgType", "notebook-save", "projectKey", "${projectKey}", "notebookId", "${notebookId}"})
    @RequestMapping("/api/sql-notebooks/remove-query")
    public void removeQuery(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String notebookId, @RequestParam String cellId, @RequestParam String qid) throws Exception {
        ErrorContext.checkNotEmpty(notebookId, "notebook id");
        ErrorContext.checkNotEmpty(qid, "query id");

        AuthCtx liu = null;
        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }

        sqlNotebooksService.removeQuery_NT(liu, projectKey, notebookId, cellId, qid);
    }

    /**
     * Clears a cell's history after a WRITE_CONF check. The clearing runs after the read
     * transaction closes, with the user captured inside it. Nothing is written to the response.
     */
    @AuditedCall({"msgType", "notebook-save", "projectKey", "${projectKey}", "notebookId", "${notebookId}"})
    @RequestMapping("/api/sql-notebooks/clear-history")
    public void clearHistory(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                             @RequestParam String notebookId, @RequestParam String cellId) throws Exception {
        ErrorContext.checkNotEmpty(notebookId, "notebook id");
        ErrorContext.checkNotEmpty(cellId, "cell id");

        AuthCtx liu = null;
        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }

        sqlNotebooksService.clearHistory_NT(liu, projectKey, notebookId, cellId);
    }

    /**
     * Creates a notebook on the named connection with the given name, commits, emits an audit
     * event, and returns the new id as JSON. Empty connection or name values are rejected before
     * the transaction opens.
     */
    @AuditInline
    @RequestMapping("/api/sql-notebooks/create")
    public void create(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String connection,
            @RequestParam String name) throws Exception {
        ErrorContext.checkNotEmpty(connection, "connection name");
        ErrorContext.checkNotEmpty(name, "notebook name");
        Id newId;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            newId = new Id(sqlNotebooksService.create(user, projectKey, connection, name, null));
            t.commit("Created SQL notebook " + projectKey + "." + newId.id);
            auditTrailService.generic("sql-notebook-create").with("projectKey", projectKey).with("connection", connection).with("notebookId", newId.id).emit();
        }
        writeJSON(resp, newId);
    }

    @AuditInline
    @RequestMapping("/api/sql-notebooks/create-for-dataset")
    public void createForDataset(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String datasetSmartName,
                                 @RequestParam(required = false) String type, @RequestParam(required = false) String name) throws Exception {
        // type is matched against VirtualConnectionType ids by exact equality. A blank or
        // unmatched type leaves connType null, and the service is then called with null. Example:
        // a type equal to one value's getId() selects that value, and any other string gives null
        // without an error.
        VirtualConnectionType connType = null;
        if (StringUtils.isNotBlank(type)) {
            for (VirtualConnectionType t : VirtualConnectionType.values()) {
                if (t.getId().equals(type)) {
                    connType = t;
                    break;
                }
            }
        }
        Id newId;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // datasetSmartName and name are passed on unchecked here; name is optional and may be
            // null.
            newId = new Id(sqlNotebooksService.createForDataset(user, projectKey, datasetSmartName, connType, name));
            t.commit("Created SQL notebook " + projectKey + "." + newId.id + " for dataset " + datasetSmartName);
            auditTrailService.generic("sql-notebook-create").with("projectKey", projectKey).with("dataset", datasetSmartName).with("notebookId", newId.id).emit();
        }
        writeJSON(resp, newId);
    }

    /**
     * Starts a query in a cell. Permission and SQL license checks run inside a read transaction.
     * Parsing the query and starting it run outside the transaction. WRITE_CONF is required. The
     * audit event records the connection and the unexpanded SQL from the started query's history
     * entry, and the started query is returned as JSON.
     */
    @AuditInline
    @RequestMapping(value = "/api/sql-notebooks/run", method = RequestMethod.POST)
    public void run(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String notebookId,
            @RequestParam String cellId, @RequestParam String queryData, @RequestParam boolean fullCount)
                    throws TransactionBadlyFailedError, Exception {
        ErrorContext.checkNotEmpty(notebookId, "notebook id");
        ErrorContext.checkNotEmpty(cellId, "cell id");
        ErrorContext.checkNotEmpty(queryData, "query data");

        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            licenseEnforcementService.checkSQLAllowed(user);
        }
        // queryData is parsed only after the checks, so a malformed query is reported only to
        // users who passed them.
        SQLNotebookQuery q = JSON.parse(queryData, SQLNotebookQuery.class);
        StartedQuery startedQuery = sqlNotebooksService.run(projectKey, notebookId, cellId, q, fullCount, user);
        auditTrailService.generic("sql-notebook-execute").with("projectKey", projectKey).with("notebookId", notebookId).with("connection", startedQuery.toAddtoHistory.connection).with("query", startedQuery.toAddtoHistory.getUnexpandedSQL()).emit();
        writeJSON(resp, startedQuery);
    }

    /**
     * Computes the full row count for an existing query qid, after a WRITE_CONF check, and returns
     * the resulting started query.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/api/sql-notebooks/full-count", method = RequestMethod.POST)
    public void fullCount(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String notebookId,
            @RequestParam String cellId, @RequestParam String qid)
                    throws Exception {
        ErrorContext.checkNotEmpty(notebookId, "notebook id");
        ErrorContext.checkNotEmpty(cellId, "cell id");
        ErrorContext.checkNotEmpty(qid, "query id");

        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            user = authService.getMandatoryUser(req);
        }
        SQLNotebooksDAO.StartedQuery startedQuery = sqlNotebooksService.computeFullCount(projectKey, notebookId, cellId, qid, user);
        writeJSON(resp, startedQuery);
    }

    /**
     * Returns an execution plan for the posted query data, which is passed to the service as a raw
     * string. Only READ_CONF is needed, whereas running a query needs WRITE_CONF.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/api/sql-notebooks/get-execution-plan", method = RequestMethod.POST)
    public void executionPlan(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                              @RequestParam String queryData) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        SQLNotebooksService.SQLQueryExecutionPlanResult results = sqlNotebooksService.getExecutionPlan(projectKey, queryData, authCtx);
        writeJSON(resp, results);
    }

    /**
     * Returns the stored result of a past query under READ_CONF.
     */
    @AuditedCall({"msgType", "notebook-read-history", "projectKey", "${projectKey}", "notebookId", "${notebookId}"})
    @RequestMapping("/api/sql-notebooks/get-history-result")
    public void getHistoryResult(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String notebookId, @RequestParam String qid) throws Exception {
        ErrorContext.checkNotEmpty(notebookId, "notebook id");
        ErrorContext.checkNotEmpty(qid, "query id");

        QueryRunResult qrr;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            qrr = sqlNotebooksService.getHistoryResult(projectKey, notebookId, qid);
            // A missing result becomes a failed QueryRunResult whose message names the qid, so the
            // client receives an object instead of null.
            if (qrr == null) {
                qrr = new QueryRunResult();
                qrr.success = false;
                qrr.errorMessage = "No results available for query " + qid;
            }
        }
        writeJSON(resp, qrr);
    }

    /**
     * Aborts a running query after a WRITE_CONF check. The abort runs after the transaction
     * closes. Nothing is written to the response.
     */
    @AuditedCall({"msgType", "notebook-query-abort", "projectKey", "${projectKey}", "notebookId", "${notebookId}"})
    @RequestMapping("/api/sql-notebooks/abort")
    public void abort(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String notebookId, @RequestParam String cellId, @RequestParam String qid) throws Exception {
        ErrorContext.checkNotEmpty(notebookId, "notebook id");
        ErrorContext.checkNotEmpty(cellId, "cell id");
        ErrorContext.checkNotEmpty(qid, "query id");

        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        try {
            sqlNotebooksService.abort_NT(projectKey, notebookId, cellId, qid);
        } catch (JobNotFoundException e) {
            // A job that cannot be found is only logged, not reported as a failure
            logger.warn("Failed to abort job", e);
        }
    }

    /**
     * Returns the progress of a query. Users with WRITE_CONF get the full status. Other users must
     * pass READ_CONF.
     */
    @AuditNotNeeded
    @RequestMapping("/api/sql-notebooks/get-progress")
    public void getProgress(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String notebookId, @RequestParam String cellId, @RequestParam String qid) throws Exception {
        ErrorContext.checkNotEmpty(notebookId, "notebook id");
        ErrorContext.checkNotEmpty(cellId, "cell id");
        ErrorContext.checkNotEmpty(qid, "query id");
        boolean keepFutureIdInResponse = false;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            if(permissionsService.hasProjectPrivilege(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF)){
                keepFutureIdInResponse = true;
            }
            else {
                projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            }
        }
        ProgressStatus progressStatusNt = sqlNotebooksService.getProgressStatus_NT(projectKey, notebookId, cellId, qid);
        // For users without WRITE_CONF, the query's futureId is cleared before writing. The null
        // check covers a status that has no query attached.
        if(!keepFutureIdInResponse && progressStatusNt.query != null) progressStatusNt.query.futureId = null;
        writeJSON(resp, progressStatusNt);
    }

    /**
     * Exports a query result. The checkPerm call is given both WRITE_CONF and
     * EXPORT_DATASETS_DATA. The exporter is created after the transaction closes and is handed to
     * the export service with the parsed export params.
     */
    @AuditedCall({"msgType", "sql-notebook-export-results", "projectKey", "${projectKey}", "notebookId", "${notebookId}"})
    @RequestMapping("/api/sql-notebooks/export-results")
    public void export(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String notebookId, @RequestParam String cellId, @RequestParam String qid, @RequestParam String params) throws Exception {
        ErrorContext.checkNotEmpty(notebookId, "notebook id");
        ErrorContext.checkNotEmpty(cellId, "cell id");
        ErrorContext.checkNotEmpty(qid, "query id");

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey,
                    ProjectLevelPrivilegeType.WRITE_CONF,
                    ProjectLevelPrivilegeType.EXPORT_DATASETS_DATA);
            authCtx = authService.getMandatoryUser(req);
        }

        ExportInput data = sqlNotebooksService.createExporter_NT(projectKey, notebookId, cellId, qid, authCtx);
        ExportParams exportParams = JSON.parse(params, ExportParams.class);
        // The server sets the project context and the filename base, replacing any values sent in
        // params. Example: qid q42 gives the base sql_notebook_results_q42.
        exportParams.contextProjectKey = projectKey;
        exportParams.filenameBase = "sql_notebook_results_" + qid;

        ExportStatus ret = exportService.handleExportRequest(authCtx, data, exportParams);
        writeJSON(resp, ret);

    }

    /**
     * Writes the posted SQL back into the notebook's linked SQL query recipe and returns that
     * recipe's location. If the recipe does not exist, the none location is returned and nothing
     * is written. If the trimmed SQL equals the trimmed stored payload, nothing is saved,
     * committed or audited, but the recipe location is still returned.
     */
    @AuditInline
    @RequestMapping(value="/api/sql-notebooks/save-back-to-recipe", method = RequestMethod.POST)
    public void saveBackToRecipe(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String notebookId, @RequestParam String sql) throws IOException, DKUSecurityException {
        ErrorContext.checkNotEmpty(projectKey, "project id");
        ErrorContext.checkNotEmpty(notebookId, "notebook id");
        // sql may be empty but not null, so an empty query can be saved back.
        ErrorContext.checkNotNull(sql, "sql");
        AnyLoc recipeLoc;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx u = authService.getMandatoryUser(req);
            projectsService.checkPerm(u, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            SQLNotebook sqlNotebook = sqlNotebooksService.getMandatory(projectKey, notebookId);
            // The recipe id is resolved relative to the notebook's project.
            recipeLoc = AnyLoc.resolveSmart(projectKey, sqlNotebook.recipeId);
            SerializedRecipe sqlQueryRecipe = recipesDAO.getOrNull(recipeLoc);
            if (sqlQueryRecipe == null) {
                logger.warnV("Cannot save query from SQL notebook '%s' back to recipe '%s' as it does not exist", notebookId, sqlNotebook.recipeId);
                recipeLoc = new AnyLoc(projectKey, null); // Returns the none location if recipe was not found
            } else {
                // A recipe of another type is rejected with an error before any write happens.
                ErrorContext.check(Objects.equals(sqlQueryRecipe.type, "sql_query"), "Recipe is not a SQL query recipe");
                // Both sides are trimmed before comparison. Example: stored "SELECT 1\n" and
                // posted " SELECT 1" are equal, so the recipe stays untouched.
                if(!Objects.equals(StringUtils.trim(recipesDAO.getPayloadOrNull(projectKey, sqlNotebook.recipeId)), StringUtils.trim(sql))) {
                    // The SQL is stored trimmed, so the next comparison against the same input
                    // finds no change.
                    recipesDAO.save(projectKey, sqlNotebook.recipeId, sqlQueryRecipe, StringUtils.trim(sql));
                    t.commitV("SQL query recipe '%s' saved through notebook '%s'", recipeLoc, notebookId);
                    auditTrailService.generic("save-back-to-recipe").with("projectKey", projectKey).with("notebookId", notebookId).with("recipeName", sqlQueryRecipe.name).emit();
                }
            }
        }
        writeJSON(resp, recipeLoc);
    }

    /**
     * Shared by the instance handlers and the static helper
     * getJdbcConnectionSupportsBrowsingCatalogs.
     */
    private static final DKULogger logger = DKULogger.getLogger(SQLNotebooksController.class);
}
