/*
 * Entry point for generating model documentation. It builds a ModelDocumentGenerationThread for a
 * model id and template stream and runs it as a future. Its variants return the future at once,
 * wait for the final response, or wait and return the rendered file; a fatal message becomes an
 * IOException. It also picks the template, either a bundled default chosen from the model's task
 * and prediction type or a file in a managed folder. Finally, it turns the ACTIVE_VERSION and
 * LATEST_VERSION selectors into a concrete FullModelId for a saved model.
 */
package com.daltetra.dip.analysis.docgen;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.docgen.helpers.MDGFileUtil;
import com.daltetra.dip.analysis.docgen.helpers.UrlUtil;
import com.daltetra.dip.analysis.docgen.model.DocumentGenerationResponse;
import com.daltetra.dip.analysis.docgen.model.ModelDocumentFormat;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ModelDocumentGenerationService {

    @Autowired private FutureService futureService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private PredictionSMMgmtService psmmService;
    @Autowired private ClusteringSMMgmtService csmmService;
    @Autowired private SavedModelsCRUDService smService;
    @Autowired private ManagedFoldersService managedFoldersService;

    public FutureResponse<DocumentGenerationResponse> generateDocument(DSSAuthCtx authCtx, String projectKey, InputStream inputStream,
            FullModelId fmi) throws Exception {
        // A read failure is only logged; generation goes on with null settings passed to the root
        // URL helper.
        GeneralSettingsDAO.GeneralSettings generalSettings = null;
        try(Transaction t = transactionService.beginRead()) {
            generalSettings = generalSettingsDAO.read();
        } catch (IOException e) {
            logger.error("Failed to read the general settings", e);
        }
        String rootUrl = UrlUtil.getDSSInternalRootUrl(generalSettings);
        ModelDocumentGenerationThread thread = new ModelDocumentGenerationThread(authCtx, projectKey, fmi, inputStream, rootUrl);
        // Returns as soon as the future is started; the thread's result is the
        // DocumentGenerationResponse it fills.
        return this.futureService.runFuture(thread, 0, new TypeToken<FutureResponse<DocumentGenerationResponse>>() {});
    }

    public FutureResponse<DocumentGenerationResponse> generateDocumentAndWaitResponse(DSSAuthCtx authCtx, String projectKey,
            InputStream inputStream, FullModelId fmi) throws Exception {
        FutureResponse<DocumentGenerationResponse> future = generateDocument(authCtx, projectKey, inputStream, fmi);
        // Blocks until the future reaches its final response.
        return futureService.waitForFinalResponse(future);
    }

    public DocumentGenerationResponse getMdgResponse(DSSAuthCtx authCtx, String projectKey,
            InputStream inputStream, FullModelId fmi) throws Exception {
        FutureResponse<DocumentGenerationResponse> future = generateDocumentAndWaitResponse(authCtx, projectKey, inputStream, fmi);
        // A fatal message recorded by the thread, such as one for an incompatible template, is
        // turned into an IOException instead of being returned.
        if (future.result.data.fatal) {
            throw new IOException("Generate document fatal error:" + future.result.data.firstFatal());
        }
        return future.result;
    }

    public File generateDocumentAndWaitFile(DSSAuthCtx authCtx, String projectKey,
            InputStream inputStream, FullModelId fmi) throws Exception {
        FutureResponse<DocumentGenerationResponse> future = generateDocumentAndWaitResponse(authCtx, projectKey, inputStream, fmi);
        if (future.result.data.fatal) {
            throw new IOException("Generate document fatal error:" + future.result.data.firstFatal());
        }
        // The thread sets exportId to the template upload id and writes its output under the
        // export directory of that id, so the rendered document is resolved from the same place.
        File parentFolder = new File(MDGFileUtil.getTmpExportDirectory(future.result.exportId));
        return MDGFileUtil.getRenderedTemplateFile(parentFolder);
    }

    /**
     * Looks up an already rendered document by upload id without running a generation.
     */
    public File getMdgFile(String templateUploadId) throws IOException {
        File parentFolder = new File(MDGFileUtil.getTmpExportDirectory(templateUploadId));
        return MDGFileUtil.getRenderedTemplateFile(parentFolder);
    }

    public File getMdgFile(DocumentGenerationResponse response) throws IOException {
        return getMdgFile(response.exportId);
    }

    public void clean(File outputFile) throws IOException {
        // Empties the folder that contains the output file, deleting the file and its siblings but
        // keeping the folder itself.
        FileUtils.cleanDirectory(outputFile.getParentFile());
    }

    public File getTemplate(boolean useDefault, String fullModelId, AuthCtx user, String projectKey, String folderId, String templatePath) throws DKUSecurityException, CodedException, IOException {
        if (useDefault) {
            return getDefaultTemplate(fullModelId);
        } else {
            return getTemplateFromManagedFolder(user, projectKey, folderId, templatePath);
        }
    }

    /**
     * Maps the model to a bundled template base name, appends "." and the DOCX extension, and
     * resolves it under resources/docgen in the install folder; for example, a prediction task
     * with BINARY_CLASSIFICATION gives binary_classification plus that extension.
     */
    public File getDefaultTemplate(String fullModelId) throws IOException {
        String templateName;
        FullModelId fmi = FullModelId.parse(fullModelId);
        if(fmi.isExternalMLflowModelVersion()) {
            // External MLflow versions get the mlflow template only when they have both a
            // prediction type and classical performance data; otherwise they get
            // mlflow_no_evaluation.
            if(fmi.getPredictionType() != null && fmi.getClassicalPredictionPerf().isPresent()) {
                templateName = "mlflow";
            } else {
                templateName = "mlflow_no_evaluation";
            }
        } else {
            MLTask mlTask = fmi.getHeadMLTask();
            // Other models are chosen by task type and, for predictions, by prediction type; any
            // other task or prediction type throws UnsupportedOperationException.
            if (MLTask.MLTaskType.CLUSTERING.equals(mlTask.taskType)) {
                templateName = "clustering";
            } else if (MLTask.MLTaskType.PREDICTION.equals(mlTask.taskType)) {
                PredictionMLTask predictionMLTask = (PredictionMLTask) mlTask;
                switch (predictionMLTask.predictionType) {
                    case REGRESSION:
                        templateName = "regression";
                        break;
                    case BINARY_CLASSIFICATION:
                        templateName = "binary_classification";
                        break;
                    case MULTICLASS:
                        templateName = "multiclass_classification";
                        break;
                    case TIMESERIES_FORECAST:
                        templateName = "timeseries_forecast";
                        break;
                    default:
                        throw new UnsupportedOperationException("Unsupported prediction type: " + predictionMLTask.predictionType);
                }
            } else {
                throw new UnsupportedOperationException("Unknown ML task type " + mlTask.taskType);
            }
        }
        templateName += "." + ModelDocumentFormat.DOCX.getExtension();
        return DKUFileUtils.getWithin(new File(DKUApp.getInstallFolder(), "resources"), "docgen", templateName);
    }

    private File getTemplateFromManagedFolder(AuthCtx user, String projectKey, String folderId, String templatePath) throws IOException, DKUSecurityException, CodedException {
        ManagedFolder sourceMF;
        // The read transaction covers only the folder lookup and is closed before the handler is
        // built.
        try (Transaction t = transactionService.beginRead()) {
            sourceMF = managedFoldersService.getMandatory(projectKey, folderId);
        }
        try (ManagedFolderHandler handler = (ManagedFolderHandler) sourceMF.buildHandler(user)) {
            // Only a path is returned; the handler is closed on return, and the caller reads the
            // File directly.
            return new File(handler.getAbsolutePath(templatePath));
        }
    }

    public FullModelId getSavedModelFMI_NT(String projectKey, String modelId, String selectVersion) throws IOException {
        // This method opens its own read transaction below and calls _NT variants, so it must not
        // run inside an attached transaction.
        TransactionContext.assertNoAttachedTransaction();

        // When get model version from another project
        SmartObjectRef ref = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.SAVED_MODEL, modelId);
        // A project key carried by the smart name takes precedence; a name without one falls back
        // to the caller's projectKey.
        String modelProjectKey = ref.projectKey != null ? ref.projectKey : projectKey;

        SavedModel sm;
        try(Transaction t = transactionService.beginRead()) {
            sm = smService.getMandatoryUnsafe(modelProjectKey, ref.objectId);
        }
        MLTask.MLTaskType smType = sm.getType();
        // Prediction and clustering models each delegate to their own management service, and LLM
        // types are rejected; the switch has no default, so any other type falls through.
        if (FMIConstants.ACTIVE_VERSION.equals(selectVersion)) {
            switch (smType) {
                case PREDICTION:
                    return psmmService.getActiveVersionFMI(sm);
                case CLUSTERING:
                    return csmmService.getActiveVersionFMI(sm);
                case LLM_GENERIC_RAW:
                case LLM_GENERIC_PROMPTABLE_COMPLETION:
                case LLM_CLASSIFICATION:
                    throw new IllegalArgumentException("LLM not supported here");
            }
        }
        if (FMIConstants.LATEST_VERSION.equals(selectVersion)) {
            switch (smType) {
                case PREDICTION:
                    return psmmService.getLatestVersionFMI_NT(sm);
                case CLUSTERING:
                    return csmmService.getLatestVersionFMI_NT(sm);
                case LLM_GENERIC_RAW:
                case LLM_GENERIC_PROMPTABLE_COMPLETION:
                case LLM_CLASSIFICATION:
                    throw new IllegalArgumentException("LLM not supported here");
            }
        }

        // Reached when selectVersion matches neither constant, or when the model type is not
        // handled by the switches.
        return null;
    }


    /**
     * Sentinel values that a caller may pass in place of a concrete model version id.
     */
    private static class FMIConstants {
        public static final String ACTIVE_VERSION = "ACTIVE_VERSION";
        public static final String LATEST_VERSION = "LATEST_VERSION";
    }

    /**
     * True only for the exact strings ACTIVE_VERSION or LATEST_VERSION; a null argument throws
     * NullPointerException because equals is called on it.
     */
    public static boolean isModelDocumentationConstant(String fullModelId) {
        return fullModelId.equals(FMIConstants.LATEST_VERSION) || fullModelId.equals(FMIConstants.ACTIVE_VERSION);
    }

    private static Logger logger = Logger.getLogger("dku.analysis.docgen");
}
