/*
 * Serves a no-input tool that returns the current project's metadata. META gives the tool's
 * description and requires READ_CONF and a profile that may read project content. While the tool
 * runs, a transient lifecycle activity shows a translated "Reading" label, and afterwards an
 * analytics event carries only a hash of the project key. execute checks READ_CONF and then loads
 * the project and its folder location inside one read transaction. ProjectMetadata is assembled
 * from both after the transaction closes.
 */
package com.daltetra.dip.server.cobuild.tools.projects;

import com.daltetra.dip.coremodel.ProjectFolder;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.ProjectMetadata;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.NoInput;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetProjectMetadataTool extends CobuildTool<NoInput, CobuildGetProjectMetadataTool.Result> {

    public record Result(@JsonValue ProjectMetadata projectMetadata) {}

    public static final String TOOL_NAME = "get_project_metadata";

    public static CobuildToolMeta<NoInput, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // The single %s is replaced by patch_project_metadata.
            return """
                    Return the current project's metadata as JSON, including name, descriptions, status, tags, custom fields, to-do lists, and image settings.
                    The short description is a concise one-line summary shown in project lists.
                    Edition metadata, folder path, and custom fields are read only.
                    Use this tool before %s when you need the current structure before patching.
                """
                .formatted("patch_project_metadata");
        }

        @Override
        public Class<NoInput> requestClass() {
            return NoInput.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public CobuildTool<NoInput, Result> buildHandler() {
            // A new handler is built for each call, so no state is kept between calls.
            return new CobuildGetProjectMetadataTool();
        }
    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private ProjectFoldersService projectFoldersService;

    @Autowired
    private IPermissionsService permissionsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, NoInput noInput) throws Exception {
        // The activity label is looked up by message key, and the markdown string is passed
        // alongside that key.
        return createTransientLifecycle(translate(context, "COBUILD.ACTIVITY.GET_PROJECT_METADATA.STARTED", "**Reading** project metadata"));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, NoInput request, Result result) {
        JsonObject params = new JsonObject();
        // The event carries the project key only as its dkuHashCode value, under the property name
        // projecth.
        params.addProperty("projecth", CobuildToolUtils.dkuHashCode(context.projectKey()));
        return new CobuildWt1Event("cobuild-project-metadata-read", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, NoInput request) throws Exception {
        // These are declared final outside the try block so that they stay usable once the
        // transaction has closed.
        final SerializedProject project;
        final List<ProjectFolder> folderPath;
        try (Transaction ignored = transactionService.beginRead()) {
            // The privilege check runs inside the same read transaction and before either read.
            permissionsService.checkProjectPrivileges(
                    context.authCtx(),
                    context.projectKey(),
                    Privileges.ProjectLevelPrivilegeType.READ_CONF);
            project = projectsService.getMandatory(context.projectKey());
            // The folder path is read for the same project key, within the same transaction as the
            // project.
            folderPath = projectFoldersService.getProjectLocation_Uncheck(context.projectKey());
        }
        // Both inputs were loaded inside the transaction above, so this construction needs no
        // transaction of its own.
        return new Result(new ProjectMetadata(project, folderPath));
    }
}
