/*
 * Builds the table of a model's predicted data and adds columns derived from each row's
 * prediction. The main path is getUncachedUnfiltered_NOTRANSACTION. It computes a sample id from
 * the model id, the binary-classification threshold when the model is probability-aware, and a
 * hash of the sampling selection. It reuses the disk sample under that id, or builds one after
 * clearing the model's earlier ones. It then reads the sample, runs a DerivedColumnsComputer over
 * it, compacts it and infers column types. getDefaultDerivedColumnsComputer picks the computer
 * from the task type. BaseDerivedColumnsComputer fixes the order: resolve columns, compute each
 * row, then drop ephemeral columns.
 */
package com.daltetra.dip.analysis.ml.prediction;

import static com.daltetra.dip.futures.FutureProgress.pushAutoCloseableState;
import static com.daltetra.dip.futures.FutureProgress.updateState;
import static com.daltetra.scoring.models.overrides.MLOverridesParamsBase.MLOverride.Outcome.Type.DECLINED;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.overrides.FormulaOverridesOutcomeComputer.RowFormulaOutcomeComputer;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.MLTask.MLTaskType;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.core.ModelUserMeta.ClusterMeta;
import com.daltetra.dip.analysis.model.prediction.ClassificationModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.ClassicalPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.TimeseriesForecastingMLTask;
import com.daltetra.dip.analysis.model.prediction.overrides.MLOverridesParams;
import com.daltetra.dip.analysis.model.preprocessing.PredictionPreprocessingParams;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureProgressState.StateUnit;
import com.daltetra.dip.shaker.SampleBuilder;
import com.daltetra.dip.shaker.SampleBuilder.SampleMeta;
import com.daltetra.dip.shaker.filter.FilterRequest;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.model.SerializedShakerScript.ShakerExplorationSampleSettings;
import com.daltetra.dip.shaker.model.SerializedShakerScript.TableSorting;
import com.daltetra.dip.shaker.server.DataService.ColumnDetailedAnalysis;
import com.daltetra.dip.shaker.server.MemScriptRunner.TableWithReport;
import com.daltetra.dip.shaker.services.TypeInferrer2;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.scoring.models.overrides.MLOverridesParamsBase;
import com.daltetra.scoring.pipelines.ClassificationResult;
import com.daltetra.scoring.pipelines.ClassificationResult.RawResult;
import com.daltetra.scoring.pipelines.OverrideInfo;
import com.daltetra.scoring.pipelines.overrides.OverridesOutcomeComputer.OutcomeCandidate;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The public table-building methods are synchronized on this service instance, so concurrent
 * callers build and read samples one at a time and share the inferer field under that lock.
 */
@Service
/**
 * Utilities for getting the predicted dataset
 */
public class PredictedDataService {

    /**
     * Applies filters and sorts, and runs per-column analysis, on tables this service has already
     * built.
     */
    @Autowired
    private ModelDataUtilsService modelDataUtilsService;

    /**
     * The id starts with the model id. For a probability-aware binary classifier it adds "-cut="
     * and the active threshold, so a threshold change yields a new id and the cached sample is not
     * reused. It ends with the MD5 hex of the selection's JSON and the refresh trigger. Example:
     * model id M and threshold 0.5 give "M-cut=0.5" followed by the hash and the trigger.
     */
    public static String getSampleId(FullModelId fmi, SerializedShakerScript.RefreshableStreamableSelection sampling) throws IOException {
        logger.info("Compute sample id for " + fmi.toString() + " SAMPLING=  " + JSON.log(sampling));
        String sampleId = fmi.toString();

        MLTask task = fmi.getHeadMLTask();
        if (task.taskType == MLTaskType.PREDICTION) {
            PredictionMLTask pmlTask = (PredictionMLTask) task;
            if (pmlTask.predictionType == PredictionType.BINARY_CLASSIFICATION) {
                if (fmi.parseModelFile("iperf.json", ClassificationModelIntrinsicPerf.class).probaAware) {
                    sampleId += "-cut=" + fmi.parseModelFile("user_meta.json", ModelUserMeta.class).activeClassifierThreshold;
                }
            }
        }

        sampleId += DigestUtils.md5Hex(JSON.json(sampling.selection)) + sampling._refreshTrigger;
        return sampleId;
    }

