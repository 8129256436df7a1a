/*
 * Serves the tenant-admin endpoints that read and replace the SSO part of the application
 * settings, and fetches an OpenID provider's discovery document for the admin UI. Each handler
 * first resolves the logged-in user and requires admin rights on that user's own tenant. A save
 * reads the whole settings object inside a write transaction, replaces only the SSO field, saves
 * and commits it, and only then has the SSO service apply the new settings. The discovery fetch
 * sends the request through the configured proxy and relays the provider's status and body back
 * unchanged.
 */
package com.daltetra.fm.server.core;

import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.id.Issuer;
import com.daltetra.dss.shadelib.com.nimbusds.openid.connect.sdk.op.OIDCProviderConfigurationRequest;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.security.sso.FMSSOService;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMUIAuthService;
import com.daltetra.fm.server.settings.SettingsDAO;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class SSOController extends DIPInternalControllerBase {

    @Autowired private FMUIAuthService uiAuthService;
    @Autowired private FMPermissionsService permissionsService;
    @Autowired private SettingsDAO settingsDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private FMSSOService ssoAssistants;

    @RequestMapping("/api/ui/sso/settings")
    public void getSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The permission check comes before any settings are read, so a non-admin gets nothing
        // back.
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        writeJSON(resp, FMApp.getFMSettingsUnsafe().ssoSettings);
    }

    @RequestMapping(value = "/api/ui/sso/settings", method = RequestMethod.PUT)
    public void saveSettings(HttpServletRequest req, HttpServletResponse resp, @RequestParam("ssoSettings") String ssoSettings) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);

        permissionsService.checkOwnTenantAdmin(authCtx);

        FMSettings fmSettings;

        // The whole settings object is read, patched and saved inside one transaction, so proxy
        // and other fields are written back as they were read. If parsing or saving throws, the
        // commit is never reached.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            fmSettings = settingsDAO.read();
            fmSettings.ssoSettings = JSON.parse(ssoSettings, SSOSettings.class);
            settingsDAO.save(fmSettings);
            t.commit("Save settings.json");
        }

        // This runs only after the transaction block exits normally, so a failed parse or save
        // never applies half-saved settings. The response echoes the parsed settings.
        ssoAssistants.applySettings();
        writeJSON(resp, fmSettings.ssoSettings);
    }

    @AuditedCall({"msgType", "fetch-openid-config"})
    @RequestMapping("/api/ui/sso/fetch-openid-config")
    public void fetchOpenIDConfig(HttpServletRequest req, HttpServletResponse resp, String wellKnownURL) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // The well-known suffix is stripped so the admin may paste either the issuer or the full
        // discovery URL, and the request built from the Issuer adds the standard suffix back.
        // replace removes every occurrence of the suffix, not only one at the end.
        OIDCProviderConfigurationRequest request = new OIDCProviderConfigurationRequest(new Issuer(wellKnownURL.replace("/.well-known/openid-configuration", "")));
        HTTPRequest httpRequest = request.toHTTPRequest();
        // The outgoing discovery call uses the proxy settings currently held by FMApp.
        ProxyUtils.applyProxySettings(FMApp.getFMSettingsUnsafe().proxySettings, httpRequest);
        HTTPResponse httpResponse = httpRequest.send();

        // The provider's status is set before the body is written, and the body is passed through
        // as a JSON string without being parsed.
        resp.setStatus(httpResponse.getStatusCode());
        writeJSONString(resp, httpResponse.getContent());
    }
}
