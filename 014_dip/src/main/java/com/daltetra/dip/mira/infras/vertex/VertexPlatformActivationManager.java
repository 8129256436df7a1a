/*
 * Deletes the Vertex reasoning engine behind each given agent, one at a time, as the only
 * supported way of disabling it. All inputs are checked before the HTTP client is opened, so one
 * invalid agent aborts the call before any deletion. Each delete waits for its long-running
 * operation to finish, then marks that agent DISABLED, reports it through the callback and
 * advances the progress counter. A failure partway through stops the loop, leaving earlier agents
 * deleted and already confirmed.
 */
package com.daltetra.dip.mira.infras.vertex;

import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.security.AuthCtx;

import java.util.List;

import org.apache.commons.lang.StringUtils;

final class VertexPlatformActivationManager {
    private final AuthCtx authCtx;
    private final VertexMiraInfra infra;

    VertexPlatformActivationManager(AuthCtx authCtx, VertexMiraInfra infra) {
        this.authCtx = authCtx;
        this.infra = infra;
    }

    void setActivation(List<KnownAgent> agents, PlatformActivationState target, AbstractMiraInfra.PlatformActivationCallback callback) throws Exception {
        if (target != PlatformActivationState.DISABLED) {
            throw new IllegalArgumentException("Enable is not supported for Vertex Agent Engine agents");
        }
        String region = StringUtils.trim(infra.region);
        if (StringUtils.isBlank(region)) {
            throw new IllegalArgumentException("Missing Vertex region");
        }
        for (KnownAgent agent : agents) {
            if (!(agent instanceof VertexKnownAgent) || StringUtils.isBlank(((VertexKnownAgent) agent).googleId)) {
                throw new IllegalArgumentException("Expected a Vertex agent with a reasoning engine identifier");
            }
        }
        // Try-with-resources closes the client and pops the progress state even when a deletion
        // throws; progress counts one step per agent.
        try (VertexHttpClient client = new VertexHttpClient(authCtx, infra.connectionName);
             FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState(
                 "Deleting Vertex reasoning engines", agents.size(), FutureProgressState.StateUnit.NONE)) {
            for (KnownAgent agent : agents) {
                // Lets cancellation stop the run between agents; agents handled before that remain
                // deleted and confirmed.
                FutureProgressState.checkInterrupt();
                VertexKnownAgent vertexAgent = (VertexKnownAgent) agent;
                VertexHttpClient.Operation operation = client.deleteReasoningEngine(region, vertexAgent.googleId);
                // A null operation is treated as an immediate completion, with no polling.
                if (operation != null) {
                    // Poll the long-running delete operation once per second, up to 600 times
                    int attempt = 0;
                    // Allows about ten minutes per agent; Boolean.TRUE.equals treats a null done
                    // flag as not finished.
                    while (!Boolean.TRUE.equals(operation.done) && attempt < 600) {
                        FutureProgressState.checkInterrupt();
                        Thread.sleep(1000);
                        operation = client.getOperation(region, operation.name);
                        attempt++;
                    }
                    // A timeout throws and skips every remaining agent.
                    if (!Boolean.TRUE.equals(operation.done)) {
                        throw new IllegalStateException("Vertex deletion operation did not complete for " + vertexAgent.googleId);
                    }
                    if (operation.error != null) {
                        throw new IllegalStateException("Vertex deletion operation failed for " + vertexAgent.googleId + ": " + operation.error);
                    }
                }
                // State and callback are updated per agent only after its deletion succeeded, so
                // each confirmation is reported on its own.
                vertexAgent.platformActivationState = PlatformActivationState.DISABLED;
                callback.onConfirmed(List.of(vertexAgent));
                FutureProgress.incrementState(1.0);
            }
        }
    }
}
