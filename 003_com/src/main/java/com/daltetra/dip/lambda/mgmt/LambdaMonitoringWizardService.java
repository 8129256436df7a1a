/*
 * Sets up automated monitoring for one endpoint of an API service deployment. It reads the
 * deployment, its infrastructure and the event-server target that stores its query logs, then
 * builds a time-partitioned files-based dataset over those logs, using a schema detected from the
 * stored files. It then creates a model evaluation store and an evaluation recipe for the deployed
 * saved model, and records all of it as a monitoring config on the project's lambda service. Each
 * deployer lookup follows the deployer mode in the general settings: in-process services for
 * LOCAL, a remote client for REMOTE. Deletion undoes this, but it keeps the dataset and the flow
 * zone while another endpoint of the same deployment still references them.
 */
package com.daltetra.dip.lambda.mgmt;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesService;
import com.daltetra.dip.apideployer.client.APIDeployerClient;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.apideployer.infra.ApiNodeInfrasService;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.FilesBasedConnectionsDAO;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.FSLikeDatasetTestHandler;
import com.daltetra.dip.eventserver.dssmodel.EventServerSettings;
import com.daltetra.dip.eventserver.dssmodel.EventServerTargetSettings;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.datasets.DatasetsTestController;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.lambda.model.serverconfig.BundledSMVersion;
import com.daltetra.lambda.model.studioconfig.DeploymentMonitoringConfig;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Singleton Spring service whose only fields are injected collaborators and a logger, so one
 * instance serves all callers.
 */
@Service
public class LambdaMonitoringWizardService {

  @Autowired
  private GeneralSettingsDAO generalSettingsDAO;

  @Autowired
  private APIServiceDeploymentsService deploymentsService;

  @Autowired
  private ApiNodeInfrasService apiNodeInfrasService;

  @Autowired
  private FutureService futureService;

  @Autowired
  private FlowZonesService flowZonesService;

  @Autowired
  private FlowGraphService graphService;

  @Autowired
  private DatasetSaveService datasetSaveService;

  @Autowired
  private DatasetsDAO datasetsDAO;

  @Autowired
  private ZonesDAO zonesDAO;

  @Autowired
  private LambdaServicesCRUDService crudService;

  @Autowired
  private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;

  @Autowired
  private PredictionRecipesService predictionRecipesService;

  @Autowired
  private TransactionService transactionService;

  @Autowired
  private SavedModelsCRUDService smcService;

  @Autowired
  private FilesBasedConnectionsDAO filesBasedConnectionsDAO;

  private static final DKULogger logger = DKULogger.getLogger("dku.lambda.service");

  /**
   * Caller-chosen names. The dataset is reused if a dataset with that name already exists, the
   * store name is always used for a new store, and an empty zone name means the default zone.
   */
  public static class LambdaMonitoringWizardSettings {
    public String datasetName;
    public String mesName;
    public String flowZoneName;
  }

