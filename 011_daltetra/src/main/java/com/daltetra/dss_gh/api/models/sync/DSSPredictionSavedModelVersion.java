package com.daltetra.dss_gh.api.models.sync;

/**
 * A version of a prediction (classification, regression and other supervised) saved model, as synced to Govern. It carries the common version fields; what is
 * specific to the kind of model goes in the details map.
 */
public class DSSPredictionSavedModelVersion extends DSSSavedModelVersion {
}
