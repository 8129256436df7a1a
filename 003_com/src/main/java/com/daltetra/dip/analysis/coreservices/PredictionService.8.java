package com.daltetra.dip.analysis.coreservices;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.SavedModelCodes;
import com.daltetra.dip.analysis.ml.prediction.PredictionPostComputationHandler;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.ResultsReaderBase;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.prediction.EnsembleParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedDeepHubPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedTimeseriesForecastingCoreParams;
import com.daltetra.dip.analysis.model.prediction.TimeOrderingParams;
import com.daltetra.dip.analysis.model.prediction.TimeseriesPredictionPermutationImportance;
import com.daltetra.dip.analysis.model.prediction.WeightParams;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.ImageFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TextFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.VectorFeaturePreprocessingParams;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service for prediction ML tasks. It checks whether models can be ensembled, checks read
 * access to the datasets used by a task's split, and starts post-training computations as futures.
 */
@Service
public class PredictionService {
    @Autowired private AnalysisCRUDService crudService;
    @Autowired private FutureService futureService;
    @Autowired private ProjectsService projectsService;

    /**
     * Results of a check to determine if sessions are ensemble-able.
     */
    public static class EnsembleCheck {
        /** Ensembling methods available, if any */
        public List<EnsembleMethodDescription> availableMethods;

        /** If not blank, contains the reason why a set of session cannot be ensembled */
        public String cannotEnsembleReason;

        public static class EnsembleMethodDescription {
            public EnsembleParams.EnsembleMethod method;
            public String name;
            public String description;

            public EnsembleMethodDescription(EnsembleParams.EnsembleMethod method) {
                this.method = method;
                this.name = method.methodName;
                this.description = method.description;
            }
        }

        /** @return If the sessions can be ensembled */
        public boolean canEnsemble() {
            // A null, empty or whitespace-only reason means the models can be ensembled.
            return StringUtils.isBlank(cannotEnsembleReason);
        }

