/*
 * Vertex AI variant of a fully managed API deployment, adding an optional custom endpoint id and a
 * machine config. Each of these takes effect only when the infra allows it. getCustomEndpointId
 * and getMachineConfig resolve the effective value against the infra's allowOverride flags. The
 * copy constructor carries the override mask and machine config over from an existing Vertex
 * deployment, and passes its custom id through a StringTransmogrifier seeded with the other
 * deployments' ids. verifyFields checks the types, keeps the effective custom id fixed once
 * deployed, and then validates its format.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.externalinfras.vertexai.VertexAIInputValidator;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIMachineConfig;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.StringTransmogrifier;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class VertexAIAPIDeployment extends AbstractFullyManagedAPIDeployment {

	/**
	 * Adds the sizeAndScaling flag to the Docker deployment mask. It defaults to false, so the
	 * machine config comes from the infra.
	 */
	public static class VertexAIAPIDeploymentOverrideMask
			extends AbstractAPIServiceDockerDeployment.APIServiceDockerDeploymentOverrideMask {
		boolean sizeAndScaling;
	}
	
	public @NonNull VertexAIAPIDeploymentOverrideMask overrideSettings = new VertexAIAPIDeploymentOverrideMask();

	/**
	 * Read only through getCustomEndpointId, which hides the value whenever the infra disallows
	 * overriding it.
	 */
	private @Nullable String customEndpointId;
	private @NonNull VertexAIMachineConfig machineConfig = new VertexAIMachineConfig();

	/**
	 * A stored id is returned only if the infra allows it; otherwise the result is null, even when
	 * customEndpointId is set.
	 */
	public @Nullable String getCustomEndpointId(VertexAIAPIDeploymentInfra infra) {
	    if (infra.allowOverrideEndpointId) {
	    	return customEndpointId;
		}
		return null;
    }

    public @NonNull VertexAIMachineConfig getMachineConfig(VertexAIAPIDeploymentInfra infra) {
	    // Both the infra permission and the deployment's own flag must be true; if either is
	    // false, the infra's machine config is used.
	    if (infra.allowOverrideSizeAndScaling && overrideSettings.sizeAndScaling) {
	        return machineConfig;
        } else {
	        return infra.machineConfig;
        }
    }

    private VertexAIAPIDeployment() {
		super();
	}
	
	protected VertexAIAPIDeployment(String id, VertexAIAPIDeploymentInfra infra, String publishedServiceId, String deployedServiceId, String endpointId, boolean enabled, VersionTag creationTag) {
		// Only infra.id is kept, so infra must be non-null; endpointId is handled by the
		// superclass.
		super(id, infra.id, publishedServiceId, deployedServiceId, enabled, creationTag, endpointId);
	}

	protected VertexAIAPIDeployment(AbstractAPIServiceDeployment existingDeployment, List<VertexAIAPIDeployment> otherDeployments, String deploymentId, VertexAIAPIDeploymentInfra infra,
									@Nullable String endpointId, boolean enabled, VersionTag creationTag) {
		super(existingDeployment, deploymentId, infra.id, enabled, creationTag, endpointId);
		// When the existing deployment is not a Vertex one, the custom id, mask and machine config
		// keep their defaults.
		if (existingDeployment instanceof VertexAIAPIDeployment vertexAIExistingDeployment){
			if (vertexAIExistingDeployment.customEndpointId != null) {
				// Every other deployment's custom id is registered first, with duplicates
				// accepted, so the copied id is transmogrified against the ids already in use.
				StringTransmogrifier transmogrifier = new StringTransmogrifier("-", 0, 63, true, false);
				for (VertexAIAPIDeployment otherDeployment: otherDeployments) {
					transmogrifier.addAlreadyTransmogrifiedAcceptDupes(otherDeployment.customEndpointId);
				}
				customEndpointId =  transmogrifier.transmogrify(vertexAIExistingDeployment.customEndpointId);
			}
			// These are reference assignments: the new deployment shares the same mask and machine
			// config objects with the existing one, so a change to either is seen by both.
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
	public @NonNull VertexAIAPIDeploymentOverrideMask getOverrideSettings() {
		return this.overrideSettings;
	}

    @Override
    public void verifyFields(AbstractDeploymentInfra infra, AbstractDeployment oldDeployment, boolean isDeployed) {
        super.verifyFields(infra, oldDeployment, isDeployed);

		// Runs after the superclass checks. A non-Vertex old deployment or infra is rejected,
		// although the message names only the old deployment.
		if (!(oldDeployment instanceof VertexAIAPIDeployment) || !(infra instanceof VertexAIAPIDeploymentInfra)) {
			throw ErrorContext.iaef("Old deployment with id %s is not an Vertex AI deployment.", oldDeployment.id);
		}
		VertexAIAPIDeployment vertexOldAPIDeployment = (VertexAIAPIDeployment) oldDeployment;
		VertexAIAPIDeploymentInfra vertexAPIDeploymentInfra = (VertexAIAPIDeploymentInfra) infra;

		// Once deployed, the effective custom id (both resolved against the new infra) must match
		// the old one; before deployment it may change freely.
		if (isDeployed) {
			verifyImmutableField(vertexOldAPIDeployment.getCustomEndpointId(vertexAPIDeploymentInfra), getCustomEndpointId(vertexAPIDeploymentInfra), "Custom endpoint id");
		}

		verifyCustomEndpointIdFormat(vertexAPIDeploymentInfra);
	}

	private void verifyCustomEndpointIdFormat(VertexAIAPIDeploymentInfra infra) {
		String endpointId = getCustomEndpointId(infra);
		// A null or blank id skips validation, so an id hidden by the infra (null) always passes.
		if (StringUtils.isBlank(endpointId)) {
			return;
		}
		VertexAIInputValidator.validateEndpointId(endpointId);
	}
}
