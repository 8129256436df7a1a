/*
 * Keeps an in-memory pool of Databricks clusters keyed by a hash of the final requested cluster
 * definition. borrowCluster first reuses a free cluster with a matching hash, after a REST check
 * confirms that cluster still exists. Otherwise it creates a new cluster tagged with the hash, the
 * startup identifier and the install id. Each lent cluster is recorded against its activity in
 * clustersInUse. releaseCluster and releaseAllClustersForJob move clusters back into freeList, and
 * destroyAllClustersInPool empties freeList and deletes those clusters. Both structures are only
 * touched under the instance monitor, but cluster creation and deletion run outside it.
 */
package com.daltetra.dip.spark.databricks;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.ClusterProperty;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.spark.SparkExecutionConfig;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.common.base.Objects;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class DatabricksClustersPoolService {
	/**
	 * Identifies this DSS startup; it is tagged on the clusters created by this service
	 */
	public String dssStartupIdentifier = DKUDateUtils.isoFormatLocalNow();
	
	/**
	 * These three keys are written into custom_tags on every cluster this service creates.
	 */
	public static final String DEF_HASH_KEY = "com.daltetra.databricks.dku-cluster-definition-hash";
	public static final String INSTALL_ID_KEY = "com.daltetra.databricks.dku-install-id";
	public static final String STARTUP_ID_KEY ="com.daltetra.databricks.dku-startup-identifier";
	
	/**
	 * Resolves the execution config by name from the global Spark settings and delegates to the
	 * overload below.
	 */
	public ClusterRef borrowCluster(AuthCtx authCtx, String projectKey, String jobId, String activityId, String executionConfigName) throws IOException, DKUSecurityException {
		SparkSettings sparkSettings = new ClusterSelector().selectGlobal().getSparkSettings();
		
		SparkExecutionConfig sec = sparkSettings.getByName(executionConfigName);
		return borrowCluster(authCtx, projectKey, jobId, activityId, sec);
	}
	
	public ClusterRef borrowCluster(AuthCtx authCtx, String projectKey, String jobId, String activityId, SparkExecutionConfig sec) throws IOException, DKUSecurityException {
		ActivityRef activityRef = new ActivityRef(projectKey, jobId, activityId);
		
		SparkSettings sparkSettings = new ClusterSelector().selectGlobal().getSparkSettings();
		
		// The definition is deep-copied so that the spark_conf merge below does not change the
		// shared execution config.
		DatabricksRESTClient.DatabricksNewCluster newClusterDesc = (DatabricksRESTClient.DatabricksNewCluster) JSON.deepCopy(sec.databricksClusterDef);
		
		if (newClusterDesc.spark_conf == null) {
			newClusterDesc.spark_conf = new JsonObject();
		}
		for (ClusterProperty prop : sec.conf) {
			// addProperty replaces an existing key, so a value in sec.conf overrides the same key
			// set in the definition.
			newClusterDesc.spark_conf.addProperty(prop.key, prop.value);
		}
        // These keys are removed after the merge, so neither the definition nor sec.conf can set
        // them.
        Set<String> forbiddenProperties = Sets.newHashSet("spark.master", "spark.submit.deployMode");
        
        for (String prop : forbiddenProperties) {
        	if (newClusterDesc.spark_conf.has(prop)) {
        		newClusterDesc.spark_conf.remove(prop);
        	}
        }
        // The hash covers the definition after the merge and removal, so configs that end up
        // identical share pool entries. With per-user clusters, a hash H becomes H-<identifier>,
        // which keeps different users' clusters apart.
        String requestedDefinitionHash = DigestUtils.md5Hex(JSON.json(newClusterDesc));
        if (sparkSettings.databricksSettings.userSpecificClusters) {
        	requestedDefinitionHash += "-" + authCtx.getIdentifier();
        }
		logger.infoV("Trying to borrow a cluster for u=%s p=%s j=%s a=%s cdesc=%s hash=%s", authCtx.getIdentifier(), projectKey, jobId, activityId, JSON.json(newClusterDesc), requestedDefinitionHash);
		synchronized(this) {
			// HashMultimap.get returns a live view that is empty for an unknown hash, so each
			// freeList.remove below also shrinks free and lets the loop end.
			final Collection<String> free = freeList.get(requestedDefinitionHash);
			logger.info("Free list for this definition: " + JSON.json(free));
	
			// Each candidate is removed from the pool before it is checked, so a cluster whose
			// status lookup fails is dropped and the loop tries the next one.
			while(free.size() > 0) {
				String usedClusterId = free.iterator().next();
				logger.info("Will use cluster " + usedClusterId);
				freeList.remove(requestedDefinitionHash, usedClusterId);
				try (DatabricksRESTClient restClient = DatabricksRESTClientFactory.build(sparkSettings, authCtx)){
					logger.info("Checking state of " + usedClusterId);
					try {
						restClient.getCluster(usedClusterId);
					} catch (Exception e) {
						logger.warn("Failed to get status of cluster, it may have been removed, moving to the next one", e);
						continue;
					}
				}
				// proceed
				ClusterRef ref = new ClusterRef();
				ref.databricksClusterId = usedClusterId;
				ref.defHash = requestedDefinitionHash;
				clustersInUse.put(activityRef, ref);
				return ref;
			}
			logger.info("No available cluster in the free list, will create one");
		}
		
		// Creation runs outside the lock, so concurrent borrowers for the same hash can each
		// create their own cluster.
		try (DatabricksRESTClient restClient = DatabricksRESTClientFactory.build(sparkSettings, authCtx)) {
			// This second copy keeps the tags and the name suffixes out of newClusterDesc, so they
			// never affect the hash already computed.
			DatabricksRESTClient.DatabricksNewCluster actualNewCluster = (DatabricksRESTClient.DatabricksNewCluster)JSON.deepCopy(newClusterDesc);
			if (actualNewCluster.custom_tags == null) {
				actualNewCluster.custom_tags= new HashMap<>();
			}
			
			actualNewCluster.custom_tags.put(DEF_HASH_KEY, requestedDefinitionHash);
			actualNewCluster.custom_tags.put(STARTUP_ID_KEY, dssStartupIdentifier);
			actualNewCluster.custom_tags.put(INSTALL_ID_KEY, ApplicationConfigurator.getInstallId());
			
			if (StringUtils.isBlank(actualNewCluster.cluster_name)) {
				actualNewCluster.cluster_name = "DSS cluster";
			}
			// For example, a blank name with a config named c1 becomes the default name followed
			// by " (c1)", plus " (<identifier>)" when clusters are per user.
			actualNewCluster.cluster_name = actualNewCluster.cluster_name  + " (" + sec.name + ")";
			if (sparkSettings.databricksSettings.userSpecificClusters) {
				actualNewCluster.cluster_name += " (" + authCtx.getIdentifier() + ")";
			}
			
			String newClusterId = restClient.createCluster(actualNewCluster);
			logger.info("Created Databricks cluster " +newClusterId);
			
			synchronized(this) {
				ClusterRef clusterRef = new ClusterRef();
				clusterRef.databricksClusterId = newClusterId;
				clusterRef.defHash = requestedDefinitionHash;
				clustersInUse.put(activityRef, clusterRef);
				return clusterRef;
			}
		}
	}
	
	/**
	 * The asserts run only when assertions are enabled. Otherwise the passed clusterRef goes back
	 * into freeList under its own defHash even if this activity had no recorded cluster.
	 */
	public void releaseCluster(String projectKey, String jobId, String activityId, ClusterRef clusterRef) {
		ActivityRef activityRef = new ActivityRef(projectKey, jobId, activityId);
		logger.infoV("Releasing cluster %s from activity %s", JSON.json(clusterRef), JSON.json(activityRef));
		
		synchronized(this) {
			ClusterRef acquiredClusterRef = clustersInUse.get(activityRef);
			assert(acquiredClusterRef != null);
			assert(acquiredClusterRef.equals(clusterRef));
			clustersInUse.remove(activityRef);
			freeList.put(clusterRef.defHash, clusterRef.databricksClusterId);
			logger.info("After release, free list: " + JSON.json(freeList.get(clusterRef.defHash)));
		}
	}
	
	public void releaseAllClustersForJob(String jobProjectKey, String jobId) {
		logger.infoV("Release all clusters for job %s %s", jobProjectKey, jobId);
		synchronized (this) {
			// Matches are collected first and removed afterwards, because removing from the
			// HashMap while iterating its entrySet would throw ConcurrentModificationException.
			List<Pair<ActivityRef, ClusterRef>> toRelease = new ArrayList<>();
			
			for (Map.Entry<ActivityRef, ClusterRef> entry : clustersInUse.entrySet()) {
				if (entry.getKey().projectKey.equals(jobProjectKey) && entry.getKey().jobId.equals(jobId)) {
					logger.infoV("Releasing cluster %s used by %s", JSON.json(entry.getValue()), JSON.json(entry.getKey()));
					toRelease.add(new Pair<>(entry.getKey(), entry.getValue()));
				}
			}
			
			logger.infoV("Releasing %d clusters", toRelease.size());
			for (Pair<ActivityRef, ClusterRef> p:toRelease) {
				clustersInUse.remove(p.first);
				freeList.put(p.second.defHash, p.second.databricksClusterId);
			}
		}
	}
	
	/**
	 * Only free clusters are destroyed; clusters currently lent stay in clustersInUse. The free
	 * list is copied and cleared under the lock, so the slow REST deletions run without holding
	 * it.
	 */
	public void destroyAllClustersInPool(AuthCtx authCtx) throws IOException, DKUSecurityException {
		Set<String> clustersToDestroy = new HashSet<>();
		
		synchronized (this) {
			for (Map.Entry<String,String> freeListEntry : freeList.entries()) {
				clustersToDestroy.add(freeListEntry.getValue());
			}
			freeList.clear();
		}
		
		logger.info("Destroying " + clustersToDestroy.size() + " clusters");
	
		SparkSettings sparkSettings = new ClusterSelector().selectGlobal().getSparkSettings();
		try (DatabricksRESTClient restClient = DatabricksRESTClientFactory.build(sparkSettings, authCtx)) {
			for (String cluster : clustersToDestroy) {
				logger.info("Destroying cluster " + cluster);
				restClient.deleteCluster(cluster);
			}
		}
	}
	
	/**
	 * The data structures are not thread safe, all reads and updates must be within synchronized(this)
	 */
	
	/** Map from current activity to cluster the activity uses */
	private Map<ActivityRef, ClusterRef> clustersInUse = new HashMap<>();
	/** All clusters that are not in use and can be allocated, indexed by definition hash */
	private Multimap<String, String> freeList = HashMultimap.create();
	
	/**
	 * Equality covers both the id and defHash; releaseCluster's assertion compares references this
	 * way.
	 */
	public static class ClusterRef {
		public String databricksClusterId;
		String defHash;
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ClusterRef other = (ClusterRef) obj;
			if (databricksClusterId == null) {
				if (other.databricksClusterId != null)
					return false;
			} else if (!databricksClusterId.equals(other.databricksClusterId))
				return false;
			if (defHash == null) {
				if (other.defHash != null)
					return false;
			} else if (!defHash.equals(other.defHash))
				return false;
			return true;
		}
		
		@Override
		public int hashCode() {
			return Objects.hashCode(databricksClusterId, defHash);
		}
	}
	
	/**
	 * Key of clustersInUse. Equality and hash cover all three fields, and null fields compare
	 * equal to each other.
	 */
	static class ActivityRef {
		final String projectKey, jobId, activityId;
		
		ActivityRef(String projectKey, String jobId, String activityId) {
			this.projectKey = projectKey;
			this.jobId = jobId;
			this.activityId = activityId;
		}
		
		@Override
		public int hashCode() {
			return Objects.hashCode(projectKey, jobId, activityId);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ActivityRef other = (ActivityRef) obj;
			if (activityId == null) {
				if (other.activityId != null)
					return false;
			} else if (!activityId.equals(other.activityId))
				return false;
			if (jobId == null) {
				if (other.jobId != null)
					return false;
			} else if (!jobId.equals(other.jobId))
				return false;
			if (projectKey == null) {
				if (other.projectKey != null)
					return false;
			} else if (!projectKey.equals(other.projectKey))
				return false;
			return true;
		}
	}
	
	private static final DKULogger logger = DKULogger.getLogger("dku.spark.databricks.pool");
}
