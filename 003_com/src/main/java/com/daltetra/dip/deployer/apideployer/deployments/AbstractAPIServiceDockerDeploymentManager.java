/*
 * Base for API service deployments that run as Docker images. It supplies a report type that keeps
 * the actual deployment step's messages apart from the other messages, and it fills a
 * LambdaServerConfig from the infra and deployment settings. Subclasses provide the concrete
 * deployment and infra through getDeployment and getInfra. enrichLambdaServerConfig reads Graphite
 * settings, copies the audit log settings and appends audit targets for the apinode-query and
 * authfail topics. It also sets activity monitoring, re-encrypting the push credentials for the
 * Docker image.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDockerDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDockerDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.filters.RoutingKeyFiltering;
import com.daltetra.dip.filters.TopicsFiltering;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.security.audit.model.EventServerTargetSettings;
import com.daltetra.dip.security.audit.model.FsLikeTargetSettings;
import com.daltetra.dip.security.audit.model.KafkaTargetSettings;
import com.daltetra.dip.security.audit.model.Log4JTargetSettings;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.lambda.APIServiceCodes;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The report type parameter is bound to DockerBasedDeploymentReport, so initializeDeploymentReport
 * and preDeploymentActions work with that class.
 */
public abstract class AbstractAPIServiceDockerDeploymentManager extends AbstractAPIServiceDeploymentManager<AbstractAPIServiceDockerDeploymentManager.DockerBasedDeploymentReport> {

	//=================================================================================================================
	// Built docker deployment report
	//=================================================================================================================
	public static class DockerBasedDeploymentReport extends APIDeploymentReport {
		/**
		 * Stays null until setActualDeploymentStepReport runs. getMaxSeverity and the two copy
		 * methods treat null as "no sync report".
		 */
		public InfoMessage.@Nullable InfoMessages syncReport;

		/**
		 * Always true, because preDeploymentActions in the manager does nothing for Docker
		 * deployments.
		 */
		@Override
		public boolean preDeploymentActionsSucceeded() {
			// no pre deployment actions
			return true;
		}

		@Override
		public void setActualDeploymentStepReport(InfoMessage.@NonNull InfoMessages report) {
			// The report is kept as is and is also merged into this report's own messages, so both
			// views carry it.
			syncReport = report;
			mergeFrom(report);
		}

		@Override
		public DockerBasedDeploymentReport copyHookStatusWithSensitiveDataAdded() {
			DockerBasedDeploymentReport copy = new DockerBasedDeploymentReport();
			copy.mergeFrom(this);
			copy.messages = copyWithAdminDetails(messages);
			copy.copyInterruptedAndHookStatus(this);
			copy.deploymentHookExecutionStatus.updateMessageWithSensitiveData();
			if (syncReport != null) {
				copy.syncReport = JSON.deepCopy(syncReport);
				copy.syncReport.messages = copyWithAdminDetails(syncReport.messages);
			}
			return copy;
		}

		@Override
		public DockerBasedDeploymentReport copyWithNonAdminDeploymentFailureMessage() {
			DockerBasedDeploymentReport copy = new DockerBasedDeploymentReport();
			copy.mergeFrom(this);
			copy.messages = copyWithoutAdminDetails(messages);
			copy.copyInterruptedAndHookStatus(this);
			if (syncReport != null) {
				copy.syncReport = JSON.deepCopy(syncReport);
				copy.syncReport.messages = copyWithoutAdminDetails(syncReport.messages);
			}
			return copy;
		}

		@Override
		public InfoMessage.Severity getMaxSeverity() {
			// For example, if the actual deployment step never reported, the result is ERROR even
			// when the merged maxSeverity is only INFO.
			if (syncReport == null) {
				// No sync report means the actual deployment step did not report anything
				return InfoMessage.Severity.ERROR;
			}
			return maxSeverity;
		}
	}

	//=================================================================================================================
	// AutoWired fields
	//=================================================================================================================
	@Autowired
	APIDeployerImageBuilderService apiDeployerImageBuilderService;

	/**
	 * Package-visible; getVariablesContext in the fully managed subclass reads the global
	 * variables context from it.
	 */
	@Autowired
	VariablesService variablesService;

	//=================================================================================================================
	// Parameters
	//=================================================================================================================
	protected boolean rebuildCodeEnv;

	//=================================================================================================================
	// constructors
	//=================================================================================================================
	protected AbstractAPIServiceDockerDeploymentManager(AuthCtx authCtx, int connectTimeout, int socketTimeout) {
		super(authCtx, connectTimeout, socketTimeout);
	}

	//=================================================================================================================
	// Accessors & mutators
	//=================================================================================================================

	public void setRebuildCodeEnv(boolean rebuildCodeEnv) {
		this.rebuildCodeEnv = rebuildCodeEnv;
	}

	/**
	 * The return type is narrowed to the Docker deployment type, so enrichLambdaServerConfig can
	 * read its generation mapping and node logging.
	 */
	@Override
	protected abstract AbstractAPIServiceDockerDeployment getDeployment();

