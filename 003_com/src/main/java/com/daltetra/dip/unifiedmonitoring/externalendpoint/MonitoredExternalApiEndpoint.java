/*
 * External API endpoint entry for unified monitoring, created from a discovered endpoint and its
 * scope or parsed from a saved JSON file. Identity rests only on the external identifier and the
 * scope, so two entries with different health or model data still compare equal.
 * resetMonitoringAttributes clears the proxied saved-model data and the model status.
 * computeUMStatuses derives deployment and model statuses, with no governance part, and combines
 * them into umGlobalStatus.
 */
package com.daltetra.dip.unifiedmonitoring.externalendpoint;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.savedmodels.externalmodelidentifier.ExternalEndpointIdentifier;
import com.daltetra.dip.unifiedmonitoring.UnifiedMonitoringStatus;
import com.daltetra.dip.unifiedmonitoring.apiendpoint.AbstractMonitoredApiEndpoint;
import com.daltetra.dip.unifiedmonitoring.settings.SourceNodeWithLocalInfo;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class MonitoredExternalApiEndpoint extends AbstractMonitoredApiEndpoint {

    public static final String ENDPOINT_TYPE = "EXTERNAL_API_ENDPOINT";

    public @Nullable String resourceLink;
    /**
     * Saved model versions that proxy this endpoint; the count is kept in its own field and is
     * reset together with the list.
     */
    public @NonNull List<SavedModelVersionOfProxyModel> proxifiedSavedModelVersions = new ArrayList<>();
    public int nbProxifiedSavedModelVersions;
    public @NonNull ExternalEndpointIdentifier externalEndpointIdentifier;
    public @NonNull UnifiedMonitoringExternalEndpointsScope externalEndpointsScope;

    public boolean isNotFound;

    public MonitoredExternalApiEndpoint(String endpointName, String resourceLink, DeploymentHealth deploymentHealth, InfoMessage.InfoMessages deploymentHealthMessages, ExternalEndpointIdentifier externalEndpointIdentifier, UnifiedMonitoringExternalEndpointsScope externalEndpointsScope) {
        this.deploymentId = endpointName; // for external api endpoints, the endpointName is also the deploymentId
        this.endpointName = endpointName;
        this.displayedName = endpointName;
        this.resourceLink = resourceLink;
        this.deploymentHealth = deploymentHealth;
        this.deploymentHealthMessages = deploymentHealthMessages;
        this.externalEndpointIdentifier = externalEndpointIdentifier;
        // stage is copied from the scope, so the scope must be non-null here.
        this.stage = externalEndpointsScope.stage;
        this.externalEndpointsScope = externalEndpointsScope;
    }
    public MonitoredExternalApiEndpoint() {}

    public static MonitoredExternalApiEndpoint readMonitoredExternalApiEndpoint(File monitoredEndpointFile) throws IOException {
        // Only endpointName is restored from the file name, with the trailing json extension
        // dropped; deploymentId stays as parsed from the file.
        String endpointName = monitoredEndpointFile.getName().replaceAll(".json$", "");
        MonitoredExternalApiEndpoint ret = JSON.parseFile(monitoredEndpointFile, MonitoredExternalApiEndpoint.class);
        ret.endpointName = endpointName;
        return ret;
    }

    /**
     * Sets the count to zero, installs a new empty list rather than clearing the old one, and
     * nulls modelStatus, which lets the message severity drive umModelStatus in computeUMStatuses;
     * modelStatusMessages are left as they are.
     */
    public void resetMonitoringAttributes() {
        this.nbProxifiedSavedModelVersions = 0;
        this.proxifiedSavedModelVersions = new ArrayList<>();
        this.modelStatus = null;
    }

    public static class SavedModelVersionOfProxyModel {
        public @NonNull FullModelId smvId;
        public @NonNull SourceNodeWithLocalInfo designNodeInfo;
        public SavedModelVersionOfProxyModel(@NonNull FullModelId smvId, @NonNull SourceNodeWithLocalInfo designNodeInfo) {
            this.smvId = smvId;
            this.designNodeInfo = designNodeInfo;
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SavedModelVersionOfProxyModel that = (SavedModelVersionOfProxyModel) o;
            return Objects.equals(smvId, that.smvId) && Objects.equals(designNodeInfo, that.designNodeInfo);
        }
        @Override
        public int hashCode() {
            return Objects.hash(smvId, designNodeInfo);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MonitoredExternalApiEndpoint that = (MonitoredExternalApiEndpoint) o;
        return Objects.equals(externalEndpointIdentifier, that.externalEndpointIdentifier) && Objects.equals(externalEndpointsScope, that.externalEndpointsScope);
    }

    @Override
    public int hashCode() {
        return Objects.hash(externalEndpointIdentifier, externalEndpointsScope);
    }

    @Override
    public void computeUMStatuses() {

        this.umDeploymentStatus = UnifiedMonitoringStatus.map(deploymentHealth);

        // A set modelStatus is used as it is and its messages are ignored; with a null modelStatus
        // and messages whose max severity is warning, the result is the worse of the null mapping
        // and the warning mapping.
        this.umModelStatus = UnifiedMonitoringStatus.map(modelStatus);
        if (modelStatus == null && modelStatusMessages.anyMessage && modelStatusMessages.maxSeverity != null) { // Without a model status, the messages' severity raises the model status
            this.umModelStatus = UnifiedMonitoringStatus.worstStatus(this.umModelStatus, UnifiedMonitoringStatus.map(modelStatusMessages.maxSeverity));
        }
        // Unlike managed endpoints, the global status takes only the deployment and model statuses
        // into account.
        this.umGlobalStatus = UnifiedMonitoringStatus.worstStatus(umDeploymentStatus, umModelStatus);

    }
}
