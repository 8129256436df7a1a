/*
 * Detects drift between a deployment's stored configuration and what is actually deployed.
 * Implementations supply two lists of difference messages, recoverable and unrecoverable. The
 * default methods derive the out-of-sync checks and a merged report from those two lists. Static
 * helpers build the human-readable messages, mask secret values so that only keys are compared,
 * and split image names into registry host and image prefix.
 */
package com.daltetra.dip.deployer.common.datamodel.actual;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.utils.CollectorUtils;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.StringUtils;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public interface DeploymentResourceComparator<T> {
    /**
     * Every masked value becomes this same string, so two masked collections differ only by their
     * keys.
     */
    String CENSORED_STRING_PLACEHOLDER = "****";

    /**
     * Nulls print as empty text, so a missing value and an empty string give the same message.
     */
    static String outOfSyncFieldMessage(@NonNull String field, @Nullable Object deployed, @Nullable Object stored) {
        return String.format("Configuration field '%s' is currently deployed with the value '%s' but the value in the local configuration is '%s'.",
                field, Objects.toString(deployed, ""), Objects.toString(stored, ""));
    }

    /**
     * Builds one message per mismatched item, naming the deployment or the infrastructure settings
     * as the source of the expected value.
     */
    static @NonNull Set<String> compareResources(@NonNull Collection<ComparisonItem> items) {
        String template = "Actual deployment's \"%s\" property value is %s, but the value in %s settings is %s.";
        Set<String> messages = new HashSet<>();

        for (ComparisonItem item : items) {
            // An item whose expected value StringUtils.nullIfBlank maps to null is skipped, since
            // there is nothing to enforce. For example, actual null, expected "2", descriptor
            // "replicas" on a deployment setting gives: Actual deployment's "replicas" property
            // value is not specified, but the value in deployment settings is "2".
            if (StringUtils.nullIfBlank(item.expected) != null && !Objects.equals(item.actual, item.expected)) {
                messages.add(String.format(
                        template,
                        item.descriptor,
                        item.actual == null ? "not specified" : String.format("\"%s\"", item.actual),
                        item.isDeploymentSetting ? "deployment" : "infrastructure",
                        String.format("\"%s\"", item.expected)));
            }
        }

        // The result is a HashSet, so identical messages collapse and their order is not kept.
        return messages;
    }

    /**
     * Censors all values in the given set of SimpleKeyValue objects, returning a new set where each value is replaced
     * with "****".
     * This method is useful for protecting sensitive information, especially when comparing configurations between
     * deployments where only the keys are relevant.
     */
    static @NonNull Set<SimpleKeyValue> censorValues(@Nullable Collection<SimpleKeyValue> target) {
        // A null input yields an empty set. Keys that were distinct stay distinct, and each value
        // becomes the placeholder.
        if (target == null) {
            return Collections.emptySet();
        } else {
            return target.stream()
                    .map(e -> new SimpleKeyValue(e.key, CENSORED_STRING_PLACEHOLDER))
                    .collect(Collectors.toSet());
        }
    }

    /**
     * Censors all values in the given map, returning a new map where each value is replaced with "****".
     * This method is useful for protecting sensitive information, especially when comparing configurations between
     * deployments where only the keys are relevant.
     */
    static @NonNull Map<String, String> censorValues(@Nullable Map<String, String> target) {
        // A null input yields an empty map. Each key is kept and mapped to the placeholder.
        if (target == null) {
            return Collections.emptyMap();
        } else {
            return target.keySet().stream()
                    .map(k -> new AbstractMap.SimpleEntry<>(k, CENSORED_STRING_PLACEHOLDER))
                    .collect(CollectorUtils.toMap());
        }
    }

    /**
     * Splits at the first slash only when it is not at position 0. "reg.io/team/model:v1" gives
     * ("reg.io", "team/model:v1"), while "model:v1" or "/model" gives ("", the whole name).
     */
    static Pair<String, String> splitModelImageName(String modelImageName) {
        String registryHost = "";
        String imageAlias = modelImageName;
        int hostSeparatorIndex = modelImageName.indexOf("/");
        if (hostSeparatorIndex > 0) {
            registryHost = modelImageName.substring(0, hostSeparatorIndex);
            imageAlias = modelImageName.substring(hostSeparatorIndex + 1);
        }
        return new Pair<>(registryHost, imageAlias);
    }

    /**
     * Drops the text after the last colon when that colon is not at position 0. "team/model:v1"
     * gives "team/model".
     */
    static String getImageNameWithPrefix(String imageAlias) {
        String imageNameWithPrefix = imageAlias;
        int aliasSeparatorIndex = imageAlias.lastIndexOf(":");
        if (aliasSeparatorIndex > 0) {
            imageNameWithPrefix = imageAlias.substring(0, aliasSeparatorIndex);
        }
        return imageNameWithPrefix;
    }

    /**
     * @param storedImage The image currently stored in the deployment configuration, in the form
     *                    "registryHost/imagePrefix/imageName:tag"
     * @param deployedImage The image actually deployed in the infrastructure
     */
    static Set<String> reportOutOfSyncImageNameFields(String storedImage, String deployedImage) {
        Set<String> outOfSyncFields = new HashSet<>();
        // Only the registry host and the name before the tag are compared, so "r/m:v1" against
        // "r/m:v2" yields an empty set.
        if (!StringUtils.equalsOrBothBlank(storedImage, deployedImage)) {
            // the images differ: report which of their parts are out of sync
            Pair<String, String> deployedRegistryHostAndImageAlias = splitModelImageName(Objects.toString(deployedImage, ""));
            Pair<String, String> storedRegistryHostAndImageAlias = splitModelImageName(Objects.toString(storedImage, ""));
            if (!StringUtils.equalsOrBothBlank(deployedRegistryHostAndImageAlias.first, storedRegistryHostAndImageAlias.first)) {
                // Arguments go deployed first, then stored, matching the parameter order of
                // outOfSyncFieldMessage.
                outOfSyncFields.add(outOfSyncFieldMessage("Registry host", deployedRegistryHostAndImageAlias.first, storedRegistryHostAndImageAlias.first));
            }

            String deployedImageNameWithPrefix = getImageNameWithPrefix(deployedRegistryHostAndImageAlias.second);
            String storedImageNameWithPrefix = getImageNameWithPrefix(storedRegistryHostAndImageAlias.second);
            if (!StringUtils.equalsOrBothBlank(deployedImageNameWithPrefix, storedImageNameWithPrefix)) {
                outOfSyncFields.add(outOfSyncFieldMessage("Images prefix", deployedImageNameWithPrefix, storedImageNameWithPrefix));
            }
        }
        return outOfSyncFields;
    }

    Set<String> reportRecoverableOutOfSyncFields(@NonNull T otherResource);

    Set<String> reportUnrecoverableOutOfSyncFields(@NonNull T otherResource);

    /**
     * The recoverable check runs first, and the unrecoverable one runs only when it finds nothing.
     */
    default boolean isOutOfSync(@NonNull T otherResource) {
        return this.isOutOfSyncRecoverable(otherResource) || this.isOutOfSyncUnrecoverable(otherResource);
    }

    default boolean isOutOfSyncUnrecoverable(@NonNull T otherResource) {
        return !this.reportUnrecoverableOutOfSyncFields(otherResource).isEmpty();
    }

    default boolean isOutOfSyncRecoverable(@NonNull T otherResource) {
        return !this.reportRecoverableOutOfSyncFields(otherResource).isEmpty();
    }

    /**
     * The unrecoverable and recoverable messages are merged into one set. A message that appears
     * in both lists appears once.
     */
    default Set<String> reportOutOfSyncFields(@NonNull T otherResource) {
        Set<String> outOfSyncFields = new HashSet<>();
        outOfSyncFields.addAll(this.reportUnrecoverableOutOfSyncFields(otherResource));
        outOfSyncFields.addAll(this.reportRecoverableOutOfSyncFields(otherResource));
        return outOfSyncFields;
    }
}
