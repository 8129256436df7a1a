/*
 * Keeps an in-memory map of article names keyed by article id for each project, plus a counter
 * used to hand out new numeric article ids. A project's cache is built lazily on first access by
 * listing all of its articles through the DAO. It is dropped when a project bundle activation
 * finishes, so the next access rebuilds it from storage. Building and dropping are synchronized on
 * the service. Once obtained, the mapping is a ConcurrentHashMap and the counter an AtomicInteger,
 * so reads, writes and id allocation on them run without that lock.
 */
package com.daltetra.dip.wikis;

import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.ProjectBundleActivationFinishedEvent;
import com.daltetra.dip.server.services.PubSubService;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArticlesCacheService implements DSSEventListener<ProjectBundleActivationFinishedEvent> {
    public class ArticleCache {
        ConcurrentMap<String, String> mapping; // from articleId to articleName
        /**
         * Highest numeric article id seen when the cache was built; it is incremented to produce
         * new ids.
         */
        AtomicInteger lastId;
    }

    @Autowired
    private ArticlesDAO articlesDAO;

    @Autowired
    private PubSubService pubSub;

    private Map<String, ArticleCache> projectToCache = new HashMap<>();

    /**
     * Ids that are not numbers count as 0, so for ids "3", "7" and "abc" lastId becomes 7 and the
     * next computed id is "8". Null or empty names are stored as "No article name", since
     * ConcurrentHashMap rejects null values.
     */
    private synchronized ArticleCache getCache(String projectKey) throws IOException {
        ArticleCache cache = projectToCache.get(projectKey);
        if (cache == null) {
            cache = new ArticleCache();
            cache.mapping = new ConcurrentHashMap<>();
            int lastId = 0;
            List<Article> articles = articlesDAO.listUnsafe(projectKey);
            for (Article article : articles) {
                if (article != null) {
                    cache.mapping.put(article.id, StringUtils.defaultIfEmpty(article.name, "No article name"));
                    lastId = Math.max(lastId, NumberUtils.toInt(article.id));
                }
            }
            cache.lastId = new AtomicInteger(lastId);

            projectToCache.put(projectKey, cache);
        }
        return cache;
    }

    public synchronized void invalidateCacheForProject(String projectKey) {
        projectToCache.remove(projectKey);
    }

    /**
     * Returns the live map. After an invalidation it is no longer the project's cache, so holders
     * of an old reference see no further updates.
     */
    public ConcurrentMap<String, String> getNamesMapping(String projectKey) throws IOException {
        return getCache(projectKey).mapping;
    }

    public String getNameMapping(String projectKey, String articleId) throws IOException {
        return getCache(projectKey).mapping.get(articleId);
    }

    public void putNameMapping(String projectKey, String articleId, String articleName) throws IOException {
        getCache(projectKey).mapping.put(articleId, articleName);
    }

    public void removeNameMapping(String projectKey, String articleId) throws IOException {
        getCache(projectKey).mapping.remove(articleId);
    }

    /**
     * Linear scan that returns the first id whose name matches, or null when none does. When
     * several articles share the name, map iteration order decides which id wins. articleName must
     * not be null.
     */
    public String getIdFromName(String projectKey, String articleName) throws IOException {
        for (Map.Entry<String, String> mappingEntry : getCache(projectKey).mapping.entrySet()) {
            if (articleName.equals(mappingEntry.getValue())) {
                return mappingEntry.getKey();
            }
        }
        return null;
    }

    /**
     * The entry for articleId itself is skipped, so keeping an article's current name counts as
     * unique.
     */
    public boolean isNameUnique(String projectKey, String articleId, String articleName) throws IOException {
        for (Map.Entry<String, String> mappingEntry : getCache(projectKey).mapping.entrySet()) {
            if (!mappingEntry.getKey().equals(articleId) && articleName.equals(mappingEntry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Increments atomically, so concurrent callers get distinct ids. After an invalidation the
     * counter is rebuilt from the highest stored numeric id.
     */
    public String computeNextId(String projectKey) throws IOException {
        return String.valueOf(getCache(projectKey).lastId.incrementAndGet());
    }

    @PostConstruct
    public void installListener() {
        pubSub.subscribe("project-bundle-activation-finished", this);
    }

    @Override
    public void on(ProjectBundleActivationFinishedEvent evt) throws Exception {
        invalidateCacheForProject(evt.getProjectKey());
    }
}
