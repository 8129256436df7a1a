/*
 * Per-deployment configuration for a Databricks API deployment, layered over a
 * DatabricksAPIDeploymentInfra. The getters for endpoint name, Unity Catalog use and served entity
 * settings take the infra. Each returns this deployment's value only when the infra allows the
 * override and, where a mask flag exists, the deployment also opts in; otherwise it returns the
 * infra's value. The copy constructor carries Databricks settings over from an existing
 * deployment, transmogrifying its endpoint name against other deployments' names and building a
 * new served entity settings object. verifyFields adds a type check and, once deployed, an
 * immutability check on the endpoint name.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.StringTransmogrifier;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class DatabricksAPIDeployment extends AbstractFullyManagedAPIDeployment {

    public @NonNull DatabricksAPIDeploymentOverrideMask overrideSettings = new DatabricksAPIDeploymentOverrideMask();
    /**
     * Copied from an existing Databricks deployment by the copy constructor; no shown getter gates
     * these two through the infra.
     */
    public @Nullable String customModelName;
    public @Nullable String customExperimentName;
    private @Nullable String customEndpointName;
    /**
     * Returned by usesUnityCatalog only when both the infra and the mask allow it; otherwise the
     * infra's value applies.
     */
    private boolean usesUnityCatalog = true;
    /**
     * Returned by getServedEntitySettings only under the size and scaling override.
     */
    private DatabricksAPIDeploymentInfra.ServedEntitySettings customServedEntitySettings = new DatabricksAPIDeploymentInfra.ServedEntitySettings();

    private DatabricksAPIDeployment() {

    }

    protected DatabricksAPIDeployment(String id, DatabricksAPIDeploymentInfra infra, String publishedServiceId,
                                      String version, String endpointId, boolean enabled, VersionTag creationTag) {
        super(id, infra.id, publishedServiceId, version, enabled, creationTag, endpointId);
    }

    protected DatabricksAPIDeployment(AbstractAPIServiceDeployment existingDeployment, List<DatabricksAPIDeployment> otherDeployments,
                                      String deploymentId, DatabricksAPIDeploymentInfra infra, @Nullable String endpointId, boolean enabled, VersionTag creationTag) {
        super(existingDeployment, deploymentId, infra.id, enabled, creationTag, endpointId);
        // Other deployment types contribute only the superclass fields.
        if (existingDeployment instanceof DatabricksAPIDeployment) {
            DatabricksAPIDeployment databricksExistingDeployment = (DatabricksAPIDeployment) existingDeployment;
            if (StringUtils.isNotBlank(databricksExistingDeployment.customEndpointName)) {
                // Same scheme as Azure ML but with 63 as upper bound: other deployments' names are
                // registered first, accepting duplicates, and then the existing name is
                // transmogrified against them.
                StringTransmogrifier transmogrifier = new StringTransmogrifier("-", 0, 63, true, false);
                for (DatabricksAPIDeployment otherDeployment : otherDeployments) {
                    transmogrifier.addAlreadyTransmogrifiedAcceptDupes(otherDeployment.customEndpointName);
                }
                this.customEndpointName = transmogrifier.transmogrify(databricksExistingDeployment.customEndpointName);
            }
            this.customExperimentName = databricksExistingDeployment.customExperimentName;
            this.customModelName = databricksExistingDeployment.customModelName;
            this.usesUnityCatalog = databricksExistingDeployment.usesUnityCatalog;
            // Built with the ServedEntitySettings constructor that takes the existing settings,
            // instead of assigning the existing object.
            this.customServedEntitySettings = new DatabricksAPIDeploymentInfra.ServedEntitySettings(databricksExistingDeployment.customServedEntitySettings);
            this.overrideSettings = databricksExistingDeployment.overrideSettings;
        }
    }

    @Override
    public AbstractDeploymentBasicInfo.DatabricksDeploymentBasicInfo basicInfoUnsafe() {
        // Only common deployment fields are copied; Databricks-specific settings are not part of
        // this basic info.
        AbstractDeploymentBasicInfo.DatabricksDeploymentBasicInfo dbxDeplBI = new AbstractDeploymentBasicInfo.DatabricksDeploymentBasicInfo();
        dbxDeplBI.id = id;
        dbxDeplBI.enabled = enabled;
        dbxDeplBI.publishedServiceId = publishedServiceId;
        dbxDeplBI.deployedServiceId = deployedServiceId;
        dbxDeplBI.infraId = infraId;
        dbxDeplBI.generationsMapping = generationsMapping;
        dbxDeplBI.tags = tags;
        dbxDeplBI.creationTag = creationTag;
        dbxDeplBI.versionTag = versionTag;
        dbxDeplBI.deploymentTag = deploymentTag;
        dbxDeplBI.endpointId = endpointId;
        return dbxDeplBI;
    }

    @Override
    protected AbstractAPIServiceDockerDeployment.@NonNull APIServiceDockerDeploymentOverrideMask getOverrideSettings() {
        // This is the same mask object that usesUnityCatalog and getServedEntitySettings consult.
        return overrideSettings;
    }

    public static class DatabricksAPIDeploymentOverrideMask extends AbstractAPIServiceDockerDeployment.APIServiceDockerDeploymentOverrideMask {
        /**
         * Opt-in flags that take effect only when the infra's matching allowOverride switch is
         * also true.
         */
        boolean unityCatalogSettings;
        boolean sizeAndScaling;
    }

    public @Nullable String getCustomEndpointName(DatabricksAPIDeploymentInfra infra) {
        // A stored name is hidden, and null returned, whenever the infra disallows endpoint name
        // overrides.
        if (infra.allowOverrideEndpointName) {
            return customEndpointName;
        } else {
            return null;
        }
    }

    public boolean usesUnityCatalog(DatabricksAPIDeploymentInfra infra) {
        // For example, if the infra allows overrides and the mask flag is set, this deployment's
        // value wins; if either is false, infra.usesUnityCatalog is returned.
        if (infra.allowOverrideUnityCatalogSettings && overrideSettings.unityCatalogSettings) {
            return this.usesUnityCatalog;
        } else {
            return infra.usesUnityCatalog;
        }
    }

    public DatabricksAPIDeploymentInfra.@NonNull ServedEntitySettings getServedEntitySettings(DatabricksAPIDeploymentInfra infra) {
        // Returns either the deployment's own object or the infra's own object, not a new one.
        if (infra.allowOverrideSizeAndScaling && overrideSettings.sizeAndScaling) {
            return this.customServedEntitySettings;
        } else {
            return infra.servedEntitySettings;
        }
    }

    @Override
    public void verifyFields(AbstractDeploymentInfra infra, AbstractDeployment oldDeployment, boolean isDeployed) {
        super.verifyFields(infra, oldDeployment, isDeployed);
        // A wrong old deployment type and a wrong infra type raise the same error, which names
        // only the old deployment id.
        if (!(oldDeployment instanceof DatabricksAPIDeployment) || !(infra instanceof DatabricksAPIDeploymentInfra)) {
            throw ErrorContext.iaef("Old deployment with id %s is not a Databricks deployment.", oldDeployment.id);
        } else {
            DatabricksAPIDeployment databricksOldAPIDeployment = (DatabricksAPIDeployment) oldDeployment;
            if (isDeployed) {
                // Here the stored customEndpointName fields are compared directly, not the values
                // resolved through the infra's allowOverrideEndpointName switch.
                verifyImmutableField(databricksOldAPIDeployment.customEndpointName, this.customEndpointName,
                        "Custom endpoint name");
            }
        }
    }
}
