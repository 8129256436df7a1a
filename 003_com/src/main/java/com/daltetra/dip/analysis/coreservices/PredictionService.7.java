package com.daltetra.dip.analysis.coreservices;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.EnsembleHandler;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.guess.PredictionGuesser;
import com.daltetra.dip.analysis.ml.shared.AnalysisWorkSetPreparator;
import com.daltetra.dip.analysis.ml.shared.EvaluationLabelsHelper;
import com.daltetra.dip.analysis.ml.shared.WorkSetPreparator;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.BinaryClassificationModelPerf;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.EnsembleParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedSingleTargetPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PredictionService {

    public static class EnsembleCheck {

        /**
         * Copies the method's name and description from the enum so they sit next to the method
         * value.
         */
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

        /**
         * A null, empty or whitespace-only reason means ensembling is allowed.
         */
        public boolean canEnsemble() {
            return StringUtils.isBlank(cannotEnsembleReason);
        }
        /**
         * Linear scan over availableMethods, which must be set before this is called.
         */
        public boolean okForMethod(EnsembleParams.EnsembleMethod method) {
            for (EnsembleMethodDescription emd : availableMethods) {
                if (emd.method == method) return true;
            }
            return false;
        }
    }

    @Autowired
    private AnalysisDataService dataService;
    @Autowired
    private AnalysisCRUDService crudService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MLBaseService mlBaseService;
    @Autowired
    private FutureService futureService;
    @Autowired
    private IJupyterService jupyterService;

    private static final DKULogger logger = DKULogger.getLogger("dku.analysis.prediction");

    public static class NotebookToSave {
        public String transmogrifiedTitle;
        public RelFile newNotebookFile;
        public String jsonContent;
    }

    public Callable<NotebookToSave> createJupyterNotebook(final FullModelId fmi, String notebookTitle, final AuthCtx authCtx) throws Exception {
        PredictionMLTask.PredictionType predictionType = fmi.getPredictionType();
        // Only binary classification, multiclass and regression can be exported to a notebook.
        if (!EnumSet.of(PredictionMLTask.PredictionType.BINARY_CLASSIFICATION, PredictionMLTask.PredictionType.MULTICLASS, PredictionMLTask.PredictionType.REGRESSION).contains(predictionType)) {
            throw new IllegalArgumentException("Unsupported prediction type for jupyter notebook export: " + predictionType);
        }

        // The details are cast to classical details, so a model of another kind throws
        // ClassCastException here.
        ClassicalPredictionModelDetails pms = (ClassicalPredictionModelDetails) PredictionResultsReader.makeDetails(fmi);
        AnalysisCoreParams acp = crudService.getCoreMandatory(fmi.getProjectKey(), fmi.getTaskLoc().analysisId);

        // Only a random single-dataset split without k-fold is reproduced as is in the notebook
        JsonObject splitStuff = new JsonObject();
        SplitParams sp = pms.splitDesc.params;
        if (sp.ttPolicy == SplitParams.TrainTestPolicy.SPLIT_SINGLE_DATASET && sp.ssdSplitMode == SplitParams.SplitMode.RANDOM && !sp.kfold) {
            splitStuff.addProperty("splitTrainingRatio", sp.ssdTrainingRatio);
            // Only head-sequential sampling keeps its row count; any other sampling falls back to
            // 100000 head rows and is flagged as not respected.
            if (sp.ssdSelection.samplingMethod == SamplingParam.SamplingMethod.HEAD_SEQUENTIAL) {
                splitStuff.addProperty("respectedSampling", true);
                splitStuff.addProperty("splitSamplingHeadRows", sp.ssdSelection.maxRecords);
            } else {
                splitStuff.addProperty("respectedSampling", false);
                splitStuff.addProperty("splitSamplingHeadRows", 100000);
            }
        } else {
            // Any other split policy is replaced by a random 0.8 split on the first 100000 rows.
            splitStuff.addProperty("respectedSampling", false);
            splitStuff.addProperty("splitTrainingRatio", 0.8);
            splitStuff.addProperty("splitSamplingHeadRows", 100000);
        }

        List<JupyterUtils.JupyterNotebookListEntry> existingNotebooks = jupyterService.listSimple(DSSAuthCtx.newNone(), fmi.getProjectKey());
        StringTransmogrifier transmogrifier = new StringTransmogrifier();
        // Existing notebook names are registered so the transmogrified title does not clash with
        // any of them.
        for (JupyterUtils.JupyterNotebookListEntry nbk : existingNotebooks) transmogrifier.addAlreadyTransmogrifiedAcceptDupes(nbk.name);
        // Runs of backslashes, colons, slashes and whitespace collapse to one space, e.g. "a/b:
        // c" becomes "a b c".
        notebookTitle = notebookTitle.replaceAll("[\\\\:/\\s]+", " ");
        String transmogrifiedTitle = transmogrifier.transmogrify(notebookTitle);
        RelFile newNotebookFile = jupyterService.getNotebookFile(fmi.getProjectKey(), transmogrifiedTitle);

        CodeEnvSelection envSelection = pms.coreParams.executionParams.envSelection;
        // Falls back to the python3 kernel when the code env has no kernel spec.
        Pair<String, String> nameAndDisplayNameOfKernelSpecs = jupyterService.getNameAndDisplayNameOfKernelSpecs(fmi.getProjectKey(), envSelection).orElse(Pair.of("python3", "Python 3"));
        final String finalKernelName = nameAndDisplayNameOfKernelSpecs.getLeft();
        final String finalKernelDisplayName = nameAndDisplayNameOfKernelSpecs.getRight();
        // The title and target file are fixed now; the kernel is only started, and the notebook
        // content only computed, when the returned Callable is called.
        return new Callable<NotebookToSave>() {
            @Override
            public NotebookToSave call() throws Exception {

                logger.info("Acquiring a kernel");
                PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
                // Each kernel link gets a freshly generated 16-length secret key.
                SingleCommandKernelLink link = new SingleCommandKernelLink(SecretKeyGenerator.generate(16), dssPortRange);
                IAnalysisMLKernel dk = new AnalysisMLKernel(link, null, fmi.getProjectKey(), null, authCtx, fmi.getModelFolder(), null);
                dk.start();
                try {
                    JsonObject obj = new JsonObject();
                    obj.addProperty("model_name", pms.userMeta.name);
                    // startTime is in milliseconds and the kernel receives seconds, e.g. 12345000
                    // becomes 12345.
                    obj.addProperty("model_date", pms.trainInfo.startTime / 1000L);
                    obj.addProperty("dataset_smartname", acp.inputDatasetSmartName);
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
                        jsonContent = link.executeAsync(new AnalysisMLKernel.ComputeRequest("create_prediction_notebook", obj.toString()), null,
                                String.class, "Failed to convert").call();
                    } catch (SocketBlockLinkException e) {
                        // The kernel's log tail is attached to the link failure before it is
                        // rethrown.
                        throw e.withLogTail(dk);
                    }
                    // When the built-in python3 kernel folder exists, the kernelspec is forced to
                    // python3 / Python 3 whatever env was selected. If the override fails, the
                    // unmodified notebook JSON is kept.
                    if (JupyterService.getKernelFolder("python3").isDirectory()) {
                        // Built-in jupyter kernel, set the kernel name and display name to Python 3
                        logger.info("Setting Python 3 base env");
                        try {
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
     * Builds the task's guesser on the cached unfiltered input table, read without a transaction.
     */
    private PredictionGuesser<? extends PredictionMLTask> getGuesser(AnalysisCoreParams cp, PredictionMLTask task, AuthCtx user) throws Exception {
        MemScriptRunner.TableWithReport dataTable = dataService.getCachedUnfiltered_NOTRANSACTION(cp, user);
        return task.getGuesser(dataTable.table);
    }

    public FullModelId createEnsemble(AuthCtx auth, MLTaskLoc loc, AnalysisCoreParams acp, List<FullModelId> fmis, EnsembleParams.EnsembleMethod method) throws Exception {
        // All steps through the preprocessing file copy run inside a single write transaction
        // opened as the logged-in user.
        try (Transaction t = transactionService.beginWriteAsLoggedInUser(auth)) {
        
        PredictionMLTask pmlTask = crudService.getPMLTask(loc);
        // Only classical single-target tasks whose prediction type supports ensembling are
        // accepted.
        if (!pmlTask.predictionType.supportsEnsemble() || !(pmlTask instanceof SingleTargetPredictionMLTask.ClassicalPredictionMLTask)) {
            throw new IllegalArgumentException("Can't ensemble predictions models of type " + pmlTask.predictionType);
        }

        SingleTargetPredictionMLTask.ClassicalPredictionMLTask task = (SingleTargetPredictionMLTask.ClassicalPredictionMLTask) pmlTask;

        List<ResolvedClassicalPredictionPreprocessingParams> rppps = new ArrayList<>();
        List<PreTrainPredictionModelingParams> rpmps = new ArrayList<>();
        List<ResolvedClassicalPredictionCoreParams> rpcps = new ArrayList<>();
        for (FullModelId fmi : fmis) {
            rppps.add(fmi.parsePreprocessingFile("rpreprocessing_params.json", ResolvedClassicalPredictionPreprocessingParams.class));
            rpmps.add(fmi.parseModelFile("rmodeling_params.json", PreTrainPredictionModelingParams.class));
            rpcps.add((ResolvedClassicalPredictionCoreParams) fmi.getResolvedCoreParams());
        }

        // re-validate
        EnsembleCheck ec = checkEnsemblability(fmis, rppps, rpmps, rpcps);
        // The check runs on the params just read from the model folders, so it does not rely on
        // any earlier check by the caller.
        if (!ec.canEnsemble()) throw new IllegalArgumentException("Can't ensemble because " + ec.cannotEnsembleReason);
        if (!ec.okForMethod(method)) throw new IllegalArgumentException("Illegal ensembling method.");

        String sessionId = mlBaseService.getNextSessionIdAndCreateSessionFolder(loc);
        File sessionFolder = MLPaths.sessionFolder(loc, sessionId);

        // save data
        ResolvedClassicalPredictionCoreParams coreParams = fmis.get(0).parseSessionFile("core_params.json", ResolvedClassicalPredictionCoreParams.class);
        // diagnosticsSettings are overridden with the current task's settings rather than kept
        // from the first model's session.
        coreParams.diagnosticsSettings = task.diagnosticsSettings;
        JSON.prettyToFile(coreParams, new File(sessionFolder, "core_params.json"));
        JSON.prettyToFile(task, new File(sessionFolder, "mltask.json"));
        FileUtils.copyFile(fmis.get(0).getSessionFile("script.json"), new File(sessionFolder, "script.json"));
        FileUtils.copyFile(fmis.get(0).getSessionFile("split_ref.json"), new File(sessionFolder, "split_ref.json"));
        File inputDatasetSchemaFile = fmis.get(0).getSessionFile("input_dataset_schema.json");
        // input_dataset_schema.json is optional and is copied only when the first model's session
        // has it.
        if (inputDatasetSchemaFile.exists()){
            FileUtils.copyFile(inputDatasetSchemaFile, new File(sessionFolder, "input_dataset_schema.json"));
        }

        WorkSetPreparator prep = new AnalysisWorkSetPreparator(MLTask.MLTaskType.PREDICTION, loc, sessionId, EvaluationLabelsHelper.getTrainTimeLabels(loc, task, acp));

        WorkSet ws = new WorkSet(sessionId);
        // This preprocessing set only carries the merged feature roles for the ensemble.
        WorkSet.PreprocessingSet ps = new WorkSet.PreprocessingSet(ensemblePreprocessingParams(rppps), "dummy prep for ensemble");

        PreTrainPredictionModelingParams rpmp = new PreTrainPredictionModelingParams();
        // Only the PY_MEMORY backend gets the Python ensemble; every other backend type gets the
        // Spark ensemble.
        rpmp.algorithm = task.backendType == MLTask.BackendType.PY_MEMORY ?
            PreTrainPredictionModelingParams.Algorithm.PYTHON_ENSEMBLE : PreTrainPredictionModelingParams.Algorithm.SPARK_ENSEMBLE;
        rpmp.ensemble_params = createEnsembleParams(task.predictionType, fmis, method, rppps, rpmps);
        rpmp.metrics = task.modeling.metrics;
        // The threshold is always auto-optimized for the ensemble, whatever the input models used.
        rpmp.autoOptimizeThreshold = true;

        ps.modelingSets = Lists.newArrayList(new WorkSet.ModelingSet(rpmp));
        ws.preprocessingSets = Lists.newArrayList(ps);

        logger.info("Preparing workset for ensembling");
        prep.prepare(ws);

        // The preprocessing and modeling ids are only known after prepare() has run on the
        // workset.
        FullModelId fmi = new FullModelId(loc, sessionId, ps.preprocessingId, ps.modelingSets.get(0).modelId);
        // Read ACLs are granted before the work thread is created and started.
        FilesystemACLUtils.grantFSReadACLs(auth, fmi.getProjectKey(), fmi.getFolderEnsuringSecurity());

        EnsembleHandler.EnsembleWorkThread thread = new EnsembleHandler.EnsembleWorkThread((DSSAuthCtx) auth, loc, acp, ws, fmi, fmis);
        // The thread is registered as the task's work before init() and before it is submitted
        // with a zero delay.
        mlBaseService.setWorking(loc, thread);
        thread.init();
        futureService.runFuture(thread, 0L, new TypeToken<FutureResponse<Void>>() {});

        // copy over preprocessing file from input models
        List<String> ensemblePreprocessingFileNames = new ArrayList<String>();

        // Files already written into the ensemble's preprocessing folder by prepare() are recorded
        // first, so no input model file with the same name replaces them.
        for (File f: fmi.getPreprocessingFolder().listFiles()){
            if (f.isFile()){
                ensemblePreprocessingFileNames.add(f.getName());
            }
        }

        // Only .json, .pkl and .pkl.gz files are copied. For each file name, the first input model
        // in fmis order that has it supplies the copy; later differing copies are only logged.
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

    private static Map<String, FeaturePreprocessingParams> getEnsemblePerFeature(List<ResolvedClassicalPredictionPreprocessingParams> rppps) {
        Map<String, FeaturePreprocessingParams> perFeature = new HashMap<>();
        for (ResolvedPredictionPreprocessingParams rppp : rppps) {
            for (Map.Entry<String, FeaturePreprocessingParams> e : rppp.per_feature.entrySet()) {
                String ft = e.getKey();
                FeaturePreprocessingParams current = perFeature.get(ft);
                // The first non-rejected setting for a feature wins and is never replaced. A
                // rejected setting is replaced by any later one, so a feature rejected by every
                // model keeps the last model's reject setting.
                if (current == null || current.role == FeaturePreprocessingParams.Role.REJECT) perFeature.put(ft, e.getValue());
            }
        }
        return perFeature;
    }

    private static ResolvedSingleTargetPredictionPreprocessingParams ensemblePreprocessingParams(List<ResolvedClassicalPredictionPreprocessingParams> rppps) {
        ResolvedClassicalPredictionPreprocessingParams rppp = new ResolvedClassicalPredictionPreprocessingParams();
        // The ensemble does no preprocessing of its own and has reduction disabled. Its
        // per_feature map only records which features the input models use.
        rppp.skipPreprocessing = true;
        rppp.per_feature = getEnsemblePerFeature(rppps);
        rppp.reduce = new ResolvedPreprocessingParams.ReductionParams();
        rppp.reduce.enabled = false;
        // The target remapping is taken from the first input model.
        rppp.target_remapping = rppps.get(0).target_remapping;
        return rppp;
    }

    private static EnsembleParams createEnsembleParams(PredictionMLTask.PredictionType predictionType, List<FullModelId> fmis, EnsembleParams.EnsembleMethod method,
            List<ResolvedClassicalPredictionPreprocessingParams> rppps, List<PreTrainPredictionModelingParams> rpmps) throws Exception {
        EnsembleParams par = new EnsembleParams();
        par.method = method;
        par.model_ids = new ArrayList<>();
        par.modeling_params = new ArrayList<>();
        par.modeling_params = rpmps;

        for (FullModelId fmi : fmis)  {
            // Model ids are kept in fmis order, which matches the order of modeling_params.
            par.model_ids.add(fmi.toString());
        }

        //enforce unique hashes
        par.preprocessing_hashes = preparePreprocessingHashes(fmis, rppps);
        Set<String> uniqueHashes = new HashSet<>();
        List<String> orderedHashes = new ArrayList<>();
        List<ResolvedClassicalPredictionPreprocessingParams> preps = new ArrayList<>();
        // ordered_hashes follows the iteration order of the HashMap, not the order of fmis. For
        // each distinct hash, the params come from the preprocessing file of whichever model with
        // that hash is reached first.
        for (Map.Entry<String, String> e : par.preprocessing_hashes.entrySet()) {
            String fmi = e.getKey();
            String hash = e.getValue();
            if (!uniqueHashes.contains(hash)) {
                uniqueHashes.add(hash);
                orderedHashes.add(hash);
                preps.add(JSON.parseFile(FullModelId.parse(fmi).getPreprocessingFile("rpreprocessing_params.json"), ResolvedClassicalPredictionPreprocessingParams.class));
            }
        }
        par.preprocessing_params = preps;
        par.ordered_hashes = orderedHashes;

        boolean probaInputs;
        switch (predictionType) {
            case MULTICLASS:
            case BINARY_CLASSIFICATION:
                if (method == EnsembleParams.EnsembleMethod.VOTE) {
                    probaInputs = false;
                } else {
                    probaInputs = true;
                    // Probabilities are used only if every input model has them; a single model
                    // without probabilities makes the whole ensemble work on predictions.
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

        if (par.proba_inputs && predictionType == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION) {
            // There is one threshold per input model, in fmis order, read from its perf.json. This
            // only applies to binary classification on probability inputs.
            double[] thresholds = new double[fmis.size()];
            for (int i = 0; i < thresholds.length; i++) {
                thresholds[i] = ((BinaryClassificationModelPerf) fmis.get(i).parseModelFile("perf.json", BinaryClassificationModelPerf.class)).usedThreshold;
            }
            par.thresholds = thresholds;
        }
        return par;
    }

    private static Map<String, String> preparePreprocessingHashes(List<FullModelId> fmis, List<ResolvedClassicalPredictionPreprocessingParams> rppps) throws Exception {
        Map<String, String> hashes = new HashMap<>();
        for (int i =0; i < fmis.size(); i++) {
            // The hash is String.hashCode of the serialized params, so input models whose resolved
            // preprocessing serializes identically share one hash and one entry in
            // preprocessing_params.
            int hash = JSON.json(rppps.get(i)).hashCode();
            hashes.put(fmis.get(i).toString(), Integer.toString(hash));
        }
        return hashes;
    }
}
