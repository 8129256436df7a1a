/*
 * Packs an artifact id with up to three auto-governance configurations: one labelled the resolved
 * parent, the parent's own, and the artifact's own, which may be null. A source value is attached
 * to the parent's configuration. The static build factory only copies its five arguments into the
 * fields by reference. Nothing checks that the configurations belong to the named artifact or
 * agree with one another.
 */
package com.daltetra.gh.core.models.governance;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class ArtifactAutoGovernanceConfigurationWithResolvedParent {
    public String                                                         artifactId;

    /**
     * Typed as the polymorphic base, so any of the model, project or instance variants can be held
     * here and in the next field.
     */
    public ArtifactAutoGovernanceConfiguration                            resolvedParentArtifactAutoGovernanceConfiguration;
    public ArtifactAutoGovernanceConfiguration                            parentArtifactAutoGovernanceConfiguration;

    public AutoGovernanceConfigurationSource parentArtifactAutoGovernanceConfigurationSource;

    /**
     * Nullable, unlike the other configuration fields.
     */
    public @Nullable ArtifactAutoGovernanceConfiguration                  artifactAutoGovernanceConfiguration;

    /**
     * Assigns each argument to the matching field unchanged; no argument is checked or copied.
     */
    public static ArtifactAutoGovernanceConfigurationWithResolvedParent build(
            String artifactId,
            ArtifactAutoGovernanceConfiguration resolvedParentArtifactAutoGovernanceConfiguration,
            ArtifactAutoGovernanceConfiguration parentArtifactAutoGovernanceConfiguration,
            AutoGovernanceConfigurationSource parentArtifactAutoGovernanceConfigurationSource,
            @Nullable ArtifactAutoGovernanceConfiguration artifactAutoGovernanceConfiguration
    ) {
        ArtifactAutoGovernanceConfigurationWithResolvedParent artifactAutoGovernanceConfigurationWithResolvedParent = new ArtifactAutoGovernanceConfigurationWithResolvedParent();
        artifactAutoGovernanceConfigurationWithResolvedParent.artifactId = artifactId;
        artifactAutoGovernanceConfigurationWithResolvedParent.resolvedParentArtifactAutoGovernanceConfiguration = resolvedParentArtifactAutoGovernanceConfiguration;
        artifactAutoGovernanceConfigurationWithResolvedParent.parentArtifactAutoGovernanceConfiguration = parentArtifactAutoGovernanceConfiguration;
        artifactAutoGovernanceConfigurationWithResolvedParent.parentArtifactAutoGovernanceConfigurationSource = parentArtifactAutoGovernanceConfigurationSource;
        artifactAutoGovernanceConfigurationWithResolvedParent.artifactAutoGovernanceConfiguration = artifactAutoGovernanceConfiguration;
        return artifactAutoGovernanceConfigurationWithResolvedParent;
    }
}
