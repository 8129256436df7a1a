/*
 * Sets up monitoring for an external SageMaker model in a project flow. It checks the saved model
 * version and its endpoint's data capture, then maps the capture URI onto an S3 dataset config on
 * the given connection. From that config it creates a JSON logs dataset, an optional evaluation
 * store, an optional output dataset and an evaluation recipe that links them.
 * setupExternalModelMonitoring is the entry point: it derives object names from the saved model,
 * calls createMonitoringElements, which commits each object in its own write transaction, and
 * finally moves the created objects into the saved model's flow zone. Rejected inputs surface as
 * IllegalArgumentException with a user-facing message.
 */
package com.daltetra.dip.unifiedmonitoring.wizard;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesService;
import com.daltetra.dip.connections.AbstractCloudStorageConnection;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.FSProviderizableConnection;
import com.daltetra.dip.connections.FilesBasedConnectionsDAO;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.fs.FSLikeDatasetTestHandler;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerUtils;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.input.formats.JSONFormatConfig;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.savedmodels.proxymodelversions.ProxyModelVersionConfiguration;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.datasets.DatasetsTestController;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.CaptureMode;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.CaptureOption;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MonitoringWizardService {
    /**
     * These collaborators are injected by Spring, and no constructor sets them, so the methods
     * rely on the container having filled them.
     */
    @Autowired
    protected FilesBasedConnectionsDAO filesBasedConnectionsDAO;
    @Autowired
    protected FutureService futureService;
    @Autowired
    protected TransactionService transactionService;
    @Autowired
    protected DatasetSaveService datasetSaveService;
    @Autowired
    protected DatasetsDAO datasetsDAO;
    @Autowired
    protected ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired
    protected FlowZonesService flowZonesService;
    @Autowired
    protected FlowGraphService graphService;
    @Autowired
    protected SavedModelsCRUDService savedModelsCRUDService;
    @Autowired
    protected PredictionRecipesService predictionRecipesService;

    @Autowired
    protected ManagedDatasetsCreationService managedDatasetsCreationService;

    /**
     * Validates the connection and model version, resolves names, creates the objects, then
     * regroups them by flow zone. It throws before anything is created when the version lacks
     * proxy metadata or a prediction logs URI, or fails the checks in getLogsConnectionConfig.
     */
    public MonitoringWizardCreatedSummary setupExternalModelMonitoring(final AuthCtx user, final String projectKey, final FullModelId fmi, final String connection, final MonitoringWizardSettings monitoringSettings) throws Exception{

        // Check if the connection is a cloud storage connection
        AbstractCloudStorageConnection cloudStorageConnection = filesBasedConnectionsDAO.getMandatoryConnectionAs(user, connection, AbstractCloudStorageConnection.class);
        // The saved model version must be an external (proxy) model version.
        if(fmi.getMLflowImportedModelMetadata() == null || fmi.getMLflowImportedModelMetadata().proxyModelVersionConfiguration == null || fmi.getMLflowImportedModelMetadata().proxyModelEndpointInfo == null){
            throw new IllegalArgumentException(String.format("The saved model version %s is not a external (proxy) saved model version", fmi));
        }

        ProxyModelVersionConfiguration proxyModelVersionConfiguration = fmi.getMLflowImportedModelMetadata().proxyModelVersionConfiguration;
        ProxyModelVersionConfiguration.ConsolidatedEndpointInfo endpointInfo = fmi.getMLflowImportedModelMetadata().proxyModelEndpointInfo;
        // This URI is where the endpoint's captured predictions are written; without it there is
        // no data to build the logs dataset from.
        String predictionLogsUri = endpointInfo.predictionLogsUri;
        if(predictionLogsUri == null) throw new IllegalArgumentException(String.format("Data capture is not enabled for you external (proxy) saved model version %s", fmi));

        AbstractFSDatasetHandler.AbstractFSConfig logsConnectionConfig = getLogsConnectionConfig(proxyModelVersionConfiguration, endpointInfo, cloudStorageConnection, predictionLogsUri, fmi);

        logger.infoV("Setup monitoring for external model %s with the path %s of your connection %s connection", fmi, logsConnectionConfig.path, connection);

        // The saved model ref is built from the model's own project key and id, with projectKey as
        // the context; it feeds the recipe's saved model name and the zone lookup.
        SmartObjectRef smRef = SmartObjectRef.fromResolved(ITaggingService.TaggableType.SAVED_MODEL, fmi.getProjectKey(), fmi.getSavedModelID(), projectKey);
        MonitoringWizardSettings.FlowObjectsCreationRequestParams flowObjectsCreationRequestParams = new MonitoringWizardSettings.FlowObjectsCreationRequestParams();
        // A read transaction is enough here because only names are computed, each through the
        // matching service's transmogrifyName for projectKey. Example: a model displayed as churn
        // gives the base names churn_logs, churn_mes and churn_logs_decoded before that step.
        try(Transaction t = transactionService.beginRead()){
            SavedModel sm = savedModelsCRUDService.getOrNull(fmi.getProjectKey(), fmi.getSavedModelID());

            flowObjectsCreationRequestParams.inputDatasetName = datasetSaveService.transmogrifyName(projectKey, sm.getDisplayName() + "_logs");

            if(monitoringSettings.createMes) {
                flowObjectsCreationRequestParams.mesName = modelEvaluationStoresCRUDService.transmogrifyName(projectKey, sm.getDisplayName() + "_mes");
            }
            // The output dataset is only requested together with a store, since it is wired to the
            // evaluation recipe as its scored dataset and that recipe only exists when a store
            // does; createOutputDataset alone has no effect.
            if(monitoringSettings.createMes && monitoringSettings.createOutputDataset) {
                flowObjectsCreationRequestParams.outputDatasetName = datasetSaveService.transmogrifyName(projectKey, sm.getDisplayName() + "_logs_decoded");
            }
        }
        // A null partitioning scheme and a null custom message are passed, so the logs dataset is
        // not partitioned and an empty logs path reports the default error.
        MonitoringWizardCreatedSummary monitoringWizardCreatedSummary = createMonitoringElements(user, projectKey, cloudStorageConnection, logsConnectionConfig, flowObjectsCreationRequestParams, smRef, null, null, monitoringSettings.deploymentId);

        // Runs after all creation commits, so every ref in the summary names an existing object.
        // When the model sits in the default zone, nothing is moved or committed.
        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(user)){
            // Place every smartobject created in the same zone of its saved model
            String zone = flowZonesService.retrieveZone(projectKey, smRef);
            if(!zone.equals("default")) {
                // Each object is detached from its current zone before being attached to the
                // model's zone; the graph cache is then invalidated so the flow view reflects the
                // move.
                for (SmartObjectRef movingItem : monitoringWizardCreatedSummary.getNonNullObjectRefs()) {
                    flowZonesService.detachObjectFromZone(projectKey, movingItem);
                    flowZonesService.attachObjectToZone(zone, projectKey, movingItem, false);
                }

                graphService.invalidateCache(projectKey);

                t.commit("Monitoring elements placed in the saved model flow zone.");
            }
        }
        return monitoringWizardCreatedSummary;
    }

    /**
     * Creates the flow objects named in the params, each in its own committed write transaction,
     * so a failure in a later step leaves the earlier objects in place. A null mesName skips the
     * store and the recipe; a null outputDatasetName skips the output dataset.
     */
    public MonitoringWizardCreatedSummary createMonitoringElements(final AuthCtx user, final String projectKey, final DSSConnection connection, final AbstractFSDatasetHandler.AbstractFSConfig logsConnectionConfig, final MonitoringWizardSettings.FlowObjectsCreationRequestParams flowObjectsCreationRequestParams, final SmartObjectRef smRef, final PartitioningScheme partitioningScheme, final String customErrorMessage, final String deploymentId) throws Exception {
        SmartObjectRef outputDatasetRef = null;
        SmartObjectRef mesRef = null;
        SmartObjectRef recipeRef = null;
        SmartObjectRef inputDatasetRef;
        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(user)) {
            // An existing dataset with the input name is reused as it is, without testing the path
            // again, and only a newly created dataset is committed; the ref is built in both
            // cases.
            if(! datasetsDAO.exists(projectKey, flowObjectsCreationRequestParams.inputDatasetName)) {
                createLogsDataset(user, connection, logsConnectionConfig, projectKey, flowObjectsCreationRequestParams.inputDatasetName, partitioningScheme, customErrorMessage);
                t.commit("Prediction logs inputDataset created.");
            }
            inputDatasetRef = SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, projectKey, flowObjectsCreationRequestParams.inputDatasetName, projectKey);
        }

        if(flowObjectsCreationRequestParams.mesName != null) {
            try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(user)) {
                // The store is created with default creation settings, and its ref uses the id the
                // store returns rather than the requested name.
                ModelEvaluationStore mes = modelEvaluationStoresCRUDService.create(projectKey, flowObjectsCreationRequestParams.mesName, new ModelEvaluationStoresCRUDService.ModelEvaluationStoreCreationSettings());
                mesRef = SmartObjectRef.fromResolved(ITaggingService.TaggableType.MODEL_EVALUATION_STORE, projectKey, mes.id, projectKey);
                t.commit("Mes for prediction logs created.");
            }
        }

        if(flowObjectsCreationRequestParams.outputDatasetName != null) {
            // The decoded output goes to a managed dataset on the filesystem_managed connection
            // with partitioning option NP, whatever connection holds the logs; its ref uses the
            // name the service returns.
            ManagedDatasetsCreationService.ManagedDatasetCreationSettings settingsObj = new ManagedDatasetsCreationService.ManagedDatasetCreationSettings();
            settingsObj.connectionId =  "filesystem_managed";
            settingsObj.partitioningOptionId = "NP";
            try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(user)) {
                SerializedDataset outputDataset = managedDatasetsCreationService.create(user, projectKey, flowObjectsCreationRequestParams.outputDatasetName, settingsObj);
                outputDatasetRef = SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, projectKey, outputDataset.name, projectKey);
                t.commit("Output inputDataset for prediction logs created.");
            }
        }

        // The recipe is only built when a store was created here. It reads the logs dataset, names
        // the saved model, writes to the store and, when present, to the output dataset;
        // deploymentId is passed through and may be null. createEvaluationRecipe_NT is called
        // outside the write transactions opened in this method.
        if(mesRef != null) {
            PredictionRecipesService.EvaluationRecipeCreationOptions erOptions = new PredictionRecipesService.EvaluationRecipeCreationOptions();
            erOptions.inputDatasetSmartName = inputDatasetRef.getSmartName();
            erOptions.evaluationStoreSmartName = mesRef.getSmartName();
            erOptions.savedModelSmartName = smRef.getSmartName();
            erOptions.evaluatedDeploymentId = deploymentId;
            if(outputDatasetRef != null) erOptions.scoredDatasetSmartName = outputDatasetRef.getSmartName();
            String recipeName = predictionRecipesService.createEvaluationRecipe_NT(user, projectKey, erOptions);
            recipeRef = SmartObjectRef.fromResolved(ITaggingService.TaggableType.RECIPE, projectKey, recipeName, projectKey);
        }
        // The summary's mesName echoes the requested name, while mesRef holds the id the store
        // returned.
        return new MonitoringWizardCreatedSummary(inputDatasetRef, mesRef, flowObjectsCreationRequestParams.mesName, outputDatasetRef, recipeRef);
    }

    /**
     * Builds a JSON dataset definition over the logs path, tests it to detect the schema, then
     * saves it with that schema. The connection must be an FSProviderizableConnection, and the
     * dataset type is the first provider type it lists.
     */
    private SerializedDataset createLogsDataset(final AuthCtx user, final DSSConnection connection, final AbstractFSDatasetHandler.AbstractFSConfig logsConnectionConfig, final String projectKey, final String datasetName, final PartitioningScheme partitioningScheme, final String customErrorMessage) throws Exception{
        if(!(connection instanceof FSProviderizableConnection)) throw new IllegalArgumentException("Your connection has not a valid type for monitoring creation.");
        SerializedDataset sds = new SerializedDataset();
        sds.projectKey = projectKey;
        sds.setParams(logsConnectionConfig);
        sds.type = ((FSProviderizableConnection)connection).getProviderTypes().get(0);
        sds.name = datasetName;
        sds.partitioning = partitioningScheme;
        sds.formatType = "json";
        sds.setFormatParams(new JSONFormatConfig(false, false, null));

        // The full name is projectKey.datasetName, for example PROJ.model_logs; here this
        // in-memory dataset is used only for the format test.
        Dataset apiLogsDataset = Dataset.fromSerialized(projectKey + "." + datasetName, sds);

        // The test runs as a future, and waitForFinalResponse blocks until it finishes, so the
        // result and its detected format are complete when read below.
        FutureResponse<FSLikeDatasetTestHandler.FSLikeDatasetTestResult> futureResponse = futureService.runFuture(
                new DatasetsTestController.TestAndDetectFormatFutureThread(user, apiLogsDataset, false, false, null, false),
                1000,
                new TypeToken<FutureResponse<FSLikeDatasetTestHandler.FSLikeDatasetTestResult>>() {});

        futureResponse = futureService.waitForFinalResponse(futureResponse);

        FSLikeDatasetTestHandler.FSLikeDatasetTestResult result =  futureResponse.result;

        // An empty result means the test found no data under the path. The default message asks
        // the user to wait for the flushing period or check the connection, and customErrorMessage
        // replaces it when given.
        if(result.empty){
            throw new IllegalArgumentException(customErrorMessage != null ? customErrorMessage : String.format("No dataset has been found on the path %s of your connection %s. Please wait for the flushing period or verify/change your connection.", logsConnectionConfig.path, connection.name));
        }
        // The detected schema is set on the definition before saving, so the dataset is created
        // with its columns.
        Schema schema = result.format.schemaDetection.newSchema;

        sds.setSchema(schema);

        DatasetSaveService.DatasetCreationContext dsCtx = DatasetSaveService.DatasetCreationContext.buildDefault();
        return (SerializedDataset)datasetSaveService.create(projectKey, sds, dsCtx, user).value;
    }

    /**
     * Validates the endpoint and connection, then maps the capture URI onto an S3 dataset config.
     * Only the sagemaker protocol with an EC2Connection is accepted; anything else throws.
     */
    private AbstractFSDatasetHandler.AbstractFSConfig getLogsConnectionConfig(final ProxyModelVersionConfiguration proxyModelVersionConfiguration, final ProxyModelVersionConfiguration.ConsolidatedEndpointInfo endpointInfo, final AbstractCloudStorageConnection cloudStorageConnection, final String predictionLogsUri, final FullModelId fmi) throws Exception{
        if("sagemaker".equals(proxyModelVersionConfiguration.protocol)){
            SageMakerUtils.DSSSageMakerConsolidatedEndpointInfo sagemakerEndpointInfo = (SageMakerUtils.DSSSageMakerConsolidatedEndpointInfo)endpointInfo;
            if(sagemakerEndpointInfo == null) throw new IllegalArgumentException(String.format("Cannot find the endpoint information of your proxy model %s", fmi));
            // Input capture must be among the capture options. The check compares against a
            // freshly built INPUT option using the SDK model's value equality, so capture of
            // output alone is rejected.
            boolean containsInputData = sagemakerEndpointInfo.dataCaptureConfig.captureOptions().contains(CaptureOption.builder().captureMode(CaptureMode.INPUT).build());
            if(!containsInputData){
                throw new IllegalArgumentException(String.format("You must enable at least input data capture to create monitoring of external models in Daltetra"));
            }
            if(cloudStorageConnection instanceof EC2Connection){
                EC2Connection ec2Connection = (EC2Connection)cloudStorageConnection;
                BuiltinFSDatasets.S3DatasetConfig logsConnectionConfig = new BuiltinFSDatasets.S3DatasetConfig();
                logsConnectionConfig.connection = cloudStorageConnection.name;

                String[] uriParts = predictionLogsUri.split("/");
                if(uriParts.length < 3) throw new IllegalArgumentException(String.format("Your prediction logs URI %s is not valid", predictionLogsUri));

                logsConnectionConfig.bucket = uriParts[2];
                logsConnectionConfig.path = String.join("/", Arrays.copyOfRange(uriParts, 3, uriParts.length)) + PathUtils.makeLeadingNoTrailing(sagemakerEndpointInfo.endpointName);

                // When the connection sets chbucket, the logs bucket must match it and the URI
                // must start with the connection's prediction logs root. A chroot without chbucket
                // is rejected, and when both are blank no extra check applies.
                if(!StringUtils.isBlank(ec2Connection.params.chbucket)){
                    if(!Objects.equals(logsConnectionConfig.bucket, ec2Connection.params.chbucket)){
                        throw new IllegalArgumentException(String.format("The s3 connection bucket (%s) does not match the bucket of the prediction logs (%s)", ec2Connection.params.chbucket, logsConnectionConfig.bucket));
                    }
                    if(!predictionLogsUri.startsWith(ec2Connection.getPredictionLogsRoot())){
                        throw new IllegalArgumentException(String.format("The prediction logs URI (%s) does not start with the root of your s3 connection (%s)", predictionLogsUri, ec2Connection.getPredictionLogsRoot()));
                    }
                }
                else if(!StringUtils.isBlank(ec2Connection.params.chroot)){
                    throw new IllegalArgumentException("Your s3 connection is not valid : given a path in bucket, you must specify a bucket.");
                }
                return logsConnectionConfig;
            }
            else throw new IllegalArgumentException(String.format("The connection %s is not a EC2 connection", cloudStorageConnection.name));
        }
        else throw new IllegalArgumentException("Automated monitoring is only supported for Sagemaker external (proxy) models yet");
    }

    private final static DKULogger logger = DKULogger.getLogger("unifiedmonitoring.wizard.service");

}
