package com.daltetra.dip.datasets;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.custom.IPluginifiedHolderMeta;
import com.daltetra.dip.dataflow.ComputableHashComputer;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityRuleSet;
import com.daltetra.dip.datasets.consistency.BasicDatasetConsistencyChecker;
import com.daltetra.dip.datasets.consistency.DatasetConsistencyChecker;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.metrics.checks.CustomPythonCheck;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.j2ts.annotations.UIType;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The API through which dataset contents can be read and modified.
 */
public interface DatasetHandler extends PartitionableHandler {

    /**
     * Type-specific dataset settings. They must be Serializable.
     */
    @UIType("any")
    public static interface DatasetParams extends Serializable {
        public String getConnection();
        
        public boolean isNotReadyIfEmpty();
        
        /**
         * No-op hook. Types override it to fill attributes missing from a loaded definition.
         */
        default public void setDefaultForUninitializedAttributes(SerializedDataset ds) {
        }
        
        /**
         * No-op hook. Types override it to set initial attributes when a dataset is created.
         */
        default public void setDefaultAttributesOnCreate(SerializedDataset ds) {  
        }
       
                
    }
    
    public static interface SoftLinkGeneratingDatasetParams {
        public boolean linksChanged(SerializedDataset sd);
    }
    
    /**
     * Static description of one dataset type: its capabilities, its params class and how to build
     * its handler.
     */
    static public abstract class DatasetMeta<TDataset extends DatasetHandler, TDatasetParams extends DatasetParams> implements IPluginifiedHolderMeta {
        
        public abstract String getType();
        public abstract Class<? extends DatasetParams> paramsClass();
        public abstract DatasetHandler build(AuthCtx remoteUser, @Unmodified Dataset dataset);
        
        /** Returns true if the dataset is for file-system-like data. */
        public abstract boolean isFSLike();
        public abstract boolean isFS();
        
        public abstract boolean isReadable();
        public abstract boolean isWritable();
        
        /** if true, denotes that the dataset supports parrallel writing from multiple push threads/processes.
         * If false, the dataset handler only supports a single output.
         */
        public abstract boolean isParallelWritable();
        
        /**
         * Whether the dataset handles the clearing of the complete dataset when
         * asked to build a streamer with writemode OVERWRITE.
         * */
        public boolean handlesClearForOverwriteMode() {
            // Only FS-like types claim this by default. Other types must override it to say they
            // clear on OVERWRITE.
            return isFSLike();
        }
        
        /**
         * Whether the dataset is guaranteed to always serve the blocks of data in the same order
         * */
        public boolean supportsReadOrdering() {
            return false;
        }

        /**
         * Whether the dataset is able to preserve input row order when writing
         * */
        public boolean supportsOrderPreservation() {
            return isFSLike();
        }

        /**
         * Parallel writing needs the type to allow it and the options to require neither a single
         * file nor order preservation. If order is requested but the type cannot preserve it,
         * writing stays parallel and the order is not kept.
         */
        public boolean isParallelWritable(SerializedDataset.ReadWriteOptions rwOptions) {
            if (!isParallelWritable()) {
                return false;
            }
            if (rwOptions.forceSingleOutputFile) {
                return false;
            }
            
            // Preserving the order requires a single writer
            if (rwOptions.preserveOrder && supportsOrderPreservation()) {
                return false;
            }
            
            return true;
        }
        
        /** Prefill a dataset's params for building it as a managed dataset. */ 
        public abstract void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection, ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings useInfos, boolean useExistingParams) throws CodedException;
        
        /**
         * Same as the four-argument form with useExistingParams set to false.
         */
        public void fillManagedDatasetParams(Dataset dataset, DSSConnection targetConnection, ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings useInfos) throws CodedException {
            fillManagedDatasetParams(dataset, targetConnection, useInfos, false);
        }

        /** Prefill a managed folder's params for building it as a managed folder. */
        public abstract void fillManagedFolderParams(ManagedFolder folder, DSSConnection targetConnection, boolean useExistingParams) throws CodedException;
        
        
        public DatasetConsistencyChecker buildConsistencyChecker(Dataset dataset) {
            return new BasicDatasetConsistencyChecker(dataset); 
        }
        
        protected void selfReport(TDatasetParams param, JsonObject ret) throws Exception {
            
        }
        
       

