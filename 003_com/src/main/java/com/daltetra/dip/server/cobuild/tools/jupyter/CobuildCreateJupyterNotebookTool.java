/*
 * Creates a Jupyter notebook in the current project, either from a supplied ipynb JSON object or
 * from a blank template, and always sets the kernel name to python3. execute validates the name,
 * builds the notebook and stamps cobuild tags into its metadata. Then, inside a write transaction
 * opened as the logged-in user, it checks WRITE_CONF with web-content creation and safe-code
 * rights, installs the notebook and commits. META limits the tool to the CODE category and the
 * edit_project permission group, and offers it only to users allowed safe code. The lifecycle
 * messages, getUpdatedObjects and the analytics event all identify the notebook by the requested
 * name.
 */
package com.daltetra.dip.server.cobuild.tools.jupyter;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildCreateJupyterNotebookTool
        extends CobuildTool<CobuildCreateJupyterNotebookTool.Request, CobuildCreateJupyterNotebookTool.Result> {

    private static final String TOOL_NAME = "create_jupyter_notebook";
    /**
     * Used both to build a blank notebook and to overwrite the kernel of a supplied one.
     */
    private static final String KERNEL_NAME = "python3";

    /**
     * ipynb has no constraint, so it may be null, and null means a blank notebook is created.
     */
    public record Request(@JsonSchemaDoc("Notebook name in DSS. Can't contain `#.*/\\%:`.") @NotBlank String notebookName,
            @JsonSchemaDoc("Optional full notebook ipynb JSON object. If omitted, the tool creates a blank Python notebook.") ObjectNode ipynb) {
        public @NotBlank String notebookName() {
            return notebookName;
        }
    }

    public record Result(boolean success, String notebookName) {
    }

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Create a new Jupyter notebook in the current project. If ipynb is omitted, a blank Python notebook is created. "
                    + "The kernel name is always forced to python3.";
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
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.CODE);
        }

        // Offered only to users allowed safe code; execute checks this again inside the
        // transaction with failIfNoSafeCode.
        @Override
        public boolean isAvailable(DSSAuthCtx authCtx) {
            return authCtx.isSafeCodeAllowed();
        }

        // Ignores the request, which may be null, and always returns the edit_project group.
        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildCreateJupyterNotebookTool();
        }
    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private JupyterService jupyterService;

    @Autowired
    private ProjectsService projectsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // Gives a starting message with the requested name and a completion message built from the
        // Result, which also passes the project key.
        return createDescriptionLifecycle(
                translate(
                        context,
                        "COBUILD.ACTIVITY.CREATE_JUPYTER_NOTEBOOK.STARTED",
                        "**Creating** Jupyter notebook %s".formatted(request.notebookName()),
                        "notebook", request.notebookName()),
                result -> translate(
                        context,
                        "COBUILD.ACTIVITY.CREATE_JUPYTER_NOTEBOOK.COMPLETED",
                        "**Created** Jupyter notebook %s".formatted(result.notebookName()),
                        "notebook", result.notebookName(),
                        "projectKey", context.projectKey()));
    }

    /**
     * Reports the created notebook as a JUPYTER_NOTEBOOK reference in the context's project, keyed
     * by the name in the result.
     */
    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        return List.of(CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(
                context.projectKey(),
                ITaggingService.TaggableType.JUPYTER_NOTEBOOK,
                result.notebookName())));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // Only a hash of the notebook name is sent, under the key notebookh, never the name
        // itself.
        var params = new JsonObject();
        params.addProperty("notebookh", CobuildToolUtils.dkuHashCode(result.notebookName()));
        return new CobuildWt1Event("cobuild-jupyter-notebook-create", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The name is checked before anything is built or written; an IllegalArgumentException
        // becomes a validation exception that keeps its message and cause.
        try {
            jupyterService.checkNotebookNameForForbiddenChars(request.notebookName());
        } catch (IllegalArgumentException e) {
            throw new CobuildToolValidationException(e.getMessage(), e);
        }

        // The supplied Jackson tree is turned back into JSON text with toString and parsed into
        // the helper's notebook model.
        var notebook = request.ipynb() == null
                ? JupyterCobuildToolsHelper.createBlankNotebook(KERNEL_NAME)
                : JupyterCobuildToolsHelper.parseNotebook(request.ipynb().toString());
        // The kernel is forced even on a supplied notebook, so ipynb cannot pick another kernel.
        JupyterCobuildToolsHelper.withForcedKernelName(notebook, KERNEL_NAME);
        // A parsed notebook may have no metadata, so an empty object is created before the tags
        // are added.
        if (notebook.metadata == null) {
            notebook.metadata = new JsonObject();
        }
        // The tags record the current time in milliseconds and the conversation and run ids from
        // the context.
        notebook.metadata.add("cobuildTags", JSON.toJsonElement(
                new TaggableObjectsService.CobuildTags(
                        true,
                        System.currentTimeMillis(),
                        context.conversationId(),
                        context.runId(),
                        0L
                )));

        // try-with-resources closes the transaction on every path; commit is reached only if every
        // check and the install succeed.
        try (var transaction = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            // Permission checks run inside the transaction, just before the write they guard.
            projectsService.checkPermAndCanCreateWebContent(
                    context.authCtx(),
                    context.projectKey(),
                    Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            context.authCtx().failIfNoSafeCode("create a Jupyter notebook");
            jupyterService.installNotebookFromFile(
                    context.authCtx(),
                    context.projectKey(),
                    request.notebookName(),
                    null,
                    notebook);
            transaction.commit("created Jupyter notebook %s".formatted(request.notebookName()));
        }

        // success is true whenever this line is reached, since every failure above throws instead
        // of returning.
        return new Result(true, request.notebookName());
    }
}
