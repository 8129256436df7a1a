/*
 * Applies an RFC 6902 JSON Patch to a Jupyter notebook in the current project and saves the
 * patched notebook. execute runs three steps in a fixed order: loadNotebook checks WRITE_CONF in a
 * read transaction and returns the notebook after stripOutputs, applyPatch converts it to a JSON
 * tree, applies the patch and parses the tree back, and saveNotebook rechecks permissions, stamps
 * the cobuildTags metadata and writes in a write transaction. The patch is applied to the same
 * stripOutputs form of the notebook that read_jupyter_notebook returns. A patch that cannot be
 * applied throws before any write is attempted.
 */
package com.daltetra.dip.server.cobuild.tools.jupyter;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JSONPatchUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.validation.JsonArrayNode;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildPatchJupyterNotebookTool extends CobuildTool<CobuildPatchJupyterNotebookTool.Request, CobuildPatchJupyterNotebookTool.Result> {

    /**
     * Private here, whereas the read tool exposes its name publicly; it is returned by
     * META.toolName().
     */
    private static final String TOOL_NAME = "patch_jupyter_notebook";

    /**
     * The patch arrives as a Jackson ArrayNode, but the patching code works on Gson trees, so
     * execute converts it first.
     */
    public record Request(
        @JsonSchemaDoc("Notebook name in DSS. Use read_jupyter_notebook first to inspect the stripped notebook structure before patching.")
        @NotBlank String notebookName,
        @JsonSchemaDoc("RFC 6902 JSON Patch array. Each element has 'op' (add/remove/replace/move/copy/test), 'path' (JSON Pointer, e.g. '/name'), and optionally 'value' or 'from'.")
        @NotNull @JsonArrayNode ArrayNode patch
    ) {
        /**
         * The accessors are redeclared so that the validation annotations also sit on the accessor
         * methods, not only on the components.
         */
        @NotBlank
        public String notebookName() {
            return notebookName;
        }

        @NotNull
        public ArrayNode patch() {
            return patch;
        }
    }

    /**
     * success is true on every Result that is actually returned, because each failure path throws
     * instead.
     */
    public record Result(
        boolean success,
        String notebookName
    ) {}

    /**
     * Static descriptor that declares the tool's name, schema class, privilege and profile
     * requirements, and categories, and creates a new handler instance on each buildHandler call.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Apply a JSON Patch (RFC 6902) to a Jupyter notebook ipynb. " +
                   "Use read_jupyter_notebook first to inspect the current stripped notebook structure before patching. " +
                   "After editing the notebook, call navigate_to_page again with pageType 'jupyter_notebook' to force the notebook page to reload.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        // Matches the WRITE_CONF checks that loadNotebook and saveNotebook repeat at run time.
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

        // The tool is offered only when the caller's auth context allows code, which matches the
        // failIfNoSafeCode check done before saving.
        @Override
        public boolean isAvailable(DSSAuthCtx authCtx) throws Exception {
            return authCtx.isSafeCodeAllowed();
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildPatchJupyterNotebookTool();
        }
    };

    /**
     * The injected services are used only inside execute's helpers; each project access goes
     * through an explicit transaction opened there.
     */
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private JupyterService jupyterService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private ProjectsService projectsService;

    /**
     * Both messages render a link whose target has the form
     * JUPYTER_NOTEBOOK:<projectKey>.<notebookName>; the completed message takes the name from the
     * Result, which equals the requested name.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createDescriptionLifecycle(
            translate(context, "COBUILD.ACTIVITY.PATCH_JUPYTER_NOTEBOOK.STARTED",
                "**Patching** Jupyter notebook [%s](JUPYTER_NOTEBOOK:%s.%s)".formatted(
                    request.notebookName(), context.projectKey(), request.notebookName()),
                "notebook", request.notebookName(),
                "projectKey", context.projectKey()),
            result -> translate(context, "COBUILD.ACTIVITY.PATCH_JUPYTER_NOTEBOOK.COMPLETED",
                "**Patched** Jupyter notebook [%s](JUPYTER_NOTEBOOK:%s.%s)".formatted(
                    result.notebookName(), context.projectKey(), result.notebookName()),
                "notebook", result.notebookName(),
                "projectKey", context.projectKey()));
    }

    /**
     * Reports the notebook as an updated taggable object so that callers can refresh or retag it
     * after the save.
     */
    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        return List.of(CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(
            context.projectKey(),
            ITaggingService.TaggableType.JUPYTER_NOTEBOOK,
            result.notebookName()
        )));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Only a hash of the notebook name goes into the event, under the key notebookh, never the
        // name itself.
        params.addProperty("notebookh", CobuildToolUtils.dkuHashCode(result.notebookName()));
        return new CobuildWt1Event("cobuild-jupyter-notebook-save", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        JupyterUtils.NotebookSafeForWritingNew currentNotebook = loadNotebook(context, request.notebookName());
        // Round-trips through a string to move from Jackson's ArrayNode to Gson's JsonArray, which
        // is the type JSONPatchUtils expects.
        JsonArray patch = JSON.parse(request.patch().toString(), JsonArray.class);
        JupyterUtils.NotebookSafeForWritingNew patchedNotebook = applyPatch(currentNotebook, patch);
        // Saving happens in its own write transaction, separate from the read transaction used for
        // loading, so the permission checks run again there.
        saveNotebook(context, request.notebookName(), patchedNotebook);
        return new Result(true, request.notebookName());
    }

    /**
     * Returns the stored notebook after stripOutputs; a missing notebook (null from loadNotebook)
     * becomes a validation error naming both the notebook and the project.
     */
    private JupyterUtils.NotebookSafeForWritingNew loadNotebook(ToolExecutionContext context, String notebookName) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            // The privilege check runs inside the read transaction, before the notebook content is
            // read.
            permissionsService.checkProjectPrivileges(
                context.authCtx(),
                context.projectKey(),
                Privileges.ProjectLevelPrivilegeType.WRITE_CONF
            );

            JupyterUtils.NotebookSafeForWritingNew notebook = jupyterService.loadNotebook(
                context.authCtx(),
                context.projectKey(),
                notebookName,
                false
            );
            if (notebook == null) {
                throw new CobuildToolValidationException("Jupyter notebook '" + notebookName + "' not found in project " + context.projectKey());
            }
            // Stripping here means the patch paths address the same structure that
            // read_jupyter_notebook shows to the caller.
            return JupyterCobuildToolsHelper.stripOutputs(notebook);
        }
    }

    /**
     * Converts the notebook to a Gson tree, applies the patch, then parses the result back into a
     * notebook object and strips it again.
     */
    private JupyterUtils.NotebookSafeForWritingNew applyPatch(JupyterUtils.NotebookSafeForWritingNew currentNotebook, JsonArray patch) {
        JsonElement document = JupyterCobuildToolsHelper.toJsonObject(currentNotebook);

        try {
            // applyJsonPatch returns a document, and that return value is what gets used; for
            // example, a 'replace' at the root path '' would swap the whole tree.
            document = JSONPatchUtils.applyJsonPatch(document, patch);
        } catch (Exception e) {
            // Every failure, including a failed 'test' op or a bad path, is reported as a
            // validation error, with double quotes replaced by single quotes so the message embeds
            // cleanly in quoted text.
            throw new CobuildToolValidationException("JSON Patch failed: " + ExceptionUtils.getMessageWithCauses(e).replace("\"", "'"));
        }

        // Pretty-printing and reparsing turns the patched tree back into a typed notebook; a tree
        // that does not parse fails here, after the patch step.
        JupyterUtils.NotebookSafeForWritingNew patchedNotebook = JupyterCobuildToolsHelper.parseNotebook(JSON.pretty(document));
        // Stripping again means that any outputs the patch added are also passed through
        // stripOutputs before the save.
        return JupyterCobuildToolsHelper.stripOutputs(patchedNotebook);
    }

    private void saveNotebook(ToolExecutionContext context, String notebookName, JupyterUtils.NotebookSafeForWritingNew notebook) throws Exception {
        // The write transaction is opened as the logged-in user; commit is its final statement, so
        // any exception before it leaves the try block without commit being called.
        try (RWTransaction transaction = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            // This check is repeated within the write transaction, together with the web-content
            // check, instead of relying on the one done during loading.
            projectsService.checkPermAndCanCreateWebContent(
                context.authCtx(),
                context.projectKey(),
                Privileges.ProjectLevelPrivilegeType.WRITE_CONF
            );
            context.authCtx().failIfNoSafeCode("edit a Jupyter notebook");

            // Metadata is stamped on the in-memory notebook right before it is passed to
            // updateNotebookFromFile, so the stamp is persisted with the same write.
            markAsUpdatedByCobuild(context.conversationId(), context.runId(), notebook);
            jupyterService.updateNotebookFromFile(context.authCtx(), context.projectKey(), notebookName, notebook, null);
            transaction.commit("patched Jupyter notebook %s".formatted(notebookName));
        }
    }

    /**
     * Replaces cobuildTags in the notebook metadata, carrying over createdByCobuild from any
     * existing tags and setting the edit time, conversation, run and version.
     */
    private static void markAsUpdatedByCobuild(String conversationId, String runId, JupyterUtils.NotebookSafeForWritingNew notebook) {
        // Creating metadata when it is absent lets the tags be added without a null check further
        // down.
        if (notebook.metadata == null) {
            notebook.metadata = new JsonObject();
        }

        // The version is always written as 1 rather than being incremented from the previous tags.
        long lastEditVersion = 1L;
        long lastEditTimestamp = System.currentTimeMillis();

        JsonElement elt = notebook.metadata.get("cobuildTags");
        TaggableObjectsService.CobuildTags currentTags =
                JSON.parse(elt, TaggableObjectsService.CobuildTags.class);

        // Keeps the creation flag from the existing tags: true stays true, and absent or null tags
        // give false.
        boolean createdByCobuild = currentTags != null && currentTags.createdByCobuild;

        TaggableObjectsService.CobuildTags updatedTags = new TaggableObjectsService.CobuildTags(
            createdByCobuild,
            lastEditTimestamp,
            conversationId,
            runId,
            lastEditVersion
        );
        // Gson's add overwrites any previous cobuildTags value, so only the latest conversation
        // and run IDs are kept.
        notebook.metadata.add("cobuildTags", JSON.toJsonElement(updatedTags));
    }
}
