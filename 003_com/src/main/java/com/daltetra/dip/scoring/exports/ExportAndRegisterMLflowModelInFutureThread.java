/*
 * Runs as a background future task that turns a saved model into an MLflow model and registers it
 * in a remote Databricks registry through the given connection, either the Workspace Registry or
 * Unity Catalog, and returns the registry's response. compute works in two phases, each under its
 * own progress state that closes when its block ends. First, MLflowScoring writes the model into a
 * temporary folder, and the task owner gets filesystem ACLs on that folder. Second, it collects
 * the schema and target, runs extra checks when Unity Catalog is used, and calls
 * DatabricksUtils.registerModelInDatabricks on that same folder. The folder is deleted when
 * compute exits, whether registration succeeded or not.
 */
package com.daltetra.dip.scoring.exports;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.DSSInternalCodeEnvsService;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.code.PythonCodeEnvPackagesUtils;
import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.externalinfras.databricks.DatabricksUtils;
import com.daltetra.dip.externalml.mlflow.DatabricksUtilsKernelProtocol;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * The generic type is the result of compute; the auth context passed to the superclass provides
 * the owner used both for the ACL grant and for the registration call.
 */
public class ExportAndRegisterMLflowModelInFutureThread extends SimpleFutureThread<DatabricksUtilsKernelProtocol.RequestModelRegistrationResponse>{

    private final @NonNull FullModelId fmi;
    private final @NonNull DatabricksModelDeploymentConnection connection;
    private final boolean useUnityCatalog;
    private final @NonNull String modelName;
    private final @NonNull String experimentName;
    /**
     * Not marked non-null; it is handed unchanged to the registration call.
     */
    private final List<File> extraLogFiles;

    public ExportAndRegisterMLflowModelInFutureThread(@NonNull AuthCtx authCtx, @NonNull FullModelId fmi, @NonNull DatabricksModelDeploymentConnection connection, boolean useUnityCatalog, @NonNull String modelName, @NonNull String experimentName, List<File> extraLogFiles) {
        super(authCtx);
        this.fmi = fmi;
        this.connection = connection;
        this.useUnityCatalog = useUnityCatalog;
        this.modelName = modelName;
        this.experimentName = experimentName;
        this.extraLogFiles = extraLogFiles;
    }

    @Override
    public FuturePayload getPayload(){
        FuturePayload fp = FuturePayload.newSimple("export_model_to_mlflow_and_register", "Exports a model to the MLflow format and registers it in a remote registry");
        // The model's project is the target, and the model id string serves as both the target id
        // and its display name.
        fp.targets.add(new FuturePayload.FuturePayloadTarget(fmi.getProjectKey(), fmi.toString(), fmi.toString(), null));
        return fp;
    }

