/*
 * Creates a managed dataset in the current project for a Cobuild request. execute first checks
 * WRITE_CONF on the project inside a read transaction. create then trims the name and opens a
 * write transaction as the logged-in user, in which it builds creation settings, passes them to
 * the recipe outputs service and commits. resolveCreationSettings sorts the writable connections
 * alphabetically, lifts the project's preferred and then its forced-preferred connection to the
 * front, and lets the request choose among them. The created dataset's name and any creation
 * messages form the result, which also feeds the activity texts, the reported object change and
 * the tracking event.
 */
package com.daltetra.dip.server.cobuild.tools.datasets;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildRecipeOutputsService;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildDatasetUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.WithMessages;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildCreateDatasetTool extends CobuildTool<CobuildCreateDatasetTool.Request, CobuildCreateDatasetTool.Result> {
    /**
     * Name under which the tool is exposed; META.toolName returns it.
     */
    public static final String TOOL_NAME = "create_dataset";

    @Autowired
    private ManagedDatasetsCreationService managedDatasetsCreationService;

    @Autowired
    private CobuildRecipeOutputsService cobuildRecipeOutputsService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private TransactionService transactionService;

    public record Request(
            @JsonSchemaDoc("Name of the dataset to create in the current project.")
            @jakarta.validation.constraints.NotBlank
            String datasetName,
            @JsonSchemaDoc("Optional connection ID to use when creating output datasets. If omitted, default DSS connection selection will apply. When creating a dataset for the output of a recipe, call get_recipe_creation_options to get the available and recommended connection.")
            @Nullable String connection,
            @JsonSchemaDoc("Optional flow zone id for the dataset.")
            @JsonProperty("zone")
            @Nullable String zoneId) {
    }

    public record Result(String dataset, List<String> messages) {
    }

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // The description sends callers to create_recipe for recipe outputs, because that tool
            // can create missing output datasets itself.
            return String.format("Creates a dataset. For new recipe outputs, prefer %s because it can create missing output datasets.", "create_recipe");
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        // Two gates apply together: the WRITE_CONF project privilege and a licensed profile whose
        // mayWriteProjectContent flag is set.
        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(
                    profile -> profile.mayWriteProjectContent
            );
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            // The permission group is always edit_project and never depends on the request, which
            // may be null here.
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildCreateDatasetTool();
        }
    };

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        // The start text uses the requested name. The completion text and its DATASET:project.name
        // link use the name returned in the result.
        return createDescriptionLifecycle(
            translate(context, "COBUILD.ACTIVITY.CREATE_DATASET.STARTED", "**Creating** dataset %s".formatted(request.datasetName()), "dataset", request.datasetName()),
            result -> translate(context, "COBUILD.ACTIVITY.CREATE_DATASET.COMPLETED", "**Created** dataset [%s](DATASET:%s.%s)".formatted(result.dataset(), context.projectKey(), result.dataset()), "dataset", result.dataset(), "projectKey", context.projectKey())
        );
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Permission is checked up front in its own read transaction. Any failure, including a
        // denied privilege, is rethrown as a validation exception that carries only the original
        // message.
        try (var ignored = transactionService.beginRead()) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        } catch (Exception e) {
            throw new CobuildToolValidationException(e.getMessage());
        }

        var createdDataset = create(context, request);
        var messages = extractMessages(createdDataset);
        // messages is set to null rather than an empty list when creation produced no messages.
        return new Result(
                createdDataset.value.name,
                messages.isEmpty() ? null : messages
        );
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // Reports the new dataset as a created object in the context project, keyed by the name in
        // the result.
        return List.of(CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.DATASET, result.dataset)));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {

        var params = new JsonObject();
        params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(result.dataset()));
        return new CobuildWt1Event("cobuild-dataset-create", params);

    }

    private WithMessages<SerializedDataset> create(ToolExecutionContext context, Request request) {
        var projectKey = context.projectKey();

        // Surrounding whitespace is trimmed, and a blank name becomes null. The checkArgument
        // below then throws an IllegalArgumentException, which is raised before the try and so is
        // not wrapped.
        var datasetName = StringUtils.trimToNull(request.datasetName());
        Preconditions.checkArgument(datasetName != null, "Missing dataset name");

        // Settings resolution and creation share one write transaction, and commit is reached only
        // when create_T returns. Any exception from either step, including an empty connection
        // list, becomes a CobuildToolValidationException with its message.
        try (var t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            var creationSettings = resolveCreationSettings(context, request);
            var createdDataset = cobuildRecipeOutputsService.create_T(context.authCtx(), projectKey, datasetName, creationSettings);
            t.commit("created dataset %s".formatted(datasetName));
            return createdDataset;
        } catch (Exception e) {
            throw new CobuildToolValidationException(e.getMessage());
        }
    }

    private ManagedDatasetsCreationService.ManagedDatasetCreationSettings resolveCreationSettings(ToolExecutionContext context, Request request) throws Exception {
        var options = managedDatasetsCreationService.getOptionsNoContext(context.authCtx(), context.projectKey(), true, false, false, false, null);
        // The options are copied into a new list so the sort and the moves below leave
        // options.connections untouched. A null list counts as empty and fails the next check.
        var connections = options.connections == null ? new ArrayList<ManagedDatasetsCreationService.ConnectionOption>() : new ArrayList<>(options.connections);
        Preconditions.checkArgument(!connections.isEmpty(), "No writable managed dataset connection is available in project %s", context.projectKey());
        connections.sort(Comparator.comparing(this::connectionSortKey));

        var defaults = managedDatasetsCreationService.getDefaultCreationSettings(context.projectKey());
        // Preferred is moved first and forced-preferred second, so the forced one ends on top. For
        // example, sorted [a, b, c] with preferred c and forced b becomes [c, a, b] and then [b,
        // c, a].
        moveConnectionFirst(connections, defaults.preferedConnection);
        moveConnectionFirst(connections, defaults.forcedPreferedConnection);

        // The reordered list and the optional requested connection go to selectConnection, and the
        // option it returns supplies connectionId.
        var selectedConnection = CobuildDatasetUtils.selectConnection(context.projectKey(), connections, request.connection());
        var creationSettings = new ManagedDatasetsCreationService.ManagedDatasetCreationSettings();
        creationSettings.connectionId = selectedConnection.id;
        // A missing or blank zone becomes null.
        creationSettings.zone = StringUtils.trimToNull(request.zoneId());
        return creationSettings;
    }

    private String connectionSortKey(ManagedDatasetsCreationService.ConnectionOption option) {
        // The key is the type followed by the name, lowercased, with null parts treated as empty.
        // Type S3 with name Bucket sorts as s3bucket, so connections group by type before name.
        return (StringUtils.defaultString(option.connectionType) + StringUtils.defaultString(option.connectionName)).toLowerCase();
    }

    /**
     * A blank target leaves the list unchanged. Otherwise the first option whose id or
     * connectionName equals it is removed and reinserted at index 0, and the others keep their
     * order. With no match, nothing moves.
     */
    private void moveConnectionFirst(List<ManagedDatasetsCreationService.ConnectionOption> connections, @Nullable String selectedConnectionName) {
        if (StringUtils.isBlank(selectedConnectionName)) {
            return;
        }
        for (int i = 0; i < connections.size(); i++) {
            var connection = connections.get(i);
            if (StringUtils.equals(connection.id, selectedConnectionName) || StringUtils.equals(connection.connectionName, selectedConnectionName)) {
                connections.add(0, connections.remove(i));
                return;
            }
        }
    }

    private List<String> extractMessages(WithMessages<SerializedDataset> createdDataset) {
        // A null holder, a null list or an empty list all yield an empty list, which execute turns
        // into a null messages field.
        if (createdDataset.messages == null || createdDataset.messages.messages == null || createdDataset.messages.messages.isEmpty()) {
            return List.of();
        }
        // Each entry uses its message text and falls back to its title when the text is blank.
        return createdDataset.messages.messages.stream().map(message -> StringUtils.defaultIfBlank(message.message, message.title)).toList();
    }

}
