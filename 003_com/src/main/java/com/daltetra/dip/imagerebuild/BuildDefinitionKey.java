package com.daltetra.dip.imagerebuild;

/** Builds the unique per-target build key for a build definition */
public record BuildDefinitionKey(String buildTarget, String definitionFingerprint) {

    public BuildDefinitionKey(String buildTarget, String definitionFingerprint) {
        this.buildTarget = buildTarget;
        this.definitionFingerprint = definitionFingerprint;
    }

    @Override
    public String toString() {
        // A null fingerprint gives the bare target; otherwise the key reads "target:fingerprint".
        return definitionFingerprint == null ? buildTarget : buildTarget + ":" + definitionFingerprint;
    }
}
