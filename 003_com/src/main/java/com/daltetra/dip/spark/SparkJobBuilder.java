/*
 * Abstract base for one kind of Spark job: a subclass names the main class, says whether the job
 * uses MLlib, and builds the job from a helper, an extensions folder, Spark settings and runtime
 * options. The other getters are optional hooks with empty defaults.
 */
package com.daltetra.dip.spark;

import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.List;
import java.util.Map;

abstract public class SparkJobBuilder {
	abstract public String mainClass();
	abstract public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File extensionsFolder, SparkSettings settings, List<SimpleKeyValue> runtimeOptions) throws Exception;
	abstract public boolean isMLLib();
	
	/**
	 * Each default getter builds a new mutable list or map on every call, so a caller may add to
	 * the result without affecting later calls.
	 */
	public List<File> getExtraFlatFolders() {
		return Lists.newArrayList(); //to override
	}
	
	
    public List<File> getExtraRecursiveFolders() {
        return Lists.newArrayList(); //to override
    }
    
    public List<String> getReadablePaths() {
        return Lists.newArrayList();
    }
    
    public List<String> getWritablePaths() {
        return Lists.newArrayList();
    }
    
    public Map<String, String> getContextOverrideConf() {
        return Maps.newHashMap();
    }
}
