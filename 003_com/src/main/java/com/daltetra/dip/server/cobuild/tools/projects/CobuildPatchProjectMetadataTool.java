/*
 * Applies a JSON Patch from a tool request to the current project's metadata and saves the result.
 * execute opens a write transaction as the logged-in user and checks WRITE_CONF again. It builds a
 * ProjectMetadata view from the project and its folder location, patches that view, then checks
 * that read-only fields are unchanged and that changed writable fields are valid. Only after every
 * check passes is the view applied to the project, saved and committed; any exception before that
 * skips the commit. META gives the tool framework the name, description, required privileges and
 * handler factory, and the other overrides supply activity text, the changed-object reference and
 * an analytics event.
 */
package com.daltetra.dip.server.cobuild.tools.projects;

import com.daltetra.dip.coremodel.ProjectFolder;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.ProjectMetadata;
import com.daltetra.dip.server.cobuild.models.ProjectMetadataWritable;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JSONPatchUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.validation.JsonArrayNode;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotNull;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildPatchProjectMetadataTool extends CobuildTool<CobuildPatchProjectMetadataTool.Request, CobuildPatchProjectMetadataTool.Result> {

    /**
     * Returned by META.toolName(), so it is the name callers use to invoke this tool.
     */
    public static final String TOOL_NAME = "patch_project_metadata";

    /**
     * Spring injects these services, and execute uses all five.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private ProjectFoldersService projectFoldersService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;

    /**
     * The patch must be non-null and a JSON array; each operation then runs against the top-level
     * fields of ProjectMetadata.
     */
    public record Request(
        @NotNull @JsonArrayNode @JsonSchemaDoc("RFC 6902 JSON Patch array. Each element has 'op' (add/remove/replace/move/copy/test), 'path' (JSON Pointer, e.g. '/name'), and optionally 'value' or 'from'.") ArrayNode patch
        ) {
    }

    /**
     * execute only ever returns success as true, since failures are thrown as exceptions. metadata
     * is rebuilt from the saved project, so it reflects what was persisted.
     */
    public record Result(
            boolean success,
            ProjectMetadata metadata) {
    }

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<Request, Result>() {
        @Override public String toolName() { return TOOL_NAME; }

        // The %s placeholders are filled in order with the names of the companion tools. This
        // tells the caller to fetch the metadata and the patch documentation before building a
        // patch.
        @Override public String description() {
            return """
                    Edit the current project's metadata by applying a JSON Patch (RFC 6902) to the projectMetadata object returned by %s.
                    Make sure to have called %s once in the conversation before calling this tool, then build the patch from that documentation and from the projectMetadata object returned by %s.
                    Can update name, descriptions, status, tags, to-do lists, and image settings.
                    Cannot update read-only fields edition metadata, folder path, and custom fields.
                    Use top-level paths such as "/shortDescription".
                """.formatted(
                            "get_project_metadata",
                            "get_project_metadata_patch_documentation",
                            "get_project_metadata");
        }
        @Override public Class<Request> requestClass() { return Request.class; }
        // The framework requires WRITE_CONF before running the tool, and execute checks it again
        // inside its own transaction.
        @Override public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() { return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF); }
        @Override public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // The user's licensed profile must also allow writing project content.
            return List.of((Predicate<LimitsStatusComputer.LicensedProfile>) profile -> profile.mayWriteProjectContent);
        }
        @Override public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            // The same "edit_project" permission group applies whatever the request, which is why
            // a null request is accepted.
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }
        @Override public CobuildTool<Request, Result> buildHandler() { return new CobuildPatchProjectMetadataTool(); }
    };

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        // Translation keys with English fallbacks for the started and completed activity messages.
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.PATCH_PROJECT_METADATA.STARTED", "**Editing** project metadata"),
                result -> translate(context, "COBUILD.ACTIVITY.PATCH_PROJECT_METADATA.COMPLETED", "**Edited** project metadata"));
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // The project key serves both as the owning project and as the id of the PROJECT object,
        // so the project itself is reported as updated.
        return List.of(CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.PROJECT, context.projectKey())));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // The project key is sent only as a hash, not in plain form.
        params.addProperty("projecth", CobuildToolUtils.dkuHashCode(context.projectKey()));
        return new CobuildWt1Event("cobuild-project-metadata-save", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        SerializedProject savedProject;
        List<ProjectFolder> folderPath;
        // The transaction is closed by try-with-resources, and commit is reached only if every
        // step before it succeeds.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            SerializedProject project = projectsService.getMandatory(context.projectKey());
            // Declared outside the try so the Result can be built after the transaction closes; it
            // is also the baseline for the read-only folder path check.
            folderPath = projectFoldersService.getProjectLocation_Uncheck(context.projectKey());
            ProjectMetadata currentMetadata = new ProjectMetadata(project, folderPath);

            // The Jackson ArrayNode is converted to a Gson JsonArray through its string form,
            // because the patch utility takes the Gson type.
            JsonArray patch = JSON.parse(request.patch().toString(), JsonArray.class);
            ProjectMetadata patchedMetadata;
            // Any failure while patching, such as a bad pointer, a failed "test" op or a value
            // that does not fit a field's type, becomes a validation error for the caller.
            try {
                patchedMetadata = JSONPatchUtils.applyJsonPatch(currentMetadata, patch, ProjectMetadata.class);
            } catch (Exception e) {
                throw new CobuildToolValidationException("JSON Patch failed on project metadata", e);
            }

            // Read-only fields are checked before writable ones, so a patch touching both reports
            // the read-only violation first.
            validateReadOnlyFields(currentMetadata, patchedMetadata);

            // If the status list can't be loaded, this stays null and validateWritableFields skips
            // the status check.
            List<String> availableStatuses = null; // No status, work anyway
            try {
                // The IOException is logged and execution goes on, so a settings read failure does
                // not block edits.
                availableStatuses = CobuildGetProjectMetadataPatchDocumentationTool.cleanProjectStatusList(generalSettingsDAO.getUnsafe().projectStatusList);
            } catch (IOException e) {
                logger.error("Failed to retrieve available project statuses", e);
            }

            // To-do lists are compared as a whole. If they are unchanged, they are neither
            // validated nor rewritten by applyTo.
            boolean shouldPatchTodoLists = !Objects.equals(currentMetadata.todoLists, patchedMetadata.todoLists);
            validateWritableFields(currentMetadata, patchedMetadata, availableStatuses, shouldPatchTodoLists);

            // The logged-in user's identifier is passed as the author of the change.
            patchedMetadata.applyTo(project, context.authCtx().getIdentifier(), shouldPatchTodoLists);
            // The save is tagged SUMMARY_ONLY as its project edit subtype.
            savedProject = projectsService.save(project, TaggableObjectChangedEvent.ProjectEditSubtype.SUMMARY_ONLY);
            t.commit("patched project metadata " + context.projectKey());
        }
        return new Result(true, new ProjectMetadata(savedProject, folderPath));
    }

    /**
     * Any difference, including null becoming a value, is rejected. Equality depends on the equals
     * of each field's type.
     */
    private static void validateReadOnlyFields(ProjectMetadata currentMetadata, ProjectMetadata patchedMetadata) {
        if (!Objects.equals(currentMetadata.editionMetadata, patchedMetadata.editionMetadata)) {
            throw new CobuildToolValidationException("Edition metadata is read-only and cannot be patched");
        }
        if (!Objects.equals(currentMetadata.folderPath, patchedMetadata.folderPath)) {
            throw new CobuildToolValidationException("Folder path is read-only and cannot be patched");
        }
        if (!Objects.equals(currentMetadata.customFields, patchedMetadata.customFields)) {
            throw new CobuildToolValidationException("Custom fields are read-only and cannot be patched");
        }
    }

    /**
     * Each check fires only when its field actually changed, so a value already stored in an
     * invalid form does not block unrelated edits. For example, a patch that only replaces
     * "/status" passes even if the stored imagePattern is 0.
     */
    private static void validateWritableFields(ProjectMetadata currentMetadata, ProjectMetadata patchedMetadata, @Nullable List<String> availableStatuses, boolean shouldPatchTodoLists) {
        if (!Objects.equals(currentMetadata.name, patchedMetadata.name)
                && (patchedMetadata.name == null || patchedMetadata.name.isBlank())) {
            throw new CobuildToolValidationException("Project name cannot be null or blank");
        }
        // A null status (clearing it) is allowed, and any status passes when the available list is
        // unknown.
        if (!Objects.equals(currentMetadata.status, patchedMetadata.status)
                && patchedMetadata.status != null
                && availableStatuses != null
                && !availableStatuses.contains(patchedMetadata.status)) {
            throw new CobuildToolValidationException("Project status is not one of available values");
        }
        // The range is inclusive: 1 and 8 pass, 0 and 9 fail, and null clears the value.
        if (!Objects.equals(currentMetadata.imagePattern, patchedMetadata.imagePattern)
                && patchedMetadata.imagePattern != null
                && (patchedMetadata.imagePattern < 1 || patchedMetadata.imagePattern > 8)) {
            throw new CobuildToolValidationException("Image pattern must be between 1 and 8");
        }
        // "#1A2b3C" passes; "#FFF" and "1A2B3C" fail.
        if (!Objects.equals(currentMetadata.imageColor, patchedMetadata.imageColor)
                && patchedMetadata.imageColor != null
                && !HEX_COLOR_PATTERN.matcher(patchedMetadata.imageColor).matches()) {
            throw new CobuildToolValidationException("Image color must be a hex color");
        }
        if (shouldPatchTodoLists) {
            validateTodoLists(currentMetadata.todoLists, patchedMetadata.todoLists);
        }
    }

    /**
     * Checks every to-do list in the patched result, not only those the patch touched. A null list
     * is accepted as is.
     */
    private static void validateTodoLists(List<ProjectMetadataWritable.TodoList> currentTodoLists, List<ProjectMetadataWritable.TodoList> patchedTodoLists) {
        if (patchedTodoLists == null) {
            return;
        }
        // Holds the ids of existing lists seen so far, so the same existing id cannot appear
        // twice; new lists have no id and are not tracked.
        Set<String> processedIds = new HashSet<>();
        for (ProjectMetadataWritable.TodoList todoList : patchedTodoLists) {
            if (todoList == null) {
                throw new CobuildToolValidationException("Individual to-do list cannot be null");
            }
            if (todoList.isNew == null) {
                throw new CobuildToolValidationException("To-do list isNew must be provided");
            }
            // Only existing lists may carry an id.
            if (todoList.isNew && todoList.id != null) {
                throw new CobuildToolValidationException("New to-do list must not provide id");
            }
            if (todoList.title == null || todoList.title.isBlank()) {
                throw new CobuildToolValidationException("To-do list title cannot be null or blank");
            }
            if (!todoList.isNew) {
                // A blank id is rejected, but a null id goes on to the lookup below, which
                // compares with Objects.equals.
                if (todoList.id != null && todoList.id.isBlank()) {
                    throw new CobuildToolValidationException("Existing to-do list id cannot be blank");
                }
                // With no current lists, every list not marked new fails the next check.
                Optional<ProjectMetadataWritable.TodoList> currentTodoList = currentTodoLists == null ? Optional.empty()
                        : currentTodoLists.stream()
                        .filter(current -> Objects.equals(current.id, todoList.id))
                        .findFirst();
                if (currentTodoList.isEmpty()) {
                    throw new CobuildToolValidationException("Existing to-do list id must refer to an existing to-do list");
                }
                // The existence check runs first, so two entries with the same valid existing id
                // fail here on the second one.
                if (!processedIds.add(todoList.id)) {
                    throw new CobuildToolValidationException("To-do list id must be unique");
                }
                // The creation author is required only when the stored list had one; the date
                // check below follows the same rule.
                if (currentTodoList.get().createdBy != null && !currentTodoList.get().createdBy.isBlank()
                        && (todoList.createdBy == null || todoList.createdBy.isBlank())) {
                    throw new CobuildToolValidationException("Existing to-do lists must provide creation author");
                }
                if (currentTodoList.get().createdOn != null && !currentTodoList.get().createdOn.isBlank()
                        && (todoList.createdOn == null || todoList.createdOn.isBlank())) {
                    throw new CobuildToolValidationException("Existing to-do lists must provide creation date");
                }
            }
            // Runs for both new and existing lists. A null date is allowed here, but a non-null
            // one must parse.
            validateIsoTimestamp(todoList.createdOn, "To-do list creation date must be a valid ISO-8601 UTC timestamp");
            if (todoList.items == null) {
                throw new CobuildToolValidationException("To-do list items cannot be null");
            }
            // Items are not matched against stored items; each is checked on its own flags and
            // fields.
            for (ProjectMetadataWritable.TodoListItem item : todoList.items) {
                if (item == null) {
                    throw new CobuildToolValidationException("Individual to-do list item cannot be null");
                }
                if (item.isNew == null) {
                    throw new CobuildToolValidationException("To-do list item isNew must be provided");
                }
                if (item.isDoneChanged == null) {
                    throw new CobuildToolValidationException("To-do list item isDoneChanged must be provided");
                }
                if (item.text == null || item.text.isBlank()) {
                    throw new CobuildToolValidationException("To-do list item text cannot be null or blank");
                }
                // Unlike lists, existing items must always supply both creation date and author,
                // whatever was stored.
                if (!item.isNew) {
                    if (item.createdOn == null || item.createdOn.isBlank()) {
                        throw new CobuildToolValidationException("Existing to-do list items must provide creation date");
                    }
                    if (item.createdBy == null || item.createdBy.isBlank()) {
                        throw new CobuildToolValidationException("Existing to-do list items must provide creation author");
                    }
                }
                validateIsoTimestamp(item.createdOn, "To-do list item creation date must be a valid ISO-8601 UTC timestamp");
                validateIsoTimestamp(item.stateChangedOn, "To-do list item state changed date must be a valid ISO-8601 UTC timestamp");
            }
        }
    }

    /**
     * A null timestamp counts as absent. Parse failures surface as RuntimeException and are
     * rethrown as a validation error carrying the given message.
     */
    private static void validateIsoTimestamp(String timestamp, String errorMessage) {
        if (timestamp == null) {
            return;
        }
        try {
            DKUDateUtils.parseISOUTC(timestamp);
        } catch (RuntimeException e) {
            throw new CobuildToolValidationException(errorMessage, e);
        }
    }

    private static final Logger logger = Logger.getLogger(CobuildPatchProjectMetadataTool.class);
    /**
     * Matches exactly "#" followed by six hex digits in either case, with nothing before or after.
     */
    private static final Pattern HEX_COLOR_PATTERN = Pattern.compile("^#[0-9A-Fa-f]{6}$");
}
