/*
 * Sets up a SPNEGO (Kerberos) authenticator from the SSO settings once, at construction, and then
 * hands each HTTP request to it. The SpnegoHttpFilter java.util.logging output is first bridged
 * into the application's logging. The authenticator's options come from a map of fixed switches
 * plus mode-dependent JAAS and krb5 locations; in PREAUTH_KEYTAB mode a JAAS login configuration
 * is generated and written to the given file.
 */
package com.daltetra.dip.security.sso;

import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Jul2Log4JHandler;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedActionException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import jakarta.servlet.http.HttpServletRequest;

import net.sourceforge.spnego.SpnegoAuthenticator;
import net.sourceforge.spnego.SpnegoHttpServletResponse;
import net.sourceforge.spnego.SpnegoPrincipal;

import org.apache.commons.lang.StringUtils;
import org.ietf.jgss.GSSException;

public class SpnegoHelper {
    private static final DKULogger logger = DKULogger.getLogger("dku.auth.sso");

    private final SpnegoAuthenticator spnegoAuthenticator;
    /**
     * Target of the generated JAAS config in PREAUTH_KEYTAB mode; it is overwritten on every
     * construction.
     */
    private final File loginConfFile;

    public SpnegoHelper(SSOSettings ssoSettings, File loginConfFile) throws GSSException, PrivilegedActionException, LoginException, IOException, URISyntaxException {
        // Assigned before initSPNEGO runs because that method writes to this file.
        this.loginConfFile = loginConfFile;
        spnegoAuthenticator = initSPNEGO(ssoSettings);
    }

    private SpnegoAuthenticator initSPNEGO(SSOSettings ssoSettings) throws IOException, LoginException, GSSException, PrivilegedActionException, URISyntaxException {
        logger.info("Init SPNEGO authenticator");
        new Jul2Log4JHandler(DKULogger.getRealLogger("dku.auth.spnego")).bridge(Logger.getLogger("SpnegoHttpFilter"));

        // Fixed switches: Basic and NTLM prompts off, and localhost requests are not exempted from
        // negotiation.
        Map<String,String> map = new HashMap<>();
        map.put("spnego.allow.basic", "false");
        map.put("spnego.allow.localhost", "false");
        map.put("spnego.prompt.ntlm", "false");
        map.put("spnego.allow.unsecure.basic", "true");

        switch (ssoSettings.spnegoMode) {
            case CUSTOM_LOGIN_CONF:
                // A user-supplied JAAS file must define the "dss-spnego-client" and
                // "dss-spnego-server" entries named below.
                map.put("spnego.login.conf", "file://" + ssoSettings.spnegoLoginConfFile);
                // Blank credentials are stored as empty strings, so both preauth keys are always
                // present in the map.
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
            case PREAUTH_KEYTAB:
                // Two JAAS entries: a plain Krb5 client, and a server that reads its key from the
                // configured keytab for the configured principal, both inserted inside quotes as
                // given.
                String loginConf ="dss-spnego-client { com.sun.security.auth.module.Krb5LoginModule required; };\n";
                loginConf += String.format("dss-spnego-server { com.sun.security.auth.module.Krb5LoginModule required storeKey=true isInitiator=false\n   useKeyTab=true keyTab=\"%s\" principal = \"%s\" debug=true; };",
                    ssoSettings.spnegoPreauthKeytab, ssoSettings.spnegoPreauthPrincipal);

                FileUtils.writeStringToFile(loginConfFile, loginConf, StandardCharsets.UTF_8);
                map.put("spnego.login.conf", "file://" + loginConfFile.getAbsolutePath());
                map.put("spnego.preauth.username", "");
                map.put("spnego.preauth.password", "");
                break;
        }
        // These module names apply in both modes and must match the entry names in whichever login
        // config is used.
        map.put("spnego.login.client.module", "dss-spnego-client");
        map.put("spnego.login.server.module", "dss-spnego-server");
        if (StringUtils.isNotBlank(ssoSettings.spnegoKrb5File)) {
            map.put("spnego.krb5.conf", "file://" + ssoSettings.spnegoKrb5File);
        } else {
            map.put("spnego.krb5.conf", System.getProperty("java.security.krb5.conf", "/etc/krb5.conf"));
        }
        map.put("spnego.allow.delegation", "true");
        map.put("spnego.logger.level", "1");

        return new SpnegoAuthenticator(map);
    }

    /**
     * Runs the SPNEGO exchange for one request, writing any negotiate challenge to the wrapped
     * response.
     */
    public SpnegoPrincipal authenticate(HttpServletRequest req, SpnegoHttpServletResponse spnegoResponse) throws GSSException, IOException {
        return spnegoAuthenticator.authenticate(req, spnegoResponse);
    }

}
