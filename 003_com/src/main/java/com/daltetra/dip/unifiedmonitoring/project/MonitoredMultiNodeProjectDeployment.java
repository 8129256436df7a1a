/*
 * Models a project deployment spread over several automation nodes, with health, messages and
 * project results kept per node in maps keyed by node id. computeUMStatuses folds these into the
 * single inherited status fields. It takes the worst status across all nodes for data quality,
 * project model and execution. The same worst-of rule combines the five dimensions into
 * umGlobalStatus.
 */
package com.daltetra.dip.unifiedmonitoring.project;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.unifiedmonitoring.UnifiedMonitoringStatus;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Similar to MonitoredProjectDeployment, but supports multiple automation nodes
 * (most of the fields are maps, indexed by node id)
 *
 */
@UIModel
public class MonitoredMultiNodeProjectDeployment extends AbstractMonitoredProjectDeployment {
    /**
     * Feeds umDeploymentStatusPerNode only; the overall deployment status is computed from the
     * inherited deploymentHealth field instead.
     */
    public Map<String, DeploymentHealth> deploymentHealthPerNode = new HashMap<>();
    public Map<String, InfoMessage.InfoMessages> deploymentHealthMessagesPerNode = new HashMap<>();
    public Map<String, UnifiedMonitoringStatus> umDeploymentStatusPerNode = new HashMap<>();

    /**
     * The node-keyed maps from here down are combined across nodes in computeUMStatuses, so which
     * node a value came from is lost in the result.
     */
    public Map<String, ProjectModelStatus> projectModelStatuses = new HashMap<>();
    public Map<String, InfoMessage.InfoMessages> projectModelStatusMessages = new HashMap<>();
    public Map<String, ProjectScenarioRunsDTO> projectLastScenarioRuns = new HashMap<>();
    public Map<String, InfoMessage.InfoMessages> projectLastScenarioRunsMessages = new HashMap<>();
    public Map<String, ProjectDataQualityDTO> dataQualityStatuses = new HashMap<>();
    public Map<String, InfoMessage.InfoMessages> dataQualityStatusMessages = new HashMap<>();
    public Map<String, ProjectExecutionStatus> projectExecutionStatuses = new HashMap<>();

    /**
     * Leaves every map empty; the JSON parser or the caller fills them.
     */
    public MonitoredMultiNodeProjectDeployment() {
    }

    /**
     * Pre-fills only the four message maps and the scenario-run map with empty entries for each
     * node. The health, model, data-quality and execution maps stay empty until filled elsewhere.
     * A node id listed twice simply gets its entries replaced.
     */
    public MonitoredMultiNodeProjectDeployment(List<String> automationNodeIds) {
        for (String automationNodeId : automationNodeIds) {
            deploymentHealthMessagesPerNode.put(automationNodeId, new InfoMessage.InfoMessages());
            projectModelStatusMessages.put(automationNodeId, new InfoMessage.InfoMessages());
            projectLastScenarioRuns.put(automationNodeId, new ProjectScenarioRunsDTO());
            projectLastScenarioRunsMessages.put(automationNodeId, new InfoMessage.InfoMessages());
            dataQualityStatusMessages.put(automationNodeId, new InfoMessage.InfoMessages());
        }
    }

    /**
     * Sets only the identity fields, so every map starts empty.
     */
    public MonitoredMultiNodeProjectDeployment(String deploymentId, String displayedName) {
        this.deploymentId = deploymentId;
        this.displayedName = displayedName;
    }

    @Override
    public void computeUMStatuses() {
        // Uses the inherited single deploymentHealth, not the per-node map.
        this.umDeploymentStatus = UnifiedMonitoringStatus.map(deploymentHealth);
        // Only nodes present in deploymentHealthPerNode get a per-node status. Entries already in
        // umDeploymentStatusPerNode for other nodes are kept as they are.
        deploymentHealthPerNode.keySet().forEach(node -> umDeploymentStatusPerNode.put(node, UnifiedMonitoringStatus.map(deploymentHealthPerNode.get(node))));

        // Governance is handled as in the single-node class: the status from governanceStatus is
        // worsened by the messages' highest severity when there is at least one message.
        this.umGovernanceStatus = UnifiedMonitoringStatus.map(governanceStatus);
        if (governanceStatusMessages.anyMessage && governanceStatusMessages.maxSeverity != null) {
            this.umGovernanceStatus = UnifiedMonitoringStatus.worstStatus(this.umGovernanceStatus,
                    UnifiedMonitoringStatus.map(governanceStatusMessages.maxSeverity)
            );
        }
        // The governance check policy can only change a WARNING or ERROR status, and only when a
        // policy is set.
        if ((this.umGovernanceStatus == UnifiedMonitoringStatus.WARNING || this.umGovernanceStatus == UnifiedMonitoringStatus.ERROR) && this.governCheckPolicy != null) {
            this.umGovernanceStatus = UnifiedMonitoringStatus.followGovernCheckPolicy(this.umGovernanceStatus, this.governCheckPolicy);
        }

        // Collecting into a set removes repeated statuses, which cannot change a worst-of result.
        // For example, nodes mapping to OK, WARNING and OK reduce to the set {OK, WARNING} before
        // the worst is taken.
        UnifiedMonitoringStatus projectDataStatus = UnifiedMonitoringStatus.worstStatus(dataQualityStatuses.values()
                .stream().map(UnifiedMonitoringStatus::map).collect(Collectors.toSet())
        );
        // Nodes with no messages or no max severity are filtered out, so they add nothing to the
        // data-quality result.
        UnifiedMonitoringStatus projectDataStatusFromMessages = UnifiedMonitoringStatus.worstStatus(dataQualityStatusMessages.values()
                        .stream()
                        .filter(infoMessages -> infoMessages.anyMessage && infoMessages.maxSeverity != null)
                        .map(infoMessages -> UnifiedMonitoringStatus.map(infoMessages.maxSeverity))
                        .collect(Collectors.toSet())
        );
        // Data quality is the worst of the value-based and message-based results across all nodes.
        this.umDataQualityStatus = UnifiedMonitoringStatus.worstStatus(
                projectDataStatus, projectDataStatusFromMessages
        );


        // Same two-step reduction as data quality, applied to the per-node model statuses and
        // their messages.
        UnifiedMonitoringStatus projectModelStatus = UnifiedMonitoringStatus.worstStatus(projectModelStatuses.values()
                .stream().map(UnifiedMonitoringStatus::map).collect(Collectors.toSet())
        );
        UnifiedMonitoringStatus projectModelStatusFromMessages = UnifiedMonitoringStatus.worstStatus(projectModelStatusMessages.values()
                .stream()
                .filter(infoMessages -> infoMessages.anyMessage && infoMessages.maxSeverity != null)
                .map(infoMessages -> UnifiedMonitoringStatus.map(infoMessages.maxSeverity))
                .collect(Collectors.toSet())
        );
        this.umProjectModelStatus = UnifiedMonitoringStatus.worstStatus(
                projectModelStatus, projectModelStatusFromMessages
        );

        // Execution status has no message part; only the per-node execution statuses are combined.
        this.umProjectExecutionStatus = UnifiedMonitoringStatus.worstStatus(projectExecutionStatuses.values()
                .stream().map(UnifiedMonitoringStatus::map).collect(Collectors.toSet())
        );
        // The global status is the worst of the five dimensions. Assign them all above before this
        // line, or it reads stale values.
        this.umGlobalStatus = UnifiedMonitoringStatus.worstStatus(umDeploymentStatus, umProjectModelStatus, umProjectExecutionStatus, umDataQualityStatus, umGovernanceStatus);
    }
}