	/**
	 * Narrowed to the Docker infra type, which exposes graphiteConfig, activityMonitoringSettings
	 * and remappedConnections used below.
	 */
	@Override
	protected abstract AbstractAPIDockerDeploymentInfra<?> getInfra();

	//=================================================================================================================
	// Long running (non transactional) operations
	//=================================================================================================================
	@Override
	protected void preDeploymentActions(@NonNull DockerBasedDeploymentReport report, DKUtils.@NonNull SmartLogTailBuilder logTailBuilder) {
		// none
	}
	
	@Override
	protected @NonNull DockerBasedDeploymentReport initializeDeploymentReport() {
		return new DockerBasedDeploymentReport();
	}

	/**
	 * Steps run in a fixed order: Graphite, audit log copy, K8S log4j target, then event server,
	 * Kafka and fs-like targets, then activity monitoring. If the fs-like connection check throws
	 * a CodedException, lsc keeps whatever earlier steps already wrote to it.
	 */
	public void enrichLambdaServerConfig(RegularPasswordEncryptionService dockerImagePasswordEncryptionService, LambdaServerConfig lsc) throws CodedException {
		AbstractAPIDockerDeploymentInfra<?> infra = getInfra();
		AbstractAPIServiceDockerDeployment deployment = getDeployment();

		// Graphite config
		AbstractAPIDockerDeploymentInfra.APINodeGraphiteConfig graphiteConfig = infra.graphiteConfig;
		// Graphite is set only when a non-blank server URL exists. For example, a common prefix
		// "dss" and deployment id "svc1" give the prefix "dss.deployments.svc1".
		if (graphiteConfig != null && StringUtils.isNotBlank(graphiteConfig.graphiteCarbonServerURL)) {
			lsc.graphiteCarbonServerURL = graphiteConfig.graphiteCarbonServerURL;
			lsc.graphiteCarbonPrefix = graphiteConfig.graphiteCarbonCommonPrefix + ".deployments." + deployment.id;
			lsc.graphiteCarbonIntervalMinutes = graphiteConfig.graphiteCarbonIntervalMinutes;
		}

		// Logs / audit
		AbstractAPIDockerDeploymentInfra.DockerAPINodeLogging apiNodeLogging = deployment.getNodeLogging(infra);
		// The audit log is copied through JSON, and every target added below is appended to lsc's
		// copy, not to apiNodeLogging.auditLog.
		lsc.auditLog = JSON.deepCopy(apiNodeLogging.auditLog);

		// On K8S in cloud, when queries are logged, also send query and authfail audit events to log4j
		if (infra.getInfraType() == AbstractDeploymentInfra.InfraType.K8S && DKUApp.isCloudBehaviorEnabled() && lsc.auditLog.logQueries) {
			getLogger().info("Configuring logging of apinode-query and authfail audit events to log4j");
			Log4JTargetSettings l4jts = new Log4JTargetSettings();
			l4jts.routingKeysFiltering = RoutingKeyFiltering.ALL;
			l4jts.topicsFiltering = TopicsFiltering.SELECTED;
			l4jts.topics.add("apinode-query");
			l4jts.topics.add("authfail");
			lsc.auditLog.settings.targets.add(l4jts);
		}

		// Automatically set event server
		boolean hasAuditRoutingKey = StringUtils.isNotBlank(deployment.generationsMapping != null ? deployment.generationsMapping.auditRoutingKey : null);

		// Like the other added targets, this one takes all routing keys but only the apinode-query
		// and authfail topics.
		if (apiNodeLogging.automaticallyConfigureEventServerReporting && hasAuditRoutingKey) {
			getLogger().info("Setting up logging to DSS Event Server");
			EventServerTargetSettings ests = new EventServerTargetSettings();
			ests.routingKeysFiltering = RoutingKeyFiltering.ALL;
			ests.topicsFiltering = TopicsFiltering.SELECTED;
			ests.topics.add("apinode-query");
			ests.topics.add("authfail");

			AbstractAPIDeploymentInfra.EventServerRef ref = apiNodeLogging.getEventServer();
			ests.url = ref.getEventServerURL();
			// The stored auth key is decrypted with the config key before it is placed in the
			// server config.
			ests.authKey = SpringUtils.getBean(PasswordEncryptionService.class).ensureDecryptedWithConfigKey(ref.getEventServerAuthKey());
			ests.trustAllSSLCertificates = apiNodeLogging.trustAllSSLCertificates;
			lsc.auditLog.settings.targets.add(ests);
		}

		// Automatically set kafka connection
		if (apiNodeLogging.automaticallyConfigureKafkaReporting && hasAuditRoutingKey) {
			getLogger().info("Setting up logging to Kafka");
			KafkaTargetSettings kts = new KafkaTargetSettings();
			kts.routingKeysFiltering = RoutingKeyFiltering.ALL;
			kts.topicsFiltering = TopicsFiltering.SELECTED;
			kts.topics.add("apinode-query");
			kts.topics.add("authfail");
			kts.connection = apiNodeLogging.kafkaConnectionName;
			kts.topic = apiNodeLogging.kafkaTopic;
			lsc.auditLog.settings.targets.add(kts);
		}

		// Automatically reporting to an object storage (such as S3)
		if (apiNodeLogging.automaticallyConfigureFsLikeReporting && hasAuditRoutingKey && FeatureFlags.isEnabled("fsLikeApiNodeLogging")) {
			AbstractAPIDeploymentInfra.APINodeLogging.FsLikeSettings fsLikeSettings = apiNodeLogging.fsLikeSettings;
			getLogger().info("Setting up logging to filesystem-like connection");
			FsLikeTargetSettings fsts = new FsLikeTargetSettings();
			fsts.routingKeysFiltering = RoutingKeyFiltering.ALL;
			fsts.topicsFiltering = TopicsFiltering.SELECTED;
			fsts.topics.add("apinode-query");
			fsts.topics.add("authfail");
			fsts.fileLikeConnectionName = fsLikeSettings.connectionName;
			fsts.fileLikePathWithinConnection = fsLikeSettings.pathWithinConnection;
			fsts.bucket = fsLikeSettings.bucket;
			fsts.partitioningPeriod = fsLikeSettings.partitioningPeriod;
			fsts.flushEveryBytes = fsLikeSettings.flushEveryBytes;
			fsts.flushEveryS = fsLikeSettings.flushEveryS;
			fsts.folderByTopic = fsLikeSettings.folderByTopic;
			fsts.folderByRoutingKey = fsLikeSettings.folderByRoutingKey;

			// Validation runs after the target is built but before it is added. A missing or
			// unmapped connection aborts the whole enrichment with a CodedException.
			checkIfFsLikeConnectionIsSet(fsts.fileLikeConnectionName);

			lsc.auditLog.settings.targets.add(fsts);
		}

		//activity monitoring
		if(infra.activityMonitoringSettings instanceof ActivityMonitoringSettings.Push){
			getLogger().info("Setting up sending activity metrics to DSS Activity Server");

			try { 
				// This throws if no activity server is found
				ActivityMonitoringSettings.PushExplicit pushSettings = ((ActivityMonitoringSettings.Push)infra.activityMonitoringSettings).toPushSettings();
	
				// If either the URL or the key is blank, monitoring is explicitly disabled rather
				// than pushed with partial credentials.
				if (StringUtils.isBlank(pushSettings.activityServerAPIURL) || StringUtils.isBlank(pushSettings.apiKey)) {
					getLogger().warn("Activity server Url or api key not set at the infra level. Disabling the sending of activity metrics for this deployment.");
					lsc.activityMonitoringSettings = new ActivityMonitoringSettings.Disabled();
				} else {
	
					// The settings are copied so that the decrypt and re-encrypt steps below do
					// not change the infra's own settings object.
					ActivityMonitoringSettings.PushExplicit copiedPushSettings = JSON.deepCopy(pushSettings);
	
					// decrypt using global password encryption service with the local encryption key defined
					PasswordEncryptionService localPasswordEncryptionService = SpringUtils.getBean(PasswordEncryptionService.class);
					// The fields are first decrypted with the local service, then encrypted with
					// the service passed in. That way, lsc holds values encrypted for the Docker
					// image rather than with the local key.
					copiedPushSettings.decryptFields(localPasswordEncryptionService);
	
					// re-encrypt with the docker image password encryption service
					copiedPushSettings.encryptFields(dockerImagePasswordEncryptionService);
	
					lsc.activityMonitoringSettings = copiedPushSettings;
					// Only the URL is logged; the API key is not.
					getLogger().infoV("DSS Activity Server url set to %s", pushSettings.activityServerAPIURL);
				}
			} catch (IllegalConfigurationException ice) {
				// A configuration error only logs a warning. Enrichment still succeeds, and
				// lsc.activityMonitoringSettings is left unchanged.
				getLogger().warnV("Sending of activity metrics not configured. Reason: %s", ExceptionUtils.getMessageWithCauses(ice));
			}
		}
	}

	/**
	 * Two failures exist: an empty or null name, or a name that is not a key of the infra's
	 * remappedConnections. For example, "s3conn" with no entry in that map throws
	 * ERR_INFRASTRUCTURE_INVALID_CONFIG.
	 */
	private void checkIfFsLikeConnectionIsSet(@Nullable String connection) throws CodedException{
		if (StringUtils.isEmpty(connection)) {
			throw new CodedException(
					APIServiceCodes.ERR_INFRASTRUCTURE_INVALID_CONFIG, 
					"Audit reporting using an object storage or a filesystem is active but the associated connection is missing."
					);
		} else if (!getInfra().remappedConnections.containsKey(connection)) {
			throw new CodedException(
					APIServiceCodes.ERR_INFRASTRUCTURE_INVALID_CONFIG, 
					"Connection '" + connection  + "' is missing from the infrastructure settings but required by audit reporting."
					);
		}
	}
}
