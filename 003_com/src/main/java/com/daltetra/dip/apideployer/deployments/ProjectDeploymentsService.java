package com.daltetra.dip.apideployer.deployments;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.ProjectDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.AutomationNodeInfra;
import com.daltetra.dip.deployer.common.datamodel.config.InfraStage;
import com.daltetra.dip.apideployer.datamodel.config.ProjectDeployment;
import com.daltetra.dip.apideployer.datamodel.config.PublishedItem;
import com.daltetra.dip.apideployer.infra.AbstractInfrasService;
import com.daltetra.dip.apideployer.infra.AutomationNodeInfrasDAO;
import com.daltetra.dip.apideployer.infra.AutomationNodeInfrasService;
import com.daltetra.dip.apideployer.infra.DeploymentInfrasDAO;
import com.daltetra.dip.apideployer.published.AbstractPublishedItemsService;
import com.daltetra.dip.apideployer.published.PublishedProjectsDAO;
import com.daltetra.dip.apideployer.published.PublishedProjectsService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.directory.NodeConnection;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.gh.GovernIntegrationService;
import com.daltetra.dip.projects.importexport.AutomationNodeClient;
import com.daltetra.dip.projects.importexport.BundleActivator;
import com.daltetra.dip.projects.importexport.BundlePreloader;
import com.daltetra.dip.projects.importexport.model.BundleActivationTestResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.ProjectDeployerDeploymentChangedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectDeployerDeploymentCreatedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectDeployerDeploymentDeletedEvent;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.ScenarioReportsService;
import com.daltetra.dip.transactions.exceptions.TransactionBadlyFailedError;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatusList;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifierList;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The type parameters bind the generic base to ProjectDeployment and published-project basic info;
 * transactionService, governIntegrationService and the permission and governance helpers used
 * below are not declared here and come from that base class.
 */
@Service
public class ProjectDeploymentsService extends AbstractDeploymentsService<ProjectDeployment, AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo> {

    @Autowired
    private ProjectDeploymentsDAO deploymentsDAO;

    @Autowired
    private AutomationNodeInfrasDAO automationNodeInfrasDAO;

    @Autowired
    private PublishedProjectsService publishedProjectsService;

    @Autowired
    private PublishedProjectsDAO publishedProjectsDAO;

    @Autowired
    private PubSubService pubSubService;

    /**
     * Used only to fetch the infra light status inside the deployment-manager helper.
     */
    @Autowired
    private AutomationNodeInfrasService infrasService;

    @Override
    protected DKULogger getLogger() {
        return DKULogger.getLogger("dku.project-deployments.service");
    }

    /**
     * Event publication below goes through this field, while the startup subscription uses
     * pubSubService; both are injected with the same type.
     */
    @Autowired
    private PubSubService pubSub;

