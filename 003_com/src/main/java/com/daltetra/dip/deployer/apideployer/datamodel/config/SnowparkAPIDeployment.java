/*
 * Holds the saved settings of one API service deployment on Snowpark. Custom service and UDF names
 * and the event-table log level are private and read only through getters that take the infra,
 * because the infra decides whether the deployment's own value applies. The names need
 * allowOverrideResourcesNames, and the log level needs the apiNodeLogging override flag. The
 * copying constructor carries custom names over from an existing Snowpark deployment after passing
 * them through a StringTransmogrifier primed with the other deployments' names. verifyFields
 * freezes both names once deployed, and getLog4jConfiguration adds audit-log lines when query
 * logging is on.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class SnowparkAPIDeployment extends AbstractFullyManagedAPIDeployment {

    /**
     * Its apiNodeLogging flag chooses between this deployment's log level and the infra's one in
     * getEventTableLogLevel and applyToDeployment.
     */
    public @NonNull SnowparkAPIDeploymentOverrideMask overrideSettings = new SnowparkAPIDeploymentOverrideMask();

    private @Nullable String customServiceName;
    /**
     * A stored name is hidden when the infra forbids overrides. For example, customServiceName
     * "svc" with allowOverrideResourcesNames false yields null.
     */
    public @Nullable String getCustomServiceName(SnowparkAPIDeploymentInfra infra) {
        if (infra.allowOverrideResourcesNames) {
            return customServiceName;
        } else {
            return null;
        }
    }

    private @Nullable String customUdfName;
    public @Nullable String getCustomUdfName(SnowparkAPIDeploymentInfra infra) {
        if (infra.allowOverrideResourcesNames) {
            return customUdfName;
        } else {
            return null;
        }
    }

    private @Nullable String eventTableLogLevel;
    /**
     * With apiNodeLogging set, the deployment's own value is returned, even when it is null.
     * Otherwise the infra's level is returned.
     */
    public @Nullable String getEventTableLogLevel(SnowparkAPIDeploymentInfra infra) {
        if (overrideSettings.apiNodeLogging) {
            return eventTableLogLevel;
        } else {
            return infra.eventTableLogLevel;
        }
    }

    public SnowparkAPIDeployment() {}
    protected SnowparkAPIDeployment(String id, SnowparkAPIDeploymentInfra infra, String publishedServiceId, String version, String endpointId, boolean enabled, VersionTag creationTag) {
        // The infra's id is passed to the parent constructor, and the infra object itself is not
        // kept.
        super(id, infra.id, publishedServiceId, version, enabled, creationTag, endpointId);
    }

    protected SnowparkAPIDeployment(
            AbstractAPIServiceDeployment existingDeployment,
            List<SnowparkAPIDeployment> allOtherDeployments,
            String id,
            SnowparkAPIDeploymentInfra infra,
            @Nullable String endpointId,
            boolean enabled, VersionTag creationTag) {
        // Only Snowpark deployments carry custom names, so other deployment types just get the
        // parent's copy.
        super(existingDeployment, id, infra.id, enabled, creationTag, endpointId);
        if (existingDeployment instanceof SnowparkAPIDeployment) {
            SnowparkAPIDeployment snowparkExistingDeployment = (SnowparkAPIDeployment) existingDeployment;
            if (snowparkExistingDeployment.customServiceName != null) {
                // A fresh transmogrifier is built for each name, so service names and UDF names
                // are checked against separate sets.
                StringTransmogrifier transmogrifier = new StringTransmogrifier("_", 0, 63, true, false);
                // Every other deployment's service name is registered, duplicates allowed, before
                // the copied name is derived.
                allOtherDeployments.forEach(o -> transmogrifier.addAlreadyTransmogrifiedAcceptDupes(o.customServiceName));
                this.customServiceName = transmogrifier.transmogrify(snowparkExistingDeployment.customServiceName);
            }
            // Same steps as for the service name, but against the other deployments' UDF names.
            if (snowparkExistingDeployment.customUdfName != null) {
                StringTransmogrifier transmogrifier = new StringTransmogrifier("_", 0, 63, true, false);
                allOtherDeployments.forEach(o -> transmogrifier.addAlreadyTransmogrifiedAcceptDupes(o.customUdfName));
                this.customUdfName = transmogrifier.transmogrify(snowparkExistingDeployment.customUdfName);
            }
        }
    }

    @Override
    public AbstractDeploymentBasicInfo.SnowparkDeploymentBasicInfo basicInfoUnsafe() {
        // Plain field assignments, so the info object shares the same values this deployment
        // holds. No copy is made here.
        AbstractDeploymentBasicInfo.SnowparkDeploymentBasicInfo info = new AbstractDeploymentBasicInfo.SnowparkDeploymentBasicInfo();
        info.id = this.id;
        info.enabled = this.enabled;
        info.publishedServiceId = this.publishedServiceId;
        info.deployedServiceId = this.deployedServiceId;
        info.infraId = this.infraId;
        info.generationsMapping = this.generationsMapping;
        info.tags = this.tags;
        info.creationTag = this.creationTag;
        info.versionTag = this.versionTag;
        info.deploymentTag = this.deploymentTag;
        info.endpointId = this.endpointId;
        return info;
    }

    @Override
    public @NonNull SnowparkAPIDeploymentOverrideMask getOverrideSettings() {
        return overrideSettings;
    }

    @Override
    public void verifyFields(AbstractDeploymentInfra absInfra, AbstractDeployment oldAbstractDeployment, boolean deployed) {
        super.verifyFields(absInfra, oldAbstractDeployment, deployed);

        if (oldAbstractDeployment instanceof SnowparkAPIDeployment
                && (absInfra instanceof SnowparkAPIDeploymentInfra)) {
            SnowparkAPIDeployment oldDeployment = (SnowparkAPIDeployment) oldAbstractDeployment;
            SnowparkAPIDeploymentInfra infra = (SnowparkAPIDeploymentInfra) absInfra;

            if (deployed) {
                // Both sides are read through the infra-aware getters. When overrides are not
                // allowed, both values are null.
                verifyImmutableField(oldDeployment.getCustomServiceName(infra), getCustomServiceName(infra), "Custom service name");
                verifyImmutableField(oldDeployment.getCustomUdfName(infra), getCustomUdfName(infra), "Custom UDF name");
            }
        } else {
            // A failure on either type test, old deployment or infra, ends up in this error, which
            // names only the old deployment's id.
            throw ErrorContext.iaef("Old deployment with id %s is not a Snowpark deployment.", oldAbstractDeployment.id);
        }
    }

    @Override
    public String getLog4jConfiguration(AbstractAPIDockerDeploymentInfra<?> abstractInfra) {
        // A blank or null parent configuration becomes "", so the lines below can be appended.
        // Starting from "", the result begins with a newline.
        String log4jConfiguration = StringUtils.defaultIfBlank(super.getLog4jConfiguration(abstractInfra), "");
        if (getNodeLogging(abstractInfra).auditLog.logQueries) {
            logger.info("Adding logging of audit logs to the console in order to log predictions to the event table");
            // Additivity lets audit events also reach the parent loggers' appenders, which per the
            // message above is the console the event table collects.
            log4jConfiguration += "\nlog4j.additivity.dku.audit=true";
            log4jConfiguration += "\nlog4j.logger.dku.audit=INFO";
        }
        return log4jConfiguration;
    }

    public static class SnowparkAPIDeploymentOverrideMask extends AbstractAPIServiceDockerDeployment.APIServiceDockerDeploymentOverrideMask {

        /**
         * Parent rules are applied first, then the event-table log level is taken from the infra
         * unless the deployment overrides node logging.
         */
        public void applyToDeployment(SnowparkAPIDeployment deployment, SnowparkAPIDeploymentInfra infra) {
            super.applyToDeployment(deployment, infra);

            if (!apiNodeLogging) {
                deployment.eventTableLogLevel = JSON.deepCopy(infra.eventTableLogLevel);
            }
        }

    }

    /**
     * Static, so getLog4jConfiguration can use it on any instance.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.datamodel.config");


}
