/*
 * Records the files already uploaded to the cluster together with the YARN settings they were
 * uploaded under. find reuses an entry only when the local file's absolute path, size and
 * modification time all still match.
 */
package com.daltetra.dip.spark.yarnaware;

import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class YarnClusterCache {
	public static final String CACHE_NAME = "__dku-yarn-cluster-cached-files";
	
	public static class YarnClusterFile {
		public String localPath;
		public String remotePath;
		public String remoteUri;
		public long size;
		public long lastModified;
	}

	public SparkSettings.YarnClusterSettings yarnClusterSettings = new SparkSettings.YarnClusterSettings();
	public List<YarnClusterFile> cached = Lists.newArrayList();
	
	/**
	 * Linear scan of the list; if paths repeat, the first match wins.
	 */
	public YarnClusterFile getEntryFor(String localPath) {
		for(YarnClusterFile cachedFile : cached) {
			if(StringUtils.equals(localPath, cachedFile.localPath) ) {
				return cachedFile;
			}
		}
		return null;
	}
	
	public YarnClusterFile find(File localFile) {
		YarnClusterFile cachedFile = this.getEntryFor(localFile.getAbsolutePath());
		if(cachedFile == null) {
			logger.trace("  > Not in cache");
			return null;
		}
		// A changed size or timestamp means the local file was modified since it was uploaded, so
		// the remote copy is not reused.
		if(cachedFile.size != localFile.length() || cachedFile.lastModified != localFile.lastModified()) {
			logger.trace("  > Not up to date");
			return null;
		}
		if(logger.isTraceEnabled()) {
			logger.trace("  > Found " + JSON.log(cachedFile));
		}
		return cachedFile;
	}
	
	private static Logger logger = Logger.getLogger("dku.yarn.cluster.cache");
}
