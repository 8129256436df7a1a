/*
 * Holds the summary configuration of an endpoint as two lists: legacy served models and served
 * entities. DatabricksServingEndpoint.getServedModelType reads servedEntities first and falls back
 * to servedModels.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

public class DatabricksServingEndpointConfig {
    /**
     * A non-empty legacy list with no served entities is what makes an endpoint count as
     * CLASSICAL_MODEL.
     */
    @Deprecated
    @SerializedName("served_models")
    public @NonNull List<DatabricksServedModelHead> servedModels = new ArrayList<>();

    @SerializedName("served_entities")
    public @NonNull List<DatabricksServedEntityHead> servedEntities = new ArrayList<>();
}
