/*
 * Holds one target's configuration: which topics and routing keys it accepts, whether it writes to
 * a streaming endpoint or to a path in a file-like connection, the user it runs as, and how output
 * files are rotated and arranged into folders. requiredAuthKey is the only field passed through
 * PasswordEncryptionService.
 */
package com.daltetra.dip.processors;

import com.daltetra.dip.filters.RoutingKeyFiltering;
import com.daltetra.dip.filters.TopicsFiltering;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;

import java.util.HashSet;
import java.util.Set;

public class ConnectionPathTargetProcessorSettings {
    public TopicsFiltering topicsFiltering = TopicsFiltering.ALL;
    public Set<String> topics = new HashSet<>();

    public RoutingKeyFiltering routingKeysFiltering = RoutingKeyFiltering.ALL;
    public Set<String> routingKeys = new HashSet<>();

    public String requiredAuthKey;

    /**
     * Encrypts requiredAuthKey in place under the caller's auth context, leaving it as is when it
     * is already encrypted or empty. The field path must match the one decryptFields uses.
     */
    public void encryptFields(AuthCtx authCtx, PasswordEncryptionService passwordEncryptionService) {
        this.requiredAuthKey = passwordEncryptionService.encryptIfNotEncryptedOrEmpty(
            DKUSecretAccessCtx.forEncryption()
                .authCtx(authCtx)
                .category(DKUSecretAccessCtx.Category.DSS_CORE)
                .field("generalSettings.eventServerSettings.targets.requiredAuthKey")
                .build(),
            this.requiredAuthKey);
    }

    /**
     * Reverses encryptFields using the internal admin context, with the secret marked hidden. The
     * value is left as is when it is not encrypted.
     */
    public void decryptFields(PasswordEncryptionService passwordEncryptionService) {
        this.requiredAuthKey = passwordEncryptionService.decryptIfEncrypted(
            DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.HIDDEN)
                .internalAdminAuthCtx()
                .category(DKUSecretAccessCtx.Category.DSS_CORE)
                .field("generalSettings.eventServerSettings.targets.requiredAuthKey")
                .build(),
            this.requiredAuthKey);
    }

    public enum TargetType {
        STREAMING_ENDPOINT,
        FILE_LIKE_CONNECTION_PATH
    }

    public TargetType type;
    public String runAs;

    // Destination - streaming endpoints
    public String streamingEndpointProjectKey;
    public String streamingEndpointId;

    // Destination - file-like path
    public String fileLikeConnectionName;
    public String fileLikePathWithinConnection;
    /**
     * Used only when the connection itself names no bucket or container.
     */
    public String bucket;

    // File rotation
    public TimeDimension.Period partitioningPeriod = TimeDimension.Period.DAY;
    /**
     * A writer is closed once its written bytes exceed this value. Zero or less turns off size
     * rotation.
     */
    public long flushEveryBytes = 10_000_000;
    /**
     * Seconds between timed flushes, 900 by default. Zero or less starts no timer.
     */
    public long flushEveryS = 15 * 60;

    // Hierarchical section
    public boolean folderByTopic = true;
    public boolean folderByRoutingKey = true;
    /**
     * When blank, no node level is added to the path.
     */
    public String nodeFolder;

}
