/*
 * Imports an existing table from a SQL connection as a new dataset in the current project.
 * prepareDataset looks up the connection in a read transaction, fetches its connection data, opens
 * a SQL connection and reads the table's metadata at the resolved catalog and schema, then has the
 * import service build a SerializedDataset. testDataset checks the connection and a query against
 * that dataset, restoring the thread's compute resource usage context afterwards. Only after both
 * steps succeed does execute open a write transaction, create the dataset (in a zone if one is
 * given) and commit it. Failures during preparation and testing are rethrown as
 * CobuildToolValidationException with the original message.
 */
package com.daltetra.dip.server.cobuild.tools.datasets;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.sql.ExternalSQLDatasetTestHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildConnectionUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.connections.ConnectionsImportService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.WithMessages;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildCreateSqlTableDatasetTool extends CobuildTool<CobuildCreateSqlTableDatasetTool.Request, CobuildCreateSqlTableDatasetTool.Result> {
    public static final String TOOL_NAME = "create_sql_table_dataset";

    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private DatasetSaveService datasetSaveService;
    @Autowired private TransactionService transactionService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The name is trimmed only to pick the wording. With no name the generic text is used,
        // because a generated name is not known until prepareDataset runs.
        String datasetName = StringUtils.trimToNull(request.datasetName());
        return createDescriptionLifecycle(
            datasetName != null 
                ? translate(
                        context,
                        "COBUILD.ACTIVITY.CREATE_SQL_DATASET_WITH_NAME.STARTED",
                        "**Creating** dataset %s from a SQL table".formatted(datasetName),
                        "dataset", datasetName
                )
                : translate(
                        context,
                        "COBUILD.ACTIVITY.CREATE_SQL_DATASET.STARTED",
                        "**Creating** a dataset from a SQL table"
                ),
            result -> translate(
                        context,
                        "COBUILD.ACTIVITY.CREATE_SQL_DATASET.COMPLETED",
                        "**Created** dataset [%s](DATASET:%s.%s)".formatted(result.datasetName(), context.projectKey(), result.datasetName()),
                        "dataset", result.datasetName(),
                        "projectKey", context.projectKey()
                )
        );
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Preparation and the test run before any write transaction is opened, so a missing table
        // or a failing query leaves no dataset behind.
        SerializedDataset dataset = prepareDataset(context.authCtx(), context.projectKey(), request);
        testDataset(context.authCtx(), dataset);

        DatasetSaveService.DatasetCreationContext datasetCreationContext = DatasetSaveService.DatasetCreationContext.buildDefault();
        // A non-null zone is passed through untrimmed. Without one, the default creation context
        // is used unchanged.
        if (request.zone() != null) {
            datasetCreationContext.setZoneId(request.zone());
        }
        // Unlike preparation and testing, failures in create or commit are not rewrapped here and
        // propagate as they are.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            WithMessages<SerializedDataset> created = datasetSaveService.create(context.projectKey(), dataset, datasetCreationContext, context.authCtx());
            t.commit("created sql dataset %s".formatted(created.value.smartName));
            // Result uses the created dataset's id, and each creation message becomes its title
            // and details joined by a newline.
            return new Result(created.value.getId(), created.getMessages().messages.stream().map(m -> "%s\n%s".formatted(m.title, m.details)).toList());
        }
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        return List.of(CobuildTaggableObjectChange.created(
                new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.DATASET, result.datasetName())
        ));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(result.datasetName));
        return new CobuildWt1Event("cobuild-sql-table-dataset-create", params);
    }

    private SerializedDataset prepareDataset(DSSAuthCtx authCtx, String projectKey, Request request) {
        DSSConnection connection;
        // The read transaction covers only the connection lookup and is closed before any database
        // work starts.
        try (Transaction ignored = transactionService.beginRead()) {
            connection = CobuildConnectionUtils.getSQLConnection_T(authCtx, connectionsDAO, request.connection());
        }
        SQLConnectionProvider.SQLConnectionData connData;
        try {
            // The cast sits inside the try, so a connection of another type, like any failure
            // fetching connection data, becomes a CobuildToolValidationException.
            connData = ((AbstractSQLConnection) connection).getConnectionData_NT(authCtx, projectKey);
        } catch (Exception e) {
            throw new CobuildToolValidationException(e.getMessage());
        }

        // try-with-resources closes the SQL connection after the import. The catch also rewraps
        // the validation exception thrown below, keeping its message, because getMessage is passed
        // on.
        try (SQLConnectionProvider.SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(connData, authCtx, projectKey)) {
            SQLUtils.SQLTable table = getMetadata(projectKey, connData, conn, request.table(), request.schema(), request.catalog());

            // mic collects what the import needs: the connection name, project, the table and
            // catalog from the resolved metadata, the schema as null when blank, and the dataset
            // name.
            ConnectionsImportService.SQLTableImportCandidate mic = new ConnectionsImportService.SQLTableImportCandidate();
            mic.connectionName = connection.name;
            mic.projectKey = projectKey;
            mic.table = table.getTable();
            mic.catalog = table.getCatalog();
            mic.schema = table.getSchemaNullIfBlank();
            // A given name is trimmed and used as is. Otherwise one is derived from the table
            // name, for example "Sales Data" becomes a lower-cased valid name made unique in the
            // project.
            mic.datasetName = StringUtils.isNotBlank(request.datasetName()) ? StringUtils.trim(request.datasetName()) : generateDatasetName(projectKey, request.table());

            var result = ConnectionsImportService.SQLOrElasticSearch.importSQLTable(authCtx, request.connection(), conn, conn.getMetaData(), mic);
            SerializedDataset dataset = result.dataset;
            // A missing dataset or any fatal message stops creation. The first fatal message's
            // details are reported, or a generic text when none is present.
            if (dataset == null || result.messages.anyFatal()) {
                InfoMessage fatal = result.messages.firstFatal();
                throw new CobuildToolValidationException(fatal != null ? fatal.details : "Failed to prepare the SQL table dataset");
            }
            return dataset;
        } catch (Exception e) {
            throw new CobuildToolValidationException(e.getMessage());
        }
    }

    private void testDataset(DSSAuthCtx authCtx, SerializedDataset dataset) {
        // The thread's current compute resource usage context is saved so the finally block can
        // put it back. If none was set before, it is cleared instead, so whatever the test leaves
        // on this thread does not outlive the call.
        ComputeResourceUsageContext previousContext = CurrentComputeResourceUsageContext.get();
        try (ExternalSQLDatasetTestHandler datasetTestHandler = DatasetHandlerFactory.buildTestHandlerAs(authCtx, Dataset.fromSerialized(dataset), ExternalSQLDatasetTestHandler.class)) {
            ExternalSQLDatasetTestHandler.ExternalSQLDatasetTestResult testResult = datasetTestHandler.test(false, true, authCtx);
            // The connection result is checked before the query result, so only the first
            // failure's message is reported.
            if (!testResult.connectionOK) {
                throw new CobuildToolValidationException(testResult.connectionError.message);
            }
            if (!testResult.queryOK) {
                throw new CobuildToolValidationException(testResult.queryError.message);
            }
        } catch (Exception e) {
            throw new CobuildToolValidationException(e.getMessage());
        } finally {
            if (previousContext == null) {
                CurrentComputeResourceUsageContext.clear();
            } else {
                CurrentComputeResourceUsageContext.setInCurrentThread(previousContext);
            }
        }
    }

    private SQLUtils.SQLTable getMetadata(
            String projectKey,
            SQLConnectionProvider.SQLConnectionData connData,
            SQLConnectionProvider.SQLConnectionWrapper conn,
            String table,
            @Nullable String schema,
            @Nullable String catalog
    ) throws Exception {
        // The requested catalog and schema are resolved and expanded against the connection first,
        // and that resolved location is used to read the table metadata. A blank schema is passed
        // as null.
        SQLUtils.SQLTable location = SQLUtils.resolveAndExpandSQLCatalogAndSchema(connData, projectKey, catalog, schema);
        return SQLUtils.getTableMetadata(connData, conn, location.getCatalog(), location.getSchemaNullIfBlank(), table);
    }

    private String generateDatasetName(String projectKey, String tableName) {
        // Locale.ROOT keeps the lower-casing independent of the server locale, for example the
        // Turkish dotted and dotless i.
        String datasetName = DatasetUtils.makeValidName(tableName, "table").toLowerCase(Locale.ROOT);
        try (Transaction ignored = transactionService.beginRead()) {
            // Making the name unique needs a read transaction. If that raises IOException, the
            // valid but possibly clashing name is kept.
            datasetName = datasetSaveService.transmogrifyName(projectKey, datasetName);
        } catch (IOException ignored) {
            // Keep the unchecked name if it cannot be made unique
        }
        return datasetName;
    }

    public record Request(
            @JsonSchemaDoc("Table name.")
            @NotBlank
            String table,
            @JsonSchemaDoc("Table connection ID.")
            @NotBlank
            String connection,
            @JsonSchemaDoc("Optional table schema name.")
            @Nullable
            String schema,
            @JsonSchemaDoc("Optional table catalog.")
            @Nullable
            String catalog,
            @JsonSchemaDoc("Optional dataset name.")
            @Nullable
            String datasetName,
            @JsonSchemaDoc("Optional Flow zone id for the dataset.")
            @Nullable
            String zone
    ) {
        @NotBlank
        public String table() {
            return table;
        }

        @NotBlank
        public String connection() {
            return connection;
        }
    }

    /**
     * creationWarnings holds one title-and-details string per creation message and may be empty.
     */
    public record Result(String datasetName, List<String> creationWarnings) { }

    /**
     * Describes the tool to callers: its name, request type, the SQL permission category, the
     * WRITE_CONF project privilege, a profile able to write project content, and the
     * "edit_project" permission group. Each call to buildHandler creates a new handler.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Creates a dataset from a given SQL table.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.SQL);
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayWriteProjectContent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildCreateSqlTableDatasetTool();
        }
    };
}
