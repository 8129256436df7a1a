/*
 * Holds the summary of one served entity and works out what kind of model it serves from the
 * fields that are set. An external or foundation model is recognised by its nested object, and a
 * classical model by a non-blank entity name. DatabricksServingEndpoint uses getModelType on the
 * first entity to type a whole endpoint.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang.StringUtils;

public class DatabricksServedEntityHead {
    public enum DatabricksServedModelType {
        FOUNDATION_MODEL,
        EXTERNAL_MODEL,
        CLASSICAL_MODEL,
        AGENT,
        UNKNOWN
    }

    public String name;

    @SerializedName("entity_name")
    public String entityName;

    @SerializedName("entity_version")
    public String entityVersion;

    @SerializedName("external_model")
    public DatabricksExternalModelHead externalModel;

    @SerializedName("foundation_model")
    public DatabricksFoundationModelHead foundationModel;

    public static class DatabricksExternalModelHead {
        public String provider;
        public String name;
    }

    public static class DatabricksFoundationModelHead {
        public String name;

        @SerializedName("display_name")
        public String displayName;

        public String docs;

        public String description;
    }

    public boolean isExternalModel() {
        return null != externalModel;
    }

    public boolean isFoundationModel() {
        return null != foundationModel;
    }

    /**
     * isNotBlank returns false for null, "" and whitespace-only names.
     */
    public boolean isClassicalModel() {
        return StringUtils.isNotBlank(entityName);
    }

    /**
     * The checks run in priority order, so the first match wins. An entity with both externalModel
     * and an entityName is classed as EXTERNAL_MODEL, and one with none of the three set is
     * UNKNOWN.
     */
    public DatabricksServedModelType getModelType() {
        if (isExternalModel()) {
            return DatabricksServedModelType.EXTERNAL_MODEL;
        }
        if (isFoundationModel()) {
            return DatabricksServedModelType.FOUNDATION_MODEL;
        }
        if (isClassicalModel()) {
            return DatabricksServedModelType.CLASSICAL_MODEL;
        }
        return DatabricksServedModelType.UNKNOWN;
    }
}
