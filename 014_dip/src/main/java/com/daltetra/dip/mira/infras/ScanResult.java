/*
 * Holds the state of one platform scan: the agents it found, the provider URL changes it wants
 * applied, a short tail of progress messages and a cooperative abort flag. Per-agent URL updates
 * and the clear-all request exclude each other: clearing discards earlier updates, and any later
 * setProviderUrl call fails. Progress messages go both to the in-memory tail and to the logger
 * while the scan's log file is attached.
 */
package com.daltetra.dip.mira.infras;

import com.daltetra.dip.mira.MiraLogsService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ScanResult {
    public final List<KnownAgent> candidates = new ArrayList<>();
    /** Whether the current platform supports missing-agent detection during scan. */
    public boolean canDetectMissingAgents = true;
    private final @NonNull String operationId;
    private final @NonNull String infraName;
    public final @NonNull File logFile;

    /** Buffer the last few lines of reported scan progress. */
    private final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

    /** Set to true to cancel the operation. */
    private volatile boolean abortRequested;

    /**
     * The presence of a key marks that agent's URL for update, so a stored null value means the
     * URL should be cleared rather than left untouched.
     */
    private final Map<String, @Nullable String> providerUrlUpdatesByAgentId = new HashMap<>();
    private boolean clearAllProviderUrlsRequested;

    public ScanResult(@NonNull String operationId, @NonNull String infraName, @NonNull File logFile) {
        this.operationId = operationId;
        this.infraName = infraName;
        this.logFile = logFile;
    }

    public void requestClearAllProviderUrls() {
        providerUrlUpdatesByAgentId.clear();
        clearAllProviderUrlsRequested = true;
    }

    /**
     * Calling this again for the same agent overwrites its earlier pending value.
     */
    public void setProviderUrl(@NonNull String agentId, @Nullable String providerUrl) {
        if (clearAllProviderUrlsRequested) {
            throw new IllegalStateException(
                    "Cannot register a provider URL update after requesting that all provider URLs be cleared");
        }
        providerUrlUpdatesByAgentId.put(agentId, providerUrl);
    }

    /**
     * In clear-all mode this is true for every agent, and getProviderUrl returns null because the
     * map was emptied, so every URL ends up cleared.
     */
    public boolean shouldUpdateProviderUrl(@NonNull String agentId) {
        return clearAllProviderUrlsRequested || providerUrlUpdatesByAgentId.containsKey(agentId);
    }

    public @Nullable String getProviderUrl(@NonNull String agentId) {
        return providerUrlUpdatesByAgentId.get(agentId);
    }

    /**
     * Null candidates are dropped, so the list never holds null entries.
     */
    public void addCandidate(KnownAgent candidate) {
        if (candidate == null) {
            return;
        }
        candidates.add(candidate);
    }

    public void addCandidates(Collection<? extends KnownAgent> newCandidates) {
        if (newCandidates == null) {
            return;
        }
        for (KnownAgent candidate : newCandidates) {
            addCandidate(candidate);
        }
    }

    /**
     * The list is emptied first, so passing null leaves the scan with no candidates.
     */
    public void replaceCandidates(List<? extends KnownAgent> newCandidates) {
        candidates.clear();
        addCandidates(newCandidates);
    }

    /**
     * Blank messages are neither buffered nor logged. Synchronization serializes appends to the
     * shared tail builder across reporting threads.
     */
    public synchronized void reportProgress(@NonNull String message) {
        if (StringUtils.isBlank(message)) {
            return;
        }
        logTailBuilder.appendLine(message);

        try (MiraLogsService.AttachedLogContext ignored = MiraLogsService.appendCurrentThreadLogs(logFile)) {
            logger.infoV("Agent Management infra scan operation %s on infra %s: %s", operationId, infraName, message);
        }
    }

    public SmartLogTail getLog() {
        return logTailBuilder.get();
    }

    public void requestAbort() {
        abortRequested = true;
    }

    /**
     * Either the abort flag or an interrupt on the calling thread ends the scan. isInterrupted
     * leaves the interrupt status set.
     */
    public void throwIfAborted() throws InterruptedException {
        if (abortRequested || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Platform scan aborted");
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.scan");

}