    /**
     * Adds infras but never removes them, and does nothing unless the directory is enabled and the
     * current node is configured as deployer server. Example: the directory lists execution nodes
     * A, B and C, and auto-configured infras exist with ids A and C; the missing set then ends as
     * {B}, and exactly one infra B is saved and committed.
     */
    private void addMissingInfrasFromNodeDirectory() throws TransactionBadlyFailedError, IOException {
        // The directory service is looked up from the Spring context on each call instead of being
        // injected.
        NodesDirectoryService nodesDirectoryService = SpringUtils.getBean(NodesDirectoryService.class);
        NodesDirectory nd = nodesDirectoryService.getNodesDirectoryUnsafe_AutoTXN();
        if (nd.enabled) {
            getLogger().info("Nodes directory is enabled");
            NodesDirectory.NodeRef currentNode = nd.getCurrentNode();
            if (currentNode.configureDeployerServer) {
                getLogger().info("Current node is a deployer server, making sure that automation infras are created");
                // Starts as the ids of every DSS_EXECUTION node; the loop below removes ids that
                // already have a matching infra, so this set must accept remove.
                Set<String> missing = nd.nodes.stream()
                                             .filter(nr -> nr.nodeType == NodesDirectory.NodeType.DSS_EXECUTION)
                                             .map(nr -> nr.nodeId)
                                             .collect(Collectors.toSet());
                getLogger().info("List of all automation nodes in the directory: " + JSON.json(missing));
                // One write transaction spans both the listing and the saves, so the missing set
                // is computed from the same state the new infras are written into.
                try (RWTransaction rwt = transactionService.beginWriteAsDSS()) {
                    for (AbstractDeploymentInfra abstractInfra : getInfrasDAO().list()) {
                        // Each listed infra is cast to AutomationNodeInfra; any other type here
                        // would raise ClassCastException and abort the whole pass.
                        AutomationNodeInfra infra = (AutomationNodeInfra) abstractInfra;
                        // Only infras flagged as auto-configured count, so a manually created
                        // infra whose id equals a node id leaves that node in the missing set.
                        if (infra.autoconfigureFromNodesDirectory) {
                            missing.remove(infra.id);
                        }
                    }

                    // Commit happens only when something was added; with nothing missing the
                    // transaction is closed without a commit.
                    if (missing.size() > 0) {
                        getLogger().info("The following nodes are not in the deployment infras, adding them: " + JSON.json(missing));
                        for (String missingNodeId: missing) {
                            // Each new infra goes into the first stage of the project deployer
                            // settings, which are reread for every missing node; an empty stage
                            // list throws IndexOutOfBoundsException here.
                            InfraStage stage = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().projectDeployerServerSettings.stages.get(0);
                            // The node id is passed as the first constructor argument and also
                            // stored in nodeId, and the auto-configure flag is set, so the removal
                            // step above matches this infra on the next pass; its governance check
                            // policy is NO_CHECK.
                            AutomationNodeInfra newInfra = new AutomationNodeInfra(missingNodeId, stage.id, "nodes-directory", null, null, AbstractDeploymentInfra.GovernCheckPolicy.NO_CHECK);
                            newInfra.autoconfigureFromNodesDirectory = true;
                            newInfra.nodeId = missingNodeId;
                            getInfrasDAO().save(newInfra);
                        }
                        rwt.commit("Add missing automation nodes from nodes directory");
                    }
                }
            }
        }
    }

    /**
     * Runs once after dependency injection; if the initial reconciliation throws, the exception
     * leaves startup and the listener below is never registered.
     */
    @PostConstruct
    public void startup() throws TransactionBadlyFailedError, IOException {
        addMissingInfrasFromNodeDirectory();
        // Every nodes-directory-updated event reruns the whole reconciliation; repeating it adds
        // nothing for nodes already covered because they are removed from the missing set first.
        pubSubService.subscribe("nodes-directory-updated", new DSSEventListener<DSSEvent>() {
            @Override
            public void on(DSSEvent evt) throws Exception {
                addMissingInfrasFromNodeDirectory();
            }
        });
    }

    @Override
    protected ProjectDeploymentsDAO getDeploymentDAO() {
        return deploymentsDAO;
    }

    @Override
    protected DeploymentInfrasDAO getInfrasDAO() {
        return automationNodeInfrasDAO;
    }

    @Override
    protected PublishedProjectsService getPublishedItemsService() {
        return publishedProjectsService;
    }

    @Override
    protected PublishedProjectsDAO getPublishedItemsDAO() {
        return publishedProjectsDAO;
    }

    /**
     * Returns the static set held by ProjectDeploymentManager, so the base class and the manager
     * read and write the same entries.
     */
    @Override
    protected Set<String> getNeverEverDeployedSet() {
        return ProjectDeploymentManager.neverEverDeployed;
    }

    /**
     * These events are queued with publishAfterTransaction, so listeners hear of a change only
     * after the surrounding transaction; the second constructor argument is passed as null.
     */
    @Override
    protected void publishDeploymentChangedEventAfterTransaction(String deploymentId) {
        pubSub.publishAfterTransaction(new ProjectDeployerDeploymentChangedEvent(deploymentId, null));
    }

    @Override
    protected void publishDeploymentDeletedEventAfterTransaction(String deploymentId) {
        pubSub.publishAfterTransaction(new ProjectDeployerDeploymentDeletedEvent(deploymentId, null));
    }

    /**
     * A copied deployment is announced with the same created event as a freshly created one.
     */
    @Override
    protected void publishDeploymentCopiedEventAfterTransaction(String deploymentId) {
        pubSub.publishAfterTransaction(new ProjectDeployerDeploymentCreatedEvent(deploymentId));
    }

    @Override
    protected AbstractDeploymentLightStatus.ProjectDeploymentLightStatus getDeploymentLightStatus_NT(ProjectDeployment deployment,
                                                                       AbstractInfraBasicInfo infraBasicInfo,
                                                                       AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo projectBasicInfo,
                                                                       List<PublishedPackageInfo> publishedPackageInfoList) throws IOException {
        // Opens its own read transaction because the display-name enrichment in the constructor
        // argument reads stored data.
        try (Transaction t = transactionService.beginRead()) {
            return new AbstractDeploymentLightStatus.ProjectDeploymentLightStatus(getDeploymentBasicInfoWithEnrichedDisplayNames(deployment), infraBasicInfo, publishedPackageInfoList, projectBasicInfo);
        }
    }

