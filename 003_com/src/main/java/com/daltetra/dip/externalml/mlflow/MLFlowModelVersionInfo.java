/*
 * Holds the metadata of an imported MLflow model version and derives from it the minimal core,
 * modeling and preprocessing parameters of a ClassicalPredictionModelDetails. For proxy models it
 * also builds an external endpoint identifier. Each fill method only assigns the result of its
 * matching get builder onto the details object, so the three can run in any order. The builders
 * read the public fields but never change them. isProxyModel, which needs both configuration
 * levels to be present, picks the virtual algorithm, and the service in the same package uses it
 * to decide which connection checks and error messages apply.
 */
package com.daltetra.dip.externalml.mlflow;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.TrainExecutionParams;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.MLflowOrigin;
import com.daltetra.dip.analysis.model.prediction.MetricParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.PredictionPreprocessingParams;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerUtils;
import com.daltetra.dip.savedmodels.externalmodelidentifier.AzureMLEndpointIdentifier;
import com.daltetra.dip.savedmodels.externalmodelidentifier.DatabricksEndpointIdentifier;
import com.daltetra.dip.savedmodels.externalmodelidentifier.ExternalEndpointIdentifier;
import com.daltetra.dip.savedmodels.externalmodelidentifier.SagemakerEndpointIdentifier;
import com.daltetra.dip.savedmodels.externalmodelidentifier.VertexAIEndpointIdentifier;
import com.daltetra.dip.savedmodels.proxymodels.AzureMLProxyConfiguration;
import com.daltetra.dip.savedmodels.proxymodels.VertexAIProxyConfiguration;
import com.daltetra.dip.savedmodels.proxymodelversions.AzureMLProxyModelVersionConfiguration;
import com.daltetra.dip.savedmodels.proxymodelversions.DatabricksProxyModelVersionConfiguration;
import com.daltetra.dip.savedmodels.proxymodelversions.ProxyModelVersionConfiguration;
import com.daltetra.dip.savedmodels.proxymodelversions.VertexAIProxyModelVersionConfiguration;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class MLFlowModelVersionInfo {

	public long importedOn;
	public long timeCreated;

	public String targetColumnName;
	/**
	 * Smart name of a dataset whose schema columns replace features in setSignatureAndFormats; it
	 * is resolved against the model's project key.
	 */
	@JSON.FileTransient
	public String gatherFeaturesFromDataset;

	public String signatureAndFormatsGuessingDataset;
	public @Nullable SamplingParam guessingDatasetSamplingParam;
	public String inputFormat;
	public String outputFormat;
	public String pythonCodeEnvName;
	public String pythonVersion;

	public PredictionMLTask.PredictionType predictionType;

	public String fromDatabricksModelName;
	public String fromDatabricksConnection;
	public boolean useUnityCatalog;
	/**
	 * Null whenever isProxyModel() is false; it can also be null or blank for a proxy
	 * configuration that has no connection, which checkPermissionsOnConnection treats as nothing
	 * to check.
	 */
	public String getProxyModelConnection() {
		if (this.proxyModelVersionConfiguration != null && this.proxyModelVersionConfiguration.proxyModelConfiguration != null) {
			return this.proxyModelVersionConfiguration.proxyModelConfiguration.connection;
		}
		return null;
	}

	public static class ClassLabel {
		public String label;
	}

	public enum ModelOutputStyle {
		AUTO_DETECT,
		PREDICTION_ONLY
	}

	/**
	 * List order fixes the integer codes in target_remapping: the label at index i maps to i, so
	 * reordering the list changes every mapped class value.
	 */
	public List<ClassLabel> classLabels = new ArrayList<>();

	/**
	 * May contain the target column: the preprocessing builder skips it by name, and
	 * setSignatureAndFormats filters it out before saving.
	 */
	public List<SchemaColumn> features = new ArrayList<>();

	/**
	 * When null, getMinimalPretrainModelingParams substitutes a fresh MetricParams with empty cost
	 * matrix weights, so the modeling params never carry null metrics.
	 */
	public MetricParams metricParams;

	public List<SimpleKeyValue> flavorsLabels = new ArrayList<>();
	public List<SimpleKeyValue> pyfuncLabels = new ArrayList<>();

	public MLflowOrigin origin;
	
	/**
	 * A proxy model is one where this and its proxyModelConfiguration are both non-null; protocol
	 * selects the endpoint identifier type.
	 */
	public @Nullable ProxyModelVersionConfiguration proxyModelVersionConfiguration;
	/**
	 * Read only for the sagemaker and databricks protocols; unless it is an ErrorEndpointInfo it
	 * must be the matching protocol-specific subtype, or the cast in getExternalEndpointIdentifier
	 * fails.
	 */
	public ProxyModelVersionConfiguration.@Nullable ConsolidatedEndpointInfo proxyModelEndpointInfo;
		
	/**
	 * Copied as is into forcedClassifierThreshold of the modeling params.
	 */
	public double binaryClassificationThreshold = 0.5;
	
	/**
	 * Both fields are overwritten by each evaluate call; a null sampling param here means that
	 * evaluation used the head10K selection.
	 */
	public SamplingParam evaluationSamplingParam;
	public String evaluationDatasetSmartName;
	
	/**
	 * Model file name that setSignatureAndFormats writes this object into as pretty JSON.
	 */
	public static final String FILENAME = "mlflow_imported_model.json";

	public void fillMinimalCoreParamsOfPredictionDetails(ClassicalPredictionModelDetails details) {
		details.coreParams = getMinimalClassicalPredictionCoreParams();
	}

	/**
	 * Sets only prediction type, target, the in-memory Python backend and the code env; the env
	 * name goes both into an explicit envSelection and into envName.
	 */
	public ResolvedClassicalPredictionCoreParams getMinimalClassicalPredictionCoreParams() {
		ResolvedClassicalPredictionCoreParams coreParams = new ResolvedClassicalPredictionCoreParams();

		coreParams.prediction_type = predictionType;
		coreParams.target_variable = targetColumnName;
		coreParams.backendType = MLTask.BackendType.PY_MEMORY;
		coreParams.executionParams = new TrainExecutionParams();
		coreParams.executionParams.envSelection = CodeEnvSelection.explicitEnv(pythonCodeEnvName);
		coreParams.executionParams.envName = pythonCodeEnvName;

		return coreParams;
	}

	public void fillMinimalModelingParamsOfPredictionDetails(ClassicalPredictionModelDetails details) {
		details.modeling = getMinimalPretrainModelingParams();
	}

	/**
	 * Proxy models get the proxy virtual algorithm and everything else the pyfunc one; threshold
	 * and metrics are filled the same way in both cases.
	 */
	public PreTrainPredictionModelingParams getMinimalPretrainModelingParams() {
		PreTrainPredictionModelingParams modeling = new PreTrainPredictionModelingParams();
		if (isProxyModel()) {
			modeling.algorithm = PreTrainPredictionModelingParams.Algorithm.VIRTUAL_PROXY_MODEL;
		} else {
			modeling.algorithm = PreTrainPredictionModelingParams.Algorithm.VIRTUAL_MLFLOW_PYFUNC;
		}
		modeling.forcedClassifierThreshold = binaryClassificationThreshold;
		if (metricParams == null) {
			modeling.metrics = new MetricParams();
			modeling.metrics.costMatrixWeights = new MetricParams.CostMatrixWeights();
		} else {
			modeling.metrics = metricParams;
		}
		return modeling;
	}

	public void fillMinimalPreprocessingParamsOfPredictionDetails(ClassicalPredictionModelDetails details) {
		details.preprocessing = getMinimalClassicalPredictionPreprocessingParams();
	}

	public ResolvedClassicalPredictionPreprocessingParams getMinimalClassicalPredictionPreprocessingParams() {
		ResolvedClassicalPredictionPreprocessingParams preprocessing = new ResolvedClassicalPredictionPreprocessingParams();
		// Pre-processing
		// Map the actual labels to mlflow-ish
		if (predictionType != null) {
			// Only classification types get a remapping; regression and any other type leave
			// target_remapping unset. With classLabels ["no", "yes"] the mapping is no→0 and
			// yes→1.
			switch (predictionType) {
			case BINARY_CLASSIFICATION:
			case MULTICLASS:
				preprocessing.target_remapping = IntStream.range(0,  classLabels.size()).mapToObj(i -> {
					PredictionPreprocessingParams.MappingValue mv = new PredictionPreprocessingParams.MappingValue();
					mv.sourceValue = classLabels.get(i).label;
					mv.mappedValue = i;
					return mv;
				}).collect(Collectors.toList());
				break;
			default:
				break;
			}
		}

		// With null features, per_feature stays unset and the target entry is not added either; a
		// null predictionType still lets the input features through.
		if (features != null) {
			preprocessing.per_feature = new LinkedHashMap<>();

			features.forEach(f -> {

				// Skips the target so it is not entered with the INPUT role; it is added again
				// below with the TARGET role.
				if (f.getName().equals(targetColumnName))  {
					return;
				}

				// Only non-numeric, non-temporal columns become categorical; temporal columns take
				// the numeric branch with regular handling and no rescaling.
				if (!f.getType().isNumeric() && !f.getType().isTemporal() ) {
					CatFeaturePreprocessingParams p = new CatFeaturePreprocessingParams();
					p.name = f.getName();
					p.type = FeaturePreprocessingParams.FeatureType.CATEGORY;
					p.role = FeaturePreprocessingParams.Role.INPUT;
					// Keyed by column name: a duplicate name replaces the earlier entry but keeps
					// its first insertion position in the LinkedHashMap.
					preprocessing.per_feature.put(p.name, p);
				} else {
					NumFeaturePreprocessingParams p = new NumFeaturePreprocessingParams();
					p.name = f.getName();
					p.type = FeaturePreprocessingParams.FeatureType.NUMERIC;
					p.role = FeaturePreprocessingParams.Role.INPUT;
					p.numerical_handling = NumFeaturePreprocessingParams.NumericalHandlingMethod.REGULAR;
					p.rescaling = NumFeaturePreprocessingParams.RescalingMethod.NONE;
					preprocessing.per_feature.put(p.name, p);
				}
			});

			// Add target
			if (StringUtils.isNotEmpty(targetColumnName) && predictionType != null) {
				// The target goes in only with a non-empty name and a known type, and after all
				// inputs, so it comes last in iteration order; a type other than the three handled
				// throws instead of returning partial params.
				FeaturePreprocessingParams p;
				switch (predictionType) {
				case BINARY_CLASSIFICATION:
				case MULTICLASS:
					p = new CatFeaturePreprocessingParams();
					p.name = targetColumnName;
					p.type = FeaturePreprocessingParams.FeatureType.CATEGORY;
					p.role = FeaturePreprocessingParams.Role.TARGET;
					break;
				case REGRESSION:
					p = new NumFeaturePreprocessingParams();
					p.name = targetColumnName;
					p.type = FeaturePreprocessingParams.FeatureType.NUMERIC;
					p.role = FeaturePreprocessingParams.Role.TARGET;
					break;
				default:
					throw new NotImplementedException("Unhandled prediction type: " + predictionType);
				}
				// If an input feature had the target's name it was skipped above, so this put adds
				// a new key rather than overwriting one.
				preprocessing.per_feature.put(targetColumnName, p);
			}
		}

		return preprocessing;
	}
		
	/**
	 * Chooses by protocol string. sagemaker and databricks depend on the consolidated endpoint
	 * info and return null when it is absent or an error. azure-ml and vertex-ai read only the two
	 * configuration levels, for example a vertex-ai config gives (project_id, region,
	 * endpoint_id).
	 */
	public @Nullable ExternalEndpointIdentifier getExternalEndpointIdentifier() {
		if (proxyModelVersionConfiguration == null) {
			return null;
		}
		
		switch (proxyModelVersionConfiguration.protocol) {
			case "sagemaker":
				if (proxyModelEndpointInfo != null && !(proxyModelEndpointInfo instanceof ProxyModelVersionConfiguration.ErrorEndpointInfo)) {
					return new SagemakerEndpointIdentifier(((SageMakerUtils.DSSSageMakerConsolidatedEndpointInfo) proxyModelEndpointInfo).arn);
				}
				return null;
			case "azure-ml":
				AzureMLProxyModelVersionConfiguration azureMLProxyModelVersionConfiguration = (AzureMLProxyModelVersionConfiguration) proxyModelVersionConfiguration;
				AzureMLProxyConfiguration azureMLProxyConfiguration = (AzureMLProxyConfiguration) azureMLProxyModelVersionConfiguration.proxyModelConfiguration;
				return new AzureMLEndpointIdentifier(azureMLProxyModelVersionConfiguration.endpointName, azureMLProxyConfiguration.workspace, azureMLProxyConfiguration.resourceGroup, azureMLProxyConfiguration.subscriptionId);
			case "vertex-ai":
				VertexAIProxyModelVersionConfiguration vertexAIProxyModelVersionConfiguration = (VertexAIProxyModelVersionConfiguration) proxyModelVersionConfiguration;
				VertexAIProxyConfiguration vertexAIProxyConfiguration = (VertexAIProxyConfiguration) vertexAIProxyModelVersionConfiguration.proxyModelConfiguration;
				return new VertexAIEndpointIdentifier(vertexAIProxyConfiguration.project_id, vertexAIProxyConfiguration.region, vertexAIProxyModelVersionConfiguration.endpoint_id);
			case "databricks":
				if (proxyModelEndpointInfo != null && !(proxyModelEndpointInfo instanceof ProxyModelVersionConfiguration.ErrorEndpointInfo)) {
					DatabricksProxyModelVersionConfiguration.DSSDatabricksConsolidatedEndpointInfo dbxProxyModelEndpointInfo =
							(DatabricksProxyModelVersionConfiguration.DSSDatabricksConsolidatedEndpointInfo) proxyModelEndpointInfo;
					return new DatabricksEndpointIdentifier(dbxProxyModelEndpointInfo.id, dbxProxyModelEndpointInfo.host, dbxProxyModelEndpointInfo.endpointName);
				}
			// Fall-through
			default:
				// Unknown protocols and databricks without usable endpoint info both return null.
				return null;
		}
	}
	
	/**
	 * Same two-level null check as getProxyModelConnection, so a non-null connection always
	 * implies a proxy model.
	 */
	public boolean isProxyModel() {
		return this.proxyModelVersionConfiguration != null && this.proxyModelVersionConfiguration.proxyModelConfiguration != null;
	}
}
