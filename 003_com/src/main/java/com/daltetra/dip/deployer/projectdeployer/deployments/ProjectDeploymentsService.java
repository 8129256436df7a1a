/*
 * Manages project deployments on automation-node infrastructures: it keeps deployer
 * infrastructures in step with the nodes directory, creates and copies deployments, builds status
 * summaries, applies an infrastructure's Project Standards policy to a bundle, and collects GenAI
 * item health and metrics from automation nodes. At startup and after every
 * "nodes-directory-updated" event, one write transaction adds missing single-node infrastructures
 * and creates or refreshes multi-node ones. Creation and copy share one validation and permission
 * step, then choose the deployment class that matches the infrastructure class. Actions on an
 * existing deployment build a manager whose class must match both the infrastructure kind and the
 * deployment kind. Data is read in short read transactions, and calls to automation nodes happen
 * after those transactions close.
 */
package com.daltetra.dip.deployer.projectdeployer.deployments;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.datamodel.config.InfraStage;
import com.daltetra.dip.deployer.common.datamodel.config.PublishedItem;
import com.daltetra.dip.deployer.common.deployments.AbstractDeploymentsService;
import com.daltetra.dip.deployer.common.deployments.AbstractPublishedPackageInfoForGovernIdentification;
import com.daltetra.dip.deployer.common.infra.AbstractInfrasService;
import com.daltetra.dip.deployer.common.infra.DeploymentInfrasDAO;
import com.daltetra.dip.deployer.common.published.AbstractPublishedItemsService;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.AbstractProjectDeploymentHeavyStatus;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.GenAIDeployedItem;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.GenAIDeployedItemMetrics;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.GenAIDeployedItemNodeDetails;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeployment;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.MultiAutomationNodeInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.MultiNodeProjectDeployment;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.SingleAutomationNodeInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.SingleNodeProjectDeployment;
import com.daltetra.dip.deployer.projectdeployer.infra.AbstractAutomationNodeInfraManager;
import com.daltetra.dip.deployer.projectdeployer.infra.AutomationNodeInfrasDAO;
import com.daltetra.dip.deployer.projectdeployer.infra.AutomationNodeInfrasService;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsDAO;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsService;
import com.daltetra.dip.directory.NodeConnection;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.gh.GovernIntegrationService;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsAggregation;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsDataPoint;
import com.daltetra.dip.llm.operationalmetrics.GenAISavedModelDiagnosticsAndActivity;
import com.daltetra.dip.llm.operationalmetrics.GenAISavedModelDiagnosticsAndActivityList;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.projectstandards.ProjectStandardsRunReport;
import com.daltetra.dip.scheduler.scenarios.TestingStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.ProjectDeployerDeploymentChangedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectDeployerDeploymentCreatedEvent;
import com.daltetra.dip.server.notifications.backend.ProjectDeployerDeploymentDeletedEvent;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.transactions.exceptions.TransactionBadlyFailedError;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatusList;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifierList;
import com.google.common.collect.Lists;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProjectDeploymentsService extends AbstractDeploymentsService<
        AbstractProjectDeployment,
        AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo,
        AbstractProjectDeploymentInfra> {

    /**
     * Length of the GenAI activity look-back window: 24 * 60 * 60 = 86,400 seconds. The window
     * therefore starts 86,400,000 ms before the moment of the request.
     */
    private static final int GENAI_ACTIVITY_WINDOW_SECONDS = 24 * 60 * 60;

    @Autowired
    private ProjectDeploymentsDAO deploymentsDAO;

    @Autowired
    private AutomationNodeInfrasDAO automationNodeInfrasDAO;

    @Autowired
    private PublishedProjectsService publishedProjectsService;

    @Autowired
    private PublishedProjectsDAO publishedProjectsDAO;

    /**
     * Used only for the startup subscription to nodes-directory updates. The pubSub field below
     * carries all deployment event publishing.
     */
    @Autowired
    private PubSubService pubSubService;

    @Autowired
    private AutomationNodeInfrasService infrasService;

    @Autowired
    private PubSubService pubSub;

    /**
     * Syncs infrastructures with the nodes directory. It returns without writing if the directory
     * is disabled or the current node is not set to configure a deployer server. Otherwise it adds
     * a single-node infrastructure for each eligible execution node that lacks an auto-configured
     * one. When the settings allow multi-node infrastructures, it creates or overwrites one
     * infrastructure per load balancer and hostname pair. Every save happens inside one write
     * transaction that is committed once at the end.
     */
    private void addMissingInfrasFromNodeDirectory() throws TransactionBadlyFailedError, IOException {
        NodesDirectoryService nodesDirectoryService = SpringUtils.getBean(NodesDirectoryService.class);
        NodesDirectory nd = nodesDirectoryService.getNodesDirectoryUnsafe_AutoTXN();
        if (!nd.enabled) {
            return;
        }
        getLogger().info("Nodes directory is enabled");
        NodesDirectory.NodeRef currentNode = nd.getCurrentNode();
        if (!currentNode.configureDeployerServer) {
            return;
        }
        getLogger().info("Current node is a deployer server, making sure that automation infras are created");
        // Eligible node ids are those of DSS_EXECUTION nodes whose singleNodeAsInfrastructure flag
        // is true or unset. A null flag counts as opting in.
        Set<String> missing = nd.nodes
                .stream()
                .filter(nr -> nr.nodeType == NodesDirectory.NodeType.DSS_EXECUTION)
                .filter(nr -> nr.singleNodeAsInfrastructure == null || nr.singleNodeAsInfrastructure)
                .map(nr -> nr.nodeId)
                .collect(Collectors.toSet());
        getLogger().info("List of all automation nodes in the directory: " + JSON.log(missing));

        try (final RWTransaction rwt = transactionService.beginWriteAsDSS()) {
            // remove the ones that already have an auto-configured infra
            for (final AbstractProjectDeploymentInfra infra : getInfrasDAO().list()) {
                // Only infrastructures flagged as auto-configured remove an id from the set. A
                // manually created infrastructure with the same id leaves the id in the set.
                if (infra.autoconfigureFromNodesDirectory) {
                    missing.remove(infra.id);
                }
            }
            GeneralSettingsDAO.ProjectDeployerServerSettings projectDeployerServerSettings =
                    ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().projectDeployerServerSettings;
            // Every auto-created infrastructure goes to the first configured stage. An empty stage
            // list makes get(0) throw, which ends the sync before any save or commit.
            InfraStage stage = projectDeployerServerSettings.stages.get(0);
            // for the missing ones, add automation infrastructures
            if (missing.size() > 0) {
                getLogger().info("The following nodes are not in the deployment infras, adding them: " + JSON.log(missing));
                for (String missingNodeId : missing) {
                    // Auto-created single-node infrastructures get the governance check policy
                    // NO_CHECK.
                    SingleAutomationNodeInfra newInfra = new SingleAutomationNodeInfra(missingNodeId,
                            stage.id, "nodes-directory", null, null, AbstractDeploymentInfra.GovernCheckPolicy.NO_CHECK);
                    newInfra.autoconfigureFromNodesDirectory = true;
                    // The infrastructure id and the node id are the same value, so the next sync
                    // finds this infrastructure by node id and does not create it again.
                    newInfra.nodeId = missingNodeId;
                    getInfrasDAO().save(newInfra);
                }
            }

            // multi-node automation part
            if (projectDeployerServerSettings.allowMultiNodeInfrastructures) {
                getLogger().info("Multi-node infrastructures enabled");
                for (NodesDirectory.LoadBalancerRef loadBalancer : nd.loadBalancers) {
                    // Each hostname behind a load balancer becomes its own multi-node
                    // infrastructure.
                    for (String hostname : loadBalancer.targets.keySet()) {
                        // Resolves each target node id against the directory's node list, keeping
                        // the targets' order. Ids that match no node are dropped, and so are nodes
                        // that are not DSS_EXECUTION.
                        List<MultiAutomationNodeInfra.AutomationNodeRef> automationNodes = loadBalancer
                                .targets.get(hostname)
                                .stream()
                                .map(nodeId -> nd.nodes.stream().filter(node -> Objects.equals(node.nodeId, nodeId)).findFirst().orElse(null))
                                .filter(Objects::nonNull)
                                .filter(node -> node.nodeType == NodesDirectory.NodeType.DSS_EXECUTION)
                                .map(node -> new MultiAutomationNodeInfra.AutomationNodeRef(node.nodeId, node.url, node.externalUrl, node.adminAPIKey))
                                .collect(Collectors.toList());

                        // The infrastructure id joins the load balancer id and the hostname with a
                        // colon. For example, load balancer "lb1" and hostname "host-a" give
                        // "lb1:host-a". The same pair therefore maps to the same infrastructure on
                        // every sync.
                        String infraId = loadBalancer.id + ":" + hostname;
                        String automationNodesList = automationNodes.stream().map(n -> n.nodeId).collect(Collectors.joining(", "));

                        // The cast requires that any infrastructure stored under this id is a
                        // MultiAutomationNodeInfra.
                        MultiAutomationNodeInfra multiAutomationNodeInfra = (MultiAutomationNodeInfra) getInfrasDAO().getOrNull(infraId);
                        if (multiAutomationNodeInfra == null) {
                            // A hostname that resolves to no execution node does not create a new
                            // infrastructure.
                            if (!automationNodes.isEmpty()) {
                                getLogger().info(String.format("Creating new multi-node infrastructure \"%s\" with automation nodes [%s] and loadbalancer link %s",
                                        infraId, automationNodesList, loadBalancer.link));

                                multiAutomationNodeInfra = new MultiAutomationNodeInfra(infraId, stage.id,
                                        "nodes-directory", AbstractDeploymentInfra.GovernCheckPolicy.NO_CHECK);

                                multiAutomationNodeInfra.autoconfigureFromNodesDirectory = true;
                                multiAutomationNodeInfra.automationNodes = automationNodes;
                                multiAutomationNodeInfra.loadBalancerResourceUrl = loadBalancer.link;

                                getInfrasDAO().save(multiAutomationNodeInfra);
                            }
                        } else {
                            // An existing infrastructure is always overwritten with the freshly
                            // resolved node list and link, even when that list is empty. Edits
                            // made to those two fields outside this sync do not survive it.
                            getLogger().info(String.format("Updating multi-node infrastructure \"%s\" with automation nodes [%s] and loadbalancer link %s",
                                    infraId, automationNodesList, loadBalancer.link));
                            multiAutomationNodeInfra.automationNodes = automationNodes;
                            multiAutomationNodeInfra.loadBalancerResourceUrl = loadBalancer.link;

                            getInfrasDAO().save(multiAutomationNodeInfra);
                        }
                    }
                }
            }
            rwt.commit("Add missing automation nodes from nodes directory");
        }
    }

    /**
     * Runs once after dependency injection. It does an initial sync, then subscribes so that each
     * later nodes-directory update triggers the same sync again. If the initial sync throws, the
     * exception leaves startup before the subscription is registered.
     */
    @PostConstruct
    public void startup() throws TransactionBadlyFailedError, IOException {
        addMissingInfrasFromNodeDirectory();
        pubSubService.subscribe("nodes-directory-updated", new DSSEventListener<DSSEvent>() {
            @Override
            public void on(DSSEvent evt) throws Exception {
                addMissingInfrasFromNodeDirectory();
            }
        });
    }

    /**
     * Hook that gives the generic base class the DAO for project deployments.
     */
    @Override
    protected ProjectDeploymentsDAO getDeploymentDAO() {
        return deploymentsDAO;
    }

    /**
     * Hook that gives the base class the automation-node infrastructure DAO, typed through the
     * common infrastructure DAO interface.
     */
    @Override
    protected DeploymentInfrasDAO<AbstractProjectDeploymentInfra> getInfrasDAO() {
        return automationNodeInfrasDAO;
    }

    @Override
    protected PublishedProjectsService getPublishedItemsService() {
        return publishedProjectsService;
    }

    @Override
    protected AutomationNodeInfrasService getInfrasService() {
        return infrasService;
    }

    @Override
    public PublishedProjectsDAO getPublishedItemsDAO() {
        return publishedProjectsDAO;
    }

    /**
     * Returns a static set owned by AbstractProjectDeploymentManager, so all instances share the
     * same set.
     */
    @Override
    protected Set<String> getNeverEverDeployedSet() {
        return AbstractProjectDeploymentManager.neverEverDeployed;
    }

    /**
     * Queues a changed event through publishAfterTransaction, so the event is tied to the
     * surrounding transaction instead of being sent at once.
     */
    @Override
    protected void publishDeploymentConfigChangedEventAfterTransaction(String deploymentId, String infrastructureId) {
        pubSub.publishAfterTransaction(new ProjectDeployerDeploymentChangedEvent(deploymentId, infrastructureId));
    }

    @Override
    protected void publishDeploymentDeletedEventAfterTransaction(String deploymentId, String infrastructureId) {
        pubSub.publishAfterTransaction(new ProjectDeployerDeploymentDeletedEvent(deploymentId, infrastructureId));
    }

    /**
     * A copied deployment is announced with the same created event that create_Check publishes.
     */
    @Override
    protected void publishDeploymentCopiedEventAfterTransaction(String deploymentId) {
        pubSub.publishAfterTransaction(new ProjectDeployerDeploymentCreatedEvent(deploymentId));
    }

    /**
     * Builds basic info from the deployment and fills in author names. It then resolves display
     * names for the user in the deployment tag's last author and, if present, for the
     * "deployedAsUser" extended property. A user that cannot be resolved leaves its display-name
     * field unset instead of failing.
     */
    @Override
    protected AbstractDeploymentBasicInfo.ProjectDeploymentBasicInfo getDeploymentBasicInfo(AbstractProjectDeployment deployment) throws IOException {
        AbstractDeploymentBasicInfo.ProjectDeploymentBasicInfo projectDeploymentBasicInfo = deployment.basicInfoUnsafe();
        addAuthorsNames(projectDeploymentBasicInfo);
        // Both lookups are skipped when there is no deployment tag or its last author is blank.
        // The deployed-as name is only looked up inside this branch.
        if (projectDeploymentBasicInfo.deploymentTag != null && StringUtils.isNotBlank(projectDeploymentBasicInfo.deploymentTag.getLastAuthor())) {
            PublicUser pu = this.usersService.getPublicUser(projectDeploymentBasicInfo.deploymentTag.getLastAuthor());
            if (pu != null) {
                projectDeploymentBasicInfo.deployedByDisplayName = pu.displayName;
            }
            if (projectDeploymentBasicInfo.deploymentTag.getExtendedProperties().containsKey("deployedAsUser")) {
                // The extended property value is turned into a user login with toString.
                PublicUser puAs = this.usersService.getPublicUser(projectDeploymentBasicInfo.deploymentTag.getExtendedProperties().get("deployedAsUser").toString());
                if (puAs != null) {
                    projectDeploymentBasicInfo.deployedAsDisplayName = puAs.displayName;
                }
            }
        }
        return projectDeploymentBasicInfo;
    }

    /**
     * Converts each deployment in input order. Each conversion can do its own user lookups, so
     * cost grows with the list size.
     */
    @Override
    protected List<AbstractDeploymentBasicInfo.ProjectDeploymentBasicInfo> getDeploymentBasicInfoList(List<AbstractProjectDeployment> deployments) throws IOException {
        List<AbstractDeploymentBasicInfo.ProjectDeploymentBasicInfo> infos = new ArrayList<>();
        for (AbstractProjectDeployment deployment : deployments) {
            infos.add(getDeploymentBasicInfo(deployment));
        }
        return infos;
    }

    /**
     * The base class's checked listing decides which deployments are visible to authCtx. This
     * method only turns them into basic info.
     */
    @Override
    public List<AbstractDeploymentBasicInfo.ProjectDeploymentBasicInfo> listBasicInfoUnsafe_Check(AuthCtx authCtx) throws IOException {
        List<AbstractProjectDeployment> deployments = listDeploymentsUnsafe_Check(authCtx);
        return getDeploymentBasicInfoList(deployments);
    }

    @Override
    public List<AbstractDeploymentBasicInfo.ProjectDeploymentBasicInfo> listBasicInfoForInfraUnsafe_Check(String infraId, AuthCtx authCtx) throws IOException {
        List<AbstractProjectDeployment> deployments = listDeploymentsForInfraUnsafe_Check(infraId, authCtx);
        return getDeploymentBasicInfoList(deployments);
    }

    /**
     * Lists only the last successful deployments of the published item, as chosen by the base
     * class.
     */
    @Override
    public List<AbstractDeploymentBasicInfo.ProjectDeploymentBasicInfo> listBasicInfoForItemUnsafe_Check(String publishedItemId, AuthCtx authCtx) throws IOException {
        List<AbstractProjectDeployment> deployments = listLastSuccessfulDeploymentsForItemUnsafe_Check(publishedItemId, authCtx);
        return getDeploymentBasicInfoList(deployments);
    }

    @Override
    protected AbstractDeploymentLightStatus.ProjectDeploymentLightStatus getDeploymentLightStatus_NT(
            AbstractProjectDeployment deployment, AbstractInfraBasicInfo infraBasicInfo,
            AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo projectBasicInfo,
            List<PublishedPackageInfo> publishedPackageInfoList,
            boolean hasFullDeployPermissions, boolean isInfraAdmin) throws IOException {

        // getDeploymentBasicInfo, and its user lookups, runs inside the read transaction opened
        // here.
        try (Transaction t = transactionService.beginRead()) {
            return new AbstractDeploymentLightStatus.ProjectDeploymentLightStatus(
                    getDeploymentBasicInfo(deployment),
                    infraBasicInfo, publishedPackageInfoList, projectBasicInfo, hasFullDeployPermissions, isInfraAdmin);
        }
    }

    /**
     * Shared checks before creating or copying a deployment, in this order: id validity, then the
     * optional target project key, then existence of the published project and the infrastructure,
     * then deploy permission. A blank target key is allowed. A non-blank one must pass
     * ProjectsService.isValidProjectKey. The infrastructure is returned so the caller can pick the
     * deployment class.
     */
    private AbstractProjectDeploymentInfra prepareCreation_Check(AuthCtx authCtx, String deploymentId, String publishedProjectKey, String infraId, String deployedProjectKey) throws IOException, UnauthorizedException {
        checkIdValidity(deploymentId, publishedProjectKey, infraId);
        if (!StringUtils.isBlank(deployedProjectKey) && !ProjectsService.isValidProjectKey(deployedProjectKey)) {
            throw ErrorContext.iaef("Target project key is invalid: %s", deployedProjectKey);
        }
        PublishedItem publishedProject = getPublishedItemsDAO().getMandatoryUnsafe(publishedProjectKey);
        AbstractProjectDeploymentInfra infra = getInfrasDAO().getMandatoryUnsafe(infraId);
        checkDeployPermissions(infra, publishedProject, authCtx);
        return infra;
    }

    /**
     * Copies an existing deployment under a new id, possibly onto another infrastructure and
     * target project key. The published project stays that of the old deployment. Unlike
     * create_Check, this path does not reapply connection remapping from the infrastructure and
     * does not reload tags or type badges from the bundle.
     */
    public String copy_Check(AuthCtx authCtx, String oldDeploymentId, String newDeploymentId, String newInfraId, String newDeployedProjectKey, String newProjectFolderId) throws UnauthorizedException, IOException {
        // the linked publishedProjectId is the same as the oldDeployment.publishedProjectId
        AbstractProjectDeployment oldDeployment = getDeploymentDAO().getMandatoryUnsafe(oldDeploymentId);
        AbstractProjectDeploymentInfra infra = prepareCreation_Check(authCtx, newDeploymentId, oldDeployment.getPublishedItemId(), newInfraId, newDeployedProjectKey);

        AbstractProjectDeployment deployment;
        // The new deployment's class follows the target infrastructure's class, not the old
        // deployment's class. This keeps the pair valid for getDeploymentManager.
        if (infra instanceof SingleAutomationNodeInfra) {
            deployment = new SingleNodeProjectDeployment(oldDeployment, newDeploymentId, newInfraId, newDeployedProjectKey, newProjectFolderId, new VersionTag(authCtx.getIdentifier()));
        } else if (infra instanceof MultiAutomationNodeInfra) {
            deployment = new MultiNodeProjectDeployment(oldDeployment, newDeploymentId, newInfraId, newDeployedProjectKey, newProjectFolderId, new VersionTag(authCtx.getIdentifier()));
        } else {
            throw new IllegalArgumentException("Invalid infra type: " + JSON.getType(infra));
        }
        finalizeCreation(deployment);
        publishDeploymentCopiedEventAfterTransaction(deployment.id);
        return deployment.id;
    }

    /**
     * Creates a deployment of a published project's bundle on an infrastructure, after the shared
     * checks. The deployment class is chosen from the infrastructure class. Connection remapping
     * comes from the infrastructure, tags and badges come from the bundle, and then the deployment
     * is finalized and a created event is queued.
     */
    public String create_Check(AuthCtx authCtx, String deploymentId, String publishedProjectKey, String infraId, String bundleId, String deployedProjectKey, String projectFolderId) throws UnauthorizedException, IOException {
        AbstractProjectDeploymentInfra infra = prepareCreation_Check(authCtx, deploymentId, publishedProjectKey, infraId, deployedProjectKey);

        AbstractProjectDeployment deployment;
        if (infra instanceof SingleAutomationNodeInfra) {
            deployment = new SingleNodeProjectDeployment(deploymentId, infraId, publishedProjectKey, bundleId, deployedProjectKey, projectFolderId, new VersionTag(authCtx.getIdentifier()));
        } else if (infra instanceof MultiAutomationNodeInfra) {
            // Multi-node infrastructures must be allowed before a multi-node deployment is
            // created. The given projectFolderId is not used on this path; the folder is always
            // "ROOT".
            infrasService.checkMultiAutomationNodeInfrastructuresAllowed();
            // default project root folder for MultiNode deployment
            deployment = new MultiNodeProjectDeployment(deploymentId, infraId, publishedProjectKey, bundleId, deployedProjectKey, "ROOT", new VersionTag(authCtx.getIdentifier()));
        } else {
            throw new IllegalArgumentException("Invalid infra type: " + JSON.getType(infra));
        }

        deployment.setConnectionRemappingSettingsFromInfra(infra);
        // A null old deployment marks a first save, so tags and badges are filled from the bundle
        // at creation time.
        additionalSaveSteps(null, deployment);
        finalizeCreation(deployment);
        pubSub.publishAfterTransaction(new ProjectDeployerDeploymentCreatedEvent(deployment.id));
        return deployment.id;
    }

    /**
     * A deployment counts as deployed exactly when it has a deployment tag.
     */
    @Override
    protected boolean isDeployed(AbstractProjectDeployment deployment) {
        return Objects.nonNull(deployment.deploymentTag);
    }

    /**
     * Each save replaces the tags and type badges with those stored in the bundle that the new
     * deployment points to. The old deployment is not read here.
     */
    @Override
    protected void additionalSaveSteps(AbstractProjectDeployment oldDeployment, AbstractProjectDeployment newDeployment) throws IOException {
        // Tags and type badges are taken from the deployed bundle
        newDeployment.tags = publishedProjectsService.getTagsFromBundle_NT(newDeployment.publishedProjectKey, newDeployment.bundleId);
        newDeployment.typeBadges = publishedProjectsService.getTypeBadgesFromBundle_NT(newDeployment.publishedProjectKey, newDeployment.bundleId);
    }

    /**
     * Builds one identifier per published bundle and asks the governance integration for all
     * statuses in a single call. Any package that is not a project-bundle identification aborts
     * the call with an AssertionError before anything is sent.
     */
    @Override
    protected DSSItemGovernanceStatusList getGovernanceStatus_NT(List<AbstractPublishedPackageInfoForGovernIdentification> publishedPackages) throws IOException, CodedException {
        DSSItemIdentifierList dssItemIdentifierList = new DSSItemIdentifierList();
        for (AbstractPublishedPackageInfoForGovernIdentification publishedPackage : publishedPackages) {
            if (!(publishedPackage instanceof PublishedProjectBundleInfoForGovernIdentification)) {
                throw new AssertionError(
                        "Error: trying to publish something else than a " +
                        PublishedProjectBundleInfoForGovernIdentification.class.getName() +
                        " with " + this.getClass().getName());
            }
            PublishedProjectBundleInfoForGovernIdentification publishedProjectBundle = (PublishedProjectBundleInfoForGovernIdentification) publishedPackage;
            dssItemIdentifierList.dssItemItentifiers.add(GovernIntegrationService.buildDSSBundleIdentifier(publishedProjectBundle));
        }
        return governIntegrationService.getDSSItemsGovernanceStatus(dssItemIdentifierList);
    }

    /**
     * Published items handled by this service are referred to as "bundle".
     */
    @Override
    protected String getPublishedItemType() {
        return "bundle";
    }

    /**
     * Loads the deployment, its infrastructure, the infrastructure's light status and the
     * published item in one read transaction. After the transaction it checks read or deploy
     * permission depending on readOnly. It rejects a blank bundle id and runs the governance check
     * on that single bundle. The governance check runs for read-only callers too. The returned
     * manager's class matches the infrastructure and deployment classes.
     */
    private AbstractProjectDeploymentManager getDeploymentManager_NT_Check(@NonNull AuthCtx authCtx, String deploymentId, boolean readOnly) throws UnauthorizedException, IOException, CodedException {
        AbstractProjectDeployment deployment;
        AbstractProjectDeploymentInfra infra;
        AbstractInfraBasicInfo infraBasicInfo;
        PublishedItem publishedItem;
        try (Transaction ignored = transactionService.beginRead()) {
            deployment = getDeploymentDAO().getMandatory(deploymentId);
            infra = automationNodeInfrasDAO.getMandatory(deployment.infraId);
            // The infrastructure light status is fetched with the same authCtx, so permissions for
            // it apply here as well.
            infraBasicInfo = infrasService.getLightStatusUnsafe_Check(deployment.infraId, authCtx).infraBasicInfo;
            publishedItem = getPublishedItemsDAO().getMandatoryUnsafe(deployment.getPublishedItemId());
        }
        if (readOnly) {
            checkReadPermissions(infra, publishedItem, authCtx);
        } else {
            checkDeployPermissions(infra, publishedItem, authCtx);
        }
        if (StringUtils.isBlank(deployment.bundleId)) {
            throw ErrorContext.iae("Active bundle id is empty");
        }
        doGovernanceCheck_NT(infraBasicInfo, deployment.getPublishedItemId(), Collections.singletonList(deployment.bundleId));

        return getDeploymentManager(authCtx, infra, deployment);
    }

    /**
     * Starts an update of the deployment on its infrastructure. This needs deploy permission, not
     * just read permission.
     */
    public FutureResponse<AbstractProjectDeploymentManager.ProjectDeploymentReport> executeOneStepSync_NT_Check(@NonNull AuthCtx authCtx, String deploymentId) throws Exception {
        return getDeploymentManager_NT_Check(authCtx, deploymentId, false).startUpdateDeployment_NT();
    }

    /**
     * Heavy status for one deployment. It needs read permission on the infrastructure and
     * published project, and it rejects a blank bundle id. The infrastructure-wide listing only
     * logs a warning in that case. It then sends a one-element list with the default timeouts and
     * returns the first result.
     */
    @Override
    public AbstractProjectDeploymentHeavyStatus getHeavyStatus_Unsafe_NT_Check(AuthCtx authCtx, String deploymentId) throws UnauthorizedException, IOException {
        AbstractProjectDeployment deployment;
        PublishedItem publishedItem;
        AbstractProjectDeploymentInfra infra;
        try (Transaction ignored = transactionService.beginRead()) {
            deployment = deploymentsDAO.getMandatoryUnsafe(deploymentId);
            publishedItem = publishedProjectsDAO.getMandatoryUnsafe(deployment.getPublishedItemId());
            infra = automationNodeInfrasDAO.getMandatory(deployment.infraId);
        }
        checkReadPermissions(infra, publishedItem, authCtx);
        if (StringUtils.isBlank(deployment.bundleId)) {
            throw ErrorContext.iae("Active bundle id is empty");
        }
        return listHeavyStatus_NT(authCtx, Lists.newArrayList(deployment), infra, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout()).get(0);
    }

    /**
     * Uses the deployer's default connect and socket timeouts.
     */
    public List<? extends AbstractProjectDeploymentHeavyStatus> listHeavyStatusUnsafe_NT_Check(AuthCtx authCtx, String infraId) throws UnauthorizedException, IOException {
        return listHeavyStatusUnsafe_NT_Check(authCtx, infraId, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
    }

    /**
     * Heavy statuses of every deployment on an infrastructure. Read permission on the
     * infrastructure is required, or an UnauthorizedException is thrown. Deployments whose
     * published project the caller cannot read are skipped without an error. Deployments with a
     * blank bundle id are kept and only logged.
     */
    public List<? extends AbstractProjectDeploymentHeavyStatus> listHeavyStatusUnsafe_NT_Check(AuthCtx authCtx, String infraId, int connectTimeout, int socketTimeout) throws UnauthorizedException, IOException {
        AbstractProjectDeploymentInfra infra;
        List<AbstractProjectDeployment> allDeployments;
        List<AbstractProjectDeployment> deployments;

        try (Transaction ignored = transactionService.beginRead()) {
            infra = automationNodeInfrasDAO.getMandatory(infraId);
            if (!AbstractInfrasService.hasReadPermission(infra, authCtx)) {
                throw new UnauthorizedException("Permission denied: unable to view deployments on this infrastructure", "deployment-action-denied");
            }
            // All deployments are read at once and then filtered by infrastructure id in memory.
            allDeployments = deploymentsDAO.listUnsafe();
        }

        deployments = new ArrayList<>();
        for (AbstractProjectDeployment deployment : allDeployments) {
            if (!infra.id.equals(deployment.infraId)) {
                continue;
            }
            PublishedItem publishedProject = null;

            // Each published-project lookup opens its own short read transaction, so no
            // transaction stays open across the loop.
            try (Transaction ignored = transactionService.beginRead()) {
                publishedProject = publishedProjectsDAO.getMandatoryUnsafe(deployment.getPublishedItemId());
            }
            if (!AbstractPublishedItemsService.hasReadPermission(publishedProject, authCtx)) {
                continue;
            }

            deployments.add(deployment);
            if (StringUtils.isBlank(deployment.bundleId)) {
                getLogger().warnV("Active bundle id is empty for deployment %s", deployment.id);
            }
        }
        return listHeavyStatus_NT(authCtx, deployments, infra, connectTimeout, socketTimeout);
    }

    /**
     * One infrastructure manager, built with the given timeouts, fetches the statuses of all the
     * deployments together.
     */
    private List<? extends AbstractProjectDeploymentHeavyStatus> listHeavyStatus_NT(AuthCtx authCtx, List<AbstractProjectDeployment> allDeployments, AbstractProjectDeploymentInfra infra, int connectTimeout, int socketTimeout) {
        AbstractAutomationNodeInfraManager manager = infra.getInfraManager(authCtx, connectTimeout, socketTimeout);
        return manager.listHeavyStatus(allDeployments);
    }

    /**
     * Read-only access is enough to list scenario runs. The date strings are passed to the manager
     * unchanged.
     */
    public List<AbstractProjectDeploymentManager.ScenarioRunsByNode> getScenarioRunsWithinDateRange_NT_Check(@NonNull AuthCtx authCtx, String deploymentId, String fromDate, String toDate) throws UnauthorizedException, IOException, CodedException {
        return getDeploymentManager_NT_Check(authCtx, deploymentId, true).retrieveScenarioRunsWithinDateRange_NT(fromDate, toDate);
    }

    /**
     * A null bundleId or automationNodeId is passed to the manager as it is.
     */
    public TestingStatus getTestingStatus(AuthCtx authCtx, String deploymentId, @Nullable String bundleId, @Nullable String automationNodeId) throws IOException, UnauthorizedException, CodedException {
        return getDeploymentManager_NT_Check(authCtx, deploymentId, true).getTestingStatus(bundleId, automationNodeId);
    }

    /**
     * Running test scenarios needs deploy permission, because readOnly is false.
     */
    public TestingStatus runTestScenarios(AuthCtx authCtx, String deploymentId, @Nullable String automationNodeId) throws CodedException, UnauthorizedException, IOException {
        return getDeploymentManager_NT_Check(authCtx, deploymentId, false).runTestScenarios(automationNodeId);
    }

    /**
     * Pairs a single-node infrastructure only with a single-node deployment, and a multi-node
     * infrastructure only with a multi-node deployment. Any other combination throws an
     * IllegalArgumentException that names both classes.
     */
    @VisibleForTesting
    public static AbstractProjectDeploymentManager<? extends AbstractProjectDeploymentManager.ProjectDeploymentReport> getDeploymentManager(AuthCtx authCtx, AbstractProjectDeploymentInfra infra, AbstractProjectDeployment deployment) {
        if (infra instanceof SingleAutomationNodeInfra && deployment instanceof SingleNodeProjectDeployment) {
            return new SingleNodeProjectDeploymentManager(authCtx, (SingleNodeProjectDeployment) deployment, (SingleAutomationNodeInfra) infra);
        } else if (infra instanceof MultiAutomationNodeInfra && deployment instanceof MultiNodeProjectDeployment) {
            return new MultiNodeProjectDeploymentManager(authCtx, (MultiNodeProjectDeployment) deployment, (MultiAutomationNodeInfra) infra);
        }
        throw ErrorContext.iaef("Unsupported type combination: %s and %s", infra.getClass().getCanonicalName(), deployment.getClass().getCanonicalName());
    }

    /**
     * Passes when the report's worst check severity is at most the policy's maxSeverity. The
     * policy's errorCheckSeverityHandling decides how errored checks count toward that severity.
     * For instance, with maxSeverity 3, a worst severity of 3 passes and 4 fails.
     */
    private boolean verifyProjectStandardsPolicy(@NonNull ProjectStandardsRunReport projectStandardsRunReport, AbstractProjectDeploymentInfra.ProjectStandardsPolicy projectStandardsPolicy) {
        return projectStandardsPolicy.maxSeverity >= projectStandardsRunReport.worstCheckSeverity(projectStandardsPolicy.errorCheckSeverityHandling);
    }

    /**
     * Turns a failed check into a message whose level follows the policy. WARN gives a warning and
     * PREVENT gives an error, each also logged. Any other policy yields an empty report. The
     * message is a format string filled with bundle id, project key and infrastructure id, in that
     * order.
     */
    private InfoMessage.InfoMessages invalidProjectStandardsStatusMessage(
            AbstractProjectDeploymentInfra.@NonNull ProjectStandardsCheckPolicy checkPolicy,
            String message,
            String bundleId,
            String publishedProjectKey,
            String infraId) {
        InfoMessage.InfoMessages report = new InfoMessage.InfoMessages();
        if (AbstractProjectDeploymentInfra.ProjectStandardsCheckPolicy.WARN.equals(checkPolicy)) {
            getLogger().warnV(message, bundleId, publishedProjectKey, infraId);
            report.withWarningV(DeployerCodes.ERR_DEPLOYER_PROJECT_STANDARDS_INVALID_STATUS, message, bundleId, publishedProjectKey, infraId);
        } else if (AbstractProjectDeploymentInfra.ProjectStandardsCheckPolicy.PREVENT.equals(checkPolicy)) {
            getLogger().errorV(message, bundleId, publishedProjectKey, infraId);
            report.withErrorV(DeployerCodes.ERR_DEPLOYER_PROJECT_STANDARDS_INVALID_STATUS, message, bundleId, publishedProjectKey, infraId);
        }
        return report;
    }

    /**
     * Uses the deployment's published project key and bundle id.
     */
    public InfoMessage.@NonNull InfoMessages verifyProjectStandards(
            AbstractInfraBasicInfo.AbstractProjectDeploymentInfraBasicInfo infraBasicInfo,
            AbstractProjectDeployment deployment,
            AuthCtx authCtx,
            boolean ignoreWarnings) {
        return verifyProjectStandards(infraBasicInfo, deployment.publishedProjectKey, deployment.bundleId, authCtx, ignoreWarnings);
    }

    /**
     * Checks a bundle against the infrastructure's Project Standards policy and returns the
     * findings; nothing is thrown. PREVENT and WARN load the bundle's report. ALLOW skips the
     * check. Any other value, including null, gives a configuration error. With a report, failing
     * checks are flagged. Without one, the bundle's skip marker decides between manually skipped,
     * legacy and invalid. ignoreWarnings only softens a failure to a "skipped" warning under WARN.
     * Under PREVENT a failure always becomes an error, and under WARN without ignoreWarnings it
     * becomes a warning.
     */
    public InfoMessage.@NonNull InfoMessages verifyProjectStandards(
            AbstractInfraBasicInfo.AbstractProjectDeploymentInfraBasicInfo infraBasicInfo,
            String publishedProjectKey,
            String bundleId,
            AuthCtx authCtx,
            boolean ignoreWarnings) {

        InfoMessage.InfoMessages report = new InfoMessage.InfoMessages();

        AbstractProjectDeploymentInfra.ProjectStandardsPolicy projectStandardsPolicy = infraBasicInfo.projectStandardsPolicy;
        String infraId = infraBasicInfo.id;
        /*
            Choose which checks to perform based on the infra's configured check policy.
        */
        if (AbstractProjectDeploymentInfra.ProjectStandardsCheckPolicy.PREVENT.equals(projectStandardsPolicy.checkPolicy)
                || AbstractProjectDeploymentInfra.ProjectStandardsCheckPolicy.WARN.equals(projectStandardsPolicy.checkPolicy)) {

            boolean hasReport;
            CommonBundleUtils.BundleDetails bundleDetails;

            try {
                // Any exception while loading bundle details returns a single warning at once,
                // even under PREVENT. A bundle that cannot be read is therefore never reported as
                // an error here.
                bundleDetails = publishedProjectsService.getBundleDetails_NT(publishedProjectKey, bundleId, authCtx);
                hasReport = Objects.nonNull(bundleDetails.projectStandardsRunReport);
            } catch (Exception e) {
                String message = "Verifying Project Standards: Failed to load the Project Standards report from bundle \"%s\" for project \"%s\"";
                getLogger().warnV(e, message, bundleId, publishedProjectKey);
                report.withWarningV(DeployerCodes.ERR_DEPLOYER_PROJECT_STANDARDS_VERIFICATION_FAILED, message, bundleId, publishedProjectKey);
                return report;
            }

            getLogger().infoV(
                    "Verifying Project Standards: Checking that the report for bundle \"%s\" and project \"%s\" meets the deployment configuration policy for infrastructure \"%s\"",
                    bundleId,
                    publishedProjectKey,
                    infraId);

            /*
                check that the Project Standards report has passed the checks that
                have a severity above the allowed level of severity
            */
            if (hasReport) {
                // Passing adds nothing to the report; the result is only logged.
                if (verifyProjectStandardsPolicy(bundleDetails.projectStandardsRunReport, projectStandardsPolicy)) {
                    String message = "Project Standards passed: The bundle \"%s\" for project \"%s\" can be deployed since all Project Standard checks are below the allowed level of severity";
                    getLogger().infoV(message, bundleId, publishedProjectKey);
                } else {
                    // Failing checks can only be ignored when the caller asked to and the policy
                    // is WARN.
                    if (ignoreWarnings && AbstractProjectDeploymentInfra.ProjectStandardsCheckPolicy.WARN.equals(projectStandardsPolicy.checkPolicy)) {
                        String message = "Project Standards ignored: At least one Project Standards check has not passed, but the result has been ignored due to the deployment configuration policy for infrastructure \"%s\"";
                        getLogger().warnV(message, infraId);
                        report.withWarningV(DeployerCodes.WARN_DEPLOYER_PROJECT_STANDARDS_SKIPPED_STATUS, message, infraId);
                    } else {
                        String message = "Deployment blocked by Project Standards: The bundle \"%s\" for project \"%s\" is not deployable since at least one Project Standards check is above the allowed level of severity per the deployment configuration policy for infrastructure \"%s\"";
                        report.mergeFrom(invalidProjectStandardsStatusMessage(projectStandardsPolicy.checkPolicy, message, bundleId, publishedProjectKey, infraId));
                    }
                }
            } else {
                // Reads the bundle's export manifest. A null projectStandardsSkipped flag marks a
                // legacy bundle.
                boolean isLegacyBundle = Objects.isNull(bundleDetails.exportManifest.projectStandardsSkipped);
                // True means the report was skipped on purpose. False together with a missing
                // report falls through to the invalid-report error below.
                boolean manuallySkipped = ! isLegacyBundle && bundleDetails.exportManifest.projectStandardsSkipped;

                if (manuallySkipped) {
                    // allowSkippedReports lets a manually skipped bundle pass, and nothing is
                    // added to the report.
                    if (projectStandardsPolicy.allowSkippedReports) {
                        String message = "Project Standards passed: The bundle \"%s\" for project \"%s\" can be deployed since skipped reports are allowed per the deployment configuration policy for infrastructure \"%s\"";
                        getLogger().infoV(message, bundleId, publishedProjectKey, infraId);
                    } else {
                        if (ignoreWarnings && AbstractProjectDeploymentInfra.ProjectStandardsCheckPolicy.WARN.equals(projectStandardsPolicy.checkPolicy)) {
                            String message = "Project Standards ignored: Project Standards was manually skipped during the creation of the bundle \"%s\" for project \"%s\". The verification has also been manually skipped per the deployment configuration policy for infrastructure \"%s\"";
                            getLogger().warnV(message, bundleId, publishedProjectKey, infraId);
                            report.withWarningV(DeployerCodes.WARN_DEPLOYER_PROJECT_STANDARDS_SKIPPED_STATUS, message, bundleId, publishedProjectKey, infraBasicInfo.id);
                        } else {
                            String message = "Deployment blocked by Project Standards: Project Standards report was manually skipped during the creation of the bundle \"%s\" for project \"%s\" per the deployment configuration policy for infrastructure \"%s\"";
                            report.mergeFrom(invalidProjectStandardsStatusMessage(projectStandardsPolicy.checkPolicy, message, bundleId, publishedProjectKey, infraId));
                        }
                    }
                } else if (isLegacyBundle) {
                    // allowLegacyBundles lets a bundle without the skip flag pass, and nothing is
                    // added to the report.
                    if (projectStandardsPolicy.allowLegacyBundles) {
                        String message = "Project Standards passed: The bundle \"%s\" for project \"%s\" can be deployed since legacy bundles are allowed per the deployment configuration policy for infrastructure \"%s\"";
                        getLogger().infoV(message, bundleId, publishedProjectKey, infraId);
                    } else {
                        if (ignoreWarnings && AbstractProjectDeploymentInfra.ProjectStandardsCheckPolicy.WARN.equals(projectStandardsPolicy.checkPolicy)) {
                            String message = "Project Standards ignored: The bundle \"%s\" for project \"%s\" do not contain a Project Standards report to verify since it was created before the Project Standards feature was available. The verification has also been manually skipped per the deployment configuration policy for infrastructure \"%s\"";
                            getLogger().warnV(message, bundleId, publishedProjectKey, infraId);
                            report.withWarningV(DeployerCodes.WARN_DEPLOYER_PROJECT_STANDARDS_SKIPPED_STATUS, message, bundleId, publishedProjectKey, infraId);
                        } else {
                            String message = "Deployment blocked by Project Standards: The bundle \"%s\" for project \"%s\" does not contain a Project Standards report to verify since it was created before the Project Standards feature was available. Therefore is not deployable per the deployment configuration policy for infrastructure \"%s\"";
                            report.mergeFrom(invalidProjectStandardsStatusMessage(projectStandardsPolicy.checkPolicy, message, bundleId, publishedProjectKey, infraId));
                        }
                    }
                } else {
                    // The flag says Project Standards ran, yet the bundle has no report. This is
                    // always an error, whatever the policy and ignoreWarnings.
                    String message = "Invalid Project Standards report: missing report in bundle while Project Standards was run.";
                    getLogger().errorV(message);
                    report.withErrorV(DeployerCodes.ERR_DEPLOYER_PROJECT_STANDARDS_INVALID_CONFIG, message);
                }
            }
        } else if (AbstractProjectDeploymentInfra.ProjectStandardsCheckPolicy.ALLOW.equals(projectStandardsPolicy.checkPolicy)) {
            String message = "Skipping Project Standards: Deploy bundles without verifying Project Standards per the deployment configuration policy for infrastructure \"%s\"";
            getLogger().infoV(message, infraId);
        } else {
            String message = "Invalid Project Standards policy \"%s\" for infrastructure \"%s\"";
            getLogger().errorV(message, projectStandardsPolicy.checkPolicy, infraId);
            report.withErrorV(DeployerCodes.ERR_DEPLOYER_PROJECT_STANDARDS_INVALID_CONFIG, message, projectStandardsPolicy.checkPolicy, infraId);
        }
        return report;
    }

    /**
     * Lists the GenAI saved models the deployment's automation nodes report, with their health and
     * their metrics over the last 24 hours. Settings and the infrastructure are read in a checked
     * read transaction. The nodes are queried after it closes. Items that belong to another
     * project are linked to that project's deployment on the same infrastructure, when one is
     * visible. The result is sorted.
     */
    public @NonNull List<GenAIDeployedItemNodeDetails> getGenAIDeployedItems_NT_Check(@NonNull AuthCtx authCtx, String deploymentId) throws Exception {
        AbstractProjectDeployment deployment;
        AbstractProjectDeploymentInfra infra;
        try (Transaction t = transactionService.beginRead()) {
            deployment = getSettingsMandatoryUnsafe_Check(deploymentId, authCtx);
            infra = infrasService.getSettingsMandatoryUnsafe(deployment.infraId);
        }

        AbstractAutomationNodeInfraManager infraManager = infra.getInfraManager(authCtx, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
        long toTimestampMs = System.currentTimeMillis();
        // For example, at now = 1,000,000,000 ms the window starts at 1,000,000,000 − 86,400,000 =
        // 913,600,000 ms.
        long fromTimestampMs = toTimestampMs - TimeUnit.SECONDS.toMillis(GENAI_ACTIVITY_WINDOW_SECONDS);
        Map<NodeConnection, List<GenAISavedModelDiagnosticsAndActivityList.Item>> diagnosticsAndActivityItemsByNode =
                infraManager.listGenAISavedModelsDiagnosticsAndActivity(deployment, fromTimestampMs, toTimestampMs);

        // An item is foreign when its saved model's project key differs from the deployment's
        // target project key. Items without a saved model are ignored here.
        boolean hasAtLeastOneForeignGenAIDeployedItem =
                diagnosticsAndActivityItemsByNode.values().stream()
                        .flatMap(Collection::stream)
                        .anyMatch(item -> item.savedModel != null && !deployment.getTargetProjectKey().equals(item.savedModel.projectKey));


        Map<String, String> deploymentIdsByTargetProjectKey;
        // The extra deployment listing, with its own read transaction, is done only when some item
        // is foreign.
        if (hasAtLeastOneForeignGenAIDeployedItem) {
            try (Transaction t = transactionService.beginRead()) {
                deploymentIdsByTargetProjectKey = getDeploymentIdsByTargetProjectKey_T(authCtx, deployment.infraId);
            }
        } else {
            // With no foreign items the map stays empty, so any lookup returns null.
            deploymentIdsByTargetProjectKey = Map.of();
        }

        return mapToGenAIDeployedItemNodeDetails(
                diagnosticsAndActivityItemsByNode,
                deployment.getTargetProjectKey(),
                deploymentIdsByTargetProjectKey,
                fromTimestampMs,
                toTimestampMs
        );
    }

    /**
     * Maps target project key to deployment id for deployments on the given infrastructure.
     * putIfAbsent keeps the first deployment listed for each key. The listing is
     * permission-checked for authCtx, so a deployment the caller cannot see yields no entry.
     */
    private Map<String, String> getDeploymentIdsByTargetProjectKey_T(AuthCtx authCtx, String infraId) throws IOException {
        Map<String, String> deploymentIdsByTargetProjectKey = new HashMap<>();
        for (AbstractProjectDeployment deployment : listDeploymentsUnsafe_Check(authCtx)) {
            if (infraId.equals(deployment.infraId)) {
                deploymentIdsByTargetProjectKey.putIfAbsent(deployment.getTargetProjectKey(), deployment.id);
            }
        }
        return deploymentIdsByTargetProjectKey;
    }

    /**
     * Flattens the per-node items into one list and drops items that cannot be mapped. It sorts by
     * project key, item id, node id and then name, with null values sorted as "". Stream.toList
     * returns an unmodifiable list.
     */
    private static List<GenAIDeployedItemNodeDetails> mapToGenAIDeployedItemNodeDetails(
            Map<NodeConnection, List<GenAISavedModelDiagnosticsAndActivityList.Item>> diagnosticsAndActivityItemsByNode,
            String targetProjectKey,
            Map<String, String> deploymentIdsByTargetProjectKey,
            long fromTimestampMs,
            long toTimestampMs) {
        return diagnosticsAndActivityItemsByNode.entrySet().stream()
                .flatMap(entry -> entry.getValue().stream()
                        .map(summaryItem -> mapToGenAIDeployedItemNodeDetails(
                                summaryItem,
                                entry.getKey(),
                                targetProjectKey,
                                deploymentIdsByTargetProjectKey,
                                fromTimestampMs,
                                toTimestampMs)))
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing((GenAIDeployedItemNodeDetails nodeDetails) -> Objects.requireNonNullElse(nodeDetails.item.projectKey, ""))
                        .thenComparing(nodeDetails -> Objects.requireNonNullElse(nodeDetails.item.id, ""))
                        .thenComparing(nodeDetails -> Objects.requireNonNullElse(nodeDetails.nodeId, ""))
                        .thenComparing(nodeDetails -> Objects.requireNonNullElse(nodeDetails.item.name, "")))
                .toList();
    }

    /**
     * Returns null when the saved model cannot be mapped. A shared item gets only identity fields,
     * with no health or metrics. A local item without diagnostics is reported as unhealthy.
     * Otherwise the node's diagnostics and metrics are copied.
     */
    private static @Nullable GenAIDeployedItemNodeDetails mapToGenAIDeployedItemNodeDetails(
            GenAISavedModelDiagnosticsAndActivityList.Item summaryItem,
            NodeConnection nodeConnection,
            String targetProjectKey,
            Map<String, String> deploymentIdsByTargetProjectKey,
            long fromTimestampMs,
            long toTimestampMs) {

        GenAIDeployedItem deployedItem = mapToGenAIDeployedItem(
                summaryItem.savedModel,
                targetProjectKey,
                deploymentIdsByTargetProjectKey);
        if (deployedItem == null) {
            return null;
        }

        if (deployedItem.isShared) {
            return buildSharedItemNodeDetails(nodeConnection, deployedItem);
        }
        if (summaryItem.diagnosticsAndActivity == null) {
            return buildUnavailableHealthItemNodeDetails(nodeConnection, deployedItem);
        }
        return buildLocalItemNodeDetails(
                nodeConnection,
                deployedItem,
                summaryItem.diagnosticsAndActivity,
                fromTimestampMs,
                toTimestampMs);
    }

    /**
     * Returns null for a missing saved model, a blank id or a missing type. An item is shared when
     * its project key differs from the target project key. A null project key against a non-null
     * target therefore counts as shared.
     */
    private static @Nullable GenAIDeployedItem mapToGenAIDeployedItem(
            GenAISavedModelDiagnosticsAndActivityList.@Nullable GenAISavedModelInfo savedModel,
            String targetProjectKey,
            Map<String, String> deploymentIdsByTargetProjectKey) {
        if (savedModel == null || StringUtils.isBlank(savedModel.id) || savedModel.type == null) {
            return null;
        }

        // The switch expression lists every saved-model type it maps and has no default branch.
        GenAIDeployedItem.GenAIDeployedItemType itemType = switch (savedModel.type) {
            case RETRIEVAL_AUGMENTED_LLM -> GenAIDeployedItem.GenAIDeployedItemType.RA_MODEL;
            case AGENT -> GenAIDeployedItem.GenAIDeployedItemType.AGENT;
        };

        GenAIDeployedItem deployedItem = new GenAIDeployedItem();
        deployedItem.type = itemType;
        deployedItem.id = savedModel.id;
        // A blank name falls back to the item id, so the name is never blank.
        deployedItem.name = StringUtils.defaultIfBlank(savedModel.name, savedModel.id);
        deployedItem.projectKey = savedModel.projectKey;
        deployedItem.isShared = !Objects.equals(deployedItem.projectKey, targetProjectKey);
        if (deployedItem.isShared) {
            // Stays null when no visible deployment on the infrastructure targets the owning
            // project, or when the map is empty.
            deployedItem.sharedFromDeploymentId = deploymentIdsByTargetProjectKey.get(deployedItem.projectKey);
        }
        return deployedItem;
    }

    /**
     * With no max severity there are no messages, which counts as HEALTHY. INFO and SUCCESS are
     * also HEALTHY, WARNING is WARNING, and ERROR is UNHEALTHY.
     */
    private static GenAIDeployedItemNodeDetails.Health mapHealthSeverityToStatus(InfoMessage.@Nullable Severity severity) {
        if (severity == null) {
            return GenAIDeployedItemNodeDetails.Health.HEALTHY;
        }
        return switch (severity) {
            case ERROR -> GenAIDeployedItemNodeDetails.Health.UNHEALTHY;
            case WARNING -> GenAIDeployedItemNodeDetails.Health.WARNING;
            case INFO, SUCCESS -> GenAIDeployedItemNodeDetails.Health.HEALTHY;
        };
    }

    /**
     * Copies the node's diagnostics as health messages and derives health from their max severity.
     * The diagnostics are dereferenced, so they must be present whenever diagnosticsAndActivity
     * is. Metrics are added only if the node returned them; otherwise the metrics field stays
     * unset.
     */
    private static GenAIDeployedItemNodeDetails buildLocalItemNodeDetails(
            NodeConnection nodeConnection,
            GenAIDeployedItem deployedItem,
            GenAISavedModelDiagnosticsAndActivity diagnosticsAndActivity,
            long fromTimestampMs,
            long toTimestampMs) {

        GenAIDeployedItemNodeDetails nodeDetails = new GenAIDeployedItemNodeDetails();
        nodeDetails.item = deployedItem;
        nodeDetails.nodeId = nodeConnection.automationNodeId;
        nodeDetails.automationNodeUrl = nodeConnection.externalUrl;
        nodeDetails.healthMessages = diagnosticsAndActivity.diagnostics;
        nodeDetails.health = mapHealthSeverityToStatus(diagnosticsAndActivity.diagnostics.maxSeverity);

        AgentOperationalMetricsDataPoint metrics = diagnosticsAndActivity.metrics;
        if (metrics == null) {
            return nodeDetails;
        }
        nodeDetails.metrics = new GenAIDeployedItemNodeDetails.Metrics();
        // The window length comes from the actual range. 86,400,000 ms gives 86,400 seconds.
        // toIntExact throws if the number of seconds does not fit in an int.
        nodeDetails.metrics.windowSeconds = Math.toIntExact(TimeUnit.MILLISECONDS.toSeconds(toTimestampMs - fromTimestampMs));
        nodeDetails.metrics.callsTotal = metrics.callsTotal;
        nodeDetails.metrics.successesTotal = metrics.successesTotal;
        nodeDetails.metrics.promptTokensTotal = metrics.promptTokensTotal;
        nodeDetails.metrics.cacheReadInputTokensTotal = metrics.cacheReadInputTokensTotal;
        nodeDetails.metrics.cacheWriteInputTokensTotal = metrics.cacheWriteInputTokensTotal;
        nodeDetails.metrics.completionTokensTotal = metrics.completionTokensTotal;
        nodeDetails.metrics.reasoningTokensTotal = metrics.reasoningTokensTotal;
        nodeDetails.metrics.totalTokensTotal = metrics.totalTokensTotal;
        nodeDetails.metrics.avgLatencyMs = metrics.avgLatencyMs;
        nodeDetails.metrics.p95LatencyMs = metrics.p95LatencyMs;
        return nodeDetails;
    }

    /**
     * Used when a node returned the item but no diagnostics. It reports a single error message and
     * marks the item UNHEALTHY.
     */
    private static GenAIDeployedItemNodeDetails buildUnavailableHealthItemNodeDetails(
            NodeConnection nodeConnection,
            GenAIDeployedItem deployedItem) {
        InfoMessage.InfoMessages healthMessages = new InfoMessage.InfoMessages()
                .withError(
                        DeployerCodes.ERR_PROJECT_DEPLOYER_AUTOMATION_NODE_ERROR,
                        "No health information was returned for this GenAI artifact.");

        GenAIDeployedItemNodeDetails nodeDetails = new GenAIDeployedItemNodeDetails();
        nodeDetails.item = deployedItem;
        nodeDetails.nodeId = nodeConnection.automationNodeId;
        nodeDetails.automationNodeUrl = nodeConnection.externalUrl;
        nodeDetails.healthMessages = healthMessages;
        nodeDetails.health = GenAIDeployedItemNodeDetails.Health.UNHEALTHY;
        return nodeDetails;
    }

    /**
     * Health, health messages and metrics stay unset for shared items. The item is only tied to
     * the node and its external URL.
     */
    private static GenAIDeployedItemNodeDetails buildSharedItemNodeDetails(
            NodeConnection nodeConnection,
            GenAIDeployedItem deployedItem) {
        GenAIDeployedItemNodeDetails nodeDetails = new GenAIDeployedItemNodeDetails();
        nodeDetails.item = deployedItem;
        nodeDetails.nodeId = nodeConnection.automationNodeId;
        nodeDetails.automationNodeUrl = nodeConnection.externalUrl;
        return nodeDetails;
    }

    /**
     * Fetches operational metrics for one item of the deployment. It uses the same checked read of
     * settings and infrastructure as the GenAI item listing. The period and aggregation are passed
     * to the infrastructure manager unchanged, and the call runs after the read transaction
     * closes.
     */
    public GenAIDeployedItemMetrics getGenAIDeployedItemMetrics_NT_Check(@NonNull AuthCtx authCtx,
                                                                         String deploymentId,
                                                                         String itemId,
                                                                         Period period,
                                                                         AgentOperationalMetricsAggregation metricsAggregation) throws Exception {
        AbstractProjectDeployment deployment;
        AbstractProjectDeploymentInfra infra;
        try (Transaction t = transactionService.beginRead()) {
            deployment = getSettingsMandatoryUnsafe_Check(deploymentId, authCtx);
            infra = infrasService.getSettingsMandatoryUnsafe(deployment.infraId);
        }

        AbstractAutomationNodeInfraManager infraManager = infra.getInfraManager(authCtx, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout());
        return infraManager.getOperationalMetrics(deployment, itemId, period, metricsAggregation);
    }

    /**
     * All log lines of this service go to the "dku.project-deployments.service" logger.
     */
    @Override
    protected DKULogger getLogger() {
        return DKULogger.getLogger("dku.project-deployments.service");
    }
}