  /**
   * Runs in separate phases, each with its own transaction: reads and checks, dataset detection, a
   * write creating the dataset and store, recipe creation, and a final write for the zone and
   * config. Because each phase commits on its own, objects from an earlier phase remain if a later
   * phase throws.
   */
  public DeploymentMonitoringConfig createMonitoring_NT(String projectKey, String deploymentId, String endpointId, LambdaMonitoringWizardSettings monitoringSettings, AuthCtx user) throws Exception {
    // Throws if the caller already holds a transaction, since this method opens and commits
    // several of its own and waits on a future in between.
    TransactionContext.assertNoAttachedTransaction();
    AbstractAPIServiceDeployment deploymentSettings;
    EventServerTargetSettings eventServerSettings;
    AbstractAPIDeploymentInfra infra;
    List<SmartObjectRef> objectsToPutInZone = new ArrayList<>();
    LambdaService service;
    // This read phase also rejects a second monitoring for the same (deployment, endpoint) pair
    // before anything is created.
    try (Transaction txn = transactionService.beginRead()) {
      deploymentSettings = getDeploymentSettings(deploymentId, user);
      // The deployment's audit routing key selects which event-server target holds its query logs.
      eventServerSettings = getEventServerSettingsUnsafeAutoTXN(deploymentSettings.generationsMapping.auditRoutingKey);
      infra = getDeploymentInfraSettings(deploymentSettings.infraId, user);
      service = crudService.getMandatoryUnsafe(projectKey, deploymentSettings.publishedServiceId);
      if (service.getDeploymentMonitoringConfig(deploymentId, endpointId) != null) {
        throw new IllegalArgumentException(String.format("A monitoring already exists for deployment (%s, %s)", deploymentId, endpointId));
      }
    }

    // Rejects setups where the log folders would not follow the routing key and topic layout that
    // the dataset path built next depends on.
    this.performFeedbackLoopChecks(eventServerSettings, infra);

    // Runs before any write, so a connection that cannot be found or a log folder with no
    // inferences yet aborts with nothing created.
    SerializedDataset sds = getApiLogsDatasetConfiguration(eventServerSettings, deploymentSettings, monitoringSettings, projectKey, user);

    // The light status gives the saved model version actually bundled for this endpoint; its
    // original project and id identify the model the recipe evaluates.
    AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus deploymentStatus = this.getDeploymentLightStatus(deploymentId, user);
    BundledSMVersion smv = deploymentStatus.getSMVersion(endpointId);

    // Only models whose original project is this project are accepted, so the saved model
    // reference below always resolves locally.
    if (!smv.originalProjectKey.equals(projectKey)) {
      throw new IllegalArgumentException("Automated monitoring is not yet supported for shared saved models.");
    }
    try (Transaction txn = transactionService.beginRead()) {
      SavedModel savedModel = smcService.getMandatory(projectKey, smv.originalSavedModelId);
      if (savedModel.isPartitioned()) {
        throw new IllegalArgumentException("Automated monitoring is not supported for partition models.");
      }
    }

    // Built as a reference to a saved model, resolved from this project's context.
    SmartObjectRef smRef = SmartObjectRef.fromResolved(ITaggingService.TaggableType.SAVED_MODEL, smv.originalProjectKey, smv.originalSavedModelId, projectKey);

    SmartObjectRef datasetRef;
    ModelEvaluationStore mes;
    SmartObjectRef mesRef;
    // A dataset that already exists under the chosen name is reused rather than recreated. The
    // evaluation store is always created fresh.
    try (RWTransaction txn = transactionService.beginWriteAsLoggedInUser(user)) {
      SerializedDataset existingDataset = datasetsDAO.getOrNullUnsafe(projectKey, sds.name);
      if (existingDataset == null) {
        datasetSaveService.create(projectKey, sds, DatasetSaveService.DatasetCreationContext.buildDefault(), user);
      }
      datasetRef = SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, projectKey, sds.name, projectKey);
      mes = modelEvaluationStoresCRUDService.create(projectKey, monitoringSettings.mesName, new ModelEvaluationStoresCRUDService.ModelEvaluationStoreCreationSettings());
      mesRef = SmartObjectRef.fromResolved(ITaggingService.TaggableType.MODEL_EVALUATION_STORE, projectKey, mes.id, projectKey);
      objectsToPutInZone.add(mesRef);
      // Only a newly created dataset joins the zone move, so a reused dataset stays in whatever
      // zone it already had.
      if (existingDataset == null) objectsToPutInZone.add(datasetRef);
      txn.commit("Dataset and mes for api logs created.");
    }

    // The recipe connects dataset, saved model and store by their smart names. It is created in
    // the default zone and moved afterwards along with the other new objects.
    PredictionRecipesService.EvaluationRecipeCreationOptions erOptions = new PredictionRecipesService.EvaluationRecipeCreationOptions();
    erOptions.inputDatasetSmartName = datasetRef.getSmartName();
    erOptions.evaluationStoreSmartName = mesRef.getSmartName();
    erOptions.savedModelSmartName = smRef.getSmartName();
    erOptions.zone = Zone.DEFAULT_ZONE.getId();
    String recipeName = predictionRecipesService.createEvaluationRecipe_NT(user, projectKey, erOptions);

