/*
 * Returns a project's Jupyter notebook, passed through stripOutputs, as the tool result. execute
 * opens a read transaction, checks READ_CONF on the current project, loads the notebook, turns a
 * missing notebook into a validation error and wraps the stripped notebook in Result. Result
 * serializes as the bare notebook JSON, and the patch tool's paths are written against this same
 * structure.
 */
package com.daltetra.dip.server.cobuild.tools.jupyter;

import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildReadJupyterNotebookTool extends CobuildTool<CobuildReadJupyterNotebookTool.Request, CobuildReadJupyterNotebookTool.Result> {

    /**
     * Public, unlike the patch and stop tool names, so other code can refer to this tool by name.
     */
    public static final String TOOL_NAME = "read_jupyter_notebook";

    /**
     * The schema text points callers to list_jupyter_notebooks, which supplies valid names.
     */
    public record Request(
        @JsonSchemaDoc("Notebook name in DSS. Use list_jupyter_notebooks first to discover valid notebook names.")
        @NotBlank String notebookName
    ) {
        @NotBlank
        public String notebookName() {
            return notebookName;
        }
    }

    public record Result(
        JupyterUtils.NotebookSafeForWritingNew value
    ) {
        @JsonValue
        public JupyterUtils.NotebookSafeForWritingNew value() {
            return value;
        }
    }

    /**
     * Requires READ_CONF and a profile that may read project content, and places the tool in the
     * CODE category.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Return the full Jupyter notebook ipynb JSON for a notebook in the current project. " +
                   "The notebook is always returned without outputs. " +
                   "Use list_jupyter_notebooks first to discover notebook names.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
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
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.CODE);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildReadJupyterNotebookTool();
        }
    };

    /**
     * The injected services are used only within execute's read transaction.
     */
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private JupyterService jupyterService;

    @Autowired
    private IPermissionsService permissionsService;

    /**
     * The completed message includes the number of cells in the returned notebook, and the same
     * number is passed as the count translation parameter.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createDescriptionLifecycle(
            translate(context, "COBUILD.ACTIVITY.READ_JUPYTER_NOTEBOOK.STARTED",
                "**Reading** Jupyter notebook [%s](JUPYTER_NOTEBOOK:%s.%s)".formatted(
                    request.notebookName(), context.projectKey(), request.notebookName()),
                "notebook", request.notebookName(),
                "projectKey", context.projectKey()),
            result -> translate(context, "COBUILD.ACTIVITY.READ_JUPYTER_NOTEBOOK.COMPLETED",
                "**Read** Jupyter notebook [%s](JUPYTER_NOTEBOOK:%s.%s) (cells: %d)".formatted(
                    request.notebookName(), context.projectKey(), request.notebookName(),
                    result.value().cells.size()),
                "notebook", request.notebookName(),
                "projectKey", context.projectKey(),
                "count", result.value().cells.size()));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Only a hash of the requested notebook name is sent, under the key notebookh.
        params.addProperty("notebookh", CobuildToolUtils.dkuHashCode(request.notebookName()));
        return new CobuildWt1Event("cobuild-jupyter-notebook-read", params);
    }

    /**
     * The privilege check, the load and the strip all run inside one read transaction, which
     * try-with-resources closes on return or on an exception.
     */
    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(
                context.authCtx(),
                context.projectKey(),
                Privileges.ProjectLevelPrivilegeType.READ_CONF
            );
            // The final false argument matches what the patch tool passes, so both tools load the
            // notebook the same way.
            JupyterUtils.NotebookSafeForWritingNew notebook = jupyterService.loadNotebook(
                context.authCtx(),
                context.projectKey(),
                request.notebookName(),
                false
            );

            // A missing notebook becomes a validation error naming both the notebook and the
            // project, not an empty result.
            if (notebook == null) {
                throw new CobuildToolValidationException("Jupyter notebook '" + request.notebookName() + "' not found in project " + context.projectKey());
            }

            // The stripped notebook is the value the caller receives and that later patches are
            // written against.
            return new Result(JupyterCobuildToolsHelper.stripOutputs(notebook));
        }
    }
}
