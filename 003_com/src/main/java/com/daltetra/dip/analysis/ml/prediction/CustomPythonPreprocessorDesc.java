/*
 * Holds the parsed JSON descriptor of a Python preprocessor. Fields start as empty collections or
 * metadata, so keys missing from the file keep these defaults.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;

import java.util.ArrayList;
import java.util.List;

public class CustomPythonPreprocessorDesc {

    public DkuComponentMetadata meta = new DkuComponentMetadata();

    /**
     * The Python module filename that the service's validation requires when a select param gets
     * its choices from Python.
     */
    public String paramsPythonSetup;

    public List<FeaturePreprocessingParams.FeatureType> featureTypes = new ArrayList<>();

    public List<ParamDesc> params = new ArrayList<>();

    public CustomPythonPreprocessorDesc() {
    }
}
