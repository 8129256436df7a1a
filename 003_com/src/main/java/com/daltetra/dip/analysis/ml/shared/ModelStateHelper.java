/*
 * Reads, edits and rewrites the per-model train info and user metadata JSON files during and after
 * training. State changes go through updateModelTrainInfoAtomically. It holds a named lock keyed
 * by the file's absolute path while a runnable parses the file, edits it and writes it back, so
 * state changes on one file do not interleave. After training, the prediction and clustering
 * update methods walk each modeling set of a preprocessing set and skip models whose state is not
 * DONE. For the rest, they enrich the stored train info and user metadata with descriptions,
 * thresholds, train-time labels and cluster colors.
 */
package com.daltetra.dip.analysis.ml.shared;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.clustering.HeatMap;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.core.PostTrainModelingParams;
import com.daltetra.dip.analysis.model.core.PreTrainModelingParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.ActualModelParameters;
import com.daltetra.dip.analysis.model.prediction.BinaryClassificationModelPerf;
import com.daltetra.dip.analysis.model.prediction.DeepHubPreTrainModelingParams;
import com.daltetra.dip.analysis.model.prediction.DeepHubPredictionModelPerf;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.pivot.frontend.color.Color;
import com.daltetra.dip.pivot.frontend.color.DiscretePalette;
import com.daltetra.dip.pivot.frontend.color.PaletteFactory;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLock;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ModelStateHelper {

    /**
     * Variant for a plain Runnable, which cannot throw checked exceptions, so callers handle their
     * own IOExceptions inside it. The cast adapts it to the throwing overload, and any IOException
     * that overload reports is dropped.
     */
    public static void updateModelTrainInfoAtomically(File mtiFile, final Runnable runnable) {
        try {
            updateModelTrainInfoAtomically(mtiFile, (ExceptionUtils.ThrowingRunnable<IOException>) runnable::run);
        } catch (IOException e) {
            // do nothing
        }
    }

    public static void updateModelTrainInfoAtomically(final File mtiFile, ExceptionUtils.ThrowingRunnable<IOException> runnable) throws IOException {
        String mtiFilePath = mtiFile.getAbsolutePath();
        // The lock name is built from the absolute path, so the same file reached through
        // different relative paths still maps to one lock.
        String lockName = "ml.traininfo." + mtiFilePath;
        logger.info("Locking model train info file " + mtiFilePath);
        // try-with-resources releases the lock even when the runnable throws; the "Unlocked" log
        // in finally runs after the lock is closed.
        try(AutoCloseableLock al=NamedLock.acquire(lockName)) {
            runnable.run();
        } finally {
            logger.info("Unlocked model train info file " + mtiFilePath);
        }
    }



    /**
     * FAILED is applied only to models still PENDING or RUNNING, and t becomes their recorded
     * failure.
     */
    public static void markAllNotDoneAsFailed(WorkSet.PreprocessingSet pps, final Throwable t) {
        markAllNotFinalAsState(pps, ModelTrainInfo.ModelTrainState.FAILED, t);
    }

    /**
     * Sets state on each model of the set whose train info is still PENDING or RUNNING and leaves
     * other states as they are. Each file is handled under its own lock. A missing file is logged
     * and skipped, and a parse or write IOException is logged without stopping the loop over the
     * remaining modeling sets.
     */
    public static void markAllNotFinalAsState(WorkSet.PreprocessingSet pps, final ModelTrainInfo.ModelTrainState state, final Throwable t) {
        for (WorkSet.ModelingSet ms : pps.modelingSets) {
            final File mtiFile = ms.fullId.getModelInfoFile();

            if (mtiFile.exists()) {
                updateModelTrainInfoAtomically(mtiFile, new Runnable() {
                    @Override
                    public void run() {
                        ModelTrainInfo mti = null;
                        try {
                            mti = JSON.parseFile(mtiFile, ModelTrainInfo.class);
                            // Only PENDING and RUNNING are overwritten. A failure is attached only
                            // when a throwable was given, so a null t leaves the parsed failure
                            // value untouched.
                            if (mti.state == ModelTrainInfo.ModelTrainState.PENDING || mti.state == ModelTrainInfo.ModelTrainState.RUNNING) {
                                mti.state = state;
                                if (t != null) {
                                    mti.failure = new APIError(t, true);
                                }
                            }
                            // The file is written back even when the state was not changed, with
                            // the parsed values as they were.
                            JSON.prettyToFile(mti, mtiFile);
                        } catch (IOException e2) {
                            logger.warn("Failed to update status", e2);
                        }
                    }
                    
                });
            } else {
                logger.warn("MTI file " + mtiFile + " does not exist");
            }
        }
    }

    /**
     * Unlike markAllNotFinalAsState, this overwrites the state whatever its current value and
     * records no failure; a missing file is only logged.
     */
    public static void setModelState(FullModelId fmi, final ModelTrainInfo.ModelTrainState state) {
        final File mtiFile = fmi.getModelInfoFile();

        if (mtiFile.exists()) {
            updateModelTrainInfoAtomically(mtiFile, new Runnable() {
                @Override
                public void run() {
                    ModelTrainInfo mti = null;
                    try {
                        mti = JSON.parseFile(mtiFile, ModelTrainInfo.class);
                        mti.state = state;
                        JSON.prettyToFile(mti, mtiFile);
                    } catch (IOException e2) {
                        logger.warn("Failed to update status", e2);
                    }
                }
            });
        } else {
            logger.warn("MTI file " + mtiFile + " does not exist");
        }

    }

    /**
     * For each modeling set whose train info says DONE, fills in the post-search description and,
     * depending on the prediction type, the active threshold. It then sets the train time label
     * and writes train_info.json and user_meta.json into the run folder. An IOException from any
     * read or write propagates and leaves later modeling sets unprocessed.
     */
    public static void updatePredictionTrainInfoAndUserMeta(PredictionMLTask.PredictionType type, WorkSet.PreprocessingSet pps) throws IOException {
        for (WorkSet.ModelingSet ms : pps.modelingSets) {
            ModelTrainInfo mti = ms.fullId.parseModelFile("train_info.json", ModelTrainInfo.class);
            if (mti.state != ModelTrainInfo.ModelTrainState.DONE) continue;
            PreTrainModelingParams preTrain = ms.fullId.parseModelFile("rmodeling_params.json", PreTrainModelingParams.class);
            ActualModelParameters amp = ms.fullId.parseModelFile("actual_params.json", ActualModelParameters.class);
            logger.info("preTrain=" + JSON.prettyLog(preTrain));
            logger.info("amp=" + JSON.prettyLog(amp));
            // These asserts are checked only when the JVM runs with assertions enabled.
            assert(amp != null);
            assert(amp.resolved != null);
            assert(ms.userMeta != null);
            PostTrainModelingParams resolved = amp.resolved;
            // The threshold source depends on the pre-train parameter class. Classic prediction
            // params take perf.json's usedThreshold, for binary classification only. Deep-hub
            // params take the optimal confidence score, for image object detection only. Any other
            // combination keeps the existing threshold.
            if (preTrain instanceof PreTrainPredictionModelingParams) {
                mti.postSearchDescription = resolved.generatePostSearchDescription(mti.preSearchDescription, preTrain);
                if (type == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION) {
                    BinaryClassificationModelPerf perf = ms.fullId.parseModelFile("perf.json", BinaryClassificationModelPerf.class);
                    ms.userMeta.activeClassifierThreshold = perf.usedThreshold;
                }
            } else if (preTrain instanceof DeepHubPreTrainModelingParams && type == PredictionMLTask.PredictionType.DEEP_HUB_IMAGE_OBJECT_DETECTION) {
                // When no deep-hub perf is present the threshold is left unchanged; the cast
                // relies on the object-detection type checked just above.
                ms.fullId.getDeepHubPredictionPerf().ifPresent(p -> {
                    ms.userMeta.activeClassifierThreshold = ((DeepHubPredictionModelPerf.DeepHubObjectDetectionPredictionModelPerf) p).optimalConfidenceScoreThreshold;
                });
            }
            // The label list is rebuilt by EvaluationLabelsHelper from the train info's end time.
            ms.userMeta.labels = EvaluationLabelsHelper.setTrainTime(ms.userMeta.labels, mti.endTime);
            JSON.prettyToFile(mti, new File(ms.run_folder, "train_info.json"));
            JSON.prettyToFile(ms.userMeta, new File(ms.run_folder, "user_meta.json"));
        }
    }

    /**
     * Single-model counterpart of the label step in the update methods: loads the user metadata,
     * sets the train time label from mti.endTime and saves it back through the model id.
     */
    public static void addModelDateLabel(FullModelId fmi, ModelTrainInfo mti) throws IOException {
        ModelUserMeta userMeta = fmi.getUserMeta();
        userMeta.labels = EvaluationLabelsHelper.setTrainTime(userMeta.labels, mti.endTime);
        fmi.saveUserMeta(userMeta);
    }
    
    /**
     * For each DONE clustering model, appends a training summary to the user description, sets the
     * train time label and assigns cluster colors, then writes user_meta.json. The train info
     * itself is only read, never rewritten.
     */
    public static void updateClusteringTrainInfoAndUserMeta(WorkSet.PreprocessingSet pps) throws IOException {
        for (WorkSet.ModelingSet ms : pps.modelingSets) {
            ModelTrainInfo mti = ms.fullId.parseModelFile("train_info.json", ModelTrainInfo.class);
            if (mti.state != ModelTrainInfo.ModelTrainState.DONE) continue;
            ActualModelParameters amp = ms.fullId.parseModelFile("actual_params.json", ActualModelParameters.class);
            assert(amp != null);
            assert(amp.resolved != null);
            assert(ms.userMeta != null);
            // Training plus preprocessing time, divided by 1000 into whole seconds. Below 120 the
            // text stays in seconds; otherwise it is whole minutes by integer division. For
            // example, 95000 + 5000 gives 100, so "100 seconds", while 170000 + 30000 gives 200,
            // so "3 minutes".
            long trainingTimeSeconds = (mti.trainingTime + mti.preprocessingTime) / 1000;
            String trainedIn;
            if (trainingTimeSeconds < 120) {
                trainedIn = trainingTimeSeconds + " seconds";
            } else {
                trainedIn = (trainingTimeSeconds / 60) + " minutes";
            }
            
            // Row count comes from the split, falling back to the train info when the split has none
            SplitDesc.SplitRef sr = ms.fullId.parseSessionFile("split_ref.json", SplitDesc.SplitRef.class);
            // The split reference stored in the session names the split instance whose descriptor
            // JSON is read from the task's splits folder.
            File splitFile = new File(ms.fullId.getTaskLoc().getSplitsFolder(), sr.splitInstanceId + ".json");
            SplitDesc splitDesc = JSON.parseFile(splitFile, SplitDesc.class);
            // The description is appended to, not replaced, so each call adds another summary
            // line. A split with 0 full rows falls back to mti.fullRows.
            ms.userMeta.description += "\nTrained in " + trainedIn + " on " 
                    + (splitDesc.fullRows == 0 ? mti.fullRows : splitDesc.fullRows) + " records\n";
            ms.userMeta.labels = EvaluationLabelsHelper.setTrainTime(ms.userMeta.labels, mti.endTime);
            // Cluster metadata is rebuilt from heatmap.json on each call and replaces any previous
            // map.
            ms.userMeta.clusterMetas = createClusterColors(ms.run_folder);
            JSON.prettyToFile(ms.userMeta, new File(ms.run_folder, "user_meta.json"));
        }
    }
    
    /**
     * Gives each heat-map cluster label the palette color at its position; for example, labels [a,
     * b, c] get palette indexes 0, 1 and 2. The map is keyed by label, so a repeated label keeps
     * the entry and color of its later occurrence. An empty label list gives an empty map.
     */
    private static Map<String, ModelUserMeta.ClusterMeta> createClusterColors(String runFolder) throws IOException {
        Map<String, ModelUserMeta.ClusterMeta> clusterMetas = new HashMap<>();
        HeatMap heatMap = JSON.parseFile(new File(runFolder, "heatmap.json"), HeatMap.class);
        
        DiscretePalette palette = PaletteFactory.buildIndexedPalette("categorical");
        int index = 0;
        for (String name: heatMap.cluster_labels) {
            ModelUserMeta.ClusterMeta clusterMeta = new ModelUserMeta.ClusterMeta();
            Color color = palette.apply(index);
            clusterMeta.color = color.toHtml();
            clusterMeta.name = name;
            clusterMetas.put(name, clusterMeta);
            index++;
        }
        return clusterMetas;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.analysis.ml");
}
