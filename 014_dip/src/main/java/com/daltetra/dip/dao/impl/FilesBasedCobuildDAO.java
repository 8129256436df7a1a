/*
 * Persists Cobuild conversation state as JSON files in a per-project folder tree, with a
 * write-behind Guava cache in front of the mutable records. Reads check the cache first; on a miss
 * they parse the file and cache it with the file's modification time. Saves only put the object in
 * the cache and add its key to a dirty set. Dirty entries reach disk from a periodic background
 * flush, from size or idle eviction, from flushCache and clearCache, and from a shutdown hook.
 * Clone, copy, export and import first flush, and those that change folders on disk then call
 * clearCache; Coask summaries and compaction checkpoints bypass the cache entirely.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.CobuildDAO;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.server.cobuild.CobuildConversationGrantRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationListItem;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildTraceRecord;
import com.daltetra.dip.server.cobuild.planning.CobuildPlan;
import com.daltetra.dip.server.cobuild.runtime.CobuildConversationCompactionCheckpoint;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeConversation;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

/**
 * Each cache key's type fixes the class of the value's item (USER holds UsersConversations, UI
 * holds CobuildConversationRecord, and so on), and the getters cast on that basis. Keys are only
 * ever added by the typed factories at the bottom of the class.
 */
@Service
public class FilesBasedCobuildDAO implements CobuildDAO {
	/**
	 * First path segment under the base directory; project folders hang below it, as built in
	 * getCobuildDiskFolder.
	 */
	private static final String AI_ASSISTANTS_FILES_PROJECTS_ROOT = "projects";
	public static final String AI_ASSISTANTS_FILES_ROOT = "ai-assistants";

	private static final String COBUILD_FOLDER = "cobuild";
	private static final String COBUILD_CONVERSATIONS_FOLDER = "conversations";
	/**
	 * Marks a conversation folder: listing, export, copy and import all treat a folder as a
	 * conversation only if this file exists in it.
	 */
	private static final String COBUILD_UI_CONVERSATIONS_FILE = "ui.json";
	private static final String COBUILD_CURRENT_PLANS_FILE = "planByConversation.json";
	private static final String COBUILD_PLANS_FOLDER = "plans";
	private static final String COBUILD_GRANTS_FILE = "grant.json";
	/**
	 * Runtime state file; import validation parses it unconditionally, unlike the grant file.
	 */
	private static final String COBUILD_RUNTIME_CONVERSATIONS_FILE = "runtime.json";
	/**
	 * Holds one trace per run id, either gzipped (.json.gz) or plain (.json), chosen by file name
	 * in readCobuildJson and writeCobuildJson.
	 */
	private static final String COBUILD_TRACES_FOLDER = "traces";
	private static final String COASK_SUMMARIES_FOLDER = "summaries";
	/**
	 * Compaction checkpoints live here as zero-padded sequence numbers, for example 00042.json.gz.
	 */
	private static final String COBUILD_COMPACTION_CHECKPOINTS_FOLDER = "checkpoints";
	private static final String JSON_FILE_EXTENSION = ".json";
	private static final String GZIP_JSON_FILE_EXTENSION = ".json.gz";
	/**
	 * Buffer size handed to both the gzip input and output streams.
	 */
	private static final int GZIP_BUFFER_SIZE = 8192;
	/**
	 * Width of the zero-padded sequence in checkpoint file names; the parse regex requires exactly
	 * this many digits.
	 */
	private static final int COMPACTION_CHECKPOINT_SEQUENCE_LENGTH = 5;

	/**
	 * Defaults used when the DKU parameters are absent: 10,000 entries, 300 seconds idle expiry,
	 * and a flush every 30 seconds.
	 */
	private static final int DEFAULT_COBUILD_CONVERSATION_CACHE_MAX_SIZE = 10_000;
	private static final int DEFAULT_COBUILD_CONVERSATION_CACHE_EXPIRE_AFTER_ACCESS_SECONDS = 5 * 60;
	private static final int DEFAULT_COBUILD_CONVERSATION_CACHE_FLUSH_INTERVAL_SECONDS = 30;
	private static final int SHUTDOWN_TIMEOUT_IN_SECONDS = 15;

	/**
	 * Root of all files; each path below is derived from it.
	 */
	private final File cobuildBaseDir;
	/**
	 * Write-behind store shared by all record kinds; its lastUpdate timestamps also drive the
	 * ordering of listed conversations and trace runs.
	 */
	private final Cache<CobuildConversationCacheKey, CobuildConversationCacheValue> cobuildConversationCache;
	/**
	 * Keys whose cached value has not yet been written to disk. A key is added by updateCache and
	 * by a failed write, and removed just before a flush or eviction writes it, so a failing write
	 * leaves it dirty for the next attempt.
	 */
	private final java.util.Set<CobuildConversationCacheKey> dirtyCobuildConversationKeys = ConcurrentHashMap.newKeySet();
	/**
	 * Single daemon thread that runs flushDirtyCobuildConversations on a fixed period; being a
	 * daemon it does not keep the JVM alive.
	 */
	private final ScheduledExecutorService cobuildCacheFlushScheduler;
	/**
	 * Guards shutdownCobuildConversationCache so the hook and a direct call run its body only
	 * once.
	 */
	private final AtomicBoolean cobuildCacheShutdown = new AtomicBoolean(false);

	private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.dao");

	/**
	 * Production constructor: reads cache size, idle expiry and flush period from DKU parameters
	 * and registers a JVM shutdown hook for the final flush.
	 */
	public FilesBasedCobuildDAO() {
		this(DKUApp.getFile(AI_ASSISTANTS_FILES_ROOT),
				DKUApp.getParams().getIntParam(
						"dku.cobuild.conversation.cache.maxSize",
						DEFAULT_COBUILD_CONVERSATION_CACHE_MAX_SIZE
				),
				DKUApp.getParams().getIntParam(
						"dku.cobuild.conversation.cache.expireAfterAccessSeconds",
						DEFAULT_COBUILD_CONVERSATION_CACHE_EXPIRE_AFTER_ACCESS_SECONDS
				),
				DKUApp.getParams().getIntParam(
						"dku.cobuild.conversation.cache.flushIntervalSeconds",
						DEFAULT_COBUILD_CONVERSATION_CACHE_FLUSH_INTERVAL_SECONDS
				),
				true
		);
	}

	/**
	 * Testing constructor; with registerShutdownHook false, callers must call
	 * shutdownCobuildConversationCache themselves to get the final flush.
	 */
	@VisibleForTesting
	FilesBasedCobuildDAO(File cobuildBaseDir, int cacheMaxSize, int expireAfterAccessInSeconds,
			int flushIntervalInSeconds, boolean registerShutdownHook) {
		this.cobuildBaseDir = cobuildBaseDir;
		// Writes dirty entries that the cache drops on its own, so a save is not lost when its
		// entry ages out or is pushed out by size before the periodic flush runs.
		final RemovalListener<CobuildConversationCacheKey, CobuildConversationCacheValue> removalListener = notification -> {
			// Guava reports wasEvicted only for size and expiry removals, not for invalidate,
			// invalidateAll or replacement by put; replacing a value in updateCache therefore
			// writes nothing here.
			if (notification.wasEvicted()) {
				CobuildConversationCacheKey key = notification.getKey();
				CobuildConversationCacheValue value = notification.getValue();
				// remove returns true only when the key was dirty, so clean evictions skip the
				// write, and the key does not stay dirty with no cache entry behind it.
				boolean isDirtyEntry = key != null && dirtyCobuildConversationKeys.remove(key);
				if (isDirtyEntry && value != null && value.item != null) {
					// evicted=true makes a failed write put the value back into the cache, because
					// the entry is already gone and the next flush reads from the cache.
					this.writeCobuildConversationEntryToDisk(key, value, true);
				}
			}
		};
		// Reads through getIfPresent and writes through put both reset the idle timer, so a
		// conversation in use stays cached.
		this.cobuildConversationCache = CacheBuilder.newBuilder()
				.maximumSize(cacheMaxSize)
				.expireAfterAccess(expireAfterAccessInSeconds, TimeUnit.SECONDS)
				.removalListener(removalListener)
				.build();
		this.cobuildCacheFlushScheduler = Executors.newSingleThreadScheduledExecutor(
				new ThreadFactoryBuilder()
						.setNameFormat("cobuild-conversation-cache-flusher")
						.setDaemon(true)
						.build()
		);
		// scheduleAtFixedRate rejects a period of zero or less, so a configured 0 or negative
		// value becomes a flush every second.
		long flushSeconds = Math.max(1, flushIntervalInSeconds);
		this.cobuildCacheFlushScheduler.scheduleAtFixedRate(
				this::flushDirtyCobuildConversations,
				flushSeconds,
				flushSeconds,
				TimeUnit.SECONDS
		);
		// The hook stops the scheduler and performs one last flush on its own thread at JVM exit.
		if (registerShutdownHook) {
			Runtime.getRuntime().addShutdownHook(new Thread(this::shutdownCobuildConversationCache));
		}
	}

