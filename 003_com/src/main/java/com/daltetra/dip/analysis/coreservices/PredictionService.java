/*
 * Drives the life cycle of prediction ML tasks: it creates a task and runs its first settings
 * guess in a background future, re-runs guessing when a key setting changes, validates settings
 * into a PreTrainStatus before training, and starts train, retrain and queued sessions through
 * work threads handed to FutureService. State shared between requests lives in MLBaseService,
 * keyed by MLTaskLoc: the working thread, the guessing mark and the queue state. Task settings are
 * saved through AnalysisCRUDService inside write transactions. Starting work follows a fixed
 * order: the working guard, the pre-train check, setWorking, the thread's init, then runFuture.
 * The service also checks and builds ensembles, exports classical models to Jupyter notebooks,
 * derives model versions with new overrides and launches post-training computations as futures.
 */
package com.daltetra.dip.analysis.coreservices;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.PartitionedExtractService;
import com.daltetra.dip.analysis.ml.prediction.guess.CausalPredictionGuesser;
import com.daltetra.dip.analysis.ml.prediction.guess.MultiTargetPredictionGuesser;
import com.daltetra.dip.analysis.ml.prediction.guess.MultiTargetRegressionPredictionGuesser;
import com.daltetra.dip.analysis.ml.prediction.guess.PredictionGuessPolicy;
import com.daltetra.dip.analysis.ml.prediction.guess.PredictionGuesser;
import com.daltetra.dip.analysis.ml.prediction.guess.SingleTargetPredictionGuesser;
import com.daltetra.dip.analysis.ml.prediction.guess.TabularPredictionGuesser;
import com.daltetra.dip.analysis.ml.prediction.guess.TimeseriesForecastingGuesser;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.CausalPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.ClassicalPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.TabularPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.TimeseriesForecastingMLTask;
import com.daltetra.dip.analysis.model.prediction.TimestepParams;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.code.CodeEnvPermissionsService;
import com.daltetra.dip.code.DSSInternalCodeEnvsService;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.offload.restoration.OffloadRestorationService;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLSparkParams;
import com.daltetra.dip.analysis.ml.prediction.guess.ClassicalPredictionGuesser;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.MultiTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PartitionedModelParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainStatus;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.code.CodeEnvCodes;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.PythonCodeEnvPackagesUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.google.gson.reflect.TypeToken;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.ml.prediction.MLSchemaComparator;
import com.daltetra.dip.analysis.ml.prediction.TabularPredictionParamsExpander;
import com.daltetra.dip.analysis.model.GuessStatus;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.utils.ExceptionUtils;
import java.util.HashMap;
import com.daltetra.dip.analysis.ml.shared.FeatureGuessUtils;
import com.daltetra.dip.analysis.model.core.BaseCustomEvaluationMetric;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;
import com.daltetra.dip.analysis.model.preprocessing.TabularPredictionPreprocessingParams;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.scoring.models.overrides.MLOverridesParamsBase;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.MultiTargetPredictionParamsExpander;
import com.daltetra.dip.analysis.ml.prediction.PredictionPostComputationHandler;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.prediction.PartitionedModelExtract;
import com.daltetra.dip.analysis.model.prediction.overrides.MLOverridesParams;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import java.io.File;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import static com.daltetra.dip.DSSMetrics.timeCtx;
import com.daltetra.common.server.APIError;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.DSSMetrics.TimeCtx;
import com.daltetra.dip.analysis.coreservices.MLBaseService.MLTaskWorkThread;
import com.daltetra.dip.analysis.coreservices.MLBaseService.QueuedSessionMetadata;
import com.daltetra.dip.analysis.ml.MLTaskHandler;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.shared.AnalysisRetrainWorkSetPreparator;
import com.daltetra.dip.analysis.ml.shared.AnalysisWorkSetPreparator;
import com.daltetra.dip.analysis.ml.shared.EvaluationLabelsHelper;
import com.daltetra.dip.analysis.model.GuessStatus.GuessState;
import com.daltetra.dip.analysis.model.MLTask.MLTaskType;
import com.daltetra.dip.analysis.model.ModelTrainInfo.ModelTrainState;
import com.daltetra.dip.analysis.model.prediction.CausalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.DeepHubPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.MultiTargetRegressionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTaskStatus;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionModelSnippetData;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.distributed.metrics.ContainerUsageMetrics;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureAborter.AutoCloseableAbortHook;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.server.notifications.backend.MLTaskStateChangedEvent;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.ErrorContext.ACNDC;
import com.google.common.collect.Lists;
import java.util.Comparator;
import com.daltetra.dip.analysis.ml.prediction.EnsembleHandler;
import com.daltetra.dip.analysis.ml.shared.WorkSetPreparator;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.BinaryClassificationModelPerf;
import com.daltetra.dip.analysis.model.prediction.EnsembleParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedSingleTargetPredictionPreprocessingParams;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.transactions.fs.RelFile;
import com.google.gson.JsonObject;
import java.util.concurrent.Callable;
import org.apache.commons.lang3.tuple.Pair;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.SavedModelCodes;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.ResultsReaderBase;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedDeepHubPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedTimeseriesForecastingCoreParams;
import com.daltetra.dip.analysis.model.prediction.TimeOrderingParams;
import com.daltetra.dip.analysis.model.prediction.TimeseriesPredictionPermutationImportance;
import com.daltetra.dip.analysis.model.prediction.WeightParams;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.ImageFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TextFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.VectorFeaturePreprocessingParams;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.utils.Params;
import com.google.common.base.Preconditions;
import com.daltetra.dip.analysis.ml.prediction.CausalPredictionMLTaskHandlingStrategy;
import com.daltetra.dip.analysis.ml.prediction.ClassicalPredictionMLTaskHandlingStrategy;
import com.daltetra.dip.analysis.ml.prediction.DeephubMLTaskHandlingStrategy;
import com.daltetra.dip.analysis.ml.prediction.MLLibClassicalPredictionMLTaskHandler;
import com.daltetra.dip.analysis.ml.prediction.MultiTargetPredictionMLTaskHandlingStrategy;
import com.daltetra.dip.analysis.ml.prediction.PredictionMLTaskHandlingStrategy;
import com.daltetra.dip.analysis.ml.prediction.PythonPredictionMLTaskHandler;
import com.daltetra.dip.analysis.ml.prediction.StratifiedPythonPredictionMLTaskHandler;
import com.daltetra.dip.analysis.ml.prediction.TimeseriesForecastingMLTaskHandlingStrategy;
import com.daltetra.dip.analysis.ml.prediction.guess.OutcomeStats;
import com.daltetra.dip.analysis.model.prediction.TimeseriesResiduals;

/**
 * Re-runs setting detection on prediction ML tasks when a key setting changes, and duplicates
 * tasks. Each operation marks the task as guessing for its whole duration and clears that mark in
 * a finally block.
 *
 * Spring service for prediction ML tasks. It checks whether models can be ensembled, checks read
 * access to the datasets used by a task's split, and starts post-training computations as futures.
 */
@Service
public class PredictionService {

    private static final DKULogger logger = DKULogger.getLogger("dku.analysis.prediction");

    /**
     * Result of the notebook export callable: the transmogrified title, the target notebook file
     * and the notebook JSON text. The callable only builds it; writing the file is left to whoever
     * runs the callable.
     */
    public static class NotebookToSave {
        public String transmogrifiedTitle;
        public RelFile newNotebookFile;
        public String jsonContent;
    }

    /**
     * Splits the work in two. The type check, model details, split settings, notebook title and
     * kernel names are computed now on the calling thread, so bad input fails before any kernel
     * exists. The returned Callable only starts a kernel, asks it to render the notebook and packs
     * the result. Each call of the Callable starts a new kernel but reuses the title and file
     * chosen here.
     */
    public Callable<NotebookToSave> createJupyterNotebook(final FullModelId fmi, String notebookTitle, final AuthCtx authCtx) throws Exception {
        PredictionMLTask.PredictionType predictionType = fmi.getPredictionType();
        // Only the three classical types are exported; a timeseries forecast or causal model, for
        // example, is rejected here before any model file is read, which also keeps the cast to
        // ClassicalPredictionModelDetails below from failing.
        if (!EnumSet.of(PredictionMLTask.PredictionType.BINARY_CLASSIFICATION, PredictionMLTask.PredictionType.MULTICLASS, PredictionMLTask.PredictionType.REGRESSION).contains(predictionType)) {
            throw new IllegalArgumentException("Unsupported prediction type for jupyter notebook export: " + predictionType);
        }

        // Details are read from the model's files on disk; the core params fetched next supply the
        // input dataset smart name sent to the kernel.
        ClassicalPredictionModelDetails pms = (ClassicalPredictionModelDetails) PredictionResultsReader.makeDetails(fmi);
        AnalysisCoreParams acp = crudService.getCoreMandatory(fmi.getProjectKey(), fmi.getTaskLoc().analysisId);

        // Only a random single-dataset split without k-fold is reproduced as is in the notebook
        JsonObject splitStuff = new JsonObject();
        SplitParams sp = pms.splitDesc.params;
        // When the model's split qualifies, its own training ratio is sent; otherwise the notebook
        // gets a 0.8 ratio and 100000 head rows with respectedSampling false. A k-fold model or a
        // two-dataset split, for example, both end up with those fallback values.
        if (sp.ttPolicy == SplitParams.TrainTestPolicy.SPLIT_SINGLE_DATASET && sp.ssdSplitMode == SplitParams.SplitMode.RANDOM && !sp.kfold) {
            splitStuff.addProperty("splitTrainingRatio", sp.ssdTrainingRatio);
            // Only head-sequential sampling carries its row count (maxRecords) over; any other
            // sampling method inside a qualifying split still gets 100000 head rows and
            // respectedSampling false, so the ratio is kept but the sampling is not.
            if (sp.ssdSelection.samplingMethod == SamplingParam.SamplingMethod.HEAD_SEQUENTIAL) {
                splitStuff.addProperty("respectedSampling", true);
                splitStuff.addProperty("splitSamplingHeadRows", sp.ssdSelection.maxRecords);
            } else {
                splitStuff.addProperty("respectedSampling", false);
                splitStuff.addProperty("splitSamplingHeadRows", 100000);
            }
        } else {
            splitStuff.addProperty("respectedSampling", false);
            splitStuff.addProperty("splitTrainingRatio", 0.8);
            splitStuff.addProperty("splitSamplingHeadRows", 100000);
        }

        // Names of the project's notebooks are registered with the transmogrifier, duplicates
        // accepted, before the new title is transmogrified, so the result is computed against
        // every existing notebook name listed here.
        List<JupyterUtils.JupyterNotebookListEntry> existingNotebooks = jupyterService.listSimple(DSSAuthCtx.newNone(), fmi.getProjectKey());
        StringTransmogrifier transmogrifier = new StringTransmogrifier();
        for (JupyterUtils.JupyterNotebookListEntry nbk : existingNotebooks) transmogrifier.addAlreadyTransmogrifiedAcceptDupes(nbk.name);
        // Runs of backslashes, colons, slashes and whitespace collapse into one space before
        // transmogrifying; for example "Model: v1/final" becomes "Model v1 final".
        notebookTitle = notebookTitle.replaceAll("[\\\\:/\\s]+", " ");
        String transmogrifiedTitle = transmogrifier.transmogrify(notebookTitle);
        // The file path is fixed now from the transmogrified title, so the callable returns this
        // path even if it runs much later.
        RelFile newNotebookFile = jupyterService.getNotebookFile(fmi.getProjectKey(), transmogrifiedTitle);

        CodeEnvSelection envSelection = pms.coreParams.executionParams.envSelection;
        // Kernel name and display name come from the model's code env selection; when none is
        // found the pair falls back to python3 and "Python 3". Both are copied into finals for the
        // inner class.
        Pair<String, String> nameAndDisplayNameOfKernelSpecs = jupyterService.getNameAndDisplayNameOfKernelSpecs(fmi.getProjectKey(), envSelection).orElse(Pair.of("python3", "Python 3"));
        final String finalKernelName = nameAndDisplayNameOfKernelSpecs.getLeft();
        final String finalKernelDisplayName = nameAndDisplayNameOfKernelSpecs.getRight();
        return new Callable<NotebookToSave>() {
            @Override
            public NotebookToSave call() throws Exception {

                logger.info("Acquiring a kernel");
                PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
                // Each call opens its own link with a newly generated secret key and the
                // configured port range, so concurrent exports never share a kernel.
                SingleCommandKernelLink link = new SingleCommandKernelLink(SecretKeyGenerator.generate(16), dssPortRange);
                // The kernel is tied to the project, the captured auth context and the model
                // folder; it is started inside the try so the finally below kills it even when
                // start itself throws.
                IAnalysisMLKernel dk = new AnalysisMLKernel(link, null, fmi.getProjectKey(), null, authCtx, fmi.getModelFolder(), null);
                try {
                    dk.start();
                    JsonObject obj = new JsonObject();
                    obj.addProperty("model_name", pms.userMeta.name);
                    // startTime is divided by 1000 with integer division, so a value of 12345 is
                    // sent as 12.
                    obj.addProperty("model_date", pms.trainInfo.startTime / 1000L);
                    obj.addProperty("dataset_smartname", acp.inputDatasetSmartName);
                    // The request bundles the training script, split schema, core, pre-train,
                    // post-train and preprocessing params as JSON trees; the kernel receives them
                    // as one JSON string under the create_prediction_notebook command.
                    obj.add("script", JSON.toJsonObject(pms.trainedWithScript));
                    obj.add("preparation_output_schema", JSON.toJsonObject(pms.splitDesc.schema));
                    obj.add("split_stuff", splitStuff);
                    obj.add("core_params", JSON.toJsonObject(pms.coreParams));
                    obj.add("pre_train", JSON.toJsonObject(pms.modeling));
                    obj.add("post_train", JSON.toJsonObject(pms.actualParams.resolved));
                    obj.add("preprocessing_params", JSON.toJsonObject(pms.preprocessing));
                    obj.addProperty("kernel_name", finalKernelName);
                    obj.addProperty("kernel_display_name", finalKernelDisplayName);

                    String jsonContent = null;

                    try {
                        // executeAsync returns a callable that is invoked at once, so this blocks
                        // until the kernel answers with the notebook as a String. A link failure
                        // is rethrown with the tail of the kernel log attached.
                        jsonContent = link.executeAsync(new AnalysisMLKernel.ComputeRequest("create_prediction_notebook", obj.toString()), null,
                                String.class, "Failed to convert").call();
                    } catch (SocketBlockLinkException e) {
                        throw e.withLogTail(dk);
                    }
                    // This override applies whenever a python3 kernel folder exists, even when a
                    // code env kernel name was chosen above.
                    if (JupyterService.getKernelFolder("python3").isDirectory()) {
                        // Built-in jupyter kernel, set the kernel name and display name to Python 3
                        logger.info("Setting Python 3 base env");
                        try {
                            // If the notebook JSON lacks metadata.kernelspec, the resulting
                            // exception is caught below and jsonContent keeps the kernel's
                            // original text; on success it is replaced by the pretty-printed JSON.
                            JsonObject jsonNBK = JSON.parse(jsonContent, JsonObject.class);
                            jsonNBK.get("metadata").getAsJsonObject().get("kernelspec").getAsJsonObject().addProperty("name", "python3");
                            jsonNBK.get("metadata").getAsJsonObject().get("kernelspec").getAsJsonObject().addProperty("display_name", "Python 3");
                            jsonContent = JSON.pretty(jsonNBK);
                        } catch (Exception e) {
                            logger.warn("Failed to override builtin env kernel name", e);
                        }
                    }

                    NotebookToSave nbk = new NotebookToSave();
                    nbk.transmogrifiedTitle = transmogrifiedTitle;
                    nbk.newNotebookFile = newNotebookFile;
                    nbk.jsonContent = jsonContent;
                    return nbk;
                } finally {

                    // Kill and close are guarded separately, so a failure of one still runs the
                    // other and neither replaces the returned value or an exception already in
                    // flight.
                    try {
                        dk.killWithoutMercy();
                    } catch (Exception e) {
                        logger.error("Failure while destroying ml kernel", e);
                    }
                    try {
                        link.close();
                    } catch (Exception e) {
                        logger.error("Failure while closing link to kernel", e);
                    }
                }
            }
        };
    }

    /**
     * Every guess, reguess and duplication path goes through here: it loads the analysis data
     * table (cached, unfiltered) for the user and lets the task build its guesser over it, so the
     * guesser's class follows the task's class. Callers cast the result, for example to
     * CausalPredictionGuesser, relying on that match.
     */
    private PredictionGuesser<? extends PredictionMLTask> getGuesser(AnalysisCoreParams cp, PredictionMLTask task, AuthCtx user) throws Exception {
        MemScriptRunner.TableWithReport dataTable = dataService.getCachedUnfiltered_NOTRANSACTION(cp, user);
        return task.getGuesser(dataTable.table);
    }

    /**
     * Builds an ensemble model in a fresh session of the same task and returns its id while
     * training still runs in a future. Steps: check the task, reload each input's resolved
     * preprocessing, modeling and core params, re-check ensemblability, create the session and
     * copy the first input's session files, prepare a work set with one pass-through preprocessing
     * and one ensemble modeling set, start EnsembleWorkThread, then copy preprocessing files from
     * the inputs. An empty fmis list fails inside the check, before any session is created.
     */
    public FullModelId createEnsemble(AuthCtx auth, MLTaskLoc loc, AnalysisCoreParams acp, List<FullModelId> fmis, EnsembleParams.EnsembleMethod method) throws Exception {
        try (Transaction t = transactionService.beginWriteAsLoggedInUser(auth)) {
        
        PredictionMLTask pmlTask = crudService.getPMLTask(loc);
        // Both conditions are needed: the type must support ensembles and the task must be
        // classical, because the files below are parsed as classical resolved params.
        if (!pmlTask.predictionType.supportsEnsemble() || !(pmlTask instanceof SingleTargetPredictionMLTask.ClassicalPredictionMLTask)) {
            throw new IllegalArgumentException("Can't ensemble predictions models of type " + pmlTask.predictionType);
        }

        SingleTargetPredictionMLTask.ClassicalPredictionMLTask task = (SingleTargetPredictionMLTask.ClassicalPredictionMLTask) pmlTask;

        List<ResolvedClassicalPredictionPreprocessingParams> rppps = new ArrayList<>();
        List<PreTrainPredictionModelingParams> rpmps = new ArrayList<>();
        List<ResolvedClassicalPredictionCoreParams> rpcps = new ArrayList<>();
        // The three lists are index-aligned with fmis: entry i of each comes from fmis.get(i).
        // createEnsembleParams, preparePreprocessingHashes and the threshold lookup rely on that
        // alignment.
        for (FullModelId fmi : fmis) {
            rppps.add(fmi.parsePreprocessingFile("rpreprocessing_params.json", ResolvedClassicalPredictionPreprocessingParams.class));
            rpmps.add(fmi.parseModelFile("rmodeling_params.json", PreTrainPredictionModelingParams.class));
            rpcps.add((ResolvedClassicalPredictionCoreParams) fmi.getResolvedCoreParams());
        }

        // re-validate
        EnsembleCheck ec = checkEnsemblability(fmis, rppps, rpmps, rpcps);
        // The check runs again on the exact files just loaded; a blank reason means the set
        // passes, and the requested method must be among the methods the check offered for this
        // prediction type.
        if (!ec.canEnsemble()) throw new IllegalArgumentException("Can't ensemble because " + ec.cannotEnsembleReason);
        if (!ec.okForMethod(method)) throw new IllegalArgumentException("Illegal ensembling method.");

        // The session id and folder are allocated only after the checks, so a rejected set leaves
        // no session behind.
        String sessionId = mlBaseService.getNextSessionIdAndCreateSessionFolder(loc);
        File sessionFolder = MLPaths.sessionFolder(loc, sessionId);

        // save data
        ResolvedClassicalPredictionCoreParams coreParams = fmis.get(0).parseSessionFile("core_params.json", ResolvedClassicalPredictionCoreParams.class);
        coreParams.diagnosticsSettings = task.diagnosticsSettings;
        JSON.prettyToFile(coreParams, new File(sessionFolder, "core_params.json"));
        JSON.prettyToFile(task, new File(sessionFolder, "mltask.json"));
        FileUtils.copyFile(fmis.get(0).getSessionFile("script.json"), new File(sessionFolder, "script.json"));
        FileUtils.copyFile(fmis.get(0).getSessionFile("split_ref.json"), new File(sessionFolder, "split_ref.json"));
        // The input schema file may be absent from the first input's session; it is copied only
        // when present, so the ensemble session can lack it too.
        File inputDatasetSchemaFile = fmis.get(0).getSessionFile("input_dataset_schema.json");
        if (inputDatasetSchemaFile.exists()){
            FileUtils.copyFile(inputDatasetSchemaFile, new File(sessionFolder, "input_dataset_schema.json"));
        }

        WorkSetPreparator prep = new AnalysisWorkSetPreparator(MLTask.MLTaskType.PREDICTION, loc, sessionId, EvaluationLabelsHelper.getTrainTimeLabels(loc, task, acp));

        WorkSet ws = new WorkSet(sessionId);
        // The preprocessing comes from ensemblePreprocessingParams with skipPreprocessing set and
        // merged per-feature roles; the inputs' own preprocessings are carried in the ensemble
        // params instead.
        WorkSet.PreprocessingSet ps = new WorkSet.PreprocessingSet(ensemblePreprocessingParams(rppps), "dummy prep for ensemble");

        PreTrainPredictionModelingParams rpmp = new PreTrainPredictionModelingParams();
        // PY_MEMORY tasks get the Python ensemble algorithm; every other backend that reaches here
        // gets the Spark one.
        rpmp.algorithm = task.backendType == MLTask.BackendType.PY_MEMORY ?
            PreTrainPredictionModelingParams.Algorithm.PYTHON_ENSEMBLE : PreTrainPredictionModelingParams.Algorithm.SPARK_ENSEMBLE;
        // The ensemble params record input ids, their modeling params, deduplicated preprocessings
        // and, for probability-based binary ensembles, each input's threshold. Metrics come from
        // the current task and the threshold is always auto-optimized.
        rpmp.ensemble_params = createEnsembleParams(task.predictionType, fmis, method, rppps, rpmps);
        rpmp.metrics = task.modeling.metrics;
        rpmp.autoOptimizeThreshold = true;

        ps.modelingSets = Lists.newArrayList(new WorkSet.ModelingSet(rpmp));
        ws.preprocessingSets = Lists.newArrayList(ps);

        logger.info("Preparing workset for ensembling");
        // The preprocessing and model ids read on the next line are taken from ps after prepare
        // has run on the work set.
        prep.prepare(ws);

        FullModelId fmi = new FullModelId(loc, sessionId, ps.preprocessingId, ps.modelingSets.get(0).modelId);
        // Read ACLs on the new model folder are granted to the caller before the training thread
        // starts.
        FilesystemACLUtils.grantFSReadACLs(auth, fmi.getProjectKey(), fmi.getFolderEnsuringSecurity());

        EnsembleHandler.EnsembleWorkThread thread = new EnsembleHandler.EnsembleWorkThread((DSSAuthCtx) auth, loc, acp, ws, fmi, fmis);
        // The thread is registered as the task's working thread before init and before
        // FutureService runs it, so the task shows as busy for the whole run.
        mlBaseService.setWorking(loc, thread);
        thread.init();
        futureService.runFuture(thread, 0L, new TypeToken<FutureResponse<Void>>() {});

        // copy over preprocessing file from input models
        List<String> ensemblePreprocessingFileNames = new ArrayList<String>();

        // Names of regular files already in the ensemble's preprocessing folder are collected
        // once, after the future was started; files copied below are not added to this list.
        for (File f: fmi.getPreprocessingFolder().listFiles()){
            if (f.isFile()){
                ensemblePreprocessingFileNames.add(f.getName());
            }
        }

        // For each input in fmis order, JSON and pickle files missing from the ensemble are
        // copied. When inputs share a file name, the first input's copy stays and a later one with
        // different bytes only logs a line; for example if inputs A and B both hold x.pkl with
        // different contents, A's is kept.
        for (FullModelId fmiInputModel:fmis){
            for (File f:fmiInputModel.getPreprocessingFolder().listFiles()) {
                if(f.isFile() &&
                    com.daltetra.dip.utils.StringUtils.endsWithAny(f.getName(), new String[] {".json", ".pkl", ".pkl.gz"})
                    && !ensemblePreprocessingFileNames.contains(f.getName())){

                    File fEnsemble = fmi.getPreprocessingFile(f.getName());

                    if (!fEnsemble.exists()){
                        FileUtils.copyFileToDirectory(f, fmi.getPreprocessingFolder());
                    } else if  (!FileUtils.contentEquals(f, fEnsemble)) {
                        logger.info("Found preprocessing file " + fEnsemble.getName() + " with different contents in input models. Arbitrarily copied one to the ensemble.");
                    }
                }
            }
        }

        return fmi;
        }
    }

