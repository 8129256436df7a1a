/*
 * Holds the mutable state of one infrastructure scan: the agents it found, pending provider URL
 * changes, a progress log and an abort flag. reportProgress sends each message both to an
 * in-memory log tail and appended to a log file. Provider URL changes are either per agent or a
 * single clear-all, and once clear-all is requested no per-agent change may be registered.
 * Aborting is cooperative: requestAbort sets a flag that the scan code must check through
 * throwIfAborted.
 */
package com.daltetra.dip.mira.infras;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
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
	private final @NonNull String operationId;
	private final @NonNull String infraName;
	private final @NonNull File logFile;
	private final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();
	/**
	 * volatile so an abort requested from another thread becomes visible to the thread calling
	 * throwIfAborted.
	 */
	private volatile boolean abortRequested;
	private boolean reportedLogFileWriteFailure;

	/**
	 * A null value is a deliberate change to no URL; containsKey tells it apart from an agent with
	 * no change at all.
	 */
	private final Map<String, @Nullable String> providerUrlUpdatesByAgentId = new HashMap<>();
	private boolean clearAllProviderUrlsRequested;

	public ScanResult(@NonNull String operationId, @NonNull String infraName, @NonNull File logFile) {
		this.operationId = operationId;
		this.infraName = infraName;
		this.logFile = logFile;
	}

	/**
	 * After this, shouldUpdateProviderUrl is true for every agent and getProviderUrl returns null
	 * for all of them.
	 */
	public void requestClearAllProviderUrls() {
		providerUrlUpdatesByAgentId.clear();
		clearAllProviderUrlsRequested = true;
	}

	public void setProviderUrl(@NonNull String agentId, @Nullable String providerUrl) {
		if (clearAllProviderUrlsRequested) {
			throw new IllegalStateException("Cannot register a provider URL update after requesting that all provider URLs be cleared");
		}
		providerUrlUpdatesByAgentId.put(agentId, providerUrl);
	}

	public boolean shouldUpdateProviderUrl(@NonNull String agentId) {
		return clearAllProviderUrlsRequested || providerUrlUpdatesByAgentId.containsKey(agentId);
	}

	/**
	 * Returns null both when the URL is being cleared and when no change exists, so call
	 * shouldUpdateProviderUrl first.
	 */
	public @Nullable String getProviderUrl(@NonNull String agentId) {
		return providerUrlUpdatesByAgentId.get(agentId);
	}

	public void addCandidate(KnownAgent candidate) {
		if (candidate == null) return;
		candidates.add(candidate);
	}

	public void addCandidates(Collection<? extends KnownAgent> newCandidates) {
		if (newCandidates == null) return;
		for (KnownAgent candidate : newCandidates) {
			addCandidate(candidate);
		}
	}

	/**
	 * Null entries are dropped, and a null list simply leaves the candidates empty.
	 */
	public void replaceCandidates(List<? extends KnownAgent> newCandidates) {
		candidates.clear();
		addCandidates(newCandidates);
	}

	/**
	 * Synchronized so concurrent messages do not interleave in the tail or the file and the
	 * warn-once flag stays consistent; each call recreates parent directories and reopens the file
	 * in append mode.
	 */
	public synchronized void reportProgress(@NonNull String message) {
		if (StringUtils.isBlank(message)) return;
		logTailBuilder.appendLine(message);
		try {
			DKUFileUtils.mkdirsParent(logFile);
			String logLine = String.format("DAM infra scan operation %s on infra %s: %s", operationId, infraName, message);
			Files.writeString(
					logFile.toPath(),
					logLine + System.lineSeparator(),
					StandardCharsets.UTF_8,
					StandardOpenOption.CREATE,
					StandardOpenOption.APPEND
			);
		} catch (IOException e) {
			// Only warn once per scan about log file write failures
			if (!reportedLogFileWriteFailure) {
				reportedLogFileWriteFailure = true;
				logger.warnV(e, "Failed to append DAM infra scan progress for operation %s on infra %s to %s", operationId, infraName, logFile);
			}
		}
	}

	public SmartLogTail getLog() {
		return logTailBuilder.get();
	}

	public void requestAbort() {
		abortRequested = true;
	}

	/**
	 * The flag is never reset, so after an abort request every later check throws.
	 */
	public void throwIfAborted() throws InterruptedException {
		if (abortRequested) throw new InterruptedException("Infra scan aborted");
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.mira.scan");
}
