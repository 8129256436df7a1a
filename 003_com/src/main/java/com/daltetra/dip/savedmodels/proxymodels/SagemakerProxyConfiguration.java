/*
 * Proxy settings whose region is validated and kept in step with the parent saved model's region.
 */
package com.daltetra.dip.savedmodels.proxymodels;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerInputValidator;

import org.apache.commons.lang.StringUtils;

public class SagemakerProxyConfiguration extends ProxyModelConfiguration {
    public static final String NAME = "sagemaker";

    @Override
    public void validate() {
        super.validate();
        SageMakerInputValidator.validateRegionName(region);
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