	/**
	 * Reads the project's users.json, through the cache, and returns the user's current
	 * conversation id or null when none is set.
	 */
	@Override
	public synchronized @Nullable String getCurrentConversationIdForUser(String userLogin, String projectKey) throws IOException {
		return getUsersConversations(projectKey).getCurrentConversationId(userLogin);
	}

	/**
	 * Records or clears (null) the user's current conversation; the change reaches users.json on
	 * the next flush.
	 */
	@Override
	public synchronized void saveCurrentConversationIdForUser(
			String userLogin,
			String projectKey,
			@Nullable String conversationId
	) throws IOException {
		CobuildConversationCacheKey cacheKey = userCacheKey(projectKey);
		UsersConversations usersConversations = getUsersConversations(projectKey);
		String currentConversationId = usersConversations.getCurrentConversationId(userLogin);
		// Unchanged values are skipped so the key is not marked dirty for nothing.
		if (!Objects.equals(currentConversationId, conversationId)) {
			updateCache(cacheKey, usersConversations.withCurrentConversationId(userLogin, conversationId));
		}
	}

	/**
	 * Returns an immutable copy of the user's pinned ids, empty when the user has none.
	 */
	@Override
	public synchronized Set<String> getPinnedConversationIdsForUser(String userLogin, String projectKey) throws IOException {
		return getUsersConversations(projectKey).getPinnedConversationIds(userLogin);
	}

	/**
	 * One users.json per project holds every user's current and pinned conversations. Callers
	 * reach it through synchronized methods, so read-modify-write sequences on it do not
	 * interleave.
	 */
	private UsersConversations getUsersConversations(String projectKey) throws IOException {
		CobuildConversationCacheKey cacheKey = userCacheKey(projectKey);
		CobuildConversationCacheValue cached = cobuildConversationCache.getIfPresent(cacheKey);
		if (cached != null) {
			// The cast relies on USER keys only ever holding UsersConversations.
			return (UsersConversations) cached.item;
		}
		File file = getUsersConversationsFile(projectKey);
		if (!DKUFileUtils.isFile(file)) {
			UsersConversations usersConversations = new UsersConversations();
			// A missing file yields an empty object cached with the current time but not marked
			// dirty, so no users.json is created until a real change goes through updateCache.
			loadIntoCache(cacheKey, usersConversations, System.currentTimeMillis());
			return usersConversations;
		}
		logger.trace("Reading Cobuild users conversations file " + file);
		UsersConversations usersConversations = JSON.parseFile(file, UsersConversations.class);
		// The file's modification time becomes the entry's lastUpdate, the same as for every other
		// record loaded from disk.
		loadIntoCache(cacheKey, usersConversations, file.lastModified());
		return usersConversations;
	}

	/**
	 * Adds or removes a conversation from the user's pinned set in users.json.
	 */
	@Override
	public synchronized void setConversationPinned(
			String userLogin,
			String projectKey,
			String conversationId,
			boolean pinned
	) throws IOException {
		CobuildConversationCacheKey cacheKey = userCacheKey(projectKey);
		UsersConversations usersConversations = getUsersConversations(projectKey);
		UsersConversations updatedUsersConversations = usersConversations.withConversationPinned(
				userLogin,
				conversationId,
				pinned
		);
		// Comparing by reference works because withConversationPinned returns the same instance
		// when the pin state is already as requested, so nothing is marked dirty.
		if (updatedUsersConversations != usersConversations) {
			updateCache(cacheKey, updatedUsersConversations);
		}
	}

	/**
	 * When unsafe is true the caller gets the instance held in the cache; changing it alters the
	 * cached state without marking the key dirty. Otherwise a JSON deep copy is returned.
	 */
	@Override
	public @Nullable CobuildConversationRecord getCobuildConversation(String projectKey, String conversationId, boolean unsafe) throws IOException {
		CobuildConversationRecord record = getCobuildConversationUnsafe(projectKey, conversationId);
		return unsafe ? record : JSON.deepCopy(record);
	}

	/**
	 * Cache first, then ui.json; a missing file returns null and caches nothing, so the next call
	 * checks the disk again.
	 */
	private CobuildConversationRecord getCobuildConversationUnsafe(String projectKey, String conversationId) throws IOException {
		CobuildConversationCacheKey cacheKey = uiCacheKey(projectKey, conversationId);
		CobuildConversationCacheValue cached = cobuildConversationCache.getIfPresent(cacheKey);
		if (cached != null) {
			return (CobuildConversationRecord) cached.item;
		}
		File conversationFile = getUIConversationFile(projectKey, conversationId);
		if (!conversationFile.exists()) {
			return null;
		}
		logger.trace("Reading Cobuild conversation file " + conversationFile);
		CobuildConversationRecord record = JSON.parseFile(conversationFile, CobuildConversationRecord.class);
		loadIntoCache(cacheKey, record, conversationFile.lastModified());
		return record;
	}

	/**
	 * Only updates the cache and marks the key dirty; ui.json is written on the next flush or
	 * eviction.
	 */
	@Override
	public void saveCobuildConversation(String projectKey, String conversationId, CobuildConversationRecord record) {
		// A null record is replaced by a fresh record, because updateCache rejects null items.
		CobuildConversationRecord persisted = record != null ? record : CobuildConversationRecord.newCobuildConversationRecord();
		updateCache(uiCacheKey(projectKey, conversationId), persisted);
	}

	/**
	 * Copies a file into the conversation's summaries folder as <summaryId>.pdf, replacing any
	 * earlier copy; this goes straight to disk, not through the cache.
	 */
	@Override
	public void saveCoaskConversationSummary(String projectKey, String conversationId, String summaryId, File source) throws IOException {
		File summaryFile = getCoaskConversationSummaryFile(projectKey, conversationId, summaryId);
		// The summaries folder, and the conversation folder itself, may not exist yet.
		Files.createDirectories(summaryFile.getParentFile().toPath());
		java.nio.file.Files.copy(
				source.toPath(),
				summaryFile.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING
		);
	}

	/**
	 * The caller owns the returned stream and must close it; a missing summary raises IOException
	 * rather than returning null.
	 */
	@Override
	public InputStream openCoaskConversationSummary(String projectKey, String conversationId, String summaryId) throws IOException {
		File summaryFile = getCoaskConversationSummaryFile(projectKey, conversationId, summaryId);
		if (!summaryFile.isFile()) {
			throw new IOException("Coask conversation summary does not exist");
		}
		return java.nio.file.Files.newInputStream(summaryFile.toPath());
	}

	/**
	 * Removes only the PDF; an absent file is not an error.
	 */
	@Override
	public void deleteCoaskConversationSummaryContent(String projectKey, String conversationId, String summaryId) throws IOException {
		Files.deleteIfExists(
				getCoaskConversationSummaryFile(projectKey, conversationId, summaryId).toPath()
		);
	}

