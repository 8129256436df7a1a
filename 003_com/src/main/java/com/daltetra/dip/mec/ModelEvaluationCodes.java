/*
 * Lists the message codes for model-evaluation errors and warnings. Each code has a readable title
 * and a fixability category. The code string reported for each constant is the constant's own
 * name.
 */
package com.daltetra.dip.mec;

import com.daltetra.dip.coremodel.InfoMessage;

public enum ModelEvaluationCodes implements InfoMessage.MessageCode {
    ERR_SAVED_MODEL_NO_LONGER_AVAILABLE("Saved model (or version specifically evaluated) is not longer available", InfoMessage.FixabilityCategory.USER_CONFIG),
    ERR_CANNOT_FIND_REFERENCE_AUTOMATICALLY("Unable to select a reference model [evaluation] automatically", InfoMessage.FixabilityCategory.USER_CONFIG),
    ERR_SAMPLE_STREAM_TO_KERNEL_FAILURE("Could not stream sample to python kernel", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_DRIFT_UNSUPPORTED_CONTAINER_TYPE("Container type not supported for drift computation", InfoMessage.FixabilityCategory.USER_CONFIG_OR_ADMIN),
    ERR_DRIFT_UNSUPPORTED_INCOMPATIBILITY("Models or model evaluations are not compatible", InfoMessage.FixabilityCategory.USER_CONFIG_OR_ADMIN),
    ERR_SEND_PARAM_TO_KERNEL_FAILURE("Could not set parameter to python kernel", InfoMessage.FixabilityCategory.UNKNOWN),
    ERR_DRIFT_NO_DATA_SAMPLE("Model or model evaluation has no data sample. Input data drift can not be computed.", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_COULD_NOT_LOAD_MODEL_EVALUATION("A model evaluation could not be loaded.", InfoMessage.FixabilityCategory.UNKNOWN),
    WARN_TRUNCATED_MODEL_EVALUATION_LIST("Too many model evaluations found. The list was truncated.", InfoMessage.FixabilityCategory.UNKNOWN);

    /**
     * Both fields are fixed per constant by the constructor arguments above and never change.
     */
    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    ModelEvaluationCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    /**
     * Because the code is name(), renaming a constant changes the code string that any stored or
     * displayed message carries.
     */
    @Override
    public String getCode() {
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    /**
     * The category tells whether the problem is for user configuration, user configuration or an
     * admin, or is unknown, as each constant above declares.
     */
    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
