/*
 * Lists the managed folders visible from the current project, for display by a tool. `execute`
 * works inside a read transaction and picks one of two sources by privilege. With READ_CONF it
 * takes every folder owned by the project and appends folders shared to it. Without READ_CONF it
 * enforces READ_DASHBOARDS and keeps only the folders the accessible-objects service returns in
 * READ mode. Each folder then becomes a `ManagedFolderItem` with a smart name relative to the
 * current project. The lifecycle message shows the project's name, falling back to its key.
 */
package com.daltetra.dip.server.cobuild.tools.managedfolders;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.NoInput;
import com.daltetra.dip.server.services.AccessibleObjectsService;
import com.daltetra.dip.server.services.IExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildListManagedFoldersTool extends CobuildTool<NoInput, CobuildListManagedFoldersTool.Result> {

    private static final String TOOL_NAME = "list_managed_folders";

    @Autowired private TransactionService transactionService;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private IExposedObjectsService exposedObjectsService;
    @Autowired private AccessibleObjectsService accessibleObjectsService;
    @Autowired private ProjectsDAO projectsDAO;

    /**
     * `connectionType` is filled from the folder's `type`, and `connectionName` from its params'
     * connection, which is null when params are absent.
     */
    public record ManagedFolderItem(
            String smartId,
            String name,
            @Nullable String connectionType,
            @Nullable String connectionName,
            @Nullable String shortDesc
    ) {
    }

    /**
     * `count` always equals the size of `managedFolders`.
     */
    public record Result(List<ManagedFolderItem> managedFolders, int count) {
    }

    public static CobuildToolMeta<NoInput, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "List all managed folders in the current project, with their id, name, type, connection name, and short description when available. Includes managed folders shared to the current project.";
        }

        @Override
        public Class<NoInput> requestClass() {
            return NoInput.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // META asks only for READ_DASHBOARDS; READ_CONF is tested inside `execute` to unlock
            // the wider listing.
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public CobuildTool<NoInput, Result> buildHandler() {
            return new CobuildListManagedFoldersTool();
        }
    };

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, NoInput request) throws Exception {
        // The project key is shown unless the project is found and has a non-blank name; for
        // example, a project with a blank name still appears by its key.
        String displayedName = context.projectKey();
        try (Transaction ignored = transactionService.beginRead()) {
            SerializedProject project = projectsDAO.getOrNullUnsafe(context.projectKey());
            if (project != null && StringUtils.isNotBlank(project.name)) {
                displayedName = project.name;
            }
        }
        return createTransientLifecycle(
                translate(context, "COBUILD.ACTIVITY.LIST_MANAGED_FOLDERS.STARTED",
                        "**Analyzing** your managed folders from project %s".formatted(displayedName),
                        "name", displayedName)
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, NoInput request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, NoInput request) throws Exception {
        List<ManagedFolder> folders;
        try (Transaction ignored = transactionService.beginRead()) {
            // Holders of READ_CONF see all folders of the project plus shared ones; others see
            // only the folders they are authorized to read.
            if (permissionsService.hasProjectPrivilege(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                folders = managedFolderDAO.listUnsafe(context.projectKey());
                exposedObjectsService.getAllObjectsSharedToProjectStream(context.projectKey())
                        .filter(ref -> ref.type == ITaggingService.TaggableType.MANAGED_FOLDER)
                        .map(ref -> (ManagedFolder) managedFolderDAO.getOrNullUnsafeNoFail(ref.getLoc()))
                        .filter(Objects::nonNull)
                        .forEach(folders::add);
            } else {
                // Users without READ_CONF must pass this READ_DASHBOARDS check before anything is
                // listed.
                permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
                folders = accessibleObjectsService.listAccessibleObjectsUnsafe(
                        context.authCtx(),
                        context.projectKey(),
                        ITaggingService.TaggableType.MANAGED_FOLDER,
                        SerializedProject.ReaderAuthorization.Mode.READ
                ).stream().filter(Objects::nonNull).map(obj -> obj.object).filter(ManagedFolder.class::isInstance).map(ManagedFolder.class::cast).toList();
            }
        }

        // Smart names are computed relative to the current project key, so owned and shared
        // folders are named from the same project's point of view.
        List<ManagedFolderItem> items = folders.stream()
                .map(folder -> new ManagedFolderItem(
                        folder.getSmartName(context.projectKey()),
                        folder.name,
                        folder.type,
                        folder.params == null ? null : folder.params.connection,
                        folder.shortDesc))
                .toList();
        return new Result(items, items.size());
    }
}
