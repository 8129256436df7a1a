/*
 * Declares the n8n infrastructure type: it supports scanning through N8NInfraScanner, refuses
 * manual agent creation, and builds an N8NExecutionsLogFetcher for each log fetch.
 */
package com.daltetra.dip.mira.infras.n8n;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.security.AuthCtx;

public class N8NMiraInfra extends MiraInfraWithConnection {
    public static final String TYPE = "N8N";

    @Override
    public boolean canScan() {
        return true;
    }

    @Override
    public boolean canManualAdd() {
        // n8n workflows are discovered by scanning, not added by hand.
        return false;
    }

    @Override
    public InfraScanner startScan(AuthCtx user) throws Exception {
        return new N8NInfraScanner(user, this);
    }

    @Override
    public BaseLogFetcher startLogFetch(AuthCtx user, KnownAgent agent) throws Exception {
        // Agents of another KnownAgent subclass are rejected before the cast, so a mismatched
        // agent fails with a clear message.
        if (!(agent instanceof N8NKnownAgent)) {
            throw new IllegalArgumentException("Expected N8NKnownAgent for N8N infra");
        }
        return new N8NExecutionsLogFetcher(user, this, (N8NKnownAgent) agent);
    }
}
