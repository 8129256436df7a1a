/*
 * Serves the HTTP endpoints for web apps inside projects. It lists, reads, creates, saves, copies,
 * converts and trusts them, controls their backends, answers access checks, renders their HTML,
 * and exposes backend logs and diagnostic archives. Most handlers follow one order: open a read or
 * write transaction, resolve the user and check privileges inside it, and read or change
 * definitions through WebAppsService. They then leave the transaction before calling the _NT
 * methods that start backends, compute trusted-code reports or write the response. Write handlers
 * commit and emit their audit event before the transaction closes. Several read handlers strip
 * sensitive infos or backend detail for users without WRITE_CONF, and checkViewPermission lets
 * public web apps through without any user.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvPermissionsService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.plugins.dev.DevPluginsService;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.DiagConfigRedactionUtils;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.auth.NotLoggedInException;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.model.ProjectScopePublicAPIKey;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.security.trust.TrustedCodeService;
import com.daltetra.dip.server.TagFilterUtils;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseWebAppStarterCodeTemplate;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.fs.ZipWriteFS;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.util.WebAppUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;
import com.daltetra.dip.webapps.WebAppMeta;
import com.daltetra.dip.webapps.WebAppRegistry;
import com.daltetra.dip.webapps.WebAppSecurityInfo;
import com.daltetra.dip.webapps.WebAppTemplateDesc;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.WebAppsTemplatesService;
import com.daltetra.dip.webapps.backend.AbstractWebAppBackendRunner;
import com.daltetra.dip.webapps.backend.WebAppBackend;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.backend.WebAppBackendsManager;
import com.daltetra.dip.webapps.bokeh.BokehWebAppMeta;
import com.daltetra.dip.webapps.codestudio.CodeStudioWebAppMeta;
import com.daltetra.dip.webapps.dash.DashWebAppMeta;
import com.daltetra.dip.webapps.export.WebAppScreenshotsService;
import com.daltetra.dip.webapps.plugins.CustomWebAppDesc;
import com.daltetra.dip.webapps.plugins.CustomWebAppMeta;
import com.daltetra.dip.webapps.shiny.ShinyWebAppMeta;
import com.daltetra.dip.webapps.standard.StandardWebAppMeta;
import com.daltetra.dip.webapps.tensorboard.TensorBoardService;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.zip.Deflater;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * writeJSON, writeHTML and checkNotEmpty are not declared here, so they come from
 * DIPInternalControllerBase. Apart from the injected services below and the static logger, the
 * controller holds no state, so handlers share nothing between requests.
 */
@Controller
public class WebAppsController extends DIPInternalControllerBase {
    /**
     * Spring injects every collaborator. Handlers use them only inside or after their own
     * transactions, never across requests.
     */
    @Autowired private WebAppsService webAppsService;
    @Autowired private WebAppsTemplatesService templatesService;
    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;
    @Autowired private MetaAuthService metaAuthService;
    @Autowired private ProjectsService projectsService;
    @Autowired private InterestsService interestsService;
    @Autowired private NavigatorService navigatorService;
    @Autowired private TimelinesService timelinesService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private LicenseEnforcementService licenseEnforcementService;
    @Autowired private TensorBoardService tensorBoardService;
    @Autowired private VariablesService variablesService;
    @Autowired private WebAppBackendsManager backendsManager;
    @Autowired private WebAppScreenshotsService webAppScreenshotsService;
    @Autowired private PublicAPIKeysService publicAPIKeysService;
    @Autowired private PermissionsService permissionsService;
    @Autowired private TrustedCodeService trustedCodeService;
    @Autowired private CodeEnvPermissionsService codeEnvPermissionsService;
    @Autowired private PasswordEncryptionService passwordEncryptionService;

    @AuditNotNeeded
    @RequestMapping("/api/webapps/list-templates")
    public void listTemplates(HttpServletRequest req, HttpServletResponse resp, @RequestParam String type) throws IOException {
        // The read transaction exists only to resolve the session. Any authenticated user may list
        // templates of any type, and no project privilege is checked.
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        // The template list is produced after the transaction has closed.
        writeJSON(resp, templatesService.listOfType(type));
    }

