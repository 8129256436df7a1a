/*
 * Defines the message codes and short titles used by the saved-models part of the ML analysis when
 * reporting problems in training, partition dispatching and post-train computations. Each constant
 * pairs a title with a fixability category, and the interface methods expose them to the shared
 * info-message machinery.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Registry of InfoMessage codes for Saved Models component.
 */
public enum SavedModelCodes implements InfoMessage.MessageCode {
    //////////////////////////////
    // Training
    //////////////////////////////
    ERR_ML_MODEL_DETAILS_OVERFLOW("Model details exceed size limit", InfoMessage.FixabilityCategory.USER_CONFIG),

    //////////////////////////////
    // Dispatching
    //////////////////////////////
    ERR_ML_PARTITION_DISPATCH_NO_DATA("Dispatching model partition requires partitioning columns", InfoMessage.FixabilityCategory.USER_CONFIG),
    ERR_ML_INCOMPATIBLE_MODEL_ENGINE("Model is not compatible with engine", InfoMessage.FixabilityCategory.USER_CONFIG),

    //ML Recipe post-train computations
    ERR_ML_INVALID_STEP_CONFIG("Invalid column setup", InfoMessage.FixabilityCategory.USER_CONFIG),
    ERR_ML_INVALID_POSTTRAIN_CONFIG("Invalid parameter for running post-train computation", InfoMessage.FixabilityCategory.USER_CONFIG),
    ERR_ML_VERTICA_NOT_SUPPORTED("Vertica ML backend is no longer supported", InfoMessage.FixabilityCategory.UNKNOWN);

    /**
     * Human-readable summary returned by getCodeTitle; the code itself comes from the constant's
     * name.
     */
    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    /**
     * Enum constants pass their title and fixability in declaration order; both are fixed once the
     * constant is built.
     */
    SavedModelCodes(String title, InfoMessage.FixabilityCategory fixability){
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code string is the constant's identifier, so renaming a constant changes the code
        // that gets reported.
        return this.name();
    }

    @Override
    public String getCodeTitle() {
        return this.title;
    }

    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
