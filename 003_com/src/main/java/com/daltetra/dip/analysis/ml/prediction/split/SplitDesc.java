/*
 * Holds the description of one computed split, saved as JSON next to the split files: the settings
 * and policy id it was built from, its schema and format, the names of its train, test or full
 * files and their row counts. Prediction splits fill params; clustering splits fill cparams.
 */
package com.daltetra.dip.analysis.ml.prediction.split;

import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.coremodel.Schema;
import com.google.common.base.Strings;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SplitDesc {
    
    public SplitParams params;
    public ClusteringMLTask.ClusterSampling cparams;
    public long generationDate;
    public String policyId;
    public String instanceId;
    public String format;
    public Schema schema;
    public String trainPath;
    public String testPath;
    public String fullPath;
    public long trainRows;
    public long testRows;
    public long fullRows;
    
    public static class SplitRef {
        public String splitInstanceId;
        
        public SplitRef(String splitInstanceId) {
            this.splitInstanceId = splitInstanceId;
        }
    }
    
    /**
     * Leaves every field at its default so that a stored descriptor can be parsed back into it.
     */
    public SplitDesc() {
        
    }

    public SplitDesc(String policyId, String instanceId, SplitParams params, Schema schema) {
        this.policyId = policyId;
        this.instanceId = instanceId;
        this.schema = schema;
        this.params = params;
        // Both constructors mark the format as csv1 and stamp the generation time in epoch
        // milliseconds.
        format = "csv1";
        generationDate = System.currentTimeMillis();
    }
    
    public SplitDesc(String policyId, String instanceId, ClusteringMLTask.ClusterSampling cparams, Schema schema) {
        this.policyId = policyId;
        this.instanceId = instanceId;
        this.schema = schema;
        this.cparams = cparams;
        format = "csv1";
        generationDate = System.currentTimeMillis();
    }
    
    public Set<String> getNonEmptySplitPaths() {
        // Null and empty paths are dropped and equal paths collapse into one entry; with no file
        // set the result is an empty set.
        return Stream.of(trainPath, testPath, fullPath).filter((String p) -> !Strings.isNullOrEmpty(p)).collect(Collectors.toSet());
    }

}
