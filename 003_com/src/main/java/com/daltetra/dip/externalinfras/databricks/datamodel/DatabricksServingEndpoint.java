package com.daltetra.dip.externalinfras.databricks.datamodel;

import org.apache.commons.collections4.CollectionUtils;

public class DatabricksServingEndpoint extends DatabricksServingEndpointBase {
    public DatabricksServingEndpointConfig config;

    /**
     * A null config, or neither served entities nor served models, gives UNKNOWN. served_models
     * alone gives CLASSICAL_MODEL, and otherwise only the first entity is inspected.
     */
    public DatabricksServedEntityHead.DatabricksServedModelType getServedModelType() {
        if (null == config) {
            return DatabricksServedEntityHead.DatabricksServedModelType.UNKNOWN;
        }
        if (CollectionUtils.isEmpty(config.servedEntities)) {
            if (CollectionUtils.isNotEmpty(config.servedModels)) {
                return DatabricksServedEntityHead.DatabricksServedModelType.CLASSICAL_MODEL; // Legacy model served.
            } else {
                return DatabricksServedEntityHead.DatabricksServedModelType.UNKNOWN;
            }
        }
        // Otherwise get the type from the first served entity (the endpoint is assumed to be homogeneous)
        return config.servedEntities.get(0).getModelType();
    }
}
