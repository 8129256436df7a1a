/*
 * Lists where a recipe's output datasets could be stored. For a dataset input, it checks read
 * access and builds an unsaved prototype recipe of the requested type with that dataset as its
 * "main" input. It then asks the managed-dataset creation service for connection options. The
 * first connection returned becomes the recommended one and the rest become alternatives; inside
 * each connection the first format is likewise split off as the recommended format. META describes
 * the tool and creates a new handler each time buildHandler is called, and the injected services
 * are used only inside execute.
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

/**
 * Handler for one tool call; the autowired fields are filled in on the instance that
 * META.buildHandler creates.
 */
public class CobuildGetRecipeCreationOptionsTool extends CobuildTool<CobuildGetRecipeCreationOptionsTool.Request, CobuildGetRecipeCreationOptionsTool.Result> {

    /**
     * Name under which the tool is registered, returned by META.toolName.
     */
    public static final String TOOL_NAME = "get_recipe_creation_options";

    /**
     * Arguments of a call; inputObjectType decides which lookup execute runs.
     */
    public record Request(
            @JsonSchemaDoc("Type of the recipe.")
            @NotBlank String recipeType,
            @JsonSchemaDoc("Type of the main input of the recipe (DATASET, MANAGED_FOLDER, ...).")
            @NotBlank String inputObjectType,
            @JsonSchemaDoc("Id of the main input of the recipe. Typically a dataset name or managed folder ID")
            @NotBlank String inputObjectId
    ) {
        @NotBlank
        public String recipeType() {return recipeType;}

        @NotBlank
        public String inputObjectType() {return inputObjectType;}

        @NotBlank
        public String inputObjectId() {return inputObjectId;}
    }

    /**
     * recommendedConnection is null and otherConnections is empty when no connection option
     * exists.
     */
    public record Result(
            ConnectionItem recommendedConnection,
            List<ConnectionItem> otherConnections
    ) {
    }

    /**
     * recommendedFormat and otherFormats are both null when the connection has no formats, and
     * both are set when it has at least one.
     */
    public record ConnectionItem(
            String name,
            String type,
            String description,
            ManagedDatasetsCreationService.@Nullable FormatOption recommendedFormat,
            @Nullable List<ManagedDatasetsCreationService.FormatOption> otherFormats
    ) {
    }

    /**
     * Static description of the tool: name, help text, request type, required project privilege
     * and profile capability, plus the factory for handlers.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // The two placeholders are filled with the names of the recipe-creation and
            // connection-listing tools, so the help text points to them by name.
            return """
                    List the connections and file formats recommended for the output datasets of a given recipe type. \
                    %s uses the recommended connection automatically when connection is omitted; call this tool only when you need to inspect or override that choice. \
                    Do not call %s for this purpose.""".formatted(
                            "create_recipe",
                            "list_connections"
            );
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // Reading project configuration is enough, since the tool creates nothing.
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // The user profile must allow reading project content.
            return List.of(lp -> lp.mayReadProjectContent);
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
        // Shows a transient "checking connections" activity while the call runs; the key is
        // translated, with the given text as fallback.
        return createTransientLifecycle(translate(context, "COBUILD.ACTIVITY.GET_RECIPE_CREATION_OPTIONS.STARTED", "**Checking** available connections"));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // No tracking event is sent for this tool.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Connections keep the order returned by the creation service, and that order decides the
        // recommendation.
        List<ManagedDatasetsCreationService.ConnectionOption> connections=listConnections(context, request);
        List<ConnectionItem> items= connections.stream().map(this::mapConnection).toList();
        // With no connections, the result carries a null recommendation rather than an error.
        if (items.isEmpty()) return new Result(null, List.of());
        ConnectionItem recommendedConnection=items.get(0);
        // Example: connections [A, B, C] give recommended A and others [B, C]; with one connection
        // the others list is empty.
        return new Result(recommendedConnection, items.subList(1, items.size()));
    }

    private List<ManagedDatasetsCreationService.ConnectionOption> listConnections(ToolExecutionContext context, Request request) throws Exception {
        // Matching is exact and case-sensitive on the raw type string.
        return switch (request.inputObjectType) {
            case "DATASET"-> listConnectionsForDataset(context, request.inputObjectId(), request.recipeType);
            case "MANAGED_FOLDER" -> listConnectionsForManagedFolder();
            // Any other type, such as "dataset" in lower case, is rejected with a message naming
            // the accepted values.
            default -> throw new IllegalArgumentException("Invalid object type: " + request.inputObjectType + ". Only DATASET and MANAGED_FOLDER are accepted by this tool.");

        };
    }

    private List<ManagedDatasetsCreationService.ConnectionOption> listConnectionsForDataset(ToolExecutionContext context, String datasetName, String recipeType) throws IOException {
        // The resolved location may point to another project, so its own project key and id are
        // used for the existence lookup below.
        AnyLoc loc=AnyLoc.resolveSmart(context.projectKey(), datasetName);
        // A read transaction spans the access check, the dataset lookup and the options
        // computation, and it is closed on every exit path.
        try (Transaction ignored = transactionService.beginRead()) {
            try {
                projectsService.failIfNoDatasetReadUseAccess(context.authCtx(), loc, context.projectKey());
                datasetAccessService.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
            } catch (Exception e) {
                throw new IllegalArgumentException("Input dataset '%s' not found or not readable in project %s: %s".formatted(datasetName, context.projectKey(), e.getMessage()));
            }
            SupportedRecipe supportedRecipe=SupportedRecipe.fromType(recipeType);
            // Python recipes additionally need isSafeCodeAllowed on the caller's auth context;
            // other recipe types skip this check.
            if (supportedRecipe==SupportedRecipe.PYTHON && !context.authCtx().isSafeCodeAllowed()) {
                throw new IllegalArgumentException("You are not authorized to create or edit code recipes");
            }
            // The prototype is never saved; it only gives the creation service a recipe type and
            // an input to compute options from.
            SerializedRecipe protoRecipe=new SerializedRecipe();
            protoRecipe.projectKey=context.projectKey();
            protoRecipe.type= supportedRecipe.toInternalType();
            // The role "main" matches the input role passed to getOptionsForRecipe on the next
            // line.
            protoRecipe.addInput("main", datasetName);
            ManagedDatasetsCreationService.CreationOptions options=mdcService.getOptionsForRecipe(protoRecipe, "main", context.authCtx(), true, false, false, false, null);
            return options.connections;
        }
    }

    private List<ManagedDatasetsCreationService.ConnectionOption> listConnectionsForManagedFolder() {
        return null;
    }


    /**
     * Converts one service option into a tool item, splitting its format list the same way execute
     * splits connections.
     */
    private ConnectionItem mapConnection(ManagedDatasetsCreationService.ConnectionOption connection) {
        ManagedDatasetsCreationService.FormatOption recommendedFormat=null;
        List<ManagedDatasetsCreationService.FormatOption> otherFormats=null;
        // A null or empty format list leaves both format fields null.
        if (connection.formats!=null && !connection.formats.isEmpty()) {
            recommendedFormat=connection.formats.get(0);
            // subList is a view backed by connection.formats, not a separate copy.
            otherFormats=connection.formats.subList(1, connection.formats.size());
        }
        return new ConnectionItem(connection.connectionName, connection.connectionType, connection.connectionDescription, recommendedFormat, otherFormats);
    }
}
