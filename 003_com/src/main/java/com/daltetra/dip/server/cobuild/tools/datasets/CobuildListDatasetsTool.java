/*
 * Lists the names of datasets available in the current project, with the listing chosen by the
 * caller's privileges. With READ_CONF, listDatasetNames takes the project's own datasets and
 * appends every dataset shared into the project, naming each by its smart name relative to the
 * current project. Without it, the method checks READ_DASHBOARDS and returns the smart ids of
 * datasets the user may read. Both branches run inside one read transaction. The lifecycle shows a
 * single start message built from the project's display name, and the tool emits no tracking
 * event.
 */
package com.daltetra.dip.server.cobuild.tools.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.NoInput;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.AccessibleObjectsService;
import com.daltetra.dip.server.services.IExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildListDatasetsTool extends CobuildTool<NoInput, CobuildListDatasetsTool.Result> {

    /**
     * Public, unlike the other dataset tools' names, so other code can refer to this tool by name.
     */
    public static final String TOOL_NAME = "list_datasets";

    @Autowired private TransactionService transactionService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private IExposedObjectsService exposedObjectsService;
    @Autowired private AccessibleObjectsService accessibleObjectsService;
    @Autowired private ProjectsDAO projectsDAO;

    /**
     * count is always the size of datasets, as set in execute.
     */
    public record Result(
            List<String> datasets,
            int count
    ) {}

    public static CobuildToolMeta<NoInput, Result> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "List all dataset names in the current project.";
        }

        @Override
        public Class<NoInput> requestClass() {
            return NoInput.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // The lowest privilege that allows a listing; READ_CONF, checked later, widens what is
            // returned.
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(
                    (profile) -> (profile.mayReadProjectContent)
            );
        }

        @Override
        public CobuildTool<NoInput, Result> buildHandler() {
            return new CobuildListDatasetsTool();
        }
    };

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext ctx, NoInput input) throws Exception {
        // Falls back to the project key when the project is not found or its name is blank.
        String projectDisplayedName = ctx.projectKey();
        try (var ignored = transactionService.beginRead()) {
            var project = projectsDAO.getOrNullUnsafe(ctx.projectKey());
            if (project != null && StringUtils.isNotBlank(project.name)) {
                projectDisplayedName = project.name;
            }
        }
        // Transient lifecycle: only a start message is given, with no completion text built from
        // the Result.
        return createTransientLifecycle(
                translate(ctx, "COBUILD.ACTIVITY.LIST_DATASETS.STARTED", "**Analyzing** your datasets from project %s".formatted(projectDisplayedName),
                        "name", projectDisplayedName));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext ctx, NoInput request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext ctx, NoInput request) throws Exception {
        List<String> names = listDatasetNames(ctx);
        return new Result(names, names.size());
    }

    private List<String> listDatasetNames(ToolExecutionContext ctx) throws Exception {
        List<String> names;

        try (var t = transactionService.beginRead()) {
            // This branch decides between the full listing and the restricted listing of readable
            // datasets.
            if (permissionsService.hasProjectPrivilege(ctx.authCtx(), ctx.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                // Shared datasets are appended to this list below, so it ends up holding both
                // local and shared datasets.
                var datasets = datasetAccessService.listUnsafe(ctx.projectKey());
                // Only DATASET refs are kept, and refs whose location no longer loads (null from
                // getOrNullUnsafeNoFail) are dropped before conversion.
                exposedObjectsService.getAllObjectsSharedToProjectStream(ctx.projectKey())
                        .filter(ref -> ref.type == ITaggingService.TaggableType.DATASET)
                        .map(ref -> (SerializedDataset) datasetsDAO.getOrNullUnsafeNoFail(ref.getLoc()))
                        .filter(Objects::nonNull)
                        .map(Dataset::fromSerialized)
                        .forEach(datasets::add);
                // Each name is resolved relative to the current project key, so local and shared
                // datasets are named from the same viewpoint.
                names = datasets.stream()
                        .map(ds -> ds.getSmartName(ctx.projectKey()))
                        .toList();
            } else {
                // Explicit READ_DASHBOARDS check before the restricted listing, on the path taken
                // without READ_CONF.
                permissionsService.checkProjectPrivileges(ctx.authCtx(), ctx.projectKey(),
                        new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS});
                // Lists datasets the user may open in READ mode, drops null entries and keeps each
                // smartId as the name.
                names = accessibleObjectsService.listAccessibleObjectsUnsafe(
                        ctx.authCtx(), ctx.projectKey(), ITaggingService.TaggableType.DATASET, SerializedProject.ReaderAuthorization.Mode.READ
                ).stream().filter(Objects::nonNull).map(o -> o.smartId).toList();
            }
            return names;
        }
    }
}