    /**
     * Builds the id the same way as the overload above, here from exploration sample settings;
     * this is the overload the sample-building path calls.
     */
    public static String getSampleId(FullModelId fmi, SerializedShakerScript.ShakerExplorationSampleSettings sampling) throws IOException {
        logger.info("Compute sample id for " + fmi.toString() + " SAMPLING=  " + JSON.log(sampling));
        String sampleId = fmi.toString();

        MLTask task = fmi.getHeadMLTask();
        if (task.taskType == MLTaskType.PREDICTION) {
            PredictionMLTask pmlTask = (PredictionMLTask) task;
            if (pmlTask.predictionType == PredictionType.BINARY_CLASSIFICATION) {
                if (fmi.parseModelFile("iperf.json", ClassificationModelIntrinsicPerf.class).probaAware) {
                    sampleId += "-cut=" + fmi.parseModelFile("user_meta.json", ModelUserMeta.class).activeClassifierThreshold;
                }
            }
        }

        sampleId += DigestUtils.md5Hex(JSON.json(sampling.selection)) + sampling._refreshTrigger;
        return sampleId;
    }

    /**
     * Takes the exploration sampling and the sorting from the script and uses the default derived
     * columns for the model's task.
     */
    public synchronized TableWithReport getUncachedFiltered_NT(FullModelId fmi, SerializedShakerScript script, FilterRequest filters) throws Exception {
        return getUncachedFiltered_NT(fmi, script.explorationSampling, filters, getDefaultDerivedColumnsComputer(fmi), script.sorting);
    }

    /**
     * Uses the default derived columns for the model's task and applies no filter or sort.
     */
    public synchronized TableWithReport getUncachedUnfiltered_NOTRANSACTION(
            FullModelId fmi,
            ShakerExplorationSampleSettings sampling) throws Exception {
        return getUncachedUnfiltered_NOTRANSACTION(fmi, sampling, getDefaultDerivedColumnsComputer(fmi));
    }

    /**
     * Filters and sorts are applied in place on the freshly built table, and that same
     * TableWithReport is returned.
     */
    public synchronized TableWithReport getUncachedFiltered_NT(
            FullModelId fmi,
            ShakerExplorationSampleSettings explorationSampling,
            FilterRequest filters,
            DerivedColumnsComputer derivedColumnsComputer,
            List<TableSorting> sorting) throws Exception {

        TableWithReport twr = getUncachedUnfiltered_NOTRANSACTION(fmi, explorationSampling, derivedColumnsComputer);
        modelDataUtilsService.applyFiltersAndSorts(twr, filters, sorting);

        return twr;
    }

