/*
 * Declares the n8n infrastructure type: it can be scanned, does not allow manual agent adding and
 * does not support unified traces. It creates a scanner and per-agent execution log fetchers that
 * are bound to this infra instance.
 */
package com.daltetra.dip.mira.infras.n8n;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.security.AuthCtx;

public class N8NMiraInfra extends MiraInfraWithConnection {
    public final static String TYPE = "N8N";

    @Override
    public boolean canScan() {
        return true;
    }

    @Override
    public boolean canManualAdd() {
        return false;
    }

    @Override
    public InfraScanner startScan(AuthCtx user) throws Exception {
        return new N8NInfraScanner(user, this);
    }

    @Override
    public BaseInteractionLogHandler createInteractionLogHandler(AuthCtx user, KnownAgent agent) throws Exception {
        // Agents discovered by N8NInfraScanner are N8NKnownAgent; any other agent type is rejected
        // before the cast.
        if (!(agent instanceof N8NKnownAgent))
            throw new IllegalArgumentException("Expected N8NKnownAgent for N8N infra");
        return new N8NExecutionsLogFetcher(user, this, (N8NKnownAgent) agent);
    }

    @Override
    public boolean supportsUnifiedTrace() {
        return false;
    }
}
