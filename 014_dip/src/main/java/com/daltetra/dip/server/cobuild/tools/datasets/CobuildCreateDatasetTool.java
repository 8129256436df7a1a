/*
 * Creates a new managed dataset in the current project from a tool request that gives a name, an
 * optional connection id and an optional zone. execute first checks the WRITE_CONF privilege
 * inside a read transaction. It then opens a write transaction as the logged-in user, resolves the
 * creation settings and hands them to the recipe outputs service, committing before it returns.
 * The connection is chosen from the project's writable connections after they are sorted and the
 * project defaults are promoted to the front. The created name is carried in Result, which
 * getUpdatedObjects and getWt1Event use to report the new dataset, and META builds fresh handlers
 * and declares what a caller needs.
 */
package com.daltetra.dip.server.cobuild.tools.datasets;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.GeneralSettingsDAO;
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
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.WithMessages;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildCreateDatasetTool extends CobuildTool<CobuildCreateDatasetTool.Request, CobuildCreateDatasetTool.Result> {
    public static final String TOOL_NAME = "create_dataset";

    @Autowired private ManagedDatasetsCreationService managedDatasetsCreationService;
    @Autowired private CobuildRecipeOutputsService cobuildRecipeOutputsService;
    @Autowired private ProjectsService projectsService;
    @Autowired private TransactionService transactionService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        // The started text uses the untrimmed request name, while the completed text uses the name
        // returned in Result, linked as DATASET:<projectKey>.<name>.
        return createDescriptionLifecycle(
                translate(
                        context,
                        "COBUILD.ACTIVITY.CREATE_DATASET.STARTED",
                        "**Creating** dataset %s".formatted(request.datasetName()),
                        "dataset", request.datasetName()
                ),
                result -> translate(
                        context,
                        "COBUILD.ACTIVITY.CREATE_DATASET.COMPLETED",
                        "**Created** dataset [%s](DATASET:%s.%s)".formatted(result.datasetName(), context.projectKey(), result.datasetName()),
                        "dataset", result.datasetName(),
                        "projectKey", context.projectKey()
                )
        );
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The permission check needs an open read transaction. Any exception from it, including a
        // denied privilege, is rethrown as CobuildToolValidationException carrying the same
        // message.
        try (Transaction ignored = transactionService.beginRead()) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        } catch (Exception e) {
            throw new CobuildToolValidationException(e.getMessage());
        }

        WithMessages<SerializedDataset> createdDataset = create(context, request);
        // create has already committed by this point, so the messages are only reported and cannot
        // roll back the dataset.
        List<String> messages = extractMessages(createdDataset);
        return new Result(
                createdDataset.value.name,
                messages.isEmpty() ? null : messages
        );
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        return List.of(CobuildTaggableObjectChange.created(
                new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.DATASET, result.datasetName)
        ));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Only the hashed name from dkuHashCode goes into the event parameters, never the raw
        // dataset name.
        params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(result.datasetName));
        return new CobuildWt1Event("cobuild-dataset-create", params);
    }

    private WithMessages<SerializedDataset> create(ToolExecutionContext context, Request request) {
        String projectKey = context.projectKey();
        // A name made only of whitespace trims to null and fails the check below. That check sits
        // outside the try block, so it surfaces as IllegalArgumentException rather than
        // CobuildToolValidationException.
        String datasetName = StringUtils.trimToNull(request.datasetName());
        Preconditions.checkArgument(datasetName != null, "Missing dataset name");
        // Settings are resolved inside the write transaction. Any failure there, such as having no
        // writable connection, is rethrown as CobuildToolValidationException before commit is
        // reached, so nothing is committed.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            var creationSettings = resolveCreationSettings(context, request);
            WithMessages<SerializedDataset> createdDataset = cobuildRecipeOutputsService.create_T(
                    context.authCtx(),
                    projectKey,
                    datasetName,
                    creationSettings
            );
            t.commit("created dataset %s".formatted(datasetName));
            return createdDataset;
        } catch (Exception e) {
            throw new CobuildToolValidationException(e.getMessage());
        }
    }

    private ManagedDatasetsCreationService.ManagedDatasetCreationSettings resolveCreationSettings(ToolExecutionContext context, Request request) throws Exception {
        ManagedDatasetsCreationService.CreationOptions options = managedDatasetsCreationService.getOptionsNoContext(
                context.authCtx(),
                context.projectKey(),
                true,
                false,
                false,
                false,
                null
        );
        // A copy is taken because the list is sorted and reordered in place. A null list counts as
        // empty and fails the check that follows.
        List<ManagedDatasetsCreationService.ConnectionOption> connections = options.connections == null ? new ArrayList<>() : new ArrayList<>(options.connections);
        Preconditions.checkArgument(!connections.isEmpty(), "No writable managed dataset connection is available in project %s", context.projectKey());
        // The sort key is type plus name in lower case. For example, type "PostgreSQL" with name
        // "Main" gives the key "postgresqlmain", which keeps connections of one type together.
        connections.sort(Comparator.comparing(this::connectionSortKey));
        // The preferred connection is promoted first and the forced preferred one second, so when
        // both are set and found, the forced one ends up at index 0.
        GeneralSettingsDAO.AbstractDefaultDatasetCreationSettings defaults = managedDatasetsCreationService.getDefaultCreationSettings(context.projectKey());
        // The forced preferred connection is moved last so that it ends up first
        moveConnectionFirst(connections, defaults.preferedConnection);
        moveConnectionFirst(connections, defaults.forcedPreferedConnection);

        // The sort order and the promotions above only take effect through the order of this list,
        // which is passed along with the optional requested connection id.
        ManagedDatasetsCreationService.ConnectionOption selectedConnection = CobuildDatasetUtils.selectConnection(context.projectKey(), connections, request.connection());
        ManagedDatasetsCreationService.ManagedDatasetCreationSettings creationSettings = new ManagedDatasetsCreationService.ManagedDatasetCreationSettings();
        creationSettings.connectionId = selectedConnection.id;
        // A blank zone becomes null, so no zone is set.
        creationSettings.zone = StringUtils.trimToNull(request.zoneId());
        return creationSettings;
    }

    private String connectionSortKey(ManagedDatasetsCreationService.ConnectionOption c) {
        // A null type or name counts as an empty string, so the key is never null.
        return (StringUtils.defaultString(c.connectionType) + StringUtils.defaultString(c.connectionName)).toLowerCase();
    }

    /**
     * Matches on either the connection id or its name and moves only the first match. With [A, B,
     * C] and "B" the list becomes [B, A, C]. A blank name, or one that matches nothing, leaves the
     * list unchanged.
     */
    private void moveConnectionFirst(List<ManagedDatasetsCreationService.ConnectionOption> connections, @Nullable String connectionName) {
        if (StringUtils.isBlank(connectionName)) {
            return;
        }
        for (int i = 0; i < connections.size(); i++) {
            ManagedDatasetsCreationService.ConnectionOption connection = connections.get(i);
            if (StringUtils.equals(connection.id, connectionName) || StringUtils.equals(connection.connectionName, connectionName)) {
                // remove(i) returns the element it takes out, and add(0, ...) shifts the others
                // one place to the right. The loop returns at once, so the shifted indices are
                // never read.
                connections.add(0, connections.remove(i));
                return;
            }
        }
    }

    private List<String> extractMessages(WithMessages<SerializedDataset> createdDataset) {
        // With no messages an empty list is returned, which execute then reports as null.
        if (createdDataset.messages == null) {
            return List.of();
        }
        return createdDataset.getMessages().messages.stream()
                .map(message -> StringUtils.defaultIfBlank(message.message, message.title))
                .toList();
    }

    public record Request(
            @JsonSchemaDoc("Name of the dataset to create in the current project.")
            @NotBlank
            String datasetName,
            @JsonSchemaDoc("Optional connection ID to use when creating output datasets. If omitted, default DSS connection selection will apply. When creating a dataset for the output of a recipe, call get_recipe_creation_options to get the available and recommended connection.")
            @Nullable
            String connection,
            @JsonSchemaDoc("Optional flow zone id for the dataset.")
            @Nullable
            @JsonProperty("zone")
            String zoneId
    ) {
        @NotBlank
        public String datasetName() {
            return datasetName;
        }

        @JsonProperty("zone")
        public @Nullable String zoneId() {
            return zoneId;
        }
    }

    /**
     * creationWarnings is null when the service returned no messages.
     */
    public record Result(String datasetName, List<String> creationWarnings) { }

    /**
     * Describes the tool to callers: its name, request type, the WRITE_CONF project privilege, a
     * profile able to write project content, and the "edit_project" permission group. Each call to
     * buildHandler creates a new handler.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Creates a dataset. For new recipe outputs, prefer %s because it can create missing output datasets.".formatted("create_recipe");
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
            return List.of(profile -> profile.mayWriteProjectContent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildCreateDatasetTool();
        }
    };
}
