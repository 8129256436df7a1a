/*
 * Lays out on disk the folders and initial files of a training session described by a WorkSet. For
 * each preprocessing set, prepare assigns a sequential id and a run folder and writes the
 * preprocessing params. For each of its modeling sets, it assigns a sequential model id, resolves
 * the full id and model folder through the subclass, and writes the modeling params, a pending
 * train info, and user metadata with labels. Subclasses supply the base, preprocessing and split
 * folders, the task type and the full id. The optional session name, description, labels and id
 * suffix are set on the instance before prepare is called.
 */
package com.daltetra.dip.analysis.ml.shared;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.clustering.ClusteringNamer;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.ResolvedClusteringPreprocessingParams;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.core.PreTrainModelingParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.TimeOrderingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class WorkSetPreparator {

	public static final String PREPROCESSING_BASE_PREFIX = "pp";

    /**
     * When non-empty, the session name is appended to generated model names and stored as the
     * session name in their metadata.
     */
    public String userSessionName;
    public String userSessionDescription;
    public List<SimpleKeyValue> labels;

    /**
     * Appended to every preprocessing id; a blank value means no suffix.
     */
    private String preprocessingIdSuffix;

	abstract File baseFolder();

    abstract MLTask.MLTaskType taskType();

    abstract File preprocessingFolder(WorkSet.PreprocessingSet preprocessingSet);

    abstract File splitFolder();

    abstract FullModelId fullId(WorkSet.PreprocessingSet preprocessingSet, WorkSet.ModelingSet modelingSet);

    public void prepare(WorkSet ws) throws IOException {
        for (WorkSet.PreprocessingSet ps : ws.preprocessingSets) {

            // Any id already on the set is replaced by the next one in the sequence under
            // baseFolder.
            ps.preprocessingId = getPreprocessingId(null);

			File ppRunFolder = preprocessingFolder(ps);
            ps.run_folder = ppRunFolder.getAbsolutePath();
			ps.split_folder = splitFolder().getAbsolutePath();
            DKUFileUtils.mkdirs(ppRunFolder);

            logger.info("Preprocessing " + ps.preprocessingId + " in " + ps.run_folder);
            JSON.prettyToFile(ps.preprocessing_params, new File(ppRunFolder, "rpreprocessing_params.json"));

            for (WorkSet.ModelingSet ms : ps.modelingSets) {
                // modelId is set before fullId(ps, ms) is computed, and the model folder is then
                // taken from that full id.
                ms.modelId = DKUtils.nextFileInSequence(ppRunFolder, "m").getName();
                ms.fullId = fullId(ps, ms);

                File modelingRunFolder = ms.fullId.getModelFolder();
                DKUFileUtils.mkdirs(modelingRunFolder);
                ms.run_folder = modelingRunFolder.getAbsolutePath();
                logger.info("Model " + ms.modelId + " in " + ms.run_folder);

                /* Save params */
                JSON.prettyToFile(ms.modelingParams, ms.fullId.getModelFile("rmodeling_params.json"));

                /* Save in-progress model */
                ModelTrainInfo mti = new ModelTrainInfo();
                mti.modelId = ms.modelId;
                mti.state = ModelTrainInfo.ModelTrainState.PENDING;

                switch (taskType()) {
                    case PREDICTION:
                        // Every prediction modeling set is cast to PreTrainModelingParams. Sample
                        // weights, time ordering, assertions and overrides are handled only for
                        // PreTrainPredictionModelingParams.
                        PreTrainModelingParams rpmp = (PreTrainModelingParams) ms.modelingParams;
                        mti.preSearchDescription =  rpmp.generatePreTrainDescription();
						if (ms.modelingParams instanceof PreTrainPredictionModelingParams) {
							// If several features have the WEIGHT role, the last one visited
							// becomes sampleWeightsVariable.
							for (String key: ps.preprocessing_params.per_feature.keySet()) {
								FeaturePreprocessingParams feature = ps.preprocessing_params.per_feature.get(key);
								if (feature.role == FeaturePreprocessingParams.Role.WEIGHT) {
									mti.sampleWeightsEnabled = true;
									mti.sampleWeightsVariable = key;
								}
							}
							
	                        // Time ordering is recorded only for classical core params that have
	                        // ordering enabled.
	                        if (ms.fullId.getResolvedCoreParams() instanceof ResolvedClassicalPredictionCoreParams) {
	                        	TimeOrderingParams time = ((ResolvedClassicalPredictionCoreParams) ms.fullId.getResolvedCoreParams()).time;
	                        	if (time.isTimeOrderingEnabled()) {
	                        		mti.timeOrderingEnabled = true;
	                        		mti.timeVariable = time.timeVariable;
	                        	}
	                        }
	                        
							JSON.prettyToFile(ps.assertionsParams, ms.fullId.getAssertionsFile());
	                        JSON.prettyToFile(ps.overridesParams, ms.fullId.getOverridesFile());
                        }
                        break;

                    // Clustering adds nothing to the train info beyond its id and state.
                    case CLUSTERING:
						break;
                }
                JSON.prettyToFile(mti, new File(modelingRunFolder, "train_info.json"));

                /* Set user meta */
				if (ms.userMeta == null) {
					ms.userMeta = new ModelUserMeta();
					switch (taskType()) {
						case CLUSTERING:
                            ClusteringNamer.fill(ms.userMeta, (ResolvedClusteringPreprocessingParams) ps.preprocessing_params, (PreTrainClusteringModelingParams)ms.modelingParams);
							break;
						case PREDICTION:
							PreTrainModelingParams rpmpp = (PreTrainModelingParams) ms.modelingParams;
	                        logger.debug("rpmp : " + rpmpp);
	                        ms.userMeta.name = rpmpp.generateName();
	                        ms.userMeta.description = "";
							break;
					}

                    // The name gets the session name in parentheses when one was set, otherwise
                    // the work set's sessionId. For example, a generated name "X" with session
                    // name "s" becomes "X (s)".
                    if (!StringUtils.isEmpty(userSessionName)) {
                        ms.userMeta.name += " (" + userSessionName + ")";
                        ms.userMeta.sessionName = userSessionName;
                    } else {
                        ms.userMeta.name += " (" + ws.sessionId + ")";
                    }

                    if (!StringUtils.isEmpty(userSessionDescription)) {
                        ms.userMeta.description = userSessionDescription;
                    }
				}
                /* Add the algorithm model name and the session name to the labels */
                ms.userMeta.labels = EvaluationLabelsHelper.setAlgorithmModelNameAndSessionNameToLabels(labels, ms);

                JSON.prettyToFile(ms.userMeta, new File(modelingRunFolder, "user_meta.json"));
			}
        }
    }

    public WorkSetPreparator withPreprocessingIdSuffix(String suffix) {
        this.preprocessingIdSuffix = suffix;
        return this;
    }

    /**
     * With a null id, returns the next name in the sequence for prefix "pp" plus the suffix under
     * baseFolder. Otherwise the id is formatted directly, e.g. id 3 with suffix "-a" gives
     * "pp3-a".
     */
    public String getPreprocessingId(Integer id) {
        // A null or blank suffix becomes the empty string.
        String suffix = StringUtils.defaultIfBlank(preprocessingIdSuffix, "");;
        if (id == null) {
            return DKUtils.nextFileInSequence(baseFolder(), PREPROCESSING_BASE_PREFIX, suffix).getName();
        } else {
            return PREPROCESSING_BASE_PREFIX + id + suffix;
        }
    }

    /**
     * Keeps the text before the first hyphen, so "pp3-a" gives "pp3". An id with no hyphen is
     * returned whole.
     */
    public static String extractPrefixAndId(String preprocessingId) {
        return preprocessingId.split("-")[0];
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.analysis.ml");

}
