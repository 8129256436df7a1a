/*
 * Base of detailed deployment status objects, with one subclass per infrastructure kind picked by
 * the PolyJSON type string. It accumulates health messages and a single overall health value that
 * starts at UNKNOWN. Every path that changes health goes through setHealthWithSeverity, which
 * replaces the current value only when isSevererThan reports the new one as severer.
 */
package com.daltetra.dip.deployer.common.datamodel.actual;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.K8SDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.StaticDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml.AzureMLDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.databricks.DatabricksDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.SageMakerDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.snowpark.SnowparkDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.vertexai.VertexAIDeploymentHeavyStatus;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.MultiNodeProjectDeploymentHeavyStatus;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.SingleNodeProjectDeploymentHeavyStatus;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import org.jspecify.annotations.NonNull;

@PolyJSON({
    @Mapping(type = "STATIC", value = StaticDeploymentHeavyStatus.class),
    @Mapping(type = "K8S", value = K8SDeploymentHeavyStatus.class),
    @Mapping(type = "AZURE_ML", value = AzureMLDeploymentHeavyStatus.class),
    @Mapping(type = "DATABRICKS", value = DatabricksDeploymentHeavyStatus.class),
    @Mapping(type = "SAGEMAKER", value = SageMakerDeploymentHeavyStatus.class),
    @Mapping(type = "SNOWPARK", value = SnowparkDeploymentHeavyStatus.class),
    @Mapping(type = "VERTEX_AI", value = VertexAIDeploymentHeavyStatus.class),
    @Mapping(type = "AUTOMATION_NODE", value = SingleNodeProjectDeploymentHeavyStatus.class),
    @Mapping(type = "MULTI_AUTOMATION_NODE", value = MultiNodeProjectDeploymentHeavyStatus.class)
})
public abstract class AbstractDeploymentHeavyStatus {
    // Leaves deploymentId and infraId null; only subclasses can call it.
    protected AbstractDeploymentHeavyStatus() { }

    public String deploymentId;
    public String infraId;
    public InfoMessage.InfoMessages healthMessages = new InfoMessage.InfoMessages();

    // Private so that the severity-checked setters are the only way to change it.
    private DeploymentHealth health = DeploymentHealth.UNKNOWN;

    protected AbstractDeploymentHeavyStatus(String deploymentId, String infraId) {
        this.deploymentId = deploymentId;
        this.infraId = infraId;
    }

    public DeploymentHealth getHealth() {
        return health;
    }

    public void setHealthWithSeverity(@NonNull DeploymentHealth health) {
        // A value that is not reported severer, including the same value, is ignored without
        // error.
        if (health.isSevererThan(this.health)) {
            this.health = health;
        }
    }

    public void setMessageAndHealthWithSeverity(@NonNull InfoMessage infoMessage, @NonNull DeploymentHealth health) {
        // The message is always added, even when the health passed in does not change the stored
        // health.
        healthMessages.addMessage(infoMessage);
        setHealthWithSeverity(health);
    }

    public void mergeMessagesAndHealthWithSeverity(InfoMessage.@NonNull InfoMessages messages, @NonNull DeploymentHealth health) {
        // Merges the whole message set first, then applies the health with the same severity rule.
        healthMessages.mergeFrom(messages);
        setHealthWithSeverity(health);
    }
}
