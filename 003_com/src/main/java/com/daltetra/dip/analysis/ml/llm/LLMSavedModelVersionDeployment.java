/*
 * Immutable record of one cloud deployment, Azure or Bedrock, tied to a saved model version and
 * noting whether it was attached or deployed.
 */
package com.daltetra.dip.analysis.ml.llm;

public class LLMSavedModelVersionDeployment {

    public enum DeploymentType {
        AZURE,
        BEDROCK;
    }

    public enum CreationMethod {
        ATTACHED,
        DEPLOYED;
    }

    public final String deploymentId;
    public final String versionId;
    public final DeploymentType deploymentType;
    public final CreationMethod creationMethod;
    /**
     * A plain long supplied by the caller; this class sets no unit or epoch for it.
     */
    public final long createdOn;
    public final String createdBy;

    public LLMSavedModelVersionDeployment(
            String deploymentId,
            String versionId,
            DeploymentType deploymentType,
            CreationMethod creationMethod,
            long createdOn,
            String createdBy) {
        this.deploymentId = deploymentId;
        this.versionId = versionId;
        this.deploymentType = deploymentType;
        this.creationMethod = creationMethod;
        this.createdOn = createdOn;
        this.createdBy = createdBy;
    }
}
