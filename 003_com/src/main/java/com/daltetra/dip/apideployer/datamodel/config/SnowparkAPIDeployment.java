/*
 * Holds the settings of one API service deployment on a Snowpark infrastructure and works out its
 * effective values from the owning infra. The custom service and UDF names are used only while the
 * infra's allowOverrideResourcesNames flag is on. The event table log level comes from the
 * deployment when its override mask enables API node logging, and from the infra otherwise. The
 * copying constructor gives the new deployment names checked against the names held by other
 * deployments. verifyFields locks those names once the deployment is live, and
 * getLog4jConfiguration adds audit-logger lines when query auditing is on.
 */
package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class SnowparkAPIDeployment extends AbstractFullyManagedAPIDeployment {

	public static class SnowparkAPIDeploymentOverrideMask extends AbstractAPIServiceDockerDeployment.APIServiceDockerDeploymentOverrideMask {

		/**
		 * Runs the parent mask logic first; when API node logging is not overridden, it stores a
		 * deep copy of the infra's log level, so the stored field matches what
		 * getEventTableLogLevel would return anyway.
		 */
		public void applyToDeployment(SnowparkAPIDeployment target, SnowparkAPIDeploymentInfra source) {
			super.applyToDeployment(target, source);
			if (!apiNodeLogging) {
				target.eventTableLogLevel = JSON.deepCopy(source.eventTableLogLevel);
			}
		}

	}

	@Nonnull
	public SnowparkAPIDeploymentOverrideMask overrideSettings = new SnowparkAPIDeploymentOverrideMask();

	/**
	 * Kept private so reads go through getCustomServiceName, which applies the infra's override
	 * flag.
	 */
	@Nullable
	private String customServiceName;

	@Nullable
	public String getCustomServiceName(SnowparkAPIDeploymentInfra infra) {
		// A name saved while overrides were allowed reads as null once the infra turns the flag
		// off, without being erased.
		if (infra.allowOverrideResourcesNames) return customServiceName;
		else return null;
	}

	@Nullable
	private String customUdfName;

	@Nullable
	public String getCustomUdfName(SnowparkAPIDeploymentInfra infra) {
		if (infra.allowOverrideResourcesNames) return customUdfName;
		else return null;
	}

	/**
	 * Read only through getEventTableLogLevel; ignored unless overrideSettings.apiNodeLogging is
	 * set.
	 */
	@Nullable
	private String eventTableLogLevel;

	@Nullable
	public String getEventTableLogLevel(SnowparkAPIDeploymentInfra infra) {
		// Precedence example: apiNodeLogging false with infra level "INFO" and deployment level
		// "DEBUG" yields "INFO".
		if (overrideSettings.apiNodeLogging) return eventTableLogLevel;
		else return infra.eventTableLogLevel;
	}

	public SnowparkAPIDeployment() {
	}

	protected SnowparkAPIDeployment(String id, SnowparkAPIDeploymentInfra infra, String publishedServiceId, String version, String endpointId, boolean enabled, VersionTag creationTag) {
		// Only the infra's id is stored, not the infra object; note that endpointId moves to the
		// last position in the super call.
		super(id, infra.id, publishedServiceId, version, enabled, creationTag, endpointId);
	}

	/**
	 * When the existing deployment is not a Snowpark one, both custom names stay null.
	 */
	protected SnowparkAPIDeployment(AbstractAPIServiceDeployment existingDeployment, List<SnowparkAPIDeployment> otherDeployments, String deploymentId, SnowparkAPIDeploymentInfra infra, @Nullable String endpointId, boolean enabled, VersionTag creationTag) {
		super(existingDeployment, deploymentId, infra.id, enabled, creationTag, endpointId);

		if (existingDeployment instanceof SnowparkAPIDeployment) {
			SnowparkAPIDeployment snowparkExistingDeployment = (SnowparkAPIDeployment) existingDeployment;
			
			// The other deployments' service names are registered first, so the copied name is
			// checked against names already in use.
			if (snowparkExistingDeployment.customServiceName != null) {
				// compute new service name
				StringTransmogrifier transmogrifier = new StringTransmogrifier("_", 0, 63, true, false);
				for (SnowparkAPIDeployment otherDeployment : otherDeployments) {
					transmogrifier.addAlreadyTransmogrifiedAcceptDupes(otherDeployment.customServiceName);
				}
				customServiceName = transmogrifier.transmogrify(snowparkExistingDeployment.customServiceName);
			}

			// Same derivation for the UDF name, checked against the other deployments' UDF names.
			if (snowparkExistingDeployment.customUdfName != null) {
				// compute new udf name
				StringTransmogrifier transmogrifier = new StringTransmogrifier("_", 0, 63, true, false);
				for (SnowparkAPIDeployment otherDeployment : otherDeployments) {
					transmogrifier.addAlreadyTransmogrifiedAcceptDupes(otherDeployment.customUdfName);
				}
				customUdfName = transmogrifier.transmogrify(snowparkExistingDeployment.customUdfName);
			}
		}
	}

	/**
	 * Copies only the shared deployment fields; the custom names and log level are not part of the
	 * basic info.
	 */
	@Override
	public AbstractDeploymentBasicInfo.SnowparkDeploymentBasicInfo basicInfoUnsafe() {
		AbstractDeploymentBasicInfo.SnowparkDeploymentBasicInfo deploymentBasicInfo = new AbstractDeploymentBasicInfo.SnowparkDeploymentBasicInfo();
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
	public SnowparkAPIDeploymentOverrideMask getOverrideSettings() {
		return overrideSettings;
	}

	@Override
	public void verifyFields(AbstractDeploymentInfra infra, AbstractDeployment oldDeployment, boolean isDeployed) {
		super.verifyFields(infra, oldDeployment, isDeployed);
		// Both the old deployment and the infra must be Snowpark types before the casts below; the
		// message names only the deployment.
		if (! (oldDeployment instanceof SnowparkAPIDeployment && infra instanceof SnowparkAPIDeploymentInfra)) {
			throw ErrorContext.iaef("Old deployment with id %s is not a Snowpark deployment.", oldDeployment.id);
		}

		SnowparkAPIDeploymentInfra snowparkDeploymentInfra = (SnowparkAPIDeploymentInfra)infra;
		SnowparkAPIDeployment snowparkOldDeployment = (SnowparkAPIDeployment)oldDeployment;

		// Compares effective names resolved against the new infra for both sides, so the check
		// follows the infra's current override flag.
		if (isDeployed) {
			verifyImmutableField(snowparkOldDeployment.getCustomServiceName(snowparkDeploymentInfra), this.getCustomServiceName(snowparkDeploymentInfra), "Custom service name");
			verifyImmutableField(snowparkOldDeployment.getCustomUdfName(snowparkDeploymentInfra), this.getCustomUdfName(snowparkDeploymentInfra), "Custom UDF name");
		}
	}

	@Override
	public String getLog4jConfiguration(AbstractAPIDockerDeploymentInfra infra) {
		// Null or blank parent output becomes "", so appending never yields a leading "null".
		String log4jConfiguration = StringUtils.defaultIfBlank(super.getLog4jConfiguration(infra), "");

		// When queries are audited, let the audit logger also log to the console so that predictions reach the event table
		if (getNodeLogging(infra).auditLog.logQueries) {
			logger.info("Adding logging of audit logs to the console in order to log predictions to the event table");
			log4jConfiguration += "\nlog4j.additivity.dku.audit=true";
			log4jConfiguration += "\nlog4j.logger.dku.audit=INFO";
		}

		return log4jConfiguration;
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.datamodel.config");

}
