/*
 * Tracks per-run state in a concurrent map keyed by conversation and run ids. A run must be
 * registered before diff updates apply to it, and completing it removes the entry so later updates
 * find nothing.
 */
package com.daltetra.dip.server.cobuild;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class CobuildRunStateManager {
    private record RunKey(String conversationId, String runId) {}

    private final Map<RunKey, CobuildRunState> runStates = new ConcurrentHashMap<>();

    public void registerRun(String conversationId, String runId) {
        RunKey runKey = new RunKey(conversationId, runId);
        // putIfAbsent makes registration atomic, so registering the same pair twice fails instead
        // of resetting its state.
        CobuildRunState previousState = runStates.putIfAbsent(runKey, new CobuildRunState(null));
        if (previousState != null) {
            throw new IllegalStateException(
                    "Run already registered for conversationId=" + conversationId + ", runId=" + runId);
        }
    }

    public void completeRun(String conversationId, String runId) {
        // A null runId skips removal entirely.
        if (runId != null) {
            runStates.remove(new RunKey(conversationId, runId));
        }
    }

    public synchronized Optional<CobuildRunState> updateRunWebAppDiffState(String conversationId,
                                                                      String runId,
                                                                      @Nullable String fromCommit,
                                                                      @Nullable String toCommit) {
        RunKey runKey = new RunKey(conversationId, runId);
        // computeIfPresent applies the update atomically and returns null for an unregistered run,
        // which becomes an empty Optional.
        CobuildRunState updatedState = runStates.computeIfPresent(runKey,
                (key, currentState) -> currentState.withWebAppDiffUpdate(fromCommit, toCommit));
        return Optional.ofNullable(updatedState);
    }


}
