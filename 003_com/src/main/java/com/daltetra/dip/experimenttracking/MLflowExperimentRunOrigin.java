package com.daltetra.dip.experimenttracking;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class MLflowExperimentRunOrigin {
    /**
     * MLFlow internal experiment identifier (given by MLFlow)
     */
    public String experimentId;

    /**
     * MLFlow internal run identifier (given by MLFlow)
     */
    public String runId;

    /**
     * DSS managed folder artifact uri (given by MLFlow)
     */
    public String artifactURI;

    /**
     * Name of the model directory in artifact folder (given by MLFlow)
     */
    public String modelSubfolder;

    public MLflowExperimentRunOrigin() {
    }

    /**
     * The modelName argument is stored in modelSubfolder.
     */
    public MLflowExperimentRunOrigin(String experimentId, String runId, String artifactURI, String modelName) {
        this.experimentId = experimentId;
        this.runId = runId;
        this.artifactURI = artifactURI;
        this.modelSubfolder = modelName;
    }
}
