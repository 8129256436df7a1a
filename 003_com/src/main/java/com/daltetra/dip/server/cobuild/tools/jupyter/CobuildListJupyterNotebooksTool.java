/*
 * Lists the Jupyter notebooks of the current project, giving each one's name, code env details
 * from its display kernel spec, and a running or stopped status. execute checks READ_CONF and
 * loads the list inside a read transaction. After closing it, execute calls the service to add
 * active sessions and kernel spec info to the same entries. toListItem then maps each entry to a
 * NotebookListItem. The tool sends no analytics event.
 */
package com.daltetra.dip.server.cobuild.tools.jupyter;

import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.NoInput;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildListJupyterNotebooksTool extends CobuildTool<NoInput, CobuildListJupyterNotebooksTool.Result> {

    private static final String TOOL_NAME = "list_jupyter_notebooks";

    /**
     * count always equals notebooks.size(), since both come from the same list.
     */
    public record Result(List<NotebookListItem> notebooks, int count) {
    }

    /**
     * codeEnv is null when the entry has no display kernel spec, and status is either "stopped" or
     * "running".
     */
    public record NotebookListItem(
            String name,
            CodeEnvRef codeEnv,
            String status) {
    }

    /**
     * Every field is trimmed, and blank values become null, so an empty env name is reported as
     * absent.
     */
    public record CodeEnvRef(
            String envName,
            String containerConf,
            String projectKey,
            String bundleId) {
    }

    public static CobuildToolMeta<NoInput, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "List all Jupyter notebooks in the current project, with their notebook name, resolved code env, and a simple runtime status flag.";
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

        // Puts the tool in the CODE category, like the notebook creation tool.
        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.CODE);
        }

        @Override
        public CobuildTool<NoInput, Result> buildHandler() {
            return new CobuildListJupyterNotebooksTool();
        }
    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private JupyterService jupyterService;

    @Autowired
    private IPermissionsService permissionsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, NoInput request) {
        return createDescriptionLifecycle(
                translate(
                        context,
                        "COBUILD.ACTIVITY.LIST_JUPYTER_NOTEBOOKS.STARTED",
                        "**Listing** Jupyter notebooks"),
                result -> translate(
                        context,
                        "COBUILD.ACTIVITY.LIST_JUPYTER_NOTEBOOKS.COMPLETED",
                        "**Listed** Jupyter notebooks (total: %d)".formatted(result.count()),
                        "count", result.count()));
    }

    /**
     * Listing reports no analytics event.
     */
    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, NoInput request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, NoInput request) throws Exception {
        List<JupyterUtils.JupyterNotebookListEntry> notebooks;
        // The transaction is only opened and closed; its variable is never used in the block.
        try (var ignored = transactionService.beginRead()) {
            // The privilege is checked again here even though META declares READ_CONF, and it runs
            // inside the read transaction.
            permissionsService.checkProjectPrivileges(
                    context.authCtx(),
                    context.projectKey(),
                    Privileges.ProjectLevelPrivilegeType.READ_CONF);
            notebooks = jupyterService.list(context.authCtx(), context.projectKey());
        }

        // Runs after the read transaction has closed; toListItem later reads each entry's
        // activeSessions and displayKernelSpec.
        jupyterService.addActiveSessions(context.authCtx(), notebooks);
        jupyterService.addKernelSpecInfo(context.authCtx(), notebooks);

        // Keeps the order that jupyterService.list returned.
        var listItems = notebooks.stream().map(this::toListItem).toList();
        return new Result(listItems, listItems.size());
    }

    private NotebookListItem toListItem(JupyterUtils.JupyterNotebookListEntry notebook) {
        var displayKernelSpec = notebook.displayKernelSpec;
        // A missing kernel spec gives a null codeEnv rather than an object of nulls. A blank field
        // becomes null, so " py39 " gives "py39" and " " gives null.
        var codeEnv = displayKernelSpec == null
                ? null
                : new CodeEnvRef(
                        StringUtils.trimToNull(displayKernelSpec.envName),
                        StringUtils.trimToNull(displayKernelSpec.containerConf),
                        StringUtils.trimToNull(displayKernelSpec.projectKey),
                        StringUtils.trimToNull(displayKernelSpec.bundleId));
        // A null or empty session list means "stopped"; one or more sessions means "running",
        // whatever their state.
        var status = notebook.activeSessions == null || notebook.activeSessions.isEmpty()
                ? "stopped"
                : "running";
        return new NotebookListItem(
                notebook.name,
                codeEnv,
                status);
    }
}
