/*
 * Message codes for SageMaker problems, each carrying a title and a fixability category. The
 * single constant reports a region without SageMaker as something the user can fix in
 * configuration.
 */
package com.daltetra.dip.externalinfras.sagemaker;

import com.daltetra.dip.coremodel.InfoMessage;

public enum SageMakerCodes implements InfoMessage.MessageCode {
    ERR_REGION_NO_SAGEMAKER("Region does not support the use of SageMaker services.",
            InfoMessage.FixabilityCategory.USER_CONFIG);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    SageMakerCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    /**
     * The code is the constant's name, so renaming a constant changes the code callers see.
     */
    public String getCode() {
        return name();
    }

    public String getCodeTitle() {
        return title;
    }

    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