    @Override
    protected DatabricksUtilsKernelProtocol.RequestModelRegistrationResponse compute() throws Exception {
        logger.infoV("Exporting model %s to registry of connection %s under name %s. Use Unity Catalog: %b. Log in a run of experiment: %s.", fmi.toString(), connection.name, modelName, useUnityCatalog, experimentName);
        MLflowScoring mlflowScoring = new MLflowScoring(fmi, true, true);
        // Registration reads from this folder, so every step up to the return must stay inside
        // this block; closing it deletes the exported files.
        try(AutoDelete tmpExportDir = DSSTempUtils.getTempFolder("model-export", "model")) {
            logger.debugV("Exporting DSS model to MLflow format in temporary dir %s", tmpExportDir);

            // Export to a MLflow model
            try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Exporting model to MLflow format", 1, FutureProgressState.StateUnit.NONE)) {
                mlflowScoring.writeToDir(tmpExportDir);
            }
            // Grants the owner full filesystem ACLs on the exported folder after writing and
            // before the folder is passed, with owner, to the registration call.
            FilesystemACLUtils.grantFSFullACLs(owner, null, tmpExportDir);

            // Register the exported model in Databricks
            try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Registering model in Databricks Repository", 1, FutureProgressState.StateUnit.NONE)) {
                // May be null; that is only fatal for Unity Catalog, otherwise the columns are
                // passed as null.
                Schema schema = fmi.getNonScoredSchema();
                String targetName = null;
                // A NoSuchElementException here means the model has no target; targetName stays
                // null, which the Workspace Registry path accepts and the Unity Catalog checks
                // reject.
                try {
                    targetName = fmi.getResolvedClassicalPredictionPreprocessingParams().getTarget();
                } catch (NoSuchElementException nse) {
                    logger.debug("Model has no target.");
                }

                // Name of the internal code environment used to do the export
                String codeEnvName = DSSInternalCodeEnvsService.getCodeEnvName(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.DATABRICKS_UTILS_CODE_ENV);
                logger.debugV("Exported model %s an MLflow model. Will use code environment %s to do the export.", fmi.isExternalMLflowModelVersion() ? "is" : "is not", codeEnvName);

                // Sanity checks for Unity Catalog
                if (useUnityCatalog) {
                    logger.debug("Doing extra checks for export to Unity Catalog...");
                    // These checks throw java.lang.Error rather than an Exception; it propagates
                    // out of compute and stops the registration before anything is sent.
                    if (null == schema) {
                        throw new Error("Model has no schema. Import in Unity Catalog will fail. You may try with the Workspace Registry.");
                    }
                    if (StringUtils.isBlank(targetName)) {
                        throw new Error("Model has no target. Import in Unity Catalog will fail. You may try with the Workspace Registry.");
                    }

                    logger.debug("Checking if code env seems to have required packages...");
                    // Packages are looked up for the internal code env selected above, not for the
                    // model's own env.
                    PythonCodeEnvPackagesUtils.PythonEnvPackages pythonEnvPackages = getPythonEnvPackages(codeEnvName, fmi);
                    PythonCodeEnvPackagesUtils.PythonPackageVersion mlflowVersion = pythonEnvPackages.getPackageVersion("mlflow");
                    final String MLFLOW_MIN_VERSION = "2.5.0";
                    // A missing mlflow package fails, and so does a lower version: 2.4.1 is
                    // rejected while 2.5.0 and 2.6.0 pass. Only the mlflow version is checked; the
                    // databricks extras named in the message are not.
                    if ((null == mlflowVersion) || mlflowVersion.lt(PythonCodeEnvPackagesUtils.PythonPackageVersion.fromString(MLFLOW_MIN_VERSION))) {
                        throw new Error(String.format("The code environment of your model (%s) must include mlflow>=%s when exporting to the Unity Catalog. It must also include mlflow[databricks] or mlflow-skinny[databricks].", codeEnvName, MLFLOW_MIN_VERSION));
                    }
                }
                // Passes the schema columns only when a schema exists; the response is returned as
                // the future's result after being logged.
                DatabricksUtilsKernelProtocol.RequestModelRegistrationResponse resp = DatabricksUtils.registerModelInDatabricks(owner, tmpExportDir, connection, useUnityCatalog, modelName, experimentName, null != schema ? schema.columns : null, targetName, extraLogFiles);
                logger.infoV("Model successfully registered. Version: %s. Status: %s. Status message: %s.", resp.version, resp.status, resp.statusMessage);
                return resp;
            }
        }
    }

    /**
     * Looks up the code env packages in the way that fits this node type. A design node queries by
     * env name alone; an automation node queries by project key and env name. Both throw an Error
     * when no package list comes back, and any other node type throws as well.
     */
    private static PythonCodeEnvPackagesUtils.@NonNull PythonEnvPackages getPythonEnvPackages(String codeEnvName, FullModelId fmi) throws Exception {
        // Retrieve the code env packages
        PythonCodeEnvPackagesUtils.PythonEnvPackages pythonEnvPackages;
        switch (ApplicationConfigurator.getNodeType()){
            case DESIGN: {
                DesignNodeCodeEnvsService designSvc = SpringUtils.getBean(DesignNodeCodeEnvsService.class);
                pythonEnvPackages = designSvc.getPythonEnvPackages(codeEnvName);
                if (null == pythonEnvPackages) {
                    throw new Error(String.format("Could not list code environment %s packages", codeEnvName));
                }
            }
            break;
            case AUTOMATION: {
                AutomationNodeCodeEnvsService automationService = SpringUtils.getBean(AutomationNodeCodeEnvsService.class);
                pythonEnvPackages = automationService.getPythonEnvPackages(fmi.getProjectKey(), codeEnvName);
                if (null == pythonEnvPackages) {
                    throw new Error(String.format("Could not list packages for version of code env %s for project %s", codeEnvName, fmi.getProjectKey()));
                }
            }
            break;
            default:
                throw new Error("Unreachable");
        }
        return pythonEnvPackages;
    }
    /**
     * A static field, so it is set at class initialisation, before any instance method uses it
     * despite being declared last.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.scoring.exports.databricks");
}
