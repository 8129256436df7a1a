package com.daltetra.gh.core.models.artifacts;

/**
 * What a creation returns: the id of the new artifact.
 */
public class ArtifactDescription {
    public String artifactId;

    public static ArtifactDescription build(String artifactId) {
        ArtifactDescription artifactDescription = new ArtifactDescription();
        artifactDescription.artifactId = artifactId;
        return artifactDescription;
    }
}
