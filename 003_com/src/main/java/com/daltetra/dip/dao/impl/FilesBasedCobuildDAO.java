/*
 * Keeps Cobuild conversation data as JSON files under a per-project folder and puts a size- and
 * idle-bounded in-memory cache in front of them. Writes go only to the cache and mark the key
 * dirty. A single background thread, an explicit flush, a clear, or a cache eviction then writes
 * dirty entries to disk. Reads check the cache first, then parse the file and cache it without
 * marking it dirty. Each conversation folder holds ui.json, grant.json, runtime.json and a traces
 * folder of <runId>.json files, next to one users.json per project. Export and import move one
 * such folder through a zip archive.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.CobuildDAO;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.server.cobuild.CobuildConversationGrantRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationListItem;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildTraceRecord;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeConversation;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeService;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedCobuildDAO implements CobuildDAO {

    /**
     * Disk layout is
     * <cobuildBaseDir>/projects/<projectKey>/cobuild/conversations/<conversationId>/, built by
     * getCobuildDiskFolder and getCobuildConversationDiskFolder.
     */
    private static final String COBUILD_FOLDER = "cobuild";

    private static final String COBUILD_CONVERSATIONS_FOLDER = "conversations";
    private static final String COBUILD_UI_CONVERSATIONS_FILE = "ui.json";
    private static final String COBUILD_GRANTS_FILE = "grant.json";
    private static final String COBUILD_RUNTIME_CONVERSATIONS_FILE = "runtime.json";
    private static final String COBUILD_TRACES_FOLDER = "traces";

    /**
     * A size of 10000 caps the combined count of entries of all types (UI, GRANTS, RUNTIME, TRACE,
     * USER), not the number of conversations.
     */
    private static final int DEFAULT_COBUILD_CONVERSATION_CACHE_MAX_SIZE = 10000;
    private static final int DEFAULT_COBUILD_CONVERSATION_CACHE_EXPIRE_AFTER_ACCESS_SECONDS = 300;
    private static final int DEFAULT_COBUILD_CONVERSATION_CACHE_FLUSH_INTERVAL_SECONDS = 30;
    /**
     * Bounds how long shutdownCobuildConversationCache waits for a running flush before forcing
     * the scheduler down and doing its own final flush.
     */
    private static final int SHUTDOWN_TIMEOUT_IN_SECONDS = 15;

    private final File cobuildBaseDir;

    /**
     * The cache is the only holder of unwritten changes: a value whose key is in
     * dirtyCobuildConversationKeys exists nowhere else until it is written to disk.
     */
    private final Cache<CobuildConversationCacheKey, CobuildConversationCacheValue> cobuildConversationCache;
    /**
     * Only updateCache adds keys here, and writeCobuildConversationEntryToDisk adds one back after
     * a failed write. Keys are removed just before a write is attempted, so a concurrent update
     * re-adds its key and is written on the next flush.
     */
    private final Set<CobuildConversationCacheKey> dirtyCobuildConversationKeys = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService cobuildCacheFlushScheduler;
    /**
     * Flipped once, so the shutdown hook and a direct test call cannot both stop the scheduler.
     */
    private final AtomicBoolean cobuildCacheShutdown = new AtomicBoolean(false);

    @Autowired
    private CobuildRuntimeService cobuildRuntimeService;

    /**
     * The production constructor reads the cache size, idle expiry and flush interval from the
     * application parameters, falling back to the defaults above, and always registers the JVM
     * shutdown hook.
     */
    public FilesBasedCobuildDAO() {
        this(
            DKUApp.getFile("ai-assistants"),
            DKUApp.getParams().getIntParam("dku.cobuild.conversation.cache.maxSize", DEFAULT_COBUILD_CONVERSATION_CACHE_MAX_SIZE),
            DKUApp.getParams().getIntParam("dku.cobuild.conversation.cache.expireAfterAccessSeconds", DEFAULT_COBUILD_CONVERSATION_CACHE_EXPIRE_AFTER_ACCESS_SECONDS),
            DKUApp.getParams().getIntParam("dku.cobuild.conversation.cache.flushIntervalSeconds", DEFAULT_COBUILD_CONVERSATION_CACHE_FLUSH_INTERVAL_SECONDS),
            true
        );
    }

    @VisibleForTesting
    FilesBasedCobuildDAO(File cobuildBaseDir, int cacheMaxSize, int expireAfterAccessInSeconds, int flushIntervalInSeconds, boolean registerShutdownHook) {
        this.cobuildBaseDir = cobuildBaseDir;
        // In Guava, wasEvicted is true for size, expiry or collection removals and false for
        // explicit invalidation or replacement. So invalidate, invalidateAll and put never trigger
        // a write here, which is why deleteCobuildConversation and clearCache handle dirty keys
        // themselves.
        final RemovalListener<CobuildConversationCacheKey, CobuildConversationCacheValue> removalListener = notification -> {
            if (notification.wasEvicted()) {
                final CobuildConversationCacheKey key = notification.getKey();
                final CobuildConversationCacheValue value = notification.getValue();
                // Removing the key from the dirty set decides ownership: only the caller that
                // actually removed it writes. A key already written by a flush is not written a
                // second time.
                final boolean isDirtyEntry = key != null && dirtyCobuildConversationKeys.remove(key);
                if (isDirtyEntry && value != null && value.item != null) {
                    // Passing true lets a failed write put the value back into the cache, so an
                    // evicted dirty entry is not lost.
                    writeCobuildConversationEntryToDisk(key, value, true);
                }
            }
        };
        cobuildConversationCache = CacheBuilder.newBuilder()
            .maximumSize(cacheMaxSize)
            .expireAfterAccess(expireAfterAccessInSeconds, TimeUnit.SECONDS)
            .removalListener(removalListener)
            .build();

        // A daemon thread keeps the flusher from blocking JVM exit. Pending changes are then
        // written by the shutdown hook instead.
        cobuildCacheFlushScheduler = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("cobuild-conversation-cache-flusher").setDaemon(true).build());
        // scheduleAtFixedRate rejects a period of zero or less, so a configured 0 or -5 becomes a
        // one-second interval.
        final long flushSeconds = Math.max(1, flushIntervalInSeconds);
        cobuildCacheFlushScheduler.scheduleAtFixedRate(
            this::flushDirtyCobuildConversations,
            flushSeconds,
            flushSeconds,
            TimeUnit.SECONDS);

        if (registerShutdownHook) {
            Runtime.getRuntime().addShutdownHook(new Thread(this::shutdownCobuildConversationCache));
        }
    }

    /**
     * Stores the current conversation id per user login for one project, serialized as that
     * project's users.json. The cached instance is shared by every caller, so changes produce a
     * new instance instead of mutating it.
     */
    private static class UsersConversations {
        private Map<String, String> currentConversationIdByUser = new HashMap<>();

        public synchronized String getCurrentConversationId(String userLogin) {
            // A null map, for example one left by parsing, is treated as "no current conversation"
            // rather than failing.
            if (currentConversationIdByUser == null) {
                return null;
            }
            return currentConversationIdByUser.get(userLogin);
        }

        /**
         * Returns this when nothing would change: a null id for a user with no entry, or the same
         * id already stored. Otherwise it returns a copy with the entry removed (null id) or
         * replaced, leaving the original untouched.
         */
        public synchronized UsersConversations withCurrentConversationId(String userLogin, @Nullable String conversationId) {
            if (currentConversationIdByUser == null) {
                currentConversationIdByUser = new HashMap<>();
            }
            if ((conversationId == null && !currentConversationIdByUser.containsKey(userLogin))
                || (conversationId != null && conversationId.equals(currentConversationIdByUser.get(userLogin)))) {
                return this;
            }

            final UsersConversations result = new UsersConversations();
            result.currentConversationIdByUser.putAll(currentConversationIdByUser);
            if (conversationId == null) {
                result.currentConversationIdByUser.remove(userLogin);
            } else {
                result.currentConversationIdByUser.put(userLogin, conversationId);
            }
            return result;
        }
    }

    /**
     * Returns the current conversation ID for the given user.
     *
     * @param userLogin the user's login
     * @param projectKey the project key
     * @return the current conversation ID, or null if no current conversation
     */
    @Override
    @Nullable
    public String getCurrentConversationIdForUser(String userLogin, String projectKey) throws IOException {
        // The USER key carries only the project key, so all users of a project share one cache
        // entry and one file.
        final CobuildConversationCacheKey cacheKey = userCacheKey(projectKey);
        final CobuildConversationCacheValue cached = cobuildConversationCache.getIfPresent(cacheKey);
        if (cached != null) {
            return cached.<UsersConversations>rawData().getCurrentConversationId(userLogin);
        }

        final File file = getUsersConversationsFile(projectKey);
        if (!DKUFileUtils.isFile(file)) {
            // A missing file is cached as an empty mapping stamped with the current time but not
            // marked dirty. Repeated lookups then avoid the disk and no empty users.json is
            // written.
            loadIntoCache(cacheKey, new UsersConversations(), System.currentTimeMillis());
            return null;
        }

        logger.trace("Reading Cobuild users conversations file " + file);
        final UsersConversations usersConversations = JSON.parseFile(file, UsersConversations.class);
        loadIntoCache(cacheKey, usersConversations, file.lastModified());
        return usersConversations.getCurrentConversationId(userLogin);
    }

    /**
     * Stores the user's current conversation ID.
     *
     * @param userLogin the user's login
     * @param projectKey the project key
     * @param conversationId the conversation ID to store as current
     * @throws IOException if reading the stored users conversations fails
     */
    @Override
    public synchronized void saveCurrentConversationIdForUser(String userLogin, String projectKey, @Nullable String conversationId) throws IOException {
        final CobuildConversationCacheKey cacheKey = userCacheKey(projectKey);
        final CobuildConversationCacheValue cached = cobuildConversationCache.getIfPresent(cacheKey);
        final UsersConversations usersConversations;
        // Reading straight from disk here, rather than through getCurrentConversationIdForUser,
        // keeps the whole read-modify-write inside this synchronized method so two concurrent
        // saves cannot overwrite each other.
        if (cached != null) {
            usersConversations = cached.rawData();
        } else {
            final File file = getUsersConversationsFile(projectKey);
            if (!DKUFileUtils.isFile(file)) {
                usersConversations = new UsersConversations();
            } else {
                logger.trace("Reading Cobuild users conversations file " + file);
                usersConversations = JSON.parseFile(file, UsersConversations.class);
            }
        }

        final String currentConversationId = usersConversations.getCurrentConversationId(userLogin);
        // With a cache hit and an unchanged id, nothing is written or marked dirty. On a cache
        // miss the value is always put into the cache and marked dirty, even when the id is
        // unchanged, so the file gets rewritten on the next flush.
        if (cached == null || !Objects.equals(currentConversationId, conversationId)) {
            updateCache(cacheKey, usersConversations.withCurrentConversationId(userLogin, conversationId));
        }
    }

    /**
     * Retrieves a complete conversation record that contains full information about a Cobuild conversation.
     * Uses an in-memory cache first; disk is only updated by periodic flush or cache eviction.
     *
     * @param projectKey           The project key that owns the conversation
     * @param conversationId       The unique identifier of the conversation to retrieve
     * @param unsafe               If False, the resulting object can be safely mutated. It is shared by reference otherwise
     * @return The Cobuild conversation record, or null if the conversation does not exist
     */
    @Override
    @Nullable
    public CobuildConversationRecord getCobuildConversation(String projectKey, String conversationId, boolean unsafe) throws IOException {
        // With unsafe set to true the caller gets the cached instance itself, so any mutation
        // changes what later readers and the next flush see. With false, JSON.deepCopy gives an
        // independent copy.
        final CobuildConversationRecord record = getCobuildConversationUnsafe(projectKey, conversationId);
        return unsafe ? record : JSON.deepCopy(record);
    }

    private CobuildConversationRecord getCobuildConversationUnsafe(String projectKey, String conversationId) throws IOException {
        final CobuildConversationCacheKey cacheKey = uiCacheKey(projectKey, conversationId);
        final CobuildConversationCacheValue cached = cobuildConversationCache.getIfPresent(cacheKey);
        if (cached != null) {
            // The key type determines the stored class, so rawData's unchecked cast holds as long
            // as every UI entry is put with a CobuildConversationRecord.
            return cached.rawData();
        }

        final File conversationFile = getUIConversationFile(projectKey, conversationId);
        if (!conversationFile.exists()) {
            return null;
        }

        logger.trace("Reading Cobuild conversation file " + conversationFile);
        final CobuildConversationRecord record = JSON.parseFile(conversationFile, CobuildConversationRecord.class);
        // The file's modification time, not the current time, becomes lastUpdate. The listing
        // order therefore reflects when the conversation was last saved, not when it was last
        // read.
        loadIntoCache(cacheKey, record, conversationFile.lastModified());
        return record;
    }

    /**
     * Stores a complete conversation record that contains full information about a Cobuild conversation.
     * Writes are cache-first and persisted to disk by periodic flush or on cache eviction.
     *
     * @param projectKey           The project key that owns the conversation
     * @param conversationId       The unique identifier of the conversation to save
     * @param record               The Cobuild conversation to save
     */
    @Override
    public void saveCobuildConversation(String projectKey, String conversationId, CobuildConversationRecord record) {
        // A null record is stored as an empty CobuildConversationRecord, because updateCache
        // rejects null items.
        final CobuildConversationRecord persisted = record != null ? record : new CobuildConversationRecord();
        updateCache(uiCacheKey(projectKey, conversationId), persisted);
    }

    /**
     * Lists the conversations owned by the given user for a project.
     *
     * @param userLogin the user's login
     * @param projectKey the project key
     * @return the list of conversation list items owned by the user, ordered by last update (newest first)
     */
    @Override
    public List<CobuildConversationListItem> listConversationsForUser(String userLogin, String projectKey) throws IOException {
        // A null or blank project key or user login returns an empty list without scanning disk or
        // cache.
        if (projectKey == null || projectKey.isBlank() || userLogin == null || userLogin.isBlank()) {
            return List.of();
        }

        // conversationId -> lastUpdate
        final Map<String, Long> candidateLastUpdate = new HashMap<>();

        // Start from disk for conversations that are not present in cache.
        final File conversationsDir = getCobuildDiskFolder(projectKey);
        if (conversationsDir.exists() && conversationsDir.isDirectory()) {
            // Only subdirectories are scanned, so users.json, which sits in the same folder, is
            // never taken for a conversation.
            final File[] subDirs = conversationsDir.listFiles(File::isDirectory);
            if (subDirs != null) {
                for (File subDir : subDirs) {
                    final File uiFile = new File(subDir, COBUILD_UI_CONVERSATIONS_FILE);
                    if (uiFile.isFile()) {
                        candidateLastUpdate.put(subDir.getName(), uiFile.lastModified());
                    }
                }
            }
        }

        // Overlay with cache values, keeping the most recent timestamp.
        for (Map.Entry<CobuildConversationCacheKey, CobuildConversationCacheValue> entry : cobuildConversationCache.asMap().entrySet()) {
            final CobuildConversationCacheKey key = entry.getKey();
            if (key.type() == CobuildConversationType.UI
                && Objects.equals(key.projectKey(), projectKey)) {
                // When both sources know a conversation, the later timestamp wins: disk 1000 and
                // cache 2000 gives 2000. Conversations held only in the cache, not yet flushed,
                // are included this way.
                candidateLastUpdate.merge(key.conversationId(), entry.getValue().lastUpdate(), Math::max);
            }
        }
        if (candidateLastUpdate.isEmpty()) {
            return List.of();
        }

        final List<CobuildConversationListItem> results = new ArrayList<>();
        // The stream is sequential, so results keep the newest-first order of the sort. Each
        // getCobuildConversation call may load a record into the cache. Records owned by other
        // users, or missing ones, are skipped after loading.
        candidateLastUpdate.entrySet().stream()
            .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
            .forEach(entry -> {
                final String conversationId = entry.getKey();
                try {
                    final CobuildConversationRecord record = getCobuildConversation(projectKey, conversationId, true);
                    if (record != null && userLogin.equals(record.ownerLogin)) {
                        final String title = extractConversationTitle(record);
                        results.add(new CobuildConversationListItem(conversationId, title, entry.getValue(), record.status));
                    }
                } catch (IOException e) {
                    // A conversation that fails to parse is logged and left out, so one bad file
                    // does not fail the whole listing.
                    logger.warn("Failed to load Cobuild conversation " + projectKey + "/" + conversationId + " while listing", e);
                }
            });
        return results;
    }

    /**
     * Deletes a conversation from cache and disk.
     *
     * @param projectKey the project key
     * @param conversationId the conversation ID to delete
     */
    @Override
    public synchronized void deleteCobuildConversation(String projectKey, String conversationId) throws IOException {
        if (projectKey == null || projectKey.isBlank() || conversationId == null || conversationId.isBlank()) {
            return;
        }

        final List<CobuildConversationCacheKey> toInvalidate = new ArrayList<>();
        for (CobuildConversationCacheKey key : cobuildConversationCache.asMap().keySet()) {
            // Every entry of the conversation except the project-wide USER entry is dropped: UI,
            // GRANTS, RUNTIME and each TRACE run. Users whose current id points at this
            // conversation keep that id.
            if (key.type() != CobuildConversationType.USER
                && Objects.equals(key.projectKey(), projectKey)
                && Objects.equals(key.conversationId(), conversationId)) {
                toInvalidate.add(key);
            }
        }
        for (CobuildConversationCacheKey key : toInvalidate) {
            // The dirty mark is cleared before invalidating, so neither a later flush nor an
            // eviction can write the deleted conversation's files back after the directory is
            // removed.
            dirtyCobuildConversationKeys.remove(key);
            cobuildConversationCache.invalidate(key);
        }

        final File conversationDir = getCobuildConversationDiskFolder(projectKey, conversationId);
        if (conversationDir.exists() && conversationDir.isDirectory()) {
            logger.trace("Deleting Cobuild conversation directory " + conversationDir);
            DKUFileUtils.deleteDirectory(conversationDir);
        }
    }

    @Override
    public void exportCobuildConversationFolder(String projectKey, String conversationId, OutputStream outputStream) throws IOException {
        // Flushing first puts changes that exist only in the cache into the files before they are
        // zipped.
        flushDirtyCobuildConversations();

        final File conversationDir = getCobuildConversationDiskFolder(projectKey, conversationId);
        if (conversationDir.isDirectory() && getUIConversationFile(projectKey, conversationId).isFile()) {
            // Entries are prefixed with conversationId + "/", which produces the single top-level
            // folder that unzipOneConversationFolder requires on import.
            ZipUnzipDir.zipDirectoryToStream(conversationDir, outputStream, conversationId + "/", null);
            return;
        }
        throw new IOException("Cobuild conversation " + projectKey + "/" + conversationId + " does not exist");
    }

    @Override
    public CobuildConversationImportResult importCobuildConversationFolder(String projectKey, String userLogin, InputStream inputStream) throws IOException {
        Objects.requireNonNull(projectKey, "projectKey cannot be null");
        Objects.requireNonNull(userLogin, "userLogin cannot be null");
        // Flushing first puts conversations that exist only in the cache onto disk, so
        // availableConversationId's folder check sees them and cannot reuse their id.
        flushDirtyCobuildConversations();

        final File tmpDir = Files.createTempDirectory("cobuild-conversation-import").toFile();
        try {
            final String importedConversationId = unzipOneConversationFolder(inputStream, tmpDir);
            final File importedConversationDir = new File(tmpDir, importedConversationId);
            final File importedConversationUIFile = new File(importedConversationDir, COBUILD_UI_CONVERSATIONS_FILE);
            if (!importedConversationUIFile.isFile()) {
                throw new IOException("Cobuild conversation archive must contain " + importedConversationId + "/" + COBUILD_UI_CONVERSATIONS_FILE);
            }
            // Parsing every known file before copying means a malformed archive fails while only
            // the temporary folder is affected.
            validateImportedConversationFolder(importedConversationDir);

            final String finalConversationId = availableConversationId(projectKey, importedConversationId);
            final File targetConversationDir = getCobuildConversationDiskFolder(projectKey, finalConversationId);
            try {
                DKUFileUtils.copyDirectory(importedConversationDir, targetConversationDir);
                rewriteImportedConversationOwner(projectKey, finalConversationId, userLogin);
                // Imported conversation becomes the importing user's current one. This goes
                // through the cache as a dirty write, which the following clearCache flushes.
                saveCurrentConversationIdForUser(userLogin, projectKey, finalConversationId);
                // The imported files were written directly to disk, bypassing the cache.
                // clearCache flushes dirty data and then drops all entries, so later reads parse
                // the rewritten files.
                clearCache();
                return new CobuildConversationImportResult(importedConversationId, finalConversationId);
            } catch (IOException|RuntimeException e) {
                // Copying or rewriting can fail part-way. Removing the target folder leaves no
                // half-imported conversation for listings to pick up.
                if (targetConversationDir.exists()) {
                    DKUFileUtils.deleteDirectory(targetConversationDir);
                }
                throw e;
            }
        } finally {
            // Runs on success and on failure, so the extracted archive never outlives the call.
            DKUFileUtils.deleteDirectory(tmpDir);
        }
    }

    @Override
    @Nullable
    public CobuildConversationGrantRecord getCobuildConversationGrantRecord(String projectKey, String conversationId) throws IOException {
        final CobuildConversationCacheKey cacheKey = grantsCacheKey(projectKey, conversationId);
        final CobuildConversationCacheValue cached = cobuildConversationCache.getIfPresent(cacheKey);
        if (cached != null) {
            return cached.rawData();
        }

        final File grantFile = getGrantConversationFile(projectKey, conversationId);
        if (!grantFile.exists()) {
            return null;
        }

        logger.trace("Reading Cobuild grant file " + grantFile);
        final CobuildConversationGrantRecord record = JSON.parseFile(grantFile, CobuildConversationGrantRecord.class);
        loadIntoCache(cacheKey, record, grantFile.lastModified());
        return record;
    }

    @Override
    public void saveCobuildConversationGrantRecord(String projectKey, String conversationId, CobuildConversationGrantRecord record) {
        // A null grant record is stored as an empty CobuildConversationGrantRecord, for the same
        // non-null rule as saveCobuildConversation.
        final CobuildConversationGrantRecord persisted = record != null ? record : new CobuildConversationGrantRecord();
        updateCache(grantsCacheKey(projectKey, conversationId), persisted);
    }

    @Override
    public CobuildRuntimeConversation getCobuildRuntimeConversation(String projectKey, String conversationId) throws IOException {
        final CobuildConversationCacheKey cacheKey = runtimeCacheKey(projectKey, conversationId);
        final CobuildConversationCacheValue cached = cobuildConversationCache.getIfPresent(cacheKey);
        if (cached != null) {
            return cached.rawData();
        }

        final File file = getRuntimeConversationFile(projectKey, conversationId);
        if (!file.exists()) {
            return null;
        }

        logger.trace("Reading Cobuild runtime conversation file " + file);
        final CobuildRuntimeConversation conversation = JSON.parseFile(file, CobuildRuntimeConversation.class);
        loadIntoCache(cacheKey, conversation, file.lastModified());
        return conversation;
    }

    @Override
    public void saveCobuildRuntimeConversation(String projectKey, String conversationId, CobuildRuntimeConversation conversation) {
        // Unlike the other saves there is no null substitute here: a null conversation makes
        // updateCache throw NullPointerException.
        updateCache(runtimeCacheKey(projectKey, conversationId), conversation);
    }

    @Override
    @Nullable
    public CobuildTraceRecord getCobuildTrace(String projectKey, String conversationId, String runId, boolean unsafe) throws IOException {
        final CobuildTraceRecord record = getCobuildTraceUnsafe(projectKey, conversationId, runId);
        return unsafe ? record : JSON.deepCopy(record);
    }

    private CobuildTraceRecord getCobuildTraceUnsafe(String projectKey, String conversationId, String runId) throws IOException {
        final CobuildConversationCacheKey cacheKey = traceCacheKey(projectKey, conversationId, runId);
        final CobuildConversationCacheValue cached = cobuildConversationCache.getIfPresent(cacheKey);
        if (cached != null) {
            return cached.rawData();
        }

        final File file = getTraceConversationFile(projectKey, conversationId, runId);
        if (!file.exists()) {
            return null;
        }

        logger.trace("Reading Cobuild trace file " + file);
        final CobuildTraceRecord record = JSON.parseFile(file, CobuildTraceRecord.class);
        loadIntoCache(cacheKey, record, file.lastModified());
        return record;
    }

    @Override
    public void saveCobuildTrace(String projectKey, String conversationId, String runId, CobuildTraceRecord record) {
        // Rejected up front with a named message, before any cache key is built.
        Objects.requireNonNull(record, "record cannot be null");
        updateCache(traceCacheKey(projectKey, conversationId, runId), record);
    }

    @Override
    public List<String> listCobuildTraceRunIds(String projectKey, String conversationId, int maxRuns) {
        // Zero or negative maxRuns returns an empty list without touching cache or disk.
        if (maxRuns <= 0) {
            return List.of();
        }

        final Map<String, Long> runs = new HashMap<>();
        final List<TraceRunWithTimestamp> cachedTraceRuns = getCachedTraceRuns(projectKey, conversationId);
        final List<TraceRunWithTimestamp> persistedTraceRuns = getPersistedTraceRuns(projectKey, conversationId);
        for (TraceRunWithTimestamp run : persistedTraceRuns) {
            runs.put(run.runId, run.lastUpdate);
        }
        // Cached runs are applied after persisted ones, so a cached timestamp replaces the file's
        // even if it is older: persisted r1=100, r2=300 and cached r1=500 sorts as r1, r2.
        for (TraceRunWithTimestamp run : cachedTraceRuns) {
            runs.put(run.runId, run.lastUpdate);
        }

        return runs.entrySet().stream()
            .map(entry -> new TraceRunWithTimestamp(entry.getKey(), entry.getValue()))
            .sorted(Comparator.comparingLong(TraceRunWithTimestamp::lastUpdate).reversed())
            .map(TraceRunWithTimestamp::runId)
            .limit(maxRuns)
            .toList();
    }

    @VisibleForTesting
    synchronized void flushDirtyCobuildConversations() {
        // cleanUp runs pending expirations first, so their removal listener writes dirty entries
        // before the snapshot below is taken.
        cobuildConversationCache.cleanUp();
        // The dirty set is iterated over a copy, because writes can add keys back (failed writes,
        // concurrent updates) while the loop runs.
        for (CobuildConversationCacheKey key : List.copyOf(dirtyCobuildConversationKeys)) {
            flushDirtyCobuildConversationEntry(key);
        }

    }

    @VisibleForTesting
    void shutdownCobuildConversationCache() {
        if (!cobuildCacheShutdown.compareAndSet(false, true)) {
            return;
        }

        // Stops future scheduled flushes and waits for a running one to end. It then always
        // performs one last flush on the calling thread, even after a timeout or an interrupt.
        cobuildCacheFlushScheduler.shutdown();
        try {
            if (!cobuildCacheFlushScheduler.awaitTermination(SHUTDOWN_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)) {
                cobuildCacheFlushScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            cobuildCacheFlushScheduler.shutdownNow();
            // Restores the interrupt flag swallowed by catching InterruptedException, so the
            // caller can still see it.
            Thread.currentThread().interrupt();
        }

        flushDirtyCobuildConversations();
    }

    @Override
    public void flushCache() {
        flushDirtyCobuildConversations();
    }

    @Override
    public synchronized void clearCache() {
        flushDirtyCobuildConversations();
        // invalidateAll counts as explicit removal and writes nothing. The flush just before it is
        // what keeps pending changes.
        cobuildConversationCache.invalidateAll();
    }

    private void flushDirtyCobuildConversationEntry(CobuildConversationCacheKey key) {
        // A key no longer dirty is skipped. A dirty key whose entry is already gone, for example
        // because it was invalidated, is simply dropped from the set.
        if (dirtyCobuildConversationKeys.remove(key)) {
            final CobuildConversationCacheValue value = cobuildConversationCache.getIfPresent(key);
            if (value != null) {
                writeCobuildConversationEntryToDisk(key, value, false);
            }
        }
    }

    private void writeCobuildConversationEntryToDisk(CobuildConversationCacheKey key, CobuildConversationCacheValue value, boolean evicted) {
        Objects.requireNonNull(value, "value cannot be null");
        // Rejects a null stored item before any file is touched. The eviction listener checks item
        // for null itself before calling.
        Objects.requireNonNull(value.rawData(), "value.item cannot be null");

        final File file = getConversationFile(key);
        logger.trace("Saving Cobuild conversation file " + file);
        try {
            DKUFileUtils.writeFileUTF8(file, JSON.prettyAsFile(value.rawData()), true);
        } catch (IOException e) {
            // A failed write marks the key dirty again so the next scheduled flush retries it, as
            // long as the value is still cached.
            dirtyCobuildConversationKeys.add(key);
            if (evicted) {
                // Keep ownership of dirty data in memory if eviction write fails; we'll retry on next flush cycle.
                cobuildConversationCache.put(key, value);
            }
            logger.error("Failed to persist Cobuild conversation for " + key, e);
        }
    }

    private File getConversationFile(CobuildConversationCacheKey key) {
        // The switch covers all five key types, so each cache key maps to exactly one file path.
        return switch (key.type()) {
            case UI -> getUIConversationFile(key.projectKey(), key.conversationId());
            case GRANTS -> getGrantConversationFile(key.projectKey(), key.conversationId());
            case RUNTIME -> getRuntimeConversationFile(key.projectKey(), key.conversationId());
            case TRACE -> getTraceConversationFile(key.projectKey(), key.conversationId(), key.runId());
            case USER -> getUsersConversationsFile(key.projectKey());
        };
    }

    private String unzipOneConversationFolder(InputStream inputStream, File targetDirectory) throws IOException {
        String rootFolderName = null;
        try (ZipInputStream zis = new ZipInputStream(inputStream)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                final String entryName = entry.getName();
                if (shouldIgnoreZipEntry(entryName)) {
                    continue;
                }
                validateZipEntryPath(entryName);

                // The first path segment names the conversation folder: for "abc/ui.json" and
                // "abc/traces/r1.json" the root is "abc", and a later "xyz/ui.json" fails.
                final String entryRootFolderName = entryName.split("/")[0];
                if (rootFolderName == null) {
                    rootFolderName = entryRootFolderName;
                } else if (!rootFolderName.equals(entryRootFolderName)) {
                    throw new IOException("Cobuild conversation archive must contain a single top-level conversation folder");
                }

                final File outputFile = DKUFileUtils.getWithin(targetDirectory, entryName);
                // A second containment check on the resolved path, after validateZipEntryPath has
                // already rejected absolute paths, backslashes and dot segments.
                if (!DKUFileUtils.isWithin(targetDirectory, outputFile)) {
                    throw new IOException("Illegal zip entry path: " + entryName);
                }
                if (entry.isDirectory()) {
                    DKUFileUtils.mkdirs(outputFile);
                } else {
                    DKUFileUtils.mkdirsParent(outputFile);
                    try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                        // Copies only the current entry's bytes: ZipInputStream signals end of
                        // stream at the end of each entry.
                        IOUtils.copyLarge(zis, fos);
                    }
                }
            }
        }
        // An archive holding only ignored entries, such as only __MACOSX metadata, also ends up
        // here.
        if (rootFolderName == null) {
            throw new IOException("Cobuild conversation archive is empty");
        }
        return rootFolderName;
    }

    /**
     * Skips metadata that archive tools on macOS add, so such archives still pass the
     * single-root-folder rule.
     */
    private static boolean shouldIgnoreZipEntry(String entryName) {
        return entryName == null
            || entryName.isBlank()
            || entryName.contains("__MACOSX/")
            || entryName.endsWith(".DS_Store");
    }

    /**
     * A trailing slash is accepted because split drops trailing empty strings: "abc/".split("/")
     * is ["abc"]. "abc//x" yields a blank segment and is rejected, as are "./x" and "abc/../x".
     */
    private static void validateZipEntryPath(String entryName) throws IOException {
        if (entryName.startsWith("/") || entryName.startsWith("\\") || entryName.contains("\\")) {
            throw new IOException("Illegal zip entry path: " + entryName);
        }
        for (String pathPart : entryName.split("/")) {
            if (pathPart.isBlank() || ".".equals(pathPart) || "..".equals(pathPart)) {
                throw new IOException("Illegal zip entry path: " + entryName);
            }
        }
    }

    /**
     * Keeps the archive's id when no folder of that name exists in the project. Otherwise it draws
     * random UUIDs until one is free on disk.
     */
    private String availableConversationId(String projectKey, String preferredConversationId) {
        if (!getCobuildConversationDiskFolder(projectKey, preferredConversationId).exists()) {
            return preferredConversationId;
        }
        while (true) {
            final String conversationId = UUID.randomUUID().toString();
            if (!getCobuildConversationDiskFolder(projectKey, conversationId).exists()) {
                return conversationId;
            }
        }
    }

    private void validateImportedConversationFolder(File importedConversationDir) throws IOException {
        // The parsed result is discarded. Only a parse that succeeds matters, so an unreadable
        // ui.json aborts the import.
        JSON.parseFile(new File(importedConversationDir, COBUILD_UI_CONVERSATIONS_FILE), CobuildConversationRecord.class);
        final File runtimeFile = new File(importedConversationDir, COBUILD_RUNTIME_CONVERSATIONS_FILE);
        if (runtimeFile.isFile()) {
            JSON.parseFile(runtimeFile, CobuildRuntimeConversation.class);
        }
        final File grantFile = new File(importedConversationDir, COBUILD_GRANTS_FILE);
        if (grantFile.isFile()) {
            JSON.parseFile(grantFile, CobuildConversationGrantRecord.class);
        }
        final File tracesDir = new File(importedConversationDir, COBUILD_TRACES_FOLDER);
        // listFiles returns null when the traces folder is absent, which means a conversation
        // without traces is accepted.
        final File[] traceFiles = tracesDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (traceFiles == null) {
            return;
        }
        for (File traceFile : traceFiles) {
            JSON.parseFile(traceFile, CobuildTraceRecord.class);
        }
    }

    /**
     * Edits the files in the target folder directly, not through the cache, which is why the
     * import calls clearCache afterwards.
     */
    private void rewriteImportedConversationOwner(String projectKey, String conversationId, String userLogin) throws IOException {
        final CobuildConversationRecord importedRecord = JSON.parseFile(
            getUIConversationFile(projectKey, conversationId),
            CobuildConversationRecord.class);
        importedRecord.ownerLogin = userLogin;
        DKUFileUtils.writeFileUTF8(
            getUIConversationFile(projectKey, conversationId),
            JSON.prettyAsFile(importedRecord),
            true);

        final File tracesDir = new File(getCobuildConversationDiskFolder(projectKey, conversationId), COBUILD_TRACES_FOLDER);
        final File[] traceFiles = tracesDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (traceFiles == null) {
            return;
        }
        for (File traceFile : traceFiles) {
            final CobuildTraceRecord traceRecord = JSON.parseFile(traceFile, CobuildTraceRecord.class);
            traceRecord.ownerLogin = userLogin;
            traceRecord.projectKey = projectKey;
            traceRecord.conversationId = conversationId;
            // The run id is derived from the file name so it matches the file's new location:
            // "run-7.json" gives "run-7".
            traceRecord.runId = traceFile.getName().substring(0, traceFile.getName().length() - ".json".length());
            DKUFileUtils.writeFileUTF8(traceFile, JSON.prettyAsFile(traceRecord), true);
        }
    }

    private File getUsersConversationsFile(String projectKey) {
        return DKUFileUtils.getWithin(getCobuildDiskFolder(projectKey), "users.json");
    }

    private File getTraceConversationFile(String projectKey, String conversationId, String runId) {
        return DKUFileUtils.getWithin(getCobuildConversationDiskFolder(projectKey, conversationId), COBUILD_TRACES_FOLDER, runId + ".json");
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

    private File getCobuildDiskFolder(String projectKey) {
        return DKUFileUtils.getWithin(cobuildBaseDir, "projects", projectKey, COBUILD_FOLDER, COBUILD_CONVERSATIONS_FOLDER);
    }

    private File getCobuildConversationDiskFolder(String projectKey, String conversationId) {
        return DKUFileUtils.getWithin(getCobuildDiskFolder(projectKey), conversationId);
    }

    /**
     * Synchronized so the put and the dirty mark happen together with respect to other
     * synchronized writers. lastUpdate is the current time, which moves the conversation to the
     * top of listings.
     */
    private synchronized void updateCache(CobuildConversationCacheKey key, Object item) {
        Objects.requireNonNull(key, "key cannot be null");
        Objects.requireNonNull(item, "item cannot be null");
        cobuildConversationCache.put(key, new CobuildConversationCacheValue(item, System.currentTimeMillis()));
        dirtyCobuildConversationKeys.add(key);
    }

    /**
     * The dirty set is left alone: the value came from disk, so eviction or flush has nothing to
     * write for it.
     */
    private void loadIntoCache(CobuildConversationCacheKey key, Object item, long updateTime) {
        Objects.requireNonNull(key, "key cannot be null");
        Objects.requireNonNull(item, "item cannot be null");
        cobuildConversationCache.put(key, new CobuildConversationCacheValue(item, updateTime));
    }

    private List<TraceRunWithTimestamp> getCachedTraceRuns(String projectKey, String conversationId) {
        return cobuildConversationCache.asMap().entrySet().stream()
            .filter(entry -> entry.getKey().type() == CobuildConversationType.TRACE)
            .filter(entry -> Objects.equals(entry.getKey().projectKey(), projectKey))
            .filter(entry -> Objects.equals(entry.getKey().conversationId(), conversationId))
            .map(entry -> new TraceRunWithTimestamp(entry.getKey().runId(), entry.getValue().lastUpdate()))
            .toList();
    }

    private List<TraceRunWithTimestamp> getPersistedTraceRuns(String projectKey, String conversationId) {
        // Builds the same path as getTraceConversationFile's parent folder, spelled out segment by
        // segment.
        final File traceConversationDir = DKUFileUtils.getWithin(cobuildBaseDir, "projects", projectKey, COBUILD_FOLDER, COBUILD_CONVERSATIONS_FOLDER, conversationId, COBUILD_TRACES_FOLDER);
        if (!traceConversationDir.exists() || !traceConversationDir.isDirectory()) {
            return List.of();
        }
        final File[] traceFiles = traceConversationDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (traceFiles == null || traceFiles.length == 0) {
            return List.of();
        }
        return Arrays.stream(traceFiles)
            .map(file -> new TraceRunWithTimestamp(file.getName().substring(0, file.getName().length() - ".json".length()), file.lastModified()))
            .toList();
    }

    private enum CobuildConversationType {
        UI,
        GRANTS,
        RUNTIME,
        TRACE,
        USER
    }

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

    private record CobuildConversationCacheValue(
        Object item,
        long lastUpdate
    ) {
        /**
         * The unchecked cast moves the type decision to the caller. Asking for a class that does
         * not match the key type fails with ClassCastException where the result is assigned.
         */
        private <T> T rawData() {
            return (T) item;
        }
    }

    /**
     * Record equality over all four components makes it a cache key. UI, GRANTS and RUNTIME keys
     * leave runId null, and USER keys also leave conversationId null.
     */
    private record CobuildConversationCacheKey(
        String projectKey,
        @Nullable String conversationId,
        @Nullable String runId,
        CobuildConversationType type
    ) {
    }

    /**
     * Pairs a run id with its last update so cached and persisted runs can be merged and sorted by
     * time.
     */
    private record TraceRunWithTimestamp(
        String runId,
        long lastUpdate
    ) {
    }

    /**
     * Extracts a display title from a conversation record.
     * Uses the persisted conversation title when available and
     * falls back to the beginning of the first user message.
     *
     * @param record The conversation
     * @return A title string, never null
     */
    private static String extractConversationTitle(CobuildConversationRecord record) {
        // A null messages list gives "Empty chat" even when a title is set, because it is checked
        // before the title.
        if (record == null || record.messages == null) {
            return "Empty chat";
        }
        if (record.title != null) {
            return record.title;
        }
        for (CobuildConversationRecord.Message m : record.messages) {
            if (m != null
                && m.role == CobuildConversationRecord.MessageRole.user
                && m.content != null
                && !m.content.isBlank()) {
                final String trimmed = m.content.strip();
                // Strips surrounding whitespace and keeps at most the first 100 characters: a
                // 150-character first user message becomes its first 100 characters.
                return trimmed.length() > 100 ? trimmed.substring(0, 100) : trimmed;
            }
        }
        return "Empty chat";
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.dao");

}