    public synchronized TableWithReport getUncachedUnfiltered_NOTRANSACTION(
            FullModelId fmi,
            ShakerExplorationSampleSettings sampling,
            DerivedColumnsComputer derivedPredictedColumnsComputer) throws Exception {
        // The progress state counts 5 steps; each updateState call below marks one of them as
        // done.
        try (AutocloseableFutureProgressState state = pushAutoCloseableState("Computing", 5, StateUnit.NONE)) {

            String sampleId = getSampleId(fmi, sampling);
            logger.info("PredictedData disk sample id is " + sampleId);

            MLTask task = fmi.getHeadMLTask();
            SplitDesc splitDesc = fmi.getSplitDesc();

            long before = System.currentTimeMillis();
            TableWithReport ret = new TableWithReport();

            WarningsContext warningsContext = new WarningsContext();

            // A null result means no sample is on disk under this id, which is the cache miss
            // branch below.
            SampleMeta sampleToRead = SampleBuilder.getPredictedDataSampleMeta(fmi, sampleId);
            updateState(1.0);

            if (sampleToRead != null) {
                logger.info("Disk sample cache hit");
            } else {
                logger.info("Disk sample cache miss");

                // Runs before building, so samples stored under outdated ids for this model (old
                // threshold, selection or trigger) are removed rather than kept next to the new
                // one.
                SampleBuilder.clearPredictedDataSamples(fmi);

                try (FutureProgress.AutocloseableFutureProgressState buildingState = pushAutoCloseableState("Building sample")) {
                    // Only clustering and prediction tasks build a sample here. Timeseries
                    // forecasting uses its own builder, which does not take the split description.
                    switch(task.taskType) {
                        case CLUSTERING:
                            SampleBuilder.buildPredictedSampleForClustering(fmi, sampleId, splitDesc);
                            break;
                        case PREDICTION:
                            if(task instanceof TimeseriesForecastingMLTask) {
                                SampleBuilder.buildPredictedSampleForTimeseriesForecast(fmi, sampleId);
                            } else {
                                SampleBuilder.buildPredictedSampleForPrediction(fmi, sampleId, splitDesc);
                            }
                            break;
                    }
                }

                // Looks the sample up again after building, so usedSample and the read below refer
                // to what was just written.
                sampleToRead = SampleBuilder.getPredictedDataSampleMeta(fmi, sampleId);
            }

            // Checked only when assertions are enabled; otherwise a null here fails at
            // sampleToRead.id below.
            assert sampleToRead != null;
            updateState(2.0);

            logger.info("Opening sample " + sampleId );
            ret.usedSample = sampleToRead;
            try (AutocloseableFutureProgressState readingState = pushAutoCloseableState("Reading sample")) {
                ret.table = SampleBuilder.readPredictedSample(fmi, sampleToRead.id);
                // Derived columns are added before the row and column counts are taken, so
                // initialRows and initialCols include them.
                derivedPredictedColumnsComputer.compute(ret.table);
                ret.initialRows = ret.table.nrows();
                ret.initialCols = ret.table.ncols();
                logger.info("Reading sample done, read " + ret.table.nrows() + " rows");
            }
            updateState(3.0);


            // Compacts only after the derived columns have been written and the ephemeral ones
            // deleted.
            ret.table.compact();
            updateState(4.0);

            logger.info("Serialized warnings " + warningsContext + " -> " + JSON.log(warningsContext.getOutput()));
            ret.warnings = warningsContext.getOutput();

            try (AutocloseableFutureProgressState inferringState = pushAutoCloseableState("Detecting types")) {
                // The inference cache key combines the model id and the sampling JSON, so a
                // different sampling of the same model is inferred under its own key.
                String infererCacheKey = fmi.toString() + JSON.json(sampling);
                inferer.processFullAuto(infererCacheKey, ret.table);
            }
            updateState(5.0);

            long inferDone = System.currentTimeMillis();

            // Elapsed time covers the sample lookup or build, the read, the derived columns and
            // type inference.
            logger.info("PredictedDataService done time =  " + (inferDone - before));

            return ret;
        }
    }

    /**
     * Rebuilds or rereads the unfiltered table with the default derived columns, then delegates
     * the analysis of the given column to the utils service.
     */
    public ColumnDetailedAnalysis getDetailedColumnAnalysis(
            FullModelId fmi,
            SerializedShakerScript ss,
            String column,
            int alphanumMaxResults) throws Exception {

        MemTable table = getUncachedUnfiltered_NOTRANSACTION(fmi, ss.explorationSampling).table;

        return modelDataUtilsService.getDetailedColumnAnalysis(table, ss, column, alphanumMaxResults);
    }

    /**
     * Returns null both when the model has no overrides and when loading them fails. The binary
     * computer reads null as overrides being off, so a load failure only logs a warning and
     * scoring goes on without overrides.
     */
    private static RowFormulaOutcomeComputer initOutcomeComputer(
            FullModelId fmi,
            ColumnFactory columnFactory) {
        try {
            MLOverridesParams overridesParams = fmi.getOverridesParams();
            if (!overridesParams.hasOverrides()) {
                return null;
            }
            RowFormulaOutcomeComputer outcomeComputer =
                    new RowFormulaOutcomeComputer(overridesParams, columnFactory);
            outcomeComputer.init();
            return outcomeComputer;
        } catch (IOException e) {
            // Nothing much to do, cannot recover from this exception.
            logger.warn("Could not load overrides, ignoring them", e);
            return null;
        }
    }

