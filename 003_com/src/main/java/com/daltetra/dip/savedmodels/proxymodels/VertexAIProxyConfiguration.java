/*
 * Proxy settings with a project id, validating region and project id and taking the region from
 * the parent saved model.
 */
package com.daltetra.dip.savedmodels.proxymodels;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.externalinfras.vertexai.VertexAIInputValidator;

import org.apache.commons.lang.StringUtils;

public class VertexAIProxyConfiguration extends ProxyModelConfiguration {
    public static final String NAME = "vertex-ai";

    public String project_id;

    @Override
    public void validate() {
        super.validate();
        VertexAIInputValidator.validateRegionName(region);
        VertexAIInputValidator.validateProjectId(project_id);
    }

    @Override
    public void setFromSavedModel(SavedModel savedModel, boolean checkConsistency) {
        super.setFromSavedModel(savedModel, checkConsistency);
        if (checkConsistency && !StringUtils.isEmpty(region) && !StringUtils.equals(region, savedModel.proxyModelConfiguration.region))
            throw new IllegalArgumentException("Saved Model Version region must match its parent Saved Model region.");
        this.region = savedModel.proxyModelConfiguration.region;
        if (StringUtils.isEmpty(region)) {
            this.region = null;
        }
    }
}