    /**
     * Shared validation for create and copy, run in this order: id format, optional target project
     * key, existence of the published project and the infra, deploy permission, then infra type. A
     * blank deployedProjectKey skips the key check. Returns the infra so create can read its
     * default connection remapping.
     */
    private AbstractDeploymentInfra prepareCreation_Check(AuthCtx authCtx, String deploymentId, String publishedProjectKey, String infraId, String deployedProjectKey) throws IOException, UnauthorizedException {
        checkIdValidity(deploymentId, publishedProjectKey, infraId);

        if (!StringUtils.isBlank(deployedProjectKey)) {
            if (!ProjectsService.isValidProjectKey(deployedProjectKey)) {
                throw ErrorContext.iaef("Target project key is invalid: %s", deployedProjectKey);
            }
        }

        PublishedItem item = (PublishedItem) getPublishedItemsDAO().getMandatoryUnsafe(publishedProjectKey);
        AbstractDeploymentInfra infra = getInfrasDAO().getMandatoryUnsafe(infraId);

        checkDeployPermissions(infra, item, authCtx);

        // The type check comes after the permission check, so a caller without deploy rights gets
        // the permission error even for a non-automation infra.
        if (!(infra instanceof AutomationNodeInfra)) {
            throw new IllegalArgumentException("Invalid infra type: " + JSON.getType(infra));
        }

        return infra;
    }

    /**
     * Copies an existing deployment under a new id, infra, target key and folder, validating
     * against the old deployment's published project, and returns the new id; unlike create, it
     * does not call additionalSaveSteps here.
     */
    public String copy_Check(AuthCtx authCtx, String oldDeploymentId, String newDeploymentId, String newInfraId,
            String newDeployedProjectKey, String newProjectFolderId) throws UnauthorizedException, IOException {
        ProjectDeployment oldDeployment = (ProjectDeployment) getDeploymentDAO().getMandatoryUnsafe(oldDeploymentId);
        prepareCreation_Check(
                authCtx,
                newDeploymentId,
                oldDeployment.getPublishedItemId(),
                newInfraId,
                newDeployedProjectKey
        );

        // The copy is tagged with the caller's identifier through a new VersionTag.
        ProjectDeployment deployment = new ProjectDeployment(
                oldDeployment,
                newDeploymentId,
                newInfraId,
                newDeployedProjectKey,
                newProjectFolderId,
                new VersionTag(authCtx.getIdentifier())
        );

        // finalizeCreation comes from the base class; the copied event that follows is queued
        // until after the transaction.
        finalizeCreation(deployment);
        publishDeploymentCopiedEventAfterTransaction(deployment.id);
        return deployment.id;
    }

    /**
     * Creates a deployment of one bundle of a published project on an automation infra and returns
     * its id; the deployment starts with the infra's default connection remapping.
     */
    public String create_Check(AuthCtx authCtx, String deploymentId, String publishedProjectKey, String infraId, String bundleId, String deployedProjectKey, String projectFolderId) throws UnauthorizedException, IOException {
        AbstractDeploymentInfra infra = prepareCreation_Check(authCtx, deploymentId, publishedProjectKey, infraId, deployedProjectKey);

        ProjectDeployment deployment = new ProjectDeployment(deploymentId, infraId, publishedProjectKey, bundleId, deployedProjectKey, projectFolderId, new VersionTag(authCtx.getIdentifier()));
        /* Set connection remapping from the infra */
        deployment.bundleContainerSettings.remapping.connections = ((AutomationNodeInfra) infra).defaultConnectionRemapping;

        // Tags are filled from the bundle before finalizeCreation, so the deployment already
        // carries them when it is finalized.
        additionalSaveSteps(deployment);
        finalizeCreation(deployment);
        // Publishes through pubSub the same created event that
        // publishDeploymentCopiedEventAfterTransaction sends.
        pubSub.publishAfterTransaction(new ProjectDeployerDeploymentCreatedEvent(deployment.id));
        return deployment.id;
    }