        /**
         * Builds a compact summary: type, partitioned flag, format if set, rebuild behavior when
         * not NORMAL, rule count, then type-specific fields.
         */
        public final JsonObject selfReport(Dataset dataset) throws Exception {
            JsonObject r = new JsonObject();
            r.addProperty("type", dataset.getType());
            r.addProperty("part", dataset.getPartitioningSchema().isPartitioned());
            
            if (dataset.getFormatType() != null) {
                r.addProperty("fmt", dataset.getFormatType());
            }
            
            if (dataset.getFlowOptions() != null && dataset.getFlowOptions().rebuildBehavior != SerializedDataset.RebuildBehavior.NORMAL) {
                r.addProperty("flow.rebuild", dataset.getFlowOptions().rebuildBehavior + ""); // turns it into a string
            }
            
            // Any failure reading the rules only drops numberOfRules from the report; the report
            // still completes.
            try {
                DataQualityRuleSet ruleSet = dataset.getModel().getDataQualityRuleSet();
                r.addProperty("numberOfRules", ruleSet.getRules().size());
            } catch (Exception e) {
            }
            
            // Unchecked cast. Params of another class surface as ClassCastException inside the
            // subclass override.
            selfReport((TDatasetParams)dataset.getParams(), r);
            return r;
        }
        
        @Override
        public List<Pluginifiable> getPluginifiables(Object object, String payload) {
            List<Pluginifiable> components = Lists.newArrayList();
            if(object instanceof SerializedDataset) {
                SerializedDataset dataset = (SerializedDataset) object;
                for (Probe probe : dataset.getMetrics().getProbes()) {
                    components.add(new Pluginifiable("probe", probe.getType(), probe));
                }
                for (DataQualityRule check : dataset.getDataQualityRuleSet().getRules()) {
                    if(check instanceof CustomPythonCheck) {
                        components.add(new Pluginifiable("check", check.getType(), check));
                    }
                }
            }
            return components;
        }
    }

    /**
     * Base for types that cannot back a managed folder. Asking them for folder params always
     * throws.
     */
    static public abstract class NonFSMeta<TDataset extends DatasetHandler, TDatasetParams extends DatasetParams> extends DatasetMeta<TDataset, TDatasetParams> {
        public void fillManagedFolderParams(ManagedFolder folder, DSSConnection targetConnection, boolean useExistingParams) {
            throw new RuntimeException("Unreachable");
        }
    }

    public void close() throws IOException;
    

    public Dataset getDataset();
    public boolean isManaged();
    
    public DatasetMeta<?, ?> getMeta();
    
    public void checkConfiguration() throws IllegalArgumentException, IOException, CodedException, DKUSecurityException ;
    
    /**
     * Suggests a sensible name for the dataset, based on the dataset params.
     */
    public String suggestName() throws CodedException, DKUSecurityException;


    // -------- List and data counting
    
    public List<Partition> listPartitions() throws Exception;

    // records count
    public long getRecords() throws Exception;

    /**
     * Null means no fast count is available, so callers must fall back or handle null.
     */
    public default DatasetRecordCount getRecordsFast() throws Exception { return null; }
    
    // records count in this partition
    public long getPartitionRecords(Partition partition) throws Exception;

    public DatasetReadiness getReadiness(Partition partition, ComputableHashComputer.@Nullable ReadinessComputationSession session);

    public boolean partitionExists(Partition partition) throws Exception;
    
    /** Whether the dataset supports full parallel read (InputSplits) */
    public default boolean isParallelReadable() throws Exception { return getMeta().isFSLike(); }

    /** Whether the dataset supports parallel write (several processes on the different partitions), for a dispatcher to decide */
    public boolean isParallelWritable() throws Exception;

    public boolean executeFastPostCreateOperations() throws Exception;

    public boolean executeSlowPostCreateOperations_NT() throws Exception;

    public void executePreRenameOperations() throws IOException;

    // Creates the dataset structure in the backing store, but doesn't write anything.
    public void createManaged() throws Exception;

    public void clearAllData() throws Exception;
    public void clearPartitions(List<Partition> partitions) throws Exception;

    // Drops all data and structure related to the dataset (such as tables / folders)
    public void clearAllDataAndStructure() throws Exception;
    
    public DatasetTestHandler buildTestHandler() throws IOException, DKUSecurityException, CodedException;
    
    public InputSplit getPartitionSplit(Partition p) throws Exception;
    
    public FilterResultWithSplits getFilterSplits(InputFilter filter) throws Exception;

    public Output buildOutput(Partition partition, int lastOfPart, final int expectedOutputs,
            WarningsContext warningsContext) throws Exception;
    
    /**
     * DatasetCopier uses false to clear the data itself before writing, then appends.
     */
    public boolean outputHandlesClear();

    // Whether the handler applies the sampling limit itself during push
    public default boolean handlesSamplingMethodDuringPush(ExtractionLimit limit) throws DKUSecurityException {
        // With the default false, the caller must apply the limit.
        return false;
    }
    
}