	/**
	 * Returns the user's conversations in the project, pinned first and then newest first; a null
	 * or blank user or project gives an empty list without touching the disk.
	 */
	@Override
	public List<CobuildConversationListItem> listConversationsForUser(String userLogin, String projectKey) throws IOException {
		if (projectKey == null || projectKey.isBlank() || userLogin == null || userLogin.isBlank()) {
			return List.of();
		}
		// Gather candidate conversation ids from the disk folder, then overlay cache entries
		// (which contain the freshest state). The disk folder is not indexed by user, so we
		// still need to load each conversation to filter by ownerLogin.
		Map<String, Long> candidateLastUpdate = new HashMap<>();
		// Folders without a ui.json are not candidates; users.json sits in this same folder but is
		// skipped by the directory filter.
		File conversationsDir = getCobuildDiskFolder(projectKey);
		if (conversationsDir.exists() && conversationsDir.isDirectory()) {
			File[] subDirs = conversationsDir.listFiles(File::isDirectory);
			if (subDirs != null) {
				for (File subDir : subDirs) {
					File uiFile = new File(subDir, COBUILD_UI_CONVERSATIONS_FILE);
					if (uiFile.isFile()) {
						candidateLastUpdate.put(subDir.getName(), uiFile.lastModified());
					}
				}
			}
		}
		// Adds conversations saved in the cache but not yet flushed, which have no folder on disk
		// yet.
		for (Map.Entry<CobuildConversationCacheKey, CobuildConversationCacheValue> entry : cobuildConversationCache.asMap().entrySet()) {
			CobuildConversationCacheKey key = entry.getKey();
			if (key.type == CobuildConversationType.UI && Objects.equals(key.projectKey, projectKey)) {
				// Keeps the newer of the two timestamps: a file modified at 1000 and a cached save
				// at 1500 list as 1500.
				candidateLastUpdate.merge(key.conversationId, entry.getValue().lastUpdate, Math::max);
			}
		}

		// Returns early so users.json is not read when there is nothing to list.
		if (candidateLastUpdate.isEmpty()) {
			return List.of();
		}

		Set<String> pinnedConversationIds = getPinnedConversationIdsForUser(userLogin, projectKey);

		List<CobuildConversationListItem> results = new ArrayList<>();
		// Each candidate is loaded with unsafe=true, which puts records not yet cached into the
		// cache; a listing can therefore fill the cache with every conversation of the project.
		candidateLastUpdate.entrySet().stream()
				.sorted(Map.Entry.<String, Long>comparingByValue().reversed())
				.forEach(candidateEntry -> {
					String conversationId = candidateEntry.getKey();
					try {
						CobuildConversationRecord record = getCobuildConversation(projectKey, conversationId, true);
						// Conversations of other owners, and those whose ui.json vanished since
						// the scan, are skipped.
						if (record == null || !userLogin.equals(record.ownerLogin)) {
							return;
						}
						String title = CobuildConversationUIStoreService.resolveConversationTitle(record);
						results.add(new CobuildConversationListItem(
								conversationId,
								title,
								candidateEntry.getValue(),
								record.status,
								pinnedConversationIds.contains(conversationId)
						));
					} catch (IOException e) {
						// A conversation that cannot be read is logged and left out, and the rest
						// of the list is still returned.
						logger.warn("Failed to load Cobuild conversation " + projectKey + "/" + conversationId + " while listing", e);
					}
				});
		// false sorts before true, so pinned items come first; inside each group the newest
		// lastUpdated leads and the conversation id breaks ties. Example: pinned a@100, unpinned
		// b@300, unpinned c@300 give a, b, c.
		results.sort(Comparator
				.comparing((CobuildConversationListItem item) -> !item.pinned)
				.thenComparing(Comparator.comparingLong((CobuildConversationListItem item) -> item.lastUpdated).reversed())
				.thenComparing(item -> item.conversationId));
		return results;
	}

	/**
	 * Union of conversation folders that have a ui.json and UI entries in the cache, with no owner
	 * filter.
	 */
	@Override
	public List<String> listAllConversationIdsForProject(String projectKey) throws IOException {
		Set<String> conversationIdsList = new HashSet<>();
		File conversationsDir = getCobuildDiskFolder(projectKey);
		if (conversationsDir.exists() && conversationsDir.isDirectory()) {
			File[] subDirs = conversationsDir.listFiles(File::isDirectory);
			if (subDirs != null) {
				for (File subDir : subDirs) {
					File uiFile = new File(subDir, COBUILD_UI_CONVERSATIONS_FILE);
					if (uiFile.isFile()) {
						conversationIdsList.add(subDir.getName());
					}
				}
			}
		}
		for (Map.Entry<CobuildConversationCacheKey, CobuildConversationCacheValue> entry : cobuildConversationCache.asMap().entrySet()) {
			CobuildConversationCacheKey key = entry.getKey();
			if (key.type == CobuildConversationType.UI && Objects.equals(key.projectKey, projectKey)) {
				conversationIdsList.add(key.conversationId);
			}
		}
		// The order comes from the HashSet and is unspecified; the returned list is unmodifiable.
		return conversationIdsList.stream().toList();
	}

	/**
	 * Drops every cached record of the conversation except the project-wide USER entry, then
	 * deletes its folder. Null or blank ids do nothing. users.json still holds any current or
	 * pinned reference to the deleted id.
	 */
	@Override
	public synchronized void deleteCobuildConversation(String projectKey, String conversationId) throws IOException {
		if (projectKey == null || projectKey.isBlank() || conversationId == null || conversationId.isBlank()) {
			return;
		}

		// Keys are collected first and invalidated in a second loop, instead of removing entries
		// while iterating the cache's key view.
		List<CobuildConversationCacheKey> toInvalidate = new ArrayList<>();
		for (CobuildConversationCacheKey key : cobuildConversationCache.asMap().keySet()) {
			if (key.type != CobuildConversationType.USER
					&& Objects.equals(key.projectKey, projectKey)
					&& Objects.equals(key.conversationId, conversationId)) {
				toInvalidate.add(key);
			}
		}
		for (CobuildConversationCacheKey key : toInvalidate) {
			// Dropping the dirty mark, then invalidating explicitly (which the removal listener
			// ignores), leaves no pending write that could recreate files in the folder deleted
			// below.
			dirtyCobuildConversationKeys.remove(key);
			cobuildConversationCache.invalidate(key);
		}

		File conversationDir = getCobuildConversationDiskFolder(projectKey, conversationId);
		if (conversationDir.exists() && conversationDir.isDirectory()) {
			logger.trace("Deleting Cobuild conversation directory " + conversationDir);
			DKUFileUtils.deleteDirectory(conversationDir);
		}
	}

	/**
	 * Duplicates the whole folder under a fresh UUID and returns that id. The copy keeps
	 * ownerLogin and grant.json as they are, unlike copyCobuildConversation.
	 */
	@Override
	public synchronized String cloneCobuildConversation(String projectKey, String conversationId) throws IOException {
		Objects.requireNonNull(projectKey, "projectKey cannot be null");
		Objects.requireNonNull(conversationId, "conversationId cannot be null");
		// Pending cached saves must be on disk, or the copy would miss them.
		flushDirtyCobuildConversations();
		File sourceConversationDir = getCobuildConversationDiskFolder(projectKey, conversationId);
		if (!sourceConversationDir.isDirectory()) {
			throw new IOException("Cobuild conversation " + projectKey + "/" + conversationId + " does not exist");
		}
		String clonedConversationId = UUID.randomUUID().toString();
		File targetConversationDir = getCobuildConversationDiskFolder(projectKey, clonedConversationId);
		try {
			DKUFileUtils.copyDirectory(sourceConversationDir, targetConversationDir);
			// The copy was made on disk, so the cache is flushed and emptied and later reads parse
			// files again.
			clearCache();
			return clonedConversationId;
		} catch (IOException | RuntimeException e) {
			if (targetConversationDir.exists()) {
				DKUFileUtils.deleteDirectory(targetConversationDir);
			}
			throw e;
		}
	}

	/**
	 * Zips the conversation folder into the stream after flushing; ui.json must exist, or an
	 * IOException is thrown and nothing is written.
	 */
	@Override
	public void exportCobuildConversationFolder(String projectKey, String conversationId, OutputStream outputStream) throws IOException {
		flushDirtyCobuildConversations();
		File conversationDir = getCobuildConversationDiskFolder(projectKey, conversationId);
		if (!conversationDir.isDirectory() || !getUIConversationFile(projectKey, conversationId).isFile()) {
			throw new IOException("Cobuild conversation " + projectKey + "/" + conversationId + " does not exist");
		}
		// Each entry is prefixed with "<conversationId>/", giving the single top-level folder that
		// unzipOneConversationFolder requires when the archive is imported.
		ZipUnzipDir.zipDirectoryToStream(conversationDir, outputStream, conversationId + "/", null);
	}

	/**
	 * Same flush and existence check as the zipped export, but copies the files into another
	 * filesystem under dstRoot.
	 */
	@Override
	public void exportCobuildConversationFolderNoZip(String projectKey, String conversationId, ReadWriteFS targetFs, RelFile dstRoot) throws IOException {
		flushDirtyCobuildConversations();
		File conversationDir = getCobuildConversationDiskFolder(projectKey, conversationId);
		if (!conversationDir.isDirectory() || !getUIConversationFile(projectKey, conversationId).isFile()) {
			throw new IOException("Cobuild conversation " + projectKey + "/" + conversationId + " does not exist");
		}
		FSUtils.newRecursiveCopy()
				.from(NativeFS.from(conversationDir).build())
				.to(targetFs, dstRoot)
				.run();
	}

	/**
	 * Imports an exported zip: unzips it to a temporary folder, validates and copies the
	 * conversation into the project, gives it to userLogin and makes it that user's current
	 * conversation.
	 */
	@Override
	public CobuildConversationImportResult importCobuildConversationFolder(String projectKey, String userLogin, InputStream inputStream) throws IOException {
		Objects.requireNonNull(projectKey, "projectKey cannot be null");
		Objects.requireNonNull(userLogin, "userLogin cannot be null");
		flushDirtyCobuildConversations();
		// The temporary folder is deleted in the finally block whether the import succeeds or
		// fails.
		File tmpDir = Files.createTempDirectory("cobuild-conversation-import").toFile();
		try {
			// The conversation id is the archive's top-level folder name: entries "abc/ui.json"
			// and "abc/traces/r1.json.gz" import as conversation "abc". If "abc" already exists in
			// the project, copyConversationDirectory throws.
			String importedConversationId = unzipOneConversationFolder(inputStream, tmpDir);
			File importedConversationDir = new File(tmpDir, importedConversationId);
			return copyCobuildConversationDirectory(projectKey, userLogin, importedConversationDir, importedConversationId, true, true);
		} finally {
			DKUFileUtils.deleteDirectory(tmpDir);
		}
	}

