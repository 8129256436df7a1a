/*
 * Holds the settings of one API deployment to Vertex AI, on top of the fully managed deployment
 * base. The custom endpoint id and the machine config are stored here, but their getters return
 * them only when the given infra permits overriding them. When this deployment is made from an
 * existing one, the override mask and machine config are carried over. Its custom endpoint id is
 * rebuilt through a StringTransmogrifier seeded with the other deployments' ids. The verifyFields
 * method checks the types, keeps the custom endpoint id fixed once deployed, and validates its
 * format.
 */
package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.externalinfras.vertexai.VertexAIInputValidator;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIMachineConfig;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.StringTransmogrifier;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class VertexAIAPIDeployment extends AbstractFullyManagedAPIDeployment {

    /**
     * Extends the Docker override mask with one extra flag for size and scaling.
     */
    public static class VertexAIAPIDeploymentOverrideMask extends AbstractAPIServiceDockerDeployment.APIServiceDockerDeploymentOverrideMask {
        boolean sizeAndScaling; // cached values in machineConfig are meaningful only if this is true
    }
    
    @Nonnull
    public VertexAIAPIDeploymentOverrideMask overrideSettings = new VertexAIAPIDeploymentOverrideMask();
    
    @Nullable
    private String customEndpointId;
    @Nullable
    public String getCustomEndpointId(VertexAIAPIDeploymentInfra infra) {
        if (infra.allowOverrideEndpointId) {
            return customEndpointId;
        } else {
            return null;
        }
    }
    
    @Nonnull
    private VertexAIMachineConfig machineConfig = new VertexAIMachineConfig();
    @Nonnull
    public VertexAIMachineConfig getMachineConfig(VertexAIAPIDeploymentInfra infra) {
        if (infra.allowOverrideSizeAndScaling && overrideSettings.sizeAndScaling) {
            return machineConfig;
        } else {
            return infra.machineConfig;
        }
    }
    
    @SuppressWarnings("unused")
    private VertexAIAPIDeployment() {}
    
    protected VertexAIAPIDeployment(String id, VertexAIAPIDeploymentInfra infra, String publishedServiceId, String version, String endpointId, boolean enabled, VersionTag creationTag) {
        // Only the infra's id is passed up, and endpointId moves to the last argument of the
        // superclass constructor.
        super(id, infra.id, publishedServiceId, version, enabled, creationTag, endpointId);
    }
    
    protected VertexAIAPIDeployment(AbstractAPIServiceDeployment existingDeployment, List<VertexAIAPIDeployment> otherDeployments, String deploymentId, VertexAIAPIDeploymentInfra infra, @Nullable String endpointId, boolean enabled, VersionTag creationTag) {
        super(existingDeployment, deploymentId, infra.id, enabled, creationTag, endpointId);

        if(existingDeployment instanceof VertexAIAPIDeployment) {
            VertexAIAPIDeployment vertexAIExistingDeployment = (VertexAIAPIDeployment) existingDeployment;
            
            // A null custom endpoint id on the source deployment leaves this one null.
            if(vertexAIExistingDeployment.customEndpointId != null) {
                StringTransmogrifier transmogrifier = new StringTransmogrifier("-", 0, 63, true, false);
                for(VertexAIAPIDeployment otherDeployment : otherDeployments) {
                    // Reads the raw field of each other deployment, not the infra-gated getter, so
                    // ids stored while overriding is disallowed are registered too.
                    transmogrifier.addAlreadyTransmogrifiedAcceptDupes(otherDeployment.customEndpointId);
                }
                // The source id is passed through the transmogrifier after all other ids are
                // registered, so the result depends on them.
                this.customEndpointId = transmogrifier.transmogrify(vertexAIExistingDeployment.customEndpointId);
            }

            // Both objects are assigned by reference, so this deployment and the source share the
            // same mask and machine config instances.
            this.overrideSettings = vertexAIExistingDeployment.overrideSettings;
            this.machineConfig = vertexAIExistingDeployment.machineConfig;
        }
    }
    
    @Override
    public AbstractDeploymentBasicInfo.VertexAIDeploymentBasicInfo basicInfoUnsafe() {
        AbstractDeploymentBasicInfo.VertexAIDeploymentBasicInfo deploymentBasicInfo = new AbstractDeploymentBasicInfo.VertexAIDeploymentBasicInfo();
        deploymentBasicInfo.id = id;
        deploymentBasicInfo.enabled = enabled;
        deploymentBasicInfo.publishedServiceId = publishedServiceId;
        deploymentBasicInfo.deployedServiceId = deployedServiceId;
        deploymentBasicInfo.infraId = infraId;
        deploymentBasicInfo.generationsMapping = generationsMapping;
        deploymentBasicInfo.tags = tags;
        deploymentBasicInfo.creationTag = creationTag;
        deploymentBasicInfo.versionTag = versionTag;
        deploymentBasicInfo.deploymentTag = deploymentTag;
        deploymentBasicInfo.endpointId = endpointId;
        return deploymentBasicInfo;
    }
    
    @Override
    @Nonnull
    public VertexAIAPIDeploymentOverrideMask getOverrideSettings() {
        return overrideSettings;
    }

    @Override
    public void verifyFields(AbstractDeploymentInfra infra, AbstractDeployment oldDeployment, boolean isDeployed) {
        super.verifyFields(infra, oldDeployment, isDeployed);
        // The old deployment and the infra must both be Vertex AI types, or an exception is
        // raised.
        if (!(oldDeployment instanceof VertexAIAPIDeployment) || !(infra instanceof VertexAIAPIDeploymentInfra)) {
            throw ErrorContext.iaef("Old deployment with id %s is not an Vertex AI deployment.", oldDeployment.id);
        } else {
            VertexAIAPIDeploymentInfra vertexAPIDeploymentInfra = (VertexAIAPIDeploymentInfra) infra;
            VertexAIAPIDeployment vertexOldAPIDeployment = (VertexAIAPIDeployment) oldDeployment;
            // The custom endpoint id may change freely until deployed; it is compared through the
            // getter, so two ids the infra ignores both read as null.
            if (isDeployed) {
                verifyImmutableField(vertexOldAPIDeployment.getCustomEndpointId(vertexAPIDeploymentInfra), this.getCustomEndpointId(vertexAPIDeploymentInfra), "Custom endpoint id");
            }
            // The format check runs whether or not the deployment is live.
            verifyCustomEndpointIdFormat(vertexAPIDeploymentInfra);
        }
    }

    private void verifyCustomEndpointIdFormat(VertexAIAPIDeploymentInfra infra) {
        String endpointId = this.getCustomEndpointId(infra);
        // A null or blank id skips validation, since an unset custom id is allowed.
        if (StringUtils.isBlank(endpointId)) {
            return;
        }
        VertexAIInputValidator.validateEndpointId(endpointId);
    }
}
