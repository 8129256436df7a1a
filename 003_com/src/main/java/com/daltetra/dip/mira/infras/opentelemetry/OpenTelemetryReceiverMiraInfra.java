/*
 * Describes an infrastructure type whose agents can only be added by hand: scanning, periodic
 * fetches, log fetch and retained dataset index rebuild are all reported as unsupported. The
 * capability checks return fixed values, and the two start methods throw
 * UnsupportedOperationException, so calling them without checking the flags first fails.
 */
package com.daltetra.dip.mira.infras.opentelemetry;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.security.AuthCtx;

import org.jspecify.annotations.Nullable;

public class OpenTelemetryReceiverMiraInfra extends AbstractMiraInfra {
    public static final String TYPE = "OpenTelemetryReceiver";

    @Override
    public boolean canScan() {
        return false;
    }

    @Override
    public boolean canManualAdd() {
        return true;
    }

    @Override
    public boolean canRunPeriodicFetches() {
        return false;
    }

    @Override
    public KnownAgent.@Nullable LogFetchDisabledReason getLogFetchDisabledReason(KnownAgent agent) {
        // The agent argument is ignored; every agent gets the same reason.
        return KnownAgent.LogFetchDisabledReason.UNSUPPORTED_AGENT_TYPE;
    }

    @Override
    public boolean supportsRetainedDatasetIndexRebuild() {
        return false;
    }

    @Override
    public InfraScanner startScan(AuthCtx user) {
        throw new UnsupportedOperationException("OpenTelemetryReceiver infrastructures do not support scanning");
    }

    @Override
    public BaseLogFetcher startLogFetch(AuthCtx user, KnownAgent agent) {
        throw new UnsupportedOperationException("OpenTelemetryReceiver infrastructures do not support log fetch");
    }
}
