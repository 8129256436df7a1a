/*
 * Holds the settings of one API service deployment on Azure Machine Learning: custom endpoint
 * name, instance type and count, auth mode and an override mask. Most effective values come from
 * combining these fields with an AzureMLAPIDeploymentInfra, so the getters take the infra as an
 * argument. The copy constructor carries the Azure-specific settings over from an earlier
 * deployment. verifyFields checks that a deployed deployment keeps its effective endpoint name and
 * that any name in effect is accepted by AzureMLInputValidator.
 */
package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.externalinfras.azureml.AzureMLInputValidator;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.StringTransmogrifier;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class AzureMLAPIDeployment extends AbstractFullyManagedAPIDeployment {
    /**
     * Defaults to "Key"; the copy constructor replaces it with the source deployment's mode.
     */
    public String azAuthMode = "Key";

    @Nonnull
    public AzureMLAPIDeploymentOverrideMask overrideSettings = new AzureMLAPIDeploymentOverrideMask();

    @Nullable
    private String customEndpointName;

    @Nonnull
    private String instanceType = "Standard_DS3_v2";
    private int instanceCount = 1;

    /**
     * Returns null whenever the infra forbids overriding, even if a name is stored, so every check
     * built on this getter sees the name the infra lets through.
     */
    @Nullable
    public String getCustomEndpointName(AzureMLAPIDeploymentInfra infra) {
        if (infra.allowOverrideEndpointName) {
            return customEndpointName;
        }
        return null;
    }

    /**
     * Both the infra permission and this deployment's sizeAndScaling flag must be set; for
     * example, an infra that allows overrides but a mask with sizeAndScaling false yields
     * infra.instanceType.
     */
    @Nonnull
    public String getInstanceType(AzureMLAPIDeploymentInfra infra) {
        if (infra.allowOverrideSizeAndScaling && overrideSettings.sizeAndScaling) {
            return instanceType;
        }
        return infra.instanceType;
    }

    /**
     * Same two-flag rule as getInstanceType, falling back to infra.instanceCount.
     */
    public int getInstanceCount(AzureMLAPIDeploymentInfra infra) {
        if (infra.allowOverrideSizeAndScaling && overrideSettings.sizeAndScaling) {
            return instanceCount;
        }
        return infra.instanceCount;
    }

    /**
     * Leaves every field at its declared default.
     */
    private AzureMLAPIDeployment() {
    }

    protected AzureMLAPIDeployment(String id, AzureMLAPIDeploymentInfra infra, String publishedServiceId, String version, String endpointId, boolean enabled, VersionTag creationTag) {
        super(id, infra.id, publishedServiceId, version, enabled, creationTag, endpointId);
    }

    /**
     * When the source is not an AzureMLAPIDeployment, only the superclass copy happens and the
     * Azure fields keep their defaults.
     */
    protected AzureMLAPIDeployment(AbstractAPIServiceDeployment existingDeployment,
                                   List<AzureMLAPIDeployment> otherDeployments, String deploymentId, AzureMLAPIDeploymentInfra infra,
                                   @Nullable String endpointId, boolean enabled, VersionTag creationTag) {
        super(existingDeployment, deploymentId, infra.id, enabled, creationTag, endpointId);
        if (existingDeployment instanceof AzureMLAPIDeployment) {
            AzureMLAPIDeployment azureMLExistingDeployment = (AzureMLAPIDeployment) (existingDeployment);
            if (StringUtils.isNotBlank(azureMLExistingDeployment.customEndpointName)) {
                // Every other deployment's custom endpoint name is registered before the source
                // name is passed through transmogrify, and the result becomes this deployment's
                // name; a blank source name leaves the name null.
                StringTransmogrifier transmogrifier = new StringTransmogrifier("-", 0, 32, true, false);
                for (AzureMLAPIDeployment otherDeployment : otherDeployments) {
                    transmogrifier.addAlreadyTransmogrifiedAcceptDupes(otherDeployment.customEndpointName);
                }
                customEndpointName = transmogrifier.transmogrify(azureMLExistingDeployment.customEndpointName);
            }
            // The mask is assigned, not copied, so this deployment and the source share one mask
            // object.
            this.overrideSettings = azureMLExistingDeployment.overrideSettings;
            this.instanceType = azureMLExistingDeployment.instanceType;
            this.instanceCount = azureMLExistingDeployment.instanceCount;
            this.azAuthMode = azureMLExistingDeployment.azAuthMode;
        }
    }

    @Override
    public AbstractDeploymentBasicInfo.AzureMLDeploymentBasicInfo basicInfoUnsafe() {
        AbstractDeploymentBasicInfo.AzureMLDeploymentBasicInfo azureMLDeplBI = new AbstractDeploymentBasicInfo.AzureMLDeploymentBasicInfo();
        azureMLDeplBI.id = this.id;
        azureMLDeplBI.enabled = this.enabled;
        azureMLDeplBI.publishedServiceId = this.publishedServiceId;
        azureMLDeplBI.deployedServiceId = this.deployedServiceId;
        azureMLDeplBI.infraId = this.infraId;
        azureMLDeplBI.generationsMapping = this.generationsMapping;
        azureMLDeplBI.tags = this.tags;
        azureMLDeplBI.creationTag = this.creationTag;
        azureMLDeplBI.versionTag = this.versionTag;
        azureMLDeplBI.deploymentTag = this.deploymentTag;
        azureMLDeplBI.endpointId = this.endpointId;
        return azureMLDeplBI;
    }

    @Override
    @Nonnull
    public AzureMLAPIDeploymentOverrideMask getOverrideSettings() {
        return overrideSettings;
    }

    /**
     * sizeAndScaling is package-private and is read by getInstanceType and getInstanceCount.
     */
    public static class AzureMLAPIDeploymentOverrideMask extends AbstractAPIServiceDockerDeployment.APIServiceDockerDeploymentOverrideMask {
        boolean sizeAndScaling;
    }

    private void verifyCustomEndpointNameFormat(AzureMLAPIDeploymentInfra infra) {
        String endpointName = getCustomEndpointName(infra);
        // A null name, which includes every case where the infra forbids overrides, skips
        // validation.
        if (StringUtils.isBlank(endpointName)) {
            return;
        }
        // Verify endpoint name format
        AzureMLInputValidator.validateEndpointName(endpointName);
    }

    /**
     * Runs the superclass checks first, then requires both the old deployment and the infra to be
     * Azure ML types, otherwise throws the error from ErrorContext.iaef.
     */
    @Override
    public void verifyFields(AbstractDeploymentInfra infra, AbstractDeployment oldDeployment, boolean isDeployed) {
        super.verifyFields(infra, oldDeployment, isDeployed);
        if (oldDeployment instanceof AzureMLAPIDeployment
                && infra instanceof AzureMLAPIDeploymentInfra) {
            AzureMLAPIDeploymentInfra azAPIDeploymentInfra = (AzureMLAPIDeploymentInfra) infra;
            AzureMLAPIDeployment azOldDeployment = (AzureMLAPIDeployment) oldDeployment;
            // Effective endpoint names are compared only for deployed deployments; the format
            // check below runs in every case.
            if (isDeployed) {
                verifyImmutableField(azOldDeployment.getCustomEndpointName(azAPIDeploymentInfra), getCustomEndpointName(azAPIDeploymentInfra), "Custom endpoint name");
            }
            verifyCustomEndpointNameFormat(azAPIDeploymentInfra);
        } else {
            throw ErrorContext.iaef("Old deployment with id %s is not an AzureML deployment.", oldDeployment.id);
        }
    }
}