    /**
     * Clustering and binary or multiclass prediction get dedicated computers. Any other prediction
     * type, and any other task type, gets the no-op computer, which leaves the table as read.
     */
    public static DerivedColumnsComputer getDefaultDerivedColumnsComputer(FullModelId fmi) throws IOException {
        MLTask mlTask = fmi.getHeadMLTask();

        switch (mlTask.taskType) {

            case CLUSTERING:
                return new ClusteringDerivedColumnsComputer(fmi);

            case PREDICTION:
                PredictionMLTask pmlTask = (PredictionMLTask) mlTask;
                switch (pmlTask.predictionType) {
                    case BINARY_CLASSIFICATION:
                        return new PredictionBinaryClassificationDerivedColumnsComputer(fmi);
                    case MULTICLASS:
                        return new PredictionMulticlassDerivedColumnsComputer(fmi);
                    default:
                        return new NoopDerivedColumnsComputer();
                }

            default:
                return new NoopDerivedColumnsComputer();
        }
    }


    /**
     * Implementations resolve their columns in initializeComputeColumns before any per-row compute
     * call, since the row methods use the resolved Column fields.
     */
    public static interface DerivedColumnsComputer {
        void compute(Row row, ColumnFactory columnFactory) throws IOException;
        void compute(MemTable table) throws IOException;

        void initializeComputeColumns(ColumnFactory columnFactory) throws IOException;

        /*
         * Cleans ephemeral compute columns.
         *
         * Ephemeral columns are columns that are used by this class for their internal
         * processing, but that are not offered for actual display to the users and
         * must not be exported.
          */
        void cleanEphemeralComputeColumns(ColumnFactory columnFactory) throws IOException;
    }

    /**
     * The table-wide compute passes the MemTable as the ColumnFactory. Every row is processed
     * between a single column setup and a single ephemeral cleanup. Both hooks are no-ops unless
     * overridden.
     */
    public static abstract class BaseDerivedColumnsComputer implements DerivedColumnsComputer {
        @Override
        public void compute(MemTable table) throws IOException {
            initializeComputeColumns(table);
            for (MemRow row : table.rows) {
                compute(row, table);
            }
            cleanEphemeralComputeColumns(table);
        }

        @Override
        public void initializeComputeColumns(ColumnFactory columnFactory) throws IOException {
        }

        @Override
        public void cleanEphemeralComputeColumns(ColumnFactory columnFactory) throws IOException {
        }
    }


    /**
     * Replaces the internal cluster key in cluster_labels with the cluster's user-facing name from
     * user_meta.json and fills cluster_id. Example: "cluster_3" with name N gives label N and id
     * "3", while "cluster_outliers" gives id "-1".
     */
    public static class ClusteringDerivedColumnsComputer extends BaseDerivedColumnsComputer {
        private final ClusteringMLTask mlTask;
        private ModelUserMeta mum;
        private Column cluster_labels;
        private Column cluster_id;

        public ClusteringDerivedColumnsComputer(FullModelId fmi) throws IOException {
            mlTask = (ClusteringMLTask) fmi.getHeadMLTask();
            mum = fmi.parseModelFile("user_meta.json", ModelUserMeta.class);
        }

        @Override
        public void initializeComputeColumns(ColumnFactory columnFactory) throws IOException {
            cluster_labels = columnFactory.column("cluster_labels");
            cluster_id = columnFactory.column("cluster_id");
        }

        @Override
        public void compute(Row row, ColumnFactory columnFactory) throws IOException {
            // With isolation forest enabled, rows are left exactly as read.
            if (mlTask.modeling.isolation_forest.enabled) {
                return;
            }
            String cl = row.get(cluster_labels);
            if (!StringUtils.isBlank(cl)) {
                ClusterMeta meta = mum.clusterMetas.get(cl);
                // A key missing from clusterMetas leaves both the label and cluster_id untouched.
                if (meta == null) return;
                row.put(cluster_labels, meta.name);
                if (cl.equals("cluster_outliers")) {
                    row.put(cluster_id, "-1");
                } else if (cl.startsWith("cluster_")) {
                    // replace removes every occurrence of the prefix, so "cluster_12" becomes
                    // "12".
                    row.put(cluster_id, cl.replace("cluster_", ""));
                }
            }
        }
    }


