/*
 * Stops every active session of one Jupyter notebook and reports a result for each session.
 * execute first runs the permission, code-permission and lookup checks in a read transaction,
 * then, outside the transaction, fills in the notebook's active sessions and unloads them one by
 * one. Each unload's success flag and message are collected into a StoppedSession, so a session
 * that fails to stop is listed, not fatal. The completed message counts only the sessions whose
 * unload succeeded.
 */
package com.daltetra.dip.server.cobuild.tools.jupyter;

import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildStopJupyterNotebookTool extends CobuildTool<CobuildStopJupyterNotebookTool.Request, CobuildStopJupyterNotebookTool.Result> {

    /**
     * Private, so outside this class the name is available only through META.toolName().
     */
    private static final String TOOL_NAME = "stop_jupyter_notebook";

    public record Request(
        @JsonSchemaDoc("Notebook name in DSS.")
        @NotBlank String notebookName
    ) {
        @NotBlank
        public String notebookName() {
            return notebookName;
        }
    }

    /**
     * stoppedSessions has one entry per active session found, in the order they were iterated, and
     * is empty when the notebook has none.
     */
    public record Result(
        String notebookName,
        List<StoppedSession> stoppedSessions
    ) {}

    /**
     * success and message are copied as-is from the NotebookSessionDeletion returned for that
     * session.
     */
    public record StoppedSession(
        String sessionId,
        boolean success,
        String message
    ) {}

    /**
     * Requires WRITE_CONF and a write-capable profile, and uses the edit_project permission group,
     * the same as the patch tool.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // The text promises all active sessions, which execute covers by unloading every entry
            // in activeSessions.
            return "Stop or unload all active sessions for a Jupyter notebook in the current project.";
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
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.CODE);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildStopJupyterNotebookTool();
        }
    };

    /**
     * The injected services are used only in execute; projectsService performs the
     * write-permission check.
     */
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private JupyterService jupyterService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private ProjectsService projectsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The started message uses the requested name and the completed message uses the name from
        // the Result; both are the same value.
        return createDescriptionLifecycle(
            translate(context, "COBUILD.ACTIVITY.STOP_JUPYTER_NOTEBOOK.STARTED",
                "**Stopping** Jupyter notebook [%s](JUPYTER_NOTEBOOK:%s.%s)".formatted(
                    request.notebookName(), context.projectKey(), request.notebookName()),
                "notebook", request.notebookName(),
                "projectKey", context.projectKey()),
            result -> {
                // Counts only successful unloads, so for example 3 sessions with 1 failure show
                // "sessions stopped: 2".
                long stoppedSessionCount = result.stoppedSessions().stream().filter(StoppedSession::success).count();
                return translate(context, "COBUILD.ACTIVITY.STOP_JUPYTER_NOTEBOOK.COMPLETED",
                    "**Stopped** Jupyter notebook [%s](JUPYTER_NOTEBOOK:%s.%s) (sessions stopped: %d)".formatted(
                        result.notebookName(), context.projectKey(), result.notebookName(), stoppedSessionCount),
                    "notebook", result.notebookName(),
                    "count", stoppedSessionCount,
                    "projectKey", context.projectKey());
        });
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Only a hash of the notebook name is recorded, under the key notebookh.
        params.addProperty("notebookh", CobuildToolUtils.dkuHashCode(request.notebookName()));
        return new CobuildWt1Event("cobuild-jupyter-notebook-stop", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Declared outside the try block so that it stays in scope after the read transaction
        // closes.
        JupyterUtils.JupyterNotebookListEntry notebook;
        try (Transaction ignored = transactionService.beginRead()) {
            // Requires WRITE_CONF plus the web-content check, and fails if the caller may not run
            // code, all before the notebook is looked up.
            projectsService.checkPermAndCanCreateWebContent(
                context.authCtx(),
                context.projectKey(),
                Privileges.ProjectLevelPrivilegeType.WRITE_CONF
            );
            context.authCtx().failIfNoSafeCode("stop a Jupyter notebook");
            // The lookup is the only project read done inside the transaction; the session work
            // that follows runs with no transaction open.
            notebook = jupyterService.getMandatoryUnsafe(context.projectKey(), request.notebookName(), false);
        }

        // Checked after the transaction closes; a null entry is reported as a validation error
        // naming the notebook and the project.
        if (notebook == null) {
            throw new CobuildToolValidationException("Jupyter notebook '" + request.notebookName() + "' not found in project " + context.projectKey());
        }

        // The entry is passed in a one-element list, and activeSessions is read only after this
        // call returns.
        jupyterService.addActiveSessions(context.authCtx(), List.of(notebook), false);

        List<StoppedSession> stoppedSessions = new ArrayList<>();
        // Sessions are unloaded one after another; an unload that reports success=false is
        // recorded and the loop continues, while an unload that throws ends execute.
        for (JupyterUtils.ActiveSession session : notebook.activeSessions) {
            JupyterService.NotebookSessionDeletion deletion = jupyterService.unloadSession(session.sessionId);
            stoppedSessions.add(new StoppedSession(
                session.sessionId,
                deletion.success,
                deletion.message
            ));
        }

        // Returns the requested name with the per-session outcomes, including when no sessions
        // were active.
        return new Result(request.notebookName(), stoppedSessions);
    }
}