    /**
     * Infra, published project, target project key and target folder must stay equal between the
     * old and new deployment; the bundle and other settings are not checked here.
     */
    @Override
    void verifyImmutableFieldsAreNotChanging(ProjectDeployment oldDeployment, ProjectDeployment newDeployment) {
        verifyField(oldDeployment.infraId, newDeployment.infraId, "target infrastructure");
        verifyField(oldDeployment.publishedProjectKey, newDeployment.publishedProjectKey, "source project key");
        verifyField(oldDeployment.deployedProjectKey,  newDeployment.deployedProjectKey,  "target project key");
        verifyField(oldDeployment.projectFolderId,     newDeployment.projectFolderId,     "target project folder");
    }

    /**
     * Recomputes the deployment's tags from the chosen bundle of its published project; create
     * calls it directly, and the base class may call it as an override.
     */
    @Override
    protected void additionalSaveSteps(ProjectDeployment deployment) throws IOException {
        deployment.tags = publishedProjectsService.getTagsFromBundle_NT(deployment.publishedProjectKey, deployment.bundleId);
    }

    /**
     * Builds one identifier per bundle and asks the governance integration for all their statuses
     * in one call. Only project-bundle entries are accepted; any other package info type stops the
     * whole request with an AssertionError, which is an Error and escapes handlers that catch only
     * Exception.
     */
    @Override
    protected DSSItemGovernanceStatusList getGovernanceStatus_NT(List<AbstractPublishedPackageInfoForGovernIdentification> publishedPackages) throws IOException, CodedException {
        DSSItemIdentifierList dssItemIdentifierList = new DSSItemIdentifierList();
        for (AbstractPublishedPackageInfoForGovernIdentification publishedPackage: publishedPackages) {
            if (publishedPackage instanceof PublishedProjectBundleInfoForGovernIdentification) {
                PublishedProjectBundleInfoForGovernIdentification publishedProjectBundle = (PublishedProjectBundleInfoForGovernIdentification) publishedPackage;
                dssItemIdentifierList.dssItemItentifiers.add(GovernIntegrationService.buildDSSBundleIdentifier(publishedProjectBundle));
            } else {
                throw new AssertionError(
                        "Error: trying to publish something else than a "
                                + PublishedProjectBundleInfoForGovernIdentification.class.getName()
                                + " with " + this.getClass().getName());
            }
        }

        return governIntegrationService.getDSSItemsGovernanceStatus(dssItemIdentifierList);
    }

    @Override
    protected String getPublishedItemType() {
        return "bundle";
    }

    /**
     * Common gate for every action routed through a ProjectDeploymentManager: state is loaded in
     * one read transaction, readOnly picks read permission over deploy permission, a blank bundle
     * id is rejected, and the governance check runs on that single bundle before the manager is
     * built. Example: scenario-run queries pass readOnly true, so read rights suffice, while sync
     * and activation pass false and need deploy rights.
     */
    private ProjectDeploymentManager getDeploymentManager_NT_Check(AuthCtx authCtx, String deploymentId, boolean readOnly) throws UnauthorizedException, IOException, CodedException {
        ProjectDeployment deployment;
        AutomationNodeInfra infra;
        AbstractInfraBasicInfo infraBasicInfo;
        PublishedItem publishedItem;
        // All four reads share one read transaction, which is closed before the permission and
        // governance checks run.
        try (Transaction ignored = transactionService.beginRead()) {
            deployment = getDeploymentDAO().getMandatory(deploymentId);
            infra = (AutomationNodeInfra) automationNodeInfrasDAO.getMandatory(deployment.infraId);
            infraBasicInfo = infrasService.getLightStatusUnsafe_Check(deployment.infraId, authCtx).infraBasicInfo;
            publishedItem = getPublishedItemsDAO().getMandatoryUnsafe(deployment.getPublishedItemId());
        }

        if (readOnly) {
            checkReadPermissions(infra, publishedItem, authCtx);
        } else {
            checkDeployPermissions(infra, publishedItem, authCtx);
        }

        // Checked after permissions, so an unauthorized caller gets the permission error first.
        if (StringUtils.isBlank(deployment.bundleId)) {
            throw ErrorContext.iae("Active bundle id is empty");
        }

        // Governance is checked against the infra's basic info for the configured bundle only.
        doGovernanceCheck_NT(infraBasicInfo, deployment.getPublishedItemId(), Collections.singletonList(deployment.bundleId));

        return new ProjectDeploymentManager(authCtx, deployment, infra);
    }