    /**
     * Recomputes the prediction from the positive-class probability and the active threshold, then
     * applies formula overrides. It sets prediction_correct and the cost-matrix gain from the
     * final predicted class.
     */
    public static class PredictionBinaryClassificationDerivedColumnsComputer extends BaseDerivedColumnsComputer {

        private FullModelId fmi;
        private ClassicalPredictionMLTask mlTask;
        /**
         * When false, mum and the class values are never loaded, and compute leaves every row
         * unchanged.
         */
        private boolean probaAware;

        private String positiveValue;
        private String negativeValue;
        private ModelUserMeta mum;

        // Override support
        private RowFormulaOutcomeComputer overridesOutcomeComputer;

        private Column positiveProbaCol;
        private Column negativeProbaCol;
        private Column targetCol;
        private Column predictionCol;
        private Column correctCol;
        private Column cmgCol;
        private Column overrideCol;
        private Column uncertaintyCol;

        private boolean withOverrides;

         /**
          * Class values are the source labels mapped to 1 (positive) and 0 (negative). They come
          * from the task's preprocessing for analysis models and from resolved preprocessing for
          * saved models. Any other model type is rejected.
          */
         public PredictionBinaryClassificationDerivedColumnsComputer(FullModelId fmi) throws IOException {
             this.fmi = fmi;
             mlTask = (ClassicalPredictionMLTask) fmi.getHeadMLTask();
             probaAware = fmi.parseModelFile("iperf.json", ClassificationModelIntrinsicPerf.class).probaAware;
             if (probaAware) {
                 mum = fmi.parseModelFile("user_meta.json", ModelUserMeta.class);
                 if (FullModelId.Type.ANALYSIS.equals(fmi.getType())) {
                     PredictionPreprocessingParams predictionPreprocessingParams = mlTask.getPreprocessingParams();
                     positiveValue = predictionPreprocessingParams.getSourceValueForMapped(1);
                     negativeValue = predictionPreprocessingParams.getSourceValueForMapped(0);
                 } else if (FullModelId.Type.SAVED.equals(fmi.getType())) {
                     ResolvedClassicalPredictionPreprocessingParams resolvedPredictionPreprocessingParams =
                             fmi.getResolvedClassicalPredictionPreprocessingParams();
                     positiveValue = resolvedPredictionPreprocessingParams.getSourceValueForMapped(1);
                     negativeValue = resolvedPredictionPreprocessingParams.getSourceValueForMapped(0);
                 } else {
                     throw new IllegalArgumentException("Invalid FMI type: " + fmi.getType().name());
                 }
             }
         }


        @Override
        public void initializeComputeColumns(ColumnFactory columnFactory) throws IOException {
            // Overrides are loaded at each initialization, with the table as column factory, so
            // formulas resolve against this table's columns.
            overridesOutcomeComputer = initOutcomeComputer(fmi, columnFactory);

            // Probability columns are named "proba_" plus the class value, for example "proba_yes"
            // for a positive value "yes".
            String positiveProbaColName = "proba_" + positiveValue;
            String negativeProbaColName = "proba_" + negativeValue;
            positiveProbaCol = columnFactory.column(positiveProbaColName);
            negativeProbaCol = columnFactory.column(negativeProbaColName);
            targetCol = columnFactory.column(mlTask.targetVariable);
            predictionCol = columnFactory.column("prediction");
            correctCol = columnFactory.column("prediction_correct");
            cmgCol = columnFactory.column("costmatrix_gain");
            overrideCol = null;
            uncertaintyCol = null;
            // The override and uncertainty columns exist only when an override computer was built;
            // otherwise they stay null.
            withOverrides = overridesOutcomeComputer != null;
            if (withOverrides) {
                overrideCol = columnFactory.column("override");
                uncertaintyCol = columnFactory.column("prediction_uncertainty");
            }
        }

