/*
 * Image build configuration for container execution images, defaulting to the EXEC base type and
 * Docker builder. It adds an isFinal flag, and its copy constructors let callers retag an existing
 * configuration with another base type, as the pusher does for CDE images.
 */
package com.daltetra.dip.containers.images;

import com.daltetra.dip.containers.images.builders.ImageBuilderUtils;
import com.daltetra.j2py.annotations.PyModel;

@PyModel
public class ContainerExecImageBuildConfig extends ImageBuildConfig {
    public boolean isFinal = false;

    public ContainerExecImageBuildConfig() {
        super(BaseImageType.EXEC, ImageBuilderUtils.ImageBuilderType.DOCKER);
    }

    public ContainerExecImageBuildConfig(ImageBuilderUtils.ImageBuilderType imageBuilderType) {
        super(BaseImageType.EXEC, imageBuilderType);
    }

    public ContainerExecImageBuildConfig(BaseImageType baseImageType, ImageBuilderUtils.ImageBuilderType imageBuilderType) {
        super(baseImageType, imageBuilderType);
    }

    /**
     * Keeps the source's builder type but overrides its base type, producing for example a CDE
     * copy of an EXEC configuration.
     */
    public ContainerExecImageBuildConfig(BaseImageType baseImageType, ContainerExecImageBuildConfig imageBuildConfig) {
        this(baseImageType, imageBuildConfig.imageBuilderType, imageBuildConfig);
    }

    public ContainerExecImageBuildConfig(ContainerExecImageBuildConfig imageBuildConfig) {
        this(imageBuildConfig.baseImageType, imageBuildConfig.imageBuilderType, imageBuildConfig);
    }

    /**
     * All copy constructors end here: the superclass copies shared fields, then name and isFinal
     * are copied explicitly.
     */
    public ContainerExecImageBuildConfig(
            BaseImageType baseImageType,
            ImageBuilderUtils.ImageBuilderType imageBuilderType,
            ContainerExecImageBuildConfig imageBuildConfig
    ) {
        super(baseImageType, imageBuilderType, imageBuildConfig);
        this.name = imageBuildConfig.name;
        this.isFinal = imageBuildConfig.isFinal;
    }

    /**
     * Produces a copy with the same base type and builder type through the copy constructor.
     */
    public ContainerExecImageBuildConfig deepCopy() {
        return new ContainerExecImageBuildConfig(this);
    }
}
