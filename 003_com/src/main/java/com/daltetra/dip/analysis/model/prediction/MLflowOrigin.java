/*
 * Records where an MLflow model came from, with one constructor per origin kind. An
 * experiment-tracking run is described by its experiment, run, artifact location, subfolder and
 * name. An imported model is described by its name, version, connection and a catalog flag. Fields
 * that the chosen constructor does not set stay null or false.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class MLflowOrigin {
    public @Nullable MLflowOriginType type = MLflowOriginType.EXPERIMENT_TRACKING_RUN;
    public @Nullable String experimentId;
    public @Nullable String runId;
    public @Nullable String artifactURI;
    /**
     * Used up to mlflow 3 (inclusive).
     */
    @Deprecated(since="mlflow>3")
    public @Nullable String modelSubfolder;

    public @Nullable String modelName;
    public @Nullable String modelVersion;
    public @Nullable String connectionName;
    public @Nullable boolean useUnityCatalog;

    /**
     * Leaves type at its experiment-run default and every other field unset.
     */
    public MLflowOrigin() { }

    public MLflowOrigin(String experimentId, String runId, String artifactURI, String modelSubfolder,
                        String modelName) {
        this.type = MLflowOriginType.EXPERIMENT_TRACKING_RUN;
        this.experimentId = experimentId;
        this.runId = runId;
        this.artifactURI = artifactURI;
        this.modelSubfolder = modelSubfolder;
        this.modelName = modelName;
    }

    public MLflowOrigin(String modelName, String modelVersion, String connectionName, boolean useUnityCatalog) {
        // Overrides the experiment-run default set by the field initializer.
        this.type = MLflowOriginType.DATABRICKS_IMPORTED_MODEL;
        this.modelName = modelName;
        this.modelVersion = modelVersion;
        this.connectionName = connectionName;
        this.useUnityCatalog = useUnityCatalog;
    }
}