        /** @return If the sessions can be ensembled with a given method */
        public boolean okForMethod(EnsembleParams.EnsembleMethod method) {
            // availableMethods must not be null here. Both places that build an EnsembleCheck set
            // it to a list.
            for (EnsembleMethodDescription emd: availableMethods) {
                if (emd.method == method) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Assumes that we can't ensemble, creates the proper structure to return it to the frontend
     */
    public EnsembleCheck createEmptyEnsembleCheckWithReason(String cannotEnsembleReason) {
        // Returns a check with no methods, so canEnsemble() is false whenever the reason is not
        // blank.
        EnsembleCheck check = new EnsembleCheck();
        check.availableMethods = new ArrayList<>();
        check.cannotEnsembleReason = cannotEnsembleReason;
        return check;
    }

    /**
     * Checks that a set of models is ensemble-able.
     */
    public EnsembleCheck checkEnsemblability(List<FullModelId> fmis) throws Exception {
        // These three lists are filled in the same order as fmis, so one index refers to the same
        // model in every list.
        List<ResolvedClassicalPredictionPreprocessingParams> rppps = new ArrayList<>();
        List<PreTrainPredictionModelingParams> rpmps = new ArrayList<>();
        List<ResolvedClassicalPredictionCoreParams> rpcps = new ArrayList<>();
        for (FullModelId fmi: fmis) {
            // Each model is rejected at once if it uses managed folder data, is time series
            // forecasting, is deephub, or uses the Keras backend.
            ResolvedCoreParams rcp = fmi.getResolvedCoreParams();

            if (rcp instanceof ResolvedClassicalPredictionCoreParams && StringUtils.isNotBlank(((ResolvedClassicalPredictionCoreParams) rcp).managedFolderSmartId)) {
                return createEmptyEnsembleCheckWithReason("you cannot ensemble models using data from a managed folder (e.g. images)");
            }
            if (rcp instanceof ResolvedTimeseriesForecastingCoreParams) {
                return createEmptyEnsembleCheckWithReason("you cannot ensemble time series forecasting models");
            }
            if (rcp instanceof ResolvedDeepHubPredictionCoreParams) {
                return createEmptyEnsembleCheckWithReason("you cannot ensemble deephub prediction models");
            }
            if (rcp.backendType.equals(MLTask.BackendType.KERAS)) {
                return createEmptyEnsembleCheckWithReason("you cannot ensemble deep learning models");
            }

            // Each rejected params type has already returned above, so the cast below relies on
            // the remaining core params being classical.
            assert rcp instanceof ResolvedClassicalPredictionCoreParams;
            rpcps.add((ResolvedClassicalPredictionCoreParams) rcp);
            // Parse failures on either params file propagate to the caller.
            rppps.add(fmi.parsePreprocessingFile("rpreprocessing_params.json", ResolvedClassicalPredictionPreprocessingParams.class));
            rpmps.add(fmi.parseModelFile("rmodeling_params.json", PreTrainPredictionModelingParams.class));
        }

        return checkEnsemblability(fmis, rppps, rpmps, rpcps);
    }

    /**
     * Applies the cross-model rules: same split, no KFold, no partitions, no overrides, supported
     * and consistent per-feature handling, and matching weight and time params without
     * uncertainty.
     */
    private static EnsembleCheck checkEnsemblability(
            List<FullModelId> modelIds,
            List<ResolvedClassicalPredictionPreprocessingParams> rppps,
            List<PreTrainPredictionModelingParams> rpmps,
            List<ResolvedClassicalPredictionCoreParams> rpcps
    ) throws Exception {
        EnsembleCheck check = new EnsembleCheck();
        check.availableMethods = new ArrayList<>();

        // check sessions were trained on the same train test split / same scripts
        String splitInstanceId = null;
        // A failed rule records its reason and the loop continues, so a later failing rule
        // overwrites an earlier one. Only the last reason found is reported. Rules that return at
        // once (plugin handling, KEEP_NAN_OR_DROP, unsupported feature types) skip every check
        // after them.
        for (FullModelId fmi: modelIds) {
            String splitRefPath = fmi.getSessionFile("split_ref.json").getAbsolutePath();
            SplitDesc.SplitRef split_ref = JSON.parseFile(splitRefPath, SplitDesc.SplitRef.class);
            String sref = split_ref.splitInstanceId;
            // The first model's split instance id is the reference. If that id is null, the
            // reference stays unset and the next model's id becomes the reference.
            if (splitInstanceId == null) {
                splitInstanceId = sref;
            } else if (!splitInstanceId.equals(sref)) {
                check.cannotEnsembleReason = "you cannot ensemble models trained with different scripts or train/test splits";
            }

            SplitDesc splitDesc = ResultsReaderBase.readSplitDesc(fmi);
            if (splitDesc.params.kfold) {
                check.cannotEnsembleReason = "ensembling models trained with KFold cross test is not supported";
            }

            if (fmi.isPartitionedBaseModel() || fmi.isModelPartition()) {
                check.cannotEnsembleReason = "ensembling partitioned models is not supported";
            }

            // Overrides count only when the overrides file exists and actually declares overrides.
            if (fmi.getOverridesFile().isFile() && fmi.getOverridesParams().hasOverrides()) {
                check.cannotEnsembleReason = "ensembling models with overrides is not supported";
            }
        } // for each session being ensembled

        // The prediction type is taken from the first model's head ML task alone, and the other
        // models are not checked against it. Callers must pass at least one model, because get(0)
        // throws on an empty list.
        PredictionMLTask task = (PredictionMLTask) modelIds.get(0).getHeadMLTask();

        // check that the models behave the same way when dropping missing data
        Map<String, Boolean> dropMissing = new HashMap<>();
        Map<String, FeaturePreprocessingParams.FeatureType> typeMap = new HashMap<>();
        for (ResolvedPredictionPreprocessingParams rppp: rppps) {
            for (Map.Entry<String, FeaturePreprocessingParams> e: rppp.per_feature.entrySet()) {
                FeaturePreprocessingParams par = e.getValue();
                boolean drop;
                // With raw categorical data, categorical features count as never dropping rows,
                // whatever their missing_handling is.
                if (rppp.useRawCategoricalData && (par instanceof CatFeaturePreprocessingParams)) {
                    drop = false;
                } else {
                    if (par instanceof NumFeaturePreprocessingParams) {
                        drop = ((NumFeaturePreprocessingParams) par).missing_handling
                                == NumFeaturePreprocessingParams.MissingHandlingMethod.DROP_ROW;
                        // KEEP_NAN_OR_DROP and plugin handling end the check at once, before any
                        // cross-model comparison.
                        if (((NumFeaturePreprocessingParams) par).missing_handling
                                == NumFeaturePreprocessingParams.MissingHandlingMethod.KEEP_NAN_OR_DROP) {
                            check.cannotEnsembleReason = ("ensembling models that handle a numerical feature with \"Keep empty | Drop rows for incompatible algorithms\" is not supported");
                            return check;
                        }
                        if (((NumFeaturePreprocessingParams) par).numerical_handling == NumFeaturePreprocessingParams.NumericalHandlingMethod.PLUGIN) {
                            check.cannotEnsembleReason = ("ensembling models that handle a numerical feature with a plugin preprocessing is not supported");
                            return check;
                        }
                    } else if (par instanceof CatFeaturePreprocessingParams) {
                        drop = ((CatFeaturePreprocessingParams) par).missing_handling
                                == CatFeaturePreprocessingParams.MissingHandlingMethod.DROP_ROW;
                        if (((CatFeaturePreprocessingParams) par).category_handling == CatFeaturePreprocessingParams.CategoryHandlingMethod.PLUGIN) {
                            check.cannotEnsembleReason = ("ensembling models that handle a categorical feature with a plugin preprocessing is not supported");
                            return check;
                        }
                    } else if (par instanceof TextFeaturePreprocessingParams) {
                        // Text features are treated as never dropping rows.
                        drop = false;
                    } else {
                        String unsupportedFeature;
                        if (par instanceof VectorFeaturePreprocessingParams) {
                            unsupportedFeature = "a vector feature";
                        } else if (par instanceof ImageFeaturePreprocessingParams) {
                            unsupportedFeature = "an image feature";
                        } else {
                            unsupportedFeature = "a feature of an unrecognized type";
                        }
                        check.cannotEnsembleReason = "you cannot ensemble models using " + unsupportedFeature;
                        return check;
                    }
                }
                // The first model that lists a feature sets the expected drop behaviour and type
                // for that feature name. Later models must match it. A feature missing from some
                // models is compared only among the models that have it.
                if (!dropMissing.containsKey(e.getKey())) {
                    dropMissing.put(e.getKey(), Boolean.valueOf(drop));
                } else {
                    if (dropMissing.get(e.getKey()).booleanValue() != drop) {
                        check.cannotEnsembleReason = "you cannot ensemble models which handle the same feature by dropping and not dropping corresponding rows";
                    }
                }
                FeaturePreprocessingParams.FeatureType type = e.getValue().type;
                if (!typeMap.containsKey(e.getKey())) {
                    typeMap.put(e.getKey(), type);
                } else {
                    if (!typeMap.get(e.getKey()).equals(type)) {
                        check.cannotEnsembleReason = "you cannot ensemble models which treat the same feature as a different type (numeric, categorical, text)";
                    }
                }
            }
        }

        // check that the sample weights, time ordering and uncertainty params are compatible
        WeightParams wp = null;
        TimeOrderingParams time = null;
        for (ResolvedClassicalPredictionCoreParams rpcp: rpcps) {
            // The first model's weight and time params are the reference for the rest.
            if (wp == null) {
                wp = rpcp.weight;
            } else {
                // Weights are compared only by weightMethod and sampleWeightVariable. Time
                // ordering is compared with Objects.equals, which is null-safe on both sides.
                if (wp.weightMethod != rpcp.weight.weightMethod ||
                        !StringUtils.equals(wp.sampleWeightVariable, rpcp.weight.sampleWeightVariable)) {
                    check.cannotEnsembleReason = "you cannot ensemble models which have different sample weights parameters";
                }
            }

            if (time == null) {
                time = rpcp.time;
            } else {
                if (!Objects.equals(time, rpcp.time)) {
                    check.cannotEnsembleReason = "you cannot ensemble models which have different time ordering parameters";
                }
            }

            if (rpcp.uncertainty.isPredictionIntervalEnabled()) {
                check.cannotEnsembleReason = "ensembling models with uncertainty is not supported";
            }
        }

        // Methods are listed only when no reason was recorded. Otherwise availableMethods stays
        // empty, and okForMethod returns false for every method.
        if (check.canEnsemble()) {
            check.availableMethods = generateMethodDescriptions(task.predictionType, rpmps);
        }

        return check;
    }

    private static List<EnsembleCheck.EnsembleMethodDescription> generateMethodDescriptions(PredictionMLTask.PredictionType predictionType, List<PreTrainPredictionModelingParams> rpmps) {
        List<EnsembleCheck.EnsembleMethodDescription> availableMethods = new ArrayList<>();

        // For classification, PROBA_AVERAGE is offered only when every model has probabilities; a
        // single model without them removes it. VOTE and LOGISTIC_MODEL are always offered. Any
        // prediction type other than the three cases below throws.
        switch (predictionType) {
            case REGRESSION:
                availableMethods.add(new EnsembleCheck.EnsembleMethodDescription(EnsembleParams.EnsembleMethod.AVERAGE));
                availableMethods.add(new EnsembleCheck.EnsembleMethodDescription(EnsembleParams.EnsembleMethod.MEDIAN));
                availableMethods.add(new EnsembleCheck.EnsembleMethodDescription(EnsembleParams.EnsembleMethod.LINEAR_MODEL));
                break;
            case BINARY_CLASSIFICATION:
            case MULTICLASS:
                boolean canAverage = true;
                for (PreTrainPredictionModelingParams rpmp: rpmps) {
                    if (!rpmp.hasProbabilities()) {
                        canAverage = false;
                        break;
                    }
                }
                if (canAverage) {
                    availableMethods.add(new EnsembleCheck.EnsembleMethodDescription(EnsembleParams.EnsembleMethod.PROBA_AVERAGE));
                }
                availableMethods.add(new EnsembleCheck.EnsembleMethodDescription(EnsembleParams.EnsembleMethod.VOTE));
                availableMethods.add(new EnsembleCheck.EnsembleMethodDescription(EnsembleParams.EnsembleMethod.LOGISTIC_MODEL));
                break;
            default:
                throw new IllegalArgumentException("Unsupported prediction type: " + predictionType);
        }

        return availableMethods;
    }

    /**
     * This method verifies that the user will have permission to read all datasets that are referenced by the predictor
     */
    public void checkSourceDatasetPermissions(AuthCtx authCtx, AnalysisCoreParams acp, MLTaskLoc loc) throws IOException,
            DKUSecurityException {
        PredictionMLTask task = this.crudService.getPMLTask(loc);
        // A task without split params or without a split policy fails here with a null-pointer
        // error, before any dataset is checked.
        Preconditions.checkNotNull(task.splitParams, "Invalid ML task: no split params");
        Preconditions.checkNotNull(task.splitParams.ttPolicy, "Invalid ML task: no train/test split policy");
        // A null smart name on the split params falls back to the analysis input dataset. Names
        // resolve against the analysis project key. Policies not listed here check no dataset.
        switch (task.splitParams.ttPolicy) {
            case EXPLICIT_FILTERING_SINGLE_DATASET:
                String ref = (task.splitParams.efsdDatasetSmartName == null) ? acp.inputDatasetSmartName
                        : task.splitParams.efsdDatasetSmartName;
                AnyLoc dsLoc = AnyLoc.resolveSmart(loc.analysisProjectKey, ref);
                this.projectsService.checkDatasetReadAccessRegardlessOfContext(authCtx, dsLoc);
                break;
            case EXPLICIT_FILTERING_TWO_DATASETS:
                // The train dataset is checked before the test dataset, so a denied train read
                // throws before the test read is checked.
                String trainRef = (task.splitParams.eftdTrain.datasetSmartName == null) ? acp.inputDatasetSmartName : task.splitParams.eftdTrain.datasetSmartName;
                AnyLoc trainLoc = AnyLoc.resolveSmart(loc.analysisProjectKey, trainRef);
                this.projectsService.checkDatasetReadAccessRegardlessOfContext(authCtx, trainLoc);
                String testRef = (task.splitParams.eftdTest.datasetSmartName == null) ? acp.inputDatasetSmartName : task.splitParams.eftdTest.datasetSmartName;
                AnyLoc testLoc = AnyLoc.resolveSmart(loc.analysisProjectKey, testRef);
                this.projectsService.checkDatasetReadAccessRegardlessOfContext(authCtx, testLoc);
                break;
            case SPLIT_SINGLE_DATASET:
                String refs = (task.splitParams.ssdDatasetSmartName == null) ? acp.inputDatasetSmartName
                        : task.splitParams.ssdDatasetSmartName;
                AnyLoc dsLocs = AnyLoc.resolveSmart(loc.analysisProjectKey, refs);
                this.projectsService.checkDatasetReadAccessRegardlessOfContext(authCtx, dsLocs);
                break;
            default:
                break;
        }
    }

    public static void assertFeaturesInModelPerFeature(ModelLikeId mle,
                                                       List<String> features,
                                                       PredictionPostComputationHandler.PostComputationCommand cmd) throws IOException, CodedException {

        // Throws on the first failing feature. Checks run in order: unknown name, then role, then
        // type. An empty feature list always passes.
        Map<String, FeaturePreprocessingParams> featuresMap = mle.getFeatures();
        Set<String> modelFeatures = featuresMap.keySet();
        for (String feature : features) {
            if (!modelFeatures.contains(feature)) {
                throw new CodedException(SavedModelCodes.ERR_ML_INVALID_POSTTRAIN_CONFIG, "Cannot run posttrain computation on unknown feature '" + feature + "'");
            }
            FeaturePreprocessingParams featurePreprocessingParams = featuresMap.get(feature);
            if (!cmd.containsAuthorizedFeatureRoles(featurePreprocessingParams.role)) {
                throw new CodedException(SavedModelCodes.ERR_ML_INVALID_POSTTRAIN_CONFIG, "Cannot run posttrain computation on feature '" + feature + "' with role '" + featurePreprocessingParams.role + "'");
            }
            if (!cmd.containsAuthorizedFeatureTypes(featurePreprocessingParams.type)) {
                throw new CodedException(SavedModelCodes.ERR_ML_INVALID_POSTTRAIN_CONFIG, "Cannot run posttrain computation on feature '" + feature + "' with type '" + featurePreprocessingParams.type + "'");
            }
        }
    }

    public FutureResponse<?> subpopulationComputationStart(DSSAuthCtx user, FullModelId fmi,
                                                           List<String> features,
                                                           JsonObject computationParams,
                                                           boolean computePerformanceMetrics) throws Exception {
        // A null params object is replaced so that keys can be added. A caller's non-null object
        // is changed in place, gaining features_to_compute and max_modalities.
        if (computationParams == null) {
            computationParams = new JsonObject();
        }
        assertFeaturesInModelPerFeature(fmi, features, PredictionPostComputationHandler.PostComputationCommand.SUBPOPULATION);
        computationParams.add("features_to_compute", JSON.toJsonArray(features));

        Params dipProperties = ApplicationConfigurator.getParams();
        // Falls back to 10 modalities when the property is not set.
        int maxModalities = dipProperties.getIntParam("dku.ml.postTraining.subpopulation.maxModalities", 10);
        computationParams.addProperty("max_modalities", maxModalities);

        // Feature validation runs before the compatibility check, so a bad feature name is
        // reported even on a model that is incompatible.
        PredictionPostComputationHandler.PostComputationCommand.SUBPOPULATION.checkCompatible(fmi);
        PredictionPostComputationHandler.SubpopulationPTCWorkThread thread = new PredictionPostComputationHandler.SubpopulationPTCWorkThread(user, fmi, features, computationParams, computePerformanceMetrics);
        return futureService.runFuture(thread, 0L, thread.getTypeToken());
    }

    public FutureResponse<?> pdpComputationStart(DSSAuthCtx user, ModelLikeId mle, List<String> features,
                                                 JsonObject computationParams) throws Exception {
        if (computationParams == null) {
            computationParams = new JsonObject();
        }
        FullModelId fmi = mle.getUnderlyingModel();
        // Features are validated against the underlying full model, while the work thread receives
        // the model-like id itself.
        assertFeaturesInModelPerFeature(fmi, features, PredictionPostComputationHandler.PostComputationCommand.PDP);
        computationParams.add("features_to_compute", JSON.toJsonArray(features));

        PredictionPostComputationHandler.PostComputationCommand.PDP.checkCompatible(fmi);
        PredictionPostComputationHandler.PartialDependenciesPTCworkThread thread = new PredictionPostComputationHandler.PartialDependenciesPTCworkThread(user, mle, computationParams);
        return futureService.runFuture(thread, 0L, thread.getTypeToken());
    }

    public FutureResponse<PredictionResultsReader.LearningCurveResults<?>> learningCurvesComputationStart(DSSAuthCtx user, ModelLikeId mle, JsonObject computationParams) throws Exception {
        // computationParams is passed through unchanged, even when it is null, and no
        // compatibility check runs first.
        PredictionPostComputationHandler.LearningCurvePTCWorkThread thread = new PredictionPostComputationHandler.LearningCurvePTCWorkThread(user, mle, computationParams);
        return futureService.runFuture(thread, 0L, thread.getTypeToken());
    }

    public FutureResponse<?> globalExplanationsComputationStart(DSSAuthCtx user, ModelLikeId mle,
                                                                JsonObject computationParams) throws Exception {
        if (computationParams == null) {
            computationParams = new JsonObject();
        }
        // Compatibility is checked on the underlying full model before the work thread is started.
        PredictionPostComputationHandler.PostComputationCommand.GLOBAL_EXPLANATIONS.checkCompatible(mle.getUnderlyingModel());
        PredictionPostComputationHandler.GlobalExplanationsPTCWorkThread thread = new PredictionPostComputationHandler.GlobalExplanationsPTCWorkThread(user, mle, computationParams);
        return futureService.runFuture(thread, 0L, thread.getTypeToken());
    }

    public FutureResponse<?> individualExplanationsComputationStart(DSSAuthCtx user, ModelLikeId mle,
                                                                    JsonObject computationParams) throws Exception {
        if (computationParams == null) {
            computationParams = new JsonObject();
        }
        PredictionPostComputationHandler.PostComputationCommand.INDIVIDUAL_EXPLANATIONS.checkCompatible(mle.getUnderlyingModel());
        PredictionPostComputationHandler.IndividualExplanationsPTCWorkThread thread = new PredictionPostComputationHandler.IndividualExplanationsPTCWorkThread(user, mle, computationParams);
        return futureService.runFuture(thread, 0L, thread.getTypeToken());
    }

    public FutureResponse<TimeseriesPredictionPermutationImportance> permutationImportanceComputationStart(DSSAuthCtx user, ModelLikeId mle, JsonObject computationParams) throws Exception {
        if (computationParams == null) {
            computationParams = new JsonObject();
        }
        PredictionPostComputationHandler.PostComputationCommand.TIMESERIES_PERMUTATION_IMPORTANCE_COMPUTATION.checkCompatible(mle.getUnderlyingModel());
        PredictionPostComputationHandler.TSPermutationImportanceWorkThread thread = new PredictionPostComputationHandler.TSPermutationImportanceWorkThread(user, mle, computationParams);
        return futureService.runFuture(thread, 0L, thread.getTypeToken());
    }

    public FutureResponse<?> retrieveTimeseriesInformationCriteria(DSSAuthCtx user, ModelLikeId mle) throws Exception {
        // This computation takes no params. Only compatibility with the underlying model is
        // checked.
        PredictionPostComputationHandler.PostComputationCommand.INFORMATION_CRITERIA.checkCompatible(mle.getUnderlyingModel());
        PredictionPostComputationHandler.TimeseriesInformationCriteriaWorkThread thread = new PredictionPostComputationHandler.TimeseriesInformationCriteriaWorkThread(user, mle);
        return futureService.runFuture(thread, 0L, thread.getTypeToken());
    }
}