    /**
     * This and the following entry points require deploy permission (readOnly false) and delegate
     * to the manager; the future-returning ones hand back a FutureResponse instead of waiting for
     * completion.
     */
    public FutureResponse<InfoMessage.InfoMessages> prepareSync_NT_Check(AuthCtx authCtx, String deploymentId) throws Exception {
        return getDeploymentManager_NT_Check(authCtx, deploymentId, false).startPrepareSync_NT();
    }

    public FutureResponse<BundlePreloader.BundlePreloadingReport> startPreload_NT_Check(AuthCtx authCtx, String deploymentId) throws Exception {
        return getDeploymentManager_NT_Check(authCtx, deploymentId, false).startPreload_NT();
    }

    public BundleActivationTestResult activateCheck_NT_Check(AuthCtx authCtx, String deploymentId) throws UnauthorizedException, IOException, CodedException {
        return getDeploymentManager_NT_Check(authCtx, deploymentId, false).activateCheck_NT();
    }

    public FutureResponse<BundleActivator.BundleActivationReport> startActivate_NT_Check(AuthCtx authCtx, String deploymentId) throws Exception {
        return getDeploymentManager_NT_Check(authCtx, deploymentId, false).startActivate_NT();
    }

    /**
     * Single-step sync returns one future whose report type covers prepare, preload and activate
     * together.
     */
    @Override
    public FutureResponse<ProjectDeploymentManager.PreparePreloadAndActivateReport> executeOneStepSync_NT_Check(AuthCtx authCtx, String deploymentId) throws Exception {
        return getDeploymentManager_NT_Check(authCtx, deploymentId, false).startSingleStepSync_NT();
    }

    /**
     * Heavy status for one deployment: loads it, requires read permission, rejects a blank bundle
     * id, then reuses the list path with a one-element list; that path always yields exactly one
     * entry for one deployment, so get(0) is its status.
     */
    public ProjectDeploymentHeavyStatus getHeavyStatusUnsafe_NT_Check(AuthCtx authCtx, String deploymentId) throws UnauthorizedException, IOException {
        ProjectDeployment deployment;
        PublishedItem publishedItem;
        AutomationNodeInfra infra;
        try (Transaction ignored = transactionService.beginRead()) {
            deployment = deploymentsDAO.getMandatoryUnsafe(deploymentId);
            publishedItem = publishedProjectsDAO.getMandatoryUnsafe(deployment.getPublishedItemId());
            infra = (AutomationNodeInfra) automationNodeInfrasDAO.getMandatory(deployment.infraId);
        }
        checkReadPermissions(infra, publishedItem, authCtx);

        if (StringUtils.isBlank(deployment.bundleId)) {
            throw ErrorContext.iae("Active bundle id is empty");
        }

        return listHeavyStatus_NT(authCtx, Lists.newArrayList(deployment), infra).get(0);
    }

    /**
     * Get all the heavy status for the deployments that are on this infra.
     * @param infraId - ID of the infra for which you want to get the heavy status
     */
    public List<ProjectDeploymentHeavyStatus> listHeavyStatusUnsafe_NT_Check(AuthCtx authCtx, String infraId) throws UnauthorizedException, IOException {
        AutomationNodeInfra infra;
        List<ProjectDeployment> allDeployments;
        // Missing infra read permission fails the whole call, while missing published-project read
        // permission below only leaves single deployments out of the result.
        try (Transaction ignored = transactionService.beginRead()) {
            infra = (AutomationNodeInfra) automationNodeInfrasDAO.getMandatory(infraId);
            if (!AbstractInfrasService.hasReadPermission(infra, authCtx)) {
                throw new UnauthorizedException("Permission denied: unable to view deployments on this infrastructure", "deployment-action-denied");
            }
            // All deployments are listed and then filtered by infra id in memory.
            allDeployments = deploymentsDAO.listUnsafe();
        }
        List<ProjectDeployment> deployments = new ArrayList<>();
        for (ProjectDeployment deployment : allDeployments) {
            if (!infra.id.equals(deployment.infraId)) {
                continue;
            }
            PublishedItem publishedProject;
            // Each published project is read in its own short read transaction.
            try (Transaction ignored = transactionService.beginRead()) {
                publishedProject = publishedProjectsDAO.getMandatoryUnsafe(deployment.getPublishedItemId());
            }
            if (!AbstractPublishedItemsService.hasReadPermission(publishedProject, authCtx)) {
                continue;
            }

            deployments.add(deployment);
            // Unlike the single-deployment path, a blank bundle id only logs a warning and the
            // deployment stays in the list, where createStatusList can report it as WARNING.
            if (StringUtils.isBlank(deployment.bundleId)) {
                getLogger().warnV("Active bundle id is empty for deployment %s", deployment.id);
            }
        }

        return listHeavyStatus_NT(authCtx, deployments, infra);
    }

