/*
 * Models a static API-service deployment that carries its own health, rolling-update and
 * node-logging settings, plus a mask saying which of these groups override the infra's defaults.
 * applyToDeployment resets each group that is not overridden by deep-copying the infra default;
 * for overridden logging it copies only the storage location from the infra. getNodeLogging(infra)
 * resolves the effective logging in the same way, without modifying the stored settings.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.utils.JSON;

import java.util.List;

import org.jspecify.annotations.NonNull;

public class StaticDeployment extends AbstractAPIServiceDeployment {

    private StaticDeployment() {

    }

    public StaticDeployment(String id, String infraId, String publishedServiceId,
                            String deployedServiceId, boolean enabled, VersionTag creationTag) {
        super(id, infraId, publishedServiceId, deployedServiceId, enabled, creationTag);
    }

    public StaticDeployment(String id, String infraId, String publishedServiceId,
                            String deployedServiceId, boolean enabled, VersionTag creationTag,
                            List<AuthorizationItem> authorizationsToQueryThroughDeployer) {
        super(id, infraId, publishedServiceId, deployedServiceId, enabled, creationTag, authorizationsToQueryThroughDeployer);
    }

    public StaticDeployment(AbstractAPIServiceDeployment existingDeployment,
                               String deploymentId, String infraId, boolean enabled, VersionTag creationTag) {
        super(existingDeployment, deploymentId, infraId, enabled, creationTag);

    }

    /**
     * Each settings group starts as a fresh instance, so these fields are non-null until
     * reassigned.
     */
    public StaticAPIDeploymentInfra.HealthSettings healthSettings = new StaticAPIDeploymentInfra.HealthSettings();
    public StaticAPIDeploymentInfra.RollingUpdateSettings rollingUpdateSettings = new StaticAPIDeploymentInfra.RollingUpdateSettings();
    public StaticAPIDeploymentInfra.StaticAPINodeLogging apiNodeLogging = new StaticAPIDeploymentInfra.StaticAPINodeLogging();

    /**
     * All flags default to false, meaning nothing is overridden, so applyToDeployment replaces all
     * three groups with the infra defaults.
     */
    public static class StaticDeploymentOverrideMask {
        boolean healthSettings;
        boolean rollingUpdateSettings;
        boolean loggingSettings;

        /**
         * Mutates target in place. Deep copies ensure later edits to the deployment never alter
         * the infra's default objects.
         */
        public void applyToDeployment(StaticDeployment target, StaticAPIDeploymentInfra source) {
            if (!healthSettings) {
                target.healthSettings = JSON.deepCopy(source.defaultHealthSettings);
            }
            if (!rollingUpdateSettings) {
                target.rollingUpdateSettings = JSON.deepCopy(source.defaultRollingUpdateSettings);
            }
            // An overridden logging group keeps the deployment's own settings, but connectionName,
            // pathWithinConnection and bucket are always overwritten with the infra's values.
            if (loggingSettings) {
                // The storage location always comes from the infra's logging settings
                AbstractAPIDeploymentInfra.APINodeLogging infraNodeLogging = source.defaultApiNodeLogging;
                target.apiNodeLogging.fsLikeSettings.connectionName = infraNodeLogging.fsLikeSettings.connectionName;
                target.apiNodeLogging.fsLikeSettings.pathWithinConnection = infraNodeLogging.fsLikeSettings.pathWithinConnection;
                target.apiNodeLogging.fsLikeSettings.bucket = infraNodeLogging.fsLikeSettings.bucket;
            } else {
                target.apiNodeLogging = JSON.deepCopy(source.defaultApiNodeLogging);
            }
        }
    }
    public StaticDeploymentOverrideMask overrideSettings = new StaticDeploymentOverrideMask();


    @Override
    public AbstractAPIDeploymentInfra.@NonNull APINodeLogging getNodeLogging() {
        // Returns the stored settings as they are, without consulting the override mask or any
        // infra.
        return apiNodeLogging;
    }

    @Override
    public AbstractAPIDeploymentInfra.@NonNull APINodeLogging getNodeLogging(AbstractAPIDeploymentInfra infra) {
        if (overrideSettings.loggingSettings) {
            AbstractAPIDeploymentInfra.APINodeLogging infraNodeLogging = infra.getNodeLogging();
            // Works on a deep copy so that overwriting the storage fields leaves this deployment's
            // stored apiNodeLogging unchanged.
            StaticAPIDeploymentInfra.APINodeLogging result = JSON.deepCopy(apiNodeLogging);

            // The storage location always comes from the infra's logging settings
            result.fsLikeSettings.connectionName = infraNodeLogging.fsLikeSettings.connectionName;
            result.fsLikeSettings.pathWithinConnection = infraNodeLogging.fsLikeSettings.pathWithinConnection;
            result.fsLikeSettings.bucket = infraNodeLogging.fsLikeSettings.bucket;
            return result;

        } else {
            // Without a logging override, the deployment's own logging settings are ignored and
            // the infra's object is returned directly.
            return infra.getNodeLogging();
        }
    }
}
