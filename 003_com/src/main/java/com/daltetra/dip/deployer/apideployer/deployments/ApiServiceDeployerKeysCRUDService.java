/*
 * Keeps one deployer key per deployment id in an in-memory map, loaded once at startup from
 * deployer-keys.json under the api-deployer directory and rewritten in full on every save. A
 * static Gson adapter controls how each DeployerKey is written and read, passing the key string
 * through PasswordEncryptionService on both sides. createIfNeeded calls save with a freshly
 * generated secret when a deployment has no key or its key is past the rotation threshold, and get
 * returns the stored string. The public methods are synchronized on the instance, so lookups,
 * rotation and file writes on the shared map do not interleave.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.ApiKeyUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class ApiServiceDeployerKeysCRUDService {

    /**
     * Configuration property giving the age in days beyond which createIfNeeded replaces a key; it
     * is read on each call, with a default of 7.
     */
    public static final String DEPLOYMENT_DEPLOYER_KEY_ROTATION_THRESHOLD_DAYS = "dku.apideployer.deployment.deployerKeyRotationThresholdDays";
    public static final String DEPLOYER_KEYS_FILENAME = "deployer-keys.json";

    private Map<String, DeployerKey> deploymentIdToDeployerKey = new HashMap<>();
    private static final DKULogger logger = DKULogger.getLogger("dku.features.apideployer.deployerkeysservice");

    static {
        // Registered once when the class loads, so the map read in init and written in save goes
        // through this adapter for every DeployerKey.
        JSON.registerAdapter(DeployerKey.class, new JSON.Adapter<DeployerKey>() {
            public JsonElement serialize(DeployerKey deployerKey, Type type, JsonSerializationContext ctx) {
                final JsonObject ret = new JsonObject();
                ret.add("timestamp", ctx.serialize(deployerKey.timestamp));
                // The key string passes through ensureEncryptedWithConfigKey before it is written,
                // and through ensureDecryptedWithConfigKey on read, so the map holds the value
                // returned on read.
                ret.add("deployerKey", ctx.serialize(SpringUtils.getBean(PasswordEncryptionService.class)
                        .ensureEncryptedWithConfigKey(deployerKey.deployerKey)));
                return ret;
            }

            public DeployerKey deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext ctx)
                    throws JsonParseException {
                final JsonObject jsonObj = jsonElement.getAsJsonObject();
                long timestamp = ctx.deserialize(jsonObj.get("timestamp"), Long.class);
                String deployerKey = SpringUtils.getBean(PasswordEncryptionService.class)
                        .ensureDecryptedWithConfigKey(ctx.deserialize(jsonObj.get("deployerKey"), String.class));
                return new DeployerKey(deployerKey, timestamp);
            }
        });
    }

    /**
     * Pairs a key string with the epoch milliseconds at which it was stored; that timestamp drives
     * rotation in createIfNeeded.
     */
    public static class DeployerKey {
        String deployerKey;
        long timestamp;

        public DeployerKey(String deployerKey) {
            this.deployerKey = deployerKey;
            this.timestamp = System.currentTimeMillis();
        }

        public DeployerKey(String deployerKey, long timestamp) {
            this.deployerKey = deployerKey;
            this.timestamp = timestamp;
        }
    }

    protected File deployerKeysFile() {
        return DKUApp.getFile("api-deployer", DEPLOYER_KEYS_FILENAME);
    }

    /**
     * A missing file leaves the map empty. A read or parse failure is only logged and also leaves
     * the map empty, and the next save then writes the file from whatever the map holds.
     */
    @PostConstruct
    private void init() {
        final File deployerKeysFile = deployerKeysFile();
        try {
            if (deployerKeysFile.exists() && deployerKeysFile.isFile()) {
                this.deploymentIdToDeployerKey =
                        JSON.parseFile(deployerKeysFile, new TypeToken<Map<String, DeployerKey>>() {
                        });
            }
        } catch (Exception e) {
            logger.error("Could not load the deployer keys of the api deployer", e);
        }
    }

    public synchronized @Nullable String get(String deploymentId) throws IOException {
        final DeployerKey deployerKey = deploymentIdToDeployerKey.getOrDefault(deploymentId, null);
        if (deployerKey == null) {
            return null;
        }
        return deployerKey.deployerKey;
    }

    /**
     * Rotation compares whole days: with the default threshold of 7, a key 8 days old is replaced,
     * while one exactly 7 days old is kept.
     */
    public synchronized void createIfNeeded(String deploymentId) throws IOException {
        final DeployerKey deployerKey = deploymentIdToDeployerKey.getOrDefault(deploymentId, null);
        int rotationThresholdDays =
                DKUApp.getProperty(DEPLOYMENT_DEPLOYER_KEY_ROTATION_THRESHOLD_DAYS, 7);
        if (deployerKey != null) {
            if (DKUDateUtils.daysBetweenLocal(deployerKey.timestamp, System.currentTimeMillis()) > rotationThresholdDays) {
                logger.traceV("The deployer key for %s is older than %s days, recreating one", deploymentId,
                        rotationThresholdDays);
                save(deploymentId, ApiKeyUtils.generateApiKeySecret());
            }
        } else { // automatically create a deployer key if not present
            save(deploymentId, ApiKeyUtils.generateApiKeySecret());
        }
    }

    /**
     * A null key removes the entry; any other key replaces it with a new DeployerKey stamped with
     * the current time. The map is changed before the file is written, so if the write throws
     * IOException, memory already differs from disk.
     */
    public synchronized void save(String deploymentId, @Nullable String deployerKey) throws IOException {
        if (deployerKey == null) {
            this.deploymentIdToDeployerKey.remove(deploymentId);
        } else {
            this.deploymentIdToDeployerKey.put(deploymentId, new DeployerKey(deployerKey));
        }
        JSON.prettyToFile(this.deploymentIdToDeployerKey, deployerKeysFile());
    }

}