	/**
	 * Imports an unzipped folder, using its directory name as the conversation id. It does not
	 * change anyone's current conversation, and rewrites the owner only when
	 * remapConversationOwner is true.
	 */
	@Override
	public void importCobuildConversationFolderNoZip(String projectKey, String userLogin, File importedConversationDir, boolean remapConversationOwner) throws IOException {
		Objects.requireNonNull(projectKey, "projectKey cannot be null");
		Objects.requireNonNull(userLogin, "userLogin cannot be null");
		flushDirtyCobuildConversations();
		String importedConversationId = importedConversationDir.getName();
		copyCobuildConversationDirectory(projectKey, userLogin, importedConversationDir, importedConversationId, false, remapConversationOwner);
	}

	/**
	 * Copies a conversation under a caller-chosen id, without the grant file and with userLogin as
	 * the owner; the target id must not exist yet.
	 */
	@Override
	public String copyCobuildConversation(String projectKey, String sourceConversationId, String targetConversationId, String userLogin) throws IOException {
		Objects.requireNonNull(projectKey, "projectKey cannot be null");
		Objects.requireNonNull(sourceConversationId, "sourceConversationId cannot be null");
		Objects.requireNonNull(targetConversationId, "targetConversationId cannot be null");
		Objects.requireNonNull(userLogin, "userLogin cannot be null");
		flushDirtyCobuildConversations();
		File sourceConversationDir = getCobuildConversationDiskFolder(projectKey, sourceConversationId);
		if (!sourceConversationDir.isDirectory() || !getUIConversationFile(projectKey, sourceConversationId).isFile()) {
			throw new IOException("Cobuild conversation " + projectKey + "/" + sourceConversationId + " does not exist");
		}
		File targetConversationDir = getCobuildConversationDiskFolder(projectKey, targetConversationId);
		// Cleans up its own partial copy if the directory copy fails; the try below covers the
		// steps after it.
		copyConversationDirectory(projectKey, sourceConversationDir, targetConversationId);
		try {
			// The copy does not carry over the source's grants.
			deleteCopiedConversationGrant(projectKey, targetConversationId);
			// Rewrites ownerLogin in ui.json and owner, project, conversation and run ids in every
			// trace, directly on disk.
			rewriteImportedConversationOwner(projectKey, targetConversationId, userLogin);
			clearCache();
			return targetConversationId;
		} catch (IOException | RuntimeException e) {
			if (targetConversationDir.exists()) {
				DKUFileUtils.deleteDirectory(targetConversationDir);
			}
			throw e;
		}
	}

	/**
	 * An absent grant file is fine; an existing one that cannot be deleted fails the copy.
	 */
	private void deleteCopiedConversationGrant(String projectKey, String conversationId) throws IOException {
		File grantFile = getGrantConversationFile(projectKey, conversationId);
		if (grantFile.isFile() && !grantFile.delete()) {
			throw new IOException("Failed to remove copied Cobuild conversation grant " + projectKey + "/" + conversationId);
		}
	}

	/**
	 * Shared by both imports. It checks that ui.json exists and that the source files parse,
	 * copies the folder, optionally rewrites the owner and sets the current conversation, then
	 * empties the cache. The result carries the same id in both fields.
	 */
	private @NonNull CobuildConversationImportResult copyCobuildConversationDirectory(String projectKey, String userLogin, File importedConversationDir, String importedConversationId, boolean updateCurrentConversation, boolean remapConversationOwner) throws IOException {
		File importedConversationUIFile = new File(importedConversationDir, COBUILD_UI_CONVERSATIONS_FILE);
		if (!importedConversationUIFile.isFile()) {
			throw new IOException("Cobuild conversation archive must contain " + importedConversationId + "/" + COBUILD_UI_CONVERSATIONS_FILE);
		}

		// Validation runs on the source folder, so a malformed archive is rejected before anything
		// is created in the project.
		validateImportedConversationFolder(importedConversationDir);
		copyConversationDirectory(projectKey, importedConversationDir, importedConversationId);

		// From here on, a failure must also undo the copy already made.
		File targetConversationDir = getCobuildConversationDiskFolder(projectKey, importedConversationId);
		try {
			if (remapConversationOwner) {
				rewriteImportedConversationOwner(projectKey, importedConversationId, userLogin);
			}
			// The update goes into the cache as dirty; the clearCache call below flushes it to
			// users.json before invalidating.
			if (updateCurrentConversation) {
				saveCurrentConversationIdForUser(userLogin, projectKey, importedConversationId);
			}
			// rewriteImportedConversationOwner wrote files directly, so any cached copies of them
			// are dropped.
			clearCache();
			return new CobuildConversationImportResult(importedConversationId, importedConversationId);
		} catch (IOException | RuntimeException e) {
			if (targetConversationDir.exists()) {
				DKUFileUtils.deleteDirectory(targetConversationDir);
			}
			throw e;
		}
	}

	/**
	 * Refuses to copy over an existing conversation and removes a partially copied target before
	 * rethrowing.
	 */
	private void copyConversationDirectory(String projectKey, File sourceConversationDir, String targetConversationId) throws IOException {
		File targetConversationDir = getCobuildConversationDiskFolder(projectKey, targetConversationId);
		if (targetConversationDir.exists()) {
			throw new IOException("Cobuild conversation " + projectKey + "/" + targetConversationId + " already exists");
		}
		try {
			DKUFileUtils.copyDirectory(sourceConversationDir, targetConversationDir);
		} catch (IOException | RuntimeException e) {
			if (targetConversationDir.exists()) {
				DKUFileUtils.deleteDirectory(targetConversationDir);
			}
			throw e;
		}
	}

	/**
	 * Cached read of grant.json; a missing file returns null and caches nothing. The cached
	 * instance itself is returned, with no copy option.
	 */
	@Override
	public @Nullable CobuildConversationGrantRecord getCobuildConversationGrantRecord(String projectKey, String conversationId) throws IOException {
		CobuildConversationCacheKey cacheKey = grantsCacheKey(projectKey, conversationId);
		CobuildConversationCacheValue cached = cobuildConversationCache.getIfPresent(cacheKey);
		if (cached != null) {
			return (CobuildConversationGrantRecord) cached.item;
		}
		File grantFile = getGrantConversationFile(projectKey, conversationId);
		if (!grantFile.exists()) {
			return null;
		}
		logger.trace("Reading Cobuild grant file " + grantFile);
		CobuildConversationGrantRecord record = JSON.parseFile(grantFile, CobuildConversationGrantRecord.class);
		loadIntoCache(cacheKey, record, grantFile.lastModified());
		return record;
	}

	/**
	 * A null argument is stored as an empty grant record; the write to disk is deferred like all
	 * cached saves.
	 */
	@Override
	public void saveCobuildConversationGrantRecord(String projectKey, String conversationId, CobuildConversationGrantRecord grants) {
		CobuildConversationGrantRecord persisted = grants != null ? grants : new CobuildConversationGrantRecord();
		updateCache(grantsCacheKey(projectKey, conversationId), persisted);
	}

	/**
	 * Cached read of runtime.json; the caller receives the cached instance, not a copy, and a
	 * missing file returns null.
	 */
	@Override
	public CobuildRuntimeConversation getCobuildRuntimeConversation(String projectKey, String conversationId) throws IOException {
		CobuildConversationCacheKey cacheKey = runtimeCacheKey(projectKey, conversationId);
		CobuildConversationCacheValue cached = cobuildConversationCache.getIfPresent(cacheKey);
		if (cached != null) {
			return (CobuildRuntimeConversation) cached.item;
		}
		File file = getRuntimeConversationFile(projectKey, conversationId);
		if (!file.exists()) {
			return null;
		}
		logger.trace("Reading Cobuild runtime conversation file " + file);
		CobuildRuntimeConversation conversation = JSON.parseFile(file, CobuildRuntimeConversation.class);
		loadIntoCache(cacheKey, conversation, file.lastModified());
		return conversation;
	}

	/**
	 * Cached save only; a null conversation is rejected by updateCache with a
	 * NullPointerException.
	 */
	@Override
	public void saveCobuildRuntimeConversation(String projectKey, String conversationId, CobuildRuntimeConversation conversation) {
		updateCache(runtimeCacheKey(projectKey, conversationId), conversation);
	}

