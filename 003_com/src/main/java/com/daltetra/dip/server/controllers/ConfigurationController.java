/*
 * Serves the HTTP endpoints for application configuration: translations, the app configuration and
 * homepage content, general and instance settings, variables, tests of LDAP and directory login
 * settings, themes, queued reports and events, and public API keys of global, project and personal
 * scope. Most handlers follow one pattern: open a read or write transaction through the
 * transaction service, check the caller inside it (admin, logged-in user, or a project privilege),
 * do the work through an injected service, commit if writing, then write the JSON result after the
 * transaction has closed. Handlers that change API keys commit before they emit an audit event, so
 * a failed commit leaves no audit record. Spring injects the collaborators as fields, and the
 * class holds no other state besides its logger. verifyPreRegistrationAuth is the helper that
 * getConfiguration calls.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.maintainance.InstanceInfoService;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.reports.ReflectedEventsService;
import com.daltetra.dip.reports.ReportsManagementService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.auth.NotLoggedInException;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.auth.UserAttributes;
import com.daltetra.dip.security.auth.UserAuthenticationService;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.azure.AzureADSettings;
import com.daltetra.dip.security.azure.DSSAzureADUserSupplier;
import com.daltetra.dip.security.ldap.LdapSettings;
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.dip.security.model.PersonalPublicAPIKey;
import com.daltetra.dip.security.model.ProjectScopePublicAPIKey;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.dip.server.recipes.RecipeVariablesHelper;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.GraphiteReportingService;
import com.daltetra.dip.server.services.HomepageContentService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.KernelGeneralSettingsService;
import com.daltetra.dip.server.services.LdapTestService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.ThemesService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.util.WebAppUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.variables.VariablesUpdateRunner;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.WikisService;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.id.Issuer;
import com.daltetra.dss.shadelib.com.nimbusds.openid.connect.sdk.op.OIDCProviderConfigurationRequest;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.EnumUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.MalformedParametersException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ConfigurationController extends DIPInternalControllerBase {

    /**
     * Enforces HTTP Basic credentials before registration, but only when the
     * dku.registration.preRegistrationAuthentication parameter is true. Otherwise it returns at
     * once and every caller passes. getConfiguration calls it only when the licensing mode is
     * NONE.
     */
    public void verifyPreRegistrationAuth(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        if (!ApplicationConfigurator.getParams().getBoolParam("dku.registration.preRegistrationAuthentication", false)) {
            return;
        }
        // A blank expected login or password is never compared, so with both left blank any
        // request that carries Basic credentials passes. A request with no decodable credentials
        // (credentials is null) always fails.
        String expectedLogin = ApplicationConfigurator.getParams().getParam("dku.registration.preRegistrationLogin", "");
        String expectedPass = ApplicationConfigurator.getParams().getParam("dku.registration.preRegistrationPassword", "");
        HTTPClientUtils.LoginPassword credentials = HTTPClientUtils.decodeAuth(req);
        boolean authOK = true;
        // For example, with login "admin" configured and the password left blank, admin/anything
        // passes and bob/anything fails. With both configured, both must match exactly, case
        // included.
        if (credentials == null ||
                (!StringUtils.isBlank(expectedLogin) && !expectedLogin.equals(credentials.login)) ||
                (!StringUtils.isBlank(expectedPass) && !expectedPass.equals(credentials.password))) {
            authOK = false;
        }
        if (!authOK) {
            // On failure the challenge header carries the configured realm. The 401 is sent first,
            // and then the SecurityException ends the calling handler, so getConfiguration returns
            // no config.
            String realm = ApplicationConfigurator.getParams().getParam("dku.registration.preRegistrationRealm", "DSS pre-register auth");
            resp.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authentication required");
            throw new SecurityException("Pre-authentication failed");
        }
    }

    /**
     * A liveness check with no authentication and no transaction. It always answers {"pong":
     * true}.
     */
    @AuditNotNeeded
    @RequestMapping("/api/ping")
    public void ping(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        writeJSON(resp, JF.obj().with("pong", true).get());
    }

    @AuditedCall({"msgType", "application-open"})
    @RequestMapping("/api/get-translations")
    @ETaggedResponseBody
    public ResponseEntity<Resource> getTranslations(HttpServletRequest req, HttpServletResponse resp,
            String location, String language) throws IOException {
        // The translation service resolves the file from the location and language pair. When it
        // returns null the client gets a 404 instead of a streamed JSON body.
        File translationsFile = translationService.getTranslationsFile(location, language);
        if (translationsFile == null) {
            return ResponseEntity.notFound().build();
        }
        return buildStreamedResponseEntity(translationsFile, MediaType.parseMediaType("application/json;charset=UTF-8"));
    }

    @AuditedCall({"msgType", "application-open"})
    @RequestMapping("/api/save-translations")
    public void saveTranslations(HttpServletRequest req, HttpServletResponse resp, String location, String language, String translations) throws IOException, UnauthorizedException {
        // The admin check runs in a short read transaction that closes before the file is saved,
        // so the save happens outside any transaction. The user lookup here uses
        // getMandatoryUserNoXSRF, while most other lookups in this class use getMandatoryUser.
        try (Transaction t = transactionService.beginRead()) {
          AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
          if (!authCtx.isAdmin()) {
            throw new UnauthorizedException("Cannot save translation files", "denied");
          }
        }
        translationService.saveTranslationsFile(location, language, translations);
    }

    @AuditedCall({"msgType", "application-open"})
    @RequestMapping("/api/get-configuration")
    @ETaggedResponseBody
    public GeneralSettingsService.AppConfig getConfiguration(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Builds the app config inside a read transaction. It applies the pre-registration gate
        // when no licensing mode is set, then attaches the frontend translations for a UI language
        // other than English.
        try (Transaction t = transactionService.beginRead()) {
          GeneralSettingsService.AppConfig c = generalSettingsService.getConfigurationInternal(req, resp);
          if (c.licensingMode == DKUApp.LicensingMode.NONE) {
              verifyPreRegistrationAuth(req, resp);
          }
          // Translations are skipped when there are no user settings, no language, or the language
          // is "en" in any case (for example "EN"). For "fr", the "frontend" translations for "fr"
          // are loaded into c.translations.
          if ((c.userSettings != null) && (c.userSettings.uiLanguage != null) && (!"en".equalsIgnoreCase(c.userSettings.uiLanguage))) {
              c.translations = translationService.getTranslations("frontend", c.userSettings.uiLanguage);
          }

          return c;
        }
    }

    @AuditedCall({"msgType", "application-open"})
    @RequestMapping("/api/get-home-articles")
    public void getHomeArticles(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        List<Article> articles;
        // The article list is computed for the logged-in user inside the transaction and
        // serialized only after the transaction closes.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            articles = homepageContentService.getHomeArticles(authCtx);
        }
        writeJSON(resp, articles);
    }

    @AuditedCall({"msgType", "application-open"})
    @RequestMapping("/api/get-homepage-promoted-content")
    public void getHomepagePromotedContent(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(defaultValue = "DESIGNER") HomepageContentService.HomepageVariant homepageVariant) throws Exception {
        List<HomepageContentService.HomepagePromotedContent> promotedContent;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            promotedContent = homepageContentService.getHomepagePromotedContent(authCtx, homepageVariant);
        }
        writeJSON(resp, promotedContent);
    }

    /**
     * The response shape for getPromotedContentSummary. Only the fields that match the object type
     * are filled: article, webApp, or dashboard together with projectSummary, plus
     * promotedDisplayName in every case.
     */
    @UIModel
    public static class PromotedContentSummary {
      public Article article;
      public WebApp webApp;
      public Dashboard dashboard;
      public ProjectsService.UIProject projectSummary;
      public String promotedDisplayName;
    }

    @AuditedCall({"msgType", "application-open"})
    @RequestMapping("/api/get-promoted-content-summary")
    public void getPromotedContentSummary(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam ITaggingService.TaggableType objectType,
            @RequestParam String objectId,
            @RequestParam(required = false) String promotedContentId) throws Exception {
        PromotedContentSummary summary = new PromotedContentSummary();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // Only articles, web apps and dashboards are accepted; any other type throws
            // IllegalArgumentException. For these three types, the READ permission check on the
            // object runs before anything is loaded.
            if (objectType == ITaggingService.TaggableType.ARTICLE || objectType == ITaggingService.TaggableType.WEB_APP || objectType == ITaggingService.TaggableType.DASHBOARD) {
              projectsService.checkPermissionRegardlessOfContext(authCtx, projectKey, objectType, objectId, SerializedProject.ReaderAuthorization.Mode.READ);

              switch (objectType) {
              case ARTICLE:

                  // A missing article leaves summary.article null, and the display name then falls
                  // back to objectId.
                  summary.article = wikisService.getArticleOrNullUnsafe(projectKey, objectId);
                  summary.promotedDisplayName = homepageContentService.getPromotedObjectDisplayName(authCtx, promotedContentId,
                          HomepageContentService.HomePromotableType.ARTICLE, projectKey, objectId,
                          summary.article != null ? summary.article.getDisplayName() : objectId);
                  break;
              case WEB_APP:

                  // The web app goes through removeSensitiveInfos before it is stored in the
                  // summary, and its display name is read from that result, not from the loaded
                  // object.
                  WebApp webApp = webAppsService.getMandatoryUnsafe(projectKey, objectId);
                  summary.webApp = WebAppUtils.removeSensitiveInfos(webApp);
                  summary.promotedDisplayName = homepageContentService.getPromotedObjectDisplayName(authCtx, promotedContentId,
                          HomepageContentService.HomePromotableType.WEB_APP, projectKey, objectId,
                          summary.webApp.getDisplayName());
                  break;
              case DASHBOARD:

                  // The dashboard is loaded with expanded content for the caller. The project
                  // summary is built with the general settings read through gsDAO.getUnsafe,
                  // passing true and false as its flags.
                  summary.dashboard = dashboardsService.getDashboardWithExpandedContent(projectKey, objectId, null, authCtx);
                  GeneralSettingsDAO.GeneralSettings generalSettings = gsDAO.getUnsafe();
                  summary.projectSummary = projectsService.getSummary(authCtx, projectKey, true, false, generalSettings);
                  summary.promotedDisplayName = homepageContentService.getPromotedObjectDisplayName(authCtx, promotedContentId,
                          HomepageContentService.HomePromotableType.DASHBOARD, projectKey, objectId,
                          summary.dashboard != null ? summary.dashboard.getDisplayName() : objectId);
                  break;
              default:
                  // Not reached for the three types admitted by the check above.
                  throw new IllegalStateException("Unsupported promoted content type: " + objectType);
              }
            } else {
                throw new IllegalArgumentException("Unsupported promoted content type: " + objectType);
            }

        }
        writeJSON(resp, summary);
    }

    /**
     * Identifies either a taggable object, whose type is a TaggableType name, or an app template,
     * whose type is "APP" and whose id is the template id. All fields are final and set only by
     * the constructor.
     */
    @UIModel
    public static class TaggableObjectRefOrAppRef {
      public final String projectKey;
      public final String type;
      public final String id;

      public TaggableObjectRefOrAppRef(String projectKey, String type, String id) {
        this.projectKey = projectKey;
        this.type = type;
        this.id = id;
      }

      @Override
      public String toString() {
        // Prints, for example, {projectKey:P1, type:ARTICLE, id:a1}.
        return "{projectKey:" + projectKey + ", type:" + type + ", id:" + id + "}";
      }
    }

    @AuditedCall({"msgType", "get-promoted-content-display-names"})
    @RequestMapping("/api/admin/get-promoted-content-display-names")
    @ResponseBody
    public Map<TaggableObjectRefOrAppRef, String> getPromotedContentDisplayNames(HttpServletRequest req,
        @RequestParam List<TaggableObjectRefOrAppRef> taggableObjectRefs) throws Exception {
      // Admin-only lookup of display names for a batch of references. Each reference is resolved
      // in its own try block, so one failure is logged and that reference is left out, and the map
      // can end up with fewer entries than the input list.
      Map<TaggableObjectRefOrAppRef, String> displayNamesMap = new HashMap<>();
      try (Transaction t = transactionService.beginRead()) {
        authService.failIfNotAdmin(req);
        for (TaggableObjectRefOrAppRef taggableObjectRefOrAppRef : taggableObjectRefs) {
          try {
            ITaggingService.TaggableType taggableType = null;
            // An "APP" reference takes its label from the app template manifest for its id. Any
            // other type must be a non-blank TaggableType name, checked with EnumUtils so that
            // valueOf below cannot throw. References that pass neither test are skipped with no
            // entry and no log.
            if ("APP".equals(taggableObjectRefOrAppRef.type)) {
              displayNamesMap.put(taggableObjectRefOrAppRef, appsService.getAppTemplateManifest_T(taggableObjectRefOrAppRef.id).label);
            } else if (StringUtils.isNotBlank(taggableObjectRefOrAppRef.type) && EnumUtils.isValidEnum(ITaggingService.TaggableType.class, taggableObjectRefOrAppRef.type)) {
              taggableType = ITaggingService.TaggableType.valueOf(taggableObjectRefOrAppRef.type);
              TaggableObjectsService.TaggableObjectRef taggableObjectRef = new TaggableObjectsService.TaggableObjectRef(taggableObjectRefOrAppRef.projectKey, taggableType, taggableObjectRefOrAppRef.id);
              // The taggable object is read without a permission check of its own; the only gate
              // is the admin check above.
              TaggableObjectsService.TaggableObject taggableObject = taggableObjectsReadService.getMandatoryUnsafe(taggableObjectRef);
              displayNamesMap.put(taggableObjectRefOrAppRef, taggableObject.getDisplayName());
            }
          } catch (Exception e) {
           logger.warn("Failed to get display name", e);
         }
        }
      }
      return displayNamesMap;
    }

    @AuditedCall({"msgType", "dss-settings-get"})
    @RequestMapping({"/api/get-dss-settings", "/api/tintercom/get-dss-settings"})
    public void getDSSSettings(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        KernelGeneralSettingsService.FeatureConfig cfg;
        try (Transaction t = transactionService.beginRead()) {
            // Served on two paths. The auth context may come from any source the meta auth service
            // accepts, looked up with the NoXSRF variant. A null context becomes
            // NotLoggedInException.
            AuthCtx authCtx = metaAuthService.getFromAnyNoXSRF(req);
            if (authCtx == null) {
                throw new NotLoggedInException("No authentication found");
            }
            cfg = kernelGeneralSettingsService.getFeatureConfig();
        } catch (Exception e) {
            callFailed(e, req, resp);
            return;
        }

        writeJSON(resp, cfg);
    }

    @AuditedCall({"msgType", "admin-read-settings"})
    @RequestMapping("/api/admin/get-general-settings")
    public void getGeneralSettings(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        GeneralSettingsDAO.GeneralSettings generalSettings;
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            // Reads general-settings.json straight through the transaction with readObjectDefault,
            // not through the general settings service. Any failure, including a failed admin
            // check, goes to callFailed.
            RelFile f = RelFile.global("general-settings.json");
            generalSettings = t.readObjectDefault(f, GeneralSettingsDAO.GeneralSettings.class);
        } catch (Exception e) {
            callFailed(e, req, resp);
            return;
        }

        writeJSON(resp, generalSettings);
    }

    @AuditedCall({"msgType", "fetch-openid-config"})
    @RequestMapping("/api/admin/fetch-openid-config")
    public void fetchOpenIDConfig(HttpServletRequest req, HttpServletResponse resp, String wellKnownURL) throws IOException, DKUSecurityException {

        // The admin check uses a read transaction that closes before the outbound HTTP call, so no
        // transaction is held while the provider responds.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        // The issuer is the given URL with the well-known suffix removed, and the request rebuilds
        // the discovery address from it. For example, host/realm/.well-known/openid-configuration
        // gives issuer host/realm. A URL without the suffix is used unchanged.
        OIDCProviderConfigurationRequest request = new OIDCProviderConfigurationRequest(new Issuer(wellKnownURL.replace("/.well-known/openid-configuration", "")));
        HTTPRequest httpRequest = request.toHTTPRequest();
        // The outbound request goes through the proxy from the application's proxy settings.
        httpRequest.setProxy(ApplicationConfigurator.getProxySettings().getProxy());

        try {
            HTTPResponse httpResponse = httpRequest.send();
            // The provider's status code and body are relayed as they are, so an error status or a
            // non-JSON body reaches the client unchanged.
            resp.setStatus(httpResponse.getStatusCode());
            writeJSONString(resp, httpResponse.getBody());
        } catch (Exception e) {
            // The full cause goes to the log only. The client gets an ApplicativeException that
            // names the endpoint and points to the logs.
            logger.error("Can't retrieve well known endpoint "
                    + request.getEndpointURI().toString() , e);
            callFailed(new ApplicativeException("Invalid well-known", "Can't retrieve well known endpoint "
                    + request.getEndpointURI().toString() + ". Logs may contain more details."), req, resp);
        }

    }

    @AuditedCall({"msgType", "admin-save-settings"})
    @RequestMapping("/api/admin/save-general-settings")
    public void saveGeneralSettings(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        // The data is parsed before any transaction opens, so malformed JSON fails without
        // starting a write.
        GeneralSettingsDAO.GeneralSettings gs = JSON.parse(data, GeneralSettingsDAO.GeneralSettings.class);

        AuthCtx authCtx;
        GeneralSettingsChangedEvent changeEvent;
        // The order matters. The settings are saved and committed first. Then
        // restartReporterIfNeeded runs in a read transaction. The event server check and the web
        // app reload follow and add to messages. Unused promoted content images are cleaned up
        // last.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);
            authCtx = authService.getMandatoryUser(req);
            // The change event returned by save is kept for reloadWebAppsIfNecessary below, which
            // runs after this transaction has closed.
            changeEvent = generalSettingsService.save(authCtx, gs);
            t.commit("Updated general settings");
        }
        try (Transaction t = transactionService.beginRead()) {
            graphiteReportingService.restartReporterIfNeeded();
        }
        // Both calls run outside any transaction opened here and report through the shared
        // messages object, which is the response body.
        generalSettingsService.checkEventServerSetting(authCtx, gs, messages);
        webAppsService.reloadWebAppsIfNecessary(authCtx, changeEvent, messages);
        // Cleanup runs in its own write transaction after the settings commit. When nothing was
        // deleted the transaction closes without a commit.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            boolean deleted = generalSettingsService.cleanupPromotedContentImages(gs);
            if (deleted)
                t.commit("Cleaned up unused promoted content images");
        }
        writeJSON(resp, messages);
    }

    @AuditedCall({"msgType", "test-welcome-email"})
    @RequestMapping("/api/admin/test-welcome-email")
    public void testWelcomeEmail(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String email,
            @RequestParam GeneralSettingsDAO.WelcomeEmailSettings welcomeEmailSettings,
            @RequestParam GeneralSettingsDAO.NotificationsSettings notificationsSettings,
            @RequestParam String studioMailAddress,
            @RequestParam List<IntegrationChannel> integrationChannels) throws Exception {
        // The admin check comes first, and a blank address is rejected only after it.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        if (StringUtils.isBlank(email)) {
            throw new IllegalArgumentException("An email address is required");
        }
        // The form values are laid over the object returned by getUnsafeAutoTXN, and no
        // transaction is committed here. The result is passed to testWelcomeEmail with the chosen
        // integration channels.
        GeneralSettingsDAO.GeneralSettings generalSettings = gsDAO.getUnsafeAutoTXN();
        // The welcome email settings always replace the stored ones, even when null. Notifications
        // are replaced only when given, and studioMailAddress only when it is not blank.
        generalSettings.welcomeEmailSettings = welcomeEmailSettings;
        generalSettings.notifications = notificationsSettings != null ? notificationsSettings : generalSettings.notifications;
        generalSettings.studioMailAddress = StringUtils.isBlank(studioMailAddress) ? generalSettings.studioMailAddress : studioMailAddress;
        usersService.testWelcomeEmail(email, generalSettings, integrationChannels);
    }

    @AuditedCall({"msgType", "invalidate-config-cache", "path", "${path}"})
    @RequestMapping("api/admin/invalidate-config-cache")
    public void invalidateConfigCache(HttpServletRequest req, HttpServletResponse resp, String path) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        transactionService.invalidateCache(RelFile.fromPath(path));
    }

    @AuditedCall({"msgType", "admin-variables-update-execute"})
    @RequestMapping("/api/admin/execute-variables-update")
    public void executeVariablesUpdate(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The runner works on the open write transaction, and its changes persist only through the
        // commit. Because the admin check is inside the transaction, a non-admin caller leaves
        // nothing committed.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);

            VariablesUpdateRunner vur = new VariablesUpdateRunner();
            vur.doUpdate(t);
            t.commit("Executed code-based refresh of variables");
        }
    }

    @AuditNotNeeded
    @RequestMapping("/api/variables/expand-expr")
    public void expandVariable(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String expr) throws Exception {
        Id id;
        // Needs READ_CONF on the project. The expanded string is wrapped in an Id for the JSON
        // response.
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            id = new Id(variablesService.getForProject(projectKey).getAsString(expr));
        }

        writeJSON(resp, id);
    }

    @AuditNotNeeded
    @RequestMapping("/api/variables/expand-expr-unresolved")
    public void expandVariableAllowUnresolved(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String expr) throws Exception {
        String expandedExpr;
        try (Transaction t = transactionService.beginRead()) {
            // If READ_CONF is denied, WRITE_DASHBOARDS is tried next. If that check fails too, its
            // DKUSecurityException propagates.
            try {
                projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            } catch (DKUSecurityException securityException) {
                // Fall back to the dashboard writing permission
                projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
            }

            // Passing true to expandAllowUnresolved returns the expanded text even when some
            // references cannot be resolved, unlike the getAsString call in expandVariable.
            expandedExpr = variablesService.getForProject(projectKey).expandAllowUnresolved(expr, true);
        }

        writeJSON(resp, expandedExpr);
    }

    @AuditedCall({"msgType", "get-variables", "projectKey", "${projectKey}"})
    @RequestMapping("/api/variables")
    public void getVariables(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws DKUSecurityException, IOException {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // The user is captured inside the transaction because the variables context is built
            // after the transaction closes. The permission fallback is the same as in
            // expandVariableAllowUnresolved.
            authCtx = authService.getMandatoryUser(req);
            try {
                projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            } catch (DKUSecurityException securityException) {
                // Fall back to the dashboard writing permission
                projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
            }
        }

        RecipeVariablesHelper helper = new RecipeVariablesHelper();
        // The context is built for the caller and the project, with null as the third argument,
        // and all of its variables are serialized.
        VariablesContext vc = helper.getVariablesContext(authCtx, projectKey, null);

        writeJSON(resp, vc.getAllVariables());
    }

    @AuditedCall({"msgType","admin-variables-read"})
    @RequestMapping("/api/admin/get-global-variables")
    public void getGlobalVariables(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String object;
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            // The file is read as raw UTF-8 text through readStringUTF8ForJson5Default, and the
            // string itself is serialized, not a parsed object.
            object = VariablesService.readStringUTF8ForJson5Default(new RelFile("variables.json"), t);
        }
        writeJSON(resp, object);
    }

    @AuditedCall({"msgType","admin-variables-save"})
    @RequestMapping("/api/admin/save-global-variables")
    public void saveGlobalVariables(HttpServletRequest req, HttpServletResponse resp, @RequestParam String data) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);

            // Accepts either a raw JSON object or a quoted string that wraps one. When data does
            // not start with "{", the first and last characters are dropped. For example,
            // "{\"a\":1}" with its surrounding quotes becomes {"a":1} once unescaped. Unescaping
            // is applied in both cases, and a value shorter than two characters that does not
            // start with "{" makes substring throw.
            String jsonStr = data.startsWith("{") ? data : data.substring(1, data.length() - 1);
            String unescapedJsonStr = StringEscapeUtils.unescapeJson(jsonStr);
            try {
                // The parse only validates the text. Invalid JSON becomes
                // MalformedParametersException before the write, so nothing is committed.
                JSON.parse(unescapedJsonStr, JsonObject.class);
            } catch (JsonSyntaxException e) {
                throw new MalformedParametersException("Input global variables JSON is not valid");
            }

            // The unescaped text is written as it is, so the stored file keeps the caller's
            // formatting.
            t.writeStringUTF8("variables.json", unescapedJsonStr);
            t.commit("Executed code-based refresh of variables");
        }
    }

    @AuditedCall({"msgType", "admin-get-instance-info"})
    @RequestMapping("/api/admin/get-instance-info")
    @ResponseBody
    public InstanceInfoService.InstanceInfo getInstanceInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The admin check uses a short read transaction. The instance info is then computed
        // outside it, with true as the argument.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        return instanceInfoService.get(true);
    }

    @AuditNotNeeded
    @RequestMapping("/api/pop-next-report")
    public void getNextReport(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            // Any logged-in user passes, looked up with the NoXSRF variant. The report is fetched
            // after the transaction closes.
            authService.getMandatoryUserNoXSRF(req);
        }
        ReportsManagementService.ReadyReport rr = reportsManagementService.popNextReport();
        // An empty JSON object means no report is ready. Otherwise the copy produced by
        // cloneWithoutPrivateInfo is sent, not the report itself.
        if (rr == null) {
            writeJSON(resp, new JsonObject());
        } else {
            writeJSON(resp, rr.cloneWithoutPrivateInfo());
        }
    }

    @RequestMapping("/api/pop-reflected-events")
    public void popReflectedEvents(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The admin check runs in a read transaction, and the batch returned by popBatchToSend is
        // fetched and serialized after it closes.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        writeJSON(resp, reflectedEventsService.popBatchToSend());
    }

    @AuditedCall({"msgType", "admin-ldap-test"})
    @RequestMapping("/api/admin/test-ldap-settings")
    public void testLdapSettings(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        LdapTestService.LdapTestSettingsResult res;
        // Settings are parsed from the form and tested without being saved. Exceptions from
        // parsing or testing propagate to the caller.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            LdapSettings settings = JSON.parse(data, LdapSettings.class);
            res = ldapTestService.testSettings(settings);
        }
        writeJSON(resp, res);
    }

    /**
     * The outcome of a directory settings test. The first constructor marks success and keeps the
     * fetched user attributes. The second marks failure and keeps the serialized error. The field
     * that is not set stays null.
     */
    public class AzureADTestSettingsResult {
        public boolean connectionOK;
        public SerializedError connectionError;

        public UserAttributes userAttributes;

        public AzureADTestSettingsResult(UserAttributes userAttributes) {
            this.connectionOK = true;
            this.userAttributes = userAttributes;
        }

        public AzureADTestSettingsResult(SerializedError connectionError) {
            this.connectionOK = false;
            this.connectionError = connectionError;
        }
    }

    /**
     * Request body for testAzureADSettings: the settings to try and the user identity to look up
     * with them.
     */
    public static class TestAzureADSettings {
        public AzureADSettings azureADSettings;
        public UserIdentity userIdentity;
    }

    @AuditedCall({"msgType", "admin-azure-ad-test"})
    @RequestMapping("/api/admin/test-azure-ad-settings")
    public void testAzureADSettings(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        AzureADTestSettingsResult res;
        // Any exception thrown in the try block, whether from parsing, the user lookup or the
        // group mapping, is logged at info level and returned as a failed result instead of
        // propagating. The response is written in both cases.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            TestAzureADSettings testAzureADSettings = JSON.parse(data, TestAzureADSettings.class);
            // The supplier is built from the submitted settings, not the stored ones, so they can
            // be tried before saving.
            DSSAzureADUserSupplier dssAzureADUserSupplier = new DSSAzureADUserSupplier(passwordEncryptionService, testAzureADSettings.azureADSettings);
            UserAttributes userAttributes = dssAzureADUserSupplier.getUserAttributes(testAzureADSettings.userIdentity);
            // Group mapping uses toDkuGroups with the AZURE_AD source type and fills dkuGroupNames
            // on the returned attributes.
            userAttributes.dkuGroupNames = userAuthenticationService.toDkuGroups(userAttributes, UserSourceType.AZURE_AD);
            res = new AzureADTestSettingsResult(userAttributes);
        } catch (Exception e) {
            logger.info("Testing Azure AD failed", e);
            res = new AzureADTestSettingsResult(new SerializedError(e, false));
        }
        writeJSON(resp, res);
    }

    @AuditedCall({"msgType", "admin-ldap-test-user-details"})
    @RequestMapping("/api/admin/test-ldap-get-user-details")
    public void testLdapGetUserDetails(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        LdapTestService.LdapTestUserResult res;
        // Looks up one user's details with the LDAP request parsed from the form. Unlike
        // testAzureADSettings, exceptions propagate.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            LdapTestService.LdapRequest ldapRequest = JSON.parse(data, LdapTestService.LdapRequest.class);
            res = ldapTestService.getUserDetails(ldapRequest);
        }
        writeJSON(resp, res);
    }

    @AuditNotNeeded
    @RequestMapping("/api/admin/get-themes")
    public void getThemes(HttpServletRequest req, HttpServletResponse resp, String data) throws Exception {
        List<ThemesService.Theme> themes;
        // Requires only a logged-in user, not an admin. The data parameter is not read.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            themes = themesService.list(user);
        }
        writeJSON(resp, themes);
    }


    @AuditedCall({"msgType", "admin-read-apikeys"})
    @RequestMapping("/api/admin/publicapi/get-global-keys")
    public void getGlobalKeys(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        List<AbstractGlobalScopePublicAPIKey> apiKeys;
        // After the admin check, the managed key field is cleared on each listed key, inside the
        // transaction and before serialization.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);

            apiKeys = publicApiKeyService.listGlobalAPIKeys();
            apiKeys.forEach(AbstractGlobalScopePublicAPIKey::clearManagedKeyField);
        }
        writeJSON(resp, apiKeys);
    }

    @AuditedCall({"msgType", "admin-read-apikeys"})
    @RequestMapping("/api/admin/publicapi/get-global-key")
    public void getGlobalKey(HttpServletRequest req, HttpServletResponse resp, @RequestParam String keyId) throws Exception {
        AbstractGlobalScopePublicAPIKey apiKey;
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);

            // A key is looked up by its id, and its managed key field is cleared before the
            // transaction closes.
            apiKey = publicApiKeyService.getGlobalAPIKeyById(keyId);
            apiKey.clearManagedKeyField();
        }
        writeJSON(resp, apiKey);
    }

    @AuditedCall({"msgType", "admin-read-apikeys"})
    @RequestMapping("/api/admin/publicapi/get-global-key-details")
    public void getGlobalKeyDetails(HttpServletRequest req, HttpServletResponse resp, @RequestParam String key) throws IOException, DKUSecurityException {
        AbstractGlobalScopePublicAPIKey validApiKey = null;
        // The key value, not an id, identifies the key. It may arrive encrypted with the config
        // key and is decrypted before the transaction and the admin check.
        String decryptedKey = passwordEncryptionService.ensureDecryptedWithConfigKey(key);
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);

            final PublicAPIKey apiKey = publicApiKeyService.getKey(decryptedKey);
            // A key that is missing or not global in scope leaves validApiKey null, and the caller
            // gets the same "does not exist" error for both.
            if (apiKey instanceof AbstractGlobalScopePublicAPIKey) {
                validApiKey = (AbstractGlobalScopePublicAPIKey) apiKey;
                validApiKey.clearManagedKeyField();
            }
        }
        if (validApiKey == null) {
            throw ErrorContext.iae("Global API Key does not exist");
        }
        writeJSON(resp, validApiKey);
    }

    @AuditInline
    @RequestMapping("/api/admin/publicapi/create-global-key")
    public void createGlobalKey(HttpServletRequest req, HttpServletResponse resp, @RequestParam String key) throws Exception {
        // The label check runs before the transaction, so a key with no label is rejected without
        // opening a write.
        AbstractGlobalScopePublicAPIKey keyObj = JSON.parse(key, AbstractGlobalScopePublicAPIKey.class);
        if (StringUtils.isBlank(keyObj.label)) {
            throw ErrorContext.iae("API key must have a label");
        }
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);

            // The response is the object returned by the service, with its managed key field
            // cleared, not the parsed input.
            keyObj = publicApiKeyService.createGlobalAPIKey(keyObj);
            keyObj.clearManagedKeyField();
            t.commit("Created new public API Key, id: " + keyObj.id);
            // The audit event is emitted only after the commit, so a failed commit produces no
            // audit record.
            auditService.generic("admin-publicapi-key-create")
                    .with("id", keyObj.id)
                    .emit();
        }
        writeJSON(resp, keyObj);
    }

    @AuditInline
    @RequestMapping("/api/admin/publicapi/save-global-key")
    public void saveGlobalKey(HttpServletRequest req, HttpServletResponse resp, @RequestParam String key) throws Exception {
        // Unlike create, there is no label check here. The parsed key is passed whole to
        // updateGlobalAPIKeyById, and the response has no body.
        AbstractGlobalScopePublicAPIKey keyObj = JSON.parse(key, AbstractGlobalScopePublicAPIKey.class);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);

            publicApiKeyService.updateGlobalAPIKeyById(keyObj);
            t.commit("Updated public API Key, id:" + keyObj.id);
            auditService.generic("admin-publicapi-key-save")
                    .with("id", keyObj.id)
                    .emit();
        }
    }

    @AuditInline
    @RequestMapping("/api/admin/publicapi/delete-global-key")
    public void deleteGlobalKey(HttpServletRequest req, HttpServletResponse resp, @RequestParam String keyId) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authService.failIfNotAdmin(req);

            // The id in the commit message and the audit event comes from the key the service
            // returns.
            AbstractGlobalScopePublicAPIKey foundKey = publicApiKeyService.deleteGlobalAPIKeyById(keyId);
            t.commit("Deleted public API Key, id:" + foundKey.id);
            auditService.generic("admin-publicapi-key-delete")
                    .with("id", foundKey.id)
                    .emit();
        }
    }

    @AuditedCall({"msgType", "project-read-apikeys"})
    @RequestMapping("/api/admin/publicapi/get-project-api-keys")
    public void getProjectApiKeys(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        List<ProjectScopePublicAPIKey> apiKeys;
        try (Transaction t = transactionService.beginRead()) {
            // The project ADMIN privilege on projectKey gates the listing.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);

            apiKeys = publicApiKeyService.listProjectAPIKeys(projectKey);
        }
        writeJSON(resp, apiKeys);
    }

    @AuditedCall({"msgType", "project-read-apikey"})
    @RequestMapping("/api/admin/publicapi/get-api-key-details")
    public void getApiKey(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String secret) throws IOException, DKUSecurityException {
        // Looks a key up by its secret and returns it only if it can serve this project. A project
        // key must belong to projectKey, and a personal key must belong to the caller. Global
        // keys, unknown secrets and mismatches all end in the same error.
        PublicAPIKey validApiKey = null;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            final PublicAPIKey apiKey = publicApiKeyService.getKey(secret);
            if (apiKey instanceof ProjectScopePublicAPIKey) {
                final ProjectScopePublicAPIKey projectApiKey = (ProjectScopePublicAPIKey) apiKey;
                if (projectKey.equals(projectApiKey.projectKey)) {
                    validApiKey = projectApiKey;
                }
            } else if (apiKey instanceof PersonalPublicAPIKey) {
                // The caller is looked up only for personal keys. Ownership compares the key's
                // user with the caller's associated user.
                final AuthCtx ctx = authService.getMandatoryUser(req);
                final PersonalPublicAPIKey personalPublicAPIKey = (PersonalPublicAPIKey) apiKey;
                if (personalPublicAPIKey.user.equals(ctx.getAssociatedDSSUser())) {
                    validApiKey = personalPublicAPIKey;
                }
            }
        }
        if (validApiKey == null) {
            throw ErrorContext.iae("API Key does not exist or cannot be used for project " + projectKey);
        }
        writeJSON(resp, validApiKey);
    }

    @AuditInline
    @RequestMapping("/api/admin/publicapi/create-project-api-key")
    public void createProjectApiKey(HttpServletRequest req, HttpServletResponse resp, @RequestParam String key) throws Exception {
        // The label check runs before the transaction. The privilege is then checked on the
        // projectKey inside the parsed key, which is the project the key is created for.
        ProjectScopePublicAPIKey keyObj = JSON.parse(key, ProjectScopePublicAPIKey.class);
        if (StringUtils.isBlank(keyObj.label)) {
            throw ErrorContext.iae("API key must have a label");
        }
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, keyObj.projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);

            keyObj = publicApiKeyService.createProjectAPIKey(keyObj);
            t.commit("Created new public API Key, id:" + keyObj.id);
            auditService.generic("project-publicapi-key-create")
                    .with("id", keyObj.id)
                    .emit();
        }
        writeJSON(resp, keyObj);
    }

    @AuditInline
    @RequestMapping("/api/admin/publicapi/save-project-api-key")
    public void saveProjectApiKey(HttpServletRequest req, HttpServletResponse resp, @RequestParam String key) throws Exception {
        // The privilege is checked against keyObj.projectKey taken from the request body, and the
        // parsed key goes to updateProjectAPIKey unchanged.
        ProjectScopePublicAPIKey keyObj = JSON.parse(key, ProjectScopePublicAPIKey.class);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, keyObj.projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);

            publicApiKeyService.updateProjectAPIKey(keyObj);
            t.commit("Updated public API Key, id: " + keyObj.id);
            auditService.generic("project-publicapi-key-save")
                    .with("id", keyObj.id)
                    .emit();
        }
    }

    @AuditInline
    @RequestMapping("/api/admin/publicapi/delete-project-api-key")
    public void deleteProjectApiKey(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String keyId) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);

            // Deletion is scoped to both projectKey and keyId. The returned key supplies the id
            // used in the commit message and the audit event.
            ProjectScopePublicAPIKey foundKey = publicApiKeyService.deleteProjectAPIKeyById(projectKey, keyId);
            t.commit("Deleted public API Key, id:" + foundKey.id);
            auditService.generic("project-publicapi-key-delete")
                    .with("id", foundKey.id)
                    .emit();
        }
    }

    @AuditedCall({"msgType", "user-personal-apikeys-read"})
    @RequestMapping("/api/publicapi/list-personal-api-keys")
    public void listPersonalAPIKeys(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        List<PersonalPublicAPIKey> apiKeys;
        try (Transaction t = transactionService.beginRead()) {
            // Returns only the caller's own personal keys, through listMyPersonalAPIKeys.
            final AuthCtx ctx = authService.getMandatoryUser(req);
            apiKeys = publicApiKeyService.listMyPersonalAPIKeys(ctx);
        }
        writeJSON(resp, apiKeys);
    }

    @AuditInline
    @RequestMapping("/api/publicapi/create-personal-api-key")
    public void createPersonalAPIKey(HttpServletRequest req, HttpServletResponse resp, @RequestParam String label, @RequestParam String description) throws Exception {
        PersonalPublicAPIKey apiKey;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // The owner is the transaction's user (t.getUser()), not a request parameter. The
            // commit message names that user's associated user.
            apiKey = publicApiKeyService.createPersonalAPIKey(t.getUser(), label, description);
            t.commit("Created personal API key for  " + t.getUser().getAssociatedDSSUser() + ", id: " + apiKey.id);
            auditService.generic("user-personal-apikey-create")
                    .with("id", apiKey.id).emit();
        }
        writeJSON(resp, apiKey);
    }

    @AuditInline
    @RequestMapping("/api/publicapi/edit-personal-api-key")
    public void editPersonalAPIKey(HttpServletRequest req, HttpServletResponse resp, @RequestParam String id, @RequestParam String label, @RequestParam String description) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // Only callers authenticated as USER_FROM_UI may edit. An admin may edit any personal
            // key, while other users may edit only their own.
            if (t.getUser().getAuthSource() != AuthCtx.AuthSource.USER_FROM_UI)
                throw new SecurityException("Only users may do this");
            // An unknown id throws the error from orElseThrow. The admin flag comes from
            // getMandatoryUser, while the auth source and ownership come from t.getUser().
            PersonalPublicAPIKey personalApiKey = (PersonalPublicAPIKey) publicApiKeyService.getPersonalKeyById(id).orElseThrow(() -> ErrorContext.iae("Key to delete not found"));
            AuthCtx ctx = authService.getMandatoryUser(req);
            if (!ctx.isAdmin() && !personalApiKey.user.equals(t.getUser().getAssociatedDSSUser()))
                throw new SecurityException("You may not delete this API key");
            publicApiKeyService.updatePersonalAPIKey(id, label, description);
            t.commit("Edited personal API key for  " + t.getUser().getAssociatedDSSUser() + ", id: " + id);
            auditService.generic("user-personal-apikey-edit")
                    .with("id", id).emit();
        }
    }

    @AuditInline
    @RequestMapping("/api/publicapi/delete-personal-api-key")
    public void deletePersonalAPIKey(HttpServletRequest req, HttpServletResponse resp, @RequestParam String id) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // Uses the same USER_FROM_UI rule as editing, but with no admin override: only the
            // owner may delete here. adminDeletePersonalAPIKey deletes by id without an ownership
            // check.
            if (t.getUser().getAuthSource() != AuthCtx.AuthSource.USER_FROM_UI)
                throw new SecurityException("Only users may do this");
            PersonalPublicAPIKey personalApiKey = (PersonalPublicAPIKey) publicApiKeyService.getPersonalKeyById(id).orElseThrow(() -> ErrorContext.iae("Key to delete not found"));
            if (!personalApiKey.user.equals(t.getUser().getAssociatedDSSUser()))
                throw new SecurityException("You may not delete this API key");

            // The id used in the commit message and the audit event comes from the key the service
            // returns.
            PersonalPublicAPIKey foundKey = publicApiKeyService.deletePersonalAPIKeyById(id);
            t.commit("Deleted personal API Key for " + t.getUser().getAssociatedDSSUser() + ", id: " + foundKey.id);
            auditService.generic("user-personal-apikey-delete")
                    .with("id", foundKey.id).emit();
        }
    }

    @AuditedCall({"msgType", "admin-personal-apikeys-list"})
    @RequestMapping("/api/admin/publicapi/list-personal-api-keys")
    public void adminListPersonalAPIKeys(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        List<PersonalPublicAPIKey> personalKeys;
        try (Transaction t = transactionService.beginRead()) {
            // Admin rights are checked on the mandatory user's isAdmin flag, and a non-admin gets
            // a SecurityException.
            final AuthCtx ctx = authService.getMandatoryUser(req);
            if (!ctx.isAdmin()) {
                throw new SecurityException("You are not admin");
            }
            personalKeys = publicApiKeyService.getPersonalKeys();
        }
        writeJSON(resp, personalKeys);
    }

    @AuditedCall({"msgType", "admin-personal-apikey-delete"})
    @RequestMapping("/api/admin/publicapi/delete-personal-api-key")
    public void adminDeletePersonalAPIKey(HttpServletRequest req, HttpServletResponse resp, @RequestParam String id) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // Deletes any user's personal key by id after the isAdmin check, with no ownership
            // check and no inline audit event.
            final AuthCtx ctx = authService.getMandatoryUser(req);
            if (!ctx.isAdmin()) {
                throw new SecurityException("You are not admin");
            }
            publicApiKeyService.deletePersonalAPIKeyById(id);
            t.commit("Deleted personal API Key");
        }
    }

    @AuditedCall({"msgType", "admin-update-apikeys-lifetime"})
    @RequestMapping("/api/admin/publicapi/update-api-keys-lifetime")
    public void updateApiKeysLifetime(HttpServletRequest req, HttpServletResponse resp) throws Exception {
         // Applies updateApiKeysLifetime to existing keys inside one admin write transaction. The
         // changes persist only through the commit that follows.
         try (RWTransaction t = transactionService.beginWriteForUI(req)) {
          authService.failIfNotAdmin(req);

          publicApiKeyService.updateApiKeysLifetime();
          t.commit("Update existing API Keys lifetime");
        }
    }

    @Autowired
    private PublicAPIKeysService publicApiKeyService;
    /**
     * In this class, every read or write transaction is opened through this service, and it also
     * invalidates cache entries for invalidateConfigCache.
     */
    @Autowired
    private TransactionService transactionService;
    /**
     * Source of the admin checks and user lookups. In this class its calls are always made inside
     * an open transaction.
     */
    @Autowired
    private UIAuthService authService;
    /**
     * Used only by getDSSSettings, which accepts an auth context from any source.
     */
    @Autowired
    private MetaAuthService metaAuthService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private GeneralSettingsService generalSettingsService;
    @Autowired
    private HomepageContentService homepageContentService;
    @Autowired
    private KernelGeneralSettingsService kernelGeneralSettingsService;
    @Autowired
    private VariablesService variablesService;
    @Autowired
    private LdapTestService ldapTestService;
    @Autowired
    private ThemesService themesService;
    @Autowired
    private ReportsManagementService reportsManagementService;
    @Autowired
    private ReflectedEventsService reflectedEventsService;
    @Autowired
    private InstanceInfoService instanceInfoService;
    @Autowired
    private GraphiteReportingService graphiteReportingService;
    @Autowired
    private AuditTrailService auditService;
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    @Autowired
    private TranslationService translationService;
    /**
     * Read directly by getPromotedContentSummary and testWelcomeEmail, whereas getGeneralSettings
     * reads the settings file through the transaction.
     */
    @Autowired
    private GeneralSettingsDAO gsDAO;
    /**
     * Decrypts key values in getGlobalKeyDetails and is passed to the user supplier in
     * testAzureADSettings.
     */
    @Autowired
    private PasswordEncryptionService passwordEncryptionService;
    @Autowired
    private UserAuthenticationService userAuthenticationService;
    @Autowired
    private WebAppsService webAppsService;
    @Autowired
    private DashboardsService dashboardsService;
    @Autowired
    private WikisService wikisService;
    @Autowired
    private UsersService usersService;
    @Autowired
    private AppsService appsService;
    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;

    /**
     * Logs failed display-name lookups, failed OpenID discovery fetches and failed directory
     * settings tests.
     */
    private static final Logger logger = Logger.getLogger(ConfigurationController.class);
}
