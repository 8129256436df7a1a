package com.daltetra.dip.security.auth;

/**
 * Where a user or group comes from, and thus how it authenticates.
 */
public enum UserSourceType {
    LOCAL(10),
    LDAP(20),
    PAM(30),
    AZURE_AD(40),
    CUSTOM(50),
    /** Known locally but authenticated elsewhere (SSO) */
    LOCAL_NO_AUTH(60),
    SAAS(70);

    private final int defaultOrder;

    UserSourceType(int defaultOrder) {
        this.defaultOrder = defaultOrder;
    }

    /**
     * The rank of this source among authenticators and user suppliers when the settings give none:
     * lower ranks are tried first.
     */
    public int getDefaultOrder() {
        return defaultOrder;
    }
}
