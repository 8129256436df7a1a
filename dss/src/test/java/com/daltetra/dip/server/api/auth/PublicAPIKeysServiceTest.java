/*
 * Asking PublicAPIKeysService twice for an in-memory key with an empty requester and equal
 * arguments must return the identical instance.
 */
package com.daltetra.dip.server.api.auth;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class PublicAPIKeysServiceTest {

    @Test
    void anInMemoryKeyAskedForTwiceWithAnEmptyRequesterIsReused() {
        PublicAPIKeysService service = new PublicAPIKeysService();
        assertSame(service.getInMemoryAPIKey("", "backend", null), service.getInMemoryAPIKey("", "backend", null));
    }
}
