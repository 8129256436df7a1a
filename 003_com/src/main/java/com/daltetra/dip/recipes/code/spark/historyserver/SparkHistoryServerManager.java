/*
 * A Spring service that keeps one running history server per project/job/activity in a Guava
 * cache, where each entry expires 5 minutes after its last access. Evicting an entry stops its
 * server and removes its proxy config. startForActivity reuses a cached server or starts and
 * proxies a new one. updateLastUsage only touches the entry. A scheduled task calls cleanUp every
 * 120 s because Guava evicts lazily during cache operations, so servers that are no longer used
 * would otherwise keep running.
 */
package com.daltetra.dip.recipes.code.spark.historyserver;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.util.DKUExecutors;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

@Service
public class SparkHistoryServerManager {

	private Cache<String, SparkHistoryServerHandle> cache = CacheBuilder.newBuilder()
			.expireAfterAccess(5, TimeUnit.MINUTES)
			.removalListener(new RemovalListener<String, SparkHistoryServerHandle>() {
				@Override public void onRemoval(RemovalNotification<String, SparkHistoryServerHandle> rn) {
					// The listener runs for every removal, including expiry and replacement; a
					// failed stop is logged and not rethrown, so eviction goes on.
					logger.info("Removing SparkHistoryServer: "+rn.getKey()+" -> "+rn.getValue().id);
					try {
						rn.getValue().stop();	
					} catch (Exception e) {
						logger.warn("Failed to remove Spark History Server", e);
					}
				}
			})
			.build();
            
    @PostConstruct
    public void init() {
        DKUExecutors.newNamedSingleDaemonThreadExecutor("SparkHistoryServers-cleanup")
            .scheduleAtFixedRate(new Runnable() {	
                @Override
                public void run() {
                    if (cache.size() > 0)
                        logger.info("Cleanup Spark History Server cache");
                    cache.cleanUp();
                }
            }, 120, 120, TimeUnit.SECONDS);
    }

	private String key(String projectKey, String jobId, String activityId) {
        return projectKey+"___"+jobId+"___"+activityId;
    }

    public void updateLastUsage(String projectKey, String jobId, String activityId) {
        logger.debug("Update last usage "+key(projectKey, jobId, activityId));
        // A read counts as an access and resets the 5-minute expiry; if the entry is absent,
        // nothing is started.
        cache.getIfPresent(key(projectKey, jobId, activityId));
    }

    /**
     * Returns the server's random id, which is also the last segment of its proxy path.
     */
    public Id startForActivity(String projectKey, String jobId, String activityId) throws Exception {
		// If the history server was available and got removed for too long access, 
		// we will just restart it like nothing happened.
		SparkHistoryServerHandle handle = cache.getIfPresent(key(projectKey, jobId, activityId));
		if (handle != null) {
			logger.info("Spark History Server cache hit: "+key(projectKey, jobId, activityId));
		} else {
			logger.info("Spark History Server cache miss: "+key(projectKey, jobId, activityId));
            // Event logs are read from jobs/<project>/<job>/<activity>/spark-eventlog under the
            // app's data directory.
            File eventLogRoot = DKUApp.getFile("jobs", projectKey, jobId, activityId, "spark-eventlog");
            String id = SecretKeyGenerator.generate(12);

            handle = new SparkHistoryServerHandle(projectKey, jobId, activityId, id, eventLogRoot.getAbsolutePath());
            handle.start();
            // If proxy setup fails, the process and any config are removed and the original
            // exception is rethrown, so a half-started server is never cached.
            try {
                handle.enableProxy();
            } catch (Exception e) {
                try {
                    handle.stop();
                } catch (Exception e2) {
                    logger.warn("Failed to stop Spark History Server", e2);
                }
                throw e;
            }

            DKUtils.unsafeSleep(200);
            
			// The handle is cached only after start and enableProxy succeed, so removal always
			// stops a fully set-up server.
			cache.put(key(projectKey, jobId, activityId), handle);
		}
		return new Id(handle.id);
    }

	private static DKULogger logger = DKULogger.getLogger("dku.spark.history");
}
