/*
 * Holds a request for building charts on a dataset: which dataset to use, the script and sample
 * settings to use or copy, and which chart engine to run.
 */
package com.daltetra.dip.shaker.model;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

@UIModel
public class ChartsOnDatasetDataSpec {
    public String datasetProjectKey;
    public String datasetName;
    @UINullable
    public boolean copyScriptFromExplore;
    public SerializedShakerScript script;
    public boolean copySelectionFromScript;
    @UINullable
    public SerializedShakerScript.RefreshableStreamableSelection sampleSettings;
    public SerializedShakerScript.ChartsEngine engineType;
}