	/**
	 * Checkpoints are written immediately and gzipped, never cached, and never overwritten:
	 * sequence 42 goes to checkpoints/00042.json.gz and fails with IOException if that file
	 * exists. A negative sequence is rejected while the file name is built.
	 */
	@Override
	public void saveCobuildConversationCompactionCheckpoint(
			String projectKey,
			String conversationId,
			CobuildConversationCompactionCheckpoint checkpoint
	) throws IOException {
		Objects.requireNonNull(checkpoint, "checkpoint cannot be null");
		File gzFile = getGzCompactionCheckpointFile(projectKey, conversationId, checkpoint.sequence);
		if (gzFile.exists()) {
			throw new IOException("Cobuild compaction checkpoint already exists: " + gzFile);
		}
		logger.trace("Saving Cobuild compaction checkpoint " + gzFile);
		writeCobuildJson(gzFile, checkpoint);
	}

	/**
	 * Returns the sequences found on disk in ascending order, or an empty list when the
	 * checkpoints folder is absent, since listFiles then returns null.
	 */
	@Override
	public List<Long> listCobuildConversationCompactionCheckpointSequences(String projectKey, String conversationId) {
		File checkpointsDirectory = getCompactionCheckpointsDirectory(projectKey, conversationId);
		// Only names that parse as a sequence pass, so stray files in the folder are ignored.
		File[] checkpointFiles = checkpointsDirectory.listFiles((directory, name) ->
				parseCompactionCheckpointSequence(name) != null);
		if (checkpointFiles == null || checkpointFiles.length == 0) {
			return List.of();
		}
		return java.util.Arrays.stream(checkpointFiles)
				.map(file -> parseCompactionCheckpointSequence(file.getName()))
				.filter(Objects::nonNull)
				.sorted()
				.toList();
	}

	/**
	 * Reads the gzipped checkpoint from disk on every call; a missing sequence returns null.
	 */
	@Override
	public @Nullable CobuildConversationCompactionCheckpoint getCobuildConversationCompactionCheckpoint(
			String projectKey,
			String conversationId,
			long sequence
	) throws IOException {
		File file = getGzCompactionCheckpointFile(projectKey, conversationId, sequence);
		if (!file.exists()) {
			return null;
		}
		logger.trace("Reading Cobuild compaction checkpoint " + file);
		return readCobuildJson(file, CobuildConversationCompactionCheckpoint.class);
	}

	/**
	 * Plans are cached like the other records but stored as plain JSON files under plans/. The
	 * unsafe flag has the same meaning as in getCobuildConversation.
	 */
	@Override
	public @Nullable CobuildPlan getCobuildPlan(String projectKey, String conversationId, String planId, boolean unsafe) throws IOException {
		CobuildConversationCacheKey cacheKey = planCacheKey(projectKey, conversationId, planId);
		CobuildConversationCacheValue cached = cobuildConversationCache.getIfPresent(cacheKey);
		CobuildPlan plan;
		if (cached != null) {
			plan = (CobuildPlan) cached.item;
		} else {
			File file = getCobuildPlanFile(projectKey, conversationId, planId);
			if (!DKUFileUtils.isFile(file)) {
				return null;
			}
			logger.trace("Reading Cobuild plan file " + file);
			plan = JSON.parseFile(file, CobuildPlan.class);
			loadIntoCache(cacheKey, plan, file.lastModified());
		}
		return unsafe ? plan : JSON.deepCopy(plan);
	}

	/**
	 * Cached save; the plan's file is written on the next flush or eviction.
	 */
	@Override
	public void saveCobuildPlan(String projectKey, String conversationId, String planId, CobuildPlan plan) {
		Objects.requireNonNull(plan, "plan cannot be null");
		updateCache(planCacheKey(projectKey, conversationId, planId), plan);
	}

	/**
	 * Deletes every checkpoint whose sequence is greater than or equal to the argument. With [1,
	 * 2, 5] and sequence 2, it deletes 5 and then 2.
	 */
	@Override
	public void deleteCobuildConversationCompactionCheckpointsFrom(
			String projectKey,
			String conversationId,
			long sequence
	) throws IOException {
		List<Long> checkpointSequences = listCobuildConversationCompactionCheckpointSequences(projectKey, conversationId);
		// Walking from the highest sequence down means a failed delete stops the loop with only
		// lower sequences left, so what remains is always a leading part of the original list.
		for (int index = checkpointSequences.size() - 1; index >= 0; index--) {
			Long checkpointSequence = checkpointSequences.get(index);
			if (checkpointSequence >= sequence) {
				Files.deleteIfExists(getGzCompactionCheckpointFile(projectKey, conversationId, checkpointSequence).toPath());
			}
		}
	}

	/**
	 * Same cache and copy rules as getCobuildConversation, applied to one run's trace.
	 */
	@Override
	public @Nullable CobuildTraceRecord getCobuildTrace(String projectKey, String conversationId, String runId, boolean unsafe) throws IOException {
		CobuildTraceRecord record = getCobuildTraceUnsafe(projectKey, conversationId, runId);
		return unsafe ? record : JSON.deepCopy(record);
	}

	/**
	 * A cache miss reads the gzipped trace if present and otherwise the plain .json file.
	 */
	private CobuildTraceRecord getCobuildTraceUnsafe(String projectKey, String conversationId, String runId) throws IOException {
		CobuildConversationCacheKey cacheKey = traceCacheKey(projectKey, conversationId, runId);
		CobuildConversationCacheValue cached = cobuildConversationCache.getIfPresent(cacheKey);
		if (cached != null) {
			return (CobuildTraceRecord) cached.item;
		}
		// When neither file exists this is the plain path; exists() is false and null is returned.
		File file = getExistingTraceConversationFile(projectKey, conversationId, runId);
		if (!file.exists()) {
			return null;
		}
		logger.trace("Reading Cobuild trace file " + file);
		CobuildTraceRecord record = readCobuildJson(file, CobuildTraceRecord.class);
		loadIntoCache(cacheKey, record, file.lastModified());
		return record;
	}

	/**
	 * Cached save; the trace is written later to the file chosen by
	 * getTraceConversationFileForWrite.
	 */
	@Override
	public void saveCobuildTrace(String projectKey, String conversationId, String runId, CobuildTraceRecord trace) {
		Objects.requireNonNull(trace, "record cannot be null");
		updateCache(traceCacheKey(projectKey, conversationId, runId), trace);
	}

	/**
	 * Returns up to maxItems run ids, newest first, merging traces on disk with unflushed cached
	 * ones. Example: r1@100, r2@300, r3@200 with maxItems 2 give [r2, r3]. A maxItems of zero or
	 * less returns an empty list.
	 */
	@Override
	public List<String> listCobuildTraceRunIds(String projectKey, String conversationId, int maxItems) {
		if (maxItems <= 0) {
			return List.of();
		}
		Map<String, Long> runs = new HashMap<>();
		List<TraceRunWithTimestamp> cachedTraceRuns = getCachedTraceRuns(projectKey, conversationId);
		List<TraceRunWithTimestamp> persistedTraceRuns = getPersistedTraceRuns(projectKey, conversationId);
		for (TraceRunWithTimestamp run : persistedTraceRuns) {
			runs.put(run.runId, run.lastUpdate);
		}
		// Cached runs are applied after disk ones, so their timestamps replace the file times.
		for (TraceRunWithTimestamp run : cachedTraceRuns) {
			runs.put(run.runId, run.lastUpdate);
		}
		return runs.entrySet().stream()
				.map(entry -> new TraceRunWithTimestamp(entry.getKey(), entry.getValue()))
				.sorted(Comparator.comparingLong(TraceRunWithTimestamp::lastUpdate).reversed())
				.map(TraceRunWithTimestamp::runId)
				.limit(maxItems)
				.toList();
	}

	/**
	 * Writes every dirty entry still in the cache. It is synchronized with the other writers, and
	 * called periodically, before copies and exports, and from clearCache and shutdown.
	 */
	@VisibleForTesting
	synchronized void flushDirtyCobuildConversations() {
		// cleanUp carries out pending evictions first, so expired dirty entries are written by the
		// removal listener instead of being left for later.
		cobuildConversationCache.cleanUp();
		// Iterates a snapshot; keys marked dirty during the loop wait for the next run.
		for (CobuildConversationCacheKey key : java.util.List.copyOf(dirtyCobuildConversationKeys)) {
			flushDirtyCobuildConversationEntry(key);
		}
	}