    SmartObjectRef recRef = SmartObjectRef.fromResolved(ITaggingService.TaggableType.RECIPE, projectKey, recipeName, projectKey);
    objectsToPutInZone.add(recRef);

    // Final phase: picks the zone, moves the new objects and persists the config in one committed
    // transaction.
    try (RWTransaction fzTxn = transactionService.beginWriteAsLoggedInUser(user)) {
      Zone zone = retrieveOrCreateZone(projectKey, deploymentId, monitoringSettings.flowZoneName, user, service);

      // When the zone is the default one, objects stay where they were created. Otherwise each
      // object is detached and reattached, and the graph cache is invalidated once after all the
      // moves.
      if (!zone.getId().equals(Zone.DEFAULT_ZONE.getId())) {
        for (SmartObjectRef movingItem : objectsToPutInZone) {
          flowZonesService.detachObjectFromZone(projectKey, movingItem);
          flowZonesService.attachObjectToZone(zone.getId(), projectKey, movingItem, false);
        }
        graphService.invalidateCache(projectKey);
      }
      // The stored zone id is what deletion later uses to decide whether to drop the zone.
      DeploymentMonitoringConfig deploymentConfig = new DeploymentMonitoringConfig(deploymentId, endpointId, sds.name, mes.id, mes.name, recipeName, zone.getId());

      logger.info("Add monitoring for deployment :" + deploymentId);
      // Appending to the service's list and saving the service is what makes the monitoring
      // visible to the get and delete methods.
      service.deploymentMonitoring.add(deploymentConfig);
      crudService.save(service);
      fzTxn.commit("Flow zone and monitoring created");
      return deploymentConfig;
    }
  }

  /**
   * Builds an unsaved dataset definition over the event server's log folder for this deployment
   * and fills in the format and schema by running a detection future. For example, a path within
   * connection "logs" and routing key "rk" gives the path "logs/apinode-query/rk".
   */
  private SerializedDataset getApiLogsDatasetConfiguration(EventServerTargetSettings eventServerSettings, AbstractAPIServiceDeployment deploymentSettings, LambdaMonitoringWizardSettings monitoringSettings,
                                                           String projectKey, AuthCtx user) throws Exception {
    SerializedDataset sds = new SerializedDataset();
    sds.projectKey = projectKey;

    // default configuration that we need.
    AbstractFSDatasetHandler.AbstractFSConfig connectionConfig = new AbstractFSDatasetHandler.AbstractFSConfig();
    connectionConfig.connection = eventServerSettings.fileLikeConnectionName;
    connectionConfig.path = eventServerSettings.fileLikePathWithinConnection + "/apinode-query/" + deploymentSettings.generationsMapping.auditRoutingKey;

    sds.setParams(connectionConfig);

    // Lists every connection the user may use. If the event server's connection is not among them,
    // the method fails with a message naming that connection.
    List<ConnectionsDAO.ConnectionTypeAndName> ret = filesBasedConnectionsDAO.getConnectionTypesAndNames("all", user, false);

    ConnectionsDAO.ConnectionTypeAndName connectionTypeAndName = ret.stream().filter(cnt -> cnt.name.equals(eventServerSettings.fileLikeConnectionName)).findFirst().orElseThrow(
        () -> new IllegalArgumentException(String.format("The connection %s can not be found. Please check your event server configuration and the list of the connections you are allowed to use.", eventServerSettings.fileLikeConnectionName)));

    // The dataset type is the first entry of the matched connection's fsTypes list.
    sds.type = connectionTypeAndName.fsTypes.get(0);

    sds.name = monitoringSettings.datasetName;

    // Partitioned by time using the event server's own partitioning period.
    sds.partitioning = PartitioningScheme.createTimePartitioningScheme(eventServerSettings.partitioningPeriod);

    // An in-memory dataset named "projectKey.datasetName", for example "PRJ.api_logs", exists only
    // to feed the detection test. Nothing is saved here.
    Dataset apiLogsDataset = Dataset.fromSerialized(projectKey + "." + monitoringSettings.datasetName, sds);

    // Starts the test-and-detect job. The next line blocks until its final result is available.
    FutureResponse<FSLikeDatasetTestHandler.FSLikeDatasetTestResult> futureResponse = futureService.runFuture(new DatasetsTestController.TestAndDetectFormatFutureThread(user, apiLogsDataset, true, false, null, false),
        1000, new TypeToken<FutureResponse<FSLikeDatasetTestHandler.FSLikeDatasetTestResult>>() {
        });

    // We need this future response only to detect schema
    futureResponse = futureService.waitForFinalResponse(futureResponse.jobId);
    FSLikeDatasetTestHandler.FSLikeDatasetTestResult result = futureResponse.result;

    // An empty result means no log files were found under the path, so no schema can be detected.
    if (result.empty) {
      throw new IllegalArgumentException(
          "No inferences have been made to this deployment yet. At least one inference is required to create the dataset. You might have to wait a few moment that the event-server persists the inferences.");
    }

    // The detected format, params and schema are copied onto the definition so the dataset created
    // later can read the files without manual setup.
    Schema schema = result.format.schemaDetection.newSchema;

    sds.formatType = result.format.type;
    sds.setFormatParams(result.format.params);
    sds.setSchema(schema);

    return sds;
  }

  /**
   * Both checks throw IllegalArgumentException with a message meant for the user, and neither
   * changes any state.
   */
  private void performFeedbackLoopChecks(EventServerTargetSettings eventServerSettings, AbstractAPIDeploymentInfra infra) {
    if (!infra.getNodeLogging().automaticallyConfigureEventServerReporting) {
      throw new IllegalArgumentException(
          String.format("Auditing & queries logging is not configured on the API infrastructure %s. It must be enabled, using a DSS Event Server, to configure the monitoring automatically.", infra.id));
    }
    if (!eventServerSettings.folderByRoutingKey || !eventServerSettings.folderByTopic) {
      throw new IllegalArgumentException("The event-server must enable the subfolder by routing key and subfolder by topic. This must be configured by the administrator.");
    }
  }

  /**
   * Returns the first target, in configured order, that accepts both the apinode-query topic and
   * the given routing key, where an ALL filter accepts anything. For example, if target A lists
   * only another topic and target B has ALL topics plus a routing-key list containing "rk", key
   * "rk" selects B.
   */
  private EventServerTargetSettings getEventServerSettingsUnsafeAutoTXN(String routingKey) throws IOException {
    EventServerSettings ess = generalSettingsDAO.getUnsafeAutoTXN().eventServerSettings;
    return ess.targets.stream()
        .filter(target -> (target.topicsFiltering.equals(EventServerTargetSettings.TopicsFiltering.ALL) || target.topics.contains("apinode-query"))
            && (target.routingKeysFiltering.equals(EventServerTargetSettings.RoutingKeyFiltering.ALL) || target.routingKeys.contains(routingKey)))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("The event server does not have any targets that contains the apinode-query topic and your API service routing key. This must be configured by the administrator."));
  }

  /**
   * With deleteObjects false, only the config is removed and the dataset, store and zone remain.
   * With true, the store is always deleted, while the dataset and the zone are each kept if
   * another endpoint of the same deployment still references them.
   */
  public void deleteDeploymentMonitoringMandatoryUnsafe(String projectKey, String deploymentId, String endpointId, boolean deleteObjects, AuthCtx user) throws Exception {
    AbstractAPIServiceDeployment deployment = getDeploymentSettings(deploymentId, user);

    LambdaService service = crudService.getMandatoryUnsafe(projectKey, deployment.publishedServiceId);
    DeploymentMonitoringConfig monitoringConfig = service.getDeploymentMonitoringConfig(deploymentId, endpointId);

    // A missing config throws here, before any object is deleted or the service is saved.
    if (service.getDeploymentMonitoringConfig(deploymentId, endpointId) == null) {
      throw new IllegalArgumentException("No monitoring exists for deployment " + deploymentId);
    }

    // The dataset check only looks at configs of this deployment on this service.
    if (deleteObjects) {
      // Check where it is used
      if (!isDatasetUsedInAnotherMonitoring(service, monitoringConfig.datasetName, deploymentId, endpointId))
        datasetSaveService.delete(projectKey, monitoringConfig.datasetName);
      modelEvaluationStoresCRUDService.performDeletion(user, projectKey, monitoringConfig.mesId, null);
      // The zone is deleted only when it is not the default zone and no other endpoint of this
      // deployment uses it.
      if (!(monitoringConfig.flowZoneId.equals(Zone.DEFAULT_ZONE.getId()) || isZoneUsedInAnotherMonitoringAndNotDefault(service, monitoringConfig.flowZoneId, deploymentId, endpointId))) {
        flowZonesService.delete(projectKey, monitoringConfig.flowZoneId, user);
      }
    }

    // Removes the config found above and then saves the service, so the monitoring disappears even
    // if deleteObjects was false.
    service.deploymentMonitoring.remove(monitoringConfig);
    crudService.save(service);
  }

  /**
   * Never returns null. An unconfigured endpoint gets a blank config that carries only the
   * deployment and endpoint ids.
   */
  public DeploymentMonitoringConfig getDeploymentMonitoringMandatoryUnsafe(String projectKey, String deploymentId, String endpointId, AuthCtx user) throws Exception {
    AbstractAPIServiceDeployment deployment = getDeploymentSettings(deploymentId, user);

    LambdaService service = crudService.getMandatoryUnsafe(projectKey, deployment.publishedServiceId);
    DeploymentMonitoringConfig deploymentMonitoringConfig = service.getDeploymentMonitoringConfig(deploymentId, endpointId);

    // will return a blank monitoring if not configured yet, the id will help to identify the monitoring.
    if (deploymentMonitoringConfig == null) {
      return new DeploymentMonitoringConfig(deploymentId, endpointId);
    }
    return deploymentMonitoringConfig;
  }

  /**
   * Reuses a zone only if its name matches one already used by this deployment's existing
   * monitorings, not any zone in the project with that name. Otherwise it creates a new zone with
   * a generated id and the colour "red". Any exception during lookup or creation is logged, and
   * the default zone is returned instead.
   */
  private Zone retrieveOrCreateZone(String projectKey, String deploymentId, String flowZoneName, AuthCtx user, LambdaService service) {
    Zone zone = null;
    if (!StringUtils.isEmpty(flowZoneName)) {
      try {
        List<DeploymentMonitoringConfig> deploymentMonitoringConfigs = service.getDeploymentMonitoringConfigs(deploymentId);
        for (DeploymentMonitoringConfig deploymentMonitoringConfig : deploymentMonitoringConfigs) {
          // Zones that no longer exist come back as null and are skipped.
          Zone existingZone = zonesDAO.getOrNullUnsafe(projectKey, deploymentMonitoringConfig.flowZoneId);
          if (existingZone != null && flowZoneName.equals(existingZone.getName())) {
            zone = existingZone;
            break;
          }
        }

        if (zone == null) {
          zone = new Zone(SecretKeyGenerator.generateSmall(), flowZoneName, "red", projectKey);
          flowZonesService.create(projectKey, zone, user);
          // Invalidated right after creation so the graph shows the new zone before objects are
          // attached to it.
          graphService.invalidateCache(projectKey);
        }

        return zone;
      } catch (Exception e) {
        logger.warn(String.format("Failed to create flow zone :%s, using default zone instead.", e));
        zone = Zone.DEFAULT_ZONE;
      }
    } else {
      logger.info("No flow zone name specified, using default flow zone for monitoring objects.");
      zone = Zone.DEFAULT_ZONE;
    }

    return zone;
  }

  /**
   * Returns true as soon as another endpoint of the same deployment references a dataset with the
   * same name.
   */
  private boolean isDatasetUsedInAnotherMonitoring(LambdaService service, String datasetName, String deploymentId, String endpointId) {
    List<DeploymentMonitoringConfig> configs = service.getDeploymentMonitoringConfigs(deploymentId);
    for (DeploymentMonitoringConfig config : configs) {
      // != endpoint to verify we are not performing the check on the same endpoint
      if (!config.endpointId.equals(endpointId) && config.datasetName.equals(datasetName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Configs in the default zone never count, so a default zone id never makes this method return
   * true.
   */
  private boolean isZoneUsedInAnotherMonitoringAndNotDefault(LambdaService service, String flowZoneId, String deploymentId, String endpointId) {
    List<DeploymentMonitoringConfig> configs = service.getDeploymentMonitoringConfigs(deploymentId);
    for (DeploymentMonitoringConfig config : configs) {
      // != endpoint to verify we are not performing the check on the same endpoint
      if (!config.flowZoneId.equals(Zone.DEFAULT_ZONE.getId()) && !config.endpointId.equals(endpointId) && config.flowZoneId.equals(flowZoneId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * check() validates the deployer settings before the ref is read. LOCAL asks the in-process
   * deployments service, REMOTE asks a client that the try block closes, and DISABLED or any other
   * mode throws.
   */
  private AbstractAPIServiceDeployment getDeploymentSettings(String deploymentId, AuthCtx user) throws Exception {
    GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
    gs.deployerClientSettings.check();
    GeneralSettingsDAO.DeployerRef ref = gs.deployerClientSettings.getRef();
    switch (ref.mode) {
      case DISABLED:
        throw ErrorContext.iae("Deployer support is disabled");
      case LOCAL:
        // The AS and the DEPLOYER LIVE IN THE SERVER
        return deploymentsService.getSettingsMandatoryUnsafe_Check(deploymentId, user);
      case REMOTE:
        try (APIDeployerClient client = new APIDeployerClient(ref, user)) {
          return client.getDeploymentSettings(deploymentId);
        }
      default:
        throw ErrorContext.iaef("Invalid mode for Deployer: %s", ref.mode);
    }
  }

  /**
   * Same dispatch on deployer mode as the deployment lookup, but it fetches the settings of the
   * infrastructure with the given id.
   */
  private AbstractAPIDeploymentInfra getDeploymentInfraSettings(String infraId, AuthCtx user) throws Exception {
    GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
    gs.deployerClientSettings.check();
    GeneralSettingsDAO.DeployerRef ref = gs.deployerClientSettings.getRef();
    switch (ref.mode) {
      case DISABLED:
        throw ErrorContext.iae("Deployer support is disabled");
      case LOCAL:
        // The AS and the DEPLOYER LIVE IN THE SERVER
        return apiNodeInfrasService.getSettingsMandatoryUnsafe_Check(infraId, user);
      case REMOTE:
        try (APIDeployerClient client = new APIDeployerClient(ref, user)) {
          return client.getDeploymentInfraSettings(infraId);
        }
      default:
        throw ErrorContext.iaef("Invalid mode for Deployer: %s", ref.mode);
    }
  }

  /**
   * Same dispatch again. In REMOTE mode, an IOException from the call or from closing the client
   * is rethrown wrapped in a RuntimeException.
   */
  private AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus getDeploymentLightStatus(String deploymentId, AuthCtx user) throws UnauthorizedException, IOException {
    GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
    gs.deployerClientSettings.check();
    GeneralSettingsDAO.DeployerRef ref = gs.deployerClientSettings.getRef();
    switch (ref.mode) {
      case DISABLED:
        throw ErrorContext.iae("Deployer support is disabled");
      case LOCAL:
        // The AS and the DEPLOYER LIVE IN THE SERVER
        return deploymentsService.getLightStatusMandatoryUnsafe_NT_Check(deploymentId, user);
      case REMOTE:
        try (APIDeployerClient client = new APIDeployerClient(ref, user)) {
          return client.getDeploymentLightStatus(deploymentId);
        } catch (IOException ioException) {
          throw new RuntimeException(ioException);
        }
      default:
        throw ErrorContext.iaef("Invalid mode for Deployer: %s", ref.mode);
    }
  }
}
