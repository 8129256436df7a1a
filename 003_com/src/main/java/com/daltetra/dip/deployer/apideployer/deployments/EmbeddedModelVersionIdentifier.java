package com.daltetra.dip.deployer.apideployer.deployments;

/**
 * A model version that was fetched from an embedded system (bundle or service) cannot be unambiguously identified.
 * When the embedded system provides enough information to uniquely identify the version used in the service, we use this class.
 */
public class EmbeddedModelVersionIdentifier {
    /**
     * Plain holder with public fields, filled and read directly by callers.
     */
    public String originalProjectKey;
    public String originalSavedModelId;
    public String originalSavedModelVersion;
    public String originalSavedModelVersionName;
    public String originalFullModelId;
}
