/*
 * Shared support for the container image builders: an enum of builder kinds, a factory that turns
 * an image build config into the matching builder, and a base builder class. The base class reads
 * string properties, runs an external command with a JSON string of secrets handed to the exec
 * helpers, and parses the command's JSON push report into per-image states and info messages. A
 * subclass typically fills a BuilderPayload (action, config, args), serializes it to JSON, runs
 * the command through runAndGetOutput, then calls processPushOutput or
 * processApiDeployerPushOutput on the bytes. A cluster id can also be resolved into an optional
 * kubeconfig path and context.
 */
package com.daltetra.dip.containers.images.builders;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.containers.exec.ContainerExecCodes;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SafeGsonWrapper;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class ImageBuilderUtils {

    public static enum ImageBuilderType {
        /**
         * Uses a docker daemon
         */
        DOCKER,

        /**
         * Uses an API-compatible docker server running in a cluster
         */
        DKU_IN_CLUSTER,

        /**
         * Uses Openshift to build and push images
         */
        OPENSHIFT
    }

    /**
     * Result of a push: one state per image/registry pair plus the info, warning or error messages
     * that go with them; both fields are public and are filled in place.
     */
    public static class ImagePushResult {
        public ArrayList<ImagePushState> states = new ArrayList<ImagePushState>();
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
    }

    /**
     * Outcome of pushing one image to one registry. The constructor's registryUrl is stored as
     * repositoryURL, and pushSucceeded is a boxed Boolean, so it may be null.
     */
    public static class ImagePushState {
        public final String baseImage;

        public final String repositoryURL;
        public final Boolean pushSucceeded;
        public final SerializedError pushError;

        public ImagePushState(String baseImage, String registryUrl, Boolean pushed, SerializedError error) {
            this.baseImage = baseImage;
            this.repositoryURL = registryUrl;
            this.pushSucceeded = pushed;
            this.pushError = error;
        }
    }

    /**
     * Encapsulates cluster connection parameters resolved from a cluster ID.
     * Used with other cluster related functions for build purpose.
     */
    public record ResolvedBuilderClusterConfig(@Nullable String kubeConfigPath, @Nullable String kubeContext) {
    }

    /* This class is only used to make sure we have a Java Map<String,String> when serializing secrets to be passed to builder */
    public static class BuilderSecrets {
        /**
         * LinkedHashMap keeps keys in the order they were added, so the JSON lists them in that
         * order; adding a key again overwrites its value but keeps its first position.
         */
        private final Map<String, String> secrets = new LinkedHashMap<>();

        public BuilderSecrets withKeyValue(String key, String value) {
            secrets.put(key, value);
            return this;
        }

        public String toJson() {
            return JSON.json(secrets);
        }
    }



    /**
     * Base for the builders, holding their string properties plus an optional build directory, log
     * tail and log file, which are handed to every command run.
     */
    public static abstract class BasicImageBuilder implements ImageBuilder {
        protected List<SimpleKeyValue> properties;
        protected final @Nullable File buildDir;
        protected final DKUtils.@Nullable SmartLogTailBuilder logTailBuilder;
        protected final @Nullable File log;

        public BasicImageBuilder(List<SimpleKeyValue> properties, @Nullable File buildDir, DKUtils.@Nullable SmartLogTailBuilder logTailBuilder, @Nullable File log) {
            this.properties = properties;
            this.buildDir = buildDir;
            this.logTailBuilder = logTailBuilder;
            this.log = log;
        }

        /**
         * Linear scan where the first matching key wins; StringUtils.equals also matches a null
         * key to a property whose key is null. Returns null when no property matches.
         */
        public @Nullable String getProperty(String key) {
            for (SimpleKeyValue p : properties) {
                if (StringUtils.equals(key, p.key)) {
                    return p.value;
                }
            }
            return null;
        }

        /**
         * Blank values fall back too: a property stored as "" or "  " returns defaultValue, just
         * like a missing one.
         */
        public String getProperty(String key, String defaultValue) {
            return StringUtils.defaultIfBlank(getProperty(key), defaultValue);
        }

        /**
         * Runs the given command and captures the output.
         * If the command fails (non-zero return code), an IOException is thrown.
         *
         * @param command       The command to run. First element is the binary
         * @param extraEnv      Extra environment variables to be set
         * @param secrets       Secrets to be filtered
         * @param unfiltered    If true, the output won't be filtered
         * @return the resulting output
         */
        protected byte[] runAndGetOutput(List<String> command, @Nullable Map<String, String> extraEnv, @Nullable String secrets, boolean unfiltered) throws IOException, InterruptedException {
            // A null secrets argument becomes an empty JSON object, so the exec helpers always
            // receive a JSON string, the same shape BuilderSecrets.toJson produces.
            if (secrets == null) {
                secrets = "{}";
            }
            // The unfiltered variant receives no log file; the mirrored variant also gets the log
            // file and a trailing null argument.
            if (unfiltered) {
                return DKUtils.execAndGetOutputLogUnfilteredSanitized(command.toArray(new String[0]), extraEnv, secrets, buildDir, logTailBuilder);
            } else {
                return DKUtils.execAndGetOutputMirrorSanitized(command.toArray(new String[0]), extraEnv, secrets, buildDir, logTailBuilder, log, null);
            }
        }

        protected ImagePushResult processPushOutput(byte[] output, InfoMessage.@Nullable InfoMessages messages) {
            // The output is decoded as UTF-8 and must be a JSON array of objects whose keys match
            // BuilderPushResponse's fields: image, registry, success, error.
            final var response = JSON.<List<BuilderPushResponse>>parse(new String(output, StandardCharsets.UTF_8), new TypeToken<List<BuilderPushResponse>>() {});

            var ret = new ImagePushResult();
            // Each entry yields one state, and the error text goes only into the message, never
            // into the state's pushError. Example: {image:"a:1", registry:"r", success:false,
            // error:"denied"} gives the state (a:1, r, false, null) and the error "Could not push
            // a:1 to r : denied".
            response.forEach(state -> {
                ret.states.add(new ImagePushState(state.image, state.registry, state.success, null));
                if (state.success) {
                    ret.messages.withInfo(ContainerExecCodes.INFO_CONTAINER_IMAGE_PUSH_OK,
                        "Successfully pushed " + state.image + " to " + state.registry);
                } else {
                    ret.messages.withError(ContainerExecCodes.ERR_CONTAINER_IMAGE_PUSH_FAILED,
                        "Could not push " + state.image + " to " + state.registry + " : " + state.error, state.error);
                }
            });
            // The caller's messages, when given, receive the merged messages; the returned result
            // still carries its own messages either way.
            if (messages != null) {
                messages.mergeFrom(ret.messages);
            }

            return ret;
        }

        /**
         * Expects exactly one entry, though the assert only runs when assertions are enabled. An
         * empty list makes get() throw NoSuchElementException, and any entries after the first are
         * ignored. Only the error field is checked, so a null error counts as success whatever the
         * success flag says.
         */
        protected void processApiDeployerPushOutput(byte[] output) throws IOException {
            final var response = JSON.<List<BuilderPushResponse>>parse(new String(output, StandardCharsets.UTF_8), new TypeToken<List<BuilderPushResponse>>() {});
            assert(response.size() == 1);

            var result = response.stream().findFirst().get();
            if (result.error != null) {
                throw new IOException(result.error);
            }
        }

    }

    /**
     * Gson serializes this whole object, giving {"action": ..., "config": {...}, "args": {...}};
     * the gson field is transient, so Gson's default handling leaves it out of the JSON.
     */
    protected static class BuilderPayload {
        private final String action;
        private HashMap<String, Object> config = new HashMap<>();
        private HashMap<String, Object> args = new HashMap<>();
        private transient SafeGsonWrapper gson = JSON.gson();

        public BuilderPayload(String action) {
            this.action = action;
        }

        protected void addConfig(String key, Object value) {
            this.config.put(key, value);
        }

        protected void addArg(String key, Object value) {
            this.args.put(key, value);
        }

        protected void addRegistry(Object value) {
            // The list is created on the first call and then appended to. The unchecked cast
            // throws ClassCastException if "registries" was earlier set through addConfig with a
            // value that is not an ArrayList.
            var registries = (ArrayList<Object>)this.config.computeIfAbsent("registries", (_v) -> new ArrayList<>());
            registries.add(value);
            this.config.put("registries", registries);
        }

        protected void addOpt(String value) {
            // Same pattern as addRegistry, but for the "opts" list inside args.
            var opts = (ArrayList<String>) this.args.computeIfAbsent("opts", (_v) -> new ArrayList<>());
            opts.add(value);
            this.args.put("opts", opts);
        }

        protected String toJson() {
            return gson.toJson(this);
        }
    }

    protected static void enrichProxySettings(Map<String, String> env, @Nullable ProxySettings proxySettings) {
        if (proxySettings != null && proxySettings.hasProxy()) {
            env.put("HTTP_PROXY", "http://" + proxySettings.getAsString());
            env.put("HTTPS_PROXY", "http://" + proxySettings.getAsString());
        }
    }

    /**
     * Field names must match the keys in the builder's JSON output, since they are filled by JSON
     * parsing.
     */
    protected static class BuilderPushResponse {
        String image;
        String registry;
        boolean success;
        @Nullable String error;

        BuilderPushResponse(String image, String registry, boolean success, @Nullable String error) {
            this.image = image;
            this.registry = registry;
            this.success = success;
            this.error = error;
        }
    }

    public static ImageBuilder createFrom(ImageBuildConfig config, @Nullable File buildDir, DKUtils.@Nullable SmartLogTailBuilder logTailBuilder, @Nullable File log) {
        // Each enum value picks its own sub-config from the build config. A null imageBuilderType
        // makes the switch throw NullPointerException rather than reach the default branch.
        return switch (config.imageBuilderType) {
            case DOCKER -> new DockerImageBuilder(config.dockerBuilderConfig, config.properties, buildDir, logTailBuilder, log);
            case DKU_IN_CLUSTER -> new DKUInClusterImageBuilder(config.dkuInClusterBuilderConfig, config.properties, buildDir, logTailBuilder, log);
            case OPENSHIFT -> new OpenshiftImageBuilder(config.openshiftBuilderConfig, config.properties, buildDir, logTailBuilder, log);
            default -> throw new IllegalArgumentException("Unexpected builder type " + config.imageBuilderType);
        };
    }

    public static ResolvedBuilderClusterConfig resolveBuilderClusterConfig(@Nullable String clusterId) throws IOException {
        // A blank id or "__builtin__" gives both fields as null, which leaves callers with no
        // kubeconfig or context to pass.
        if (StringUtils.isBlank(clusterId) || Objects.equals(clusterId, "__builtin__")) {
            return new ResolvedBuilderClusterConfig(null, null);
        }
        ClusterSettings clusterSettings = null;
        try {
            // The lookup runs under internal admin auth, and a security failure is rethrown
            // unchecked. The blank checks below turn empty overrides into null, so each field ends
            // up either non-blank or null.
            clusterSettings = new ClusterSelector().selectForCluster(DSSAuthCtx.internalAdminAuth(), "__builtin__", clusterId);
        } catch (DKUSecurityException e) {
            throw new RuntimeException(e);
        }
        return new ResolvedBuilderClusterConfig(
            StringUtils.defaultIfBlank(clusterSettings.getContainerSettings().executionConfigsGenericOverrides.kubeConfigPath, null),
            StringUtils.defaultIfBlank(clusterSettings.getContainerSettings().executionConfigsGenericOverrides.kubeCtlContext, null));
    }
}
