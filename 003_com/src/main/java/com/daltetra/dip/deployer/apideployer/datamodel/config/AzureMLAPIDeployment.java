/*
 * Per-deployment configuration for an Azure ML API deployment, layered over an
 * AzureMLAPIDeploymentInfra. The getters for endpoint name, instance type and instance count take
 * the infra and choose between this deployment's own value and the infra's. The deployment's value
 * is used only when the infra allows overriding and, for size and scaling, only when the
 * deployment's override mask also opts in. The copy constructor carries Azure-specific settings
 * over from an existing deployment and transmogrifies its custom endpoint name against other
 * deployments' names. verifyFields adds a type check, an immutability check once deployed, and an
 * endpoint name format check.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.externalinfras.azureml.AzureMLInputValidator;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.StringTransmogrifier;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class AzureMLAPIDeployment extends AbstractFullyManagedAPIDeployment {

    /**
     * Copied from an existing Azure ML deployment by the copy constructor; otherwise it starts as
     * "Key".
     */
    public String azAuthMode = "Key";

    public @NonNull AzureMLAPIDeploymentOverrideMask overrideSettings = new AzureMLAPIDeploymentOverrideMask();

    /**
     * Read only through getCustomEndpointName, which hides it unless the infra allows overriding
     * the endpoint name.
     */
    private @Nullable String customEndpointName;
    public static class AzureMLAPIDeploymentOverrideMask extends AbstractAPIServiceDockerDeployment.APIServiceDockerDeploymentOverrideMask {
        /**
         * Opt-in flag: true only means the deployment's instance type and count are used if the
         * infra's allowOverrideSizeAndScaling is also true.
         */
        boolean sizeAndScaling;
    }

    // From infra
    private @NonNull String instanceType = "Standard_DS3_v2";
    /**
     * These defaults are returned only when both override conditions hold; otherwise the infra's
     * own values apply.
     */
    private int instanceCount = 1;

    public @Nullable String getCustomEndpointName(AzureMLAPIDeploymentInfra infra) {
        // With allowOverrideEndpointName false this returns null even if a name is stored, so
        // callers see no custom name.
        if (infra.allowOverrideEndpointName) {
            return customEndpointName;
        } else {
            return null;
        }
    }

    public @NonNull String getInstanceType(AzureMLAPIDeploymentInfra infra) {
        // Both switches must be on. For example, an infra that allows overrides combined with
        // sizeAndScaling false still returns infra.instanceType.
        if (infra.allowOverrideSizeAndScaling && overrideSettings.sizeAndScaling) {
            return this.instanceType;
        } else {
            return infra.instanceType;
        }
    }

    public int getInstanceCount(AzureMLAPIDeploymentInfra infra) {
        // Uses the same two conditions as getInstanceType, so type and count always come from the
        // same source.
        if (infra.allowOverrideSizeAndScaling && overrideSettings.sizeAndScaling) {
            return this.instanceCount;
        } else {
            return infra.instanceCount;
        }
    }

    private AzureMLAPIDeployment() {

    }

    protected AzureMLAPIDeployment(String id, AzureMLAPIDeploymentInfra infra, String publishedServiceId,
                                   String version, String endpointId, boolean enabled, VersionTag creationTag) {
        super(id, infra.id, publishedServiceId, version, enabled, creationTag, endpointId);
    }

    protected AzureMLAPIDeployment(AbstractAPIServiceDeployment existingDeployment, List<AzureMLAPIDeployment> otherDeployments,
                                   String deploymentId, AzureMLAPIDeploymentInfra infra, @Nullable String endpointId, boolean enabled, VersionTag creationTag) {
        super(existingDeployment, deploymentId, infra.id, enabled, creationTag, endpointId);
        // An existing deployment that is not Azure ML contributes only what the superclass
        // constructor copies, and the Azure fields keep their defaults.
        if (existingDeployment instanceof AzureMLAPIDeployment) {
            AzureMLAPIDeployment azureMLExistingDeployment = (AzureMLAPIDeployment) existingDeployment;
            // A blank name is not carried over, which leaves customEndpointName null.
            if (StringUtils.isNotBlank(azureMLExistingDeployment.customEndpointName)) {
                // Every other deployment's endpoint name is registered before transmogrifying,
                // with "-" as separator and 32 as upper bound, so the copied name is derived
                // relative to the names already registered.
                StringTransmogrifier transmogrifier = new StringTransmogrifier("-", 0, 32, true, false);
                for (AzureMLAPIDeployment otherDeployment : otherDeployments) {
                    transmogrifier.addAlreadyTransmogrifiedAcceptDupes(otherDeployment.customEndpointName);
                }
                this.customEndpointName = transmogrifier.transmogrify(azureMLExistingDeployment.customEndpointName);
            }
            // The remaining Azure settings are taken as they are, without a transmogrify step.
            this.overrideSettings = azureMLExistingDeployment.overrideSettings;
            this.instanceType = azureMLExistingDeployment.instanceType;
            this.instanceCount = azureMLExistingDeployment.instanceCount;
            this.azAuthMode = azureMLExistingDeployment.azAuthMode;
        }
    }

    @Override
    public AbstractDeploymentBasicInfo.AzureMLDeploymentBasicInfo basicInfoUnsafe() {
        // Fills the Azure ML basic info from the common deployment fields only; no Azure-specific
        // field such as instance type is included.
        AbstractDeploymentBasicInfo.AzureMLDeploymentBasicInfo azureMLDeplBI = new AbstractDeploymentBasicInfo.AzureMLDeploymentBasicInfo();
        azureMLDeplBI.id = id;
        azureMLDeplBI.enabled = enabled;
        azureMLDeplBI.publishedServiceId = publishedServiceId;
        azureMLDeplBI.deployedServiceId = deployedServiceId;
        azureMLDeplBI.infraId = infraId;
        azureMLDeplBI.generationsMapping = generationsMapping;
        azureMLDeplBI.tags = tags;
        azureMLDeplBI.creationTag = creationTag;
        azureMLDeplBI.versionTag = versionTag;
        azureMLDeplBI.deploymentTag = deploymentTag;
        azureMLDeplBI.endpointId = endpointId;
        return azureMLDeplBI;
    }

    @Override
    public @NonNull AzureMLAPIDeploymentOverrideMask getOverrideSettings() {
        return overrideSettings;
    }

    private void verifyCustomEndpointNameFormat(AzureMLAPIDeploymentInfra infra) {
        String endpointName = this.getCustomEndpointName(infra);
        // An absent name, including one hidden because the infra disallows overrides, gets no
        // format check.
        if (StringUtils.isBlank(endpointName)) {
            return;
        }
        AzureMLInputValidator.validateEndpointName(endpointName);
    }

    @Override
    public void verifyFields(AbstractDeploymentInfra infra, AbstractDeployment oldDeployment, boolean isDeployed) {
        // Base checks run first, so their failures surface before the type check below.
        super.verifyFields(infra, oldDeployment, isDeployed);
        if (!(oldDeployment instanceof AzureMLAPIDeployment) || !(infra instanceof AzureMLAPIDeploymentInfra)) {
            throw ErrorContext.iaef("Old deployment with id %s is not an AzureML deployment.", oldDeployment.id);
        } else {
            AzureMLAPIDeployment azOldDeployment = (AzureMLAPIDeployment) oldDeployment;
            AzureMLAPIDeploymentInfra azAPIDeploymentInfra = (AzureMLAPIDeploymentInfra) infra;
            if (isDeployed) {
                // Once deployed, both names are resolved through getCustomEndpointName with the
                // new infra, so the infra's override switch decides what each side returns.
                verifyImmutableField(azOldDeployment.getCustomEndpointName(azAPIDeploymentInfra),
                                        this.getCustomEndpointName(azAPIDeploymentInfra),
                                        "Custom endpoint name");
            }
            // The format is checked whether or not the deployment is deployed.
            verifyCustomEndpointNameFormat(azAPIDeploymentInfra);
        }
    }
}
