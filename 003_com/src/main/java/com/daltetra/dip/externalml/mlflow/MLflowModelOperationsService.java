/*
 * Runs three operations on imported MLflow model versions: setting signature and formats,
 * evaluating on a dataset, and reading metadata. Each one starts an InteractiveModelKernel for the
 * model and sends it a named MLflow command with a parameter map. Every public method first loads
 * the stored metadata through the FullModelId, checks connection access for proxy models, and
 * checks Python code env USE privilege and existence, all before any kernel starts. Kernel start
 * failures go through processKernelException, which always throws, so a failed start never reaches
 * the command. evaluate then updates the classifier threshold and labels in user meta and records
 * the evaluation dataset in the stored metadata.
 */
package com.daltetra.dip.externalml.mlflow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.interactivemodel.InteractiveModelKernel;
import com.daltetra.dip.analysis.ml.shared.EvaluationLabelsHelper;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.prediction.BinaryClassificationModelPerf;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.mec.EvaluationSamplingService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MLflowModelOperationsService {

	@Autowired
	DatasetsDAO datasetsDAO;
	
	@Autowired
	EvaluationSamplingService evaluationSamplingService;
	
    @Autowired 
    PermissionsService permissionsService;
    
    @Autowired
    TransactionService transactionService;

    @Autowired
    ConnectionsDAO connectionsDAO;

    @Autowired
    private CodeEnvResolutionService codeEnvResolutionService;

    /**
     * Checks run against the metadata already stored for the model, not against mvi, which then
     * overwrites that file before the kernel starts.
     */
    public void setSignatureAndFormats(AuthCtx authCtx, final FullModelId fmi, final MLFlowModelVersionInfo mvi, ContainerExecSelection containerExecSelection) throws Exception{

        MLFlowModelVersionInfo mim = fmi.getMLflowImportedModelMetadata();
        checkPermissionsOnConnection(mim, authCtx);
        checkCodeEnv(authCtx, mim.pythonCodeEnvName);

        // The dataset lookup and the file write share one read transaction.
        try(Transaction t = transactionService.retrieveOrBeginRead()) {
            // Populate in-memory features if using a schema dataset
            if (mvi.gatherFeaturesFromDataset != null) {
                // Clearing first means a schema dataset fully replaces any features the caller
                // supplied.
                mvi.features.clear();
                SerializedDataset sd = datasetsDAO.getMandatory(AnyLoc.resolveSmart(fmi.getProjectKey(), mvi.gatherFeaturesFromDataset));
                for (SchemaColumn col : sd.getSchema().getColumns()) {
                    mvi.features.add(col);
                }
            }

            // Remove target
            mvi.features = mvi.features.stream().filter(f -> !f.getName().equals(mvi.targetColumnName)).collect(Collectors.toList());

            // Written after the target is filtered out: with schema [age, income, churn] and
            // target churn, the saved and sent features are [age, income].
            File f = fmi.getModelFile(MLFlowModelVersionInfo.FILENAME);
            JSON.prettyToFile(mvi, f);
            logger.info("Setting signature for model " + fmi);
        }

        InteractiveModelKernel kernel = new InteractiveModelKernel(authCtx, fmi, true /*writable kernel*/, containerExecSelection);
        try {
            kernel.startIfNeeded();
        } catch (Exception e) {
            logger.error("Got error when starting kernel meta for MLflow model", e);
            // processKernelException always throws, so the command below runs only after a
            // successful start.
            processKernelException(mim, kernel, e);
        }

        // HashMap accepts the null values that unset mvi fields put here, for example a null
        // featuresDataset.
        Map<String, Object> params = new HashMap<>();
        params.put("featuresDataset", mvi.gatherFeaturesFromDataset);
        params.put("signatureAndFormatsGuessingDataset", mvi.signatureAndFormatsGuessingDataset);
        params.put("guessingDatasetSamplingParam", mvi.guessingDatasetSamplingParam);
        params.put("inputFormat", mvi.inputFormat);
        params.put("outputFormat", mvi.outputFormat);

        params.put("target", mvi.targetColumnName);
        params.put("features", mvi.features);

        kernel.runNonInteractiveMLflowCommand("SET_SIGNATURE_AND_FORMATS", params);
    }

    /** Evaluates the model on the dataset and adds the labels to usermeta. */
    public void evaluate(AuthCtx authCtx, FullModelId fmi, String datasetRef, ContainerExecSelection containerExecSelection, StreamableDatasetSelection sds) throws Exception {
        // Defaults to adopting the optimal threshold and keeping the expensive reports.
        this.evaluate(authCtx, fmi,  datasetRef, containerExecSelection, sds, true, false);
    }

    public void evaluate(AuthCtx authCtx, FullModelId fmi, String datasetRef, ContainerExecSelection containerExecSelection, SamplingParam samplingParam, boolean useOptimalThreshold, boolean skipExpensiveReports) throws Exception {

        logger.info("Evaluating model " + fmi.toString() + " on dataset " + datasetRef);

        // A null sampling param falls back to the head10K selection.
        StreamableDatasetSelection sds = samplingParam == null ?
            StreamableDatasetSelection.head10K() :
            StreamableDatasetSelection.fromSamplingParam(samplingParam);


        MLFlowModelVersionInfo mim = fmi.getMLflowImportedModelMetadata();
        checkPermissionsOnConnection(mim, authCtx);
        checkCodeEnv(authCtx, mim.pythonCodeEnvName);

        SerializedDataset serializedDataset;
        try(var t = transactionService.beginRead()) {
            serializedDataset = datasetsDAO.getMandatory(AnyLoc.resolveSmart(fmi.getProjectKey(), datasetRef));
        }

        InteractiveModelKernel kernel = new InteractiveModelKernel(authCtx, fmi, true /*writable kernel*/, containerExecSelection);
        try {
            kernel.startIfNeeded();
        } catch (Exception e) {
            logger.error("Got error when starting kernel meta for MLflow model", e);
            processKernelException(mim, kernel, e);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("dataset_ref", datasetRef);
        params.put("schema", serializedDataset.getSchema());
        params.put("selection", sds);
        params.put("skip_expensive_reports", skipExpensiveReports);

        kernel.runNonInteractiveMLflowCommand("EVALUATE", params);

        ModelUserMeta mum = fmi.getUserMeta();

        // The optimal threshold is adopted only when requested and when a perf.json model file
        // exists after EVALUATE; otherwise the existing active threshold is kept.
        if (useOptimalThreshold && fmi.getModelFile("perf.json").exists()) {
            BinaryClassificationModelPerf perf = fmi.parseModelFile("perf.json", BinaryClassificationModelPerf.class);
            mum.activeClassifierThreshold = perf.optimalThreshold;
        }

        // Labels are recomputed from the current user meta, the evaluated dataset and the existing
        // labels, and saved before the metadata update.
        mum.labels = EvaluationLabelsHelper.getEvaluationTimeLabels_T(
        		fmi.getSavedModelProjectKey(),
        		mum, serializedDataset, mum.labels, null, null);
        fmi.saveUserMeta(mum);
        
        // Stores the sampling param as passed, possibly null, rather than the selection built from
        // it.
        mim.evaluationSamplingParam =  samplingParam;
        mim.evaluationDatasetSmartName = datasetRef;
        fmi.writeMLflowImportedModelMetadata(mim); 
        
    }

    public void readMeta(AuthCtx authCtx, FullModelId fmi, ContainerExecSelection containerExecSelection) throws Exception {

        MLFlowModelVersionInfo mim = fmi.getMLflowImportedModelMetadata();
        checkPermissionsOnConnection(mim, authCtx);
        checkCodeEnv(authCtx, mim.pythonCodeEnvName);

        InteractiveModelKernel kernel = new InteractiveModelKernel(authCtx, fmi, true /*writable kernel*/, containerExecSelection);
        try {
            kernel.startIfNeeded();
        } catch (Exception e) {
            logger.error("Got error when starting kernel meta for MLflow model", e);
            processKernelException(mim, kernel, e);
        }

        // Failures of READ_META also go through processKernelException; they are rewritten only if
        // their message matches the kernel start failure and are rethrown otherwise.
        try {
            kernel.runNonInteractiveMLflowCommand("READ_META", new HashMap<>());
        } catch (Exception e) {
            logger.error("Got import error when reading meta for MLflow model", e);
            processKernelException(mim, kernel, e);
        }
    }
    
	/**
	 * Always throws. Only a kernel start failure whose cause is not the missing image tag case
	 * gets a rewritten message naming the code env. Proxy models get an
	 * IllegalConfigurationException pointing to internal env setup, and other models get a
	 * RuntimeException.
	 */
	private void processKernelException(MLFlowModelVersionInfo mim, InteractiveModelKernel kernel, Exception e) throws Exception {
		if (StringUtils.contains(e.getMessage(), "Interactive Model Python kernel failed to start") && !(e.getCause() != null && StringUtils.contains(e.getCause().getMessage(), "No recorded image tag for env"))) {
			
			if (mim.isProxyModel()) {
				throw new IllegalConfigurationException(e.getMessage() + ". Check that code environment " + mim.pythonCodeEnvName + " exists or an admin should create it in Administration > Code Envs > Internal envs setup.");
			}
			
            String pythonLog;
            SmartLogTail kernelLogTail = kernel.getKernelLogTail();
            // The Python log lines are appended only when the tail's max level is 2 or 3;
            // otherwise the message ends after the code env hint.
            if (3 == kernelLogTail.maxLevel.intValue() || 2 == kernelLogTail.maxLevel.intValue()) {
                pythonLog = "Python log: " + Joiner.on("\n").join(kernelLogTail.getMaxLevelLines());
            } else {
                pythonLog = "";
            }
			
			throw new RuntimeException(e.getMessage() + ". Check that code environment " + mim.pythonCodeEnvName + " exists and that it contains core packages and visual ML packages.\n" + pythonLog);				
		}
		// Every other exception is rethrown unchanged.
		throw e;
	}
        
    /**
     * The USE privilege check runs inside a read transaction; the existence check runs after that
     * transaction closes.
     */
    private void checkCodeEnv(AuthCtx authCtx, String codeEnvName) throws DKUSecurityException, IOException {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            permissionsService.checkCodeEnvPrivileges(authCtx, CodeEnvModel.EnvLang.PYTHON,
                codeEnvName, Privileges.CodeEnvLevelPrivilegeType.USE);
        }
        codeEnvResolutionService.checkEnvExists(CodeEnvModel.EnvLang.PYTHON, codeEnvName);
    }
        
    /**
     * Only proxy models with a non-blank connection name are checked; the connection must exist
     * and its details must be readable by the caller.
     */
    private void checkPermissionsOnConnection(MLFlowModelVersionInfo mim, AuthCtx authCtx) throws DKUSecurityException, IOException {

        if (mim.isProxyModel() && StringUtils.isNotBlank(mim.getProxyModelConnection())) {
            DSSConnection conn = connectionsDAO.getMandatoryConnection(authCtx, mim.getProxyModelConnection());
    
            if (!conn.detailsReadableBy(authCtx)) {
                throw new UnauthorizedException("Permission to view details of the configured connection " + mim.getProxyModelConnection() + " is required", "connection-info-denied");
            }
        }
    }
	
	private final DKULogger logger = DKULogger.getLogger("dku.services.mlflowModelOperationsService");
}
