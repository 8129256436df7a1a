/*
 * Lists OpenID Connect login failures as message codes. Each constant carries a short title and a
 * fixability category, and every one shown points at admin security settings.
 */
package com.daltetra.dip.security.sso;

import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;

public enum OpenIDErrorCode implements MessageCode {
    ERR_OPENID_IDP_EXCHANGE_CODE_FAILURE("Exchange code failed", FixabilityCategory.ADMIN_SETTINGS_SECURITY),

    ERR_OPENID_IDP_INVALID_ID_TOKEN("Invalid ID Token", FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_OPENID_SSO_UNKNOWN_USER("Unknown user", FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_OPENID_IDP_INVALID_JWK_URI("Invalid JWK_URI",FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_OPENID_IDP_INVALID_REDIRECT_URI("Invalid redirect URI",FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_OPENID_INVALID_NONCE("ID token invalid nonce", FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_OPENID_PKCE_CODE_VERIFIER_MISSING("PKCE code verifier missing", FixabilityCategory.ADMIN_SETTINGS_SECURITY);
    
    private final String title;
    private final FixabilityCategory fixability;

    /**
     * Title and category are fixed per constant when the enum is initialized.
     */
    private OpenIDErrorCode(String title, FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    /**
     * The code is the constant's identifier, such as "ERR_OPENID_INVALID_NONCE". Renaming a
     * constant therefore changes the code that users and logs see.
     */
    @Override
    public String getCode() {
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    @Override
    public FixabilityCategory getFixability() {
        return fixability;
    }
}
