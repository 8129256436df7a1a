/*
 * Flat summary of a trained or imported prediction model. It extends the performance metric class,
 * so every metric field sits next to identity, training information and type-specific extras. The
 * extras cover causal results, forecasting, grid search, Deep Hub training, partitioning, MLflow
 * imports and proxy models. The ModelSnippetData contract is met through two getters that return
 * fields unchanged. Fields not relevant to a model's type are simply left at their defaults.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.ml.MLDiagnostics;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.model.GridsearchData;
import com.daltetra.dip.analysis.model.KerasModelTrainingInfo;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelSnippetData;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.prediction.overrides.MLOverridesParams;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.savedmodels.proxymodels.ProxyModelConfiguration;
import com.daltetra.dip.savedmodels.proxymodelversions.ProxyModelVersionConfiguration;
import com.daltetra.dip.utils.JSON;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class PredictionModelSnippetData extends PredictionModelPerformanceMetrics implements ModelSnippetData {
    /**
     * Tagged JSON.FileTransient, like predictionType and overridesParams.
     */
    @JSON.FileTransient
    public String fullModelId;
    public SavedModel.SavedModelType savedModelType;
    public PreTrainPredictionModelingParams.Algorithm algorithm;
    public ModelTrainInfo trainInfo;
    public ModelUserMeta userMeta;
    public MLTask.BackendType backendType;
    @JSON.FileTransient
    public PredictionMLTask.PredictionType predictionType;
    @JSON.FileTransient
    public MLOverridesParams overridesParams;
    public String sessionId;
    /**
     * SessionDate, trainDate and importedOn are primitive longs, so they read 0 when never
     * assigned.
     */
    public long sessionDate;
    public boolean sampleWeightsEnabled;
    public long trainDate;
    public List<PredictionResultsReader.AFI> topCoefs;
    public List<PredictionResultsReader.FI> topImportance;
    // CAUSAL_* snippet level metrics
    public String metaLearner;
    public String causalMethod; // optional
    public boolean inversePropensityWeightsEnabled;
    public List<PredictionResultsReader.FI> globalExplanationsTopImportances;

    // TIMESERIES_FORECAST specific
    public TimeseriesEvaluationForecasts forecasts;
    /**
     * Filled together with forecasts and evaluationParams for TIMESERIES_FORECAST models.
     */
    public long predictionLength;
    public SingleTargetPredictionMLTask.TimeseriesForecastingMLTask.TimeseriesEvaluationParams evaluationParams;

    // Grid search
    public int gridLength;
    /**
     * GridLength and gridsearchData describe the grid search, and this flag marks a plugin
     * algorithm's own grid.
     */
    public boolean pluginAlgoCustomGridSearch;
    public GridsearchData gridsearchData;
    // Deep Hub model training info
    public KerasModelTrainingInfo modelTrainingInfo;

    /**
     * When this is true, partitionName and partitions describe the partition this snippet belongs
     * to.
     */
    public boolean partitionedModelEnabled;
    public String partitionName;

    public PartitionedModelExtract partitions;
    public boolean isEnsembled;
    public MLDiagnostics mlDiagnostics;

    // MLflow imports specific metadata
    public long importedOn;
    public long timeCreated;
    public List<SimpleKeyValue> flavorsLabels;
    public List<SimpleKeyValue> pyfuncLabels;
    public MLflowOrigin mlflowOrigin;

    /**
     * Null for models not served through a proxy; the endpoint info next to it goes with it.
     */
    public @Nullable ProxyModelConfiguration proxyModelConfiguration;
    public ProxyModelVersionConfiguration.ConsolidatedEndpointInfo proxyModelEndpointInfo;

    public @Nullable String inputFormat;
    public @Nullable String outputFormat;
    public List<MLFlowModelVersionInfo.ClassLabel> mlflowClassLabels;
    public String evaluationMetric;
    public String mlflowEvaluationDatasetSmartName;
    public SamplingParam mlflowEvaluationSamplingParam;
    public String mlflowEvaluationTargetColumnName;
    public String mlflowSignatureAndFormatsGuessingDatasetSmartName;
    public @Nullable SamplingParam mlflowGuessingDatasetSamplingParam;
    /**
     * Databricks origin fields; useUnityCatalog defaults to false.
     */
    public String fromDatabricksConnection;
    public String fromDatabricksModelName;
    public boolean useUnityCatalog;

    /**
     * Returns the field as is, with no fallback, so it is null unless it was set beforehand.
     */
    @Override
    public String getFullModelId() {
        return fullModelId;
    }
    /**
     * Returns the stored training info without copying it.
     */
    @Override
    public ModelTrainInfo getTrainInfo() {
        return trainInfo;
    }
}
