/*
 * Sets up, checks and removes automated monitoring for one endpoint of an API service deployment.
 * createMonitoring_NT runs the whole flow: short read transactions and deployer calls gather the
 * deployment, infrastructure, service and saved model, and reject unsupported cases. It then picks
 * a logs connection, path and partitioning (fixed cloud values, or the matching event-server
 * target), asks MonitoringWizardService to create the monitoring objects, and stores their ids in
 * the service's deploymentMonitoring list. Deletion and lookup locate the service through the
 * deployment's publishedServiceId. The three deployer helpers each re-read the general settings
 * and branch on the deployer mode.
 */
package com.daltetra.dip.lambda.mgmt;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDockerDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.StaticAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.common.infra.AbstractInfrasService;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FilesBasedConnectionsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.eventserver.dssmodel.EventServerSettings;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.filters.RoutingKeyFiltering;
import com.daltetra.dip.filters.TopicsFiltering;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.nodeclients.APIDeployerClient;
import com.daltetra.dip.nodeclients.APIDeployerClientProxyUser;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.processors.ConnectionPathTargetProcessorSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.wizard.MonitoringWizardCreatedSummary;
import com.daltetra.dip.unifiedmonitoring.wizard.MonitoringWizardService;
import com.daltetra.dip.unifiedmonitoring.wizard.MonitoringWizardSettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.lambda.model.serverconfig.BundledSMVersion;
import com.daltetra.lambda.model.studioconfig.DeploymentMonitoringConfig;
import com.daltetra.lambda.model.studioconfig.LambdaService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LambdaMonitoringWizardService {

    /**
     * Cloud-only names: infra ids starting with these prefixes pick which logs connection and
     * check apply, and infra stage picks one of the two shared dataset names. The pre-prod prefix
     * does not start with the prod prefix, so an id such as "pre_prod_api_space_x" never matches
     * the prod branch.
     */
    public static final String CLOUD_PROD_INFRA_PREFIX = "api_space";
    public static final String CLOUD_PROD_CONNECTION_NAME_FOR_LOGS = "customer-audit-log";
    public static final String CLOUD_PREPROD_INFRA_PREFIX = "pre_prod_api_space";
    public static final String CLOUD_PREPROD_CONNECTION_NAME_FOR_LOGS = "customer-pre-prod-audit-log";
    public static final String CLOUD_PROD_LOGS_DATASET_NAME = "production-apinode-audit-logs";
    public static final String CLOUD_PRE_PROD_LOGS_DATASET_NAME = "pre-production-apinode-audit-logs";
    public static final String CLOUD_LOGS_PATH_WITHIN_CONNECTION = "/apinode-audit-logs/";

    /**
     * The fields below are injected by Spring; none is reassigned after injection.
     */
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private APIServiceDeploymentsService deploymentsService;

    @Autowired
    private DatasetSaveService datasetSaveService;

    @Autowired
    private LambdaServicesCRUDService crudService;

    @Autowired
    private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private SavedModelsCRUDService smcService;

    @Autowired
    private FilesBasedConnectionsDAO filesBasedConnectionsDAO;

    @Autowired
    private MonitoringWizardService monitoringWizardService;

    @Autowired
    private ApiNodeInfrasDAO apiNodeInfrasDAO;

    /**
     * The _NT suffix matches the assertion below: the caller must not hold a transaction, because
     * this method opens its own read transactions, calls the deployer, runs the wizard and finally
     * opens a write transaction. Returns the new config, whose object ids come from the wizard
     * summary.
     */
    public DeploymentMonitoringConfig createMonitoring_NT(String projectKey, String deploymentId, String endpointId, AuthCtx user) throws Exception {
        // Fails fast if a transaction is attached to the current thread, before any of the
        // method's own transactions are begun.
        TransactionContext.assertNoAttachedTransaction();
        ConnectionPathTargetProcessorSettings eventServerSettings = null;
        AbstractAPIServiceDeployment deploymentSettings;
        AbstractAPIDeploymentInfra infra;
        LambdaService service;

        // We first gather the info and make basic checks
        try (Transaction t = transactionService.beginRead()) {
            deploymentSettings = getDeploymentSettings(deploymentId, user);
            // A null generationsMapping means nothing has been deployed yet; it is also needed
            // next for its auditRoutingKey.
            if (deploymentSettings.generationsMapping == null)
                throw ErrorContext.iae("The deployment does not contain any version.");
            // Outside cloud mode, the event-server target matching the deployment's routing key is
            // resolved here, which throws if none matches. In cloud mode it stays null and every
            // later read of it is in a non-cloud branch.
            if (!DKUApp.isDaltetraCloud())
                eventServerSettings = this.getEventServerSettingsUnsafeAutoTXN(deploymentSettings.generationsMapping.auditRoutingKey);
            infra = getDeploymentInfraSettings(deploymentSettings.infraId, user);

            service = crudService.getMandatoryUnsafe(projectKey, deploymentSettings.publishedServiceId);
            // Only one monitoring may exist per (deploymentId, endpointId) pair on a service.
            if (service.getDeploymentMonitoringConfig(deploymentId, endpointId) != null)
                throw new IllegalArgumentException(String.format("A monitoring already exists for deployment (%s, %s)", deploymentId, endpointId));
        }

        // Checked after the read transaction is closed; only Docker-based and static API
        // infrastructures go further.
        if (!(infra instanceof AbstractAPIDockerDeploymentInfra) && !(infra instanceof StaticAPIDeploymentInfra)) {
            throw new IllegalArgumentException("Automated monitoring is not supported for the selected infrastructure.");
        }

        // In cloud mode this also rejects infra ids that start with neither cloud prefix, so the
        // prefix test further down only has prod or pre-prod ids to split.
        performFeedbackLoopChecks(user, eventServerSettings, infra, deploymentSettings);

        // Fetched from the deployer outside of any DSS side transaction
        AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus deploymentStatus = getDeploymentLightStatus(deploymentId, user);

        // The bundled saved-model version served by this endpoint, from the deployer's light
        // status, gives the original project and saved model.
        BundledSMVersion smv = deploymentStatus.getSMVersion(endpointId);

        // Only models whose original project is the current one are accepted.
        if (!smv.originalProjectKey.equals(projectKey)) {
            throw new IllegalArgumentException("Automated monitoring is not yet supported for shared saved models.");
        }

        try (Transaction t = transactionService.beginRead()) {
            // Check that this model is not partitioned
            SavedModel s = smcService.getMandatory(projectKey, smv.originalSavedModelId);
            if (s.isPartitioned())
                throw new IllegalArgumentException("Automated monitoring is not supported for partition models.");
        }

        // Reference to the saved model as seen from projectKey; equal to the original project here
        // because of the check above.
        SmartObjectRef smRef = SmartObjectRef.fromResolved(ITaggingService.TaggableType.SAVED_MODEL, smv.originalProjectKey, smv.originalSavedModelId, projectKey);
        AbstractFSDatasetHandler.AbstractFSConfig logsConnectionConfig = new AbstractFSDatasetHandler.AbstractFSConfig();
        DSSConnection connection;
        String customErrorMessage;
        PartitioningScheme partitioningScheme;

        // Chooses the logs location. Cloud mode uses a fixed connection by infra prefix, a fixed
        // path and daily partitions. Otherwise the event-server target supplies the connection,
        // flush delay and partitioning period.
        if (DKUApp.isDaltetraCloud()) {
            if (infra.id.startsWith(CLOUD_PROD_INFRA_PREFIX)) {
                connection = filesBasedConnectionsDAO.getMandatoryConnection(user, CLOUD_PROD_CONNECTION_NAME_FOR_LOGS);
            } else {
                connection = filesBasedConnectionsDAO.getMandatoryConnection(user, CLOUD_PREPROD_CONNECTION_NAME_FOR_LOGS);
            }
            // In cloud mode the same path inside the connection is used for every deployment.
            logsConnectionConfig.path = CLOUD_LOGS_PATH_WITHIN_CONNECTION;
            customErrorMessage = "No inferences have been made to this deployment yet. At least one inference is required to create the dataset.";
            partitioningScheme = PartitioningScheme.createTimePartitioningScheme(TimeDimension.Period.DAY);
        }
        else {
            // The connection named by the matched event-server target must be readable by the
            // user, or getMandatoryConnection fails.
            connection = filesBasedConnectionsDAO.getMandatoryConnection(user, eventServerSettings.fileLikeConnectionName);
            // Path is base, topic folder, routing-key folder, matching the per-topic and
            // per-routing-key subfolders required in performFeedbackLoopChecks. With base
            // "/events" and routing key "rk" it is "/events/apinode-query/rk"; a null base gives
            // "/apinode-query/rk".
            logsConnectionConfig.path = StringUtils.defaultString(eventServerSettings.fileLikePathWithinConnection) + "/apinode-query/" + StringUtils.defaultString(deploymentSettings.generationsMapping.auditRoutingKey);
            // The message quotes the target's flush interval, since logs reach the files only
            // after a flush.
            customErrorMessage = String.format("No inferences have been made to this deployment yet. At least one inference is required to create the dataset. Your Event server is configured to persist inference data every %s seconds, you need to wait until this happens to be able to setup the monitoring", eventServerSettings.flushEveryS);
            partitioningScheme = PartitioningScheme.createTimePartitioningScheme(eventServerSettings.partitioningPeriod);
        }
        // The config keeps only the connection name, whichever branch chose the connection.
        logsConnectionConfig.connection = connection.name;

        MonitoringWizardSettings.FlowObjectsCreationRequestParams flowObjectsCreationRequestParams = new MonitoringWizardSettings.FlowObjectsCreationRequestParams();

        try (Transaction t = transactionService.beginRead()) {
            // The candidate store name "dep1_ep1_mes" for deployment dep1 and endpoint ep1 is
            // passed to transmogrifyName, and its result is used.
            flowObjectsCreationRequestParams.mesName = modelEvaluationStoresCRUDService.transmogrifyName(projectKey, deploymentId + "_" + endpointId + "_mes");
            if (DKUApp.isDaltetraCloud()) {
                // In cloud mode, Production and Pre Production stages share one fixed logs dataset
                // name each, so several monitorings may point at one dataset; this is why deletion
                // checks other monitorings. Any other stage gets a per-endpoint name as outside
                // cloud mode.
                switch (infra.stage) {
                    case "Production":
                        flowObjectsCreationRequestParams.inputDatasetName = CLOUD_PROD_LOGS_DATASET_NAME;
                        break;
                    case "Pre Production":
                        flowObjectsCreationRequestParams.inputDatasetName = CLOUD_PRE_PROD_LOGS_DATASET_NAME;
                        break;
                    default:
                        flowObjectsCreationRequestParams.inputDatasetName = datasetSaveService.transmogrifyName(projectKey, deploymentId + "_" + endpointId + "_logs");
                        break;
                }
            }
            else {
                flowObjectsCreationRequestParams.inputDatasetName = datasetSaveService.transmogrifyName(projectKey, deploymentId + "_" + endpointId + "_logs");
            }
        }

        // Called outside any transaction opened here; the returned summary supplies the refs and
        // store name recorded below.
        MonitoringWizardCreatedSummary monitoringWizardCreatedSummary = monitoringWizardService.createMonitoringElements(user, projectKey, connection, logsConnectionConfig, flowObjectsCreationRequestParams, smRef, partitioningScheme, customErrorMessage, deploymentId);

        // The write runs as the logged-in user; the new config is appended to the service loaded
        // in the first read transaction, saved, and the transaction committed before returning.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(user)) {
            DeploymentMonitoringConfig deploymentConfig = new DeploymentMonitoringConfig(deploymentId, endpointId, monitoringWizardCreatedSummary.inputDatasetRef.objectId, monitoringWizardCreatedSummary.mesRef.objectId, monitoringWizardCreatedSummary.mesName, monitoringWizardCreatedSummary.recipeRef.objectId);
            logger.info("Add monitoring for deployment :" + deploymentId);
            service.deploymentMonitoring.add(deploymentConfig);
            crudService.save(service);
            t.commit("Monitoring created");
            return deploymentConfig;
        }
    }

    /**
     * Preconditions that differ by mode, checked before the deployer status is fetched or any
     * object is created. Every failure is reported as IllegalArgumentException with a message for
     * the user.
     */
    private void performFeedbackLoopChecks(AuthCtx user, ConnectionPathTargetProcessorSettings eventServerSettings, AbstractAPIDeploymentInfra infra, AbstractAPIServiceDeployment deployment) {
        if (DKUApp.isDaltetraCloud()) {
            // In cloud, we only check that the connection for the logs is avilable
            String connectionForLogs;
            if (infra.id.startsWith(CLOUD_PROD_INFRA_PREFIX)) {
                connectionForLogs = CLOUD_PROD_CONNECTION_NAME_FOR_LOGS;
            }
            else if (infra.id.startsWith(CLOUD_PREPROD_INFRA_PREFIX)) {
                connectionForLogs = CLOUD_PREPROD_CONNECTION_NAME_FOR_LOGS;
            }
            else {
                throw new IllegalArgumentException("The infrastructure of this deployment is not supported for automated monitoring.");
            }
            // Any failure to obtain the connection, whatever its cause, is replaced by a message
            // naming the connection; the original exception is not kept.
            try {
                filesBasedConnectionsDAO.getMandatoryConnection(user, connectionForLogs);
            }
            catch(Exception e) {
                throw new IllegalArgumentException(String.format("The connection %s to retrieve the logs is not accessible. Please contact your administrator", connectionForLogs));
            }

        }
        else {
            // Outside cloud mode the deployment must have event-server reporting enabled for this
            // infra; eventServerSettings is non-null here since its lookup throws when nothing
            // matches.
            if (!deployment.getNodeLogging(infra).automaticallyConfigureEventServerReporting) {
                throw new IllegalArgumentException(String.format("Auditing & queries logging is not configured for the deployment %s on the API infrastructure %s. It must be enabled, using a DSS Event Server, to configure the monitoring automatically.", deployment.id, infra.id));
            }
            // Both subfolder options are required because the logs path built in
            // createMonitoring_NT includes a topic folder and a routing-key folder.
            if (!eventServerSettings.folderByRoutingKey || !eventServerSettings.folderByTopic) {
                throw new IllegalArgumentException("The event-server must enable the subfolder by routing key and subfolder by topic. This must be configured by the administrator.");
            }
        }
    }

    /**
     * Returns the first event-server target that accepts the "apinode-query" topic and the given
     * routing key, where a filter set to ALL accepts anything. If none does, throws with a message
     * for the administrator. The match is cast to ConnectionPathTargetProcessorSettings.
     */
    private ConnectionPathTargetProcessorSettings getEventServerSettingsUnsafeAutoTXN(String routingKey) throws IOException {
        EventServerSettings ess = generalSettingsDAO.getUnsafeAutoTXN().eventServerSettings;

        return (ConnectionPathTargetProcessorSettings) ess.targets.stream()
                .filter(target -> (target.topicsFiltering.equals(TopicsFiltering.ALL) || target.topics.contains("apinode-query")) &&
                        (target.routingKeysFiltering.equals(RoutingKeyFiltering.ALL) || target.routingKeys.contains(routingKey)))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("The event server does not have any targets that contains the apinode-query topic and your API service routing key. This must be configured by the administrator."));
    }

    /**
     * Looks up the service through the deployment and throws if no monitoring exists for the pair.
     * With deleteObjects set, it removes the logs dataset unless another monitoring uses it, and
     * the model evaluation store. The config is always removed from the service and the service
     * saved. Opens no transaction itself.
     */
    public void deleteDeploymentMonitoringMandatoryUnsafe(String projectKey, String deploymentId, String endpointId, boolean deleteObjects, AuthCtx authCtx) throws Exception {
        AbstractAPIServiceDeployment deployment = getDeploymentSettings(deploymentId, authCtx);
        LambdaService service = crudService.getMandatoryUnsafe(projectKey, deployment.publishedServiceId);
        DeploymentMonitoringConfig monitoringConfig = service.getDeploymentMonitoringConfig(deploymentId, endpointId);

        if (service.getDeploymentMonitoringConfig(deploymentId, endpointId) == null)
            throw new IllegalArgumentException("No monitoring exists for deployment " + deploymentId);

        if (deleteObjects) {
            // All other monitorings of the project's services are checked, since the cloud logs
            // dataset is shared by them. A dataset they still use is kept, while the model
            // evaluation store is always deleted.
            if (!isDatasetUsedInAnotherMonitoring(crudService.list(projectKey), monitoringConfig.datasetName, deploymentId, endpointId)) {
                try {
                    datasetSaveService.delete(projectKey, monitoringConfig.datasetName);
                } catch (FileNotFoundException | NotFoundException e) {
                    // A dataset already gone is logged and skipped so the store deletion and
                    // config removal still happen.
                    logger.error(String.format("Dataset %s:%s was not found during deletion, proceeding", projectKey, monitoringConfig.datasetName));
                }
            }
            modelEvaluationStoresCRUDService.performDeletion(authCtx, projectKey, monitoringConfig.mesId, null);
        }
        // Removes the config object found above from the service's list before saving.
        service.deploymentMonitoring.remove(monitoringConfig);
        crudService.save(service);
    }

    /**
     * Never returns null: when no monitoring exists, it returns a new config holding only the two
     * ids.
     */
    public DeploymentMonitoringConfig getDeploymentMonitoringMandatoryUnsafe(String projectKey, String deploymentId, String endpointId, AuthCtx user) throws Exception {
        AbstractAPIServiceDeployment deployment = getDeploymentSettings(deploymentId, user);
        LambdaService service = crudService.getMandatoryUnsafe(projectKey, deployment.publishedServiceId);
        DeploymentMonitoringConfig deploymentMonitoringConfig = service.getDeploymentMonitoringConfig(deploymentId, endpointId);
        if (deploymentMonitoringConfig == null) {
            return new DeploymentMonitoringConfig(deploymentId, endpointId);
        }
        return deploymentMonitoringConfig;
    }

    /**
     * The monitoring being deleted is excluded, and only dataset names are compared.
     */
    private boolean isDatasetUsedInAnotherMonitoring(List<LambdaService> services, String datasetName, String deploymentId, String endpointId) {
        for (LambdaService service : services) {
            for(DeploymentMonitoringConfig config : service.deploymentMonitoring) {
                // A config is the one being deleted only if both ids match; another endpoint of
                // the same deployment counts as another monitoring. For example, (dep1, ep2) using
                // the dataset keeps it while (dep1, ep1) is deleted.
                boolean isSelf = config.deploymentId.equals(deploymentId) && config.endpointId.equals(endpointId);
                if (!isSelf && config.datasetName.equals(datasetName))
                    return true;
            }
        }
        return false;
    }

    /**
     * Resolves the deployment's settings by deployer mode: DISABLED throws; LOCAL reads the local
     * deployments service with the user's check; REMOTE asks the remote deployer through a client
     * acting as the user and closes it afterwards. Any other mode throws.
     */
    private AbstractAPIServiceDeployment getDeploymentSettings(String deploymentId, AuthCtx user) throws Exception {
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        // Each deployer helper checks the client settings before getRef, so a bad configuration
        // fails before any deployer call.
        gs.deployerClientSettings.check();
        GeneralSettingsDAO.DeployerRef ref = gs.deployerClientSettings.getRef();
        switch(ref.mode) {
            case DISABLED:
                throw ErrorContext.iae("Deployer support is disabled");
            case LOCAL:
                return deploymentsService.getSettingsMandatoryUnsafe_Check(deploymentId, user);
            case REMOTE:
                try (APIDeployerClientProxyUser client = new APIDeployerClientProxyUser(ref, user)) {
                    return (AbstractAPIServiceDeployment) client.getDeploymentSettings(deploymentId);
                }
            default: throw ErrorContext.iaef("Invalid mode for Deployer: %s", ref.mode);
        }
    }

    private AbstractAPIDeploymentInfra getDeploymentInfraSettings(String infraId, AuthCtx user) throws Exception {
        // Built once so both modes report a denied read with the same message.
        String cannotReadInfraErrorMessage = String.format("You don't have read access to the infrastructure %s", infraId);
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        gs.deployerClientSettings.check();
        GeneralSettingsDAO.DeployerRef ref = gs.deployerClientSettings.getRef();
        switch(ref.mode) {
            case DISABLED:
                throw ErrorContext.iae("Deployer support is disabled");
            case LOCAL:
                // Locally, the infra is loaded first and then checked against the user's read
                // permission.
                AbstractAPIDeploymentInfra apiDeploymentInfra = apiNodeInfrasDAO.getMandatoryUnsafe(infraId);
                if (!AbstractInfrasService.hasReadPermission(apiDeploymentInfra, user)) {
                    throw new IllegalArgumentException(cannotReadInfraErrorMessage);
                }
                return apiDeploymentInfra;
            case REMOTE:
                boolean canReadInfrastructure;
                // Remotely, read permission is asked through a client acting as the user.
                try (APIDeployerClientProxyUser client = new APIDeployerClientProxyUser(ref, user)) {
                    canReadInfrastructure = client.checkInfraReadAccessPermission(infraId);
                }
                if (!canReadInfrastructure) {
                    throw new IllegalArgumentException(cannotReadInfraErrorMessage);
                }
                // Once permission is confirmed, settings are fetched with a client built from the
                // deployer reference alone, not the user.
                try (APIDeployerClient client = new APIDeployerClient(ref)) {
                    return (AbstractAPIDeploymentInfra) client.getDeploymentInfraSettings(infraId);
                }
            default: throw ErrorContext.iaef("Invalid mode for Deployer: %s", ref.mode);
        }
    }

    /**
     * Returns the light status of the deployment, the source of the served saved-model version, by
     * the same mode switch as the other two helpers.
     */
    private AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus getDeploymentLightStatus(String deploymentId, AuthCtx user) throws UnauthorizedException, IOException {
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        gs.deployerClientSettings.check();
        GeneralSettingsDAO.DeployerRef ref = gs.deployerClientSettings.getRef();
        switch(ref.mode) {
            case DISABLED: throw ErrorContext.iae("Deployer support is disabled");
            case LOCAL:
                return (AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus) deploymentsService.getLightStatusMandatoryUnsafe_NT_Check(deploymentId, user);
            case REMOTE:
                // An IOException from the remote client, including one raised when closing it, is
                // rethrown as an unchecked RuntimeException.
                try {
                    try (APIDeployerClientProxyUser client = new APIDeployerClientProxyUser(ref, user)) {
                        return client.getDeploymentLightStatus(deploymentId);
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            default: throw ErrorContext.iaef("Invalid mode for Deployer: %s", ref.mode);
        }
    }

    /**
     * Shared by all instances; used for the monitoring-creation info line and the missing-dataset
     * error during deletion.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.lambda.service");

}
