/*
 * Builds the security view of one web app from the instance-wide web app security settings and the
 * general settings. The public createPublic overloads read the general settings and differ only in
 * whether the security settings are passed in. create also adds the access token cookie name.
 * needsRestart compares two such views.
 */
package com.daltetra.dip.webapps;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.auth.UIAuthService;

import java.io.IOException;
import java.util.Objects;

/**
 * This is the fields of a WebAppSecuritySettings that we want to expose, with a few added calculations
 */
public class WebAppSecurityInfo {

    /**
     * Whether visitors must authenticate; isPublic returns its negation.
     */
    public boolean forceAuthentication;
    public boolean hideAccessToken;
    public String redirectUrl;
    public String accessTokenCookieName;

    public String vanityURL;

    public String studioUrl;
    public boolean backendCheckAccess;

    public GeneralSettingsDAO.WebAppSecuritySettings.RedirectMode redirectMode;

    public WebAppSecurityInfo() {
        // Starts at the default redirect mode; createPublic overwrites it from the settings.
        redirectMode = GeneralSettingsDAO.WebAppSecuritySettings.RedirectMode.DEFAULT;
    }

    public static WebAppSecurityInfo create(WebApp webApp) throws IOException, DKUSecurityException {
        WebAppSecurityInfo ret = createPublic(webApp);
        // Only create sets the cookie name; views from createPublic leave it null.
        ret.accessTokenCookieName = UIAuthService.getAccessCookieName();
        return ret;
    }

    public boolean isPublic() {
        return !forceAuthentication;
    }

    public static boolean isPublic(WebApp webApp) {
        return createPublic(webApp).isPublic();
    }

    public static WebAppSecurityInfo createPublic(WebApp webApp) {
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        return createPublic(webApp, generalSettings.webAppSecuritySettings, generalSettings);
    }

    public static WebAppSecurityInfo createPublic(WebApp webApp, GeneralSettingsDAO.WebAppSecuritySettings webAppSecuritySettings) {
        // The given security settings replace the stored ones, but the studio URL still comes from
        // the stored general settings.
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        return createPublic(webApp, webAppSecuritySettings, generalSettings);
    }
    private static WebAppSecurityInfo createPublic(WebApp webApp, GeneralSettingsDAO.WebAppSecuritySettings webAppSecuritySettings, GeneralSettingsDAO.GeneralSettings generalSettings) {

        WebAppSecurityInfo ret = new WebAppSecurityInfo();
        // A mode not listed in this switch leaves forceAuthentication at its default of false.
        switch (webAppSecuritySettings.requiredAuthenticationMode) {
            case LET_USER_DECIDE:
                ret.forceAuthentication = webApp.params.forceAuthentication;
                break;
            case ALL_BUT_ADMIN_WHITELIST:
                // A whitelisted web app is forced only if its own params force it; any other web
                // app is always forced.
                ret.forceAuthentication = !webAppSecuritySettings.requiredAuthenticationWhitelist.contains(webApp.getFullId()) || webApp.params.forceAuthentication;
                break;
        }
        for (SimpleKeyValue skv : webAppSecuritySettings.vanityURLs) {
            // The loop does not stop at a match, so with duplicate keys the last matching entry
            // wins.
            if (webApp.getFullId().equals(skv.key)) {
                ret.vanityURL = skv.value;
            }
        }
        // The token is hidden only when access tokens are disabled globally and this web app is
        // not on the token whitelist.
        ret.hideAccessToken = webAppSecuritySettings.disableAccessToken && !webAppSecuritySettings.accessTokenWhitelist.contains(webApp.getFullId());
        ret.redirectUrl = webAppSecuritySettings.webAppAuthCustomRedirectUrl;
        ret.redirectMode = webAppSecuritySettings.redirectMode;

        ret.studioUrl = generalSettings.studioExternalUrl;
        // The backend checks access unless no code is trusted and authentication is not forced
        ret.backendCheckAccess = 
                GeneralSettingsDAO.WebAppSecuritySettings.TrustedCodePolicy.NOBODY != webAppSecuritySettings.trustedCodePolicy || ret.forceAuthentication;

        return ret;
    }

    /**
     * Whether a change of forced authentication or vanity URL requires restarting the backend
     */
    public static boolean needsRestart(WebAppSecurityInfo previous, WebAppSecurityInfo updated) {
        // Changes to other fields, such as redirect URL or token hiding, do not call for a restart
        // here.
        return previous.forceAuthentication != updated.forceAuthentication ||
               !Objects.equals(previous.vanityURL, updated.vanityURL);
    }

}
