package com.daltetra.dip.security.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class LegacyGlobalScopePublicAPIKeyTest {

    @Test
    void copyKeepsContainerConfAndConnectionPrivileges() {
        LegacyGlobalScopePublicAPIKey key = new LegacyGlobalScopePublicAPIKey();
        key.addContainerConfPrivilege("k8s-small");
        key.addUsableConnection("warehouse");

        LegacyGlobalScopePublicAPIKey copy = key.deepCopy();

        assertTrue(copy.hasContainerConfPrivilege("k8s-small"));
        assertTrue(copy.canUseConnection("warehouse"));
    }
}