	/**
	 * Stops the scheduler and then performs one final flush on the calling thread.
	 */
	@VisibleForTesting
	void shutdownCobuildConversationCache() {
		// Only the first call proceeds, whether it comes from the shutdown hook or from a test.
		if (!cobuildCacheShutdown.compareAndSet(false, true)) {
			return;
		}
		cobuildCacheFlushScheduler.shutdown();
		try {
			// Waits up to 15 seconds for a running flush to end, then interrupts the thread. An
			// interrupt of this thread stops the scheduler as well and restores the interrupt
			// flag.
			if (!cobuildCacheFlushScheduler.awaitTermination(SHUTDOWN_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)) {
				cobuildCacheFlushScheduler.shutdownNow();
			}
		} catch (InterruptedException e) {
			cobuildCacheFlushScheduler.shutdownNow();
			Thread.currentThread().interrupt();
		}
		flushDirtyCobuildConversations();
	}

	@Override
	public void flushCache() {
		flushDirtyCobuildConversations();
	}

	/**
	 * Flushes before invalidateAll because explicit invalidation does not fire the removal
	 * listener; unflushed saves would otherwise be lost.
	 */
	@Override
	public synchronized void clearCache() {
		flushDirtyCobuildConversations();
		cobuildConversationCache.invalidateAll();
	}

	/**
	 * Removing the key before writing means a save that arrives during the write marks it dirty
	 * again. A key whose entry is already gone from the cache is dropped without writing.
	 */
	private void flushDirtyCobuildConversationEntry(CobuildConversationCacheKey key) {
		if (dirtyCobuildConversationKeys.remove(key)) {
			CobuildConversationCacheValue value = cobuildConversationCache.getIfPresent(key);
			if (value != null) {
				writeCobuildConversationEntryToDisk(key, value, false);
			}
		}
	}

	/**
	 * Writes the item to the file mapped from the key. On an IOException it logs and keeps the
	 * data for a retry instead of throwing, because it runs on the scheduler and removal-listener
	 * paths.
	 */
	private void writeCobuildConversationEntryToDisk(CobuildConversationCacheKey key, CobuildConversationCacheValue value, boolean evicted) {
		Objects.requireNonNull(value, "value cannot be null");
		Objects.requireNonNull(value.item, "value.item cannot be null");
		File file = getConversationFile(key);
		logger.trace("Saving Cobuild conversation file " + file);
		try {
			writeCobuildJson(file, value.item);
		} catch (IOException e) {
			// Marking the key dirty again makes the next flush retry the write.
			dirtyCobuildConversationKeys.add(key);
			// An evicted value is no longer in the cache, so it is put back; otherwise the retry
			// would find nothing to write.
			if (evicted) {
				cobuildConversationCache.put(key, value);
			}
			logger.error("Failed to persist Cobuild conversation for " + key, e);
		}
	}

	/**
	 * Maps each key type to its file; the switch must cover every CobuildConversationType.
	 */
	private File getConversationFile(CobuildConversationCacheKey key) {
		File file;
		switch (key.type) {
			case USER -> file = getUsersConversationsFile(key.projectKey);
			case UI -> file = getUIConversationFile(key.projectKey, key.conversationId);
			case GRANTS -> file = getGrantConversationFile(key.projectKey, key.conversationId);
			case RUNTIME -> file = getRuntimeConversationFile(key.projectKey, key.conversationId);
			case TRACE -> file = getTraceConversationFileForWrite(key.projectKey, key.conversationId, key.runId);
			// For PLAN keys the runId slot holds the plan id.
			case PLAN -> file = getCobuildPlanFile(key.projectKey, key.conversationId, key.runId);
			// Reached only by an enum constant that has no case above.
			default -> throw new IncompatibleClassChangeError();
		}
		return file;
	}

	/**
	 * Keeps writing an existing plain .json trace in place, and otherwise writes gzip. Only
	 * r1.json present gives r1.json; neither present, or r1.json.gz present, gives r1.json.gz.
	 */
	private File getTraceConversationFileForWrite(String projectKey, String conversationId, String runId) {
		File gzFile = getGzTraceConversationFile(projectKey, conversationId, runId);
		File legacyFile = getLegacyTraceConversationFile(projectKey, conversationId, runId);
		return !gzFile.exists() && legacyFile.exists() ? legacyFile : gzFile;
	}

