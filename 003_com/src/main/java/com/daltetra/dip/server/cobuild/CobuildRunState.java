/*
 * Holds a run's web app diff range immutably; each update returns a new record rather than
 * changing this one.
 */
package com.daltetra.dip.server.cobuild;

import org.jspecify.annotations.Nullable;

/**
 * Immutable accumulated run state shared across concurrent tool calls in a run.
 */
public record CobuildRunState(@Nullable WebAppDiffState webAppDiffState) {
    public CobuildRunState withWebAppDiffUpdate(@Nullable String newFrom, @Nullable String newTo) {
        String from = newFrom;
        // Keeps the first non-null starting commit, so from A then from B still yields A, while
        // the ending commit always takes newTo.
        if (webAppDiffState != null && webAppDiffState.fromCommit != null) {
            from = webAppDiffState.fromCommit;
        }
        return new CobuildRunState(new CobuildRunState.WebAppDiffState(from, newTo));
    }
    public record WebAppDiffState(@Nullable String fromCommit, @Nullable String toCommit) {}
}
