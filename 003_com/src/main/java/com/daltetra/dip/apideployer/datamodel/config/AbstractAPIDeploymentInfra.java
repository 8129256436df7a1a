/*
 * Holds the settings shared by API deployment infrastructures: a Carbon API URL, plus node logging
 * settings that each subclass supplies through getNodeLogging. The logging settings pick the event
 * server in one of two ways. If the nodes directory is enabled and knows the configured event
 * server node, that entry is used. Otherwise the locally stored URL and key are used.
 * getEventServer returns the chosen pair as an immutable EventServerRef, while
 * checkNodesDirectoryLogManaged writes the directory outcome back into the logging fields.
 */
package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.server.SpringUtils;

import java.util.Optional;

/**
 * Common settings for API infras (K8S, static)
 */
public abstract class AbstractAPIDeploymentInfra extends AbstractDeploymentInfra {

    public static enum ApiDeploymentInfraType {
        STATIC, K8S
    }

    public static class CarbonAPISettings {
        public String carbonAPIURL;
    }

    public static class APINodeLogging {
        //Settings for event server
        public boolean automaticallyConfigureEventServerReporting;
        public boolean nodesDirectoryManaged;
        public String eventServerURL;
        public String eventServerAuthKey;
        /**
         * Defaults to true, so certificate checks are off unless a config sets this to false.
         */
        public boolean trustAllSSLCertificates = true;

        //Settings for Kafka
        public boolean automaticallyConfigureKafkaReporting;
        public String kafkaConnectionName;
        public String kafkaTopic;

        /**
         * The directory entry's internal url and key win over the local fields. The local pair is
         * used when the directory is disabled or has no node for eventServerNodeId, and either
         * local value may be null.
         */
        public EventServerRef getEventServer() {
            NodesDirectory nd = SpringUtils.getBean(NodesDirectoryService.class).getNodesDirectoryUnsafe_AutoTXN();
            if (nd.enabled) {
                Optional<NodesDirectory.NodeRef> ref = nd.getById(nd.eventServerNodeId);
                if (ref.isPresent()) {
                    return new EventServerRef(ref.get().url, ref.get().eventServerAuthKey);
                }
            }
            return new EventServerRef(eventServerURL, eventServerAuthKey);
        }

        /**
         * The lookup runs even when the directory is disabled, but nodesDirectoryManaged ends true
         * only if the directory is enabled and the node exists. Only then is eventServerURL
         * replaced, with the node's externalUrl rather than the url that getEventServer uses. The
         * auth key is never changed here.
         */
        public void checkNodesDirectoryLogManaged() {
            NodesDirectory nd = SpringUtils.getBean(NodesDirectoryService.class).getNodesDirectoryUnsafe_AutoTXN();
            Optional<NodesDirectory.NodeRef> ref = nd.getById(nd.eventServerNodeId);
            nodesDirectoryManaged = nd.enabled && ref.isPresent();
            if (nodesDirectoryManaged) {
                eventServerURL = ref.get().externalUrl;
            }
        }
    }

    /**
     * Holds the resolved URL and key. Both fields are final, so the values cannot change after
     * construction.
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

    public CarbonAPISettings carbonAPISettings = new CarbonAPISettings();

    public abstract APINodeLogging getNodeLogging();

    /**
     * Leaves every field at its initializer, such as a fresh CarbonAPISettings.
     */
    AbstractAPIDeploymentInfra() {

    }

    AbstractAPIDeploymentInfra(String id, String stage, String userIdentifier, GovernCheckPolicy governCheckPolicy) {
        super(id, stage, userIdentifier, governCheckPolicy);
    }

}
