/*
 * Holds single sign-on configuration as plain public fields: a protocol choice, user remapping
 * rules, and separate SAML and SPNEGO setting groups. Defaults make a fresh instance select SAML,
 * the keytab preauth mode and realm stripping, with an empty rule list.
 */
package com.daltetra.dip.security;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class SSOSettings {
    public boolean enabled;

    public SSOProtocol protocol = SSOProtocol.SAML;
    /**
     * Starts as an empty list, so readers can iterate it without a null check unless something
     * assigns null.
     */
    public List<SSOUserRemappingRule> remappingRules = new ArrayList<>();

    /* SOC : SAML specifics */

    public String samlIDPMetadata;
    public SAMLSPParams samlSPParams;
    public String samlLoginAttribute;

    /* EOC */

    /* SOC : SPNEGO Specifics */
    public String spnegoKrb5File;

    /**
     * The group comments below pair PREAUTH_KEYTAB with the preauth login, password, keytab and
     * principal fields, and CUSTOM_LOGIN_CONF with the login conf file.
     */
    public SPNEGOMode spnegoMode = SPNEGOMode.PREAUTH_KEYTAB;

    /* GROUP PREAUTH */
    public String spnegoPreauthLogin;
    public String spnegoPreauthPassword;
    public String spnegoPreauthKeytab;
    public String spnegoPreauthPrincipal;

    /* GROUP JAAS CUSTOM */
    public String spnegoLoginConfFile;

    public boolean spnegoStripRealm = true;
    /* EOC */

    public enum SSOProtocol {
        SAML,
        SPNEGO,
    }

    public enum SPNEGOMode {
        PREAUTH_KEYTAB,
        CUSTOM_LOGIN_CONF,
    }

    public static class SSOUserRemappingRule {
        public String ruleFrom;
        public String ruleTo;
    }

    public static class SAMLSPParams {
        public String entityId;
        public String acsURL;
        public boolean signRequests;
        public String keystoreFile;
        public String keystorePassword;
        public String keyAlias;
    }
}
