/*
 * Lists the connections, and for each connection the file formats, that can be used for a recipe's
 * output, and puts the first of each list forward as the recommendation. execute dispatches on the
 * input type. For a dataset input it checks read access and existence inside a read transaction,
 * builds an unsaved recipe with that dataset as its main input, and asks the creation service for
 * options. Managed folder inputs yield no connections. mapConnection then splits each connection's
 * format list into a recommended head and a tail of alternatives, while META declares the tool's
 * name, description, request type and required privilege and profile capability, and creates new
 * handlers.
 */
package com.daltetra.dip.server.cobuild.tools.recipes;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.SupportedRecipe;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;

import jakarta.validation.constraints.NotBlank;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetRecipeCreationOptionsTool extends CobuildTool<CobuildGetRecipeCreationOptionsTool.Request, CobuildGetRecipeCreationOptionsTool.Result> {

    public static final String TOOL_NAME = "get_recipe_creation_options";

    /**
     * All three fields must be non-blank, and inputObjectType is matched exactly in
     * listConnections.
     */
    public record Request(
            @JsonSchemaDoc("Type of the recipe.") @NotBlank String recipeType,
            @JsonSchemaDoc("Type of the main input of the recipe (DATASET, MANAGED_FOLDER, ...).") @NotBlank String inputObjectType,
            @JsonSchemaDoc("Id of the main input of the recipe. Typically a dataset name or managed folder ID") @NotBlank String inputObjectId
    ) {
    }

    /**
     * recommendedConnection is null and otherConnections is empty when no connection is offered,
     * which is always the case for a managed folder input.
     */
    public record Result(
            ConnectionItem recommendedConnection,
            List<ConnectionItem> otherConnections
    ) {
    }

    /**
     * recommendedFormat and otherFormats are both null, not empty, when the connection has no
     * formats; with exactly one format, otherFormats is an empty list.
     */
    public record ConnectionItem(
            String name,
            String type,
            String description,
            ManagedDatasetsCreationService.@Nullable FormatOption recommendedFormat,
            @Nullable List<ManagedDatasetsCreationService.FormatOption> otherFormats
    ) {
    }

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return String.format("List the connections and file formats recommended for the output datasets of a given recipe type. %s uses the recommended connection automatically when connection is omitted; call this tool only when you need to inspect or override that choice. Do not call %s for this purpose.",
                    "create_recipe", "list_connections");
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(p -> p.mayWriteProjectContent);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGetRecipeCreationOptionsTool();
        }

    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private DatasetAccessService datasetAccessService;

    @Autowired
    private ManagedDatasetsCreationService mdcService;

    @Autowired
    private ProjectsService projectsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        // Transient lifecycle with only a start message; no completion text is built from the
        // result.
        return createTransientLifecycle(
                translate(context, "COBUILD.ACTIVITY.GET_RECIPE_CREATION_OPTIONS.STARTED", "**Checking** available connections")
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // Returns the NO_EVENT marker, so this tool reports no Wt1 event.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        List<ManagedDatasetsCreationService.ConnectionOption> connections = listConnections(context, request);
        List<ConnectionItem> items = connections.stream().map(this::mapConnection).toList();
        // Without a first item there is nothing to recommend, so the recommendation is left null.
        if (items.isEmpty()) {
            return new Result(null, List.of());
        }
        // The order from the creation service decides the recommendation: for connections [A, B,
        // C], A is recommended and [B, C] become otherConnections, as a subList view over the
        // mapped list.
        ConnectionItem recommendedConnection = items.get(0);
        return new Result(recommendedConnection, items.subList(1, items.size()));
    }

    private List<ManagedDatasetsCreationService.ConnectionOption> listConnections(ToolExecutionContext context, Request request) throws Exception {
        // Matching is exact and case-sensitive, so "dataset" falls to the default branch and fails
        // with IllegalArgumentException.
        return switch (request.inputObjectType) {
            case "DATASET" -> listConnectionsForDataset(context, request.inputObjectId(), request.recipeType);
            case "MANAGED_FOLDER" -> listConnectionsForManagedFolder();
            default -> throw new IllegalArgumentException("Invalid object type: " + request.inputObjectType + ". Only DATASET and MANAGED_FOLDER are accepted by this tool.");
        };
    }

    private List<ManagedDatasetsCreationService.ConnectionOption> listConnectionsForDataset(ToolExecutionContext context, String datasetName, String recipeType) throws IOException {
        // Later steps use the project key and id of this resolved location rather than the raw
        // name.
        AnyLoc loc = AnyLoc.resolveSmart(context.projectKey(), datasetName);
        // The read transaction spans the access check, the lookup and the option computation, and
        // is closed on return or on exception.
        try (Transaction ignored = transactionService.beginRead()) {
            try {
                // Access is checked before the dataset is fetched; the fetch only confirms that
                // the dataset exists, and its value is discarded.
                projectsService.failIfNoDatasetReadUseAccess(context.authCtx(), loc, context.projectKey());
                datasetAccessService.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
            } catch (Exception e) {
                // An access denial and a missing dataset are reported the same way, with the
                // cause's message appended.
                throw new IllegalArgumentException("Input dataset '" + datasetName + "' not found or not readable in project " + context.projectKey() + ": " + e.getMessage());
            }

            SupportedRecipe supportedRecipe = SupportedRecipe.fromType(recipeType);
            // Python recipes are refused before any options are computed when the caller's auth
            // context does not allow code.
            if (supportedRecipe == SupportedRecipe.PYTHON && !context.authCtx().isSafeCodeAllowed()) {
                throw new IllegalArgumentException("You are not authorized to create or edit code recipes");
            }
            // This recipe is not saved here; it carries only the project, the internal type and
            // the dataset under input role "main" for the service to work from.
            SerializedRecipe protoRecipe = new SerializedRecipe();
            protoRecipe.projectKey = context.projectKey();
            protoRecipe.type = supportedRecipe.toInternalType();
            protoRecipe.addInput("main", datasetName);

            // The role name passed here must match the one used in addInput above, or the service
            // is asked about a role with no input.
            ManagedDatasetsCreationService.CreationOptions options = mdcService.getOptionsForRecipe(
                    protoRecipe, "main", context.authCtx(), true, false, false, false, null);
            return options.connections;
        }
    }

    private List<ManagedDatasetsCreationService.ConnectionOption> listConnectionsForManagedFolder() {
        // No connection options are computed for managed folder inputs
        return List.of();
    }

    private ConnectionItem mapConnection(ManagedDatasetsCreationService.ConnectionOption connection) {
        ManagedDatasetsCreationService.FormatOption recommendedFormat = null;
        List<ManagedDatasetsCreationService.FormatOption> otherFormats = null;
        // Null and empty format lists both leave the two format fields null.
        if (connection.formats != null && !connection.formats.isEmpty()) {
            recommendedFormat = connection.formats.get(0);
            // For formats [X, Y, Z], X becomes the recommended format and [X, Y, Z].subList(1, 3)
            // gives [Y, Z] as a view over the connection's own list.
            otherFormats = connection.formats.subList(1, connection.formats.size());
        }
        return new ConnectionItem(
                connection.connectionName,
                connection.connectionType,
                connection.connectionDescription,
                recommendedFormat,
                otherFormats
        );
    }
}
