/*
 * Edits an existing webapp for a cobuild run. `execute` first opens a short write transaction to
 * record the HEAD commit and check write permission, then loads the webapp and validates the
 * request against its type. It then applies file patches, back-end flags and code env to the
 * in-memory webapp, and saves and commits everything in a second write transaction that also
 * records the new HEAD. After the commit it requests a back-end restart and notifies run-state
 * listeners with the before and after commit ids and the restart job id. Finally it blocks until
 * the restart finishes, so the result can report whether the back-end crashed.
 */
package com.daltetra.dip.server.cobuild.tools.webapps;

import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.activity.WebAppDiffPayload;
import com.daltetra.dip.server.cobuild.models.webapp.WebAppFilePatches;
import com.daltetra.dip.server.cobuild.models.webapp.WebAppFiles;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.runtime.CobuildAbortHooks;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.tools.common.WebAppsToolService;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.dash.DashWebAppMeta;
import com.daltetra.dip.webapps.standard.StandardWebAppMeta;
import com.daltetra.dip.webapps.streamlit.StreamlitWebAppMeta;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.JsonObject;

import jakarta.validation.Valid;
import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildEditWebAppTool extends CobuildTool<CobuildEditWebAppTool.Request, CobuildEditWebAppTool.Result> {

    public static final String TOOL_NAME = "edit_webapp";

    /**
     * Static descriptor for the tool. It needs WRITE_CONF and the mayWebapps profile capability,
     * and is offered only when the auth context allows safe code. Each buildHandler call creates a
     * new handler instance.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Edits the configuration of a webapp and restarts the back-end (if enabled) synchronously, which causes the WebApp to refresh on DSS. Use the text patching skill to learn more about the patch format if code changes are needed.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.CODE);
        }

        @Override
        public boolean isAvailable(DSSAuthCtx authCtx) {
            return authCtx.isSafeCodeAllowed();
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayWebapps);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildEditWebAppTool();
        }
    };

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private WebAppsToolService webAppsToolService;

    @Autowired
    private WebAppsService webAppsService;

    @Autowired
    private ProjectsJGitService projectsJGitService;

    @Autowired
    private CobuildRunStateUpdateNotifier runStateUpdateNotifier;

    @Autowired
    private FutureService futureService;

    @Autowired
    private CobuildAbortHooks abortHooks;

    /**
     * Special labels accepted in `Request.codeEnv` that select the project's default env or the
     * built-in env instead of a named env.
     */
    public enum CodeEnvKeyword {
        INHERIT("#INHERIT#"),
        BUILTIN("#BUILTIN#"),

        ;
        public final String label;

        CodeEnvKeyword(String label) {
            this.label = label;
        }

        /**
         * Matches labels case-insensitively, so "#inherit#" gives INHERIT. When nothing matches,
         * `orElseThrow` raises NoSuchElementException, which `toCodeEnvSelection` catches to treat
         * the string as an explicit env name.
         */
        public static CodeEnvKeyword fromLabel(String s) {
            return Stream.of(values())
                    .filter(codeEnvKeyword -> String.valueOf(codeEnvKeyword.label).equalsIgnoreCase(s))
                    .findFirst()
                    .orElseThrow();
        }
    }

    /**
     * A null codeEnv, autoStartBackEnd or backendEnabled means keep the current value.
     * patchRequest must be present, but each of its file fields may be null.
     */
    public record Request(
            @JsonSchemaDoc("Id of the webapp in DSS.")
            @NotBlank String webAppId,

            @JsonSchemaDoc("Meaningful commit message for the change.")
            @NotBlank String commitMessage,

            @JsonSchemaDoc("Selected code env name: #INHERIT# for inheriting env from the project default, #BUILTIN# for built-in env, use explicit env name otherwise. Omit to keep as-is, ONLY use #INHERIT# to change it to the project's default.")
            @Nullable String codeEnv,

            @JsonSchemaDoc("Whether to automatically start the back-end when the DSS instance boots up. In general, should be true unless the user requests otherwise. Omit to keep as-is. Applicable to: STANDARD (if back-end is enabled), STREAMLIT, DASH.")
            @Nullable Boolean autoStartBackEnd,

            @JsonSchemaDoc("Whether to enable the back-end or not. Omit to keep as-is. Applicable to: STANDARD.")
            @Nullable Boolean backendEnabled,

            @JsonSchemaDoc("File patches to apply (see the text patching skill for the patch format). All fields are nullable, omit them for files that should not change/are not applicable.")
            @Valid @NotNull WebAppFilePatches.PatchRequest patchRequest
    ) {
        @JsonIgnore
        @AssertTrue(message = "At least one webapp update must be provided (code env change, code patch to apply, or back-end configuration change)")
        public boolean isUpdateProvided() {
            return StringUtils.trimToNull(codeEnv) != null ||
                    !new WebAppFilePatches(patchRequest).isEmpty() ||
                    backendEnabled != null ||
                    autoStartBackEnd != null;
        }
    }

    /**
     * success is false with a null tail when the restart future gave no result. It is false with
     * log lines when the back-end state carries a crash log tail.
     */
    public record RestartStatus(boolean success, @Nullable List<String> crashLogsTail) {}

    /**
     * updatedFiles lists the names of files that had a patch provided. patchWarnings is keyed by
     * file name. backendRestartStatus is null when no restart future was returned, and commitId is
     * null when HEAD could not be read after the commit.
     */
    public record Result(String webAppId, List<String> updatedFiles,
                         Map<String, List<String>> patchWarnings,
                         @Nullable RestartStatus backendRestartStatus,
                         @Nullable String commitId) {}

    /**
     * Reports the edited webapp, scoped to the context project, as an updated taggable object.
     */
    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        return List.of(
                CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.WEB_APP, result.webAppId()))
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // Only a hash of the webapp id goes into the telemetry parameters.
        JsonObject params = new JsonObject();
        params.addProperty("webApph", CobuildToolUtils.dkuHashCode(result.webAppId()));
        return new CobuildWt1Event("cobuild-webapp-save", params);
    }

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The pretty name is resolved once, before the run, and reused in both the start and
        // completion messages. The completion payload also carries the result's commit id.
        var webAppPrettyName = webAppsToolService.getWebAppPrettyName(context.projectKey(), request.webAppId());
        return createLifecycle(
                translate(context, "COBUILD.ACTIVITY.EDIT_WEB_APP.STARTED",
                          "**Updating** webapp [%s](WEB_APP:%s.%s)".formatted(
                                  webAppPrettyName, context.projectKey(), request.webAppId()
                          ), "webapp", webAppPrettyName, "webappId", request.webAppId(), "projectKey", context.projectKey()),
                result -> Optional.of(new WebAppDiffPayload(
                        translate(context, "COBUILD.ACTIVITY.EDIT_WEB_APP.COMPLETED",
                                  "**Updated** webapp [%s](WEB_APP:%s.%s)".formatted(
                                          webAppPrettyName, context.projectKey(), result.webAppId()
                                  ), "webapp", webAppPrettyName, "webappId", result.webAppId(), "projectKey", context.projectKey()),
                        result.commitId()
                ))
        );
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        String fromCommitId;
        // This first transaction only reads HEAD before any change and checks WRITE_CONF plus
        // web-content creation rights. It closes before the webapp is modified.
        try (var ignored = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            fromCommitId = safeGetHeadCommitId(context.projectKey(), context.runId(), "before");
            projectsService.checkPermAndCanCreateWebContent(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // A missing webapp is reported as a validation error rather than an internal failure.
        var webApp = webAppsToolService.getWebApp(context.projectKey(), request.webAppId());
        if (webApp == null) {
            throw new CobuildToolValidationException("WebApp \"%s\" not found in project %s".formatted(request.webAppId(), context.projectKey()));
        }

        var patches = new WebAppFilePatches(request.patchRequest());
        // Validation runs before any patch or setting is applied, so a rejected request stops
        // before the webapp object is touched.
        validateRequest(request, webApp, patches);
        context.authCtx().failIfNoSafeCode("edit webapp");
        // `setupBackend` and `setupCodeEnv` write into this params object. The second transaction
        // then saves `webApp`.
        var params = webApp.getParamsAs(WebApp.WebAppParams.class);
        // Patched file contents are written back into `webApp`, and only the warnings are kept for
        // the result.
        var patchWarningsByFile = applyPatches(patches, webApp);
        setupBackend(request, params);
        setupCodeEnv(request, params);

        String toCommitId;
        // Save, writing the code files and the commit all happen in one write transaction. HEAD is
        // read after the commit, while the transaction is still open, so the recorded id is the
        // new commit.
        try (var transaction = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            webAppsService.save(webApp, false);
            WebAppHandler.buildHandler(webApp).writeCodeFiles();
            transaction.commit("updated webapp %s (%s). Details: %s".formatted(webApp.name, webApp.id, request.commitMessage()));
            toCommitId = safeGetHeadCommitId(context.projectKey(), context.runId(), "after");
        }

        // The restart starts only after the changes are committed. If it returns null, there is no
        // job id and the reported restart status is null.
        var restartFuture = webAppsService.restartBackend_NT(context.authCtx(), webApp);
        var restartJobId = restartFuture != null ? restartFuture.jobId : null;
        // Listeners are notified before waiting, so they receive the restart job id while the
        // restart is still running.
        runStateUpdateNotifier.notifyWebAppDiffUpdate(context, webApp.id, fromCommitId, toCommitId, restartJobId);
        return new Result(webApp.id, patches.providedFileNames(), patchWarningsByFile, waitForRestartIfNeeded(restartFuture), toCommitId);
    }

    /**
     * Type-dependent checks. Only STANDARD webapps take backendEnabled. For standard params, the
     * effective back-end flag is the requested value, or the current one when omitted. For
     * example, a current flag of false, an omitted backendEnabled and autoStartBackEnd=true is
     * rejected, while backendEnabled=true with a back-end Python patch is accepted.
     */
    private static void validateRequest(Request request, WebApp webApp, WebAppFilePatches patches) {
        var type = webApp.type;
        validatePatches(type, patches);

        if (!"STANDARD".equals(type) && request.backendEnabled() != null) {
            throw new CobuildToolValidationException("backendEnabled is only valid for STANDARD webapps but was: " + type);
        }
        if (webApp.params instanceof StandardWebAppMeta.StandardWebAppParams std) {
            var backendEnabled = request.backendEnabled() == null ? std.backendEnabled : request.backendEnabled();
            var hasBackendConfig = patches.backendPyPatch != null ||
                    request.autoStartBackEnd() != null;
            if (!backendEnabled && hasBackendConfig) {
                throw new CobuildToolValidationException("Cannot patch the Python back-end file or configure auto-start when the back-end is disabled.");
            }
        }
    }

    /**
     * Rejects unsupported webapp types, and any patched file that the type does not support. The
     * message says "file" for one offending file and "files" for several, and lists that type's
     * supported file names.
     */
    private static void validatePatches(String webAppType, WebAppFilePatches patches) {
        WebAppFiles.validateSupportedWebAppType(webAppType);

        var unsupportedFiles = patches.providedUnsupportedFileNames(webAppType);
        if (!unsupportedFiles.isEmpty()) {
            throw new CobuildToolValidationException("""
                    Unsupported file%s: %s.%n\
                    %s webapp supported files are: %s.""".formatted(
                    unsupportedFiles.size() == 1 ? "" : "s",
                    unsupportedFiles,
                    webAppType,
                    WebAppFiles.WEBAPP_FILE_NAMES.get(webAppType)
            ));
        }
    }

    /**
     * Reads the current files, applies every provided patch, and replaces the webapp's files with
     * the patched set. The per-file warnings are returned for the result.
     */
    private static Map<String, List<String>> applyPatches(WebAppFilePatches patches, WebApp webApp) {
        var files = WebAppFiles.from(webApp);
        var patchedWebAppFiles = patches.applyTo(files);
        patchedWebAppFiles.patchedFiles().replaceFiles(webApp);
        return patchedWebAppFiles.warningsByFile();
    }

    /**
     * Only non-null request values overwrite params. Dash and Streamlit take only
     * autoStartBackend, standard takes both flags, and other params types are left unchanged.
     * backendEnabled on a non-standard type never gets here because `validateRequest` rejects it
     * first.
     */
    private static void setupBackend(Request request, WebApp.WebAppParams params) {
        var autoStartBackEnd = request.autoStartBackEnd();
        if (params instanceof DashWebAppMeta.DashWebAppParams dash) {
            if (autoStartBackEnd != null) {
                dash.autoStartBackend = autoStartBackEnd;
            }
        } else if (params instanceof StreamlitWebAppMeta.StreamlitWebAppParams streamlit) {
            if (autoStartBackEnd != null) {
                streamlit.autoStartBackend = autoStartBackEnd;
            }
        } else if (params instanceof StandardWebAppMeta.StandardWebAppParams std) {
            if (request.backendEnabled() != null) {
                std.backendEnabled = request.backendEnabled();
            }
            if (autoStartBackEnd != null) {
                std.autoStartBackend = autoStartBackEnd;
            }
        }
    }

    /**
     * A null codeEnv leaves the selection unchanged. Params that do not implement
     * ParamsWithSelectableCodeEnv ignore the requested env without error.
     */
    private static void setupCodeEnv(Request request, WebApp.WebAppParams params) {
        var requestedCodeEnv = request.codeEnv();
        if (requestedCodeEnv != null) {
            var envSelection = toCodeEnvSelection(requestedCodeEnv);
            if (params instanceof ParamsWithSelectableCodeEnv webAppParams) {
                webAppParams.setCodeEnvSelection(envSelection);
            }
        }
    }

    /**
     * A failure to read HEAD is logged with the phase ("before" or "after") and yields null, so
     * the edit itself still proceeds.
     */
    private @Nullable String safeGetHeadCommitId(String projectKey, String runId, String phase) {
        try {
            return projectsJGitService.getCommitHashFromRef(projectKey, "HEAD");
        } catch (Exception e) {
            logger.warn("Failed to read HEAD commit while editing standard web app projectKey=%s runId=%s phase=%s".formatted(projectKey, runId, phase), e);
            return null;
        }
    }

    /**
     * Examples: "#BUILTIN#" or "#builtin#" gives the built-in env, "#INHERIT#" gives the project
     * default, and any other string such as "py39" becomes an explicit env of that name.
     */
    private static CodeEnvSelection toCodeEnvSelection(String envName) {
        try {
            return switch (CodeEnvKeyword.fromLabel(envName)) {
                case INHERIT -> CodeEnvSelection.inherit();
                case BUILTIN -> CodeEnvSelection.builtInEnvSelection();
            };
        } catch (NoSuchElementException e) {
            return CodeEnvSelection.explicitEnv(envName);
        }
    }

    /**
     * While waiting, an abort hook bound to the restart job id is pushed, and try-with-resources
     * removes it afterwards. A final response without a result counts as a failure with no logs. A
     * crash log tail means failure with its lines; no tail means success.
     */
    private @Nullable RestartStatus waitForRestartIfNeeded(FutureResponse<WebAppBackendInstance.BackendState> restartFuture) throws Exception {
        if (restartFuture == null) {
            return null;
        }

        try (var ignored = abortHooks.pushFutureJobHook(restartFuture.jobId)) {
            var response = futureService.waitForFinalResponse(restartFuture);
            if (!response.hasResult) {
                return new RestartStatus(false, null);
            }
            var lastCrashLogTail = response.result.lastCrashLogTail;
            var success = lastCrashLogTail == null;
            var crashLogTailLines = lastCrashLogTail == null ? null : lastCrashLogTail.getLines();
            return new RestartStatus(success, crashLogTailLines);
        }
    }

    /**
     * Logger shared by the static and instance methods of this tool; the "before"/"after"
     * HEAD-read warnings go through it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.tools.edit-standard-webapp");
}
