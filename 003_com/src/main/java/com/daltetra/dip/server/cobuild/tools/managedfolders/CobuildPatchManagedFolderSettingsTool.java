/*
 * Applies a partial update to one managed folder of the current project: its filesystem connection
 * and path, its long and short descriptions, and its tag list. execute first loads the folder in a
 * read transaction after checking write-configuration privilege. applyPatch then changes the
 * object in memory, and only after that does a write transaction save and commit it. Any
 * validation failure while loading or patching is thrown before the write transaction opens, so
 * nothing is saved in that case. getUpdatedObjects reports the requested folder id back as an
 * updated taggable object.
 */
package com.daltetra.dip.server.cobuild.tools.managedfolders;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildPatchManagedFolderSettingsTool extends CobuildTool<CobuildPatchManagedFolderSettingsTool.Request,
                                                                       CobuildPatchManagedFolderSettingsTool.Result> {
    public static final String TOOL_NAME = "patch_managed_folder_settings";

    /**
     * Static descriptor that advertises the tool. It requires WRITE_CONF on the project, a
     * licensed profile allowed to write project content, and the "edit_project" permission group
     * regardless of the request. Each call to buildHandler returns a new tool instance.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Update the connection, storage location, descriptions and tags of a managed folder.";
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
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request req) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildPatchManagedFolderSettingsTool();
        }
    };

    /**
     * Every field except id is optional: null means leave the value unchanged, while an empty
     * string or empty set clears it. Ids containing a dot are rejected by the pattern.
     */
    public record Request(
        @JsonSchemaDoc("ID of the managed folder to update in the current project.")
        @NotBlank
        @Pattern(regexp = "^[^.]*$", message = "Cannot update a managed folder from another project")
        String id,
        @JsonSchemaDoc("Connection used to store the managed folder. When changed, storage settings are reinitialized according to the new connection default, possibly including the path in connection. If pathInConnection is also provided, it will be applied on those reinitialized settings and therefore correctly taken into account. Omit to leave unchanged.")
        @Nullable String connection,
        @JsonSchemaDoc("Path within the connection where the managed folder is stored. Omit to leave unchanged.")
        @Nullable String pathInConnection,
        @JsonSchemaDoc("Updated long description. Omit to leave unchanged. Use an empty string to clear it.")
        @Nullable String description,
        @JsonSchemaDoc("Updated short description. Omit to leave unchanged. Use an empty string to clear it.")
        @Nullable String shortDesc,
        @JsonSchemaDoc("Complete replacement tag list. Omit to preserve existing tags. Use an empty array to clear tags.")
        @Nullable Set<String> tags) {
        /**
         * Cross-field check run by bean validation: a request with only an id and every other
         * field null fails with the message below. JsonIgnore keeps this getter out of the JSON
         * form of the request.
         */
        @JsonIgnore
        @AssertTrue(message = "At least one managed folder setting update must be provided.")
        public boolean isUpdateProvided() {
            return connection != null || pathInConnection != null || description != null || shortDesc != null || tags != null;
        }
    }

    /**
     * success is true on every return from execute, and managedFolder echoes the requested id
     * rather than anything read back from storage.
     */
    public record Result(boolean success, String managedFolder) {}

    @Autowired private TransactionService transactionService;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private ManagedFoldersService managedFoldersService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private CobuildManagedFolderToolUtils managedFolderToolUtils;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(
            ToolExecutionContext context, Request request) {
        // Both the start and completion messages embed this link, which is built from the
        // requested id; the completion message ignores the result.
        String folderMarkdownLink = managedFolderToolUtils.getManagedFolderMarkdownLinkForLifeCycle(context, request.id());
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.PATCH_MANAGED_FOLDER.STARTED",
                          "**Changing** settings for managed folder %s".formatted(folderMarkdownLink),
                          "folderMarkdownLink", folderMarkdownLink),
                result -> translate(context, "COBUILD.ACTIVITY.PATCH_MANAGED_FOLDER.COMPLETED",
                          "**Changed** settings for managed folder %s".formatted(folderMarkdownLink),
                          "folderMarkdownLink", folderMarkdownLink));
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        ManagedFolder managedFolder = loadManagedFolder(context, request.id());
        applyPatch(context, managedFolder, request);

        // The folder was loaded and modified outside this transaction, so this commit persists the
        // whole patched object at once, with a message naming the folder id.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            managedFoldersService.save(managedFolder, false, false);
            t.commit("Patched settings for managed folder %s".formatted(managedFolder.id));
        }

        return new Result(true, request.id());
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(
            ToolExecutionContext context, Result result) {
        // Identifies the folder by the id carried in the result, inside the context's project.
        return List.of(CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(
            context.projectKey(), ITaggingService.TaggableType.MANAGED_FOLDER, result.managedFolder())));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    private ManagedFolder loadManagedFolder(ToolExecutionContext context, String managedFolderId) throws Exception {
        ManagedFolder managedFolder;
        try (Transaction ignored = transactionService.beginRead()) {
            // The write privilege is checked inside the read transaction before the lookup, so a
            // caller without it gets the permission failure instead of a lookup result.
            permissionsService.checkProjectPrivileges(
                context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            managedFolder = managedFolderDAO.getOrNullUnsafe(context.projectKey(), managedFolderId);
        }
        // The DAO signals an unknown id with null, which becomes a validation error only after the
        // read transaction has closed.
        if (managedFolder == null) {
            throw new CobuildToolValidationException("Managed folder '" + managedFolderId + "' not found in project " + context.projectKey());
        }
        return managedFolder;
    }

    private void applyPatch(ToolExecutionContext context, ManagedFolder managedFolder, Request request) throws Exception {
        // Storage settings are only touched when a connection or a path is supplied; in that case
        // a folder with no params cannot be patched and is rejected.
        if (request.connection() == null && request.pathInConnection() == null) {
            // skip connection storage setting update
        } else if (managedFolder.getParams() == null) {
            throw new CobuildToolValidationException("Managed folder has no filesystem connection settings to update.");
        } else {
            if (request.connection() != null) {
                // The name is written into params before the checks below. If a check throws,
                // execute never reaches its save, so the change is never persisted.
                managedFolder.getParams().connection = request.connection();
                DSSConnection connection = connectionsDAO.getConnectionUnsafeUnexpanded(
                    context.authCtx(), request.connection());
                // An unknown name and a connection the caller may not freely use both produce this
                // same message.
                if (connection == null || !connection.isFreelyUsableBy(context.authCtx())) {
                    throw new CobuildToolValidationException("Connection '" + request.connection() + "' is not available.");
                }
                if (!connection.isFS()) {
                    throw new CobuildToolValidationException("Managed folders must use a filesystem-capable connection");
                }
                // The folder type follows the new connection's main managed dataset type. The
                // handler meta for that type then refills params from the connection, which can
                // reset the stored path.
                managedFolder.type = connection.getMainManagedDatasetType();
                DatasetHandlerFactory.getMeta(managedFolder.getType()).fillManagedFolderParams(
                    managedFolder, connection, true);
            }
            // The path is applied after the connection refill so that an explicit path overrides
            // any default the new connection set. For example, changing the connection and giving
            // "data/in" ends with path "data/in".
            if (request.pathInConnection() != null) {
                managedFolder.getParams().path = request.pathInConnection();
            }
        }

        if (request.description() != null) {
            managedFolder.description = request.description();
        }
        if (request.shortDesc() != null) {
            managedFolder.shortDesc = request.shortDesc();
        }
        if (request.tags() != null) {
            // The tags are replaced wholesale. The request holds a set, so the new list has no
            // duplicates and follows the set's iteration order.
            managedFolder.tags = new ArrayList<>(request.tags());
        }
    }
}
