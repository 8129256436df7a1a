/*
 * One registry push target: a repository URL plus an optional pre-push hook mode and script.
 * Equality and hashing cover all three fields.
 */
package com.daltetra.dip.containers.images;

import java.util.Objects;

public class ImagePushConfig {
    public String repositoryURL;

    public enum ImagePrepushHookMode {
        NONE, ECR, ACR, GCR, SCS, CUSTOM
    }
    /**
     * Defaults to NONE, so a push config built with the no-arg constructor has a non-null mode.
     */
    public ImagePrepushHookMode prePushMode = ImagePrepushHookMode.NONE;
    public String prePushScript;

    public ImagePushConfig() {}

    public ImagePushConfig(String registryUrl, ImagePrepushHookMode prePushMode, String prePushScript) {
        this.repositoryURL = registryUrl;
        this.prePushMode = prePushMode;
        this.prePushScript = prePushScript;
    }

    public ImagePushConfig(ImagePushConfig pushConfig) {
        this.repositoryURL = pushConfig.repositoryURL;
        this.prePushMode = pushConfig.prePushMode;
        this.prePushScript = pushConfig.prePushScript;
    }

    public ImagePushConfig deepcopy() {
        return new ImagePushConfig(this);
    }

    @Override
    public boolean equals(Object o) {
        // A null argument or a non-ImagePushConfig fails the instanceof check and returns false;
        // subclass instances are accepted.
        if (!(o instanceof ImagePushConfig other)) return false;

        return Objects.equals(repositoryURL, other.repositoryURL) &&
                Objects.equals(prePushMode, other.prePushMode) &&
                Objects.equals(prePushScript, other.prePushScript);
    }

    @Override
    public int hashCode() {
        // prePushMode must be non-null here because name() is called on it; the name gives the
        // same hash on every run.
        return Objects.hash(repositoryURL, prePushMode.name(), prePushScript);
    }
}