    /**
     * Merges per-feature params across inputs in list order: the first non-rejected entry for a
     * feature wins, and a rejected entry is replaced by whatever a later input has. If f is REJECT
     * in model 1, numeric input in model 2 and categorical input in model 3, model 2's params are
     * kept; if every model rejects f, the last model's REJECT entry remains.
     */
    private static Map<String, FeaturePreprocessingParams> getEnsemblePerFeature(List<ResolvedClassicalPredictionPreprocessingParams> rppps) {
        Map<String, FeaturePreprocessingParams> perFeature = new HashMap<>();
        for (ResolvedPredictionPreprocessingParams rppp : rppps) {
            for (Map.Entry<String, FeaturePreprocessingParams> e : rppp.per_feature.entrySet()) {
                String ft = e.getKey();
                FeaturePreprocessingParams current = perFeature.get(ft);
                if (current == null || current.role == FeaturePreprocessingParams.Role.REJECT) perFeature.put(ft, e.getValue());
            }
        }
        return perFeature;
    }

    /**
     * skipPreprocessing marks the ensemble's own preprocessing as a pass-through; reduction is
     * disabled and only the first input's target_remapping is used.
     */
    private static ResolvedSingleTargetPredictionPreprocessingParams ensemblePreprocessingParams(List<ResolvedClassicalPredictionPreprocessingParams> rppps) {
        ResolvedClassicalPredictionPreprocessingParams rppp = new ResolvedClassicalPredictionPreprocessingParams();
        rppp.skipPreprocessing = true;
        rppp.per_feature = getEnsemblePerFeature(rppps);
        rppp.reduce = new ResolvedPreprocessingParams.ReductionParams();
        rppp.reduce.enabled = false;
        rppp.target_remapping = rppps.get(0).target_remapping;
        return rppp;
    }

    /**
     * Fills the ensemble params from the aligned lists: model_ids follows fmis order,
     * modeling_params is the rpmps list itself, and preprocessings sharing a hash are stored once.
     */
    private static EnsembleParams createEnsembleParams(PredictionMLTask.PredictionType predictionType, List<FullModelId> fmis, EnsembleParams.EnsembleMethod method,
            List<ResolvedClassicalPredictionPreprocessingParams> rppps, List<PreTrainPredictionModelingParams> rpmps) throws Exception {
        EnsembleParams par = new EnsembleParams();
        par.method = method;
        par.model_ids = new ArrayList<>();
        par.modeling_params = new ArrayList<>();
        par.modeling_params = rpmps;

        for (FullModelId fmi : fmis)  {
            par.model_ids.add(fmi.toString());
        }

        //enforce unique hashes
        par.preprocessing_hashes = preparePreprocessingHashes(fmis, rppps);
        // Entries are walked in HashMap order, not fmis order; preprocessing_params and
        // ordered_hashes are filled together so index i of one matches index i of the other. For
        // three inputs where A and C have identical preprocessing JSON, two hashes remain and the
        // shared file is parsed from whichever of A or C the map yields first.
        Set<String> uniqueHashes = new HashSet<>();
        List<String> orderedHashes = new ArrayList<>();
        List<ResolvedClassicalPredictionPreprocessingParams> preps = new ArrayList<>();
        for (Map.Entry<String, String> e : par.preprocessing_hashes.entrySet()) {
            String fmi = e.getKey();
            String hash = e.getValue();
            if (!uniqueHashes.contains(hash)) {
                uniqueHashes.add(hash);
                orderedHashes.add(hash);
                // The kept preprocessing is parsed again from that model's
                // rpreprocessing_params.json rather than taken from rppps.
                preps.add(JSON.parseFile(FullModelId.parse(fmi).getPreprocessingFile("rpreprocessing_params.json"), ResolvedClassicalPredictionPreprocessingParams.class));
            }
        }
        par.preprocessing_params = preps;
        par.ordered_hashes = orderedHashes;

        // Probability inputs are used only for classification with a non-VOTE method, and only
        // when every input model has probabilities; a single model without them switches the whole
        // ensemble to predicted classes. Regression never uses them and other types are rejected.
        boolean probaInputs;
        switch (predictionType) {
            case MULTICLASS:
            case BINARY_CLASSIFICATION:
                if (method == EnsembleParams.EnsembleMethod.VOTE) {
                    probaInputs = false;
                } else {
                    probaInputs = true;
                    for (PreTrainPredictionModelingParams rpmp : rpmps) if (!rpmp.hasProbabilities()) probaInputs = false;
                }
                break;
            case REGRESSION:
                probaInputs = false;
                break;
            default:
                throw new IllegalArgumentException("Unsupported prediction type: " + predictionType);
        }

        par.proba_inputs = probaInputs;

        // Thresholds are read only for probability-based binary ensembles; thresholds[i] is the
        // usedThreshold from perf.json of fmis.get(i), so the array follows fmis order.
        if (par.proba_inputs && predictionType == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION) {
            double[] thresholds = new double[fmis.size()];
            for (int i = 0; i < thresholds.length; i++) {
                thresholds[i] = ((BinaryClassificationModelPerf) fmis.get(i).parseModelFile("perf.json", BinaryClassificationModelPerf.class)).usedThreshold;
            }
            par.thresholds = thresholds;
        }
        return par;
    }

    /**
     * Keys each model id to the decimal string of String.hashCode of its preprocessing JSON, so
     * inputs with identical serialized params get the same value; the string may be negative, such
     * as "-1234".
     */
    private static Map<String, String> preparePreprocessingHashes(List<FullModelId> fmis, List<ResolvedClassicalPredictionPreprocessingParams> rppps) throws Exception {
        Map<String, String> hashes = new HashMap<>();
        for (int i =0; i < fmis.size(); i++) {
            int hash = JSON.json(rppps.get(i)).hashCode();
            hashes.put(fmis.get(i).toString(), Integer.toString(hash));
        }
        return hashes;
    }

    /**
     * Queues a session instead of training it: the session folder is created and the params dumped
     * now, and queue_info.json records the session name, description, split refresh flag and owner
     * for trainQueue to read later. A failed write of queue_info.json is only logged, leaving the
     * session without that metadata. With pauseQueue the task's queue state is set to off.
     */
    public void enqueueSession(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, PredictionMLTask task, boolean pauseQueue, String userSessionName, String userSessionDescription, Boolean forceRefresh) throws Exception {
        mlBaseService.failIfWorking(loc, true);

        String sessionId = mlBaseService.getNextSessionIdAndCreateSessionFolder(loc);

        DKUMLUtils.dumpParamsOnDisk(cp, loc, task, sessionId);

        try {
            QueuedSessionMetadata queuedSessionMetadata = new QueuedSessionMetadata();
            queuedSessionMetadata.userSessionName=userSessionName;
            queuedSessionMetadata.userSessionDescription=userSessionDescription;
            queuedSessionMetadata.forceSplitRefresh=forceRefresh;
            queuedSessionMetadata.sessionOwner=user.getIdentifier();
            JSON.prettyToFile(queuedSessionMetadata, new File(loc.getSessionFolder(sessionId), "queue_info.json"));
        } catch (IOException e) {
            logger.error("Failed to mark session as queued", e);
        }

        if (pauseQueue) {
            mlBaseService.setQueueState(loc, false);
        }
    }

