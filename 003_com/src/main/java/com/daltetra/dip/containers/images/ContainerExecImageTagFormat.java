/*
 * Chooses whether an image tag holds only the image version or the code env too.
 */
package com.daltetra.dip.containers.images;

public enum ContainerExecImageTagFormat {
    IMAGE_VERSION_ONLY,
    CODE_ENV_AND_IMAGE_VERSION
}
