package com.daltetra.dip.apideployer.deployments;

/**
 * Groups the original project, saved model, version and full model ids of an embedded model.
 */
public class EmbeddedModelVersionIdentifier {
    /** Id of the DSS project where the model is located */
    public String originalProjectKey;

    /** Id of the model in the original DSS instance */
    public String originalSavedModelId;

    /** Id of the version in the original DSS instance */
    public String originalSavedModelVersion;

    /** Name of the version in the original DSS instance */
    public String originalSavedModelVersionName;

    /** Id of the FullModel */
    public String originalFullModelId;
}