    @AuditedCall(
        value = {"msgType", "webapps-list", "projectKey", "${projectKey}"}
    )
    @RequestMapping("/api/webapps/list")
    public void list(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        List<WebApp> webApps;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // The permission check and the listing see the same read transaction. The JSON is
            // written only after the transaction closes.
            webApps = webAppsService.listUnsafe_noCode(projectKey);
        }
        writeJSON(resp, webApps);
    }

    @AuditedCall(
        value = {"msgType", "webapps-list", "projectKey", "${projectKey}"}
    )
    @RequestMapping("/api/webapps/list-heads")
    @ResponseBody
    public TaggableObjectsService.FilteredTaggableItems<WebApp.WebAppListItem> listHeads(HttpServletRequest req, @RequestParam String projectKey, @RequestParam(required=false)String tagFilter) throws Exception {
        // The optional tag filter is parsed before the user is resolved or any permission is
        // checked.
        TagFilterUtils.TagFilter tf = JSON.parse(tagFilter, TagFilterUtils.TagFilter.class);
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        TaggableObjectsService.FilteredTaggableItems<WebApp.WebAppListItem> heads = new TaggableObjectsService.FilteredTaggableItems<>();
        // listHeads_NT runs outside the transaction. A head whose tags fail the filter is counted
        // rather than returned. For example, 5 heads of which 2 match give 2 items and filteredOut
        // equal to 3.
        for (WebApp.WebAppListItem head : webAppsService.listHeads_NT(projectKey)) {
            if (!TagFilterUtils.matches(tf, head.tags)) {
                heads.filteredOut++;
                continue;
            }
            heads.items.add(head);
        }

        // Interest data is added only to the kept items, for the DSS user associated with the
        // session.
        interestsService.enrichHeads(user.getAssociatedDSSUser(), projectKey, heads.items);
        return heads;
    }

    @AuditedCall(
        value = {"msgType", "webapp-get", "projectKey", "${projectKey}", "webAppId", "${webAppId}"}
    )
    @RequestMapping("/api/webapps/get-full-info")
    public void getFullInfo(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String webAppId) throws Exception {
        AuthCtx u;
        NavigatorService.WebAppFullInfo info;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            // Full info requires READ_CONF on the whole project, whereas get-public-info accepts
            // read access to this one web app as a dashboard object.
            projectsService.checkPerm(u, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            info = navigatorService.getWebAppFullInfo(u, projectKey, webAppId);
        }
        // addInfo_NT completes the info outside the transaction, with the same user that passed
        // the check.
        navigatorService.addInfo_NT(info, u);
        writeJSON(resp, info);
    }

    @AuditedCall(
        value = {"msgType", "webapp-get", "projectKey", "${projectKey}", "webAppId", "${webAppId}"}
    )
    @RequestMapping("/api/webapps/get-public-info")
    public void getPublicInfo(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String webAppId) throws Exception {
        AuthCtx u;
        NavigatorService.WebAppFullInfo info;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            // The permission is checked on this specific web app, so a user with dashboard-level
            // read access can fetch it without READ_CONF on the project.
            projectsService.checkReadDashboardPerm(u, projectKey, ITaggingService.TaggableType.WEB_APP, webAppId);
            info = navigatorService.getWebAppPublicInfo(u, projectKey, webAppId);
            // Only WRITE_CONF holders receive the stored web app as is. Everyone else gets the
            // result of removeSensitiveInfos in its place.
            if (!permissionsService.hasProjectPrivilege(u, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                info.webapp = WebAppUtils.removeSensitiveInfos(info.webapp);
            }
        }
        navigatorService.addInfo_NT(info, u);
        writeJSON(resp, info);
    }

    @AuditedCall(
        value = {"msgType", "webapp-get", "projectKey", "${projectKey}", "webAppId", "${webAppId}"}
    )
    @RequestMapping("/api/webapps/get-summary")
    public void getSummary(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String webAppId) throws Exception {
        WebApp.WebAppSummary summary = new WebApp.WebAppSummary();
        WebApp webApp;
        AuthCtx authCtx;
        // This flag selects between the full and the redacted summary, and it is also passed to
        // getBackendState so backend detail follows the same rule.
        boolean keepSensitiveInfo = false;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkReadDashboardPerm(authCtx, projectKey, ITaggingService.TaggableType.WEB_APP, webAppId);
            if (permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                keepSensitiveInfo = true;
            }
            webApp = webAppsService.getMandatory(projectKey, webAppId);
        }
        // The stored API key is decrypted with the config key before the summary is built. If
        // decryption throws IllegalArgumentException, the failure is only logged and the key keeps
        // its stored value, so the summary is still produced.
        if (webApp.apiKey != null) {
            try {
                webApp.apiKey = passwordEncryptionService.ensureDecryptedWithConfigKey(webApp.apiKey);
            } catch (IllegalArgumentException e) {
                logger.warn("Failed to decrypt webapp api key", e);
            }
        }
        // A failure to read the backend state is logged at info level and leaves
        // summary.backendState unset. The rest of the summary is still written.
        try {
            WebAppBackendInstance.BackendState backendState = webAppsService.getBackendState(webApp, keepSensitiveInfo);
            summary.backendState = backendState;
        } catch (Exception e) {
            logger.info("Failed to get web app backend state", e);
        }
        // Timeline (bounds 0 and 100) and interest are filled only for WRITE_CONF holders. Other
        // callers get only the redacted object.
        if (keepSensitiveInfo) {
            summary.object = webApp;
            summary.timeline = timelinesService.getObjectTimeline_NT(webApp, 0, 100);
            summary.interest = interestsService.getObjectAndUserInterest_noFail(authCtx, webApp);
        } else {
            summary.object = WebAppUtils.removeSensitiveInfos(webApp);
        }
        // The trusted-code report is computed for every caller, after the read transaction has
        // closed.
        summary.trustedCodeReport = trustedCodeService.computeWebAppTrustedCodeReport_NT(authCtx, projectKey, webAppId);
        writeJSON(resp, summary);
    }

    @AuditInline
    @RequestMapping("/api/webapps/create")
    public void create(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String name, @RequestParam String type, @RequestParam(required=false) String templateDesc, @RequestParam(required=false, defaultValue="{}") String config, @RequestParam(required=false) String initialParams) throws Exception {
        WebApp webApp;
        WebAppsService.WebAppCreateResponse creation;
        AuthCtx authCtx;
        String precomputedFingerprint;
        // Creation, the license and safe-code checks, writing the code files and the commit all
        // share this write transaction. A check that throws after the web app was created
        // therefore stops before commitV is reached.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // config defaults to an empty JSON object. initialParams is parsed only when non-blank
            // and otherwise passed as null.
            JsonObject cfg = JSON.parse(config, JsonObject.class);
            JsonObject prm = StringUtils.isNotBlank(initialParams) ? JSON.parse(initialParams, JsonObject.class) : null;
            creation = createWebAppFromTemplate(authCtx, projectKey, name, type, templateDesc, prm, cfg);
            webApp = creation.webapp;
            WebAppHandler wah = WebAppHandler.buildHandler(webApp);
            // The meta is looked up by the requested type, not by the created object, and it
            // decides which checks follow.
            WebAppMeta meta = WebAppRegistry.getMeta(type);
            // Custom web apps skip the license check on web apps. Every other type must pass it.
            if (!meta.isCustomWebApp()) {
                licenseEnforcementService.checkWebappsAllowed(authCtx);
            }
            // The right demanded depends on the type. Shiny needs the R code right. Bokeh and Dash
            // need the Python code right, and Code Studio has its own label. Any other non-custom
            // type needs the Python code right only when its backend is enabled.
            if (meta == ShinyWebAppMeta.META) {
                authCtx.failIfNoSafeCode("Write R code");
            } else if (meta == BokehWebAppMeta.META || meta == DashWebAppMeta.META) {
                authCtx.failIfNoSafeCode("Write Python code");
            } else if (meta instanceof CodeStudioWebAppMeta) {
                authCtx.failIfNoSafeCode("Code Studio");
            } else {
                if (webApp.params.isBackendEnabled() && !meta.isCustomWebApp()) {
                    authCtx.failIfNoSafeCode("Write Python code");
                }
            }
            // Code files are written before the fingerprint is precomputed, so the fingerprint is
            // taken over the code just written, still inside the transaction.
            wah.writeCodeFiles();
            // The precomputed fingerprint is carried out of the transaction and handed to
            // autoTrustIfNeededWebApp_NT at the end.
            precomputedFingerprint = trustedCodeService.precomputeFingerprintIfPossiblyNeeded_T(authCtx, webApp.projectKey, webApp.id);
            t.commitV("Created web app %s (%s.%s)", webApp.name, webApp.projectKey, webApp.id);
            // The audit event is emitted only after commitV, so a failed creation emits no
            // webapp-create event.
            auditTrailService.generic("webapp-create")
                    .with("projectKey", projectKey)
                    .with("webAppId", webApp.id)
                    .with("webappType", webApp.type)
                    .emit();
        }

        // The web app is re-read in a fresh read transaction, so the later steps work on the
        // committed state rather than on the in-memory creation result.
        try (Transaction t = transactionService.beginRead()) {
            webApp = webAppsService.getOrNull(webApp.projectKey, webApp.id);
        }
        WebAppsService.WebAppSaveResponse ret = creation.resp;
        JsonObject userVariables = variablesService.getForProject(webApp.projectKey).getAllVariablesTyped();
        // Only virtual web apps get their backend handled at creation, with both flags of
        // onSave_NT set to true. The resulting state goes into the response.
        if (webApp.isVirtual) {
            ret.backendState = backendsManager.onSave_NT(authCtx, webApp, userVariables, true, true);
        }
        // Auto-trust runs last, outside any transaction, using the fingerprint computed before the
        // commit.
        trustedCodeService.autoTrustIfNeededWebApp_NT(authCtx, webApp.projectKey, webApp.id, precomputedFingerprint);
        writeJSON(resp, ret);
    }

    /**
     * Decides how the serialized template is read. A null, blank or whitespace-only value, or the
     * literal "null", means no template. A JSON object with a templateType member is parsed again
     * as an enterprise starter-code template reference and goes to createFromTemplateReference.
     * Any other object is parsed again as a WebAppTemplateDesc for the plain create. For example,
     * "  null " trims to "null" and yields a null template. The first parse only inspects the
     * members; the second binds to the concrete type.
     */
    private WebAppsService.WebAppCreateResponse createWebAppFromTemplate(AuthCtx authCtx, String projectKey, String name, String webAppType,
                                                                         @Nullable String templateDesc, @Nullable JsonObject params, JsonObject config) throws Exception {
        String serializedTemplate = StringUtils.trimToNull(templateDesc);
        JsonObject templatePayload = serializedTemplate == null || "null".equals(serializedTemplate)
                                     ? null
                                     : JSON.parse(serializedTemplate, JsonObject.class);
        if (templatePayload != null && templatePayload.has("templateType")) {
            EnterpriseWebAppStarterCodeTemplate templateReference = JSON.parse(serializedTemplate, EnterpriseWebAppStarterCodeTemplate.class);
            return webAppsService.createFromTemplateReference(authCtx, projectKey, name, webAppType, templateReference, params, config);
        }

        WebAppTemplateDesc template = templatePayload == null ? null : JSON.parse(serializedTemplate, WebAppTemplateDesc.class);
        return webAppsService.create(authCtx, projectKey, name, webAppType, template, params, config);
    }

    @AuditedCall(
        value = {"msgType", "webapp-trust", "projectKey", "${projectKey}", "webAppId", "${webAppId}", "trustForEverybody", "${trustForEverybody}"}
    )
    @RequestMapping(value="/api/webapps/trust", method = RequestMethod.POST)
    @ResponseBody
    public TrustedCodeService.TrustedCodeCheckReport trust(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String webAppId,
                                        @RequestParam boolean trustForEverybody, @RequestParam String fingerprint) throws Exception {
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // The session user is cast to DSSAuthCtx, which the trust service methods below take.
            // A session yielding another AuthCtx kind fails on this cast.
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
        }
        // checkCanTrust_NT gets exactly the arguments of trustWebApp_NT and is called first. The
        // report returned by trustWebApp_NT is the response body.
        trustedCodeService.checkCanTrust_NT(authCtx, projectKey, webAppId, trustForEverybody, fingerprint);
        return trustedCodeService.trustWebApp_NT(authCtx, projectKey, webAppId, trustForEverybody, fingerprint);
    }

    @AuditInline
    @RequestMapping("/api/webapps/save")
    public void save(HttpServletRequest req, HttpServletResponse resp, @RequestParam String webAppData, @RequestParam(required=false) String commitMessage, @RequestParam(required=false, defaultValue="false") boolean forceRestartBackend) throws Exception {
        // The web app is parsed from the client payload before any transaction. The project key,
        // id and type used by every check below are therefore the ones submitted.
        WebApp webApp = JSON.parse(webAppData, WebApp.class);
        AuthCtx authCtx;
        WebAppsService.WebAppSaveResponse ret;
        String precomputedFingerprint;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPermAndCanCreateWebContent(authCtx, webApp.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // The license rule matches create. Shiny needs the R code right. Bokeh, Dash and any
            // non-custom type with an enabled backend need the Python code right. Other types pass
            // without a safe-code check.
            WebAppMeta meta = WebAppRegistry.getMeta(webApp.type);
            if (!meta.isCustomWebApp()) {
                licenseEnforcementService.checkWebappsAllowed(authCtx);
            }
            if (meta == ShinyWebAppMeta.META) {
                authCtx.failIfNoSafeCode("Write R code");
            } else if (meta == BokehWebAppMeta.META || meta == DashWebAppMeta.META || (webApp.params.isBackendEnabled() && !meta.isCustomWebApp())) {
                authCtx.failIfNoSafeCode("Write Python code");
            }

            // The result is discarded. The call only requires that the web app already exists
            // before save overwrites it.
            webAppsService.getMandatoryUnsafe(webApp.projectKey, webApp.id);
            ret = webAppsService.save(webApp, false);
            // Code files come from the submitted object and are written after the definition is
            // saved, and both steps come before the fingerprint is precomputed.
            WebAppHandler wah = WebAppHandler.buildHandler(webApp);
            wah.writeCodeFiles();
            precomputedFingerprint = trustedCodeService.precomputeFingerprintIfPossiblyNeeded_T(authCtx, webApp.projectKey, webApp.id);
            // After the write, webApp is replaced by the stored version. Everything after the
            // transaction therefore works on what was saved, not on the raw payload.
            webApp = webAppsService.getMandatoryUnsafe(webApp.projectKey, webApp.id);
            // Virtual web apps are never committed. For others, a non-blank commitMessage replaces
            // the default message.
            if (!ret.isVirtual) {
                if (StringUtils.isNotBlank(commitMessage)) {
                    t.commit(commitMessage, 0, MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
                } else {
                    t.commit(String.format("Saved web app %s (%s.%s)", webApp.name, webApp.projectKey, webApp.id), 0, MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
                }
            }
            auditTrailService.generic("webapp-save")
                    .with("projectKey", webApp.projectKey)
                    .with("webAppId", webApp.id)
                    .with("webappType", webApp.type)
                    .emit();
        }
        // Project variables are read after the transaction and passed to the backend handling.
        JsonObject userVariables = variablesService.getForProject(webApp.projectKey).getAllVariablesTyped();
        // The backend restart is forced when the caller asks for it or when the web app is
        // virtual, and the state is returned in the response.
        ret.backendState = backendsManager.onSave_NT(authCtx, webApp, userVariables, forceRestartBackend || ret.isVirtual, true);
        ret.trustedCodeReport = trustedCodeService.autoTrustIfNeededWebApp_NT(authCtx, webApp.projectKey, webApp.id, precomputedFingerprint);
        // Thumbnail capture is best effort. Its failure is only logged, so a successful save is
        // still reported.
        try {
            webAppScreenshotsService.startScreenshotCaptureIfNeeded(authCtx, webApp.getRef());
        } catch (Exception e) {
            logger.warn("Failed to trigger webapp thumbnail generation for " + webApp.projectKey + "." + webApp.id, e);
        }
        writeJSON(resp, ret);
    }

    @AuditInline
    @RequestMapping("/api/webapps/save-metadata")
    public void saveMetadata(HttpServletRequest req, HttpServletResponse resp, @RequestParam String webAppData) throws Exception {
        // Unlike save, this handler parses the payload inside the transaction. It runs no license
        // or safe-code check, writes no code files, leaves the backend untouched, and commits even
        // for virtual web apps. Nothing is written to the response body.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            WebApp webApp = JSON.parse(webAppData, WebApp.class);
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPermAndCanCreateWebContent(user, webApp.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Like in save, the result is discarded. The call requires the web app to exist before
            // it is overwritten.
            webAppsService.getMandatoryUnsafe(webApp.projectKey, webApp.id);
            webAppsService.save(webApp, false);
            t.commit(String.format("Saved web app %s (%s.%s)", webApp.name, webApp.projectKey, webApp.id), 0, MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
            auditTrailService.generic("webapp-save")
                    .with("projectKey", webApp.projectKey)
                    .with("webAppId", webApp.id)
                    .with("webappType", webApp.type)
                    .emit();
        }
    }

    @AuditInline
    @RequestMapping("/api/webapps/copy")
    public void copy(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String webAppId, @RequestParam String newWebAppName) throws Exception {
        AuthCtx user;
        WebApp webApp;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPermAndCanCreateWebContent(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The original is read before copying to require that it exists and to supply its name
            // to the commit message.
            WebApp originalWebApp = webAppsService.getMandatory(projectKey, webAppId);
            // The copy stays in the same project, so projectKey appears as both source and target
            // in the commit message and in the audit event.
            webApp = webAppsService.copy(projectKey, webAppId, newWebAppName);
            t.commitV("Copied web app %s into %s (%s.%s into %s.%s)", originalWebApp.name, newWebAppName, projectKey, webAppId, projectKey, webApp.id);
            auditTrailService.generic("webapp-create")
                    .with("projectKey", projectKey)
                    .with("webAppId", webApp.id)
                    .with("fromProjectKey", projectKey)
                    .with("fromWebAppId", webAppId)
                    .with("webappType", webApp.type)
                    .emit();
        }
        // As in save, thumbnail capture runs after the transaction, and its failure only logs.
        try {
            webAppScreenshotsService.startScreenshotCaptureIfNeeded(user, webApp.getRef());
        } catch (Exception e) {
            logger.warn("Failed to trigger webapp thumbnail generation for " + webApp.projectKey + "." + webApp.id, e);
        }
        writeJSON(resp, webApp);
    }

    @AuditedCall(
        value = {"msgType", "webapp-view", "projectKey", "${projectKey}", "webAppId", "${webAppId}"}
    )
    @RequestMapping("/api/webapps/get-backend-state")
    public void getBackendState(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String webAppId) throws Exception {
        WebApp webApp;
        boolean keepSensitiveInfo = false;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            // WRITE_CONF alone is enough and keeps sensitive detail. Without it, READ_CONF is
            // required and the state comes back without sensitive detail.
            if (permissionsService.hasProjectPrivilege(u, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                keepSensitiveInfo = true;
            } else {
                projectsService.checkPerm(u, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }
            webApp = webAppsService.getMandatoryUnsafe_noCode(projectKey, webAppId);
        }
        // The state is computed after the transaction, from the definition read without code.
        writeJSON(resp, webAppsService.getBackendState(webApp, keepSensitiveInfo));
    }

    /**
     * Body of get-backend-url. running stays false and location stays null unless the backends
     * manager holds a backend for the web app.
     */
    public static class BackendUrl {
        public boolean running;
        public String location;
    }

    /**
     * The public check comes first, so an anonymous caller (null authCtx) may reach a public web
     * app. For a non-public one, a missing user raises NotAuthenticatedException, which view turns
     * into a login redirect. A present user must have dashboard read permission on ref, with
     * contextProjectKey as context.
     */
    private void checkViewPermission(@Nullable AuthCtx authCtx, SmartObjectRef ref, String contextProjectKey, WebApp webApp) throws IOException, DKUSecurityException {
        WebAppSecurityInfo secInfo = WebAppSecurityInfo.create(webApp);

        if (secInfo.isPublic()) {
            return;
        }
        if (authCtx != null) {
            projectsService.failIfNoDashboardReadPermission(authCtx, ref, contextProjectKey);
        } else {
            throw new NotAuthenticatedException("not-authenticated", "This webapp requires authentication on DSS first");
        }
    }

    @AuditedCall(
        value = {"msgType", "trusted-code-report-get", "projectKey", "${projectKey}", "webAppId", "${webAppId}"}
    )
    @RequestMapping("/api/webapps/get-trusted-code-report")
    @ResponseBody
    public TrustedCodeService.TrustedCodeCheckReport getTrustedCodeReport(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String webAppId) throws Exception {
        AuthCtx authCtx;
        WebApp webApp;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // The id is parsed as a smart reference. Its objectId replaces webAppId, and its
            // project key, resolved against the request's projectKey, picks where the web app is
            // loaded from. The permission check still gets the request's projectKey as context.
            SmartObjectRef ref = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.WEB_APP, webAppId);
            webAppId = ref.objectId;
            String resolvedProjectKey = ref.getProjectKey(projectKey);
            webApp = webAppsService.getMandatoryUnsafe(resolvedProjectKey, webAppId);
            checkViewPermission(authCtx, ref, projectKey, webApp);
        }
        // The report is computed outside the transaction, keyed on the loaded web app's own
        // project key and id.
        return trustedCodeService.computeWebAppTrustedCodeReport_NT(authCtx, webApp.projectKey, webApp.id);
    }

    @AuditedCall(
        value = {"msgType", "webapp-view", "projectKey", "${projectKey}", "webAppId", "${webAppId}"}
    )
    @RequestMapping("/api/webapps/get-backend-url")
    public void getBackendUrl(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String webAppId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // getUser rather than getMandatoryUser, so a request without a session gets as far as
            // checkViewPermission and is accepted for a public web app.
            AuthCtx authCtx = authService.getUser(req);
            SmartObjectRef ref = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.WEB_APP, webAppId);
            webAppId = ref.objectId;
            String resolvedProjectKey = ref.getProjectKey(projectKey);
            logger.info("Getting webapp url for " + resolvedProjectKey + "." + webAppId);
            WebApp webApp = webAppsService.getMandatoryUnsafe(resolvedProjectKey, webAppId);
            checkViewPermission(authCtx, ref, projectKey, webApp);

            BackendUrl ret = new BackendUrl();
            // running is true whenever the manager returns a backend object. The location is
            // whatever URL that backend reports.
            WebAppBackend backend = backendsManager.getBackendOrNull(resolvedProjectKey, webAppId);
            if (backend != null) {
                ret.running = true;
                ret.location = backend.getBackendUrl();
            }
            writeJSON(resp, ret);
        }
    }

    @AuditedCall(
        value = {"msgType", "webapp-protected-view"}
    )
    @RequestMapping("/api/webapps/check-access/{projectKey}/{webAppId}/")
    public void checkAccess(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String webAppId) throws Exception {
        AuthCtx authCtx;
        AnyLoc webAppLoc;
        try (Transaction t = transactionService.beginRead()) {
            // The studio URL header is set before any check can throw, so the reason headers below
            // can refer the caller to the same address.
            resp.setHeader("X-DKU-studioUrl", RemoteRunNetworkingUtils.getStudioExternalURL());
            // The session is read without the XSRF check, and a missing session gives null instead
            // of an error.
            authCtx = authService.getUserNoXSRF(req);
            webAppLoc = AnyLoc.resolveSmart(projectKey, webAppId);
            WebApp webApp = webAppsService.getOrNull(webAppLoc.getProjectKey(), webAppLoc.getId());
            // An unknown web app is refused with the same UnauthorizedException code as a denied
            // access.
            if (webApp == null) {
                throw new UnauthorizedException("Webapp not found", "webapp-access-failed");
            }
            if (authCtx == null) {
                // Without a user session, fall back to a ticket or API key when backend API access is enabled
                WebAppMeta meta = WebAppRegistry.getMeta(webApp.type);
                boolean backendAPIAccessEnabled = false;
                // Custom web apps take the flag from their plugin descriptor, only for base types
                // STANDARD and DASH, with a null flag counting as false. Built-in Standard, Dash
                // and Code Studio web apps take it from their params. Every other case leaves it
                // false.
                if (meta instanceof CustomWebAppMeta) {
                    CustomWebAppDesc desc = ((CustomWebAppMeta)meta).loaded.desc;
                    if ("STANDARD".equals(desc.baseType)) {
                        backendAPIAccessEnabled = desc.backendAPIAccessEnabled != null && desc.backendAPIAccessEnabled;
                    } else if ("DASH".equals(desc.baseType)) {
                        backendAPIAccessEnabled = desc.backendAPIAccessEnabled != null && desc.backendAPIAccessEnabled;
                    }
                } else if (webApp.params instanceof StandardWebAppMeta.StandardWebAppParams) {
                    backendAPIAccessEnabled =  ((StandardWebAppMeta.StandardWebAppParams)webApp.params).backendAPIAccessEnabled;
                } else if (webApp.params instanceof DashWebAppMeta.DashWebAppParams) {
                    backendAPIAccessEnabled =  ((DashWebAppMeta.DashWebAppParams)webApp.params).backendAPIAccessEnabled;
                } else if (webApp.params instanceof CodeStudioWebAppMeta.CodeStudioWebAppParams) {
                    backendAPIAccessEnabled =  ((CodeStudioWebAppMeta.CodeStudioWebAppParams)webApp.params).backendAPIAccessEnabled;
                }
                if (backendAPIAccessEnabled) {
                    try {
                        // A missing or invalid ticket or key is swallowed. authCtx then stays null
                        // and the public check below decides.
                        authCtx = metaAuthService.getTicketOrKey(req);
                    } catch (NotAuthenticatedException ignored) {
                    }
                }
            }
            WebAppSecurityInfo securityInfo = WebAppSecurityInfo.create(webApp);
            // For a non-public web app, a missing user leads to NotLoggedInException and a present
            // one must have dashboard read permission. Each refusal first sets an explanatory
            // X-DKU-accessForbiddenReason header.
            if (!securityInfo.isPublic()) {
                if (authCtx == null) {
                    resp.setHeader("X-DKU-accessForbiddenReason", "The webapp backend cannot be accessed without being logged into <a href=\""+RemoteRunNetworkingUtils.getStudioExternalURL()+"\">DSS</a>.");
                    throw new NotLoggedInException("Not logged in DSS");
                }
                // The permission is checked on the reference built from the path value of
                // webAppId, with the path projectKey as context, not on the resolved location.
                if (!projectsService.hasDashboardReadPermission(authCtx, SmartObjectRef.fromSmartName(ITaggingService.TaggableType.WEB_APP, webAppId), projectKey)) {
                    resp.setHeader("X-DKU-accessForbiddenReason", "The webapp backend cannot be accessed with the current credentials. Use a different login <a href=\""+RemoteRunNetworkingUtils.getStudioExternalURL()+"\">DSS</a>");
                    throw new UnauthorizedException("Access to project rejected", "webapp-access-failed");
                }
            }
        }

        // The trust check applies to every accepted caller, including anonymous access to a public
        // web app, in which case authCtx is null. It runs after the read transaction.
        TrustedCodeService.TrustedCodeCheckReport trustedCodeReport = trustedCodeService.computeWebAppTrustedCodeReport_NT(authCtx, webAppLoc.getProjectKey(), webAppLoc.getId());
        if (!trustedCodeReport.canAccess) {
            resp.setHeader("X-DKU-accessForbiddenReason", "The webapp is not trusted. You need to trust this webapp in <a href=\""+RemoteRunNetworkingUtils.getStudioExternalURL()+"\">DSS</a> before accessing it.");
            throw new UnauthorizedException("Webapp is not trusted", "webapp-access-failed");
        }

        logger.info("Accept for " + (authCtx == null ? "unauthenticated user" : authCtx) + " on " + projectKey + "." + webAppId);
        // Acceptance is signalled by status 200 alone, and no body is written.
        resp.setStatus(200);
    }

    @AuditedCall(
        value = {"msgType", "webapp-backend-restart", "projectKey", "${projectKey}", "webAppId", "${webAppId}"}
    )
    @RequestMapping("/api/webapps/restart-backend")
    public void restartBackend(HttpServletRequest req, HttpServletResponse resp,  @RequestParam String projectKey, @RequestParam String webAppId) throws Exception {
        AuthCtx authCtx = null;
        WebApp webApp;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // The privilege is checked from the request itself. authCtx, obtained just before, is
            // used only for the restart call.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            webApp = webAppsService.getMandatoryUnsafe(projectKey, webAppId);
        }
        // The restart runs outside the transaction and returns a FutureResponse that is written as
        // is.
        FutureResponse<WebAppBackendInstance.BackendState> ret = webAppsService.restartBackend_NT(authCtx, webApp);
        writeJSON(resp, ret);
    }

    @AuditedCall(
        value = {"msgType", "webapp-backend-stop", "projectKey", "${projectKey}", "webAppId", "${webAppId}"}
    )
    @RequestMapping("/api/webapps/stop-backend")
    public void stopBackend(HttpServletRequest req, HttpServletResponse resp,  @RequestParam String projectKey, @RequestParam String webAppId) throws Exception {
        WebApp webApp;
        try (Transaction t = transactionService.beginRead()) {
            // The only guard is WRITE_CONF checked from the request. Nothing is written to the
            // response after the backend is stopped.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            webApp = webAppsService.getMandatoryUnsafe_noCode(projectKey, webAppId);
        }
        webAppsService.stopBackend(webApp);
    }

    @AuditedCall(
        value = {"msgType", "webapp-view", "projectKey", "${projectKey}", "webAppId", "${webAppId}"}
    )
    @RequestMapping("/api/webapps/view")
    public void view(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String webAppId) throws Exception {
        String html;
        WebApp webApp;
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // The session is read without the XSRF check, and a missing session gives null.
            // checkViewPermission then decides whether that is acceptable.
            authCtx = authService.getUserNoXSRF(req);
            SmartObjectRef ref = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.WEB_APP, webAppId);
            webApp = webAppsService.getMandatoryUnsafe(ref.getProjectKey(projectKey), ref.objectId);
            checkViewPermission(authCtx, ref, projectKey, webApp);
        } catch (NotAuthenticatedException ex) {
            String redirectTo = req.getHeader("X-DKU-Redirect-To");
            if (StringUtils.isBlank(redirectTo)) {
                redirectTo = "/webapps/" + projectKey + "/" + webAppId + "/";
            }
            resp.sendRedirect("/?redirectTo=" + URLEncoder.encode(redirectTo, "UTF-8"));
            return;
        }

        TrustedCodeService.TrustedCodeCheckReport trustedCodeReport = trustedCodeService.computeWebAppTrustedCodeReport_NT(authCtx, webApp.projectKey, webApp.id);
        // HTML is built only when the trusted-code report allows access. Otherwise a fixed message
        // is served in place of the page.
        if (trustedCodeReport.canAccess) {
            try (Transaction t = transactionService.beginRead()) {
                WebAppHandler wah = WebAppHandler.buildHandler(webApp);
                html = wah.getHtml(0);
                // A null result from getHtml is replaced by a plain message, so a response body is
                // always written.
                if (html == null) {
                    html = "The web app has not been published yet.";
                }
            }
        } else {
            html = "Webapp is not trusted";
        }

        writeHTML(resp, html);
    }

    @AuditedCall(
        value = {"msgType", "admin-webapps-list-all-states"}
    )
    @RequestMapping("/api/webapps/list-all-backends-states")
    public void listAllBackendStates(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getUser(req);
            // Admin-only, checked inside the read transaction. The states are listed afterwards,
            // outside it.
            authService.failIfNotAdmin(user);
        }
        writeJSON(resp, webAppsService.listAllBackendStates_NT());
    }

    @AuditedCall(
            value = {"msgType", "webapp-start-tensorboard", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "taskId", "${taskId}", "sessionId", "${sessionId}"}
    )
    @RequestMapping("/api/webapps/webapp-start-tensorboard")
    public void startTensorboardIfNotRunning(HttpServletRequest req, HttpServletResponse resp,
                                             @RequestParam String projectKey, @RequestParam String analysisId,
                                             @RequestParam String taskId, @RequestParam String sessionId) throws Exception {
        // The task location is built from the three ids. sessionId is passed on separately to the
        // start call.
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, taskId);
        boolean keepSensitiveInfo = false;
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            // Same rule as get-backend-state: WRITE_CONF keeps sensitive detail, otherwise
            // READ_CONF is required.
            if (permissionsService.hasProjectPrivilege(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                keepSensitiveInfo = true;
            } else {
                projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }
        }
        FutureResponse<WebAppBackendInstance.BackendState> result = tensorBoardService.startTensorboardIfNotRunning(loc, sessionId, user, keepSensitiveInfo);
        // A null result is replaced by an empty FutureResponse, so the client always receives an
        // object.
        if (result != null) {
            writeJSON(resp, result);
        } else {
            writeJSON(resp, new FutureResponse<>());
        }
    }

    @AuditedCall(
            value = {
                    "msgType", "webapp-convert-to-custom",
                    "projectKey", "${projectKey}",
                    "webappId", "${webappId}",
                    "targetPluginId", "${targetPluginId}",
                    "newWebAppType", "${newWebAppType}"
            }
    )
    @RequestMapping("/api/webapps/convert-to-custom")
    public void convertToCustom(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String projectKey, @RequestParam String webappId,
                                @RequestParam String targetPluginId, @RequestParam String newWebAppType, @RequestParam String targetPluginMode) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // The authorization performed here is the plugin-development privilege.
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // Enum.valueOf throws IllegalArgumentException for a mode name that is not a
        // TargetPluginMode constant, before any conversion starts.
        DevPluginsService.TargetPluginMode mode = DevPluginsService.TargetPluginMode.valueOf(targetPluginMode);
        DevPluginsService.WebAppConversionResult ret = webAppsService.convertWebAppToCustom(projectKey, webappId, targetPluginId, mode, newWebAppType, authCtx);
        writeJSON(resp, ret);
    }

    @AuditedCall(
            value = {"msgType", "webapp-list-logs", "projectKey", "${projectKey}", "webAppId", "${webAppId}"}
    )
    @RequestMapping("/api/webapps/list-logs")
    public void listLogs(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String webAppId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // The XSRF-free variant of the READ_CONF check, after which logs are listed outside
            // the transaction.
            projectsService.checkPermNoXSRF(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        writeJSON(resp, webAppsService.listLogs(projectKey, webAppId));
    }

    @AuditedCall(
            value = {"msgType", "webapp-get-log", "projectKey", "${projectKey}", "webAppId", "${webAppId}"}
    )
    @RequestMapping("/api/webapps/get-log-tail")
    public void getWebAppLogTail(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String projectKey,
                                 @RequestParam String webAppId,
                                 @RequestParam String runId, @RequestParam String logFilename) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPermNoXSRF(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        File runDir = AbstractWebAppBackendRunner.getWebAppRunDir(projectKey, webAppId, runId);
        // The log file name is resolved under the run directory through getWithin rather than by
        // plain concatenation.
        File logFile = DKUFileUtils.getWithin(runDir, logFilename);
        SmartLogTail logTail;
        // A missing or zero-length file yields a tail holding the single line "Empty file" instead
        // of an error. Otherwise the file is tailed with a limit of 500.
        if (!logFile.exists() || logFile.length() <= 0) {
            logTail = new SmartLogTail();
            logTail.appendLine("Empty file");
        } else {
            logTail = DKUtils.smartTailFile(logFile, 500);
        }
        // The tail is wrapped in an object under the key logTail.
        writeJSON(resp, JF.obj().withJSON("logTail", logTail).get());
    }

    @AuditedCall(
            value = {"msgType", "webapp-get-log", "projectKey", "${projectKey}", "webAppId", "${webAppId}"}
    )
    @RequestMapping("/api/webapps/get-raw-log")
    public void getWebAppRawLog(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String projectKey,
                                @RequestParam String webAppId,
                                @RequestParam(required=false) String runId,
                                @RequestParam String logFilename) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPermNoXSRF(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        File runDir;
        // A blank runId selects the latest run. Otherwise the named run directory is used.
        if (StringUtils.isBlank(runId)) {
            runDir = AbstractWebAppBackendRunner.getLatestWebAppRunDir(projectKey, webAppId);
        } else {
            runDir = AbstractWebAppBackendRunner.getWebAppRunDir(projectKey, webAppId, runId);
        }
        // No latest run gives null, answered with 404 and a plain text message.
        if (runDir == null) {
            resp.setStatus(404);
            resp.getWriter().write("no run found");
            return;
        }
        File logFile = DKUFileUtils.getWithin(runDir, logFilename);
        if (!logFile.exists()) {
            resp.setStatus(404);
            resp.getWriter().write("log file not found");
            return;
        }
        // writeLog checks again after resolving any compressed variant of the file.
        writeLog(resp, runDir, logFile, logFilename);
    }

    @AuditedCall(
            value = {"msgType", "webapp-get-diagnostic", "projectKey", "${projectKey}", "webAppId", "${webAppId}"}
    )
    @RequestMapping("/api/webapps/backend-diagnosis")
    public void getBackendDiagnostic(HttpServletRequest req, HttpServletResponse resp,
                                     @RequestParam String projectKey,
                                     @RequestParam String webAppId,
                                     @RequestParam(required=false) String runId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // A mandatory user is needed here because authCtx is passed to the redaction step that
            // builds the archive.
            authCtx = authService.getMandatoryUserNoXSRF(req);
            projectsService.checkPermNoXSRF(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        File runDir;
        if (StringUtils.isBlank(runId)) {
            runDir = AbstractWebAppBackendRunner.getLatestWebAppRunDir(projectKey, webAppId);
        } else {
            runDir = AbstractWebAppBackendRunner.getWebAppRunDir(projectKey, webAppId, runId);
        }
        if (runDir == null) {
            resp.setStatus(404);
            resp.getWriter().write("no run found");
            return;
        }

        // A run directory object may be returned for a run that does not exist on disk. That case
        // is answered with 404 at the end.
        if (runDir.exists()) {
            WebAppBackend backend = backendsManager.getBackendOrNull(projectKey, webAppId);
            // A live backend gathers its extra files into the run directory first, so they are
            // included in the archive written below.
            if (backend != null) {
                backend.gatherFilesForDiagnostic(runDir, runId);
            }

            String runDirFilename = runDir.getName();
            resp.setContentType("application/zip");
            // For project P, web app W and run directory r1, the download is named
            // dss-webapp-diag-P-W_r1.zip.
            resp.setHeader("Content-Disposition", "attachment; filename=\"dss-webapp-diag-" + projectKey + "-" + webAppId + "_" + runDirFilename + ".zip\"");
            resp.setStatus(HttpServletResponse.SC_OK);

            // Headers and status are set before the stream is opened because they cannot change
            // once the archive starts streaming. The zip is written straight into the response
            // with the fastest deflate level.
            try (ZipWriteFS zipDiag = new ZipWriteFS(resp.getOutputStream(), Deflater.BEST_SPEED)) {
                // The web app definition has a directory and a sibling JSON file under the
                // project's web_apps configuration. Both are handed to the redaction step.
                File webAppDefDir = ApplicationConfigurator.getFile("config", "projects", projectKey, "web_apps", webAppId);
                File webAppDefFile = ApplicationConfigurator.getFile("config", "projects", projectKey, "web_apps", webAppId + ".json");

                DiagConfigRedactionUtils.buildWebAppDiag(authCtx, zipDiag, runDir, webAppDefDir, webAppDefFile);
            }
        } else {
            resp.setStatus(404);
            resp.getWriter().write("run dir not found");
        }
    }

    private void writeLog(HttpServletResponse resp, File runDir, File logFile, String filename) throws IOException {
        // The file may be replaced by its compressed variant, so containment is checked again on
        // the resolved file below.
        logFile = DKUFileUtils.getWithAutoDecompress(logFile);
        // The resolved file must still lie inside the run directory and be a readable regular
        // file. Otherwise the answer is 404.
        if (!DKUFileUtils.isWithin(runDir, logFile) || !logFile.isFile() || !logFile.canRead()) {
            resp.setStatus(404);
            resp.getWriter().write("run log not found " + logFile.getAbsolutePath());
            return;
        }
        resp.setContentType("text/plain; charset=UTF-8");
        // .log is appended to the requested name, so filename stdout is served inline as
        // stdout.log.
        resp.setHeader("Content-Disposition", "inline; filename=\"" + filename + ".log\"");
        resp.setStatus(HttpServletResponse.SC_OK);
        // The decompressed content is copied to the buffered response stream, and both streams are
        // closed by try-with-resources.
        try (BufferedOutputStream bos = new BufferedOutputStream(resp.getOutputStream());
             InputStream fis = DKUFileUtils.readWithAutoDecompress(logFile)) {
            IOUtils.copy(fis, bos);
        }
    }

    @AuditedCall(
            value = {"msgType", "webapp-skin", "projectKey", "${projectKey}", "objectId", "${objectId}", "objectType", "${objectType}"}
    )
    @RequestMapping(value="/api/webapps/get-or-create-plugin-skin", method = RequestMethod.POST)
    public void getOrCreatePluginSkin(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String webAppType, @RequestParam JsonObject webAppConfig, @RequestParam(required=false) String webAppId, @RequestParam(required=false) String contextualCodeEnv) throws Exception {
        WebApp wa = null;
        AuthCtx authCtx;
        boolean keepSensitiveInfo = false;
        try (Transaction t = transactionService.beginRead()) {
            // An empty projectKey is rejected before the user is resolved.
            checkNotEmpty(projectKey);
            authCtx = authService.getMandatoryUser(req);
            if (permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                keepSensitiveInfo = true;
            } else {
                projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }

            // A contextual code env, when given, must be a Python environment this user may use.
            if (StringUtils.isNotBlank(contextualCodeEnv)) {
                codeEnvPermissionsService.failIfCodeEnvNotUsable(CodeEnvModel.EnvLang.PYTHON, contextualCodeEnv, authCtx);
            }

            // An explicit webAppId is tried first. If it is missing or unknown, a reusable web app
            // matching the type and config is looked up.
            if (StringUtils.isNotBlank(webAppId)) {
                wa = webAppsService.getOrNull(projectKey, webAppId);
            }
            if (wa == null) {
                wa = webAppsService.getReusableOrNull(authCtx, projectKey, webAppType, webAppConfig);
            }
        }

        // The config is mutated only after the lookup, so the reusable search saw it without the
        // $isSkin flag. Both branches below then carry the flag.
        webAppConfig.addProperty("$isSkin", true);
        WebAppBackendInstance.BackendState backendState = wa != null ? backendsManager.getState(wa, keepSensitiveInfo) : null;
        // backendDied is true only for a found web app with an enabled backend that is not alive.
        // With no web app, it is false.
        boolean backendDied = wa != null && wa.params.isBackendEnabled() && !WebAppBackendsManager.isBackendAlive(backendState);

        logger.info("Get or create plugin skin" +
                " webAppType=" + webAppType +
                " webAppId=" + webAppId +
                " webApp=" + (wa != null ? wa.type : "") +
                " config=" + JSON.prettyLog(webAppConfig) +
                " backendDied=" + backendDied);

        WebAppsService.WebAppCreateResponse ret;
        // Reuse needs a found web app of the same type whose backend has not died. The response is
        // built by hand, wrapping the current state as an already completed future. The new config
        // is set only on the in-memory object and is not saved.
        if (wa != null && StringUtils.equals(wa.type, webAppType) && !backendDied) {
            logger.info("Webapp is still running, use it");
            ret = new WebAppsService.WebAppCreateResponse();
            ret.resp = new WebAppsService.WebAppSaveResponse();
            ret.resp.webAppId = wa.id;
            if (backendState != null) {
                ret.resp.backendState = new FutureResponse<>();
                ret.resp.backendState.hasResult = true;
                ret.resp.backendState.result = backendState;
            }
            ret.webapp = wa;
            wa.config = webAppConfig;
        } else {
            try (RWTransaction t = transactionService.beginWriteForUI(req)) {
                // Otherwise a new virtual web app is created under a freshly generated id with the
                // name Plugin skin, using the transaction's user.
                webAppId = SecretKeyGenerator.generateSmall();
                WebAppMeta meta = WebAppRegistry.getMeta(webAppType);
                ret = webAppsService.createTimeoutableVirtual(t.getUser(), webAppId, projectKey, "Plugin skin", meta.getType(), null, null, webAppConfig, contextualCodeEnv);
                // When the new web app has an API key, the key is decrypted and looked up. It must
                // be project-scoped and is granted readProjectContent. Any other key kind throws,
                // leaving the transaction without a commit.
                if (StringUtils.isNotBlank(ret.webapp.apiKey)) {
                    PublicAPIKey keyObj = publicAPIKeysService.getKey(passwordEncryptionService.ensureDecryptedWithConfigKey(ret.webapp.apiKey));
                    if (keyObj instanceof ProjectScopePublicAPIKey) {
                        ((ProjectScopePublicAPIKey) keyObj).projectPrivileges.readProjectContent = true;
                    } else {
                        throw new IllegalArgumentException("Bad API key");
                    }
                    publicAPIKeysService.updateProjectAPIKey((ProjectScopePublicAPIKey) keyObj);
                }
                WebAppHandler wah = WebAppHandler.buildHandler(ret.webapp);
                wah.writeCodeFiles();
                t.commit("Create webapp skin " + webAppId);
            }
            // The code files are read into a deep copy, so the backend is started from the stored
            // code while ret.webapp, which is returned, stays as created.
            WebApp created = JSON.deepCopy(ret.webapp);
            WebAppHandler.buildHandler(created).readCodeFiles();
            JsonObject userVariables = variablesService.getForProject(projectKey).getAllVariablesTyped();
            // The backend restart is always forced for a new skin. Sensitive detail follows the
            // privilege computed above.
            ret.resp.backendState = backendsManager.onSave_NT(authCtx, created, userVariables, true, keepSensitiveInfo);
        }
        writeJSON(resp, ret);
    }

    /**
     * One logger under a fixed name is shared by all handlers, including the warnings from failed
     * thumbnail capture and key decryption.
     */
    private static final Logger logger = Logger.getLogger("dku.webapps.controller");
}
