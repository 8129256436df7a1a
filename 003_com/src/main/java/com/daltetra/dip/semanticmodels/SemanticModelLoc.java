/*
 * Plain holder of the three keys that locate a version; construction and printing are its only
 * behaviour.
 */
package com.daltetra.dip.semanticmodels;

/**
 * Unique identification of a semantic model version
 */
public class SemanticModelLoc {
    public String projectKey;
    public String semanticModelId;
    public String versionId;

    public SemanticModelLoc() {
    }

    public SemanticModelLoc(String projectKey, String semanticModelId, String versionId) {
        this.projectKey = projectKey;
        this.semanticModelId = semanticModelId;
        this.versionId = versionId;
        // The assertion only runs when assertions are enabled. The no-argument constructor leaves
        // all three fields null.
        assert projectKey != null && semanticModelId != null && versionId != null;
    }

    @Override
    public String toString() {
        // Prints as <P1.m1:v2> for project P1, model m1 and version v2.
        return "<" + projectKey + "." + semanticModelId + ":" + versionId + ">";
    }
}
