/*
 * Managed API endpoint entry for unified monitoring, built either from its ids and design node or
 * by parsing a saved JSON file. computeUMStatuses reads the inherited deployment, governance and
 * model fields and derives one unified status for each. It then folds all three into
 * umGlobalStatus, so those inputs and connectionType must be set before it runs.
 */
package com.daltetra.dip.unifiedmonitoring.apiendpoint;

import com.daltetra.dip.unifiedmonitoring.UnifiedMonitoringStatus;
import com.daltetra.dip.unifiedmonitoring.settings.SourceNodeWithLocalInfo;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.File;
import java.io.IOException;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@UIModel
public class MonitoredManagedApiEndpoint extends AbstractMonitoredApiEndpoint {

    public static final String ENDPOINT_TYPE = "MANAGED_API_ENDPOINT";

    public SourceNodeWithLocalInfo designNodeInfo;
    public String projectKey;
    public @Nullable String projectName;
    public String endpointId;
    public boolean disabledInfra;
    public String apiServiceName;

    public enum ConnectionType {
        NONE,  GLOBAL, PER_USER_WITH_CREDENTIALS, PER_USER_WITHOUT_CREDENTIALS, PER_USER_WITHOUT_USER, PER_USER_BAD_USER
    }
    public @NonNull ConnectionType connectionType = ConnectionType.NONE;

    public MonitoredManagedApiEndpoint(String endpointId, String deploymentId, SourceNodeWithLocalInfo designNodeInfo, String apiServiceName, String projectKey, @Nullable String projectName) {
        // endpointName gets the endpoint id here, while the file reader sets it from the file name
        // instead.
        this.endpointName = endpointId;
        this.endpointId = endpointId;
        this.deploymentId = deploymentId;
        this.designNodeInfo = designNodeInfo;
        this.apiServiceName = apiServiceName;
        this.projectKey = projectKey;
        this.projectName = projectName;
        // For example, a null project name with key P1, service S and endpoint E gives the label
        // P1 > S > E.
        this.displayedName =  (projectName != null? projectName : projectKey) + " > " + apiServiceName + " > " + endpointName;
    }
    public MonitoredManagedApiEndpoint() {}

    /**
     * deploymentId comes from the caller rather than from the file, and endpointName from the file
     * name with the trailing json extension dropped, so ep1.json yields ep1.
     */
    public static MonitoredManagedApiEndpoint readMonitoredManagedApiEndpoint(File endpointFile, String deploymentId) throws IOException {
        MonitoredManagedApiEndpoint ret = JSON.parseFile(endpointFile, MonitoredManagedApiEndpoint.class);
        ret.deploymentId = deploymentId;
        ret.endpointName = endpointFile.getName().replaceAll(".json$", "");
        return ret;
    }

    @Override
    public void computeUMStatuses() {

        this.umDeploymentStatus = UnifiedMonitoringStatus.map(deploymentHealth);
        // Per-user connections that lack credentials or a user raise the deployment status: an
        // ERROR stays ERROR, and any other mapped value, OK included, is replaced by WARNING.
        if (connectionType.equals(ConnectionType.PER_USER_WITHOUT_CREDENTIALS) || connectionType.equals(ConnectionType.PER_USER_WITHOUT_USER)) {
            this.umDeploymentStatus = umDeploymentStatus.equals(UnifiedMonitoringStatus.ERROR) ? UnifiedMonitoringStatus.ERROR : UnifiedMonitoringStatus.WARNING;
        }

        this.umGovernanceStatus = UnifiedMonitoringStatus.map(governanceStatus);
        // Message severity only counts when messages exist and a maximum severity is known, and
        // the worse of the two statuses is kept.
        if (governanceStatusMessages.anyMessage && governanceStatusMessages.maxSeverity != null) {
            this.umGovernanceStatus = UnifiedMonitoringStatus.worstStatus(umGovernanceStatus, UnifiedMonitoringStatus.map(governanceStatusMessages.maxSeverity));
        }
        // The govern check policy is consulted only for warning or error results, and only when a
        // policy is set.
        if ((umGovernanceStatus == UnifiedMonitoringStatus.WARNING || umGovernanceStatus == UnifiedMonitoringStatus.ERROR) && governCheckPolicy != null) {
            umGovernanceStatus = UnifiedMonitoringStatus.followGovernCheckPolicy(umGovernanceStatus, governCheckPolicy);
        }

        this.umModelStatus = UnifiedMonitoringStatus.map(modelStatus);
        if (modelStatusMessages.anyMessage && modelStatusMessages.maxSeverity != null) {
            this.umModelStatus = UnifiedMonitoringStatus.worstStatus(umModelStatus, UnifiedMonitoringStatus.map(modelStatusMessages.maxSeverity));
        }
        // The global status combines the deployment, governance and model results through
        // worstStatus.
        this.umGlobalStatus = UnifiedMonitoringStatus.worstStatus(umDeploymentStatus, umGovernanceStatus, umModelStatus);
    }
}