    /**
     * Entries come back in grouping order, not input order: deployments whose proxy user cannot be
     * resolved get an ERROR entry first, then each proxy user's group is fetched from the node in
     * one call. Example: d1 and d2 map to user u and d3 to user v, giving two node calls, one with
     * the target keys of d1 and d2 and one with d3's. A failed call turns every deployment of that
     * group into an ERROR entry instead of failing the whole list.
     */
    private List<ProjectDeploymentHeavyStatus> listHeavyStatus_NT(AuthCtx authCtx,
                                                                  List<ProjectDeployment> allDeployments,
                                                                  AutomationNodeInfra infra) {
        List<ProjectDeploymentHeavyStatus> ret = new ArrayList<>();
        // Connection info is read once and used for every per-user client and error message.
        NodeConnection nc = infra.getConnectionInfo();

        Multimap<String, ProjectDeployment> deployAsUserToProjects = HashMultimap.create();

        for (ProjectDeployment deployment: allDeployments) {
            try {
                // The proxy user depends on both the caller and the target project; any exception
                // while resolving it becomes a configuration-required ERROR for that deployment
                // alone.
                deployAsUserToProjects.put(infra.getProxyUserForTargetProject(authCtx, deployment.getTargetProjectKey()), deployment);
            } catch (Exception e) {
                ProjectDeploymentHeavyStatus heavyStatus = new ProjectDeploymentHeavyStatus();
                heavyStatus.deploymentId = deployment.id;
                heavyStatus.healthMessages
                        .withErrorV(DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_INFRA_CONFIG_REQUIRED,
                                e.getLocalizedMessage()
                        );
                heavyStatus.health = AbstractDeploymentHeavyStatus.DeploymentHealth.ERROR;
                ret.add(heavyStatus);
            }
        }

        for (String curUser: deployAsUserToProjects.keySet()) {
            // Copied into a list so the same deployments feed both the project key list and the
            // status building.
            List<ProjectDeployment> projectDeployments = deployAsUserToProjects.get(curUser).stream().collect(Collectors.toList());
            List<String> projectKeys = projectDeployments.stream().map(d -> d.getTargetProjectKey()).collect(Collectors.toList());
            // A client is opened per proxy user and closed by try-with-resources after its single
            // listHeavyStatus call.
            try (AutomationNodeClient userClient = AutomationNodeClient.automationNodeProxyUserClient(curUser, nc)) {
                ret.addAll(createStatusList(userClient.listHeavyStatus(projectKeys).creationInfoMap, projectDeployments, infra));
            } catch (APIError.APIErrorException e) {
                getLogger().warn(String.format("Automation infra (id: %s, node URL: %s) returned an error when trying to list the project status", infra.id, nc.url), e);
                String errorMessage = String.format(
                        "Automation node (infra id: %s, URL: %s) returned an error when " +
                                " trying to retrieve the project status: %s",
                        infra.id,
                        nc.externalUrl,
                        ExceptionUtils.getMessageWithCauses(e).replace("%", "%%")
                );

                ret.addAll(heavyStatusListWithError(projectDeployments, DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_REMOTE_ERROR, errorMessage));
            } catch (IOException e) {
                getLogger().warn(String.format("Failed to list project status on automation infra (id: %s, node URL %s)", infra.id, nc.url), e);
                String errorMessage = String.format(
                        "Failed to get project status on automation infra (id: %s, node URL %s): %s",
                        infra.id,
                        nc.url,
                        ExceptionUtils.getMessageWithCauses(e).replace("%", "%%")
                );

                ret.addAll(heavyStatusListWithError(projectDeployments, DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_ERROR, errorMessage));
            }
        }

        return ret;
    }

    /**
     * Builds one ERROR entry per deployment, all with the same code and message.
     */
    private static List<ProjectDeploymentHeavyStatus> heavyStatusListWithError(
            List<ProjectDeployment> deployments,
            DeployerCodes code,
            String message) {
        List<ProjectDeploymentHeavyStatus> heavyStatusList = new ArrayList<>();

        for (ProjectDeployment deployment : deployments) {
            ProjectDeploymentHeavyStatus heavyStatus = new ProjectDeploymentHeavyStatus();
            heavyStatus.deploymentId = deployment.id;
            heavyStatus.health = AbstractDeploymentHeavyStatus.DeploymentHealth.ERROR;
            heavyStatus.healthMessages.withErrorV(code, message);
            heavyStatusList.add(heavyStatus);
        }

        return heavyStatusList;
    }

