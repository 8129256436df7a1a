package com.daltetra.fm.server.core;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the sync of tenants' licenses with the licensing server, which is not rebuilt here:
 * every refresh is refused, and the tenant keeps the license it has.
 */
@Service
public class LicenseSyncService {

    public void forceImmediateRefresh(String tenantId) {
        throw new IllegalStateException("No licensing server can be reached: the license of tenant " + tenantId + " was not refreshed");
    }
}
