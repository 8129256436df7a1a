/*
 * Groups models to train into preprocessing sets. Each set holds one resolved preprocessing
 * configuration, its split, assertions, overrides and working folders, plus the modeling sets
 * trained on it. getModelIds walks this two-level structure to list model ids; the session id and
 * messages belong to the whole work set.
 */
package com.daltetra.dip.analysis.model.core;

import com.daltetra.dip.analysis.coreservices.IAnalysisMLKernel;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.analysis.model.prediction.overrides.MLOverridesParams;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.io.SingleCommandKernelLink;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Represents a set of models to be trained, possibly sharing the same preprocessingsets
 */
public class WorkSet {
    
    public static class ModelingSet {
        public String modelId;
        public FullModelId fullId;
        public PreTrainModelingParams modelingParams;
        public ModelUserMeta userMeta;
        public String run_folder;
        
        public ModelingSet(PreTrainModelingParams r) {
        	this.modelingParams = r;
        }
        
        /**
         * Defaults to 1 unless set otherwise.
         */
        public int estimatedTrains = 1;
        
        public boolean pluginAlgoCustomGridSearch;
    }
    
    public static class PreprocessingSet {
        public String preprocessingId;
        public ResolvedPreprocessingParams preprocessing_params;
        public String description;
        public PreprocessingSet(ResolvedPreprocessingParams r, String description) {
        	this.preprocessing_params = r;
            this.description = description;
        }
        public List<ModelingSet> modelingSets = new ArrayList<>();
        
        public MLAssertionsParams assertionsParams = new MLAssertionsParams();
        public MLOverridesParams overridesParams = new MLOverridesParams();
        
        public SplitDesc partitionSplitDesc;
        
        public boolean needsTmpFolder = false;  // if true, a tmp folder has to be created on the side
        public @Nullable String tmp_folder;  // internal use, null by default

        /**
         * Marked transient, so Java serialization and Gson's default settings skip the kernel and
         * link; both are null in a set read back from serialized form.
         */
        public transient IAnalysisMLKernel kernel;
        public transient SingleCommandKernelLink link;
        public String run_folder;
        public String split_folder;  // internal use

    }
    public WorkSet(String sessionId) {
        super();
        this.sessionId = sessionId;
    }
    /**
     * Flattens in order, preprocessing sets first and then their modeling sets, e.g. sets with 2
     * and 1 modeling sets give 3 ids; a modeling set whose fullId was never set contributes null.
     */
    public List<FullModelId> getModelIds() {
         List<FullModelId> list = new ArrayList<>();
         for (PreprocessingSet ps: preprocessingSets) {
             for (ModelingSet ms: ps.modelingSets) {
                 list.add(ms.fullId);
             }
         }
         return list;
    }
    public List<InfoMessage> messages = new ArrayList<>();
    public String sessionId;
    // list of PreprocessingSet 
    public List<PreprocessingSet> preprocessingSets = new ArrayList<>();

}
