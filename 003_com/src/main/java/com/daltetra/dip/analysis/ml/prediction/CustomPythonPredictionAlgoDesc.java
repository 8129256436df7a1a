/*
 * Describes a custom Python prediction algorithm: which prediction types it supports, how grid
 * search is handled, its capability flags, its parameter descriptors and metadata, and the Python
 * setup, template and module strings.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;

import java.util.ArrayList;
import java.util.List;

public class CustomPythonPredictionAlgoDesc{
    public List<PredictionMLTask.PredictionType> predictionTypes = new ArrayList<>();
    /**
     * Defaults to MANAGED unless set otherwise.
     */
    public GridSearchMode gridSearchMode = GridSearchMode.MANAGED;
    public boolean supportsSampleWeights = false;
    public boolean acceptsSparseMatrix=false;
    /**
     * Defaults to true, unlike the sample-weight and sparse-matrix flags, which default to false.
     */
    public boolean hasProbabilities=true;
    public List<MLParamDesc> params = new ArrayList<>();
    public DkuComponentMetadata meta = new DkuComponentMetadata();
    public String paramsPythonSetup;
    public String paramsTemplate;
    public String paramsModule;

    public enum GridSearchMode {
        NONE,
        MANAGED,
        CUSTOM,
    }

    /**
     * Adds a gridParam flag to each parameter descriptor.
     */
    public static class MLParamDesc extends ParamDesc {
        public boolean gridParam;
    }
}