	/**
	 * Extracts a zip whose entries all share one top-level folder and returns that folder's name.
	 * Empty archives, and archives holding only ignored entries, throw.
	 */
	private String unzipOneConversationFolder(InputStream inputStream, File targetDirectory) throws IOException {
		String rootFolderName = null;
		try (ZipInputStream zis = new ZipInputStream(inputStream)) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				String entryName = entry.getName();
				if (shouldIgnoreZipEntry(entryName)) {
					continue;
				}
				// Rejects absolute paths, backslashes and ".", ".." or empty segments before any
				// file is created.
				validateZipEntryPath(entryName);
				String[] pathParts = entryName.split("/");
				String entryRootFolderName = pathParts[0];
				// The first accepted entry fixes the root; an entry under any other top-level
				// folder aborts the import.
				if (rootFolderName == null) {
					rootFolderName = entryRootFolderName;
				} else if (!rootFolderName.equals(entryRootFolderName)) {
					throw new IOException("Cobuild conversation archive must contain a single top-level conversation folder");
				}

				// A second containment check on the resolved file, on top of the name checks
				// above.
				File outputFile = DKUFileUtils.getWithin(targetDirectory, entryName);
				if (!DKUFileUtils.isWithin(targetDirectory, outputFile)) {
					throw new IOException("Illegal zip entry path: " + entryName);
				}

				// Directory entries only create folders; parent folders of files are created as
				// each file is written.
				if (entry.isDirectory()) {
					DKUFileUtils.mkdirs(outputFile);
					continue;
				}

				DKUFileUtils.mkdirsParent(outputFile);
				try (FileOutputStream fos = new FileOutputStream(outputFile)) {
					IOUtils.copyLarge(zis, fos);
				}
			}
		}
		// Also reached when every entry was ignored as archive metadata.
		if (rootFolderName == null) {
			throw new IOException("Cobuild conversation archive is empty");
		}
		return rootFolderName;
	}

	/**
	 * Skips blank names, entries under a __MACOSX/ folder and .DS_Store files, which would
	 * otherwise count as extra top-level folders.
	 */
	private static boolean shouldIgnoreZipEntry(String entryName) {
		return entryName == null
				|| entryName.isBlank()
				|| entryName.contains("__MACOSX/")
				|| entryName.endsWith(".DS_Store");
	}

	private static void validateZipEntryPath(String entryName) throws IOException {
		if (entryName.startsWith("/") || entryName.startsWith("\\") || entryName.contains("\\")) {
			throw new IOException("Illegal zip entry path: " + entryName);
		}
		// A directory entry such as "abc/" passes because String.split drops trailing empty
		// strings, while "abc//x" yields a blank segment and is rejected.
		for (String pathPart : entryName.split("/")) {
			if (pathPart.isBlank() || ".".equals(pathPart) || "..".equals(pathPart)) {
				throw new IOException("Illegal zip entry path: " + entryName);
			}
		}
	}

	/**
	 * Parses each known file into its record class, so malformed JSON fails the import before
	 * anything is copied into the project.
	 */
	private void validateImportedConversationFolder(File importedConversationDir) throws IOException {
		JSON.parseFile(new File(importedConversationDir, COBUILD_UI_CONVERSATIONS_FILE), CobuildConversationRecord.class);
		// runtime.json is parsed without an existence check, unlike grant.json, which is parsed
		// only when present.
		File runtimeFile = new File(importedConversationDir, COBUILD_RUNTIME_CONVERSATIONS_FILE);
		JSON.parseFile(runtimeFile, CobuildRuntimeConversation.class);
		File grantFile = new File(importedConversationDir, COBUILD_GRANTS_FILE);
		if (grantFile.isFile()) {
			JSON.parseFile(grantFile, CobuildConversationGrantRecord.class);
		}
		File tracesDir = new File(importedConversationDir, COBUILD_TRACES_FOLDER);
		// No traces folder makes listFiles return null, and validation ends there.
		File[] traceFiles = tracesDir.listFiles((dir, name) -> hasJsonExtension(name));
		if (traceFiles == null) {
			return;
		}
		for (File traceFile : traceFiles) {
			readCobuildJson(traceFile, CobuildTraceRecord.class);
		}
	}

	/**
	 * Sets the owner in ui.json and rewrites each trace with the new owner, project, conversation
	 * and run ids. It writes the files directly, so callers empty the cache afterwards.
	 */
	private void rewriteImportedConversationOwner(String projectKey, String conversationId, String userLogin) throws IOException {
		CobuildConversationRecord importedRecord = JSON.parseFile(getUIConversationFile(projectKey, conversationId), CobuildConversationRecord.class);
		importedRecord.ownerLogin = userLogin;
		// The trailing true is passed to DKUFileUtils.writeFileUTF8 exactly as writeCobuildJson
		// passes it for plain JSON files.
		DKUFileUtils.writeFileUTF8(getUIConversationFile(projectKey, conversationId), JSON.prettyAsFile(importedRecord), true);

		File tracesDir = new File(getCobuildConversationDiskFolder(projectKey, conversationId), COBUILD_TRACES_FOLDER);
		File[] traceFiles = tracesDir.listFiles((dir, name) -> hasJsonExtension(name));
		if (traceFiles == null) {
			return;
		}
		for (File traceFile : traceFiles) {
			CobuildTraceRecord traceRecord = readCobuildJson(traceFile, CobuildTraceRecord.class);
			traceRecord.ownerLogin = userLogin;
			traceRecord.projectKey = projectKey;
			traceRecord.conversationId = conversationId;
			// The run id comes from the file name, e.g. "r1.json.gz" gives "r1". writeCobuildJson
			// picks the format from the name, so each trace keeps its compression.
			traceRecord.runId = traceRunId(traceFile.getName());
			writeCobuildJson(traceFile, traceRecord);
		}
	}

	/**
	 * users.json sits beside the conversation folders, at the same level.
	 */
	private File getUsersConversationsFile(String projectKey) {
		return DKUFileUtils.getWithin(getCobuildDiskFolder(projectKey), "users.json");
	}

	/**
	 * Plans are plain JSON, never gzipped.
	 */
	private File getCobuildPlanFile(String projectKey, String conversationId, String planId) {
		return DKUFileUtils.getWithin(
				getCobuildConversationDiskFolder(projectKey, conversationId),
				COBUILD_PLANS_FOLDER,
				planId + JSON_FILE_EXTENSION
		);
	}

	/**
	 * Path that new traces are written to unless a plain file already exists for the run.
	 */
	private File getGzTraceConversationFile(String projectKey, String conversationId, String runId) {
		return DKUFileUtils.getWithin(
				getCobuildConversationDiskFolder(projectKey, conversationId),
				COBUILD_TRACES_FOLDER,
				runId + GZIP_JSON_FILE_EXTENSION
		);
	}

	/**
	 * Plain .json trace path, still read when no gzipped file exists for the run.
	 */
	private File getLegacyTraceConversationFile(String projectKey, String conversationId, String runId) {
		return DKUFileUtils.getWithin(
				getCobuildConversationDiskFolder(projectKey, conversationId),
				COBUILD_TRACES_FOLDER,
				runId + JSON_FILE_EXTENSION
		);
	}

	/**
	 * Prefers the gzipped file; when it is absent this returns the plain path even if that file
	 * does not exist either.
	 */
	private File getExistingTraceConversationFile(String projectKey, String conversationId, String runId) {
		File gzFile = getGzTraceConversationFile(projectKey, conversationId, runId);
		return gzFile.exists() ? gzFile : getLegacyTraceConversationFile(projectKey, conversationId, runId);
	}

	/**
	 * Zero-pads the sequence to five digits: 42 gives "00042.json.gz". Negative sequences throw
	 * IllegalArgumentException.
	 */
	private File getGzCompactionCheckpointFile(String projectKey, String conversationId, long sequence) {
		if (sequence < 0) {
			throw new IllegalArgumentException("Checkpoint sequence must be non-negative");
		}
		return DKUFileUtils.getWithin(
				getCompactionCheckpointsDirectory(projectKey, conversationId),
				("%0" + COMPACTION_CHECKPOINT_SEQUENCE_LENGTH + "d.json.gz").formatted(sequence)
		);
	}

	private File getCompactionCheckpointsDirectory(String projectKey, String conversationId) {
		return DKUFileUtils.getWithin(
				getCobuildConversationDiskFolder(projectKey, conversationId),
				COBUILD_COMPACTION_CHECKPOINTS_FOLDER
		);
	}

	/**
	 * Accepts only exactly five digits followed by ".json.gz": "00042.json.gz" gives 42, while
	 * "42.json.gz" and "00042.json" give null.
	 */
	private static @Nullable Long parseCompactionCheckpointSequence(String filename) {
		// Pattern.quote makes the dots in the extension literal rather than wildcards.
		if (filename == null || !filename.matches("\\d{" + COMPACTION_CHECKPOINT_SEQUENCE_LENGTH + "}" + Pattern.quote(GZIP_JSON_FILE_EXTENSION))) {
			return null;
		}
		try {
			return Long.parseLong(filename.substring(0, COMPACTION_CHECKPOINT_SEQUENCE_LENGTH));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private File getRuntimeConversationFile(String projectKey, String conversationId) {
		return new File(getCobuildConversationDiskFolder(projectKey, conversationId), COBUILD_RUNTIME_CONVERSATIONS_FILE);
	}

	private File getGrantConversationFile(String projectKey, String conversationId) {
		return new File(getCobuildConversationDiskFolder(projectKey, conversationId), COBUILD_GRANTS_FILE);
	}

	private File getUIConversationFile(String projectKey, String conversationId) {
		return new File(getCobuildConversationDiskFolder(projectKey, conversationId), COBUILD_UI_CONVERSATIONS_FILE);
	}

	private File getCoaskConversationSummaryFile(String projectKey, String conversationId, String summaryId) {
		// Only letters, digits, underscore and hyphen are allowed, so the id cannot contain path
		// separators or dots; a null id throws NullPointerException here.
		if (!summaryId.matches("[a-zA-Z0-9_-]+")) {
			throw new IllegalArgumentException("Invalid Coask conversation summary id");
		}
		return DKUFileUtils.getWithin(
				getCobuildConversationDiskFolder(projectKey, conversationId),
				COASK_SUMMARIES_FOLDER,
				summaryId + ".pdf"
		);
	}

	/**
	 * Layout: <base>/projects/<projectKey>/cobuild/conversations, with one subfolder per
	 * conversation id.
	 */
	private File getCobuildDiskFolder(String projectKey) {
		return DKUFileUtils.getWithin(
				cobuildBaseDir,
				AI_ASSISTANTS_FILES_PROJECTS_ROOT,
				projectKey,
				COBUILD_FOLDER,
				COBUILD_CONVERSATIONS_FOLDER
		);
	}

	private File getCobuildConversationDiskFolder(String projectKey, String conversationId) {
		return DKUFileUtils.getWithin(getCobuildDiskFolder(projectKey), conversationId);
	}

	/**
	 * Every save passes through here. The entry gets the current time as lastUpdate and is marked
	 * dirty, so it will be written by a flush or an eviction.
	 */
	private synchronized void updateCache(CobuildConversationCacheKey key, Object item) {
		Objects.requireNonNull(key, "key cannot be null");
		Objects.requireNonNull(item, "item cannot be null");
		cobuildConversationCache.put(key, new CobuildConversationCacheValue(item, System.currentTimeMillis()));
		dirtyCobuildConversationKeys.add(key);
	}

	/**
	 * Used after reading a file; the entry is not marked dirty, since the disk already matches it.
	 */
	private void loadIntoCache(CobuildConversationCacheKey key, Object item, long updateTime) {
		Objects.requireNonNull(key, "key cannot be null");
		Objects.requireNonNull(item, "item cannot be null");
		cobuildConversationCache.put(key, new CobuildConversationCacheValue(item, updateTime));
	}

	/**
	 * Run ids of TRACE entries for this conversation, with their cached timestamps.
	 */
	private List<TraceRunWithTimestamp> getCachedTraceRuns(String projectKey, String conversationId) {
		return cobuildConversationCache.asMap().entrySet().stream()
				.filter(entry -> entry.getKey().type == CobuildConversationType.TRACE
						&& Objects.equals(entry.getKey().projectKey, projectKey)
						&& Objects.equals(entry.getKey().conversationId, conversationId))
				.map(entry -> new TraceRunWithTimestamp(entry.getKey().runId, entry.getValue().lastUpdate))
				.toList();
	}

	/**
	 * Builds the same traces path as getCobuildConversationDiskFolder plus the traces folder.
	 */
	private List<TraceRunWithTimestamp> getPersistedTraceRuns(String projectKey, String conversationId) {
		File traceConversationDir = DKUFileUtils.getWithin(
				cobuildBaseDir,
				AI_ASSISTANTS_FILES_PROJECTS_ROOT,
				projectKey,
				COBUILD_FOLDER,
				COBUILD_CONVERSATIONS_FOLDER,
				conversationId,
				COBUILD_TRACES_FOLDER
		);
		if (!traceConversationDir.exists() || !traceConversationDir.isDirectory()) {
			return List.of();
		}
		File[] traceFiles = traceConversationDir.listFiles((dir, name) -> hasJsonExtension(name));
		if (traceFiles == null || traceFiles.length == 0) {
			return List.of();
		}
		Map<String, TraceRunWithTimestamp> runs = new HashMap<>();
		for (File traceFile : traceFiles) {
			String runId = traceRunId(traceFile.getName());
			// When both r1.json and r1.json.gz exist, the gzipped file's time wins whatever the
			// listing order.
			if (isGzipJsonFilename(traceFile.getName()) || !runs.containsKey(runId)) {
				runs.put(runId, new TraceRunWithTimestamp(runId, traceFile.lastModified()));
			}
		}
		return java.util.List.copyOf(runs.values());
	}

	/**
	 * Also matches ".json.gz", since that ends with ".json.gz", not ".json"; both trace formats
	 * pass.
	 */
	private static boolean hasJsonExtension(String filename) {
		return filename != null && (filename.endsWith(JSON_FILE_EXTENSION) || filename.endsWith(GZIP_JSON_FILE_EXTENSION));
	}

	private static boolean isGzipJsonFilename(String filename) {
		return filename != null && filename.endsWith(GZIP_JSON_FILE_EXTENSION);
	}

	/**
	 * Strips whichever extension applies: "r1.json.gz" gives "r1" and "r1.json" gives "r1".
	 */
	private static String traceRunId(String filename) {
		return filename.substring(0, filename.length() - (isGzipJsonFilename(filename) ? GZIP_JSON_FILE_EXTENSION : JSON_FILE_EXTENSION).length());
	}

	/**
	 * The format is chosen by file name alone: .json.gz is gunzipped and parsed from the stream,
	 * and anything else goes to JSON.parseFile.
	 */
	private static <T> T readCobuildJson(File file, Class<T> classOfT) throws IOException {
		if (!isGzipJsonFilename(file.getName())) {
			return JSON.parseFile(file, classOfT);
		}
		try (InputStream inputStream = new GZIPInputStream(Files.newInputStream(file.toPath()), GZIP_BUFFER_SIZE)) {
			T value = JSON.parse(inputStream, classOfT);
			// An empty decompressed stream parses to null, which is reported as an IOException
			// rather than returned.
			if (value == null) {
				throw new IOException("Could not read any data from file " + file.getAbsolutePath() + ", is it empty ?");
			}
			return value;
		}
	}

	/**
	 * Writes the same pretty-printed JSON in both formats: plain UTF-8 text, or the UTF-8 bytes
	 * gzip-compressed for .json.gz names.
	 */
	private static void writeCobuildJson(File file, Object value) throws IOException {
		if (!isGzipJsonFilename(file.getName())) {
			DKUFileUtils.writeFileUTF8(file, JSON.prettyAsFile(value), true);
			return;
		}
		// Serializing before the callback means a serialization error occurs before
		// DKUFileUtils.writeFile is called.
		byte[] bytes = JSON.prettyAsFile(value).getBytes(StandardCharsets.UTF_8);
		DKUFileUtils.writeFile(file, outputStream -> {
			// Closing the gzip stream writes the gzip trailer, and it also closes the stream the
			// callback received.
			try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream, GZIP_BUFFER_SIZE)) {
				gzipOutputStream.write(bytes);
			}
		});
	}

	/**
	 * Key factories: components a type does not use are null, and record equality compares all
	 * four components, so each kind of record gets its own key.
	 */
	private static CobuildConversationCacheKey traceCacheKey(String projectKey, String conversationId, String runId) {
		return new CobuildConversationCacheKey(projectKey, conversationId, runId, CobuildConversationType.TRACE);
	}

	private static CobuildConversationCacheKey uiCacheKey(String projectKey, String conversationId) {
		return new CobuildConversationCacheKey(projectKey, conversationId, null, CobuildConversationType.UI);
	}

	private static CobuildConversationCacheKey grantsCacheKey(String projectKey, String conversationId) {
		return new CobuildConversationCacheKey(projectKey, conversationId, null, CobuildConversationType.GRANTS);
	}

	private static CobuildConversationCacheKey runtimeCacheKey(String projectKey, String conversationId) {
		return new CobuildConversationCacheKey(projectKey, conversationId, null, CobuildConversationType.RUNTIME);
	}

	private static CobuildConversationCacheKey userCacheKey(String projectKey) {
		return new CobuildConversationCacheKey(projectKey, null, null, CobuildConversationType.USER);
	}

	/**
	 * The plan id goes into the runId slot, which getConversationFile reads back for PLAN keys.
	 */
	private static CobuildConversationCacheKey planCacheKey(String projectKey, String conversationId, String planId) {
		return new CobuildConversationCacheKey(projectKey, conversationId, planId, CobuildConversationType.PLAN);
	}

	/**
	 * Per-project map of each user's current conversation and pinned set, serialized as
	 * users.json. Changes return a new instance and leave the cached one untouched, so the cache
	 * only changes through updateCache.
	 */
	private static class UsersConversations {
		private Map<String, String> currentConversationIdByUser = new HashMap<>();
		private Map<String, java.util.Set<String>> pinnedConversationIdsByUser = new HashMap<>();

		public synchronized String getCurrentConversationId(String userLogin) {
			// The maps can be null on a deserialized instance, so every method checks them first.
			if (currentConversationIdByUser == null) {
				return null;
			}
			return currentConversationIdByUser.get(userLogin);
		}

		public synchronized UsersConversations withCurrentConversationId(String userLogin, @Nullable String conversationId) {
			if (currentConversationIdByUser == null) {
				currentConversationIdByUser = new HashMap<>();
			}
			// Returns this when nothing would change: clearing a user with no entry, or setting
			// "c1" when the user's current id is already "c1".
			if ((conversationId == null && !currentConversationIdByUser.containsKey(userLogin))
					|| (conversationId != null && conversationId.equals(currentConversationIdByUser.get(userLogin)))) {
				return this;
			}
			// The copy is shallow: the map entries are copied, but each user's pinned set is the
			// same Set instance as in the original.
			UsersConversations result = new UsersConversations();
			result.currentConversationIdByUser.putAll(this.currentConversationIdByUser);
			if (this.pinnedConversationIdsByUser != null) {
				result.pinnedConversationIdsByUser.putAll(this.pinnedConversationIdsByUser);
			}
			if (conversationId == null) {
				result.currentConversationIdByUser.remove(userLogin);
			} else {
				result.currentConversationIdByUser.put(userLogin, conversationId);
			}
			return result;
		}

		/**
		 * Set.copyOf gives an immutable snapshot, so callers cannot alter the cached sets.
		 */
		public synchronized java.util.Set<String> getPinnedConversationIds(String userLogin) {
			if (pinnedConversationIdsByUser == null) {
				return Set.of();
			}
			return java.util.Set.copyOf(pinnedConversationIdsByUser.getOrDefault(userLogin, java.util.Set.of()));
		}

		/**
		 * Returns this when the pin state already matches, for example pinning an id that is
		 * already pinned; callers compare by reference to detect that.
		 */
		public synchronized UsersConversations withConversationPinned(String userLogin, String conversationId, boolean pinned) {
			if (currentConversationIdByUser == null) {
				currentConversationIdByUser = new HashMap<>();
			}
			if (pinnedConversationIdsByUser == null) {
				pinnedConversationIdsByUser = new HashMap<>();
			}
			// A new HashSet is built, so the original's set for this user is never changed.
			java.util.Set<String> currentPinnedIds = new java.util.HashSet<>(pinnedConversationIdsByUser.getOrDefault(userLogin, java.util.Set.of()));
			// add and remove report whether the set changed, which decides between returning this
			// and returning a new instance.
			boolean changed = pinned ? currentPinnedIds.add(conversationId) : currentPinnedIds.remove(conversationId);
			if (!changed) {
				return this;
			}
			UsersConversations result = new UsersConversations();
			result.currentConversationIdByUser.putAll(this.currentConversationIdByUser);
			result.pinnedConversationIdsByUser.putAll(this.pinnedConversationIdsByUser);
			result.pinnedConversationIdsByUser.put(userLogin, currentPinnedIds);
			return result;
		}
	}

	/**
	 * lastUpdate is the file's modification time for loaded entries and the save time for cached
	 * saves, both in epoch milliseconds.
	 */
	private record CobuildConversationCacheValue(Object item, long lastUpdate) {}

	/**
	 * runId is null except for TRACE keys, where it is the run id, and PLAN keys, where it is the
	 * plan id; conversationId is null only for USER keys.
	 */
	private record CobuildConversationCacheKey(String projectKey, @Nullable String conversationId, @Nullable String runId, CobuildConversationType type) {}

	/**
	 * One constant per cached record kind; getConversationFile maps each to its file.
	 */
	private enum CobuildConversationType {
		UI,
		GRANTS,
		RUNTIME,
		TRACE,
		USER,
		PLAN
	}

	/**
	 * Pairs a run id with its timestamp so cached and on-disk runs can be merged and sorted
	 * together.
	 */
	private record TraceRunWithTimestamp(String runId, long lastUpdate) {}
}
