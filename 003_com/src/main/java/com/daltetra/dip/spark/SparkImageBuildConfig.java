/*
 * Spark image build configuration that fixes the base image type to SPARK for new instances and
 * adds a description. deepCopy goes through the copy constructor, which keeps the source's base
 * image type and builder type.
 */
package com.daltetra.dip.spark;

import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.containers.images.builders.ImageBuilderUtils;

public class SparkImageBuildConfig extends ImageBuildConfig {
    public String description;

    /**
     * Without arguments the builder type defaults to DOCKER.
     */
    public SparkImageBuildConfig() {
        super(BaseImageType.SPARK, ImageBuilderUtils.ImageBuilderType.DOCKER);
    }

    public SparkImageBuildConfig(ImageBuilderUtils.ImageBuilderType imageBuilderType) {
        super(BaseImageType.SPARK, imageBuilderType);
    }

    /**
     * Reached from the one-argument copy constructor; the explicit types passed here take
     * precedence over those stored in the source.
     */
    public SparkImageBuildConfig(BaseImageType baseImageType, ImageBuilderUtils.ImageBuilderType imageBuilderType, SparkImageBuildConfig sparkImageBuildConfig) {
        super(baseImageType, imageBuilderType, sparkImageBuildConfig);
        this.name = sparkImageBuildConfig.name;
        this.description = sparkImageBuildConfig.description;
    }

    public SparkImageBuildConfig(SparkImageBuildConfig sparkImageBuildConfig) {
        this(sparkImageBuildConfig.baseImageType, sparkImageBuildConfig.imageBuilderType, sparkImageBuildConfig);
    }

    public SparkImageBuildConfig deepCopy() {
        return new SparkImageBuildConfig(this);
    }
}
