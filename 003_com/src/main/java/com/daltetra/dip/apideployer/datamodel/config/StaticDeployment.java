/*
 * Models a deployment of a published API service onto a StaticDeploymentInfra, carrying its own
 * health, rolling-update and logging settings. These follow the infra's service-level defaults
 * unless overridden: the mask's applyToDeployment replaces each setting whose flag is false with a
 * JSON.deepCopy of the matching infra default and leaves flagged ones alone. getNodeLogging
 * returns the deployment's own logging object, so callers see whatever was last applied or set.
 */
package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.utils.JSON;

public class StaticDeployment extends AbstractAPIServiceDeployment {

    private StaticDeployment() {
    }

    public StaticDeployment(String id, String infraId, String publishedServiceId, String version,
        boolean enabled, VersionTag creationTag) {
        super(id, infraId, publishedServiceId, version, enabled, creationTag);
    }

    public StaticDeployment(AbstractAPIServiceDeployment existingDeployment, String deploymentId, String infraId,
                            boolean enabled, VersionTag creationTag) {
        super(existingDeployment, deploymentId, infraId, enabled, creationTag);
    }

    @Override
    public AbstractAPIDeploymentInfra.APINodeLogging getNodeLogging() {
        return this.apiNodeLogging;
    }

    public StaticDeploymentInfra.HealthSettings healthSettings = new StaticDeploymentInfra.HealthSettings();

    public StaticDeploymentInfra.RollingUpdateSettings rollingUpdateSettings = new StaticDeploymentInfra.RollingUpdateSettings();

    public StaticDeploymentInfra.StaticAPINodeLogging apiNodeLogging = new StaticDeploymentInfra.StaticAPINodeLogging();

    // by default service-level settings are used (from the deployment infra)
    public static class StaticDeploymentOverrideMask{
        /**
         * These flags are package-private and default to false, so a fresh mask overrides nothing
         * and every setting is taken from the infra.
         */
        boolean healthSettings;
        boolean rollingUpdateSettings;
        boolean loggingSettings;

        /**
         * Each non-overridden setting is replaced wholesale, discarding whatever the deployment
         * held before, and reflects the infra only as of this call.
         */
        public void applyToDeployment(StaticDeployment target, StaticDeploymentInfra source){
            if (!this.healthSettings){
                target.healthSettings = (StaticDeploymentInfra.HealthSettings) JSON.deepCopy(source.defaultHealthSettings);
            }
            if (!this.rollingUpdateSettings){
                target.rollingUpdateSettings = (StaticDeploymentInfra.RollingUpdateSettings) JSON.deepCopy(source.defaultRollingUpdateSettings);
            }
            if (!this.loggingSettings){
                target.apiNodeLogging = (StaticDeploymentInfra.StaticAPINodeLogging) JSON.deepCopy(source.defaultApiNodeLogging);
            }
        }
    }

    public StaticDeploymentOverrideMask overrideSettings = new StaticDeploymentOverrideMask();
}