    /**
     * Compares what the node reports for each deployment's target project with the deployment's
     * configuration. A remote error or a missing project ends the checks for that deployment;
     * otherwise bundle, code-env behaviour and remapping, local variables, automatic triggers,
     * monitoring and scenarios are checked in turn, each mismatch adding an out-of-sync message.
     */
    private List<ProjectDeploymentHeavyStatus> createStatusList(
            Map<String, ProjectDeploymentHeavyStatus.ProjectDeploymentHeavyStatusCreationInfo> creationInfoMap,
            List<ProjectDeployment> deployments,
            AutomationNodeInfra infra) {


        List<ProjectDeploymentHeavyStatus> heavyStatusList = new ArrayList<>();
        for (ProjectDeployment deployment : deployments) {
            ProjectDeploymentHeavyStatus heavyStatus = new ProjectDeploymentHeavyStatus();
            heavyStatusList.add(heavyStatus);
            heavyStatus.deploymentId = deployment.id;

            String projectKey = deployment.getTargetProjectKey();
            // The map is keyed by target project key, the same keys sent in the request.
            ProjectDeploymentHeavyStatus.ProjectDeploymentHeavyStatusCreationInfo creationInfo = creationInfoMap.get(projectKey);

            // A per-project error reported by the node marks only this deployment as ERROR and
            // skips its remaining checks.
            if (StringUtils.isNotBlank(creationInfo.errorMessage)) {
                String message = String.format(
                        "Automation infra (id: %s, node URL: %s) returned an "
                        + "error when trying to list the project status: %s",
                        infra.id,
                        infra.getConnectionInfo().externalUrl,
                        creationInfo.errorMessage.replace("%", "%%")
                );
                heavyStatus.healthMessages.withErrorV(DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_REMOTE_ERROR, message);
                heavyStatus.health = AbstractDeploymentHeavyStatus.DeploymentHealth.ERROR;
                continue;
            }

            // A missing project may also mean the proxy user cannot see it, so the message covers
            // both cases and uses a dedicated does-not-exist code.
            if (!creationInfo.projectExists) {
                getLogger().warnV("Project %s does not exist on infra %s, or you may not be able to view it", projectKey, deployment.infraId);
                heavyStatus.setOutOfSync(
                        String.format("Project %s does not exist on infra %s, or you may not be able to view it", projectKey, deployment.infraId),
                        DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_PROJECT_DOES_NOT_EXIST
                );
                continue;
            }

            /* Check active bundle */
            String activeBundleId = creationInfo.activeBundleId;
            // Health is set here from the bundle comparison alone; the later checks add
            // out-of-sync or informational messages.
            if (StringUtils.isBlank(deployment.bundleId)) {
                heavyStatus.health = AbstractDeploymentHeavyStatus.DeploymentHealth.WARNING;
                heavyStatus.healthMessages.withWarning(DeployerCodes.ERR_PROJECT_DEPLOYER_DEPLOYMENT_INCOMPLETE, "Project deployment has no bundle configured");
            } else if (deployment.bundleId.equals(activeBundleId)) {
                heavyStatus.health = AbstractDeploymentHeavyStatus.DeploymentHealth.HEALTHY;
            } else {
                // A null active bundle is shown as none currently. Example: configured b2 with no
                // active bundle gives Active bundle (none currently) on automation project P does
                // not match configured bundle (b2).
                activeBundleId = activeBundleId == null ? "none currently" : activeBundleId;
                String message = String.format("Active bundle (%s) on automation project %s does not match configured bundle (%s)", activeBundleId, projectKey, deployment.bundleId);
                getLogger().warn(message);
                heavyStatus.setOutOfSync(message);
            }

            // Code-env behaviour and remapping are compared only when the proxy user is admin of
            // the remote project; otherwise an informational message says they were not checked
            // and health is left as it is.
            if (creationInfo.isProjectAdmin) {
                if(!creationInfo.codeEnvsBehavior.equals(deployment.bundleContainerSettings.codeEnvsBehavior)) {
                    heavyStatus.setOutOfSync("Code environment import behavior on deployed automation project node does not match configured behavior");
                }

                // Remapping is compared with equals on the whole value, so any differing entry
                // counts as out of sync.
                if (!creationInfo.connectionRemappings.equals(deployment.bundleContainerSettings.remapping.connections)) {
                    heavyStatus.setOutOfSync("Connection remapping on deployed automation node project does not match configured remapping");
                }
            } else {
                heavyStatus.healthMessages.withInfo(
                        DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_REMOTE_ERROR,
                        "The connection remapping and code env import behavior settings on the " + 
                        "automation node project could not be checked, so they might not match the ones configured on " + 
                        "the Deployer (you must have admin permissions on the automation node project to perform this check)"
                );
            }

            /* Check local vars */
            List<String> mismatchedVariables = new ArrayList<>();
            // Only variables configured on the deployment are compared; extra remote variables are
            // ignored, and a variable absent remotely counts as mismatched because its remote
            // value is null.
            for(String variableName: deployment.localVariables.keySet()) {
                if (!deployment.localVariables.get(variableName).equals(creationInfo.localVariables.get(variableName))) {
                    mismatchedVariables.add(variableName);
                }
            }

            // The suffixes make the sentence agree in number: one name gives variable 'a' ... does
            // not match, two give variables 'a', 'b' ... do not match.
            if (mismatchedVariables.size() > 0) {
                heavyStatus.setOutOfSync(String.format(
                        "Project local variable%s '%s' on deployed automation node project do%s not match configured variables",
                        (mismatchedVariables.size()==1)?"":"s",
                        String.join("', '", mismatchedVariables),
                        (mismatchedVariables.size()==1)?"es":""
                ));
            }

            /* Check disable automatic triggers */
            if (creationInfo.disabledAutomaticTriggers != deployment.disableAutomaticTriggers) {
                // Any difference between the remote and configured trigger setting marks the
                // deployment out of sync, with both values in the message.
                heavyStatus.setOutOfSync(String.format(
                        "Disabling automatic triggers is set to %s on deployed automation node project " +
                        "while it is configured to be %s",
                        creationInfo.disabledAutomaticTriggers,
                        deployment.disableAutomaticTriggers
                ));
            }

            /* Get monitoring info */
            heavyStatus.monitoring = creationInfo.monitoring;

            /* Check scenario status */
            for(Map.Entry<String, Boolean> e: deployment.scenariosToActivate.entrySet()) {
                // Only scenarios listed on the deployment are checked; a null value there means no
                // preference and is skipped.
                String scenarioId = e.getKey();
                Boolean shouldBeActivated = e.getValue();

                if (shouldBeActivated == null) {
                    continue;
                }

                Boolean activeOnAutomation = creationInfo.scenarioActiveState.get(scenarioId);
                // A configured scenario that is absent on the node only adds an informational
                // message and leaves health unchanged.
                if (activeOnAutomation == null) {
                    String enabledVerb = shouldBeActivated ? "enabled" : "disabled";
                    heavyStatus.healthMessages
                            .withInfo(
                                    DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_PROJECT_INCOMPLETE,
                                    String.format(
                                            "Scenario %s does not exist on automation project %s, whereas configured as %s on deployment %s",
                                            scenarioId,
                                            projectKey,
                                            enabledVerb,
                                            deployment.id
                                    )
                            );
                    continue;
                }

                // Both values are non-null at this point, so this compares the two activation
                // flags directly.
                if (!Objects.equals(activeOnAutomation, shouldBeActivated)) {
                    heavyStatus.setOutOfSync(
                            String.format(
                                    "Scenario %s is %s on deployed automation project %s " +
                                    " whereas %s as such on deployment %s",
                                    scenarioId,
                                    (activeOnAutomation ? "" : "not ") + "active",
                                    projectKey,
                                    (shouldBeActivated ? "" : "not ") + "configured",
                                    deployment.id
                            )
                    );
                    // The loop stops at the first mismatched scenario, so at most one scenario
                    // out-of-sync message is added per deployment.
                    break;
                }
            }
        }
        return heavyStatusList;
    }

    /**
     * The one manager path in this class that passes readOnly true, so read permission is enough
     * to see scenario runs between the two dates.
     */
    public ScenarioReportsService.ScenarioDays getScenarioRunsWithinDateRange_NT_Check(AuthCtx authCtx, String deploymentId, String fromDate, String toDate) throws UnauthorizedException, IOException, CodedException {
        return getDeploymentManager_NT_Check(authCtx, deploymentId, true).retrieveScenarioRunsWithinDateRange_NT(fromDate, toDate);
    }
}
