/*
 * Shared contract and helpers for comparing a stored deployment resource with its deployed copy.
 * Implementers supply the recoverable and unrecoverable difference reports. The default methods
 * derive yes/no answers and the combined report from those two. Static helpers format the
 * difference messages, mask secret values, and compare container image references by registry host
 * and name while ignoring the tag.
 */
package com.daltetra.dip.apideployer.datamodel.actual.common;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.StringUtils;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface DeploymentResourceComparator<T> {

    String CENSORED_STRING_PLACEHOLDER = "****";

    /**
     * Null values are rendered as empty strings inside the quotes rather than as "null".
     */
    static String outOfSyncFieldMessage(@Nonnull String field, @Nullable Object deployed, @Nullable Object stored) {
        return String.format(
            "Configuration field '%s' is currently deployed with the value '%s' but the value in the local configuration is '%s'.",
            field, Objects.toString(deployed, ""), Objects.toString(stored, ""));
    }

    static Set<SimpleKeyValue> censorValues(Collection<SimpleKeyValue> target) {
        return target.stream()
            .map(e -> new SimpleKeyValue(e.key, CENSORED_STRING_PLACEHOLDER))
            .collect(Collectors.toSet());
    }

    /**
     * Keys come from keySet, so they are unique and toMap cannot hit a duplicate-key collision.
     * Every value becomes "****".
     */
    static Map<String, String> censorValues(Map<String, String> target) {
        return target.keySet().stream()
            .map(k -> new AbstractMap.SimpleEntry<>(k, CENSORED_STRING_PLACEHOLDER))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Splits at the first "/", for example "reg.io/team/img:1.2" gives host "reg.io" and alias
     * "team/img:1.2". With no slash, or a slash at index 0, the host is "" and the alias is the
     * whole input.
     */
    static Pair<String, String> splitModelImageName(String modelImageName) {
        // The registry host
        String registryHost = "";
        // The image name (under a maybe different registry host), plus the tag
        String imageAlias = modelImageName;
        // Potential registry host is prefixing the image name, separated by a /
        int hostSeparatorIndex = modelImageName.indexOf("/");
        if (hostSeparatorIndex > 0) {
            registryHost = modelImageName.substring(0, hostSeparatorIndex);
            imageAlias = modelImageName.substring(hostSeparatorIndex+1);
        }
        return new Pair<>(registryHost, imageAlias);
    }

    /**
     * Cuts at the last ":" so "team/img:1.2" becomes "team/img". A colon at index 0 is not treated
     * as a tag separator.
     */
    static String getImageNameWithPrefix(String imageAlias) {
        String imageNameWithPrefix = imageAlias;
        // Remove from the alias the tag if it exists
        int aliasSeparatorIndex = imageAlias.lastIndexOf(":");
        if (aliasSeparatorIndex > 0) {
            imageNameWithPrefix = imageAlias.substring(0, aliasSeparatorIndex);
        }
        return imageNameWithPrefix;
    }

    /**
     * Differences in tag alone are never reported. "reg.io/img:1" versus "reg.io/img:2" share the
     * host "reg.io" and the name "img", so the set stays empty. Nulls are turned into "" before
     * splitting.
     */
    static Set<String> reportOutOfSyncImageNameFields(String storedImage, String deployedImage) {

        Set<String> outOfSyncFields = new HashSet<>();

        if (!StringUtils.equalsOrBothBlank(storedImage, deployedImage)) {
            // The registry host
            Pair<String, String> deployedRegistryHostAndImageAlias = splitModelImageName(Objects.toString(deployedImage, ""));
            Pair<String, String> storedRegistryHostAndImageAlias = splitModelImageName(Objects.toString(storedImage, ""));
            if (!StringUtils.equalsOrBothBlank(deployedRegistryHostAndImageAlias.first, storedRegistryHostAndImageAlias.first)) {
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                    "Registry host",
                    deployedRegistryHostAndImageAlias.first,
                    storedRegistryHostAndImageAlias.first
                ));
            }

            String deployedImageNameWithPrefix = DeploymentResourceComparator.getImageNameWithPrefix(
                deployedRegistryHostAndImageAlias.second
            );
            String storedImageNameWithPrefix = DeploymentResourceComparator.getImageNameWithPrefix(
                storedRegistryHostAndImageAlias.second
            );

            if (!StringUtils.equalsOrBothBlank(deployedImageNameWithPrefix, storedImageNameWithPrefix)) {
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                    "Images prefix",
                    deployedImageNameWithPrefix,
                    storedImageNameWithPrefix
                ));
            }
        }

        return outOfSyncFields;
    }

    Set<String> reportRecoverableOutOfSyncFields(@Nonnull T otherResource);

    Set<String> reportUnrecoverableOutOfSyncFields(@Nonnull T otherResource);

    /**
     * Short-circuits, so the unrecoverable report is computed only when no recoverable difference
     * is found.
     */
    default boolean isOutOfSync(@Nonnull T otherResource) {

        return isOutOfSyncRecoverable(otherResource) || isOutOfSyncUnrecoverable(otherResource);
    }

    default boolean isOutOfSyncUnrecoverable(@Nonnull T otherResource) {

        return !reportUnrecoverableOutOfSyncFields(otherResource).isEmpty();
    }

    default boolean isOutOfSyncRecoverable(@Nonnull T otherResource) {

        return !reportRecoverableOutOfSyncFields(otherResource).isEmpty();
    }

    /**
     * Unions both reports. Identical messages from the two sides appear once.
     */
    default Set<String> reportOutOfSyncFields(@Nonnull T otherResource) {
        Set<String> outOfSyncFields = new HashSet<>();

        outOfSyncFields.addAll(reportUnrecoverableOutOfSyncFields(otherResource));
        outOfSyncFields.addAll(reportRecoverableOutOfSyncFields(otherResource));

        return outOfSyncFields;
    }
}
