/*
 * Builds a SPNEGO authenticator from the SSO settings and uses it to authenticate servlet
 * requests, turning each outcome into a principal or one of three checked exceptions. The
 * constructor calls initSPNEGO, which fills a map of spnego.* init params in a fixed order:
 * defaults first, then mode-specific login config, then the krb5 path, and finally overrides read
 * from a dip property, so the overrides win. authenticate first rejects bare scheme headers, then
 * delegates to the authenticator.
 */
package com.daltetra.dip.security.sso;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Jul2Log4JHandler;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

import net.sourceforge.spnego.SpnegoAuthenticator;
import net.sourceforge.spnego.SpnegoHttpServletResponse;
import net.sourceforge.spnego.SpnegoPrincipal;

import org.apache.commons.lang.StringUtils;
import org.ietf.jgss.GSSException;

public class SpnegoHelper {

    /**
     * Thrown when the authenticator returns no principal but has set a status on the response,
     * meaning a challenge was already written and the client is expected to retry.
     */
    public static class SPNEGONegotiationPending extends Exception {
        public SPNEGONegotiationPending(String message) {
            super(message);
        }
    }

    /**
     * Thrown when no principal is returned and no response status was set, or when the
     * authenticator raises GSSException or IOException.
     */
    public static class SPNEGOAuthenticationFailure extends Exception {
        public SPNEGOAuthenticationFailure(String message, Throwable cause) {
            super(message, cause);
        }

        public SPNEGOAuthenticationFailure(String message) {
            super(message);
        }
    }

    /**
     * Thrown when the Authorization header is exactly "Basic" or "Negotiate" with no token after
     * it.
     */
    public static class SPNEGOAuthenticationBadRequest extends Exception {
        public SPNEGOAuthenticationBadRequest(String message) {
            super(message);
        }
    }

    /**
     * Expected value format is "key=value;key2=value2", parsed by applySpnegoInitParamsOverrides.
     */
    private static final String SPNEGO_INIT_PARAMS_OVERRIDES_DIP_PROPERTY = "dku.auth.spnego.initParamsOverrides";

    private final SpnegoAuthenticator spnegoAuthenticator;
    /**
     * Target of the generated JAAS login config in PREAUTH_KEYTAB mode; it is rewritten on each
     * initialisation in that mode and not used in other modes.
     */
    private final File loginConfFile;

    public SpnegoHelper(SSOSettings ssoSettings, File loginConfFile) throws GSSException, PrivilegedActionException, LoginException, IOException, URISyntaxException {
        this.loginConfFile = loginConfFile;
        this.spnegoAuthenticator = initSPNEGO(ssoSettings);
    }

    private SpnegoAuthenticator initSPNEGO(final SSOSettings ssoSettings) throws IOException, LoginException, GSSException, PrivilegedActionException, URISyntaxException {
        logger.info("Init SPNEGO authenticator");
        // Routes java.util.logging output of the "SpnegoHttpFilter" logger into the
        // dku.auth.spnego log4j logger.
        new Jul2Log4JHandler(DKULogger.getRealLogger("dku.auth.spnego")).bridge(Logger.getLogger("SpnegoHttpFilter"));
        Map<String, String> map = new HashMap<String, String>();
        map.put("spnego.allow.basic", "false");
        map.put("spnego.allow.localhost", "false");
        map.put("spnego.prompt.ntlm", "false");
        map.put("spnego.allow.unsecure.basic", "true");
        map.put("spnego.exclude.dirs","");

        switch (ssoSettings.spnegoMode) {
            // A blank preauth login or password is stored as an empty string rather than left out
            // of the map.
            case CUSTOM_LOGIN_CONF: {
                map.put("spnego.login.conf", "file://" + ssoSettings.spnegoLoginConfFile);
                if (StringUtils.isNotBlank(ssoSettings.spnegoPreauthLogin)) {
                    map.put("spnego.preauth.username", ssoSettings.spnegoPreauthLogin);
                } else {
                    map.put("spnego.preauth.username", "");
                }
                if (StringUtils.isNotBlank(ssoSettings.spnegoPreauthPassword)) {
                    map.put("spnego.preauth.password", ssoSettings.spnegoPreauthPassword);
                } else {
                    map.put("spnego.preauth.password", "");
                }
                break;
            }
            case PREAUTH_KEYTAB: {
                // The two entry names match the client and server module names set after the
                // switch; keytab path and principal are inserted as-is into the quoted values.
                String loginConf = "dss-spnego-client { com.sun.security.auth.module.Krb5LoginModule required; };\n";
                loginConf += String.format("dss-spnego-server { com.sun.security.auth.module.Krb5LoginModule required storeKey=true isInitiator=false\n"
                        + "   useKeyTab=true keyTab=\"%s\" principal = \"%s\" debug=true; };", ssoSettings.spnegoPreauthKeytab, ssoSettings.spnegoPreauthPrincipal);
                FileUtils.writeStringToFile(loginConfFile, loginConf, StandardCharsets.UTF_8);
                map.put("spnego.login.conf", "file://" + loginConfFile.getAbsolutePath());
                map.put("spnego.preauth.username", "");
                map.put("spnego.preauth.password", "");
                break;
            }
            // Other modes leave spnego.login.conf unset.
            default:
                // no specific configuration
                break;
        }
        // Set for every mode, so a custom login conf must define entries named dss-spnego-client
        // and dss-spnego-server.
        map.put("spnego.login.client.module", "dss-spnego-client");
        map.put("spnego.login.server.module", "dss-spnego-server");
        if (StringUtils.isNotBlank(ssoSettings.spnegoKrb5File)) {
            map.put("spnego.krb5.conf", "file://" + ssoSettings.spnegoKrb5File);
        } else {
            map.put("spnego.krb5.conf", System.getProperty("java.security.krb5.conf", "/etc/krb5.conf"));
        }
        map.put("spnego.allow.delegation", "true");
        map.put("spnego.logger.level", "1");

        // Runs last, so an override replaces any value set above and can also add new keys.
        applySpnegoInitParamsOverrides(map);

        return new net.sourceforge.spnego.SpnegoAuthenticator(map);
    }