        /**
         * prediction_uncertainty is needed only while override formulas are evaluated, so it is
         * deleted from the table once every row is done.
         */
        @Override
        public void cleanEphemeralComputeColumns(ColumnFactory columnFactory) throws IOException {
            if (withOverrides) {
                columnFactory.deleteColumn(uncertaintyCol.getName());
            }
        }

        @Override
        public void compute(Row row, ColumnFactory columnFactory) {
            if (!probaAware) {
                return;
            }
             // A missing or non-numeric probability reads as NaN, and the row is left untouched.
             double rawProba = row.getAsDoubleOrNaN(positiveProbaCol);
             if (Double.isNaN(rawProba)) {
                 return;
             }
             // The comparison is strict, so a probability equal to the threshold, for example 0.5
             // against 0.5, predicts the negative class.
             boolean predictedPositive = rawProba > mum.activeClassifierThreshold;

             row.put(predictionCol, predictedPositive ? positiveValue : negativeValue);

             if (withOverrides) {
                 // Uncertainty is 1 - max(p, 1 - p): p = 0.8 gives 0.2 and p = 0.5 gives 0.5. It
                 // is written so formulas can use it, then deleted from the row right after
                 // evaluation.
                 row.put(uncertaintyCol, 1.0 - Math.max(rawProba, 1.0 - rawProba));
                 OutcomeCandidate<Row> newCandidate = overridesOutcomeComputer.getOutcomeCandidate(row);
                 row.delete(uncertaintyCol);

                 if (newCandidate != null) {
                     // Probabilities are ordered negative then positive, to match the classes
                     // array below.
                     double[] probas = {row.getAsDoubleOrNaN(negativeProbaCol), row.getAsDoubleOrNaN(positiveProbaCol)};
                     ClassificationResult rawResult = new ClassificationResult(row.get(predictionCol), probas, null);

                     MLOverridesParamsBase.MLOverride.Outcome newOutcome = newCandidate.outcome;
                     String[] classes = {negativeValue, positiveValue};
                     RawResult r = new RawResult(rawResult, classes);
                     // A declined outcome clears the prediction and both probabilities, records
                     // the override, and returns before prediction_correct and costmatrix_gain are
                     // written for this row.
                     if (newOutcome.type == DECLINED) {
                         OverrideInfo overrideInfo = OverrideInfo.declined(newCandidate.overrideName, r);
                         row.put(predictionCol, null);
                         row.put(positiveProbaCol, null);
                         row.put(negativeProbaCol, null);
                         row.put(overrideCol, overrideInfo.toJson());
                         return;
                     }

                     // The second argument is true when the override's category differs from the
                     // threshold-based prediction.
                     OverrideInfo overrideInfo = new OverrideInfo(
                             newCandidate.overrideName,
                             !Objects.equals(newOutcome.category, rawResult.getPrediction()),
                             r);

                     row.put(overrideCol, overrideInfo.toJson());

                     row.put(predictionCol, newOutcome.category);
                     // A forced category sets probabilities to 1 and 0, and predictedPositive
                     // follows it so correctness and gain use the overridden class. Any category
                     // other than the positive value counts as negative.
                     if (positiveValue.equals(newOutcome.category)) {
                         row.put(positiveProbaCol, 1.0);
                         row.put(negativeProbaCol, 0.0);
                         predictedPositive = true;
                     } else {
                         row.put(positiveProbaCol, 0.0);
                         row.put(negativeProbaCol, 1.0);
                         predictedPositive = false;
                     }
                 } else {
                     // No override matched, and the row still records that fact in the override
                     // column.
                     row.put(overrideCol, OverrideInfo.noMatch().toJson());
                 }
             }

             // A blank or missing target counts as incorrect.
             boolean correct = false;
             String targetVal = row.get(targetCol);
             if (!StringUtils.isBlank(targetVal)) {
                 correct = targetVal.equals(predictedPositive ? positiveValue : negativeValue);
             }

             row.put(correctCol, correct);

             // Exactly one of the four cases applies. For example, a positive prediction with a
             // negative target takes fpGain.
             double cmg = 0.0;
             if (predictedPositive && correct) cmg = mlTask.modeling.metrics.costMatrixWeights.tpGain;
             if (predictedPositive && !correct) cmg = mlTask.modeling.metrics.costMatrixWeights.fpGain;
             if (!predictedPositive && correct) cmg = mlTask.modeling.metrics.costMatrixWeights.tnGain;
             if (!predictedPositive && !correct) cmg = mlTask.modeling.metrics.costMatrixWeights.fnGain;
             row.put(cmgCol, cmg);
        }
    }

