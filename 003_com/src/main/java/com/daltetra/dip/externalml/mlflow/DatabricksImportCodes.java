/*
 * Error codes for Databricks registry operations, exposed as InfoMessage message codes. Each
 * constant carries a readable title and a fixability category, and all four use UNKNOWN.
 */
package com.daltetra.dip.externalml.mlflow;

import com.daltetra.dip.coremodel.InfoMessage;

public enum DatabricksImportCodes implements InfoMessage.MessageCode {

    // Errors
    ERR_MODEL_DOWNLOAD_FROM_REGISTRY_FAILURE("Error while downloading model from Databricks registry", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_LISTING_REGISTERED_MODELS_FAILURE("Error while listing models registered in Databricks registry", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_LISTING_REGISTERED_MODEL_VERSIONS_FAILURE("Error while listing versions of a model registered in Databricks registry", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_MODEL_REGISTRATION_FAILURE("Error while registering model in Databricks registry", InfoMessage.FixabilityCategory.UNKNOWN);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    DatabricksImportCodes(String title, InfoMessage.FixabilityCategory fixability)
    {
        this.title = title;
        this.fixability = fixability;
    }

    /**
     * The code string is the constant's name, for example ERR_MODEL_REGISTRATION_FAILURE, so
     * renaming a constant changes the code it reports.
     */
    @Override
    public String getCode()
    {
        return this.name();
    }

    @Override
    public String getCodeTitle()
    {
        return this.title;
    }

    public InfoMessage.FixabilityCategory getFixability()
    {
        return this.fixability;
    }

}
