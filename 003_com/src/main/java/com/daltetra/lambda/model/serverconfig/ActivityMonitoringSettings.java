/*
 * Describes how activity statistics are gathered, as one of four subclasses whose mode value names
 * the choice: disabled, pulled from API nodes, or pushed to a deployer with either explicit or
 * automatically resolved settings. The PolyJSON annotation ties each mode string to its subclass,
 * with mode as the type property. Both push variants yield a PushExplicit through toPushSettings,
 * so a caller can push with one shape whichever variant is configured. Only PushExplicit holds a
 * secret, so only it overrides the encrypt and decrypt hooks.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

@PolyJSON(value = {
        @Mapping(value = ActivityMonitoringSettings.Disabled.class, type = "DISABLED"),
        @Mapping(value = ActivityMonitoringSettings.Pull.class, type = "PULL_FROM_API_NODES"),
        @Mapping(value = ActivityMonitoringSettings.PushExplicit.class, type = "PUSH_TO_DEPLOYER"),
        @Mapping(value = ActivityMonitoringSettings.PushAuto.class, type = "PUSH_TO_DEPLOYER_AUTO"),
}, typeProperty = "mode", enumClass = ActivityMonitoringSettings.Mode.class)
public abstract class ActivityMonitoringSettings {

    public enum Mode {DISABLED, PULL_FROM_API_NODES, PUSH_TO_DEPLOYER, PUSH_TO_DEPLOYER_AUTO}

    // Defaults to the pull mode; each subclass constructor overwrites it, so a freshly built
    // instance's mode matches its own class.
    public Mode mode = Mode.PULL_FROM_API_NODES;

    public static class Disabled extends ActivityMonitoringSettings {
        public Disabled() {
            mode = Mode.DISABLED;
        }
    }

    public static class Pull extends ActivityMonitoringSettings {
        public Pull() {
            mode = Mode.PULL_FROM_API_NODES;
        }
    }

    public static abstract class Push extends ActivityMonitoringSettings {
        public abstract PushExplicit toPushSettings();
    }

    public static class PushExplicit extends Push {
        public String activityServerAPIURL;
        public String apiKey;
        public boolean trustAllSSLCertificates;

        public PushExplicit() {
            mode = Mode.PUSH_TO_DEPLOYER;
        }

        @Override
        public PushExplicit toPushSettings() {
            return this;
        }

        /**
         * Replaces apiKey with its config-key encrypted form from the service; decryptFields below
         * does the reverse.
         */
        @Override
        public void encryptFields(PasswordEncryptionService passwordEncryptionService) {
            this.apiKey = passwordEncryptionService.ensureEncryptedWithConfigKey(this.apiKey);
        }

        @Override
        public void decryptFields(PasswordEncryptionService passwordEncryptionService) {
            this.apiKey = passwordEncryptionService.ensureDecryptedWithConfigKey(this.apiKey);
        }
    }

    public static class PushAuto extends Push {
        @Override
        public PushExplicit toPushSettings() {
            PushExplicit result = new PushExplicit();
            // The nodes directory is read on each call, so the returned settings follow the
            // directory's current deployer.
            NodesDirectory nd = SpringUtils.getBean(NodesDirectoryService.class).getNodesDirectoryUnsafe_AutoTXN();

            if (!nd.enabled) {
                throw new IllegalConfigurationException("Auto Push is not supported without a nodes directory.");
            }

            // Uses the node whose id is the configured remote deployer, or the current node when
            // no node has that id; orElse builds the fallback even when the lookup succeeds.
            NodesDirectory.NodeRef deployer = nd.getById(nd.remoteDeployerNodeId).orElse(nd.getCurrentNode());

            if (!deployer.configureDeployerServer)
                throw new IllegalConfigurationException("Auto Push is not supported without a deployer.");
            result.activityServerAPIURL = deployer.url + "/public/api/admin/monitoring/activity-metrics";
            // The key is copied as stored on the deployer node, and certificate checks stay on for
            // auto-resolved targets.
            result.apiKey = deployer.adminAPIKey;
            result.trustAllSSLCertificates = false;
            return result;
        }

        public PushAuto() {
            mode = Mode.PUSH_TO_DEPLOYER_AUTO;
        }
    }

    // No-op hooks by default; subclasses with secret fields override them.
    public void encryptFields(PasswordEncryptionService passwordEncryptionService) {
    }

    public void decryptFields(PasswordEncryptionService passwordEncryptionService) {
    }
}