    private void applySpnegoInitParamsOverrides(Map<String, String> map) {
        String rawOverrides = DKUApp.getProperty(SPNEGO_INIT_PARAMS_OVERRIDES_DIP_PROPERTY, "");
        if (StringUtils.isBlank(rawOverrides)) {
            return;
        }

        List<String> overriddenKeys = new ArrayList<>();
        // Example: "spnego.allow.basic=true;foo; =x" sets spnego.allow.basic to "true", warns on
        // "foo" (no '='), and warns on " =x" because its trimmed key is blank.
        for (String overrideEntry : rawOverrides.split(";")) {
            if (StringUtils.isBlank(overrideEntry)) {
                continue;
            }
            int equalIndex = overrideEntry.indexOf('=');
            // -1 means no '=' and 0 means the entry starts with '='; only the first '=' splits, so
            // a value may itself contain '=' and may be empty.
            if (equalIndex <= 0) {
                logger.warn("Ignoring invalid SPNEGO init param override entry: '"
                        + overrideEntry + "'. Expected format: key=value");
                continue;
            }

            String key = overrideEntry.substring(0, equalIndex).trim();
            if (StringUtils.isBlank(key)) {
                logger.warn("Ignoring SPNEGO init param override entry with blank key: '"
                        + overrideEntry + "'");
                continue;
            }

            String value = overrideEntry.substring(equalIndex + 1).trim();
            map.put(key, value);
            overriddenKeys.add(key);
        }

        // Logs only the key names, once, and only if at least one override was applied.
        if (!overriddenKeys.isEmpty()) {
            logger.warn("Applying SPNEGO init param overrides from dip property '"
                    + SPNEGO_INIT_PARAMS_OVERRIDES_DIP_PROPERTY + "'. Keys: " + overriddenKeys);
        }
    }

    public net.sourceforge.spnego.SpnegoPrincipal authenticate(HttpServletRequest req, SpnegoHttpServletResponse spnegoResponse)
            throws SPNEGOAuthenticationFailure, SPNEGONegotiationPending, SPNEGOAuthenticationBadRequest {
        String authHeader = req.getHeader("Authorization");
        // Matches only the whole header, so "Negotiate <token>" passes through to the
        // authenticator.
        if (authHeader != null && (authHeader.equals("Basic") || authHeader.equals("Negotiate"))) {
            throw new SPNEGOAuthenticationBadRequest("Invalid authorization header: " + authHeader);
        }
        try {
            net.sourceforge.spnego.SpnegoPrincipal principal = spnegoAuthenticator.authenticate(req, spnegoResponse);
            if (principal == null) {
                // A set status means the authenticator wrote a challenge, which is treated as
                // pending rather than failed.
                if (spnegoResponse.isStatusSet()) {
                    throw new SPNEGONegotiationPending("SPNEGO negotiation in progress.");
                }
                throw new SPNEGOAuthenticationFailure("SPNEGO Authentication failed.");
            } else {
                return principal;
            }
        } catch (GSSException | IOException e) {
            throw new SPNEGOAuthenticationFailure("SPNEGO Authentication failed.", e);
        }
    }

    /**
     * Static, so it is already initialised when the constructor calls initSPNEGO.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.auth.sso");

}
