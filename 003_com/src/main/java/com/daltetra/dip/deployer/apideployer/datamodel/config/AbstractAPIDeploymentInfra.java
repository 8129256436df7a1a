/*
 * Describes the settings of an API-node deployment infrastructure: the key the infrastructure is
 * stored under, how activity is monitored, the carbon endpoint, and how the nodes send their logs
 * to an event server, an FS-like store or Kafka. Subclasses must supply an infra manager and the
 * node logging config. Event server details come from the nodes directory, fetched as a Spring
 * bean on each call, when that directory is enabled and names an event server node. Otherwise they
 * come from the fields set on the logging config.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfraManager;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.audit.model.FsLikeTargetSettings;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;

import org.jspecify.annotations.NonNull;

@UIModel
public abstract class AbstractAPIDeploymentInfra extends AbstractDeploymentInfra {

    public static final String FS_LIKE_API_NODE_LOGGING_FEATURE_FLAG = "fsLikeApiNodeLogging";

    AbstractAPIDeploymentInfra() {

    }

    AbstractAPIDeploymentInfra(String id, String stage, String userIdentifier, GovernCheckPolicy governCheckPolicy) {
        super(id, stage, userIdentifier, governCheckPolicy);
    }

    @Override
    public String getKey() {
        // The "api+" prefix keeps API infrastructure keys apart from other deployment kinds; an
        // infra with id "prod" gets the key "api+prod".
        return "api+" + id;
    }

    public abstract ApiNodeInfraManager getInfraManager(DKULogger logger);

    /**
     * Returns false here; subclasses may override it to turn on certificate trust for their nodes.
     */
    public boolean shouldTrustAllCertificates() {
        return false;
    }

    public static class CarbonAPISettings {
        public String carbonAPIURL;
    }

    /**
     * New infrastructures start in the Pull variant of activity monitoring.
     */
    public ActivityMonitoringSettings activityMonitoringSettings = new ActivityMonitoringSettings.Pull();

    public CarbonAPISettings carbonAPISettings = new CarbonAPISettings();

    /**
     * An immutable pair holding the event server URL and auth key chosen by getEventServer.
     */
    public static class EventServerRef {
        private final String eventServerURL;
        private final String eventServerAuthKey;
        public EventServerRef(String eventServerURL, String eventServerAuthKey) {
            this.eventServerURL = eventServerURL;
            this.eventServerAuthKey = eventServerAuthKey;
        }
        public String getEventServerURL() {
            return eventServerURL;
        }
        public String getEventServerAuthKey() {
            return eventServerAuthKey;
        }
    }

    public static class APINodeLogging {
        public boolean automaticallyConfigureFsLikeReporting;
        public boolean automaticallyConfigureEventServerReporting;

        public boolean nodesDirectoryManaged;
        public String eventServerURL;
        public String eventServerAuthKey;
        /**
         * Unlike the other booleans in this class, which default to false, this one starts true.
         */
        public boolean trustAllSSLCertificates = true;

        public boolean automaticallyConfigureKafkaReporting;
        public String kafkaConnectionName;
        public String kafkaTopic;

        public FsLikeSettings fsLikeSettings = new FsLikeSettings();

        /**
         * Builds a fresh reference on each call and changes no fields. When the directory is
         * enabled and its eventServerNodeId resolves to a node, that node's url and key are used.
         * In every other case, including an id that resolves to nothing, the eventServerURL and
         * eventServerAuthKey fields are returned as they stand.
         */
        public EventServerRef getEventServer() {
            // This handles the "Event Server was set by the node directory automatically" case
            var nd = SpringUtils.getBean(NodesDirectoryService.class).getNodesDirectoryUnsafe_AutoTXN();
            if (nd.enabled) {
                var ref = nd.getById(nd.eventServerNodeId);
                if (ref.isPresent())
                    return new EventServerRef(ref.get().url, ref.get().eventServerAuthKey);
            }
            return new EventServerRef(eventServerURL, eventServerAuthKey);
        }

        /**
         * Mutates this object. The lookup runs even when the directory is disabled. eventServerURL
         * is overwritten with the node's externalUrl, not its url, and only when the node is
         * managed. When it is not managed, the stored URL is left untouched.
         */
        public void checkNodesDirectoryLogManaged() {
            var nd = SpringUtils.getBean(NodesDirectoryService.class).getNodesDirectoryUnsafe_AutoTXN();
            var ref = nd.getById(nd.eventServerNodeId);
            this.nodesDirectoryManaged = nd.enabled && ref.isPresent();
            if (nodesDirectoryManaged) {
                this.eventServerURL = ref.get().externalUrl;
            }
        }

        public static class FsLikeSettings {
            public String connectionName;
            public String pathWithinConnection;
            public String bucket;
            /**
             * Output is partitioned by day unless configured otherwise.
             */
            public FsLikeTargetSettings.Period partitioningPeriod = FsLikeTargetSettings.Period.DAY;

            /**
             * Flushes after 10,000,000 bytes or after 900 seconds, which is 15 minutes.
             */
            public long flushEveryBytes = 10_000_000L;
            public long flushEveryS = 900L;

            public boolean folderByTopic = true;
            public boolean folderByRoutingKey = true;
        }
    }

    public abstract @NonNull APINodeLogging getNodeLogging();

    @Override
    public void encryptFields(PasswordEncryptionService passwordEncryptionService) {
        // Only the activity monitoring settings are passed to the encryption service in this
        // method.
        this.activityMonitoringSettings.encryptFields(passwordEncryptionService);
    }
}
