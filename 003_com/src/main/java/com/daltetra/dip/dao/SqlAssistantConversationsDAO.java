/*
 * Keeps each user's SQL assistant conversation, keyed by project, notebook, cell and user, in a
 * bounded in-memory cache backed by one JSON file per key, and writes changes to disk later rather
 * than at once. Reads go through the cache loader, which parses the file or returns a new empty
 * conversation. Saves and migrations only update the cache and add the key to a shared dirty set.
 * A single daemon thread flushes dirty keys at a fixed interval, eviction writes a dirty entry
 * straight away, and a shutdown hook stops the scheduler and runs one last flush. Deletes drop
 * cache entries and dirty marks before removing files, so later flushes do not write them back.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.aigenerations.SqlAssistantConversation.QueryConversation;
import com.daltetra.dip.aigenerations.SqlAssistantConversationMigrator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SqlAssistantConversationsDAO {

    private static final DKULogger logger = DKULogger.getLogger("dku.sqlassistant.dao");

    // ==================== Configuration ====================

    private static final String AI_ASSISTANTS_ROOT = "ai-assistants";

    // ==================== Filesystem Structure ====================

    private static final String PROJECTS_FOLDER = "projects";
    /**
     * These segments are joined by the path helpers at the end into
     * baseDir/projects/<projectKey>/notebooks/sql/<notebookId>/cells/<cellId>/users/<userId>.json.
     */
    private static final String NOTEBOOKS_FOLDER = "notebooks";
    private static final String SQL_FOLDER = "sql";
    private static final String CELLS_FOLDER = "cells";
    private static final String USERS_FOLDER = "users";

    // ==================== Cache Configuration ====================

    private static final int DEFAULT_CACHE_MAX_SIZE = 1000;
    private static final int DEFAULT_CACHE_EXPIRE_AFTER_ACCESS_SECONDS = 86400; // 24 hours
    /**
     * With this default, a saved change can wait about 30 seconds before reaching disk, unless
     * eviction or shutdown writes it sooner.
     */
    private static final int DEFAULT_FLUSH_INTERVAL_SECONDS = 30;
    /**
     * Shutdown waits this long for a running flush to end before it forces the scheduler down.
     */
    private static final Duration SHUTDOWN_TIMEOUT = Duration.ofSeconds(15);

    // ==================== Fields ====================

    private final File baseDir;
    /**
     * Has one thread, and its only task is flushDirtyEntries.
     */
    private final ScheduledExecutorService scheduler;
    /**
     * getConversation returns the cached instance itself, so a caller's edits to it reach disk
     * only once the key is marked dirty.
     */
    private final LoadingCache<ConversationCacheKey, QueryConversation> cache;

    /** Tracks keys that have been modified since last flush to disk. Thread-safe for concurrent add/remove. */
    private final Set<ConversationCacheKey> dirtyKeys = ConcurrentHashMap.newKeySet();

    // ==================== Constructor ====================

    @Autowired
    public SqlAssistantConversationsDAO() {
        // Reads the size, expiry and flush interval from application parameters, falling back to
        // the defaults above, and uses the real clock.
        this(
            DKUApp.getFile(AI_ASSISTANTS_ROOT),
            DKUApp.getParams().getIntParam("dku.sql.assistant.cache.maxSize", DEFAULT_CACHE_MAX_SIZE),
            Duration.ofSeconds(DKUApp.getParams().getIntParam(
                "dku.sql.assistant.cache.expireAfterAccessSeconds",
                DEFAULT_CACHE_EXPIRE_AFTER_ACCESS_SECONDS)),
            Duration.ofSeconds(DKUApp.getParams().getIntParam(
                "dku.sql.assistant.cache.flushIntervalSeconds",
                DEFAULT_FLUSH_INTERVAL_SECONDS)),
            Ticker.systemTicker()
        );
    }

    /**
     * Sets things up in order: the base directory first (failing with IllegalStateException if it
     * cannot be created), then the cache with its eviction writer, then the scheduler, then the
     * shutdown hook. The ticker drives only the cache's expiry clock; the flush schedule runs on
     * real time.
     */
    @VisibleForTesting
    SqlAssistantConversationsDAO(File baseDir, int cacheMaxSize, Duration cacheExpireAfterAccess,
                                  Duration flushInterval, Ticker ticker) {
        logger.info("Initializing SQL Assistant conversations DAO");
        this.baseDir = baseDir;
        try {
            DKUFileUtils.mkdirs(baseDir);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create base directory: " + baseDir, e);
        }

        // Eviction callback: when an entry is evicted, flush it to disk if dirty.
        // This is best-effort - entries can also be evicted between periodic flushes.
        RemovalListener<ConversationCacheKey, QueryConversation> removalListener = notification -> {
            // Only size or expiry removals write. Explicit invalidation and replacement by put
            // report wasEvicted false, so deleted keys are not written back, and a replaced value
            // stays dirty for the next flush.
            if (notification.wasEvicted()) {
                ConversationCacheKey key = notification.getKey();
                QueryConversation conversation = notification.getValue();
                // The dirty mark is removed before writing, so for a given change only one of this
                // listener and flushEntry does the write.
                if (dirtyKeys.remove(key) && conversation != null) {
                    writeToDisk(key, conversation);
                }
            }
        };

        // On a miss the cache calls loadFromDisk. Guava begins evicting as the entry count nears
        // maximumSize (1000 by default), and it drops entries that have not been read or written
        // for the expiry time.
        this.cache = CacheBuilder.newBuilder()
            .maximumSize(cacheMaxSize)
            .expireAfterAccess(cacheExpireAfterAccess)
            .ticker(ticker)
            .removalListener(removalListener)
            .build(CacheLoader.from(this::loadFromDisk));

        // Periodic flush: batch-flush dirty entries to disk
        this.scheduler = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder()
                .setNameFormat("sql-assistant-cache-flusher")
                .setDaemon(true)
                .build());
        // The first run comes one interval after construction and then repeats every interval:
        // with 30 seconds, at 30 s, 60 s, 90 s and so on. toSeconds truncates, so a sub-second
        // interval gives 0, and scheduleAtFixedRate throws IllegalArgumentException.
        scheduler.scheduleAtFixedRate(
            this::flushDirtyEntries,
            flushInterval.toSeconds(),
            flushInterval.toSeconds(),
            TimeUnit.SECONDS);

        // Add shutdown hook for graceful shutdown
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));
        logger.debugV("SQL Assistant conversations DAO initialized (cacheMaxSize=%d, expireAfterAccess=%s, flushInterval=%s)",
            cacheMaxSize, cacheExpireAfterAccess, flushInterval);
    }

    /**
     * Stops new flushes from starting and waits up to 15 seconds for a running one. If that flush
     * does not finish in time, or the wait is interrupted, it logs the pending count, forces the
     * scheduler down and restores the interrupt flag. The final flush runs on the calling thread
     * and, being synchronized, waits for any flush still holding the lock.
     */
    @VisibleForTesting
    void shutdown() {
        logger.info("Shutting down SQL Assistant conversations DAO");
        if (scheduler != null) {
            scheduler.shutdown();
            try {
                if (!scheduler.awaitTermination(SHUTDOWN_TIMEOUT.toSeconds(), TimeUnit.SECONDS)) {
                    logPendingEntriesWarning();
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                logPendingEntriesWarning();
                scheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        // Final flush of any remaining dirty entries
        flushDirtyEntries();
        logger.info("SQL Assistant conversations DAO shutdown complete");
    }

    /**
     * Logs only when unsaved entries remain.
     */
    private void logPendingEntriesWarning() {
        if (!dirtyKeys.isEmpty()) {
            logger.warn("Forcing shutdown with " + dirtyKeys.size() + " pending dirty entries");
        }
    }

    // ==================== Public Domain Methods - Conversations ====================

    public QueryConversation getConversation(String projectKey, String notebookId, String cellId, String userId) {
        // Blank ids throw IllegalArgumentException before the cache is touched.
        validateParams(projectKey, notebookId, cellId, userId);
        ConversationCacheKey key = new ConversationCacheKey(projectKey, notebookId, cellId, userId);
        try {
            // A missing or unreadable file yields an empty conversation that is cached but not
            // marked dirty, so no file is written until a save.
            QueryConversation conversation = cache.get(key);
            // When the migrator reports that it changed the conversation in place, the key is
            // marked dirty so the upgraded form reaches disk at the next flush.
            if (SqlAssistantConversationMigrator.migrateIfNeeded(conversation)) {
                dirtyKeys.add(key);
            }
            return conversation;
        } catch (ExecutionException e) {
            logger.warn("Failed to load conversation from cache: " + key, e);
            return QueryConversation.create();
        }
    }

    public void saveConversation(String projectKey, String notebookId, String cellId, String userId,
                                  QueryConversation conversation) {
        validateParams(projectKey, notebookId, cellId, userId);
        // The timestamp is set on the caller's own object, which becomes the cached value; the
        // file is written later.
        conversation.lastUpdated = System.currentTimeMillis();
        ConversationCacheKey key = new ConversationCacheKey(projectKey, notebookId, cellId, userId);
        // The value is put before the key is marked dirty, so any flush that sees the mark finds
        // the new value in the cache.
        cache.put(key, conversation);
        dirtyKeys.add(key);
    }

    public void deleteUserConversation(String projectKey, String notebookId, String cellId, String userId) {
        validateParams(projectKey, notebookId, cellId, userId);
        logger.info("Deleting SQL Assistant conversation for cell " + cellId + " and user " + userId);
        ConversationCacheKey key = new ConversationCacheKey(projectKey, notebookId, cellId, userId);
        // Invalidation is an explicit removal, so the listener writes nothing. Once the entry is
        // gone, flushEntry finds nothing to write, even if the dirty mark is still present.
        cache.invalidate(key);
        dirtyKeys.remove(key);
        File file = getUserConversationFile(key);
        // A missing file is simply skipped; a failed delete is only logged.
        if (file.exists()) {
            try {
                DKUFileUtils.delete(file);
            } catch (IOException e) {
                logger.warn("Failed to delete conversation from disk: " + key, e);
            }
        }
    }

    public void deleteCellConversations(String projectKey, String notebookId, String cellId) {
        validateParams(projectKey, notebookId, cellId);
        logger.info("Deleting SQL Assistant conversations for cell " + cellId);
        // The cache is cleared before the directory is deleted, so a flush cannot recreate the
        // directory through mkdirsParent.
        invalidateCellEntries(projectKey, notebookId, cellId);
        File cellDir = getCellDir(projectKey, notebookId, cellId);
        if (cellDir.exists()) {
            try {
                // Removes the file of every user of the cell, including users whose entries were
                // never cached.
                DKUFileUtils.deleteDirectory(cellDir);
            } catch (IOException e) {
                logger.warn("Failed to delete cell directory: " + cellDir, e);
            }
        }
    }

    public void deleteNotebookConversations(String projectKey, String notebookId) {
        validateParams(projectKey, notebookId);
        logger.info("Deleting all SQL Assistant conversations for notebook " + notebookId);
        // Matches on project and notebook only, so entries for every cell in the notebook are
        // dropped.
        invalidateNotebookEntries(projectKey, notebookId);
        File notebookDir = getNotebookDir(projectKey, notebookId);
        if (notebookDir.exists()) {
            try {
                DKUFileUtils.deleteDirectory(notebookDir);
            } catch (IOException e) {
                logger.warn("Failed to delete notebook directory: " + notebookDir, e);
            }
        }
    }

    // ==================== Test-only Accessors ====================

    @VisibleForTesting
    int getDirtyKeyCount() {
        return dirtyKeys.size();
    }

    /**
     * Visible for testing. Forces synchronous cleanup of expired entries.
     */
    @VisibleForTesting
    void cleanUp() {
        cache.cleanUp();
    }

    /**
     * Flushes dirty entries to disk. Synchronized to prevent concurrent flushes
     * from the scheduled task and shutdown. Uses computeIfPresent so that each
     * entry is written while holding the cache lock.
     */
    @VisibleForTesting
    synchronized void flushDirtyEntries() {
        // Trigger pending maintenance so eviction listeners run before iterating the dirty keys
        cache.cleanUp();
        // Works on a snapshot, so keys marked dirty during the loop wait for the next run, and
        // removals inside flushEntry do not affect the loop.
        for (ConversationCacheKey key : List.copyOf(dirtyKeys)) {
            flushEntry(key);
        }
    }

    // ==================== Internal Helpers ====================

    /**
     * Flushes a single entry if it's still in the dirty set.
     * Uses computeIfPresent to atomically write to disk while holding the cache lock.
     */
    private void flushEntry(ConversationCacheKey key) {
        // A dirty key that is no longer cached is skipped, and computeIfPresent never calls the
        // loader, so a flush loads nothing from disk.
        cache.asMap().computeIfPresent(key, (k, conversation) -> {
            // Atomically writes to disk and returns the unchanged value (no cache update)
            if (dirtyKeys.remove(k)) {
                writeToDisk(k, conversation);
            }
            // Returning the same value leaves the entry unchanged; returning null would remove it.
            return conversation;
        });
    }

    /**
     * Invalidates all cache entries for a specific cell.
     */
    private void invalidateCellEntries(String projectKey, String notebookId, String cellId) {
        // Scans every cached key, so the cost grows with the cache size. Removal through the map
        // view is explicit, so the listener writes nothing.
        cache.asMap().keySet().removeIf(key ->
            key.projectKey.equals(projectKey) &&
            key.notebookId.equals(notebookId) &&
            key.cellId.equals(cellId));
        // Dirty marks for keys already evicted are removed here too, so no flush looks for them.
        dirtyKeys.removeIf(key ->
            key.projectKey.equals(projectKey) &&
            key.notebookId.equals(notebookId) &&
            key.cellId.equals(cellId));
    }

    /**
     * Invalidates all cache entries for a specific notebook.
     */
    private void invalidateNotebookEntries(String projectKey, String notebookId) {
        // A match on project and notebook removes the entries of every cell and user under that
        // notebook.
        cache.asMap().keySet().removeIf(key ->
            key.projectKey.equals(projectKey) &&
            key.notebookId.equals(notebookId));
        dirtyKeys.removeIf(key ->
            key.projectKey.equals(projectKey) &&
            key.notebookId.equals(notebookId));
    }

    /**
     * Creates parent folders on every write, so the first save for a cell builds its path. An
     * IOException is logged and not thrown.
     */
    private void writeToDisk(ConversationCacheKey key, QueryConversation conversation) {
        File targetFile = getUserConversationFile(key);
        try {
            DKUFileUtils.mkdirsParent(targetFile);
            JSON.prettyToFile(conversation, targetFile);
        } catch (IOException e) {
            logger.warn("Failed to persist conversation: " + key, e);
        }
    }

    /**
     * Serves as the cache loader: an absent file, or one that fails to parse, gives a fresh empty
     * conversation, so callers never receive a load error.
     */
    private QueryConversation loadFromDisk(ConversationCacheKey key) {
        File file = getUserConversationFile(key);
        if (!file.exists()) {
            return QueryConversation.create();
        }
        try {
            return JSON.parseFile(file, QueryConversation.class);
        } catch (IOException e) {
            logger.warn("Failed to load conversation from disk: " + key, e);
            return QueryConversation.create();
        }
    }

    // ==================== Internal Helpers - Files ====================

    private File getUserConversationFile(ConversationCacheKey key) {
        // For the key (P1, N1, C1, u1) this gives
        // baseDir/projects/P1/notebooks/sql/N1/cells/C1/users/u1.json; the ids are used as path
        // parts exactly as given.
        return new File(getCellDir(key.projectKey, key.notebookId, key.cellId),
                        USERS_FOLDER + File.separator + key.userId + ".json");
    }

    private File getCellDir(String projectKey, String notebookId, String cellId) {
        return new File(getNotebookDir(projectKey, notebookId),
                        CELLS_FOLDER + File.separator + cellId);
    }

    private File getNotebookDir(String projectKey, String notebookId) {
        return new File(baseDir,
                        PROJECTS_FOLDER + File.separator + projectKey
                            + File.separator + NOTEBOOKS_FOLDER
                            + File.separator + SQL_FOLDER
                            + File.separator + notebookId);
    }

    /**
     * The validators call each other so that each level checks the broader ids first. Null, empty
     * and whitespace-only values fail with IllegalArgumentException.
     */
    private void validateParams(String projectKey, String notebookId, String cellId, String userId) {
        validateParams(projectKey, notebookId, cellId);
        Preconditions.checkArgument(StringUtils.isNotBlank(userId), "User id is not specified");
    }

    private void validateParams(String projectKey, String notebookId, String cellId) {
        validateParams(projectKey, notebookId);
        Preconditions.checkArgument(StringUtils.isNotBlank(cellId), "Cell id is not specified");
    }

    private void validateParams(String projectKey, String notebookId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(notebookId), "Notebook id is not specified");
    }

    /**
     * The record's equality covers all four fields, which the cache, the dirty set and the prefix
     * deletes depend on.
     */
    private record ConversationCacheKey(String projectKey, String notebookId, String cellId, String userId) {

    }
}