    /**
     * Maps the target and the prediction through the target forward map to integer class ids and
     * marks whether they agree.
     */
    public static class PredictionMulticlassDerivedColumnsComputer extends BaseDerivedColumnsComputer {
        private final SingleTargetPredictionMLTask predictionMLTask;

        private Map<String, Integer> forwardMap;

        private Column targetCol;
        private Column predictionCol;
        private Column actualIdCol;
        private Column predictedIdCol;
        private Column correctCol;

        public PredictionMulticlassDerivedColumnsComputer(FullModelId fmi) throws IOException {
            predictionMLTask = (SingleTargetPredictionMLTask) fmi.getHeadMLTask();

            if (FullModelId.Type.ANALYSIS.equals(fmi.getType())) {
                PredictionPreprocessingParams predictionPreprocessingParams =
                        predictionMLTask.getPreprocessingParams();
                forwardMap = predictionPreprocessingParams.getTargetForwardMap();
            } else if (FullModelId.Type.SAVED.equals(fmi.getType())) {
                ResolvedClassicalPredictionPreprocessingParams resolvedPredictionPreprocessingParams =
                        fmi.getResolvedClassicalPredictionPreprocessingParams();
                forwardMap = resolvedPredictionPreprocessingParams.getTargetForwardMap();
            } else {
                throw new IllegalArgumentException("Invalid FMI type: " + fmi.getType().name());
            }
        }

        @Override
        public void initializeComputeColumns(ColumnFactory columnFactory) throws IOException {
            targetCol = columnFactory.column(predictionMLTask.targetVariable);
            predictionCol = columnFactory.column("prediction");
            actualIdCol = columnFactory.column("actual_class_id");
            predictedIdCol = columnFactory.column("predicted_class_id");
            correctCol = columnFactory.column("prediction_correct");
        }

        @Override
        public void compute(Row row, ColumnFactory columnFactory) {
            String actualVal = row.get(targetCol);
            String predictedVal = row.get(predictionCol);

            // Values absent from the forward map, including null, leave the matching id column
            // unset.
            Integer actualIdVal = forwardMap.get(actualVal);
            if (actualIdVal != null) {
                row.put(actualIdCol, actualIdVal.intValue());
            }

            Integer predictedIdVal = forwardMap.get(predictedVal);
            if (predictedIdVal != null) {
                row.put(predictedIdCol, predictedIdVal.intValue());
            }

            // When the target has no id, the row counts as correct only if the prediction has none
            // either. A known target with an unknown prediction is incorrect, since equals(null)
            // is false.
            if (actualIdVal == null) {
                row.put(correctCol, predictedIdVal == null);
            } else {
                row.put(correctCol, actualIdVal.equals(predictedIdVal));
            }
        }

        @Override
        public void compute(MemTable table) throws IOException {
            // fold_id is moved to the end only after the derived columns have been added, so it
            // follows them.
            super.compute(table);
            if (table.hasNonDeletedColumn("fold_id")) {
                table.moveAtEnd("fold_id");
            }
        }
    }

    /**
     * Inherits the empty setup and cleanup, so running it over a table changes nothing.
     */
    public static class NoopDerivedColumnsComputer extends BaseDerivedColumnsComputer {
        @Override
        public void compute(Row row, ColumnFactory columnFactory) throws IOException {
        }
    }


    /**
     * Shared by all callers of this service instance; it is only used inside the synchronized
     * build method.
     */
    TypeInferrer2 inferer = new TypeInferrer2();

    private static final DKULogger logger = DKULogger.getLogger("dku.prediction");
}
