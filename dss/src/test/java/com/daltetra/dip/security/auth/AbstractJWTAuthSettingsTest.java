package com.daltetra.dip.security.auth;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AbstractJWTAuthSettingsTest {

    static AbstractJWTAuthSettings staticKeys() {
        AbstractJWTAuthSettings settings = new AbstractJWTAuthSettings() {};
        settings.keysFormat = AbstractJWTAuthSettings.KeysFormat.STATIC_JWKS;
        settings.jwksSet = "{\"keys\":[]}";
        return settings;
    }

    @Test
    void fetchingTheKeySetKeepsEqualityAndHashCode() throws Exception {
        AbstractJWTAuthSettings fetched = staticKeys();
        AbstractJWTAuthSettings other = staticKeys();
        int hashBefore = fetched.hashCode();

        fetched.getJWKSet();

        assertEquals(other, fetched);
        assertEquals(hashBefore, fetched.hashCode());
    }
}
