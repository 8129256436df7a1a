/*
 * Fills a LambdaServerConfig for a Docker-hosted API node from the deployment infra and the
 * deployment. Graphite metrics, audit-log targets and activity-server push settings are all
 * written into the caller's config object, which this class never persists. The audit section
 * starts from the node logging resolved by the deployment against the infra. Event Server, Kafka
 * and filesystem-like targets are appended only when the matching auto-configure flag is on and
 * the deployment has an audit routing key. Only a missing or unremapped filesystem-like connection
 * stops the method with an exception. Activity-server problems are logged as warnings and never
 * propagate.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIDockerDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIServiceDockerDeployment;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.filters.RoutingKeyFiltering;
import com.daltetra.dip.filters.TopicsFiltering;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.security.audit.model.EventServerTargetSettings;
import com.daltetra.dip.security.audit.model.FsLikeTargetSettings;
import com.daltetra.dip.security.audit.model.KafkaTargetSettings;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.APIServiceCodes;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractAPIServiceDockerDeploymentManager extends AbstractAPIServiceDeploymentManager {
    @Override
    protected abstract AbstractAPIServiceDockerDeployment getDeployment();
    @Override
    protected abstract AbstractAPIDockerDeploymentInfra getInfra();

    /**
     * The timeouts are passed unchanged to the parent deployment manager.
     */
    public AbstractAPIServiceDockerDeploymentManager(int connectTimeout, int socketTimeout) {
        super(connectTimeout, socketTimeout);
    }

    /**
     * Enrich a LambdaServerConfig with data from the deployment infra and the deployment. This method does not save it to nodes
     * @throws CodedException If the filesystem-like audit connection is missing or not remapped in the infra
     */
    public void enrichLambdaServerConfig(RegularPasswordEncryptionService dockerImagePasswordEncryptionService, LambdaServerConfig lsc)
            throws CodedException {
        // Graphite setup
        AbstractAPIDockerDeploymentInfra.APINodeGraphiteConfig graphiteConfig = getInfra().graphiteConfig;
        // Graphite reporting is set only when a carbon server URL is given; otherwise the three
        // graphite fields of lsc keep whatever values they already had.
        if (graphiteConfig != null && StringUtils.isNotBlank(graphiteConfig.graphiteCarbonServerURL)) {
            lsc.graphiteCarbonServerURL = graphiteConfig.graphiteCarbonServerURL;
            // The prefix is scoped per deployment, for example common prefix "dss" and deployment
            // id "d1" give "dss.deployments.d1".
            lsc.graphiteCarbonPrefix = graphiteConfig.graphiteCarbonCommonPrefix + ".deployments." + getDeployment().id;
            lsc.graphiteCarbonIntervalMinutes = graphiteConfig.graphiteCarbonIntervalMinutes;
        }

        // Logging: audit log settings
        AbstractAPIDockerDeploymentInfra.DockerAPINodeLogging apiNodeLogging = getDeployment().getNodeLogging(getInfra());
        // The automatic targets below are added to this auditLog value, so the settings lsc
        // started with are replaced first.
        lsc.auditLog = JSON.deepCopy(apiNodeLogging.auditLog);
        // A blank audit routing key turns off all three automatic targets, whatever their flags
        // say.
        boolean hasAuditRoutingKey = StringUtils.isNotBlank(getDeployment().generationsMapping.auditRoutingKey);
        if (apiNodeLogging.automaticallyConfigureEventServerReporting && hasAuditRoutingKey) {
            getLogger().info("Setting up logging to DSS Event Server");
            EventServerTargetSettings ests = new EventServerTargetSettings();
            // All three automatic targets share the same filtering: every routing key, and only
            // the "apinode-query" and "authfail" topics.
            ests.routingKeysFiltering = RoutingKeyFiltering.ALL;
            ests.topicsFiltering = TopicsFiltering.SELECTED;
            ests.topics.add("apinode-query");
            ests.topics.add("authfail");
            AbstractAPIDeploymentInfra.EventServerRef ref = apiNodeLogging.getEventServer();
            ests.url = ref.getEventServerURL();
            // The Event Server key in the infra may be stored encrypted by the local password
            // service, so it is decrypted here before going into the node config.
            ests.authKey = ((PasswordEncryptionService)SpringUtils.getBean(PasswordEncryptionService.class)).decryptIfEncrypted(ref.getEventServerAuthKey());
            ests.trustAllSSLCertificates = apiNodeLogging.trustAllSSLCertificates;
            lsc.auditLog.settings.targets.add(ests);
        }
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
        // Filesystem-like reporting also needs the "fsLikeApiNodeLogging" feature flag, unlike the
        // other two targets.
        if (apiNodeLogging.automaticallyConfigureFsLikeReporting && hasAuditRoutingKey && FeatureFlags.isEnabled("fsLikeApiNodeLogging") ) {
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
            // The check runs before the target is added. When it throws, lsc already holds the
            // graphite settings and any Event Server or Kafka targets added above, and the
            // activity settings below are not processed.
            checkIfFsLikeConnectionIsSet(fsts.fileLikeConnectionName);
            lsc.auditLog.settings.targets.add(fsts);
        }

        // Logic to send activity metrics to the Activity Server if a ActivityMonitoringSettings.Push is set
        if (getInfra().activityMonitoringSettings instanceof ActivityMonitoringSettings.Push) {
            getLogger().info("Setting up sending activity metrics to DSS Activity Server");
            try {
                ActivityMonitoringSettings.PushExplicit pushSettings = ((ActivityMonitoringSettings.Push) getInfra().activityMonitoringSettings).toPushSettings();
                // A blank URL or API key does not fail the deployment; activity reporting is
                // switched off for this node instead.
                if(StringUtils.isBlank(pushSettings.activityServerAPIURL) || StringUtils.isBlank(pushSettings.apiKey)) {
                    getLogger().warn("Activity server Url or api key not set at the infra level. Disabling the sending of activity metrics for this deployment.");
                    lsc.activityMonitoringSettings = new ActivityMonitoringSettings.Disabled();
                } else {
                    // Works on a deep copy so that the decrypt and re-encrypt steps below do not
                    // change the settings stored on the infra.
                    final ActivityMonitoringSettings.PushExplicit copiedPushSettings = JSON.deepCopy(pushSettings);
                    PasswordEncryptionService localPasswordEncryptionService = SpringUtils.getBean(PasswordEncryptionService.class);
                    // Secrets are decrypted with this server's password service and then
                    // re-encrypted with the service given for the Docker image, so the node
                    // receives them under the image's key.
                    copiedPushSettings.decryptFields(localPasswordEncryptionService);
                    copiedPushSettings.encryptFields(dockerImagePasswordEncryptionService);
                    lsc.activityMonitoringSettings = copiedPushSettings;
                    getLogger().infoV("DSS Activity Server url set to %s", pushSettings.activityServerAPIURL);
                }
            } catch (IllegalConfigurationException ice) {
                getLogger().warnV("Sending of activity metrics not configured. Reason: %s", ExceptionUtils.getMessageWithCauses(ice));
            }
        }
    }

    /**
     * Requires a non-empty connection name that is also a key of the infra's remappedConnections;
     * either failure throws ERR_INFRASTRUCTURE_INVALID_CONFIG with its own message.
     */
    private void checkIfFsLikeConnectionIsSet(@Nullable String connection) throws CodedException {
        if (StringUtils.isEmpty(connection)) {
            throw new CodedException(APIServiceCodes.ERR_INFRASTRUCTURE_INVALID_CONFIG,
                    "Audit reporting using an object storage or a filesystem is active but the associated connection is missing.");
        }
        if (!getInfra().remappedConnections.containsKey(connection)) {
            throw new CodedException(APIServiceCodes.ERR_INFRASTRUCTURE_INVALID_CONFIG,
                    "Connection '" + connection + "' is missing from the infrastructure settings but required by audit reporting.");
        }
    }
}
