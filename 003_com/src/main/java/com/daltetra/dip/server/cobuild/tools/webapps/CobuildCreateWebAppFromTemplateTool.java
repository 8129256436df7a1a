/*
 * Creates a web app of a supported type from a template description, then reports the project's
 * default Python code env and whether it has the packages that type needs. execute calls
 * createWebApp and then getDefaultCodeEnvInfo. createWebApp runs checks, creation, code-file
 * writing and fingerprint precomputation in one write transaction, followed by an audit event.
 * After the commit it reloads the web app in a read transaction, runs the backend save step for
 * virtual web apps and auto-trust. The template arrives as raw JSON and is converted to
 * WebAppTemplateDesc separately by both activityDescription and createWebApp.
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
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.tools.common.CodeEnvMetadata;
import com.daltetra.dip.server.cobuild.tools.common.CodeEnvsToolService;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.code.CodeEnvsUserController;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;
import com.daltetra.dip.webapps.WebAppMeta;
import com.daltetra.dip.webapps.WebAppRegistry;
import com.daltetra.dip.webapps.WebAppTemplateDesc;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.backend.WebAppBackendsManager;
import com.daltetra.dip.webapps.bokeh.BokehWebAppMeta;
import com.daltetra.dip.webapps.codestudio.CodeStudioWebAppMeta;
import com.daltetra.dip.webapps.dash.DashWebAppMeta;
import com.daltetra.dip.webapps.shiny.ShinyWebAppMeta;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildCreateWebAppFromTemplateTool extends CobuildTool<CobuildCreateWebAppFromTemplateTool.Request, CobuildCreateWebAppFromTemplateTool.Result> {

    public static final String TOOL_NAME = "create_web_app_from_template";

    private static final JsonObject INITIAL_PARAMS = null;
    /**
     * Parsed by JSON.parse on every creation, so each new web app starts from its own empty
     * JsonObject config.
     */
    private static final String CONFIG = "{}";
    /**
     * Limits the default code env lookup to Python envs, which matches the Flask and dash package
     * checks.
     */
    private static final String ENV_LANG = CodeEnvModel.EnvLang.PYTHON.name();

    /**
     * isAvailable hides the tool when authCtx.isSafeCodeAllowed() is false; when it is shown, it
     * needs WRITE_CONF and a licensed profile with mayWebapps.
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
            return List.of(profile -> profile.mayWebapps);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition() {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildCreateWebAppFromTemplateTool();
        }
    };

    /**
     * templateDesc stays a raw JsonNode and is only converted when getTemplateDesc is called, so
     * malformed metadata fails as a JsonProcessingException at that point.
     */
    public record Request(
            @JsonSchemaDoc("Name of the WebApp") String name,
            @JsonSchemaDoc("Type of the WebApp") CobuildListWebAppTemplatesTool.SupportedWebAppType type,
            @JsonSchemaDoc("Template metadata as returned by the list_web_app_templates tool") JsonNode templateDesc
    ) {}

    public record Result(
            String webAppId,
            DefaultCodeEnvInfo defaultCodeEnvInfo
    ) {}

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    @Autowired
    private WebAppsService webAppsService;
    @Autowired
    private WebAppBackendsManager backendsManager;
    @Autowired
    private CodeEnvsToolService codeEnvsToolService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private TrustedCodeService trustedCodeService;
    @Autowired
    private VariablesService variablesService;
    @Autowired
    private AuditTrailService auditTrailService;

    @Override
    public String activityDescription(ToolExecutionContext context, Request request) throws Exception {
        // The template is converted here only for its id in the message, so malformed metadata
        // already fails when the activity text is built.
        WebAppTemplateDesc template = getTemplateDesc(request);
        return translate(
                context,
                "COBUILD.ACTIVITY.CREATE_WEB_APP_FROM_TEMPLATE",
                "Creating WebApp of type %s from template %s".formatted(request.type, template.id),
                "type",
                request.type,
                "template",
                template.id
        );
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The default code env is looked up only after createWebApp returns, that is after the
        // commit, audit event, backend save and auto-trust.
        String webAppId = createWebApp(context, request).webAppId;
        DefaultCodeEnvInfo defaultCodeEnvInfo = getDefaultCodeEnvInfo(context, request.type());

        return new Result(webAppId, defaultCodeEnvInfo);
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Only two event values exist: DASH is sent as "DASH" and every other type, which is just
        // STANDARD, as "STANDARD".
        params.addProperty("webAppType", request.type() == CobuildListWebAppTemplatesTool.SupportedWebAppType.DASH ? "DASH" : "STANDARD");
        // Sends the web app id passed through CobuildToolUtils.dkuHashCode, not the id itself.
        params.addProperty("webApph", CobuildToolUtils.dkuHashCode(result.webAppId()));

        return new CobuildWt1Event("cobuild-webapp-create", params);
    }

    private WebAppsService.WebAppSaveResponse createWebApp(ToolExecutionContext context, Request request) throws Exception {
        // webApp, creation and precomputedFingerprint are declared outside the write transaction
        // because the post-commit steps use them; webApp is replaced by the reloaded copy.
        WebApp webApp;
        DSSAuthCtx authCtx = context.authCtx();
        String projectKey = context.projectKey();
        // The enum name, such as "DASH", is the type string for both webAppsService.create and
        // WebAppRegistry.getMeta, so SupportedWebAppType names must match registered web app
        // types.
        String type = request.type.name();
        WebAppsService.WebAppCreateResponse creation;
        String precomputedFingerprint;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Checks WRITE_CONF together with the right to create web content, inside the
            // transaction and before anything is created.
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            WebAppTemplateDesc desc = getTemplateDesc(request);
            JsonObject cfg = JSON.parse(CONFIG, JsonObject.class);

            TaggableObjectsService.CobuildTags cobuildTags = TaggableObjectsService.CobuildTags.createdNow(context.conversationId(), context.runId());

            // The new web app is stamped with Cobuild creation tags for this conversation and run.
            creation = webAppsService.create(authCtx, projectKey, request.name, type, desc, INITIAL_PARAMS, cfg, cobuildTags);
            webApp = creation.webapp;
            WebAppHandler wah = WebAppHandler.buildHandler(webApp);
            WebAppMeta meta = WebAppRegistry.getMeta(type);
            // Only non-custom web app types go through the license check; it runs after create but
            // before commit, so a failure here throws out of the try block without committing.
            if (!meta.isCustomWebApp()) {
                licenseEnforcementService.checkWebappsAllowed(authCtx);
            }

            // SafeCode
            if (meta == ShinyWebAppMeta.META) {
                // Shiny web apps require the R code right, while Bokeh and Dash require the Python
                // code right.
                authCtx.failIfNoSafeCode("Write R code");
            } else if (meta == BokehWebAppMeta.META || meta == DashWebAppMeta.META) {
                authCtx.failIfNoSafeCode("Write Python code");
            } else if (meta instanceof CodeStudioWebAppMeta) {
                authCtx.failIfNoSafeCode("Code Studio");
            } else if (webApp.params.isBackendEnabled()) {
                authCtx.failIfNoSafeCode("Write Python code");
            }

            // Code files are written only after every license and code-right check has passed, and
            // still inside the transaction.
            wah.writeCodeFiles();

            // The fingerprint is computed inside the write transaction and passed to
            // autoTrustIfNeededWebApp_NT after the commit.
            precomputedFingerprint = trustedCodeService.precomputeFingerprintIfPossiblyNeeded_T(authCtx, webApp.projectKey, webApp.id);
            // The audit event is emitted only after commitV returns, so a failed commit produces
            // no webapp-create event.
            t.commitV("Created web app %s (%s.%s)", webApp.name, webApp.projectKey, webApp.id);
            auditTrailService.generic("webapp-create")
                    .with("projectKey", projectKey)
                    .with("webAppId", webApp.id)
                    .emit();
        }
        try (var ignored = transactionService.beginRead()) {
            // Reloads in a separate read transaction so that the post-commit steps work on the
            // stored state of the web app.
            webApp = webAppsService.getOrNull(webApp.projectKey, webApp.id); // reload
        }

        // ret is the save response from creation; for virtual web apps its backendState is filled
        // in below.
        WebAppsService.WebAppSaveResponse ret = creation.resp;

        JsonObject userVariables = variablesService.getForProject(webApp.projectKey).getAllVariablesTyped();

        // Only virtual web apps get the backend save step, which receives the project's typed
        // variables.
        if (webApp.isVirtual) {
            ret.backendState = backendsManager.onSave_NT(authCtx, webApp, userVariables, false, true);
        }

        trustedCodeService.autoTrustIfNeededWebApp_NT(authCtx, webApp.projectKey, webApp.id, precomputedFingerprint);

        return ret;
    }

    private DefaultCodeEnvInfo getDefaultCodeEnvInfo(ToolExecutionContext context, CobuildListWebAppTemplatesTool.SupportedWebAppType type) throws Exception {
        var environments = codeEnvsToolService.listEnvsWithDefault(context.authCtx(), ENV_LANG, context.projectKey());
        // The default env name is matched against the listed envs; a null default or a name with
        // no listed env both give an empty Optional.
        Optional<CodeEnvsUserController.EnvNameWithDesc> defaultCodeEnvDesc = Optional.ofNullable(environments.resolvedInheritDefault).flatMap(defaultCodeEnv ->
                environments.envs.stream().filter(env -> env.envName.equals(defaultCodeEnv)).findFirst());
        if (defaultCodeEnvDesc.isEmpty()) {
            // Without a usable default env the built-in env label is reported, and
            // meetsMinRequirements is true only for STANDARD, so DASH gives (builtin label,
            // false).
            return new DefaultCodeEnvInfo(CobuildEditWebAppTool.CodeEnvKeyword.BUILTIN.label, type == CobuildListWebAppTemplatesTool.SupportedWebAppType.STANDARD);
        }

        Set<String> requiredPackages = getRequiredPackagesFor(type);
        CodeEnvMetadata codeEnvMetadata = codeEnvsToolService.toCodeEnvMetadata(defaultCodeEnvDesc.get(), requiredPackages);

        // True only if package versions were fetched and every required package has a version
        // entry; for DASH a map holding "dash" gives true, while a failed fetch gives false
        // whatever the map holds.
        boolean meetsMinRequirements = !codeEnvMetadata.failedFetchingPackageVersions() && codeEnvMetadata.requiredPackageVersions().keySet().containsAll(requiredPackages);
        return new DefaultCodeEnvInfo(defaultCodeEnvDesc.get().envName, meetsMinRequirements);
    }

    private Set<String> getRequiredPackagesFor(CobuildListWebAppTemplatesTool.SupportedWebAppType webAppType) {
        // A switch expression over the enum must be exhaustive, so a new SupportedWebAppType will
        // not compile until it gets a package set here.
        return switch (webAppType) {
            case STANDARD -> Set.of("Flask");
            case DASH -> Set.of("dash");
        };
    }

    private static WebAppTemplateDesc getTemplateDesc(Request request) throws JsonProcessingException {
        // Builds a new ObjectMapper on each call and binds the request's JSON tree onto
        // WebAppTemplateDesc.
        return new ObjectMapper().treeToValue(request.templateDesc, WebAppTemplateDesc.class);
    }

    /**
     * The env name and readiness flag returned to the caller inside Result.
     */
    private record DefaultCodeEnvInfo(
            String name,
            boolean meetsMinRequirements
    ) {}
}
