/*
 * Describes one image build: a name, the kind of base image, which builder runs it, an optional
 * base image reference, one settings object per builder type, and key-value properties.
 * imageBuilderType picks the live builder config. The push-config helpers read push targets only
 * from that builder, and equals and hashCode compare only that builder's config plus the type and
 * baseImage fields. Copying goes through the protected constructor, which deep-copies every
 * builder config and property.
 */
package com.daltetra.dip.containers.images;

import com.daltetra.dip.containers.images.builders.ImageBuilderUtils;
import com.daltetra.dip.coremodel.SimpleKeyValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class ImageBuildConfig {
    public String name;
    @Nullable public BaseImageType baseImageType;
    public ImageBuilderUtils.ImageBuilderType imageBuilderType;
    @Nullable public String baseImage;

    public enum BaseImageType {
        EXEC, SPARK, CDE, CDE_PLUGINS, API_DEPLOYER
    }

    public DockerBuilderConfig dockerBuilderConfig = new DockerBuilderConfig();
    public DKUInClusterBuilderConfig dkuInClusterBuilderConfig = new DKUInClusterBuilderConfig();
    public OpenshiftBuilderConfig openshiftBuilderConfig = new OpenshiftBuilderConfig();

    public List<SimpleKeyValue> properties = new ArrayList<>();

    public ImageBuildConfig(){}

    public ImageBuildConfig(ImageBuildConfig imageBuildConfig) {
        // Passes the source's own types, so the copy keeps the same base image type and builder
        // type.
        this(imageBuildConfig.baseImageType, imageBuildConfig.imageBuilderType, imageBuildConfig);
    }

    public ImageBuildConfig(BaseImageType baseImageType, ImageBuilderUtils.ImageBuilderType imageBuilderType) {
        this.baseImageType = baseImageType;
        this.imageBuilderType = imageBuilderType;
    }

    /**
     * Lets callers give new types while copying everything else; only the fields assigned below
     * come from the source.
     */
    protected ImageBuildConfig(BaseImageType baseImageType, ImageBuilderUtils.ImageBuilderType imageBuilderType, ImageBuildConfig imageBuildConfig) {
        this(baseImageType, imageBuilderType);
        baseImage = imageBuildConfig.baseImage;
        dockerBuilderConfig = imageBuildConfig.dockerBuilderConfig.deepCopy();
        dkuInClusterBuilderConfig = imageBuildConfig.dkuInClusterBuilderConfig.deepCopy();
        openshiftBuilderConfig = imageBuildConfig.openshiftBuilderConfig.deepCopy();
        // Appends a new SimpleKeyValue built from each source entry to the field-initialised list.
        imageBuildConfig.properties.forEach(kv -> properties.add(new SimpleKeyValue(kv)));
    }

    /**
     * Returns the live collection of the selected builder, not a copy. A null imageBuilderType
     * throws NullPointerException from the switch.
     */
    public Collection<ImagePushConfig> getPushConfigs() {
        return switch (imageBuilderType) {
            case DOCKER -> dockerBuilderConfig.pushConfigs;
            case DKU_IN_CLUSTER -> dkuInClusterBuilderConfig.pushConfigs;
            case OPENSHIFT -> openshiftBuilderConfig.pushConfigs;
        };
    }

    public Set<String> getPushConfigRepositoryURLs() {
        // Null URLs are dropped and duplicates collapse, so two push configs with the same URL
        // yield a one-element set.
        return getPushConfigs().stream().map(push -> push.repositoryURL).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    /**
     * Returns null when there are no push configs and throws when there are two or more. With
     * exactly one, its repositoryURL may itself be null.
     */
    public String getUniquePushConfigRepositoryUrlOrNull() {
        Collection<ImagePushConfig> pushConfigs = getPushConfigs();
        if (pushConfigs.isEmpty()) {
            return null;
        }
        if (pushConfigs.size() > 1) {
            throw new IllegalStateException("Build config has more than one push config");
        }
        return pushConfigs.iterator().next().repositoryURL;
    }

    public String getFirstPushConfigRepositoryURL() {
        // The set comes from Collectors.toSet, so with several distinct URLs the one returned
        // follows that set's iteration order.
        return getPushConfigRepositoryURLs().stream().findFirst().orElse(null);
    }

    public String getContainerExecImageKeyPrefix() {
        // Blank parts become empty strings: name exec with a null baseImage gives exec|, and both
        // blank gives |.
        return StringUtils.defaultIfBlank(name, "") + "|" + StringUtils.defaultIfBlank(baseImage, "");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof accepts subclass instances, unlike the builder configs, which require the
        // exact same class.
        if (!(o instanceof ImageBuildConfig that)) return false;
        if (baseImageType != that.baseImageType) return false;
        if (!Objects.equals(imageBuilderType, that.imageBuilderType) || !Objects.equals(baseImage, that.baseImage)) return false;
        // Reached only after the builder types match, so a null type on both sides throws here
        // instead of comparing as equal.
        switch (Objects.requireNonNull(imageBuilderType)) {
            case DOCKER -> {
                if (!dockerBuilderConfig.equals(that.dockerBuilderConfig)) return false;
            }
            case DKU_IN_CLUSTER -> {
                if (!dkuInClusterBuilderConfig.equals(that.dkuInClusterBuilderConfig)) return false;
            }
            case OPENSHIFT -> {
                if (!openshiftBuilderConfig.equals(that.openshiftBuilderConfig)) return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash;
        switch (Objects.requireNonNull(imageBuilderType)) {
            // Enum values are hashed by name(), which gives the same value on every run, unlike
            // Enum.hashCode.
            case DOCKER -> hash = Objects.hash(baseImageType == null ? null : baseImageType.name(), baseImage, imageBuilderType.name(), dockerBuilderConfig);
            case DKU_IN_CLUSTER -> hash = Objects.hash(baseImageType == null ? null : baseImageType.name(), baseImage, imageBuilderType.name(), dkuInClusterBuilderConfig);
            case OPENSHIFT -> hash = Objects.hash(baseImageType == null ? null : baseImageType.name(), baseImage, imageBuilderType.name(), openshiftBuilderConfig);
            // Needed so hash is definitely assigned; reached only for a builder type constant not
            // listed above.
            default -> throw new IncompatibleClassChangeError();
        }
        return hash;
    }
}
