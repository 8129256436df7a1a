/*
 * Holds the parameters a clustering scoring recipe carries beyond column filtering: outlier
 * removal, backend and engine choice, resolved preprocessing, pre-train modeling settings, Spark
 * parameters and a Python batch size.
 */
package com.daltetra.dip.analysis.ml.clustering.flow;

import com.daltetra.dip.analysis.ml.MLSparkParams;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.ResolvedClusteringPreprocessingParams;
import com.daltetra.dip.recipes.ColumnFilteringRecipePayloadParams;

public class ClusteringScoringRecipePayloadParams extends ColumnFilteringRecipePayloadParams {
    public boolean removeOutliers;
    /**
     * Unless set, the backend is Python in-memory, metadata output and forcing the original engine
     * are off, and the Python batch size is 100000.
     */
    public MLTask.BackendType backendType = MLTask.BackendType.PY_MEMORY;

    public ResolvedClusteringPreprocessingParams preprocessing;
    public PreTrainClusteringModelingParams modeling;

    public boolean outputModelMetadata = false;
    public boolean forceOriginalEngine = false;
    public String engineType;

    public MLSparkParams sparkParams = new MLSparkParams();

    public long pythonBatchSize=100000;
}
