/*
 * Turns an SSO-provided login into a local one: SPNEGO logins can first lose their realm, then
 * remapping rules rewrite the result.
 */
package com.daltetra.dip.security.sso;

import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.auth.UserRemappingRule;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserMapper {
    private final SSOSettings ssoSettings;

    public UserMapper(SSOSettings ssoSettings) {
        this.ssoSettings = ssoSettings;
    }

    public String remapProvidedLogin(String ssoProvidedLogin) {
        if (ssoSettings.protocol == SSOSettings.SSOProtocol.SPNEGO && ssoSettings.spnegoStripRealm) {
            // Keeps the text before the first "@", e.g. "user1@REALM" becomes "user1".
            ssoProvidedLogin = ssoProvidedLogin.split("@")[0];
        }

        // Rules are tried in order, each regex must match the whole login, and the first match
        // wins; e.g. "(.*)_ext" with "$1" maps "u_ext" to "u".
        for (UserRemappingRule rule : ssoSettings.remappingRules) {
            Pattern p = Pattern.compile(rule.ruleFrom);
            Matcher m = p.matcher(ssoProvidedLogin);
            if (m.matches()) {
                return m.replaceFirst(rule.ruleTo);
            }
        }
        return ssoProvidedLogin;
    }
}
