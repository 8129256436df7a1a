/*
 * Creates a web app in a project from the "empty" template of the requested type, then reports the
 * new app's id and whether the project's default Python code env looks ready for it. execute calls
 * createWebApp, which runs permission, license and safe-code checks, writes the code files and
 * commits in one write transaction. It then re-reads the app and runs auto-trust after that
 * transaction has closed. Standard apps then get a second write transaction that enables the
 * backend and sets the JavaScript libraries. Last, the default code env is checked for the
 * packages that the web app type needs.
 */
package com.daltetra.dip.server.cobuild.tools.webapps;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.trust.TrustedCodeService;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.webapp.WebAppFiles;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.tools.common.CodeEnvMetadata;
import com.daltetra.dip.server.cobuild.tools.common.CodeEnvsToolService;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.code.CodeEnvsUserController;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;
import com.daltetra.dip.webapps.WebAppMeta;
import com.daltetra.dip.webapps.WebAppRegistry;
import com.daltetra.dip.webapps.WebAppTemplate;
import com.daltetra.dip.webapps.WebAppTemplateDesc;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.WebAppsTemplatesService;
import com.daltetra.dip.webapps.bokeh.BokehWebAppMeta;
import com.daltetra.dip.webapps.codestudio.CodeStudioWebAppMeta;
import com.daltetra.dip.webapps.dash.DashWebAppMeta;
import com.daltetra.dip.webapps.shiny.ShinyWebAppMeta;
import com.daltetra.dip.webapps.standard.StandardWebAppMeta;
import com.daltetra.dip.webapps.streamlit.StreamlitWebAppMeta;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildCreateWebAppTool extends CobuildTool<CobuildCreateWebAppTool.Request, CobuildCreateWebAppTool.Result> {

    public static final String TOOL_NAME = "create_web_app";

    /**
     * Every type is created from its template with this id, looked up through getTemplateOfType.
     */
    private static final String EMPTY_TEMPLATE_ID = "empty";
    /**
     * Passed as the initial template params on every create call.
     */
    private static final JsonObject INITIAL_PARAMS = null;
    /**
     * Parsed into a fresh JsonObject on each creation, so each app starts with its own empty
     * config object.
     */
    private static final String CONFIG = "{}";
    /**
     * Only code envs of this language are listed when the default env is resolved, whatever the
     * web app type.
     */
    private static final String ENV_LANG = CodeEnvModel.EnvLang.PYTHON.name();

    /**
     * Tool descriptor: the tool is offered only when the auth context allows safe code, and it
     * needs WRITE_CONF on the project and a license profile with mayWebapps; the permission group
     * is the same for any request, including a null one.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Creates a new WebApp from an existing template";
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
            return List.of(prof -> prof.mayWebapps);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            // Each call returns a new handler instance rather than sharing one.
            return new CobuildCreateWebAppTool();
        }
    };

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    @Autowired
    private WebAppsTemplatesService webAppsTemplatesService;
    @Autowired
    private WebAppsService webAppsService;
    @Autowired
    private CodeEnvsToolService codeEnvsToolService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private TrustedCodeService trustedCodeService;
    @Autowired
    private AuditTrailService auditTrailService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        // The started message uses only the requested type; the completed message is built from
        // the result, because the link target WEB_APP:projectKey.webAppId needs the id that only
        // exists after creation.
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.CREATE_WEB_APP.STARTED",
                        "**Creating** WebApp of type %s".formatted(request.type()),
                        "type", request.type()),
                result -> translate(context, "COBUILD.ACTIVITY.CREATE_WEB_APP.COMPLETED",
                        "**Created** WebApp [%s](WEB_APP:%s.%s) of type %s".formatted(request.name(), context.projectKey(), result.webAppId(), request.type()),
                        "name", request.name(),
                        "webappId", result.webAppId(),
                        "type", request.type(),
                        "projectKey", context.projectKey()));
    }

    public record Request(
            @JsonSchemaDoc("Name of the WebApp") String name,
            @JsonSchemaDoc("Type of the WebApp") WebAppFiles.SupportedWebAppType type) {}

    public record Result(String webAppId, DefaultCodeEnvInfo defaultCodeEnvInfo) {}

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Creation, trust handling and the standard defaults each run in their own transaction, in
        // this order, so the defaults are saved onto the instance that was re-read after creation.
        WebApp webApp = createWebApp(context, request);
        if (request.type() == WebAppFiles.SupportedWebAppType.STANDARD) {
            setSensibleDefaultsForStandardApp(context, webApp);
        }
        // Computed for every type after the app exists, so a code env problem never blocks
        // creation.
        var defaultCodeEnvInfo = getDefaultCodeEnvInfo(context, request.type());
        return new Result(webApp.id, defaultCodeEnvInfo);
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        var params = new JsonObject();
        params.addProperty("webAppType", request.type().name());
        // The web app id is reported only as a hash, never as the raw id.
        params.addProperty("webApph", CobuildToolUtils.dkuHashCode(result.webAppId()));
        return new CobuildWt1Event("cobuild-webapp-create", params);
    }

    private WebApp createWebApp(ToolExecutionContext context, Request request) throws Exception {
        DSSAuthCtx authCtx = context.authCtx();
        String projectKey = context.projectKey();
        String type = request.type.name();

        WebApp webApp;
        String precomputedFingerprint;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The permission check runs inside the write transaction, before any template lookup
            // or creation.
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            WebAppTemplateDesc desc = webAppsTemplatesService.getTemplateOfType(request.type.name(), EMPTY_TEMPLATE_ID);
            JsonObject cfg = JSON.parse(CONFIG, JsonObject.class);
            WebAppsService.WebAppCreateResponse creation = webAppsService.create(authCtx, projectKey, request.name, type, desc, INITIAL_PARAMS, cfg);
            webApp = creation.webapp;
            WebAppHandler wah = WebAppHandler.buildHandler(webApp);
            WebAppMeta meta = WebAppRegistry.getMeta(type);

            // Custom web apps skip the license check; every other type must pass it.
            if (!meta.isCustomWebApp())
                licenseEnforcementService.checkWebappsAllowed(authCtx);
            // The safe-code requirement depends on the meta: Shiny needs R code rights, Bokeh,
            // Dash and Streamlit need Python code rights, Code Studio metas need Code Studio
            // rights, and any other type is checked only when its created params already have the
            // backend enabled; any failure throws before commitV is reached.
            if (meta == ShinyWebAppMeta.META) {
                authCtx.failIfNoSafeCode("Write R code");
            } else if ((meta == BokehWebAppMeta.META) || (meta == DashWebAppMeta.META) || (meta == StreamlitWebAppMeta.META)) {
                authCtx.failIfNoSafeCode("Write Python code");
            } else if (meta instanceof CodeStudioWebAppMeta) {
                authCtx.failIfNoSafeCode("Code Studio");
            } else {
                if (webApp.params.isBackendEnabled()) {
                    authCtx.failIfNoSafeCode("Write Python code");
                }
            }

            // Code files are written only after every check above has passed, inside the same
            // transaction.
            wah.writeCodeFiles();

            // The fingerprint is taken while the write transaction is still open and is handed to
            // auto-trust once that transaction has closed.
            precomputedFingerprint = trustedCodeService.precomputeFingerprintIfPossiblyNeeded_T(authCtx, webApp.projectKey, webApp.id);

            t.commitV("Created web app %s (%s.%s)", webApp.name, webApp.projectKey, webApp.id);

            // The audit event is emitted after the commit, so it is not sent when a check throws
            // earlier.
            auditTrailService.generic("webapp-create").with("projectKey", projectKey).with("webAppId", webApp.id).with("webappType", webApp.type).emit();
        }

        // Re-fetch the webapp before the auto-trust check
        try (Transaction ignored = transactionService.beginRead()) {
            // Replaces the instance returned by create with the stored one, which
            // setSensibleDefaultsForStandardApp later edits and saves.
            webApp = webAppsService.getOrNull(webApp.projectKey, webApp.id);
        }
        // Runs outside any transaction, after both the write and the read blocks have closed.
        trustedCodeService.autoTrustIfNeededWebApp_NT(authCtx, webApp.projectKey, webApp.id, precomputedFingerprint);

        return webApp;
    }

    private void setSensibleDefaultsForStandardApp(ToolExecutionContext context, WebApp webApp) throws Exception {
        // A separate write transaction, opened after creation and auto-trust have finished.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            // Called only for STANDARD requests, so the params can be read as standard params.
            StandardWebAppMeta.StandardWebAppParams params = webApp.getParamsAs(StandardWebAppMeta.StandardWebAppParams.class);
            // The backend is turned on and the JavaScript libraries are reduced to the daltetra one
            // only. This happens after the creation-time safe-code check has already run.
            params.backendEnabled = true;
            params.libraries = Set.of(WebAppTemplate.JavaScriptLibrary.daltetra);
            webAppsService.save(webApp, false);
            t.commit("Enabled backend and disabled legacy libraries for standard web app " + webApp.id);
        }
    }

    private record DefaultCodeEnvInfo(String name, boolean meetsMinRequirements) {}

    /**
     * Lists the Python envs and the resolved default name, then looks for an env whose envName
     * equals that default; a null default or a name absent from the list both fall back to the
     * built-in env.
     */
    private DefaultCodeEnvInfo getDefaultCodeEnvInfo(ToolExecutionContext context, WebAppFiles.SupportedWebAppType type) throws Exception {
        var environments = codeEnvsToolService.listEnvsWithDefault(context.authCtx(), ENV_LANG, context.projectKey());
        Optional<CodeEnvsUserController.EnvNameWithDesc> defaultCodeEnvDesc = Optional.ofNullable(environments.resolvedInheritDefault)
                .flatMap(defaultCodeEnv -> environments.envs.stream()
                        .filter(env -> env.envName.equals(defaultCodeEnv))
                        .findFirst());
        if (defaultCodeEnvDesc.isEmpty()) {
            // With no resolvable default env, the built-in env is reported, and it counts as
            // sufficient only for STANDARD; for example, a DASH request gives (BUILTIN label,
            // false).
            return new DefaultCodeEnvInfo(CobuildEditWebAppTool.CodeEnvKeyword.BUILTIN.label, type == WebAppFiles.SupportedWebAppType.STANDARD);
        }
        // Only the packages for this type are passed on, so the metadata reports versions for just
        // those names.
        Set<String> requiredPackages = getRequiredPackagesFor(type);
        CodeEnvMetadata codeEnvMetadata = codeEnvsToolService.toCodeEnvMetadata(defaultCodeEnvDesc.get(), requiredPackages);
        // Met only if fetching package versions did not fail and every required package appears as
        // a key; for example, DASH requires {"dash"}, so keys {"dash", "Flask"} pass, while keys
        // {"Flask"} or a failed fetch do not.
        boolean meetsMinRequirements = !codeEnvMetadata.failedFetchingPackageVersions() && codeEnvMetadata.requiredPackageVersions().keySet().containsAll(requiredPackages);
        return new DefaultCodeEnvInfo(defaultCodeEnvDesc.get().envName, meetsMinRequirements);
    }

    private Set<String> getRequiredPackagesFor(WebAppFiles.SupportedWebAppType webAppType) {
        // The switch expression has no default branch, so it covers every constant of
        // SupportedWebAppType, and any new constant must get its own case here before the code
        // compiles.
        return switch (webAppType) {
            // Package names are compared exactly, case included, against the keys of
            // requiredPackageVersions.
            case STANDARD -> Set.of("Flask");
            case DASH -> Set.of("dash");
            case STREAMLIT -> Set.of("streamlit");
        };
    }

}