    /**
     * Starts the next queued session unless the task is already training, in which case it returns
     * null. It reads the queued task, consumes queue_info.json, turns the queue on, resolves the
     * session owner, optionally bumps the split refresher, and trains in the queued session with
     * runQueue true. It returns the session id it tried, even when the task could not be read.
     */
    public String trainQueue(AnalysisCoreParams cp, MLTaskLoc loc) throws Exception {
        if (mlBaseService.isTraining(loc)) {
            return null;
        }
        String nextSessionId = mlBaseService.getNextQueuedSessionId(loc);
        PredictionMLTask task = null;
        if (nextSessionId != null) {
            try (Transaction t = transactionService.beginRead()) {
                task = crudService.getPMLSessionTask(loc, nextSessionId, false);
            } catch(Exception e) {
                // A task that cannot be read is only logged; task stays null, training is skipped
                // and the queue is switched off below.
                logger.info("Failed to get ML task", e);
            }

            if (task != null) {
                QueuedSessionMetadata queuedSessionMetadata = new QueuedSessionMetadata();
                // Remove the queue_info
                try {
                    File sessionFolder = loc.getSessionFolder(nextSessionId);
                    File queueInfoFile = new File(sessionFolder, "queue_info.json");
                    // If the file cannot be read, the fresh metadata created above is kept, so
                    // owner, name, description and refresh flag are all null for this run.
                    queuedSessionMetadata = JSON.parseFile(queueInfoFile, QueuedSessionMetadata.class);
                    DKUFileUtils.delete(queueInfoFile);
                } catch(IOException e) {
                    logger.info("Failed to delete queue_info.json", e);
                }


                // Enable queue
                mlBaseService.setQueueState(loc, true);

                DSSAuthCtx user = null;
                try (Transaction t = transactionService.beginRead()) {
                    // The owner recorded at enqueue time is resolved to an auth context; training
                    // below runs as that user, not as the caller of trainQueue.
                    user = mlBaseService.getQueuedSessionUser(queuedSessionMetadata.sessionOwner, loc);
                }

                // Rebuild the split
                if (queuedSessionMetadata.forceSplitRefresh != null && queuedSessionMetadata.forceSplitRefresh) {
                    // A null refresh flag counts as false. The counter bump is committed under the
                    // owner before training, and the same bumped task object is passed to
                    // training.
                    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(user)) {
                        task.splitParams.instanceIdRefresher++;
                        crudService.saveMLTask(loc, task, true);
                        t.commit("Saved settings of ML task " + task.id + " in " + loc.analysisProjectKey + "." + loc.analysisId);
                    }
                }

                // This overload keeps the queued session id instead of allocating one, and
                // runQueue true leaves the queue on after the start.
                trainStart_NT(user, cp, loc, task, nextSessionId, queuedSessionMetadata.userSessionName, queuedSessionMetadata.userSessionDescription, true);
            }
        }
        // The queue is switched off whenever nothing was started, covering both an empty queue and
        // an unreadable task.
        if (nextSessionId == null || task == null) {
            mlBaseService.setQueueState(loc, false);
        }
        return nextSessionId;
    }

    /**
     * Lists the task's models with those in training first, taken from the working thread, then
     * completed models not already listed; duplicates are found by the id's string form. A model
     * that is both training and completed appears once, in the training part.
     */
    public List<FullModelId> listTaskModelIds(MLTaskLoc taskLoc) {
        List<FullModelId> ret = new ArrayList<>();
        Set<String> modelsBeingTrained = new HashSet<>();
        MLTaskWorkThread thread = mlBaseService.getWorkingThread(taskLoc);
        if (thread != null) {
            for (FullModelId fmi : thread.modelsBeingTrained()) {
                modelsBeingTrained.add(fmi.toString());
                ret.add(fmi);
            }
        }
        for (FullModelId fmi : mlBaseService.listCompletedModelIds(taskLoc)) {
            if (!modelsBeingTrained.contains(fmi.toString())) {
                ret.add(fmi);
            }
        }
        return ret;
    }

    /**
     * Builds one snippet per model id, keyed by the id's string. Partition ids are skipped, and
     * any failure for one model, including a ClassCastException when the task is not classical,
     * becomes a FAILED placeholder named "Unreadable model" while the other models continue.
     */
    public Map<String, PredictionModelSnippetData> getSnippets_NT(PredictionMLTask task, List<FullModelId> fullModelIdList) {
        Map<String, PredictionModelSnippetData> snippets = new HashMap<>();
        for (FullModelId fmi : fullModelIdList) {
            try {
                // don't compute snippet for a model partition, it will be done for the whole model
                if (fmi.isModelPartition()) {
                    continue;
                }
                // First compute details of the model
                PredictionModelDetails details = PredictionResultsReader.makeModelDetails(fmi);
                PredictionModelSnippetData pms;
                // Then make a snippet for each type of model
                if (details instanceof ClassicalPredictionModelDetails) {
                    ClassicalPredictionModelDetails modelDetails = (ClassicalPredictionModelDetails) details;
                    // Cost matrix weights come from the current head task, not from the model's
                    // own settings, so they follow the latest task edits.
                    modelDetails.headTaskCMW = ((SingleTargetPredictionMLTask.ClassicalPredictionMLTask)task).modeling.metrics.costMatrixWeights;
                    pms = PredictionResultsReader.makeSnippet(details);
                    PredictionResultsReader.addGridsearchData(pms, modelDetails, fmi);
                    PredictionResultsReader.addKerasModelTrainingInfo(pms, fmi);
                    PredictionResultsReader.addPartitionedBaseModelInfo(pms, fmi);

                } else if (details instanceof DeepHubPredictionModelDetails) {
                    pms = PredictionResultsReader.makeSnippet(details);
                    PredictionResultsReader.addDeepHubModelTrainingInfo(pms, fmi);
                } else if (details instanceof CausalPredictionModelDetails) {
                    pms = PredictionResultsReader.makeSnippet(details);
                    PredictionResultsReader.addGridsearchData(pms, details, fmi);
                } else if (details instanceof TimeseriesForecastingModelDetails) {
                    pms = PredictionResultsReader.makeSnippet(details);
                    PredictionResultsReader.addGridsearchData(pms, details, fmi);
                    PredictionResultsReader.addPartitionedBaseModelInfo(pms, fmi);
                } else if (details instanceof MultiTargetRegressionModelDetails) {
                    pms = PredictionResultsReader.makeSnippet(details);
                    PredictionResultsReader.addGridsearchData(pms, details, fmi);
                } else {
                    throw new IllegalArgumentException("Unsupported model details: "+details.getClass().getSimpleName());
                }
                snippets.put(fmi.toString(), pms);
            } catch (Exception e) {
                // The model may be broken: report it as a failed snippet instead of dropping it
                logger.warn("Failed to get status for model " + fmi, e);
                PredictionModelSnippetData errorSnippet = new PredictionModelSnippetData();
                errorSnippet.fullModelId = fmi.toString();
                errorSnippet.sessionId = fmi.getSessionId();
                errorSnippet.trainInfo = new ModelTrainInfo();
                errorSnippet.trainInfo.state = ModelTrainState.FAILED;
                errorSnippet.trainInfo.failure = new APIError(e, true);
                errorSnippet.userMeta = new ModelUserMeta();
                errorSnippet.userMeta.name = "Unreadable model";
                snippets.put(fmi.toString(), errorSnippet);
            }
        }
        return snippets;
    }

    /**
     * Picks the snippet with the greatest trainInfo.endTime among those that have trainInfo and
     * parses its id back. It returns null when none qualifies, for example on an empty list or a
     * list of partition ids only. Every snippet is fully computed first, so the cost grows with
     * the list.
     */
    public FullModelId getLatestModelId(PredictionMLTask task, List<FullModelId> fullModelIdList) {
        Map<String, PredictionModelSnippetData> snippets = getSnippets_NT(task, fullModelIdList);
        PredictionModelSnippetData latestVersion = snippets.values().stream()
                .filter(v -> v.trainInfo != null)
                .max(Comparator.comparing(v -> v.trainInfo.endTime))
                .orElse(null);
        if (latestVersion == null) {
            return null;
        }
        return FullModelId.parse(latestVersion.fullModelId);
    }

    /**
     * Cheap status built from in-memory flags; the guess status is read from disk only when no
     * guess is running, so it stays null during a guess.
     */
    public PredictionMLTaskStatus getLightMLTaskStatus_NT(MLTaskLoc taskLoc) {
        PredictionMLTaskStatus ret = new PredictionMLTaskStatus();
        ret.guessing = mlBaseService.isGuessing(taskLoc);
        ret.training = mlBaseService.isTraining(taskLoc);
        ret.queueStatus = mlBaseService.getQueueStatus(taskLoc);
        if (!ret.guessing) {
            ret.guessStatus = taskLoc.getGuessStatus();
        }
        return ret;
    }

    /**
     * Adds per-model entries to the light status: models in training from the working thread with
     * their container usage, then completed models not already added. headSessionTask is parsed
     * from the last session's mltask.json and is left unset when there is no session.
     */
    public PredictionMLTaskStatus getMLTaskStatus_NT(MLTaskLoc taskLoc) throws IOException {
        PredictionMLTaskStatus ret = getLightMLTaskStatus_NT(taskLoc);
        HashSet<String> modelsBeingTrained = new HashSet<>();
        MLTaskWorkThread thread = mlBaseService.getWorkingThread(taskLoc);
        if (thread != null) {
            Map<FullModelId, ContainerUsageMetrics> containerUsageMetricsPerModel = thread.getContainerUsageMetricsPerModel();
            for (FullModelId fmi : thread.modelsBeingTrained()) {
                modelsBeingTrained.add(fmi.toString());
                ret.addModelIdInfo(fmi, true, containerUsageMetricsPerModel.get(fmi));
            }
        }

        for (FullModelId fmi : mlBaseService.listCompletedModelIds(taskLoc)) {
            if (!modelsBeingTrained.contains(fmi.toString())) {
                ret.addModelIdInfo(fmi, false, null);
            }
        }

        File lastSessionFolder = taskLoc.getLastSessionFolder();
        if (lastSessionFolder  != null) {
            ret.headSessionTask = (PredictionMLTask) JSON.parseFile(new File(lastSessionFolder, "mltask.json"), MLTask.class);

        }
        return ret;
    }

    /**
     * Work thread for the first settings guess of a new task. It trains nothing, so
     * modelsBeingTrained is always empty, and init does nothing because createAndGuess_NT already
     * saved the task.
     */
    class InitialGuessWorkThread extends MLTaskWorkThread {

        final PredictionMLTask task;
        final PredictionType predictionType;

        /**
         * A null predictionType lets the guesser choose the type; a non-null one is forced on it.
         */
        InitialGuessWorkThread(DSSAuthCtx user, MLTaskLoc loc, AnalysisCoreParams cp, PredictionMLTask task, @Nullable PredictionType predictionType) {
            super(user, loc, cp);
            this.task = task;
            this.predictionType = predictionType;
        }

        @Override public synchronized List<FullModelId> modelsBeingTrained() {
            return Lists.newArrayList(); // not possible before initGuess is finished
        }

        @Override public void init() {}

        /**
         * Guesses settings, picks a default code env, computes the guess status, then saves the
         * task under the owner. The guess status is written only after the save commits. On any
         * failure the task is marked not working and its status set to BROKEN with the error; the
         * guessing mark is removed in every case.
         */
        public void execute() {
            try (ACNDC acndc = ErrorContext.pushWithNDC("IGT-" + task.id)) {
                logger.info("Start initial guess");
                try {
                    PredictionGuesser<? extends PredictionMLTask> guesser = getGuesser(cp, task, owner);
                    if (predictionType != null) {
                        guesser.guessAllSettings(predictionType, false);
                    } else {
                        guesser.guessAllSettings(false);
                    }
                    selectDefaultCodeEnv_NT(owner, cp.projectKey, task);
                    GuessStatus gs = guesser.checkStatus();

                    try (RWTransaction rw = transactionService.beginWriteAsLoggedInUser(owner)) {
                        crudService.prepareMLTaskCreation(loc, task, owner);
                        // The task is saved a second time here, now carrying the guessed settings,
                        // after prepareMLTaskCreation runs again for it.
                        crudService.saveMLTask(loc, task, false);
                        rw.commit("Create prediction task for " + task.targetsToString() + " in " + cp.projectKey + "."
                                + cp.id + "(" + cp.name + ")");
                    }
                    // Mark guess state as complete at the very end, once the task is saved
                    loc.writeGuessStatus(gs);
                } catch (Exception e) {
                    logger.error("Failed to guess", e);
                    mlBaseService.setNotWorking(loc);
                    GuessStatus gs = new GuessStatus();
                    gs.state = GuessState.BROKEN;
                    gs.error = new APIError(e, true);
                    loc.writeGuessStatus(gs);
                } finally {
                    mlBaseService.removeGuessing(loc);
                }
                logger.info("Done initial guess");
            }
        }

        @Override
        public FuturePayload buildFuturePayload(MLTaskLoc loc, AnalysisCoreParams cp) {
            return MLBaseService.buildBaseFuturePayload(loc, "Guessing prediction training parameters", "guess", "prediction");
        }

        @Override
        public Void getResult() {
            return null;
        }

        @Override
        public List<Integer> getPids() {
            // No kernel processes are reported for a guess.
            return null;
        }
    }

    /**
     * Work thread for a training session. trainHandler is written once in init inside
     * synchronized(this) and read by the synchronized status methods, so status requests see
     * either no handler or an initialised one. sessionId starts null for a new session and is
     * filled by init.
     */
    class TrainWorkThread extends MLTaskWorkThread {
        final PredictionMLTask task;
        final String userSessionName;
        final String userSessionDescription;
        String initiator;
        MLTaskHandler<? extends PredictionMLTask> trainHandler;
        String sessionId;

        TrainWorkThread(DSSAuthCtx user, MLTaskLoc loc, AnalysisCoreParams cp, PredictionMLTask task, String sessionId, String userSessionName, String userSessionDescription) {
            super(user, loc, cp);
            this.task = task;
            this.userSessionName = userSessionName;
            this.userSessionDescription = userSessionDescription;
            this.sessionId = sessionId;
        }

        @Override public synchronized List<FullModelId> modelsBeingTrained() {
            // Until init has published the handler, status requests get an empty list.
            if(trainHandler != null)
                return trainHandler.getTrainedModelIds();
            else
                return Lists.newArrayList();
        }

        /**
         * Container metrics follow the same rule: an empty map until the handler exists.
         */
        @Override public synchronized Map<FullModelId, ContainerUsageMetrics> getContainerUsageMetricsPerModel() {
            if(trainHandler == null)
                return new HashMap<FullModelId, ContainerUsageMetrics>();
            return trainHandler.getContainerUsageMetricsPerModel();
        }

        /**
         * Allocates the session when needed, builds and initialises the handler, writes the input
         * dataset schema into the session folder, and only then publishes the handler, so a
         * failure at any step leaves trainHandler null. On failure the task is marked not working
         * and its queue switched off before rethrowing.
         */
        @Override
        public void init() throws Exception {
            try {
                mlBaseService.startLogAppender();
                if (sessionId == null) {
                    sessionId = mlBaseService.getNextSessionIdAndCreateSessionFolder(loc);
                }
                MLTaskHandler<? extends PredictionMLTask> tmpTrainHandler = buildMLTaskHandler(cp, loc, task, sessionId, Collections.emptyList(), owner);
                AnalysisWorkSetPreparator preparator = new AnalysisWorkSetPreparator(MLTaskType.PREDICTION, loc, sessionId, userSessionName, userSessionDescription, EvaluationLabelsHelper.getTrainTimeLabels(loc, task, cp));
                tmpTrainHandler.init(preparator);
                // Save input dataset schema when creating the session
                try (Transaction t = transactionService.beginRead()) {
                    SerializedDataset dataset = datasetsDAO.getMandatory(AnyLoc.resolveSmart(cp.projectKey, cp.inputDatasetSmartName));
                    JSON.prettyToFile(dataset.getSchema(), new File(MLPaths.sessionFolder(loc, sessionId), "input_dataset_schema.json"));
                }
                synchronized (this) {
                    trainHandler = tmpTrainHandler;
                }
            } catch (Exception e) {
                mlBaseService.setNotWorking(loc);
                mlBaseService.setQueueState(loc, false);
                throw e;
            }
        }

        /**
         * Runs training with an abort hook that forwards a future abort to the handler. A failure
         * other than InterruptedException switches the queue off, while an interrupted training
         * leaves the queue state as it was. In every case the task is marked not working, done.txt
         * is touched in the session folder and the session details are published.
         */
        void executeProcess() {
            try (ACNDC acndc = ErrorContext.pushWithNDC("T-" + task.id)) {
                try (AutoCloseableAbortHook aborting = FutureAborter.pushAutoCloseableHook(new Runnable() {
                    @Override
                    public void run() {
                        assert trainHandler != null;
                        logger.info("Abort training thread");
                        trainHandler.abort();
                    }
                })) {
                    // Publish that the session starts
                    pubSub.publish(new MLTaskStateChangedEvent(task, cp.projectKey, cp.id, sessionId, cp.inputDatasetSmartName, true, initiator, null));
                    trainHandler.train();
                    logger.info("Train done");
                } catch (Exception e) {
                    if (!(e instanceof InterruptedException)) {
                        mlBaseService.setQueueState(loc, false);
                    }
                    logger.error("Failed to train", e);
                } finally {
                    mlBaseService.setNotWorking(loc);
                    try {
                        FileUtils.touch(new File(loc.getSessionFolder(sessionId), "done.txt"));
                    } catch (IOException e) {
                        logger.error("Failed to mark session as complete", e);
                    }
                    trainingSessionDetailsService.publishPredictionSession(loc, sessionId, initiator, cp, task);
                }
            }
        }

        public void execute() {
            // The context gets the handler's model ids before training; trainHandler is
            // dereferenced here, so execute depends on init having succeeded.
            mlTaskContext.set(new MLTaskContext(trainHandler.getTrainedModelIds()));
            logger.info("******************************************");
            logger.info("** Start train session " + sessionId);
            logger.info("******************************************");
            // The counter is incremented for the session and decremented in finally, so it counts
            // sessions currently running; duration is timed separately.
            DSSMetrics.registry().counter("dku.ml.predictionTrain.training").inc();
            try(TimeCtx tctx = timeCtx("dku.ml.predictionTrain.trainSession")) {
                executeProcess();
            } finally {
                DSSMetrics.registry().counter("dku.ml.predictionTrain.training").dec();
            }
        }

        @Override
        public void abort(List<FullModelId> fullModelIdSet) throws IOException {
            trainHandler.abort(fullModelIdSet);
        }

        @Override
        public FuturePayload buildFuturePayload(MLTaskLoc loc, AnalysisCoreParams cp) {
            return MLBaseService.buildBaseFuturePayload(loc, "Training prediction model", "train", "prediction");
        }

        @Override
        public Void getResult() {
            return null;
        }

        @Override
        public List<Integer> getPids() {
            // Kernel pids come from the handler; null before init.
            return trainHandler != null ? trainHandler.getKernelPids() : null;
        }

    }

    /**
     * Retrains given models inside an existing session. Its init uses the retrain preparator,
     * writes no input schema, and on failure only clears the working mark, leaving the queue state
     * untouched.
     */
    class ReTrainWorkThread extends TrainWorkThread {
        final List<FullModelId> fullModelIds;

        ReTrainWorkThread(AuthCtx user, MLTaskLoc loc, AnalysisCoreParams cp, PredictionMLTask task, String sessionId, List<FullModelId> fullModelIds) {
            super((DSSAuthCtx) user, loc, cp, task, sessionId, null, null);
            this.fullModelIds = fullModelIds;
        }

        @Override
        public void init() throws Exception {
            try {
                mlBaseService.startLogAppender();
                MLTaskHandler<? extends PredictionMLTask> tempTrainHandler = buildMLTaskHandler(cp, loc, task, sessionId, fullModelIds, owner);
                AnalysisWorkSetPreparator preparator =  new AnalysisRetrainWorkSetPreparator(MLTaskType.PREDICTION, loc, sessionId, EvaluationLabelsHelper.getTrainTimeLabels(loc, task, cp));
                tempTrainHandler.init(preparator);
                synchronized (this) {
                    trainHandler = tempTrainHandler;
                }
            } catch (Exception e) {
                mlBaseService.setNotWorking(loc);
                throw e;
            }
        }

        @Override
        public void execute() {
            // With explicit ids the context lists those models; an empty list falls back to
            // whatever the handler reports. No counter or timer is used on this path.
            if (!fullModelIds.isEmpty()) {
                mlTaskContext.set(new MLTaskContext(fullModelIds));
            } else {
                mlTaskContext.set(new MLTaskContext(trainHandler.getTrainedModelIds()));
            }
            logger.info("******************************************");
            logger.info("** Start retraining session " + sessionId);
            logger.info("******************************************");
            executeProcess();
        }
    }


	/**
	 * Collects every problem of a multi-target regression task as messages in pts; checks are
	 * independent, so one mistake can raise several. For example multiTargetVariables [a, a] gives
	 * a set of size 1 and raises both "Less than 2 targets selected" and "Duplicate targets
	 * selected", while null raises "Less than 2" and "No multi-target variables selected".
	 */
	private void checkMultiTargetRegressionMlTask(PreTrainStatus pts, MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask task) throws Exception {
		if (task.modeling != null && task.modeling.metrics != null) {
			pts.messages.addAll(checkCustomMetricParams(task.modeling.metrics.getCustomMetrics()));
		}

		// A null target list becomes an empty set so the checks below can still run on it.
		Set<String> configuredTargets = new HashSet<>(task.multiTargetVariables == null ? Collections.emptyList() : task.multiTargetVariables);

		if (configuredTargets.size() < 2) {
			String message = "Less than 2 targets selected";
			pts.messages.add(InfoMessage.fatal(message));
			logger.warn(message);
		}
		if (task.multiTargetVariables == null) {
			String message = "No multi-target variables selected";
			pts.messages.add(InfoMessage.fatal(message));
			logger.warn(message);
		}
		if (task.multiTargetVariables != null && configuredTargets.size() != task.multiTargetVariables.size()) {
			String message = "Duplicate targets selected";
			pts.messages.add(InfoMessage.fatal(message));
			logger.warn(message);
		}
		if (task.weight.isSampleWeightEnabled() && StringUtils.isBlank(task.weight.sampleWeightVariable)) {
			String message = "\"Sample weights\" option is enabled but no weight variable is selected.";
			pts.messages.add(InfoMessage.fatal(message));
			logger.warn(message);
		}
		// Only checked when a weight variable is set; a blank one is already reported by the check
		// above.
		if (task.weight.isSampleWeightEnabled() && StringUtils.isNotBlank(task.weight.sampleWeightVariable) && configuredTargets.contains(task.weight.sampleWeightVariable)) {
			String message = "The sample weight column cannot also be selected as a target.";
			pts.messages.add(InfoMessage.fatal(message));
			logger.warn(message);
		}
    if (task.time.isTimeOrderingEnabled() && (task.time.timeVariable == null || task.time.timeVariable.isEmpty())) {
      String message = "\"Time ordering\" is enabled but no time variable is selected.";
      pts.messages.add(InfoMessage.fatal(message));
      logger.warn(message);
    }
		// The group column check applies only to grouped k-fold train/test splits and compares
		// against the configured targets, not the feature roles.
		if (task.splitParams.kfold && task.splitParams.ssdGrouped && task.splitParams.ssdGroupColumnName != null && task.multiTargetVariables != null && task.multiTargetVariables.contains(task.splitParams.ssdGroupColumnName)) {
			pts.messages.add(InfoMessage.fatal("A target variable cannot be used as the group k-fold column.", String.format("The target column (%s) has been selected as the group column for group k-fold train/test split.", task.splitParams.ssdGroupColumnName)));
		}
		if (task.modeling != null &&
			task.modeling.gridSearchParams.mode == PredictionModelingParams.GridSearchCrossValidationMode.KFOLD &&
			task.modeling.gridSearchParams.grouped &&
			task.multiTargetVariables != null &&
			task.multiTargetVariables.contains(task.modeling.gridSearchParams.groupColumnName)) {
			pts.messages.add(InfoMessage.fatal(String.format("A target variable cannot be used as the group k-fold column. The target column (%s) has been selected as the group column for k-fold hyperparameter search.", task.modeling.gridSearchParams.groupColumnName)));
		}

		Set<String> roleTargets = new HashSet<>();
		// Counts input features for the status and collects features whose role is TARGET; each of
		// those must be NUMERIC.
		for (Map.Entry<String,FeaturePreprocessingParams> entry: task.getPreprocessingParams().per_feature.entrySet()) {
			FeaturePreprocessingParams params = entry.getValue();
			if(params.role.isInput()) {
				pts.nbInputFeatures ++;
			}
			if (params.role == FeaturePreprocessingParams.Role.TARGET) {
				roleTargets.add(entry.getKey());
				if (params.type != FeaturePreprocessingParams.FeatureType.NUMERIC) {
					String message = String.format("Target '%s' is not numeric: only numerical targets are supported for multi-target regression", entry.getKey());
					pts.messages.add(InfoMessage.fatal(message));
					logger.warn(message);
				}
			}
		}

		// Sets are compared, so order does not matter: selected [a, b] with TARGET roles on b and
		// a is consistent, but an extra TARGET role on c, or a selected target whose role is not
		// TARGET, is reported.
		if (!roleTargets.equals(configuredTargets)) {
			String message = String.format("Inconsistent target configuration between selected targets (%s) and feature roles (%s)", task.multiTargetVariables, roleTargets);
			pts.messages.add(InfoMessage.fatal(message));
			logger.warn(message);
		}

		try {
			// Simulate a preTrain to estimate the number of fits
			WorkSet ws = new MultiTargetPredictionParamsExpander(task, "__no_session__").expand();
			pts.messages.addAll(ws.messages);
			// Fit estimates add each modeling set's estimatedTrains unless the search is CUSTOM;
			// unlike tabular tasks, no k-fold fits are added here.
			boolean customGridSearch = task.modeling.gridSearchParams.mode == PredictionModelingParams.GridSearchCrossValidationMode.CUSTOM;
			for (WorkSet.PreprocessingSet pps: ws.preprocessingSets) {
				for (WorkSet.ModelingSet ms: pps.modelingSets) {
					pts.nbModelsPreGS++;
					if (!customGridSearch) {
						pts.estimatedTotalFits += ms.estimatedTrains;
					}
					if(ms.pluginAlgoCustomGridSearch){
						pts.pluginAlgoCustomGridSearch = true;
					}
				}
			}
			pts.timeout = task.modeling.gridSearchParams.timeout;

			if (pts.nbModelsPreGS == 0) {
				pts.messages.add(InfoMessage.warning("You have not selected any algorithm"));
			}
		} catch (Exception e) {
			logger.warn("Expansion failed", e);
			pts.messages.add(InfoMessage.fatal("Could not prepare models", ExceptionUtils.getMessageWithCauses(e)));
		}

	}

	/**
	 * Expands the task with a placeholder session id, as the pre-train checks do, and asks whether
	 * any modeling set needs a search.
	 */
	public static boolean isHPSearchNeeded(SingleTargetPredictionMLTask.TabularPredictionMLTask task) throws Exception {
		final WorkSet workSet = TabularPredictionParamsExpander.createFromMLTask(task, "__no_session__").expand();
		return isHPSearchNeeded(task.backendType, task.modeling.gridSearchParams, workSet);
	}

	public static boolean isHPSearchNeeded(MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask task) throws Exception {
		final WorkSet workSet = new MultiTargetPredictionParamsExpander(task, "__no_session__").expand();
		return isHPSearchNeeded(task.backendType, task.modeling.gridSearchParams, workSet);
	}

	/**
	 * Order matters: Keras wins over everything, then a time-bound-only search always counts, and
	 * that test throws when neither an iteration nor a time limit is set. Otherwise one modeling
	 * set with estimatedTrains above 1, or a plugin algorithm with its own grid, is enough: sets
	 * with 1 and 3 estimated trains give true, sets with 1 and 1 give false.
	 */
	private static boolean isHPSearchNeeded(MLTask.BackendType backendType, PredictionModelingParams.GridSearchParams gridSearchParams, WorkSet workSet) {
		// Keras (deep learning) models never need a hyperparameter search
		if (backendType == MLTask.BackendType.KERAS) {
			return false;
		}

		// A time-bound-only search always counts as a search
		if (isTimeBoundOnlySearch(gridSearchParams)) {
			return true;
		}
		// Hyperparameter search needed if any models configured for search or custom grid search
		return workSet.preprocessingSets.stream().anyMatch(ps -> ps.modelingSets.stream().anyMatch(ms -> ms.estimatedTrains > 1 || ms.pluginAlgoCustomGridSearch));
	}

	/**
	 * Trains the models defined by the provided prediction ML Task
	 */
	public String trainStart_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, PredictionMLTask task, String userSessionName, String userSessionDescription, boolean runQueue) throws Exception {
		// A null session id makes TrainWorkThread.init allocate a new session, whose id is
		// returned.
		return trainStartHelper_NT(user, cp, loc, task, null, userSessionName, userSessionDescription, runQueue);
	}
	/**
	 * Used by trainQueue to train in an already queued session; that session id is reused and
	 * nothing is returned.
	 */
	public void trainStart_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, PredictionMLTask task, String sessionId, String userSessionName, String userSessionDescription, boolean runQueue) throws Exception {
		trainStartHelper_NT(user, cp, loc, task, sessionId, userSessionName, userSessionDescription, runQueue);
	}
	/**
	 * Shared start sequence. The working guard runs first, and the first fatal pre-train message
	 * throws before anything is written. The folder and read ACLs are set up, the thread
	 * registered as working, the queue state set, init run and the future started.
	 * thread.sessionId is read after init, which fills it when it was null; if init throws, it has
	 * already cleared the working mark and the queue.
	 */
	private String trainStartHelper_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, PredictionMLTask task, @Nullable String sessionId, String userSessionName, String userSessionDescription, boolean runQueue) throws Exception {
		mlBaseService.failIfWorking(loc, false);
		checkPredictionTaskDuringTraining_NT(loc, user, cp, task);
		MLPaths.createIfNeededMLTaskFolderAndRestrictPermissions(loc);
		FilesystemACLUtils.grantFSReadACLs(user, cp.projectKey, loc.getDataFolder());
		TrainWorkThread thread = new TrainWorkThread((DSSAuthCtx) user, loc, cp, task, sessionId, userSessionName, userSessionDescription);
		thread.initiator = user.getIdentifier();
		mlBaseService.setWorking(loc, thread);
		mlBaseService.setQueueState(loc, runQueue);
		thread.init();
		futureService.runFuture(thread, 0L, new TypeToken<FutureResponse<Void>>() {});
		return thread.sessionId;
	}
	
	/**
	 * Retrain the given models with the provided prediction ML Task
	 * @param fullModelIdArray the models to retrain (in "fmi" format)
	 */
	public void retrainStart_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, String sessionId, PredictionMLTask task, String[] fullModelIdArray) throws Exception {
		mlBaseService.failIfWorking(loc, false);
		checkPredictionTaskDuringTraining_NT(loc, user, cp, task);
		List<FullModelId> fullModelIdList;
		if(task.isPartitioned()) {
			fullModelIdList = getPartFMIsToRetrain(fullModelIdArray);
		}
		else {
			fullModelIdList = getFMIsToRetrain(fullModelIdArray);
		}
		runRetrainThread(user, cp, loc, sessionId, task, fullModelIdList);
	}

	/**
	 * Registers the retrain thread, runs its init, grants read ACLs, then starts the future; both
	 * callers run the working guard before calling this.
	 */
	private void runRetrainThread(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, String sessionId, PredictionMLTask task, List<FullModelId> fmisToRetrain) throws Exception {
		ReTrainWorkThread thread = new ReTrainWorkThread(user, loc, cp, task, sessionId, fmisToRetrain);
		thread.initiator = user.getIdentifier();
		mlBaseService.setWorking(loc, thread);
		thread.init();
		FilesystemACLUtils.grantFSReadACLs(user, cp.projectKey, loc.getDataFolder());
		futureService.runFuture(thread, 0L, new TypeToken<FutureResponse<Void>>() {});
	}

	/**
	 * Each listed model is prepared in order: its stop_search file removed and its train_info set
	 * to PENDING, with resumed true only if it had been DONE. If a delete fails, models handled
	 * earlier stay modified and the exception ends the loop.
	 */
	private List<FullModelId> getFMIsToRetrain(String[] fullModelIdArray) throws Exception {
		List<FullModelId> fullModelIdList = new ArrayList<>();
		if (fullModelIdArray != null){
			for (String fullModelId : fullModelIdArray) {
                FullModelId fmi = FullModelId.parse(fullModelId);

				// Clear any stop_search marker and reset every model to `PENDING`, even finished ones, so that it gets retrained
                File stopSearchFile = fmi.getStopSearchFile();
                if (stopSearchFile.exists()){
                    if (!stopSearchFile.delete()) throw new Exception("Could not delete stop_search file");
                }

                ModelTrainInfo mti = fmi.parseModelFile("train_info.json", ModelTrainInfo.class);
                mti.resumed = mti.state == ModelTrainInfo.ModelTrainState.DONE;
                mti.state = ModelTrainInfo.ModelTrainState.PENDING;
				JSON.prettyToFile(mti, new File(fmi.getModelFolder(), "train_info.json"));
				fullModelIdList.add(fmi);
			}
		}
		return fullModelIdList;

	}

	/**
	 * For each base model, reads its partition extract and retrains only partitions in trouble.
	 * With p1 DONE, p2 PENDING and p3 ABORTED: p3's train_info and extract state become PENDING
	 * and p3 is returned, p2 is not returned but still marks the base model PENDING, and p1 is
	 * left alone. A base without an extract contributes nothing.
	 */
	private List<FullModelId> getPartFMIsToRetrain(String[] baseFmisArray) throws IOException {
		List<FullModelId> partFmisList = new ArrayList<>();
		if(baseFmisArray == null){
			return partFmisList;
		}

		for (String baseFmiStr : baseFmisArray) {
			FullModelId baseFmi = FullModelId.parse(baseFmiStr);

			boolean needToRetrain = false;
			List<String> partitionsToSetPending = new ArrayList<>();

			PartitionedModelExtract extract = partitionedExtractService.read(baseFmi);
			if(extract!= null) {
				for (Map.Entry<String, PartitionedModelExtract.PartitionedModelSummary> elem : extract.summaries.entrySet()) {
					PartitionedModelExtract.PartitionedModelSummary summary = elem.getValue();
					FullModelId partFmi = FullModelId.parse(summary.snippet.fullModelId);
					// retrain pending and aborted partitions
					if (summary.state == PartitionedModelExtract.PartitionState.PENDING) {
						// a pending partition requires the base model to be retrained
						needToRetrain = true;
					} else if (summary.state == PartitionedModelExtract.PartitionState.ABORTED) {
						needToRetrain = true;
						ModelTrainInfo mti = partFmi.parseModelFile("train_info.json", ModelTrainInfo.class);
						mti.state = ModelTrainInfo.ModelTrainState.PENDING;
						JSON.prettyToFile(mti, partFmi.getModelFile("train_info.json"));
						partitionsToSetPending.add(elem.getKey());
						partFmisList.add(partFmi);
					}
				}
			}

			// set all ABORTED partitions back to PENDING in the extract
			if(!partitionsToSetPending.isEmpty()){
				// Extract states are updated in one call per base model, after all of its
				// partitions were visited.
				partitionedExtractService.updateStates(baseFmi, PartitionedModelExtract.PartitionState.PENDING, partitionsToSetPending.toArray(new String[0]));
			}

			if(needToRetrain){
				// mark the base model as pending
				ModelTrainInfo mti = baseFmi.parseModelFile("train_info.json", ModelTrainInfo.class);
				mti.state = ModelTrainInfo.ModelTrainState.PENDING;
				JSON.prettyToFile(mti, new File(baseFmi.getModelFolder(), "train_info.json"));
			}
		}
		return partFmisList;
	}

	/**
	 * Derives a saved-model version with new overrides: the version id is the current time in
	 * milliseconds, the origin is restored if offloaded and its folder copied, the copy is renamed
	 * and given the overrides file, then a retraining post-computation runs as a future whose
	 * response is returned. The origin type is only asserted, so with assertions off a non-saved
	 * id is not rejected here.
	 */
	public FutureResponse<String> createSavedModelVersionWithDifferentOverrides_NT(AuthCtx user, FullModelId originFmi, String newModelName, MLOverridesParams newOverridesParams) throws Exception {
		assert originFmi.type == FullModelId.Type.SAVED;
		String newVersionId = "" + System.currentTimeMillis();
		FullModelId newFmi = new FullModelId(originFmi.getProjectKey(), originFmi.getSavedModelID(), newVersionId);
		logger.info("Creating new model version '"+newFmi+"' from version '"+originFmi+"', with different override params");
		newFmi.getModelFolder().mkdir();

		offloadRestorationService.restoreIfNeeded(originFmi);
		DKUFileUtils.copyDirectory(originFmi.getModelFolder(), newFmi.getModelFolder());

		ModelUserMeta mum = newFmi.getUserMeta();
		mum.name = newModelName;
		newFmi.saveUserMeta(mum);

		JSON.prettyToFile(newOverridesParams, newFmi.getOverridesFile());
		logger.info("Starting retraining new model version with different overrides (fmi=" +newFmi +")");

		PredictionPostComputationHandler.RetrainingPTCWorkThread ft = new PredictionPostComputationHandler.RetrainingPTCWorkThread((DSSAuthCtx)user, newFmi);
		return futureService.runFuture(ft, 0L, ft.getTypeToken());

	}

	/**
	 * Analysis counterpart: the new model lives in a new session of the same task as pp1/m1, built
	 * from the origin's files, reset to PENDING and given the new overrides. The session's
	 * mltask.json is rewritten from the origin's trained-with task plus these overrides, then a
	 * retrain thread trains only this model.
	 */
	public void createTrainedModelWithDifferentOverridesAnalysis_NT(AuthCtx user, FullModelId originFmi, String newModelName, MLOverridesParams newOverridesParams) throws Exception {
		assert originFmi.type == FullModelId.Type.ANALYSIS;
		mlBaseService.failIfWorking(originFmi.getTaskLoc(), false);
		MLTaskLoc loc = originFmi.getTaskLoc();
		String newSessionId = mlBaseService.getNextSessionIdAndCreateSessionFolder(loc);
		FullModelId newFmi = new FullModelId(loc, newSessionId, "pp1", "m1");
		logger.info("Creating new model version '"+newFmi+"' from version '"+originFmi+"', with different override params");

		copyModelFilesInNewSession(originFmi, newFmi);

		ModelTrainInfo mti = newFmi.parseModelFile("train_info.json", ModelTrainInfo.class);
		mti.state = ModelTrainInfo.ModelTrainState.PENDING;
		JSON.prettyToFile(mti, new File(newFmi.getModelFolder(), "train_info.json"));

		JSON.prettyToFile(newOverridesParams, newFmi.getOverridesFile());
		// A non-classical origin throws here, after the new session folder and its copied files
		// already exist.
		SingleTargetPredictionMLTask.ClassicalPredictionMLTask task = getPreTrainEquivalentClassicalMLTask(newFmi);
		task.overridesParams = newOverridesParams;
		JSON.prettyToFile(task, newFmi.getSessionFile("mltask.json"));
		ModelUserMeta mum = newFmi.getUserMeta();
		mum.name = newModelName;
		newFmi.saveUserMeta(mum);

		List<FullModelId> toRetrain = new ArrayList<>();
		toRetrain.add(newFmi);

		AnalysisCoreParams acp;
		try(Transaction t = transactionService.beginRead()){
			// Core params for the retrain come from the analysis, read inside a read transaction.
			acp = crudService.getCoreMandatory(loc.analysisProjectKey, loc.analysisId);
		}

		logger.info("Starting retraining new model version with different overrides (fmi=" +newFmi +")");
		runRetrainThread(user, acp, newFmi.getTaskLoc(), newFmi.getSessionId(), task, toRetrain);
	}

	/**
	 * Copies regular files of the origin session, then from the origin's preprocessing folder its
	 * regular files and its model folder, which becomes the new model folder. Other preprocessing
	 * and model folders are skipped. Attributes are read without following links, so a symbolic
	 * link is neither a regular file nor a directory and is skipped, as is any entry whose
	 * attributes are null.
	 */
	private void copyModelFilesInNewSession(FullModelId originFmi, FullModelId newSessionFmi) throws IOException {
		// add the session files
		for( File sessionFile : DKUFileUtils.listFiles(originFmi.getSessionFolder())){
			File targetSessionFolder = newSessionFmi.getSessionFolder();
			BasicFileAttributes sessionFileAttributes = DKUFileUtils.getAttributesNoFollowLinksOrNull(sessionFile);
			if (sessionFileAttributes == null) continue;
			if( sessionFileAttributes.isRegularFile() ){
				FileUtils.copyFileToDirectory(sessionFile, targetSessionFolder);
			} else if( sessionFileAttributes.isDirectory() && sessionFile.getName().equals(originFmi.getPreprocessingId()) ){
				File targetPreprocessingFolder = newSessionFmi.getPreprocessingFolder();
				// add the prepro files
				for( File preprocessingFile : DKUFileUtils.listFiles(sessionFile) ){
					BasicFileAttributes preprocessingFileAttributes = DKUFileUtils.getAttributesNoFollowLinksOrNull(preprocessingFile);
					if (preprocessingFileAttributes == null) continue;
					if( preprocessingFileAttributes.isRegularFile() ){
						FileUtils.copyFileToDirectory(preprocessingFile, targetPreprocessingFolder);
					} 
					if( preprocessingFileAttributes.isDirectory() && preprocessingFile.getName().equals(originFmi.getModelId()) ){
						DKUFileUtils.copyDirectory(preprocessingFile, newSessionFmi.getModelFolder());
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the task a classical model was trained with: modeling params are reset to a copy
	 * with no algorithm enabled, then the model's algorithm meta refreshes them from its
	 * rmodeling_params.json. Non-classical tasks are rejected.
	 */
	private SingleTargetPredictionMLTask.ClassicalPredictionMLTask getPreTrainEquivalentClassicalMLTask (FullModelId fmi) throws IOException {
		PredictionMLTask task = (PredictionMLTask)fmi.getTrainedWithMLTask();
		if (!(task instanceof SingleTargetPredictionMLTask.ClassicalPredictionMLTask)) {
			throw new IllegalArgumentException("fmi "+fmi+" does not correspond to a classical ML Task");
		}
		SingleTargetPredictionMLTask.ClassicalPredictionMLTask classicalTask = (SingleTargetPredictionMLTask.ClassicalPredictionMLTask) task;
		classicalTask.modeling = PredictionModelingParams.fromPredictionModelingParamsNoEnabledAlgos(classicalTask.modeling, classicalTask.predictionType);

		PreTrainPredictionModelingParams preTrain = fmi.parseModelFile("rmodeling_params.json", PreTrainPredictionModelingParams.class);
		preTrain.algorithm.meta.refreshMLTask(classicalTask.modeling, preTrain);
		return classicalTask;
	}

	/**
	 * Returns at most one warning, listing each enabled Python algorithm that cannot honour
	 * monotonic constraints on its own dash-prefixed line; an empty list when all are compatible.
	 */
	public static List<InfoMessage> checkMonotonicConstraints(SingleTargetPredictionMLTask.TabularPredictionMLTask task){

		List<InfoMessage> msg = new ArrayList<>();
		List<String> incompatibleAlgos = new ArrayList<>();

		for (PredictionModelingParams.ClassicalMLHyperparametersSpace space : task.modeling.listAllEnabledClassicalPythonHyperparametersSpace()){
			if (!space.isCompatibleWithMonotonicConstraints()) incompatibleAlgos.add(space.getAlgorithmName());
		}
		if (incompatibleAlgos.size() > 0){
			String details = "The following selected algorithms will fail during training:";
			for (String algoName : incompatibleAlgos){
				details += "\n- " + algoName;
			}
			msg.add(InfoMessage.warning("Algorithms incompatible with monotonicity constraints.", details));
		}
		return msg;
	}

	/**
	 * Returns one warning naming the method when feature selection is PCA, ICA, correlation or
	 * Lasso; any other method gives an empty list.
	 */
	public static List<InfoMessage> checkKeepNumericalMissingAsNaN (SingleTargetPredictionMLTask.TabularPredictionMLTask task){

		List<InfoMessage> msg = new ArrayList<>();
		TabularPredictionPreprocessingParams.FeatureSelectionParams featureReduction = task.getPreprocessingParams().feature_selection_params;


		if (featureReduction.method ==TabularPredictionPreprocessingParams.FeatureSelectionMethod.PCA) {
			msg.add(InfoMessage.warning("Feature reduction (PCA) is incompatible with non-imputed empty numerical input.",
					"Fallback method (impute missing values or drop rows) will be used instead."));

		} else if (featureReduction.method ==TabularPredictionPreprocessingParams.FeatureSelectionMethod.ICA) {
			msg.add(InfoMessage.warning("Feature reduction (ICA) is incompatible with non-imputed empty numerical input.",
					"Fallback method (impute missing values or drop rows) will be used instead."));

		} else if (featureReduction.method ==TabularPredictionPreprocessingParams.FeatureSelectionMethod.CORRELATION) {
			msg.add(InfoMessage.warning("Feature reduction (correlation with target) is incompatible with non-imputed empty numerical input.",
					"Fallback method (impute missing values or drop rows) will be used instead."));

		} else if (featureReduction.method ==TabularPredictionPreprocessingParams.FeatureSelectionMethod.LASSO) {
			msg.add(InfoMessage.warning("Feature reduction (Lasso regression) is incompatible with non-imputed empty numerical input.",
					"Fallback method (impute missing values or drop rows) will be used instead."));
		}

		return msg;
	}



	/**
	 * Stops at the first repeated name and returns a single fatal message for it; names [a, b, a]
	 * report a. No duplicates, or no metrics, give an empty mutable list.
	 */
	public static List<InfoMessage> checkCustomMetricParams(List<? extends BaseCustomEvaluationMetric> customMetrics) {
		Set<String> usedCustomMetricNames = new HashSet<>();
		for (BaseCustomEvaluationMetric customMetric: customMetrics) {
			if (!usedCustomMetricNames.add(customMetric.name)) {
				String error = "Invalid custom metric configuration";
				String message = "Custom Metric name '" + customMetric.name + "' is used more than once. Custom Metric names must be unique.";
				logger.warn((String.format("%s - %s", error, message)));
				return Collections.singletonList(InfoMessage.fatal(error, message));
			}
		}
		return new ArrayList<>();
	}

	/**
	 * Validates assertions in order and returns a single fatal message for the first problem; when
	 * all pass the list is empty. Per assertion: a name is required and unique, the success ratio
	 * lies within 0 to 1 inclusive, a filter must parse against the schema, regression needs min
	 * and max with min not above max (equal allowed), and classification needs an expected class
	 * among the target values. Messages number assertions from 1.
	 */
	private static List<InfoMessage> checkAssertionsParams(SingleTargetPredictionMLTask.ClassicalPredictionMLTask task, Schema schema) {
		List<InfoMessage> warnings = new ArrayList<>();
		if (!task.predictionType.supportsMLAssertions()) {
			return Collections.singletonList(InfoMessage.fatal("Assertions not supported for " + task.predictionType));
		}
		Set<String> usedAssertionNames = new HashSet<>();
		int index = 0;
		for (MLAssertionsParams.MLAssertion assertion: task.assertionsParams.assertions) {
			if (StringUtils.isBlank(assertion.name)) {
				return Collections.singletonList(InfoMessage.fatal("Assertion name for assertion #" + (index + 1) + " is not defined"));
			}
			if (usedAssertionNames.contains(assertion.name)) {
				return Collections.singletonList(InfoMessage.fatal("Assertion name '" + assertion.name + "' is used more than once. Assertion names must be unique."));
			}
			usedAssertionNames.add(assertion.name);
			if (assertion.assertionCondition.expectedValidRatio < 0 || assertion.assertionCondition.expectedValidRatio > 1.) {
				return Collections.singletonList(InfoMessage.fatal("Success ratio (" + assertion.assertionCondition.expectedValidRatio + ") for assertion '" + assertion.name + "' is not between 0 and 1"));
			}
			if (FilterDescUtils.willFilter(assertion.filter)) {
				try {
					new Expression(FilterDescUtils.getFilterRepr(assertion.filter), schema);
				} catch (Exception e) {
					return Collections.singletonList(InfoMessage.fatal("Formula error on assertions", "'" + assertion.name + "': " + e.getMessage()));
				}
			}
			if (task.predictionType == PredictionMLTask.PredictionType.REGRESSION) {
				if (assertion.assertionCondition.expectedMinValue == null) {
					return Collections.singletonList(InfoMessage.fatal("Min value for assertion '" + assertion.name + "' is not defined"));
				}
				if (assertion.assertionCondition.expectedMaxValue == null) {
					return Collections.singletonList(InfoMessage.fatal("Max value for assertion '" + assertion.name + "' is not defined"));
				}
				if (assertion.assertionCondition.expectedMinValue > assertion.assertionCondition.expectedMaxValue) {
					return Collections.singletonList(InfoMessage.fatal("Min value > max value for assertion '" + assertion.name + "'"));
				}
			} else {
				if (!task.preprocessing.getTargetValues().contains(assertion.assertionCondition.expectedClass)) {
					return Collections.singletonList(InfoMessage.fatal("Expected class ('" + assertion.assertionCondition.expectedClass + "') for assertion '" + assertion.name + "' is unknown"));
				}
			}
			index++;
		}
		return warnings;
	}

	/**
	 * Extends a copy of the schema with columns an override condition may reference: prediction
	 * for regression and multiclass, typed like the target column; prediction_uncertainty for
	 * binary and multiclass; four interval columns when prediction intervals are on. A binary task
	 * thus gets prediction_uncertainty but no prediction column.
	 */
	private static Schema getClassicalPredictionOutcomeSchema(SingleTargetPredictionMLTask.ClassicalPredictionMLTask task, Schema schema) {
		Schema outcomeSchema = schema.getCopy();
		boolean isMulticlass = task.predictionType.equals(PredictionMLTask.PredictionType.MULTICLASS);
		if (task.predictionType.equals(PredictionMLTask.PredictionType.REGRESSION) || isMulticlass) {
			outcomeSchema.addColumn(new SchemaColumn("prediction", schema.getColumn(task.targetVariable).getType()));
		}
		if (task.predictionType.equals(PredictionMLTask.PredictionType.BINARY_CLASSIFICATION) || isMulticlass) {
			outcomeSchema.addColumn(new SchemaColumn("prediction_uncertainty", Type.DOUBLE));
		}
		if (task.uncertainty.isPredictionIntervalEnabled()) {
			outcomeSchema.addColumn(new SchemaColumn("prediction_interval_lower", Type.DOUBLE));
			outcomeSchema.addColumn(new SchemaColumn("prediction_interval_upper", Type.DOUBLE));
			outcomeSchema.addColumn(new SchemaColumn("prediction_interval_size", Type.DOUBLE));
			outcomeSchema.addColumn(new SchemaColumn("prediction_interval_relative_size", Type.DOUBLE));
		}
		return outcomeSchema;
	}

	/**
	 * Rejects types without override support and partitioned tasks, then checks overrides in
	 * order, stopping at the first fatal. Filters parse against the outcome schema, so conditions
	 * can use prediction columns. An uncertainty condition without calibration only adds a warning
	 * and checking continues. DECLINED outcomes skip value checks, and binary classification has
	 * no outcome value check.
	 */
	private static List<InfoMessage> checkOverridesParams(SingleTargetPredictionMLTask.ClassicalPredictionMLTask task, Schema schema) {
		List<InfoMessage> warnings = new ArrayList<>();
		if (!task.predictionType.supportsMLOverrides()) {
			return Collections.singletonList(InfoMessage.fatal("Overrides not supported for " + task.predictionType));
		}
		if (task.isPartitioned()) {
			return Collections.singletonList(InfoMessage.fatal("Overrides not supported for partitioned models"));
		}
		Schema outcomeSchema = getClassicalPredictionOutcomeSchema(task, schema);
		Set<String> usedOverridesNames = new HashSet<>();
		int index = 0;
		for (MLOverridesParamsBase.MLOverride<FilterDesc> override: task.overridesParams.overrides) {
			if (StringUtils.isBlank(override.name)) {
				return Collections.singletonList(InfoMessage.fatal("Override name for override #" + (index + 1) + " is not defined"));
			}
			if (usedOverridesNames.contains(override.name)) {
				return Collections.singletonList(InfoMessage.fatal("Override name '" + override.name + "' is used more than once. Override names must be unique."));
			}
			usedOverridesNames.add(override.name);
			if (FilterDescUtils.willFilter(override.filter)) {
				try {
					Expression expression = new Expression(FilterDescUtils.getFilterRepr(override.filter), outcomeSchema);
					if (!task.calibration.isEnabled() && expression.getVariables().contains("prediction_uncertainty")) {
						warnings.add(InfoMessage.warning("Uncertainty should not be used without probability calibration", "The condition using uncertainty on '" + override.name + "' won't behave as expected since probabilities aren't calibrated\nPlease enable calibration in 'Advanced' > 'Probability Calibration'"));
					}
				} catch (Exception e) {
					return Collections.singletonList(InfoMessage.fatal("Formula error on overrides", "'" + override.name + "': " + e.getMessage()));
				}
			}
			if (override.outcome.type != MLOverridesParamsBase.MLOverride.Outcome.Type.DECLINED) {
				if (task.predictionType == PredictionMLTask.PredictionType.REGRESSION) {
					if (override.outcome.minValue == null) {
						return Collections.singletonList(InfoMessage.fatal("Min value for override '" + override.name + "' is not defined"));
					}
					if (override.outcome.maxValue == null) {
						return Collections.singletonList(InfoMessage.fatal("Max value for override '" + override.name + "' is not defined"));
					}
					if (override.outcome.minValue > override.outcome.maxValue) {
						return Collections.singletonList(InfoMessage.fatal("Min value > max value for override '" + override.name + "'"));
					}
				} else if (task.predictionType == PredictionMLTask.PredictionType.MULTICLASS) {
					if (!task.preprocessing.getTargetValues().contains(override.outcome.category)) {
						return Collections.singletonList(InfoMessage.fatal("Expected class ('" + override.outcome.category + "') for override '" + override.name + "' is unknown"));
					}
				}
			}
			index++;
		}
		return warnings;
	}

	/**
	 * Runs the tabular checks, then quantile, time variable, custom fold and window checks,
	 * recording problems as messages in pts.
	 */
	private void checkTimeseriesMLTask(MLTaskLoc taskLoc, AuthCtx user, PreTrainStatus pts, PartitioningScheme partitioning, Dataset inputDataSet, SingleTargetPredictionMLTask.TimeseriesForecastingMLTask task, AnalysisCoreParams acp) throws Exception {
		checkTabularMLTask(taskLoc, user, pts, partitioning, inputDataSet, task);

		// Duplicates are found by size: [0.1, 0.5, 0.1] gives a set of 2 against a list of 3.
		HashSet<Double> uniqueQuantiles = new HashSet<>(task.quantilesToForecast);
		if (task.quantilesToForecast.size() != uniqueQuantiles.size()) {
			String message = "Duplicate quantiles were specified.";
			pts.messages.add(InfoMessage.fatal(message));
			logger.warn(message);
		}

		for (Double quantile : task.quantilesToForecast) {

			double epsilon = 1e-8;
			// Rejects quantiles with more than 4 decimals. For 0.12345, round(1234.5) / 10000 is
			// 0.1235, a gap of 0.00005, so it fails. Epsilon absorbs tiny floating-point error so
			// values such as 0.1 still pass.
			if (Math.abs(quantile - Math.round(quantile * 10_000) / 10_000.0) > epsilon) {
				String message = "Can only specify quantiles with up to 4 decimals. Got value: " + quantile;
				pts.messages.add(InfoMessage.fatal(message));
				logger.warn(message);
			}
			// Bounds are inclusive: 0.0001 and 0.9999 pass, 0 and 1 fail.
			if (quantile < 1e-4 || quantile > 1 - 1e-4) {
				String message = "Quantile values must be between 0.0001 and 0.9999. Got value: " + quantile;
				pts.messages.add(InfoMessage.fatal(message));
				logger.warn(message);
			}
		}

		MemScriptRunner.TableWithReport dataTable = dataService.getCachedUnfiltered_NOTRANSACTION(acp, user);
		// The time variable must be a temporal column of the cached unfiltered data; a blank name
		// is reported without looking the column up.
		if (StringUtils.isBlank(task.timeVariable) || !FeatureGuessUtils.isTemporal(dataTable.table.getColumn(task.timeVariable))){
			String message = "No time variable selected, or time variable does not have a 'Date' meaning.";
			pts.messages.add(InfoMessage.fatal(message));
			logger.warn(message);
		}

		// Each custom fold is checked on its own and reported with a 1-based prefix such as "Fold
		// 2 - ". Train and test are read as [start, end] pairs with the task's formatter, and a
		// parse error becomes that fold's fatal message.
		if (task.customTrainTestSplit){
			if (task.customTrainTestIntervals.isEmpty()) pts.messages.add(InfoMessage.fatal("Custom train/test split is enabled but no interval was specified."));
			DateTimeFormatter dtf = SingleTargetPredictionMLTask.TimeseriesForecastingMLTask.getDateTimeFormatter();
			for (int intervalIndex = 0; intervalIndex < task.customTrainTestIntervals.size(); intervalIndex++) {
				SingleTargetPredictionMLTask.TimeseriesForecastingMLTask.FoldInterval interval = task.customTrainTestIntervals.get(intervalIndex);
				String messagePrefix = String.format("Fold %s - ", intervalIndex + 1);

				try {
					LocalDateTime trainStart = LocalDateTime.parse(interval.train.get(0), dtf);
					LocalDateTime trainEnd = LocalDateTime.parse(interval.train.get(1), dtf);
					LocalDateTime testStart = LocalDateTime.parse(interval.test.get(0), dtf);
					LocalDateTime testEnd = LocalDateTime.parse(interval.test.get(1), dtf);

					if (trainEnd.isBefore(trainStart)) {
						pts.messages.add(InfoMessage.fatal(messagePrefix + "Train end date is before train start date."));
					}
					// Test may start exactly at train end; only a start before it is reported.
					if (testStart.isBefore(trainEnd)) {
						pts.messages.add(InfoMessage.fatal(messagePrefix + "Test start date is before train end date."));
					}
					if (testEnd.isBefore(testStart)) {
						pts.messages.add(InfoMessage.fatal(messagePrefix + "Test end date is before test start date."));
					}
					TimestepParams.TimeUnitQuantity timeUnitQuantity = task.timestepParams.timeunit.toTimeUnitQuantity();


					long theoreticalMaxTestTimesteps;
					// Business days are counted by walking dates; any other unit measures the test
					// span in whole units. With daily steps of 1 and predictionLength 7, a 4-day
					// test span is reported as too short; with steps of 2 units, 14 units are
					// needed.
					if (task.timestepParams.timeunit == TimestepParams.Timeunit.BUSINESS_DAY) {
						theoreticalMaxTestTimesteps = countBusinessDaysBetween(testStart, testEnd);
					} else {
						theoreticalMaxTestTimesteps = timeUnitQuantity.unit.between(testStart, testEnd);
					}
					if (task.predictionLength * task.timestepParams.numberOfTimeunits > theoreticalMaxTestTimesteps){
						pts.messages.add(InfoMessage.fatal(messagePrefix + "Test length is shorter than "+task.predictionLength + " timesteps (1 forecast horizon)"
								+ (task.timestepParams.numberOfTimeunits > 1 ? "s" : "")));
					}
				}
				catch (DateTimeParseException e) {
					pts.messages.add(InfoMessage.fatal(messagePrefix + e.getMessage()));
				}
			}
		}
		PredictionParameterChecks checks = new PredictionParameterChecks(task.modeling, task.preprocessing);
		try {
			task.preprocessing.validateWindowsAndShifts(checks, task);
			pts.messages.addAll(checks.getMessages());
		} catch (IllegalArgumentException e) {
			pts.messages.add(InfoMessage.fatal(e.getMessage()));
		}

	}

	/**
	 * Counts weekdays from start inclusive to end exclusive, one calendar day at a time, keeping
	 * the time of day. A Friday to the following Monday gives 1, and an end not after start gives
	 * 0.
	 */
	private static long countBusinessDaysBetween(LocalDateTime start, LocalDateTime end) {
		long businessDays = 0;
		LocalDateTime currentDate = start;

		while (currentDate.isBefore(end)) {
			DayOfWeek dayOfWeek = currentDate.getDayOfWeek();
			if (dayOfWeek != DayOfWeek.SATURDAY && dayOfWeek != DayOfWeek.SUNDAY) {
				businessDays++;
			}
			currentDate = currentDate.plusDays(1);
		}

		return businessDays;
	}

	/**
	 * Adds the code env warning, if any, then checks container selection against the internal env
	 * matching the task's prediction type.
	 */
	private void checkDeepHubMLTask(AuthCtx user, String projectKey, PreTrainStatus pts, SingleTargetPredictionMLTask.DeepHubPredictionMLTask pmlTask) throws IOException, DKUSecurityException {
		InfoMessage message = checkDeepHubCodeEnv(pmlTask);
		if (message != null) {
			pts.messages.add(message);
		}
		String deephubCodeEnvName = DSSInternalCodeEnvsService.getCodeEnvName(dssInternalCodeEnvsService.getDSSInternalCodeEnvTypeForDeepHub(pmlTask.predictionType));
		mlBaseService.checkVisualMLContainerSelection(user, pts, deephubCodeEnvName, projectKey, pmlTask);
	}

	/**
	 * Returns null only when the task explicitly selects the internal env named for its prediction
	 * type; any other selection, builtin included, gets a warning whose code tells whether that
	 * env is installed but unused or not installed.
	 */
	public InfoMessage checkDeepHubCodeEnv(SingleTargetPredictionMLTask.DeepHubPredictionMLTask pmlTask) throws IOException {
		DSSInternalCodeEnvsService.DSSInternalCodeEnvType dssInternalCodeEnvType = dssInternalCodeEnvsService.getDSSInternalCodeEnvTypeForDeepHub(pmlTask.predictionType);
		String codeEnvName = DSSInternalCodeEnvsService.getCodeEnvName(dssInternalCodeEnvType);
		if (pmlTask.envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV && pmlTask.envSelection.envName.equals(codeEnvName)) {
			return null;
		}
		if (dssInternalCodeEnvsService.getCodeEnv_NT(dssInternalCodeEnvType).isPresent()) {
			return InfoMessage.warning(CodeEnvCodes.ERR_CODEENV_NOT_USING_LATEST_DEEPHUB_ENV, "Runtime is not using the latest code environment for " + pmlTask.predictionType + " (" + codeEnvName + ").");
		} else {
			return InfoMessage.warning(CodeEnvCodes.ERR_CODEENV_MISSING_DEEPHUB_ENV, "Runtime is not using the latest code environment for " + pmlTask.predictionType + " (not installed).");
		}
	}

	/**
	 * Runs the tabular checks, then requires at least one feature with the TREATMENT role and
	 * forbids the treatment variable as the group column of a grouped k-fold search.
	 */
	private void checkCausalMLTask(MLTaskLoc taskLoc, AuthCtx user, PreTrainStatus pts, PartitioningScheme partitioning, Dataset inputDataSet, SingleTargetPredictionMLTask.CausalPredictionMLTask task) throws Exception {
		checkTabularMLTask(taskLoc, user, pts, partitioning, inputDataSet, task);
		boolean noTreatment = true;
		for (FeaturePreprocessingParams params : task.preprocessing.per_feature.values()){
			if (params.role == FeaturePreprocessingParams.Role.TREATMENT){
				noTreatment = false;
				break;
			}
		}
		if (noTreatment){
			String message = "No treatment selected";
			pts.messages.add(InfoMessage.fatal(message));
			logger.warn(message);
		}
		if (task.modeling.gridSearchParams.mode == PredictionModelingParams.GridSearchCrossValidationMode.KFOLD &&
				task.modeling.gridSearchParams.grouped &&
				task.modeling.gridSearchParams.groupColumnName != null &&
				task.modeling.gridSearchParams.groupColumnName.equals(task.treatmentVariable)
		){
			pts.messages.add(
				InfoMessage.fatal("Treatment variable cannot be group k-fold column",
				String.format("The treatment column (%s) has been selected as the group column for group k-fold hyperparameter search.", task.treatmentVariable))
			);
		}
	}


    /**
     * Builds the pre-train status shown before training and used by
     * checkPredictionTaskDuringTraining_NT, which turns its first fatal message into an exception.
     * General task checks run first and a failure there returns at once with a single fatal; split
     * schema, sampling and group checks follow, then the checks for the task's concrete class. A
     * two-dataset split without a test set throws instead of adding a message.
     */
    public PreTrainStatus getPreTrainStatus_NT(MLTaskLoc taskLoc, AuthCtx user, AnalysisCoreParams coreParams, PredictionMLTask pmlTask) throws Exception {
        PreTrainStatus pts = new PreTrainStatus();

        PartitioningScheme partitioning = null;
        Dataset inputDataSet = null;

        try (Transaction t = transactionService.beginRead()) {
            // Partitioning is read only for partitioned tasks and stays null otherwise, which
            // makes checkTabularMLTask skip its partitioning checks.
            inputDataSet = datasetAccessService.getMandatoryFromRef(taskLoc.analysisProjectKey, coreParams.inputDatasetSmartName);
            if(pmlTask.isPartitioned())
                partitioning = inputDataSet.getPartitioningSchema();
        }

        try {
            DKUMLUtils.checkPredictionTaskBeforeTraining(pmlTask);
        } catch (Exception e) { // Catch all exceptions to report them as messages
            logger.warn("Check task failed", e);
            pts.messages.add(InfoMessage.fatal(e.getMessage()));
            return pts;
        }

        GuessStatus guessStatus = taskLoc.getGuessStatus();
        // A previous guess that ended in CAN_CHANGE_SETTINGS with an error message is surfaced as
        // a warning.
        if (guessStatus != null && GuessStatus.GuessState.CAN_CHANGE_SETTINGS.equals(guessStatus.state) &&
                StringUtils.isNotBlank(guessStatus.error.message)) {
            pts.messages.add(InfoMessage.warning(guessStatus.error.message));
        }

        // Split status is computed only for non-Spark backends and stays null for Spark ones.
        if (!pmlTask.backendType.isSparkBased()) {
            pts.splitStatus = splitsService.getSplitStatus_NT(coreParams, taskLoc, pmlTask, user);
        }
        // Each policy checks the inferred schema of the datasets it reads against the
        // preprocessing params; the single-dataset policies skip the check when no dataset name is
        // set.
        switch(pmlTask.splitParams.ttPolicy) {
            case EXPLICIT_FILTERING_SINGLE_DATASET :
                if (pmlTask.splitParams.efsdDatasetSmartName != null) {
                    Schema trainSchema = analysisDataService.getInferredSchemaForML_NT(coreParams, pmlTask.splitParams.efsdDatasetSmartName, user);
                    pts.messages.addAll(MLSchemaComparator.checkForTrain("In train set " +  pmlTask.splitParams.efsdDatasetSmartName, pmlTask.getPreprocessingParams(), trainSchema));
                }
                break;
            case EXPLICIT_FILTERING_TWO_DATASETS:
                Schema trainSchema = analysisDataService.getInferredSchemaForML_NT(coreParams, pmlTask.splitParams.eftdTrain.datasetSmartName, user);
                pts.messages.addAll(MLSchemaComparator.checkForTrain("In train set " + pmlTask.splitParams.eftdTrain.datasetSmartName,  pmlTask.getPreprocessingParams(), trainSchema));

                if (pmlTask.splitParams.eftdTest == null) {
                    throw new IllegalArgumentException("Test set is not set");
                }

                Schema testSchema = analysisDataService.getInferredSchemaForML_NT(coreParams, pmlTask.splitParams.eftdTest.datasetSmartName, user);
                pts.messages.addAll(MLSchemaComparator.checkForTrain("In test set " + pmlTask.splitParams.eftdTest.datasetSmartName,  pmlTask.getPreprocessingParams(), testSchema));
                break;
            case SPLIT_SINGLE_DATASET:
                if(pmlTask.splitParams.ssdDatasetSmartName != null) {
                    Schema trainSchema1 = analysisDataService.getInferredSchemaForML_NT(coreParams, pmlTask.splitParams.ssdDatasetSmartName, user);
                    pts.messages.addAll(MLSchemaComparator.checkForTrain("In train set " + pmlTask.splitParams.ssdDatasetSmartName,  pmlTask.getPreprocessingParams(), trainSchema1));
                }
                break;
            default:
                break;
        }

        // For sampling methods needing a column, that column must exist in the input dataset
        // schema, so a column created by the preparation script is reported as missing.
        if(pmlTask.splitParams.ssdSelection.samplingMethod.needsColumn) {
            String samplingColumn = pmlTask.splitParams.ssdSelection.column;
            if (!inputDataSet.getSchema().getColumns().stream().anyMatch(p -> p.getName().equals(samplingColumn))) {
                pts.messages.add(InfoMessage.warning(
                    "Missing column for sampling method",
                    String.format("Column '%s' is used for sampling but does not exist in the input dataset as it was created in the script. Select a column from the input dataset for sampling (Train / Test Set tab).", samplingColumn))
                );
            }
        }

        if (pmlTask.splitParams.ssdGrouped) {
            if (pmlTask.splitParams.ssdGroupColumnName == null) {
                pts.messages.add(InfoMessage.warning("Group k-fold column name required",
                        "Group k-fold train/test split has been selected, but a group column has not been selected. " +
                                "Please select a group column to use group k-fold train/test split."));
            }
        }

        // DeepHub tasks skip the tabular checks; every other known class runs them through its own
        // check method.
        if (pmlTask instanceof SingleTargetPredictionMLTask.DeepHubPredictionMLTask) {
            checkDeepHubMLTask(user, taskLoc.analysisProjectKey, pts, (SingleTargetPredictionMLTask.DeepHubPredictionMLTask)pmlTask);
            return pts;
        } else if (pmlTask instanceof SingleTargetPredictionMLTask.ClassicalPredictionMLTask) {
            SingleTargetPredictionMLTask.ClassicalPredictionMLTask task = (SingleTargetPredictionMLTask.ClassicalPredictionMLTask) pmlTask;
            Schema schema = analysisDataService.getInferredSchemaForML_NT(coreParams, user);
            checkClassicalMLTask(taskLoc, user, pts, partitioning, inputDataSet, task, schema);
            return pts;
        } else if (pmlTask instanceof SingleTargetPredictionMLTask.CausalPredictionMLTask) {
            SingleTargetPredictionMLTask.CausalPredictionMLTask task = (SingleTargetPredictionMLTask.CausalPredictionMLTask) pmlTask;
            checkCausalMLTask(taskLoc, user, pts, partitioning, inputDataSet, task);
            return pts;
        } else if (pmlTask instanceof SingleTargetPredictionMLTask.TimeseriesForecastingMLTask) {
            SingleTargetPredictionMLTask.TimeseriesForecastingMLTask task = (SingleTargetPredictionMLTask.TimeseriesForecastingMLTask) pmlTask;
            checkTimeseriesMLTask(taskLoc, user, pts, partitioning, inputDataSet, task, coreParams);
            return pts;
        } else if (pmlTask instanceof MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask) {
            MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask task = (MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask) pmlTask;
            checkMultiTargetRegressionMlTask(pts, task);
            return pts;
        } else {
            throw new IllegalArgumentException("Unknown PredictionMLTask: " + pmlTask.getClass().getName());
        }
    }

    /**
     * With GRID as the current strategy nothing is incompatible and the map is empty. Otherwise
     * each modeling set whose algorithm supports less than the current strategy maps its generated
     * name to the strategy it falls back to; modeling params of another class throw.
     */
    private HashMap<String, String> listAlgosIncompatibleWithSearchStrategy(WorkSet workSet, PredictionModelingParams.GridSearchParams.Strategy currentStrategy) throws Exception {
        if(currentStrategy == PredictionModelingParams.GridSearchParams.Strategy.GRID) return new HashMap<>();
        HashMap<String, String> algosIncompatibleWithSearchStrategy = new HashMap<>();
        for (WorkSet.PreprocessingSet pps : workSet.preprocessingSets) {
            for (WorkSet.ModelingSet ms : pps.modelingSets) {
                if(!(ms.modelingParams instanceof PreTrainPredictionModelingParams)) {
                    throw new IllegalArgumentException("Unsupported modeling params: " + ms.modelingParams.getClass().getSimpleName());
                }
                PreTrainPredictionModelingParams rpmp = (PreTrainPredictionModelingParams)ms.modelingParams;
                Optional<PredictionModelingParams.GridSearchParams.Strategy> maxSupportedStrategy = rpmp.checkMaximumSearchStrategy(currentStrategy);
                maxSupportedStrategy.ifPresent(strategy -> algosIncompatibleWithSearchStrategy.put(rpmp.generateName(), maxSupportedStrategy.get().name()));
            }
        }
        return algosIncompatibleWithSearchStrategy;
    }

    /**
     * Expands the task with the placeholder session id and applies the check above to its current
     * strategy.
     */
    public HashMap<String, String> listAlgosIncompatibleWithSearchStrategy(SingleTargetPredictionMLTask.TabularPredictionMLTask task) throws Exception {

        PredictionModelingParams.GridSearchParams.Strategy currentStrategy = task.modeling.gridSearchParams.strategy;
        WorkSet workSet = TabularPredictionParamsExpander.createFromMLTask(task, "__no_session__").expand();
        return listAlgosIncompatibleWithSearchStrategy(workSet, currentStrategy);
    }

    /**
     * Estimates how many partitions will be trained: ALL lists the dataset's partitions and gives
     * 0 if listing fails, LATEST_N gives N as configured, SELECTED gives the selection size (0
     * when null), anything else 0. A 0 later multiplies the fit estimate down to 0.
     */
    private int countNumPartitionsAboutToBeTrained(SingleTargetPredictionMLTask.TabularPredictionMLTask task, AuthCtx user, Dataset inputDataset){
        StreamableDatasetSelection ssdSelection = task.partitionedModel.ssdSelection;
        switch(ssdSelection.partitionSelectionMethod){
            case ALL:
                try(DatasetHandler datasetHandler = DatasetHandlerFactory.build(user, inputDataset)){
                    return datasetHandler.listPartitions().size();
                } catch (Exception e){
                    logger.warn("Could not compute number of partitions");
                    return 0;
                }
            case LATEST_N:
                return ssdSelection.latestPartitionsN;
            case SELECTED:
                if(null != ssdSelection.selectedPartitions)
                    return ssdSelection.selectedPartitions.size();
                else return 0;
            default:
                return 0;
        }

    }


    /**
     * Fills pts with checks shared by tabular tasks and with the fit estimate. Fits add each
     * modeling set's estimatedTrains plus nFolds per modeling set under k-fold, unless the search
     * is CUSTOM: sets with 10 and 5 trains under 5 folds give 15 + 5×2 = 25. A partitioned task
     * multiplies that by the partition count, 4 partitions giving 100, and a time-bound-only
     * search resets it to 0.
     */
    private void checkTabularMLTask(MLTaskLoc taskLoc, AuthCtx user, PreTrainStatus pts,
            PartitioningScheme partitioning, Dataset inputDataSet, SingleTargetPredictionMLTask.TabularPredictionMLTask task) {

        pts.messages.addAll(checkCustomMetricParams(task.modeling.metrics.getCustomMetrics()));

        boolean noTarget = true;
        for (FeaturePreprocessingParams params : task.getPreprocessingParams().per_feature.values()) {
            if (params.role.isInput()) {
                pts.nbInputFeatures += 1;
            }
            if (params.role == FeaturePreprocessingParams.Role.TARGET) {
                noTarget = false;
            }
        }

        if (task.splitParams.kfold && task.splitParams.ssdGrouped) {
            if (task.splitParams.ssdGroupColumnName != null && task.splitParams.ssdGroupColumnName.equals(task.targetVariable)) {
                pts.messages.add(InfoMessage.fatal("Target variable cannot be group k-fold column",
                    String.format("The target column (%s) has been selected as the group column for group k-fold train/test split.", task.targetVariable)));
            }
        }
        if (task.modeling.gridSearchParams.mode == PredictionModelingParams.GridSearchCrossValidationMode.KFOLD) {
            if (task.modeling.gridSearchParams.grouped) {
                if (task.modeling.gridSearchParams.groupColumnName != null && task.modeling.gridSearchParams.groupColumnName.equals(task.targetVariable)) {
                    String targetRoleName = task instanceof SingleTargetPredictionMLTask.CausalPredictionMLTask ? "Outcome" : "Target";
                    pts.messages.add(InfoMessage.fatal(String.format("%s variable cannot be group k-fold column", targetRoleName),
                            String.format("The %s column (%s) has been selected as the group column for group k-fold hyperparameter search.", targetRoleName.toLowerCase(), task.targetVariable)));
                }
            }
        }

        if (noTarget) {
            String message;
            if (task instanceof SingleTargetPredictionMLTask.CausalPredictionMLTask) {
                message = "No outcome selected";
            } else {
                message = "No target selected";
            }
            pts.messages.add(InfoMessage.fatal(message));
            logger.warn(message);
        }

        // An unlimited search is reported as a fatal message and the other checks still run, with
        // the flag left false.
        boolean isTimeBoundOnlySearch = false;
        try {
            isTimeBoundOnlySearch = isTimeBoundOnlySearch(task.modeling.gridSearchParams);
        } catch (IllegalArgumentException e) {
            pts.messages.add(InfoMessage.fatal(e.getMessage()));
            logger.warn(e.getMessage());
        }

        try {
            WorkSet ws = TabularPredictionParamsExpander.createFromMLTask(task, "__no_session__").expand();
            pts.messages.addAll(ws.messages);
            HashMap<String, String> algosIncompatibleWithSearchStrategy =
                    listAlgosIncompatibleWithSearchStrategy(ws, task.modeling.gridSearchParams.strategy);
            List<String> incompatibleSearchStrategyDetails = new ArrayList<>();
            algosIncompatibleWithSearchStrategy.forEach((algoName, maxStrategy) -> {
                incompatibleSearchStrategyDetails.add(String.format("- %s (will fall back to %s search)", algoName, maxStrategy));
            });
            if (!incompatibleSearchStrategyDetails.isEmpty()) {
                String message = "The following algorithms are not compatible with the selected search strategy:";
                pts.messages.add(InfoMessage.warning(message, String.join("\n", incompatibleSearchStrategyDetails)));
            }

            boolean customGridSearch = task.modeling.gridSearchParams.mode == PredictionModelingParams.GridSearchCrossValidationMode.CUSTOM;
            for (WorkSet.PreprocessingSet pps : ws.preprocessingSets) {
                for (WorkSet.ModelingSet ms : pps.modelingSets) {
                    pts.nbModelsPreGS += 1;
                    if (!customGridSearch) {
                        pts.estimatedTotalFits += ms.estimatedTrains;
                    }
                    if (ms.pluginAlgoCustomGridSearch) {
                        pts.pluginAlgoCustomGridSearch = true;
                    }
                }
                if (!customGridSearch) {
                    if (task.splitParams.kfold) {
                        pts.estimatedTotalFits += task.splitParams.nFolds * pps.modelingSets.size();
                    }
                }
            }
            // Distributed search caps containers at nContainers times the concurrent models: 2
            // containers, maxConcurrentModelTraining 3, 2 models and 4 partitions give 2×min(3, 8)
            // = 6, and without partitions 2×min(3, 2) = 4.
            if(task.partitionedModel.enabled){
            	pts.partitionedModelEnabled = true;
            	int nbPartitions = countNumPartitionsAboutToBeTrained(task, user, inputDataSet);
            	// The limit comes from dku.ml.prediction.highPartitionCountLimit, 500 when unset,
            	// and only triggers a warning.
            	if(nbPartitions > DKUApp.getParams().getIntParam("dku.ml.prediction.highPartitionCountLimit", 500)){
            		pts.messages.add(InfoMessage.warning("Number of partitions is unusually high", 
            				"A model with " + nbPartitions + " partitions is about to be trained. Models with lots of partitions have chances to fail training."));
            	}
            	pts.estimatedTotalFits *= (nbPartitions);
            	if(task.modeling.gridSearchParams.distributed) {
                    int maxNbModelsPerContainer = Math.min(task.maxConcurrentModelTraining, pts.nbModelsPreGS * nbPartitions);
                    pts.maxConcurrentK8sContainers = (task.modeling.gridSearchParams.nContainers) * maxNbModelsPerContainer;
            	}
            } else if(task.modeling.gridSearchParams.distributed) {
            	pts.maxConcurrentK8sContainers = (task.modeling.gridSearchParams.nContainers) * Math.min(task.maxConcurrentModelTraining, pts.nbModelsPreGS);
            }
            if (isTimeBoundOnlySearch) {
                // No fit count estimate for time-bound only searches
                pts.estimatedTotalFits = 0;
            }
            pts.timeout = task.modeling.gridSearchParams.timeout;
            if (pts.nbModelsPreGS == 0) {
                pts.messages.add(InfoMessage.warning("You have not selected any algorithm"));
            }

            // The custom grid search flag is set only when CUSTOM mode has more than one model.
            pts.customGridSearch = customGridSearch && pts.nbModelsPreGS > 1;
        } catch (Exception e) {
            logger.warn("Expansion failed", e);
            pts.messages.add(InfoMessage.fatal("Could not prepare models", ExceptionUtils.getMessageWithCauses(e)));
        }

        // A non-null scheme means the task is partitioned. An unpartitioned dataset is fatal; on a
        // partitioned one, each dimension also used as a non-rejected feature gets a warning whose
        // wording depends on whether the dimension type is "value".
        if (partitioning != null) {
            if (!partitioning.isPartitioned()) {
                String message = "Partitioned model is enabled but dataset is not partitioned.";
                pts.messages.add(InfoMessage.fatal(message));
                logger.warn(message);
            } else {
                for (String dimensionName : partitioning.getDimensionNames()) {
                    if (task.getPreprocessingParams().per_feature.containsKey(dimensionName)
                            && task.getPreprocessingParams().per_feature.get(dimensionName).role != FeaturePreprocessingParams.Role.REJECT) {
                        String message = "Feature \"" + dimensionName + "\" is not rejected but is also a partitioning dimension.";
                        String details =
                                "This feature "
                                        + ("value".equals(partitioning.getDimension(dimensionName).getType())
                                        ? " is constant for each partition, and thus of no"
                                        : " may be constant for each partition and/or of little")
                                        + " use to the model, but causes issues if required when scoring. You should reject it.";

                        pts.messages.add(InfoMessage.warning(message, details));
                        logger.warn(message);
                    }
                }
            }
        }

        // The runtime check runs only on design nodes and only for Python-based backends.
        if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.DESIGN && task.backendType.isPythonBased()) {
            mlBaseService.checkVisualMlRuntime(user, pts, taskLoc.analysisProjectKey, task);
        }
    }

    /**
     * Runs the tabular checks, then classical ones: weight and time variables when those options
     * are on, assertions and overrides when present, no k-fold with prediction intervals,
     * monotonic and kept-NaN warnings when enabled, and the two warnings tied to the tabicl
     * modeling params.
     */
    private void checkClassicalMLTask(MLTaskLoc taskLoc, AuthCtx user, PreTrainStatus pts,
                                   PartitioningScheme partitioning, Dataset inputDataSet,
                                   SingleTargetPredictionMLTask.ClassicalPredictionMLTask task, Schema schema) {

        checkTabularMLTask(taskLoc, user, pts, partitioning, inputDataSet, task);

        if (task.weight.isSampleWeightEnabled() &&
                (task.weight.sampleWeightVariable == null || task.weight.sampleWeightVariable.isEmpty())) {
            String message = "\"Sample weights\" option is enabled but no weight variable is selected.";
            pts.messages.add(InfoMessage.fatal(message));
            logger.warn(message);
        }

        if (task.time.isTimeOrderingEnabled() &&
                (task.time.timeVariable == null || task.time.timeVariable.isEmpty())) {
            String message = "\"Time ordering\" is enabled but no time variable is selected.";
            pts.messages.add(InfoMessage.fatal(message));
            logger.warn(message);
        }

        if (task.assertionsParams != null && task.assertionsParams.hasAssertions()) {
            pts.messages.addAll(checkAssertionsParams(task, schema));
        }

        if (task.overridesParams != null && task.overridesParams.hasOverrides()) {
            pts.messages.addAll(checkOverridesParams(task, schema));
        }

        if (task.uncertainty.isPredictionIntervalEnabled() && task.splitParams.kfold) {
            pts.messages.add(InfoMessage.fatal("Kfold is not supported when prediction interval coverage is enabled"));
        }

        if (task.preprocessing.isMonotonicConstrainedEnabled()) {
            pts.messages.addAll(checkMonotonicConstraints(task));
        }

        if (task.preprocessing.isKeepMissingAsNaNEnabled()) {
            pts.messages.addAll(checkKeepNumericalMissingAsNaN(task));
        }

        if (task.modeling.tabicl_classification != null && task.modeling.tabicl_classification.enabled) {
            String message = "TabICL v1 is deprecated and will be removed in a future DSS release. Please migrate to TabICL v2.";
            pts.messages.add(InfoMessage.warning(message));
            logger.warn(message);
        }

        // The memory warning needs both a v2 variant enabled and a local run without the required
        // cgroups.
        if (isTabICLv2Enabled(task) && runsOnDSSHostWithoutCgroups(taskLoc, user, task)) {
            pts.messages.add(InfoMessage.warning(
                    "TabICL v2 is running locally without cgroups.",
                    "TabICL v2 can consume a large amount of memory. Use containerized execution or configure cgroups for "
                            + "\"In-memory machine learning & Generative AI\" and \"Python + R recipes\" before training."
            ));
        }
    }

    /**
     * Either the classification or the regression v2 params count; a null params object counts as
     * disabled.
     */
    private boolean isTabICLv2Enabled(SingleTargetPredictionMLTask.ClassicalPredictionMLTask task) {
        return (task.modeling.tabiclv2_classification != null && task.modeling.tabiclv2_classification.enabled)
                || (task.modeling.tabiclv2_regression != null && task.modeling.tabiclv2_regression.enabled);
    }

    /**
     * Returns false when cgroups are enabled with targets for both ML kernels and Python/R
     * recipes. Otherwise it returns true only when no container config is selected for the task;
     * if resolving the selection throws, it returns false, so no warning is shown.
     */
    private boolean runsOnDSSHostWithoutCgroups(MLTaskLoc taskLoc, AuthCtx user, SingleTargetPredictionMLTask.ClassicalPredictionMLTask task) {
        GeneralSettingsDAO.LocalProcessesCgroupsSettings cgroupSettings = ApplicationConfigurator.getGeneralSettings().cgroupSettings;
        boolean hasRequiredCgroups = cgroupSettings.enabled
                && !cgroupSettings.mlKernels.targets.isEmpty()
                && !cgroupSettings.pythonRRecipes.targets.isEmpty();
        if (hasRequiredCgroups) return false;

        try {
            return new ContainerExecConfigSelector()
                    .selectForML_autoTXN(user, taskLoc.analysisProjectKey, task.containerSelection, task.backendType) == null;
        } catch (IOException | DKUSecurityException e) {
            logger.warn("Failed to resolve containerized execution for TabICL v2", e);
            return false;
        }
    }

    /**
     * Adapts a duplicated task's partition selection to the target dataset. With the same
     * partitioned scheme, a SELECTED list keeps only partitions present in the target: {a, b, c}
     * against a target holding a and c gives [a, c] in set order, and if none remain the selection
     * falls back to ALL. Any other scheme change resets the partitioned model params and the split
     * selection to ALL.
     */
    private void fixPartitioningForDuplication(SingleTargetPredictionMLTask.TabularPredictionMLTask task, PartitioningScheme partitioningTo, PartitioningScheme partitioningFrom, List<Partition> partitionsTo) {
        if (partitioningTo.isPartitioned() && partitioningFrom.equals(partitioningTo)) {
            // still partitioned : check for SELECTED
            if (DatasetSelection.PartitionSelectionMethod.SELECTED.equals(task.partitionedModel.ssdSelection.partitionSelectionMethod)) {
                Set<String> newPartitions = new HashSet<>();
                Set<String> partitionSet = new HashSet<>(task.partitionedModel.ssdSelection.selectedPartitions);
                int numSelectedPartitions = partitionSet.size();
                for (Partition p : partitionsTo) {
                    String partition = p.id();
                    if (partitionSet.contains(partition)) {
                        newPartitions.add(partition);
                    }
                    // The scan stops early once every selected partition has been found.
                    if (newPartitions.size() == numSelectedPartitions) {
                        break;
                    }
                }
                if (newPartitions.isEmpty()) {
                    task.partitionedModel.ssdSelection.selectedPartitions = null;
                    task.partitionedModel.ssdSelection.partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.ALL;
                } else {
                    task.partitionedModel.ssdSelection.selectedPartitions = new ArrayList<>(newPartitions);
                }
                // The split's selection is kept in step with the partitioned model's, including a
                // switch to ALL.
                task.splitParams.ssdSelection.selectedPartitions = task.partitionedModel.ssdSelection.selectedPartitions;
                task.splitParams.ssdSelection.partitionSelectionMethod = task.partitionedModel.ssdSelection.partitionSelectionMethod;
            }
        } else {
            task.partitionedModel = new PartitionedModelParams();
            task.splitParams.ssdSelection.partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.ALL;
            task.splitParams.ssdSelection.selectedPartitions = null;
        }
    }

    /**
     * Delegates to the classical guesser; the task is changed in place and not saved here.
     */
    public void fixUpAlgoDifferentPredType(SingleTargetPredictionMLTask.ClassicalPredictionMLTask task, AuthCtx user, AnalysisCoreParams cp) throws Exception {
        ClassicalPredictionGuesser guesser = (ClassicalPredictionGuesser) getGuesser(cp, task, user);
        guesser.fixUpAlgoDifferentPredType();
    }

    /**
     * Existing task names of the analysis are registered, duplicates accepted, and the wanted name
     * is transmogrified against them.
     */
    private String newTaskName(AnalysisCoreParams acp, String wantedName) throws Exception {
        List<AnalysisCRUDService.MLTaskHead> mlTasks;
        try (Transaction t = transactionService.beginRead()) {
            mlTasks = crudService.listMLTasks(acp.projectKey, acp.id, false);
        }
        StringTransmogrifier transmogrifier = new StringTransmogrifier(" ", 1);
        for (AnalysisCRUDService.MLTaskHead head : mlTasks) {
            transmogrifier.addAlreadyTransmogrifiedAcceptDupes(head.name);
        }
        return transmogrifier.transmogrify(wantedName);
    }

    /**
     * Target names appear in the task name while their joined form fits in 40 characters; three
     * targets joining to 45 characters give "Predicting 3 targets".
     */
    private String getMultiTargetTaskName(MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask task) {
        String targets = task.targetsToString();
        if (targets.length() <= 40) {
            return "Predict multiple targets: " + targets;
        }
        return "Predicting " + task.multiTargetVariables.size() + " targets";
    }

    /**
     * Creates a task of the class matching backend, prediction type and guess policy, saves it,
     * sets up its folder and read ACLs, marks it as guessing and starts InitialGuessWorkThread as
     * a future. The new id returns at once; the guess thread saves guessed settings and clears the
     * mark when it finishes.
     */
    public String createAndGuess_NT(AuthCtx user, AnalysisCoreParams cp, @Nullable String targetVariable, @Nullable List<String> multiTargetVariables, @Nullable String managedFolderSmartId, MLTask.BackendType mlBackendType, MLSparkParams sparkParams, PredictionGuessPolicy guessPolicy,
                                    PredictionMLTask.@Nullable PredictionType predictionType, @Nullable String timeVariable, @Nullable List<String> timeseriesIdentifiers, @Nullable String treatmentVariable) throws Exception {
        validateTargetGuessArguments(predictionType, targetVariable, multiTargetVariables);
        PredictionMLTask task;
        switch (mlBackendType) {
            // These backends always build a classical task; predictionType plays no part in the
            // choice but is still passed to the guess thread.
            case MLLIB :
            case H2O :
            case KERAS :
                SingleTargetPredictionMLTask.ClassicalPredictionMLTask classicalMlTask = new SingleTargetPredictionMLTask.ClassicalPredictionMLTask();
                classicalMlTask.setGuessPolicy(guessPolicy);
                classicalMlTask.name = newTaskName(cp, "Predict " + targetVariable);
                task = classicalMlTask;
                break;

            case VERTICA:
                throw new IllegalArgumentException("Cannot create MLTask: Vertica backend is deprecated");

            case PY_MEMORY:
                // Choice order: multi-target type first, then the causal guess policy whatever the
                // type, then timeseries, else classical.
                if (predictionType == PredictionMLTask.PredictionType.MULTI_TARGET_REGRESSION) {
                    MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask multiTargetRegressionMLTask = new MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask();
                    multiTargetRegressionMLTask.multiTargetVariables = multiTargetVariables;
                    multiTargetRegressionMLTask.guessPolicy = guessPolicy;
                    multiTargetRegressionMLTask.name = newTaskName(cp, getMultiTargetTaskName(multiTargetRegressionMLTask));
                    multiTargetRegressionMLTask.setPredictionType(PredictionMLTask.PredictionType.MULTI_TARGET_REGRESSION);
                    multiTargetRegressionMLTask.managedFolderSmartId = managedFolderSmartId;
                    task = multiTargetRegressionMLTask;
                } else {
                    if (guessPolicy == PredictionGuessPolicy.CAUSAL_PREDICTION) {
                        if (treatmentVariable == null || treatmentVariable.isEmpty()) {
                            throw new IllegalArgumentException("Missing treatment variable");
                        }
                        SingleTargetPredictionMLTask.CausalPredictionMLTask causalPredictionMLTask = new SingleTargetPredictionMLTask.CausalPredictionMLTask();
                        causalPredictionMLTask.treatmentVariable = treatmentVariable;
                        causalPredictionMLTask.name = newTaskName(cp, "Predict effect of " + treatmentVariable + " on " + targetVariable);
                        causalPredictionMLTask.setGuessPolicy(PredictionGuessPolicy.CAUSAL_PREDICTION);
                        task = causalPredictionMLTask;
                    } else if (predictionType == PredictionMLTask.PredictionType.TIMESERIES_FORECAST) {
                        SingleTargetPredictionMLTask.TimeseriesForecastingMLTask timeseriesMlTask = new SingleTargetPredictionMLTask.TimeseriesForecastingMLTask();
                        timeseriesMlTask.setPredictionType(PredictionMLTask.PredictionType.TIMESERIES_FORECAST);
                        timeseriesMlTask.setGuessPolicy(guessPolicy);
                        if (timeVariable == null) {
                            throw new IllegalArgumentException("Cannot create timeseries forecast MLTask: missing time variable");
                        }
                        timeseriesMlTask.timeVariable = timeVariable;
                        // Identifiers are set only when non-empty; otherwise the task keeps its
                        // default value.
                        if (timeseriesIdentifiers != null && !timeseriesIdentifiers.isEmpty()) {
                            timeseriesMlTask.timeseriesIdentifiers = timeseriesIdentifiers;
                        }
                        timeseriesMlTask.name = newTaskName(cp, "Forecast " + targetVariable);
                        task = timeseriesMlTask;
                    } else {
                        SingleTargetPredictionMLTask.ClassicalPredictionMLTask classicalMlTask2 = new SingleTargetPredictionMLTask.ClassicalPredictionMLTask();
                        classicalMlTask2.setGuessPolicy(guessPolicy);
                        classicalMlTask2.name = newTaskName(cp, "Predict " + targetVariable);
                        classicalMlTask2.managedFolderSmartId = managedFolderSmartId;
                        task = classicalMlTask2;
                    }
                }
                break;

            case DEEP_HUB:
                SingleTargetPredictionMLTask.DeepHubPredictionMLTask deepHubTask = new SingleTargetPredictionMLTask.DeepHubPredictionMLTask();
                deepHubTask.setPredictionType(predictionType);
                deepHubTask.managedFolderSmartId = managedFolderSmartId;
                deepHubTask.name = newTaskName(cp, "Predict " + targetVariable);

                // The internal env for the prediction type must be installed and usable by the
                // user in the project, or creation fails before anything is saved; the task is
                // pinned to that env explicitly.
                DSSInternalCodeEnvsService.DSSInternalCodeEnvType dssInternalCodeEnvType = dssInternalCodeEnvsService.getDSSInternalCodeEnvTypeForDeepHub(predictionType);
                CodeEnvSelection envSelection = new CodeEnvSelection();
                Optional<CodeEnvModel.CodeEnvListItem> deepHubCodeEnv = dssInternalCodeEnvsService.getCodeEnv_NT(dssInternalCodeEnvType);
                String codeEnvName = DSSInternalCodeEnvsService.getCodeEnvName(dssInternalCodeEnvType);
                if (!deepHubCodeEnv.isPresent()) {
                    throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_MISSING_DEEPHUB_ENV, "Missing '" + codeEnvName + "' code environment for " + predictionType);
                }
                envSelection.envMode = CodeEnvSelection.EnvMode.EXPLICIT_ENV;
                envSelection.envName = codeEnvName;
                deepHubTask.envSelection = envSelection;
                codeEnvPermissionsService.failIfCodeEnvNotUsable(cp.projectKey, CodeEnvModel.EnvLang.PYTHON, deepHubTask, null, user);
                task = deepHubTask;
                break;
            default:
                throw new IllegalArgumentException("Unsupported backend: " + mlBackendType);
        }

        task.id = SecretKeyGenerator.generate(8);
        // targetVariable is set only on single-target tasks, and Spark params only for Spark-based
        // backends.
        if (task instanceof SingleTargetPredictionMLTask) {
            ((SingleTargetPredictionMLTask) task).targetVariable = targetVariable;
        }
        task.initiator = user.getIdentifier();
        task.backendType = mlBackendType;
        if (mlBackendType.isSparkBased()) {
            task.sparkParams = sparkParams;
        }
        MLTaskLoc loc = new MLTaskLoc(cp.projectKey, cp.id, task.id);

        /* Save the task */
        try (RWTransaction rw = transactionService.beginWriteAsLoggedInUser(user)) {
            crudService.prepareMLTaskCreation(loc, task, user);
            crudService.saveMLTask(loc, task, true);
            rw.commit("Create prediction task for " + task.targetsToString() + " in " + cp.projectKey + "." + cp.id+ "(" + cp.name + ")");
        }
        MLPaths.createIfNeededMLTaskFolderAndRestrictPermissions(loc);

        FilesystemACLUtils.grantFSReadACLs(user, cp.projectKey, loc.getDataFolder());

        /* And start the guess ! */
        InitialGuessWorkThread thread = new InitialGuessWorkThread((DSSAuthCtx) user, loc, cp, task, predictionType);
        // The guessing mark is added before the thread starts, and the thread removes it in its
        // own finally.
        mlBaseService.addGuessing(loc);
        thread.init();
        futureService.runFuture(thread, 0L, new TypeToken<FutureResponse<Void>>(){});

        return task.id;
    }

    /**
     * Multi-target needs no single target and at least 2 distinct, non-blank names: [a] fails on
     * count, [a, a] on duplication, [a, " "] on blankness. Other types need a non-blank target and
     * a null multi-target list; even an empty list is refused.
     */
    private void validateTargetGuessArguments(PredictionMLTask.PredictionType predictionType, @Nullable String targetVariable, @Nullable List<String> multiTargetVariables) {
        if (predictionType == PredictionMLTask.PredictionType.MULTI_TARGET_REGRESSION) {
            if (StringUtils.isNotBlank(targetVariable)) {
                throw new IllegalArgumentException("Cannot specify a target variable for multi-target regression");
            }
            if (multiTargetVariables == null || multiTargetVariables.isEmpty()) {
                throw new IllegalArgumentException("Multi-target variables must be specified for multi-target regression");
            }
            if (multiTargetVariables.size() < 2) {
                throw new IllegalArgumentException("At least 2 target variables must be provided for a multi-target regression");
            }
            Set<String> uniqueTargets = new HashSet<>();

            for (String multiTargetVariable : multiTargetVariables) {
                if (StringUtils.isBlank(multiTargetVariable)) {
                    throw new IllegalArgumentException("Multi-target variable names cannot be empty");
                }
                if (!uniqueTargets.add(multiTargetVariable)) {
                    throw new IllegalArgumentException(String.format("Duplicate target variable '%s'", multiTargetVariable));
                }
            }
        } else {
            if (StringUtils.isBlank(targetVariable)) {
                throw new IllegalArgumentException("Target variable must be specified");
            }
            if (multiTargetVariables != null) {
                throw new IllegalArgumentException("Cannot specify multi-target variables for single target tasks");
            }
        }
    }

    /**
     * Selects the best compatible code environment for the task,
     * only on design nodes and only for the PY_MEMORY and KERAS backends.
     */
    private void selectDefaultCodeEnv_NT(AuthCtx user, String projectKey, PredictionMLTask task) throws IOException, DKUSecurityException {
        if (!ApplicationConfigurator.getNodeType().equals(ApplicationConfigurator.DSSNodeType.DESIGN)) {
            return;
        }
        if (!EnumSet.of(MLTask.BackendType.PY_MEMORY, MLTask.BackendType.KERAS).contains(task.backendType)) {
            return;
        }

        // The builtin env is preferred when compatible. Otherwise Keras tasks take the best
        // Keras-compatible env or stay unchanged, timeseries tasks take the best timeseries env or
        // fall back to builtin, and any other task takes the first compatible env or stays
        // unchanged.
        MLTaskCodeEnvCompatibilityComputer envCompatibilityComputer = new MLTaskCodeEnvCompatibilityComputer(task);

        if (envCompatibilityComputer.getIncompatibilityReasons_NT(PythonCodeEnvPackagesUtils.CodeEnvVisualMLCompat.builtinEnvCompatibility()).isEmpty()) {
            logger.info("Builtin environment is compatible with the current ML task");
            task.envSelection.envMode = CodeEnvSelection.EnvMode.USE_BUILTIN_MODE;
            return;
        }

        // The stream of compatible envs is consumed by exactly one of the branches below.
        Stream<PythonCodeEnvPackagesUtils.PythonEnvPackages> compatiblePythonEnvs = designNodeEnvsService.getCompatiblePythonEnvs_NT(user, projectKey, task, envCompatibilityComputer);
        if (task.backendType.equals(MLTask.BackendType.KERAS)) {
            String envNameCompatibleForKerasDL = designNodeEnvsService.getBestCompatibleEnvNameForKerasDL_NT(compatiblePythonEnvs);
            if (envNameCompatibleForKerasDL != null) {
                setCodeEnv(task, envNameCompatibleForKerasDL);
            } else {
                logger.warn("No compatible code environment was found for Visual Deep Learning.");
            }
            return;
        }

        if (task instanceof SingleTargetPredictionMLTask.TimeseriesForecastingMLTask) {
            String envNameCompatibleForTimeseries = designNodeEnvsService.getBestCompatibleEnvNameForTimeseries_NT(compatiblePythonEnvs);
            if (envNameCompatibleForTimeseries != null) {
                setCodeEnv(task, envNameCompatibleForTimeseries);
            } else {
                logger.warn("No compatible code environment was found for Visual Time Series Forecasting. Fallback to builtin env.");
                task.envSelection.envMode = CodeEnvSelection.EnvMode.USE_BUILTIN_MODE;
            }
            return;
        }

        Optional<PythonCodeEnvPackagesUtils.PythonEnvPackages> firstCompatiblePythonEnv = compatiblePythonEnvs.findFirst();
        if (firstCompatiblePythonEnv.isPresent()) {
            setCodeEnv(task, firstCompatiblePythonEnv.get().envName);
        } else {
            logger.warn("No compatible code environment was found.");
        }
    }

    private void setCodeEnv(PredictionMLTask task, String envNameCompatible) {
        task.envSelection.envMode = CodeEnvSelection.EnvMode.EXPLICIT_ENV;
        task.envSelection.envName = envNameCompatible;
    }

    /**
     * Reruns the guess after a preparation change, starting from the stored guess status. The new
     * status is written even when nothing changes; the task is saved only when its JSON differs
     * from a deep copy taken before, and the return value says whether it was saved. No guessing
     * mark is set on this path.
     */
    public boolean update_NT(AuthCtx user, AnalysisCoreParams cp, String mlTaskId) throws Exception {
        logger.info("Start update guess");
        MLTaskLoc loc = new MLTaskLoc(cp.projectKey, cp.id, mlTaskId);
        PredictionMLTask task;
        try (Transaction t = transactionService.beginRead()) {
            task = crudService.getPMLTask(loc);
        }

        PredictionMLTask taskBefore = (PredictionMLTask) JSON.deepCopy(task);
        PredictionGuesser<? extends PredictionMLTask> guesser = getGuesser(cp, task, user);
        guesser.updateGuess(loc.getGuessStatus());

        loc.writeGuessStatus(guesser.checkStatus());

        if (JSON.json(taskBefore).equals(JSON.json(task))) {
            return false;
        }

        /* Save the task */
        try (RWTransaction rw = transactionService.beginWriteAsLoggedInUser(user)) {
            crudService.saveMLTask(loc, task, true);
            rw.commit("Updated prediction task (preparation script changed) in " + cp.projectKey + "." + cp.id + "(" + cp.name + ")");
        }

        return true;
    }

    /**
     * A random or Bayesian search without a positive iteration count is time-bound only, and then
     * needs a positive timeout or it throws. RANDOM with nIterRandom 0 and timeout 30 gives true,
     * with timeout 0 throws; GRID, or a positive nIterRandom, gives false.
     */
    private static boolean isTimeBoundOnlySearch(PredictionModelingParams.GridSearchParams gridSearchParams) {
        if (EnumSet.of(PredictionModelingParams.GridSearchParams.Strategy.RANDOM, PredictionModelingParams.GridSearchParams.Strategy.BAYESIAN).contains(gridSearchParams.strategy)
                && gridSearchParams.nIterRandom <= 0) {
            if (gridSearchParams.timeout <= 0) {
                // no limits
                throw new IllegalArgumentException("Hyperparameter search has no limits, please select a positive 'Search space limit' or 'Time limit'");
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only fatal messages block training: the first one is thrown through ErrorContext.iae, and
     * warnings are ignored.
     */
    private void checkPredictionTaskDuringTraining_NT(MLTaskLoc taskLoc, AuthCtx user, AnalysisCoreParams coreParams, PredictionMLTask pmlTask) throws Exception {
        PreTrainStatus pts = getPreTrainStatus_NT(taskLoc, user, coreParams, pmlTask);
        for (InfoMessage msg : pts.messages) {
            if (msg.isFatal) {
                throw ErrorContext.iae(msg.message);
            }
        }
    }
    static private final int MULTI_TARGET_VARIABLES_DISPLAY_MAX_LENGTH = 40;

    /**
     * Spring-injected collaborators; beyond these fields the service holds no instance state.
     */
    @Autowired private ISplitsStatusService splitsService;
    @Autowired private AnalysisDataService dataService;
    @Autowired private AnalysisCRUDService crudService;
    @Autowired private TransactionService transactionService;
    @Autowired private MLBaseService mlBaseService;
    @Autowired private SavedModelsCRUDService smCRUDService;
    @Autowired private PubSubService pubSub;
    @Autowired private AnalysisDataService analysisDataService;
    @Autowired private FutureService futureService;
	
	/**
	 * Compatibility is checked on the underlying model first, so an unsuitable model throws before
	 * any thread is built.
	 */
	public FutureResponse<Map<String, TimeseriesResiduals>> computePerTimeseriesResiduals(DSSAuthCtx user, ModelLikeId mle) throws Exception {
		PredictionPostComputationHandler.PostComputationCommand.TIMESERIES_RESIDUALS.checkCompatible(mle.getUnderlyingModel());
		PredictionPostComputationHandler.TimeseriesResidualsWorkThread thread = new PredictionPostComputationHandler.TimeseriesResidualsWorkThread(user, mle);
		return futureService.runFuture(thread, 0L, thread.getTypeToken());
	}
	
	/**
	 * Both causal helpers build the guesser over the cached unfiltered data, so results follow the
	 * current preparation output rather than a trained model.
	 */
	public OutcomeStats getOutcomeStatsByTreatedState(AuthCtx user, AnalysisCoreParams acp, SingleTargetPredictionMLTask.CausalPredictionMLTask causalTask, String controlValue, boolean dropMissingValues) throws Exception {
	    CausalPredictionGuesser guesser = (CausalPredictionGuesser) getGuesser(acp, causalTask, user);
	    return guesser.getOutcomeStats(controlValue, dropMissingValues);
	}

	/**
	 * Only the distinct treatment values are returned, without their counts.
	 */
	public Set<String> getTreatmentColValues(AuthCtx user, AnalysisCoreParams acp, SingleTargetPredictionMLTask.CausalPredictionMLTask causalTask) throws Exception {
	    CausalPredictionGuesser guesser = (CausalPredictionGuesser) getGuesser(acp, causalTask, user);
	    return guesser.getTreatmentColDistribution().keySet();
	}

    /**
     * Maps backend and prediction type to a handler. Python backends pick a strategy by type,
     * causal binary and causal regression sharing one, and use the stratified handler for
     * partitioned tasks. The DEEP_HUB handler gets null instead of fullModelIds, MLlib and H2O
     * tasks are cast to classical, and a null backend fails the not-null check.
     */
    private MLTaskHandler<? extends PredictionMLTask> buildMLTaskHandler(AnalysisCoreParams acp, MLTaskLoc taskLoc, PredictionMLTask task, String sessionId, List<FullModelId> fullModelIds, AuthCtx user) {
        ErrorContext.checkNotNull(task.backendType);
        switch (task.backendType) {
            case DEEP_HUB:
                return new PythonPredictionMLTaskHandler(acp, taskLoc, task, new DeephubMLTaskHandlingStrategy(), sessionId, null, user);
            case PY_MEMORY:
            case KERAS:
                final PredictionMLTaskHandlingStrategy predictionMLTaskHandlingStrategy;
                if (task.predictionType == PredictionMLTask.PredictionType.TIMESERIES_FORECAST) {
                    predictionMLTaskHandlingStrategy = new TimeseriesForecastingMLTaskHandlingStrategy();
                } else if (task.predictionType == PredictionMLTask.PredictionType.MULTI_TARGET_REGRESSION) {
                    predictionMLTaskHandlingStrategy = new MultiTargetPredictionMLTaskHandlingStrategy();
                } else if (task.predictionType == PredictionMLTask.PredictionType.CAUSAL_BINARY_CLASSIFICATION || task.predictionType == PredictionMLTask.PredictionType.CAUSAL_REGRESSION) {
                    predictionMLTaskHandlingStrategy = new CausalPredictionMLTaskHandlingStrategy();
                } else {
                    predictionMLTaskHandlingStrategy = new ClassicalPredictionMLTaskHandlingStrategy();
                }
                if (task.isPartitioned()) {
                    return new StratifiedPythonPredictionMLTaskHandler(acp, taskLoc, task, predictionMLTaskHandlingStrategy, sessionId, fullModelIds, user);
                } else {
                    return new PythonPredictionMLTaskHandler(acp, taskLoc, task, predictionMLTaskHandlingStrategy, sessionId, fullModelIds, user);
                }
            case MLLIB:
            case H2O:
                return new MLLibClassicalPredictionMLTaskHandler(acp, taskLoc, (SingleTargetPredictionMLTask.ClassicalPredictionMLTask) task, sessionId, fullModelIds, user);
            default:
                throw ErrorContext.iaef("Unsupported prediction ML backend: %s", task.backendType);
        }
    }
    @Autowired private IJupyterService jupyterService;
    @Autowired private ProjectsService projectsService;
    @Autowired private DesignNodeCodeEnvsService designNodeEnvsService;
    @Autowired private PartitionedExtractService partitionedExtractService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private TrainingSessionDetailsService trainingSessionDetailsService;
    @Autowired private DSSInternalCodeEnvsService dssInternalCodeEnvsService;
    @Autowired private CodeEnvPermissionsService codeEnvPermissionsService;
    @Autowired private OffloadRestorationService offloadRestorationService;

    /**
     * Both versions are logged only at trace level, the suppliers skipping JSON rendering
     * otherwise, then the reguessed task is saved and committed.
     */
    private void saveReguessed_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, PredictionMLTask taskBefore, PredictionMLTask task) throws UnauthorizedException, IOException {
        logger.trace(() -> "Before reguess\n " + JSON.prettyLog(taskBefore));
        logger.trace(() -> "After reguess\n " + JSON.prettyLog(task));
        try(RWTransaction rw = transactionService.beginWriteAsLoggedInUser(user)) {
            crudService.saveMLTask(loc, task, true);
            rw.commit("Reguessed prediction task settings for " + cp.getFullId() + " (" + cp.name + ")");
        }
    }

    /**
     * Every reguess method shares this order: deep copy, guessing mark, guess, write guess status,
     * clear the mark in finally, then save. If the guess throws, neither the status nor the task
     * is saved and the exception propagates. The task passed in is changed in place and returned.
     */
    public PredictionMLTask reguess_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, PredictionMLTask task) throws Exception {
        PredictionMLTask taskBefore = JSON.deepCopy(task);
        logger.info("Start reguess all settings");
        mlBaseService.addGuessing(loc);
        try {
            PredictionGuesser<? extends PredictionMLTask> guesser = getGuesser(cp, task, user);
            guesser.guessAllSettings(false);
            loc.writeGuessStatus(guesser.checkStatus());
        } finally {
            mlBaseService.removeGuessing(loc);
        }
        saveReguessed_NT(user, cp, loc, taskBefore, task);
        return task;
    }

    public PredictionMLTask reguessWithMultipleTargets_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, MultiTargetRegressionPredictionMLTask task, List<String> multiTargetVariables, boolean redetect) throws Exception {
        validateTargetGuessArguments(task.predictionType, null, multiTargetVariables);
        // The lists are compared element by element, so [a, b] against [b, a] counts as a change.
        // With redetect every setting is guessed again; otherwise changeTargetsNoReguess gets the
        // previous list and the stored status.
        if (Objects.equals(task.multiTargetVariables, multiTargetVariables))
            throw new IllegalArgumentException("Target variables did not change");
        MultiTargetRegressionPredictionMLTask taskBefore = JSON.deepCopy(task);
        task.multiTargetVariables = multiTargetVariables;

        logger.infoV("Start reguess with target variables %s (redetect all settings: %s)", multiTargetVariables, redetect);

        mlBaseService.addGuessing(loc);
        try {
            @SuppressWarnings("rawtypes")
            MultiTargetPredictionGuesser guesser = (MultiTargetPredictionGuesser) getGuesser(cp, task, user);
            if (redetect) {
                guesser.guessAllSettings(true);
            } else {
                guesser.changeTargetsNoReguess(taskBefore.multiTargetVariables, loc.getGuessStatus());
            }

            loc.writeGuessStatus(guesser.checkStatus());
        } finally {
            mlBaseService.removeGuessing(loc);
        }
        saveReguessed_NT(user, cp, loc, taskBefore, task);
        return task;
    }

    public PredictionMLTask reguessWithTarget_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, SingleTargetPredictionMLTask task, String targetVariable, boolean redetect) throws Exception {
        // Same flow for a single target: redetect guesses everything again; otherwise
        // changeTargetNoReguess receives the previous target.
        if (task.targetVariable.equals(targetVariable))
            throw new IllegalArgumentException("Target variable did not change");
        SingleTargetPredictionMLTask taskBefore = JSON.deepCopy(task);
        task.targetVariable = targetVariable;

        logger.infoV("Start reguess with target variable %s (redetect all settings: %s)", targetVariable, redetect);

        mlBaseService.addGuessing(loc);
        try {
            @SuppressWarnings("rawtypes")
            SingleTargetPredictionGuesser guesser = (SingleTargetPredictionGuesser) getGuesser(cp, task, user);
            if (redetect) {
                guesser.guessAllSettings(true);
            } else {
                guesser.changeTargetNoReguess(taskBefore.targetVariable, loc.getGuessStatus());
            }

            loc.writeGuessStatus(guesser.checkStatus());
        } finally {
            mlBaseService.removeGuessing(loc);
        }
        saveReguessed_NT(user, cp, loc, taskBefore, task);
        return task;
    }

    public TimeseriesForecastingMLTask reguessWithTimeseriesIdentifiers_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, TimeseriesForecastingMLTask task, List<String> timeseriesIdentifiers, boolean redetect) throws Exception {
        // The comparison ignores order but counts repeats, so [a, b] against [b, a] is rejected as
        // unchanged while [a, a, b] against [a, b] counts as a change.
        if (CollectionUtils.isEqualCollection(timeseriesIdentifiers, task.timeseriesIdentifiers))
            throw new IllegalArgumentException("Time series identifiers did not change");
        TimeseriesForecastingMLTask taskBefore = JSON.deepCopy(task);
        task.timeseriesIdentifiers = timeseriesIdentifiers;
        logger.infoV("Start reguess with time series identifiers %s (redetect all settings: %s)", timeseriesIdentifiers, redetect);

        mlBaseService.addGuessing(loc);
        try {
            TimeseriesForecastingGuesser guesser = (TimeseriesForecastingGuesser) getGuesser(cp, task, user);
            if (redetect) {
                guesser.guessAllSettings(true);
            } else {
                guesser.changeTimeseriesIdentifiersNoReguess(taskBefore.timeseriesIdentifiers, loc.getGuessStatus());
            }
            loc.writeGuessStatus(guesser.checkStatus());
        } finally {
            mlBaseService.removeGuessing(loc);
        }
        saveReguessed_NT(user, cp, loc, taskBefore, task);
        return task;
    }

    public TimeseriesForecastingMLTask reguessWithTimeVariable_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, TimeseriesForecastingMLTask task, String timeVariable, boolean redetect) throws Exception {
        // Rejects an unchanged time variable; otherwise follows the target reguess flow, handing
        // the previous time variable to the limited change.
        if (timeVariable.equals(task.timeVariable))
            throw new IllegalArgumentException("Time variable did not change");
        TimeseriesForecastingMLTask taskBefore = JSON.deepCopy(task);
        task.timeVariable = timeVariable;
        logger.infoV("Start reguess with time variable %s (redetect all settings: %s)", timeVariable, redetect);

        mlBaseService.addGuessing(loc);
        try {
            TimeseriesForecastingGuesser guesser = (TimeseriesForecastingGuesser) getGuesser(cp, task, user);
            if (redetect) {
                guesser.guessAllSettings(true);
            } else {
                guesser.changeTimeVariableNoReguess(taskBefore.timeVariable, loc.getGuessStatus());
            }
            loc.writeGuessStatus(guesser.checkStatus());
        } finally {
            mlBaseService.removeGuessing(loc);
        }
        saveReguessed_NT(user, cp, loc, taskBefore, task);
        return task;
    }

    public CausalPredictionMLTask reguessWithTreatmentVariable_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, CausalPredictionMLTask task, String treatmentVariable, boolean redetect) throws Exception {
        // Rejects an unchanged treatment; otherwise the previous treatment goes to
        // changeTreatmentNoReguess unless everything is redetected.
        if (treatmentVariable.equals(task.treatmentVariable))
            throw new IllegalArgumentException("Treatment variable did not change");
        CausalPredictionMLTask taskBefore = JSON.deepCopy(task);
        task.treatmentVariable = treatmentVariable;
        logger.infoV("Start reguess with treatment variable %s (redetect all settings: %s)", treatmentVariable, redetect);

        mlBaseService.addGuessing(loc);
        try {
            CausalPredictionGuesser guesser = (CausalPredictionGuesser) getGuesser(cp, task, user);
            if (redetect) {
                guesser.guessAllSettings(true);
            } else {
                guesser.changeTreatmentNoReguess(taskBefore.treatmentVariable, loc.getGuessStatus());
            }
            loc.writeGuessStatus(guesser.checkStatus());
        } finally {
            mlBaseService.removeGuessing(loc);
        }
        saveReguessed_NT(user, cp, loc, taskBefore, task);
        return task;
    }


    public PredictionMLTask reguessWithType_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, PredictionMLTask task, PredictionType newType, boolean redetect) throws Exception {
        if (newType.equals(task.predictionType))
            throw new IllegalArgumentException("Prediction type did not change");
        PredictionMLTask taskBefore = JSON.deepCopy(task);
        logger.infoV("Start reguess with prediction type %s (redetect all settings: %s)", newType, redetect);
        mlBaseService.addGuessing(loc);
        try {
            PredictionGuesser<? extends PredictionMLTask> guesser = getGuesser(cp, task, user);
            // The guesser's support is checked inside the try, so the mark is still cleared when
            // it refuses. With redetect the new type goes to guessAllSettings; otherwise the type
            // is set on the task first and changeTypeNoReguess gets the old one.
            if (!guesser.canChangePredictionType()) {
                throw new UnsupportedOperationException("Cannot reguess with prediction type for MLTask: " + task.getClass().getSimpleName());
            }

            if (redetect) {
                guesser.guessAllSettings(newType, true);
            } else {
                task.setPredictionType(newType);
                guesser.changeTypeNoReguess(taskBefore.predictionType, loc.getGuessStatus());
            }
            loc.writeGuessStatus(guesser.checkStatus());
        } finally {
            mlBaseService.removeGuessing(loc);
        }
        saveReguessed_NT(user, cp, loc, taskBefore, task);
        return task;
    }

    public TimeseriesForecastingMLTask reguessWithTimestepParams_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, TimeseriesForecastingMLTask task,
        @Nullable TimestepParams timestepParams, @Nullable Long predictionLength, boolean reguessAlgoAndAlignmentsParams, @Nullable Long validationHorizons) throws Exception {

        // A null timestep or horizon means unchanged; when both are null the task is returned as
        // is, with no guessing mark and no save.
        boolean timestepParamsUpdated = null != timestepParams;
        boolean predictionLengthUpdated = null != predictionLength;
        if (!timestepParamsUpdated && !predictionLengthUpdated) {
            logger.info("Skipping setting of forecasting parameters: neither time step parameters nor forecasting horizon were specified.");
            return task;
        }

        TimeseriesForecastingMLTask taskBefore = JSON.deepCopy(task);
        if (timestepParamsUpdated) {
            task.timestepParams = timestepParams;
        }
        // The previous horizon is captured before being overwritten and passed, with both update
        // flags, the reguess flag and validationHorizons, to the limited reguess.
        Long previousPredictionLength = task.predictionLength;
        if (predictionLengthUpdated) {
            task.predictionLength = predictionLength;
        }
        logger.infoV("Start reguess of algorithm params related to time step parameters (%s) and forecast horizon (%s)(reguess algo params: %s)",
            timestepParams, predictionLength, reguessAlgoAndAlignmentsParams);

        mlBaseService.addGuessing(loc);
        try {
            TimeseriesForecastingGuesser guesser = (TimeseriesForecastingGuesser) getGuesser(cp, task, user);
            guesser.changeTimestepParamsLimitedReguess(timestepParamsUpdated, predictionLengthUpdated, reguessAlgoAndAlignmentsParams, loc.getGuessStatus(), previousPredictionLength, validationHorizons);
            loc.writeGuessStatus(guesser.checkStatus());
        } finally {
            mlBaseService.removeGuessing(loc);
        }
        saveReguessed_NT(user, cp, loc, taskBefore, task);
        return task;
    }

    public void changeGuessPolicy(AuthCtx user, AnalysisCoreParams acp, MLTaskLoc loc, PredictionMLTask task, PredictionGuessPolicy guessPolicy) throws Exception {
        logger.info("Start changing prediction task guess policy");

        PredictionMLTask taskBefore = JSON.deepCopy(task);

        mlBaseService.addGuessing(loc);
        try {
            // Only tabular and multi-target regression tasks carry a guess policy here; the policy
            // is set and only algorithms are reguessed. Any other class throws inside the try, so
            // the mark is cleared and nothing is saved.
            if (task instanceof TabularPredictionMLTask tabularMLTask) {
                tabularMLTask.guessPolicy = guessPolicy;
                TabularPredictionGuesser<? extends TabularPredictionMLTask> guesser = (TabularPredictionGuesser<? extends TabularPredictionMLTask>) getGuesser(acp, tabularMLTask, user);
                guesser.reguessAlgorithms();
                loc.writeGuessStatus(guesser.checkStatus());
            } else if (task instanceof MultiTargetRegressionPredictionMLTask multiTargetRegressionMLTask) {
                multiTargetRegressionMLTask.guessPolicy = guessPolicy;
                MultiTargetRegressionPredictionGuesser<? extends MultiTargetRegressionPredictionMLTask> guesser = (MultiTargetRegressionPredictionGuesser<? extends MultiTargetRegressionPredictionMLTask>) getGuesser(acp, multiTargetRegressionMLTask, user);
                guesser.reguessAlgorithms();
                loc.writeGuessStatus(guesser.checkStatus());
            } else {
                throw new IllegalArgumentException("Cannot change guessing for MLTask: " + task.getClass().getSimpleName());
            }
        } finally {
            mlBaseService.removeGuessing(loc);
        }

        logger.trace(() -> "Before changing policy\n " + JSON.prettyLog(taskBefore));
        logger.trace(() -> "After changing policy\n " + JSON.prettyLog(task));
        try(RWTransaction rw = transactionService.beginWriteAsLoggedInUser(user)) {
            crudService.saveMLTask(loc, task, true);
            rw.commit("Changed prediction task guess policy for " + acp.projectKey + "." + acp.id +
                    " (" + acp.name + ")");
        }
    }

    /**
     * Checks whether the target, or the task's own when newTarget is blank, exists in the current
     * data. The source task carries the guessing mark during the check, and multi-target tasks are
     * refused.
     */
    public boolean canDuplicate(AnalysisCoreParams acp, AuthCtx user, MLTaskLoc loc, PredictionMLTask task, String newTarget) throws Exception {
        mlBaseService.addGuessing(loc);
        try {
            if (!(task instanceof SingleTargetPredictionMLTask singleTargetPredictionMltask)) {
                throw new UnsupportedOperationException("To implement multi-target regression.");
            }
            SingleTargetPredictionGuesser<?> guesser = (SingleTargetPredictionGuesser<?>) getGuesser(acp, task, user);
            String target = StringUtils.isBlank(newTarget) ? singleTargetPredictionMltask.targetVariable : newTarget;
            return guesser.isTargetPresent(target);
        } finally {
            mlBaseService.removeGuessing(loc);
        }
    }

    /**
     * Turns the passed task object into the duplicate in place and saves it under a new location
     * in the same analysis. It gets a new id, a transmogrified name ("Predict " plus the new
     * target, else its old name), the caller as initiator, the guesser's post-duplication fixup
     * and, for partitioned tasks, a selection adapted to the target dataset. The source's guess
     * status is copied to the new location.
     */
    public void duplicate(AnalysisCoreParams acp, AuthCtx user,
            MLTaskLoc loc, PredictionMLTask task, String newTarget,
            PartitioningScheme partitioningFrom, PartitioningScheme partitioningTo, List<Partition> partitionsTo) throws Exception {
        mlBaseService.addGuessing(loc);
        try {
            // The guesser is built before the multi-target refusal below, so the data is loaded
            // even for a refused task.
            PredictionGuesser<?> guesser = getGuesser(acp, task, user);
            if (!(task instanceof SingleTargetPredictionMLTask singleTargetPredictionMltask)) {
                throw new UnsupportedOperationException("To implement multi-target regression.");
            }

            if (!StringUtils.isBlank(newTarget)) {
                singleTargetPredictionMltask.targetVariable = newTarget;
                ((SingleTargetPredictionGuesser<?>)guesser).changeTargetNoReguess(null, loc.getGuessStatus());

            } else if (task instanceof ClassicalPredictionMLTask classicalTask) {
                classicalTask.assertionsParams = new MLAssertionsParams();
            }

            task.id = SecretKeyGenerator.generate(8);
            task.name = newTaskName(acp, StringUtils.isBlank(newTarget) ? task.name : ("Predict " + newTarget));
            task.initiator = user.getIdentifier();
            guesser.fixupAfterDuplication();
            if (task.isPartitioned()) {
                fixPartitioningForDuplication((TabularPredictionMLTask)task, partitioningTo, partitioningFrom, partitionsTo);
            }

            MLTaskLoc newLoc;
            try(RWTransaction rw = transactionService.beginWriteAsLoggedInUser(user)) {
                newLoc = new MLTaskLoc(acp.projectKey, acp.id, task.id);
                crudService.prepareMLTaskCreation(newLoc, task, user);
                crudService.saveMLTask(newLoc, task, true);
                rw.commit("Duplicate task " + loc.analysisId + "." + loc.mlTaskId
                        + " into " + acp.id + "." + task.id);
            }
            // The status file is copied after the commit; the guessing mark set above belongs to
            // the source location, not the new one.
            newLoc.writeGuessStatus(loc.getGuessStatus());
        } finally {
            mlBaseService.removeGuessing(loc);
        }
    }

    /**
     * Result of an ensemble check: canEnsemble is true when the reason is blank, and okForMethod
     * scans availableMethods, which both builders set to a non-null list.
     */
    public static class EnsembleCheck {

        public static class EnsembleMethodDescription {
            public EnsembleMethodDescription(EnsembleParams.EnsembleMethod method) {
                this.method = method;
                this.name = method.methodName;
                this.description = method.description;
            }
            public EnsembleParams.EnsembleMethod method;
            public String name;
            public String description;

        }
        public List<EnsembleMethodDescription> availableMethods;
        public String cannotEnsembleReason;

        public boolean canEnsemble() {
            return StringUtils.isBlank(cannotEnsembleReason);
        }
        public boolean okForMethod(EnsembleParams.EnsembleMethod method) {
            for (EnsembleMethodDescription emd : availableMethods) {
                if (emd.method == method) return true;
            }
            return false;
        }
    }

    /**
     * Assumes that we can't ensemble, creates the proper structure to return it to the frontend
     */
    public EnsembleCheck createEmptyEnsembleCheckWithReason(String cannotEnsembleReason) {
        EnsembleCheck check = new EnsembleCheck();
        check.availableMethods = new ArrayList<>();
        check.cannotEnsembleReason = cannotEnsembleReason;
        return check;
    }

    /**
     * Checks that a set of models is ensemble-able.
     */
    public EnsembleCheck checkEnsemblability(List<FullModelId> fmis) throws Exception {
        List<ResolvedClassicalPredictionPreprocessingParams> rppps = new ArrayList<>();
        List<PreTrainPredictionModelingParams> rpmps = new ArrayList<>();
        List<ResolvedClassicalPredictionCoreParams> rpcps = new ArrayList<>();
        // Each model is screened on its resolved core params in the order managed folder,
        // timeseries, DeepHub, Keras; the first rejected model returns at once, before later
        // models' files are read. Only models passing all four screens have their preprocessing
        // and modeling files loaded.
        for (FullModelId fmi: fmis) {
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

            assert rcp instanceof ResolvedClassicalPredictionCoreParams;
            rpcps.add((ResolvedClassicalPredictionCoreParams) rcp);
            rppps.add(fmi.parsePreprocessingFile("rpreprocessing_params.json", ResolvedClassicalPredictionPreprocessingParams.class));
            rpmps.add(fmi.parseModelFile("rmodeling_params.json", PreTrainPredictionModelingParams.class));
        }

        return checkEnsemblability(fmis, rppps, rpmps, rpcps);
    }

    /**
     * Checks run across all models. Most set cannotEnsembleReason and continue, so when several
     * fail the last one reached wins; the kept-NaN, plugin and unsupported feature checks return
     * at once. Methods are listed only when no reason was set. An empty model list fails at
     * modelIds.get(0).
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
        for (FullModelId fmi: modelIds) {
            String splitRefPath = fmi.getSessionFile("split_ref.json").getAbsolutePath();
            SplitDesc.SplitRef split_ref = JSON.parseFile(splitRefPath, SplitDesc.SplitRef.class);
            String sref = split_ref.splitInstanceId;
            // The first model's split instance id is the reference; any model with a different one
            // sets the reason.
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

            if (fmi.getOverridesFile().isFile() && fmi.getOverridesParams().hasOverrides()) {
                check.cannotEnsembleReason = "ensembling models with overrides is not supported";
            }
        } // for each session being ensembled

        // The first model's head task supplies only the prediction type used for method listing.
        PredictionMLTask task = (PredictionMLTask) modelIds.get(0).getHeadMLTask();

        // check that the models behave the same way when dropping missing data
        Map<String, Boolean> dropMissing = new HashMap<>();
        Map<String, FeaturePreprocessingParams.FeatureType> typeMap = new HashMap<>();
        for (ResolvedPredictionPreprocessingParams rppp: rppps) {
            for (Map.Entry<String, FeaturePreprocessingParams> e: rppp.per_feature.entrySet()) {
                FeaturePreprocessingParams par = e.getValue();
                boolean drop;
                // With raw categorical data a categorical feature counts as not dropping rows,
                // whatever its missing handling.
                if (rppp.useRawCategoricalData && (par instanceof CatFeaturePreprocessingParams)) {
                    drop = false;
                } else {
                    // Numerical and categorical features drop rows only with DROP_ROW, and text
                    // features never drop. Vector, image and any other params end the check with a
                    // reason naming the feature kind.
                    if (par instanceof NumFeaturePreprocessingParams) {
                        drop = ((NumFeaturePreprocessingParams) par).missing_handling
                                == NumFeaturePreprocessingParams.MissingHandlingMethod.DROP_ROW;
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
                // The first model to mention a feature fixes its drop behaviour and type; f
                // dropped in model A but imputed in model B, or numeric in A and categorical in B,
                // sets a reason. A feature present in only one model is never compared.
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
        // Weights compare the method and the variable name (null-safe), time ordering uses equals,
        // and any single model with prediction intervals blocks ensembling.
        for (ResolvedClassicalPredictionCoreParams rpcp: rpcps) {
            if (wp == null) {
                wp = rpcp.weight;
            } else {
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

        if (check.canEnsemble()) {
            check.availableMethods = generateMethodDescriptions(task.predictionType, rpmps);
        }

        return check;
    }

    /**
     * Regression offers average, median and linear model. Classification offers probability
     * averaging only when every model has probabilities, plus vote and logistic model, so one
     * model without probabilities leaves just vote and logistic. Other types throw.
     */
    private static List<EnsembleCheck.EnsembleMethodDescription> generateMethodDescriptions(PredictionMLTask.PredictionType predictionType, List<PreTrainPredictionModelingParams> rpmps) {
        List<EnsembleCheck.EnsembleMethodDescription> availableMethods = new ArrayList<>();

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
        Preconditions.checkNotNull(task.splitParams, "Invalid ML task: no split params");
        Preconditions.checkNotNull(task.splitParams.ttPolicy, "Invalid ML task: no train/test split policy");
        // A null dataset name falls back to the analysis input dataset, and names resolve against
        // the analysis project. Two-dataset splits check train then test, so a refusal on train
        // skips the test check; other policies check nothing.
        switch (task.splitParams.ttPolicy) {
            case EXPLICIT_FILTERING_SINGLE_DATASET:
                String ref = (task.splitParams.efsdDatasetSmartName == null) ? acp.inputDatasetSmartName
                        : task.splitParams.efsdDatasetSmartName;
                AnyLoc dsLoc = AnyLoc.resolveSmart(loc.analysisProjectKey, ref);
                this.projectsService.checkDatasetReadAccessRegardlessOfContext(authCtx, dsLoc);
                break;
            case EXPLICIT_FILTERING_TWO_DATASETS:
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

    /**
     * Checks requested features in list order and throws for the first one that is unknown to the
     * model or has a role or type the command does not accept. An empty list passes.
     */
    public static void assertFeaturesInModelPerFeature(ModelLikeId mle,
                                                       List<String> features,
                                                       PredictionPostComputationHandler.PostComputationCommand cmd) throws IOException, CodedException {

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

    /**
     * A null computationParams gets a fresh object; a given one is modified in place with
     * features_to_compute and max_modalities, the latter from
     * dku.ml.postTraining.subpopulation.maxModalities, 10 when unset. Features are checked, then
     * compatibility, both before the thread is built.
     */
    public FutureResponse<?> subpopulationComputationStart(DSSAuthCtx user, FullModelId fmi,
                                                           List<String> features,
                                                           JsonObject computationParams,
                                                           boolean computePerformanceMetrics) throws Exception {
        if (computationParams == null) {
            computationParams = new JsonObject();
        }
        assertFeaturesInModelPerFeature(fmi, features, PredictionPostComputationHandler.PostComputationCommand.SUBPOPULATION);
        computationParams.add("features_to_compute", JSON.toJsonArray(features));

        Params dipProperties = ApplicationConfigurator.getParams();
        int maxModalities = dipProperties.getIntParam("dku.ml.postTraining.subpopulation.maxModalities", 10);
        computationParams.addProperty("max_modalities", maxModalities);

        PredictionPostComputationHandler.PostComputationCommand.SUBPOPULATION.checkCompatible(fmi);
        PredictionPostComputationHandler.SubpopulationPTCWorkThread thread = new PredictionPostComputationHandler.SubpopulationPTCWorkThread(user, fmi, features, computationParams, computePerformanceMetrics);
        return futureService.runFuture(thread, 0L, thread.getTypeToken());
    }

    /**
     * Features are checked against the underlying model, while the thread receives the model-like
     * id itself.
     */
    public FutureResponse<?> pdpComputationStart(DSSAuthCtx user, ModelLikeId mle, List<String> features,
                                                 JsonObject computationParams) throws Exception {
        if (computationParams == null) {
            computationParams = new JsonObject();
        }
        FullModelId fmi = mle.getUnderlyingModel();
        assertFeaturesInModelPerFeature(fmi, features, PredictionPostComputationHandler.PostComputationCommand.PDP);
        computationParams.add("features_to_compute", JSON.toJsonArray(features));

        PredictionPostComputationHandler.PostComputationCommand.PDP.checkCompatible(fmi);
        PredictionPostComputationHandler.PartialDependenciesPTCworkThread thread = new PredictionPostComputationHandler.PartialDependenciesPTCworkThread(user, mle, computationParams);
        return futureService.runFuture(thread, 0L, thread.getTypeToken());
    }

    /**
     * Params are passed through as given, null included, and no compatibility check is made before
     * the future starts.
     */
    public FutureResponse<PredictionResultsReader.LearningCurveResults<?>> learningCurvesComputationStart(DSSAuthCtx user, ModelLikeId mle, JsonObject computationParams) throws Exception {
        PredictionPostComputationHandler.LearningCurvePTCWorkThread thread = new PredictionPostComputationHandler.LearningCurvePTCWorkThread(user, mle, computationParams);
        return futureService.runFuture(thread, 0L, thread.getTypeToken());
    }

    /**
     * Null params become an empty object, and compatibility is checked on the underlying model
     * before the thread is built.
     */
    public FutureResponse<?> globalExplanationsComputationStart(DSSAuthCtx user, ModelLikeId mle,
                                                                JsonObject computationParams) throws Exception {
        if (computationParams == null) {
            computationParams = new JsonObject();
        }
        PredictionPostComputationHandler.PostComputationCommand.GLOBAL_EXPLANATIONS.checkCompatible(mle.getUnderlyingModel());
        PredictionPostComputationHandler.GlobalExplanationsPTCWorkThread thread = new PredictionPostComputationHandler.GlobalExplanationsPTCWorkThread(user, mle, computationParams);
        return futureService.runFuture(thread, 0L, thread.getTypeToken());
    }

    /**
     * Same pattern for individual explanations: empty params for null, compatibility check on the
     * underlying model, then the future.
     */
    public FutureResponse<?> individualExplanationsComputationStart(DSSAuthCtx user, ModelLikeId mle,
                                                                    JsonObject computationParams) throws Exception {
        if (computationParams == null) {
            computationParams = new JsonObject();
        }
        PredictionPostComputationHandler.PostComputationCommand.INDIVIDUAL_EXPLANATIONS.checkCompatible(mle.getUnderlyingModel());
        PredictionPostComputationHandler.IndividualExplanationsPTCWorkThread thread = new PredictionPostComputationHandler.IndividualExplanationsPTCWorkThread(user, mle, computationParams);
        return futureService.runFuture(thread, 0L, thread.getTypeToken());
    }

    /**
     * Same pattern again, returning a future typed for timeseries permutation importance results.
     */
    public FutureResponse<TimeseriesPredictionPermutationImportance> permutationImportanceComputationStart(DSSAuthCtx user, ModelLikeId mle, JsonObject computationParams) throws Exception {
        if (computationParams == null) {
            computationParams = new JsonObject();
        }
        PredictionPostComputationHandler.PostComputationCommand.TIMESERIES_PERMUTATION_IMPORTANCE_COMPUTATION.checkCompatible(mle.getUnderlyingModel());
        PredictionPostComputationHandler.TSPermutationImportanceWorkThread thread = new PredictionPostComputationHandler.TSPermutationImportanceWorkThread(user, mle, computationParams);
        return futureService.runFuture(thread, 0L, thread.getTypeToken());
    }

    /**
     * Takes no params: a compatibility check on the underlying model, then the future.
     */
    public FutureResponse<?> retrieveTimeseriesInformationCriteria(DSSAuthCtx user, ModelLikeId mle) throws Exception {
        PredictionPostComputationHandler.PostComputationCommand.INFORMATION_CRITERIA.checkCompatible(mle.getUnderlyingModel());
        PredictionPostComputationHandler.TimeseriesInformationCriteriaWorkThread thread = new PredictionPostComputationHandler.TimeseriesInformationCriteriaWorkThread(user, mle);
        return futureService.runFuture(thread, 0L, thread.getTypeToken());
    }

}
