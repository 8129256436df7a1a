/*
 * Runs a prediction scoring recipe: it takes one input dataset and a saved model, and writes the
 * model's predictions into the output dataset through an engine chosen at run time. The payload
 * parsed by setPayload and the auth context fetched by init feed run. run asks a scorability
 * computer which engine, backend and partition mode apply, then loads the model's script and
 * parameter files and writes the desc, schema and conditional-output JSON files into a temporary
 * folder. It then dispatches to in-process Java streaming, a Spark job, a Python or Keras process,
 * or an SQL or Snowflake UDF subrunner. In Java streaming, the preparation script's processors
 * feed each row to a ScoringOutput subclass, which predicts, writes result columns onto the row
 * and forwards it to the dataset streamer. The fields desc, executionParams, usedPlugins and
 * authCtx are filled in by setPayload, init and run and read later by the anonymous runners, so
 * setPayload and init must be called before run.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.ProcessorWithResolvedParams;
import com.daltetra.dip.ProcessorWithResourceFiles;
import com.daltetra.dip.ProcessorWithSubProcess;
import com.daltetra.dip.SingleCopyAdditionalInputsLoader;
import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLFlowUtils;
import com.daltetra.dip.analysis.ml.MLPluginsService;
import com.daltetra.dip.analysis.ml.SavedModelCodes;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.core.TrainExecutionParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.ConditionalOutput;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.AbstractPythonRecipeRunner;
import com.daltetra.dip.dataflow.exec.AbstractSparkBasedRecipeRunner;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.exec.SparkExecutionEnginesHelper;
import com.daltetra.dip.dataflow.exec.stream.ToDatasetStreamer;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.FilteringProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutputToSIP;
import com.daltetra.dip.datalayer.ProcessorWithFactories;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SRPAdapter;
import com.daltetra.dip.datalayer.SingleInputRowProcessor;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;
import com.daltetra.dip.datalayer.SingleOutputRowProcessor;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.code.spark.SparkRecipeUtils;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.AdditionalInputsHelper;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.processors.PrepareSnowflakeUDFUtils;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.shaker.server.StreamedAdditionalInputAccessor;
import com.daltetra.dip.shaker.streamimpl.StreamPipelineFactory;
import com.daltetra.dip.spark.FlowDatasetRef;
import com.daltetra.dip.spark.InputDatasetsReadParams;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.scoring.Try;
import com.daltetra.scoring.builders.Build;
import com.daltetra.scoring.builders.ObservationBuilder;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipeline;
import com.daltetra.scoring.pipelines.ClassificationPipeline;
import com.daltetra.scoring.pipelines.Coercion;
import com.daltetra.scoring.pipelines.MulticlassProbabilisticPipeline;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationPipeline;
import com.daltetra.scoring.pipelines.Normalization;
import com.daltetra.scoring.pipelines.PartitionedPipeline;
import com.daltetra.scoring.pipelines.Pipeline;
import com.daltetra.scoring.pipelines.RegressionPipeline;
import com.daltetra.scoring.util.RawObservation;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class PredictionScoringRecipeRunner implements FlowRunnable, RecipeRunner, RecipeRunnerWithPayload, AbortableRecipeRunner {

	/**
	 * Used to resolve the Hive metastore database for the Spark paths and to build the accessor
	 * that streamed scripts use for additional inputs.
	 */
	@Autowired
	private DatasetsDAO datasetsDAO;
	@Autowired
	private VariablesService variablesSevice;
	@Autowired
	private JobAuthCtxService authCtxService;
	@Autowired
	private PredictionRecipesBasicService predictionRecipesBasicService;
	@Autowired
	protected MLPluginsService mlPluginsService;


	/**
	 * Parsed recipe payload. run changes forceOriginalEngine and forcedClassifierThreshold in
	 * place before desc.json is written, so later steps and the external processes see the
	 * adjusted values.
	 */
	private PredictionScoringRecipePayloadParams desc;
	/**
	 * Taken from the model's resolved core params during run. runPython reads its envName to pick
	 * the code environment, so it is null until run reaches that point.
	 */
	private TrainExecutionParams executionParams;


	/**
	 * Autowired in init. The two Spark paths use it to gather the resources named by the expanded
	 * script steps and to produce the resource mapping and files shipped to the job.
	 */
	private ResourcesGatherer gatherer = new ResourcesGatherer();
	/**
	 * Created only in the SQL branch of run when plain SQL scoring is used. notifyBeforeAborting
	 * checks it for null before forwarding.
	 */
	private SQLPredictionRecipeSubrunner sqlSubrunner = null;
	/**
	 * Created only in the SQL branch when the connection and the model allow Snowflake UDF
	 * scoring.
	 */
	private SnowflakeJavaUDFPredictionRecipeSubrunner snowflakeUDFSubrunner = null;
	private AuthCtx authCtx;
	/**
	 * Filled from the model id in run and passed to the Python environment stash and to the
	 * container payload in runPython.
	 */
	private Map<String, MLPluginsService.PluginInfo> usedPlugins;

	private final JobActivity activity;

	private final RecipeRunnableSubgraph subgraph;

	private final FlowRecipe recipe;

	static {
		// Runs once when the class is first loaded, before any instance exists, so the ML and
		// script step classes are registered ahead of any JSON parsing in run.
		DKUMLUtils.loadClasses();
		ScriptStep.loadClass();
	}

	private static DKULogger logger = DKULogger.getLogger("dku.recipes.prediction.scoring");

	/**
	 * The activity's subgraph is cast to RecipeRunnableSubgraph, so a subgraph of any other kind
	 * fails here with a ClassCastException. The recipe is cached from it for the rest of the run.
	 */
	public PredictionScoringRecipeRunner(JobActivity activity) {
		this.activity = activity;
		this.subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
		this.recipe = subgraph.getRecipe();
		activity.initStatus();
	}

	/**
	 * The payload is a JSON string that is parsed into desc. This must happen before run, which
	 * reads desc throughout.
	 */
	@Override
	public void setPayload(String payload) {
		this.desc = JSON.parse(payload, PredictionScoringRecipePayloadParams.class);
	}

	@Override
	public void init() {
		SpringUtils.getInstance().autowire(gatherer);
		this.authCtx = authCtxService.getAuthCtx();
	}

	/**
	 * Checks for an input and computes scorability. For binary models it sets the classifier
	 * threshold, writes the shared temporary files, reads the model's resolved parameters and then
	 * switches on the selected engine type. The temporary folder is deleted when this method
	 * exits, whether it succeeds or throws.
	 */
	@Override
	public void run() throws Exception {

		List<FlowDataset> inputFDS = activity.getSubgraph().getSourceDatasets();
		// An empty source list is rejected up front, before any temporary folder or model file is
		// touched.
		if (inputFDS.size() == 0) {
			throw ErrorContext.iae("Missing input dataset in scoring recipe");
		}

		// Every engine path below runs inside this block, so the files written here are still
		// present while Spark jobs and Python processes read them.
		try (AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder("prediction-scoring-recipe", "run")) {
			// The computer gets the recipe model and the payload as JSON. getScorability_T returns
			// the engine, backend type, partition mode, model folder, datasets and the Java and
			// SQL compatibility flags that drive the dispatch below.
			MLFlowUtils.PredictionScoringRecipeStatusComputer computer = new MLFlowUtils.PredictionScoringRecipeStatusComputer(recipe.getModel(), JSON.json(desc));
			MLFlowUtils.PredictionScoringRecipeScorability scorability = computer.getScorability_T(authCtx, activity);

			// Only a warning is raised here. Scoring continues with partition redispatch, and the
			// explanation flag is still processed below.
			if (scorability.modelPartitionMode == MLFlowUtils.ModelPartitionMode.PARTITIONED_DISPATCH && desc.outputExplanations) {
				this.activity.warnContext.addWarning(WarningsContext.WarningType.PARTITION_MODE_UNSUPPORTED, "Computing explanations is not supported with partition redispatch", logger);
			}

			// When explanations are requested on a backend that supports them, forceOriginalEngine
			// is switched on so that the DSS and Spark branches below take the original engine
			// path instead of Java scoring.
			if(desc.outputExplanations) {
				if (!predictionRecipesBasicService.backendCompatibleWithExplanations(desc)) {
					this.activity.warnContext.addWarning(WarningsContext.WarningType.ENGINE_UNSUPPORTED, "Can not compute individual explanations with backend: " + desc.backendType, logger);
				} else if (!desc.forceOriginalEngine){
					desc.forceOriginalEngine = true;
					logger.info("Force original engine to compute explanations");
				}
			}


			// details supplies the prediction type, the preprocessing and the split schema. The
			// script is the model's preparation script, and it is tied to the model's project so
			// that project-level references resolve there.
			PredictionModelDetails details = PredictionResultsReader.makeDetails(scorability.fmi);
			SerializedShakerScript script = JSON.parseFile(new File(scorability.activeModelFolder, "script.json"), SerializedShakerScript.class);
			script.contextProjectKey = scorability.model.projectKey;

			// Only binary classification uses a threshold. If the recipe does not override it, the
			// model's active threshold is copied from user_meta.json into desc; for example, a
			// stored 0.42 is logged and written into desc.json as 0.42.
			if (details.coreParams.prediction_type == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION) {
				if (!desc.overrideModelSpecifiedThreshold) {
					ModelUserMeta mum = JSON.parseFile(
							new File(scorability.activeModelFolder.getAbsoluteFile(), "user_meta.json"),
							ModelUserMeta.class);
					desc.forcedClassifierThreshold = mum.activeClassifierThreshold;
				}
				logger.info("Will predict with threshold = " + desc.forcedClassifierThreshold);
			}

			// The schema to use is chosen from the model preprocessing, the training split schema
			// and the inferred prepared schema. It is then saved, together with desc and the
			// model's conditional outputs, for the Java streaming and Python paths to read back.
			Schema preparationOSchemaToUse = MLFlowUtils.getSchemaToUseForPreparedScoringInput(details.preprocessing, details.splitDesc.schema, scorability.inferredPreparedSchema);
			JSON.prettyToFile(desc, new File(outputTmpDir, "desc.json"));
			JSON.prettyToFile(preparationOSchemaToUse, new File(outputTmpDir, "preparation_output_schema.json"));
			JSON.prettyToFile(scorability.model.conditionalOutputs, new File(outputTmpDir, "conditional_outputs.json"));

			// These are the resolved preprocessing and modeling parameters stored with the active
			// model version. The streaming outputs use them to choose features, coercions and the
			// pipeline kind.
			ResolvedPredictionPreprocessingParams rppp = JSON.parseFile(new File(scorability.activeModelFolder.getAbsoluteFile(), "rpreprocessing_params.json"), ResolvedPredictionPreprocessingParams.class);
			PreTrainPredictionModelingParams rpmp = JSON.parseFile(new File(scorability.activeModelFolder.getAbsoluteFile(), "rmodeling_params.json"), PreTrainPredictionModelingParams.class);
			ResolvedPredictionCoreParams coreParams = (ResolvedPredictionCoreParams) scorability.fmi.getResolvedCoreParams();
			this.executionParams = coreParams.executionParams;

			// The flow datasets are looked up by the full names from scorability. Their partitions
			// are used both by streaming and by the Spark input and output references.
			FlowDataset inputFD = subgraph.getSourceDataset(scorability.inputDataset.getFullName());
			FlowDataset outputFD = subgraph.getTargetDataset(scorability.outputDataset.getFullName());
			List<Partition> inputPartitions = subgraph.getSourcePartitions(inputFD);
			Partition outputPartition = subgraph.getTargetPartition(outputFD);
			ContainerExecSelection containerSelection = recipe.getModel().getParamsAs(ContainerRecipeParams.class).getContainerSelection();
			// Records the ML plugins the model depends on. Only the Python path uses them.
			usedPlugins = mlPluginsService.getUsedPlugins(scorability.fmi);

			logger.info("Selected engine type: " + scorability.engineToUse.type);
			JobContext.getCurrentActivitySummary().engineType = scorability.engineToUse.type;
			// The engine type is logged and stored in the activity summary before this check, so
			// the summary shows the engine even when no allowed engine exists.
			if (!scorability.engineToUse.isSelectable) {
				throw new Exception("No allowed engine could be selected");
			}
			switch (scorability.engineToUse.type) {
				case "DSS":
					// Java scoring requires a Java-compatible model, and either a Spark-based
					// backend or no forcing of the original engine. For example, a PY_MEMORY model
					// with forceOriginalEngine set goes to the original engine, while an MLLIB
					// model with the same flag still streams in Java.
					if (scorability.isJavaCompatible && (scorability.backendType.isSparkBased() || !desc.forceOriginalEngine)) {
						if (containerSelection.containerMode == ContainerExecSelection.ContainerExecMode.EXPLICIT_CONTAINER) {
							logger.warnV("Ignoring container config %s, scoring with DSS engine.", containerSelection.containerConf);
						}
						// Partitioned-dispatch models need pipelines built from the per-partition
						// model URLs, so they take the separate dispatch path.
						if (scorability.modelPartitionMode != MLFlowUtils.ModelPartitionMode.PARTITIONED_DISPATCH) {
							runJavaStreaming(coreParams, rpmp, rppp, scorability.model, script, scorability.inputDataset, inputPartitions, scorability.outputDataset, outputPartition, scorability.activeModelFolder,  outputTmpDir);
						} else {
							runPartitionDispatchJavaStreaming(scorability.fmi, coreParams, rpmp, rppp, scorability.model, script, scorability.inputDataset, inputPartitions, scorability.outputDataset, outputPartition, scorability.activeModelFolder,  outputTmpDir);
						}
					} else {
						runWithOriginalEngine(scorability.model, scorability.activeModelFolder, script, scorability.inputDataset, scorability.outputDataset, outputTmpDir, details);
					}
					break;
				case "SPARK":
					if (scorability.backendType.isSparkBased()) {
						// Inside this Spark-based branch the condition amounts to
						// forceOriginalEngine or a model that is not Java-compatible. Either case
						// runs the backend's own Spark scoring.
						if ((desc.forceOriginalEngine && scorability.backendType.isSparkBased()) || !scorability.isJavaCompatible) {
							runWithOriginalEngine(scorability.model, scorability.activeModelFolder, script, scorability.inputDataset, scorability.outputDataset, outputTmpDir, details);
						} else {
							runSparkJavaBased(script, scorability.inputDataset, inputPartitions, scorability.outputDataset, outputPartition, scorability.activeModelFolder, preparationOSchemaToUse,
									outputTmpDir, scorability.fmi, scorability.modelPartitionMode);
						}
					} else {
						// A non-Spark backend can only run on Spark through the Java-converted
						// model, so a model without Java compatibility is rejected here.
						if (scorability.isJavaCompatible) {
							runSparkJavaBased(script, scorability.inputDataset, inputPartitions, scorability.outputDataset, outputPartition, scorability.activeModelFolder, preparationOSchemaToUse,
									outputTmpDir, scorability.fmi, scorability.modelPartitionMode);
						} else {
							throw new IllegalArgumentException("This model cannot be converted to a java model; Spark scoring not applicable.");
						}
					}
					break;
				case "SQL":
					// Vertica backends are refused before any connection lookup or subrunner
					// creation.
					if (scorability.backendType == MLTask.BackendType.VERTICA) throw new CodedException(SavedModelCodes.ERR_ML_VERTICA_NOT_SUPPORTED, "Cannot run prediction scoring recipe " + recipe.getName());
					if (containerSelection.containerMode == ContainerExecSelection.ContainerExecMode.EXPLICIT_CONTAINER) {
						logger.warnV("Ignoring container config %s, scoring with SQL engine.", containerSelection.containerConf);
					}
					RecipeRunnableSubgraph sg = (RecipeRunnableSubgraph) activity.getSubgraph();
					// Only the first source connection is used to decide between Snowflake UDF
					// scoring and plain SQL scoring.
					String connection = SQLQueryRecipeUtils.getSourceConnections(authCtx, sg).firstConnection;
					SQLConnectionProvider.SQLConnectionData connData = SQLConnectionProvider.getConnectionData(authCtx, connection);

					// The columns the prediction adds to the output are computed once and handed
					// to whichever subrunner runs.
					Schema predictedColumns = predictionRecipesBasicService.getColumnsToAddForPrediction(desc, details, scorability.model);

					// Snowflake UDF scoring is attempted first when both the connection and the
					// model allow it. It still requires a Java-compatible model and throws
					// otherwise, without falling back to plain SQL.
					if (PrepareSnowflakeUDFUtils.canUseSnowflakeUDF(connData)  && SnowflakeJavaUDFPredictionRecipeSubrunner.isModelSupported(scorability.fmi)) {
						if (!scorability.isJavaCompatible)
							throw new IllegalArgumentException("Model cannot be converted to SQL; in-database scoring not applicable.");

						snowflakeUDFSubrunner = new SnowflakeJavaUDFPredictionRecipeSubrunner(activity, scorability.fmi, predictedColumns, desc);
						snowflakeUDFSubrunner.init();

						logger.info("Running with Snowflake UDF backend");
						snowflakeUDFSubrunner.run();
					} else {
						// Plain SQL scoring needs a model that can be converted to SQL. Both
						// subrunners are initialised before they run.
						if (scorability.isSqlCompatible) {
							sqlSubrunner = new SQLPredictionRecipeSubrunner(activity, scorability.fmi, predictedColumns, desc);
							sqlSubrunner.init();

							logger.info("Running with SQL query backend");
							sqlSubrunner.run();
						} else {
							throw new IllegalArgumentException("Model cannot be converted to SQL; in-database scoring not applicable.");
						}
					}
					break;
			}
		}
	}

	/**
	 * Picks the ScoringOutput subclass from the prediction type and from whether the algorithm
	 * yields probabilities. For example, a binary model with probabilities gets the binary output
	 * with threshold, conditional outputs and percentiles, and a classifier without probabilities
	 * gets the plain label output. It then streams the dataset through the script and the scorer.
	 */
	private void runJavaStreaming(ResolvedPredictionCoreParams coreParams, PreTrainPredictionModelingParams rpmp, ResolvedPredictionPreprocessingParams rppp, SavedModel sm, SerializedShakerScript script, Dataset inputDS, List<Partition> inputPartitions, Dataset outputDS, Partition outputPartition,
			File activeModelFolder, File outputTmpDir) throws Exception {
		logger.info("Running with a java streaming scoring engine.");
		// The schema is read back from the file run just wrote, not passed in as an argument.
		Schema preparationOutputSchema = JSON.parseFile(new File(outputTmpDir, "preparation_output_schema.json"), Schema.class);
		// The model folder is turned into a URL because the Build factories load the pipeline
		// resources from it.
		URL resources = activeModelFolder.getAbsoluteFile().toURI().toURL();
		ScoringOutput scoringOutput;
		if (coreParams.prediction_type == PredictionMLTask.PredictionType.REGRESSION) {
			scoringOutput = new RegressionScoringOutput(rppp, rpmp.algorithm.backendType, preparationOutputSchema, Build.regressionPipeline(resources));
		} else if (rpmp.algorithm.meta.hasProbabilities(rpmp)) {
			if (coreParams.prediction_type == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION) {
				// The pipeline receives a threshold only when the recipe overrides it and receives
				// null otherwise. The log line prints desc.forcedClassifierThreshold, which run
				// filled either from the payload or from user_meta.json.
				Double threshold = desc.overrideModelSpecifiedThreshold? desc.forcedClassifierThreshold : null;
				logger.info("Scoring binary model streaming with threshold: " + desc.forcedClassifierThreshold);
				scoringOutput = new BinaryProbabilisticClassificationScoringOutput(rppp, rpmp.algorithm.backendType, preparationOutputSchema, Build.binaryProbabilisticPipeline(resources, threshold, null), sm.conditionalOutputs, desc.outputProbaPercentiles);
			} else {
				scoringOutput = new MulticlassProbabilisticClassificationScoringOutput(rppp, rpmp.algorithm.backendType, preparationOutputSchema,
						Build.multiclassProbabilisticPipeline(resources));
			}
		} else {
			scoringOutput = new NonProbabilisticClassificationScoringOutput(rppp, rpmp.algorithm.backendType, preparationOutputSchema,
					Build.nonProbabilisticClassificationPipeline(resources));
		}

		scoreDatasetStreaming(this.activity, inputDS, inputPartitions, outputDS, outputPartition, script, scoringOutput);
	}

	/**
	 * Works like runJavaStreaming, except that every pipeline is built with the per-partition
	 * model URLs. The partition dimension columns are also added to the schema that normalization
	 * is checked against.
	 */
	private void runPartitionDispatchJavaStreaming(FullModelId fmi, ResolvedPredictionCoreParams coreParams, PreTrainPredictionModelingParams rpmp, ResolvedPredictionPreprocessingParams rppp, SavedModel sm, SerializedShakerScript script, Dataset inputDS, List<Partition> inputPartitions, Dataset outputDS, Partition outputPartition,
														   File activeModelFolder, File outputTmpDir) throws Exception {
		logger.info("Running with a java streaming scoring engine, with partition redispatch.");
		Schema schema = JSON.parseFile(new File(outputTmpDir, "preparation_output_schema.json"), Schema.class);
		// Each dimension column is copied from the input dataset schema, because the preparation
		// output schema does not list the columns the dispatch keys on.
		for (String dimension : coreParams.partitionedModel.dimensionNames) {
			schema.addColumn(inputDS.getSchema().getColumn(dimension));
		}
		URL resources = activeModelFolder.getAbsoluteFile().toURI().toURL();
		ScoringOutput scoringOutput;
		if (coreParams.prediction_type == PredictionMLTask.PredictionType.REGRESSION) {
			scoringOutput = new RegressionScoringOutput(rppp, rpmp.algorithm.backendType, schema, Build.regressionPipeline(resources, fmi.getPartitionModelUrls()));
		} else if (rpmp.algorithm.meta.hasProbabilities(rpmp)) {
			if (coreParams.prediction_type == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION) {
				// As in the non-dispatch path, the threshold only reaches the pipeline when the
				// recipe overrides it.
				scoringOutput = new BinaryProbabilisticClassificationScoringOutput(rppp, rpmp.algorithm.backendType, schema, Build.binaryProbabilisticPipeline(resources, desc.overrideModelSpecifiedThreshold ? desc.forcedClassifierThreshold : null, fmi.getPartitionModelUrls()), sm.conditionalOutputs,
						desc.outputProbaPercentiles);
			} else {
				scoringOutput = new MulticlassProbabilisticClassificationScoringOutput(rppp, rpmp.algorithm.backendType, schema,
						Build.multiclassProbabilisticPipeline(resources, fmi.getPartitionModelUrls()));
			}
		} else {
			scoringOutput = new NonProbabilisticClassificationScoringOutput(rppp, rpmp.algorithm.backendType, schema,
					Build.nonProbabilisticClassificationPipeline(resources, fmi.getPartitionModelUrls()));
		}

		scoreDatasetStreaming(this.activity, inputDS, inputPartitions, outputDS, outputPartition, script, scoringOutput);
	}

	/**
	 * Dispatches on the payload's backend type: Python and Keras run as a Python module, MLLIB and
	 * H2O run as a Spark job, and any other backend throws.
	 */
	private void runWithOriginalEngine(SavedModel sm, File activeModelFolder, SerializedShakerScript script, Dataset inputDataset, Dataset outputDataset, AutoDelete outputTmpDir, PredictionModelDetails details) throws Exception {
		logger.info("Running with original engine");
		// Only the Python and Keras backends can use containers, so an explicit container config
		// is just logged as ignored for the others.
		if (desc.backendType != MLTask.BackendType.PY_MEMORY && desc.backendType != MLTask.BackendType.KERAS) {
			ContainerExecSelection containerSelection = recipe.getModel().getParamsAs(ContainerRecipeParams.class).getContainerSelection();
			if (containerSelection.containerMode == ContainerExecSelection.ContainerExecMode.EXPLICIT_CONTAINER) {
				logger.warnV("Ignoring container config %s, not compatible with %s scoring.", containerSelection.containerConf, desc.backendType);
			}
		}

		switch (desc.backendType) {
			case PY_MEMORY:
				logger.info("Running with a python backend");
				// The two Python cases differ only in execution type and module name. Both receive
				// the same temporary files.
				runPython(sm, script, inputDataset, outputDataset, activeModelFolder, outputTmpDir, RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_SCORE_PYTHON, "daltetra.doctor.prediction.reg_scoring_recipe");
				break;
			case KERAS:
				logger.info("Running with a keras backend");
				runPython(sm, script, inputDataset, outputDataset, activeModelFolder, outputTmpDir, RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_SCORE_KERAS, "daltetra.doctor.prediction.keras_scoring_recipe");
				break;
			case MLLIB:
			case H2O:
				logger.info("Running with a spark backend");
				runOriginalSpark(script, inputDataset, outputDataset, activeModelFolder, outputTmpDir);
				break;
			default:
				throw new NotImplementedException("Unsupported backend type: " + desc.backendType);
		}
	}

	/**
	 * Runs the backend's own Spark scoring job. Project variables are expanded into the script,
	 * the script's resources are gathered, and the script and resource mapping are written to the
	 * temporary folder that is shipped with the job.
	 */
	private void runOriginalSpark(final SerializedShakerScript script, final Dataset inputDataset, final Dataset outputDataset, final File activeModelFolder,
			final File outputTmpDir) throws Exception {
		// The Hive database is looked up before the anonymous runner is built, so the builder's
		// context configuration can capture it.
		String hiveDb = SparkRecipeUtils.getHiveMetastoreDatabase(activity, datasetsDAO);
		final AbstractSparkBasedRecipeRunner runner = new AbstractSparkBasedRecipeRunner(activity) {

			@Override
			public void run() throws Exception {
				// projectKey comes from the anonymous runner's superclass. The script is copied
				// with the project's variables expanded, and the original script is left
				// untouched.
				SerializedShakerScript expandedScript = script.expandedDeepCopy(PredictionScoringRecipeRunner.this.variablesSevice.getContext(projectKey));
				// Resources must be gathered from the expanded steps before the mapping is written
				// and before the job reads the resource files.
				PredictionScoringRecipeRunner.this.gatherer.gatherAndCompute(PredictionScoringRecipeRunner.this.authCtx, projectKey, expandedScript.steps);
				JSON.prettyToFile(expandedScript, new File(outputTmpDir, "script.json"));
				JSON.prettyToFile(PredictionScoringRecipeRunner.this.gatherer.getResourceMapping(), new File(outputTmpDir, "resource_mapping.json"));

				runSpark("prediction", PredictionScoringRecipeRunner.this.desc.sparkParams.sparkExecutionEngine, new SparkExecutionEnginesHelper.SparkRecipeJobBuilder() {

					@Override
					public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir, SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf)
							throws Exception {

						// The job class receives, in order, the model folder, the project key, the
						// input and output smart names and the temporary folder path. The H2O flag
						// is true only for the H2O backend.
						return helper.makeClassJobWithNonSecretGlobalFiles("DSS  (predict): " + activity.id(), effectiveConf, PredictionScoringRecipeRunner.this.gatherer.getResourceFiles(),
								PredictionScoringRecipeRunner.this.desc.backendType == MLTask.BackendType.H2O,
								"com.daltetra.dip.spark.MLLibPredictionScoringJob", activeModelFolder.getAbsolutePath(),
								recipe.getProjectKey(), AnyLoc.resolveFull(inputDataset.getFullName()).getSmartName(recipe.getProjectKey()),
								AnyLoc.resolveFull(outputDataset.getFullName()).getSmartName(recipe.getProjectKey()), outputTmpDir.getAbsolutePath());
					}

					@Override
					public SparkOverrideConfig getRecipeOverrideConf() {
						return PredictionScoringRecipeRunner.this.desc.sparkParams.sparkConf;
					}

					@Override
					public Map<String, String> getContextOverrideConf() {
						// Passes the payload's storage level, repartition and metastore settings
						// as Spark properties. A blank Hive database becomes an empty string.
						return CollectionUtils.appendableSSMap()
								.put("spark.dku.ml.preparedDF.storageLevel", PredictionScoringRecipeRunner.this.desc.sparkParams.sparkPreparedDFStorageLevel)
								.put("spark.dku.ml.repartitionNonHDFS", String.valueOf(PredictionScoringRecipeRunner.this.desc.sparkParams.sparkRepartitionNonHDFS))
								.put("spark.dku.ml.useGlobalMetastore", Boolean.toString(PredictionScoringRecipeRunner.this.desc.sparkParams.sparkUseGlobalMetastore))
								.put("spark.dku.ml.hiveDb", StringUtils.defaultIfBlank(hiveDb, ""))
								.get();
					}

					@Override
					public List<File> getExtraRecursiveFolders() {
						// Both the temporary folder, with desc, script and mapping, and the model
						// folder are shipped to the job.
						return Lists.newArrayList(outputTmpDir, activeModelFolder);
					}
				}, null);
			}

			@Override
			public void init() throws Exception {
			}
		};

		// The runner is created outside Spring, so it is autowired before init and run. The two
		// are called in sequence, on this thread.
		SpringUtils.getInstance().autowire(runner);
		runner.init();
		runner.run();
	}

	/**
	 * Runs the Java-converted model on Spark. The script is expanded and its resources gathered,
	 * input and output dataset references are built, and everything the job needs is serialised
	 * into one definition file.
	 */
	private void runSparkJavaBased(final SerializedShakerScript script, final Dataset inputDataset,
			final List<Partition> inputPartitions, final Dataset outputDataset, final Partition outputPartition,
			final File activeModelFolder, final Schema preparationOSchemaToUse,
			final File outputTmpDir, final FullModelId fmi, MLFlowUtils.ModelPartitionMode modelPartitionMode) throws Exception {

		final AbstractSparkBasedRecipeRunner runner = new AbstractSparkBasedRecipeRunner(activity) {

			@Override
			public void run() throws Exception {
				SerializedShakerScript expandedScript = script.expandedDeepCopy(PredictionScoringRecipeRunner.this.variablesSevice.getContext(projectKey));
				PredictionScoringRecipeRunner.this.gatherer.gatherAndCompute(PredictionScoringRecipeRunner.this.authCtx, projectKey, expandedScript.steps);
				final InputDatasetsReadParams readParams = new InputDatasetsReadParams();
				InputDatasetsReadParams.InputDatasetReadParams inputReadParams = new InputDatasetsReadParams.InputDatasetReadParams();
				// Read parameters are keyed by the input's smart name, so the job can match them
				// to the dataset reference built next.
				inputReadParams.repartition = PredictionScoringRecipeRunner.this.desc.sparkParams.sparkRepartitionNonHDFS;
				readParams.map.put(DatasetLocUtils.resolveFull(inputDataset.getFullName()).getSmartName(recipe.getProjectKey()), inputReadParams);

				final FlowDatasetRef inputRef = SparkRecipeUtils.getInputFlowDatasetRef(inputDataset, readParams, false,
						recipe, inputPartitions);
				final FlowDatasetRef outputRef = SparkRecipeUtils.getOutputFlowDatasetRef(outputDataset, projectKey, outputPartition);

				// script.json and the resource mapping are written for this path too, but the job
				// gets its script from the definition file.
				JSON.prettyToFile(expandedScript, new File(outputTmpDir, "script.json"));
				JSON.prettyToFile(PredictionScoringRecipeRunner.this.gatherer.getResourceMapping(), new File(outputTmpDir, "resource_mapping.json"));
				String hiveDb = SparkRecipeUtils.getHiveMetastoreDatabase(activity, datasetsDAO);

				runSpark("prediction", PredictionScoringRecipeRunner.this.desc.sparkParams.sparkExecutionEngine, new SparkExecutionEnginesHelper.SparkRecipeJobBuilder() {

					@Override
					public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir,
							SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf) throws Exception {
						// Bundles inputs, outputs, the model folder and id, the partition mode,
						// the expanded script, the prepared schema and the resource mapping for
						// JavaBasedScoringJob.
						PredictionScoringJobDef def = new PredictionScoringJobDef();
						def.input = inputRef;
						def.output = outputRef;
						def.projectKey = recipe.getProjectKey();
						def.activeModelFolder = activeModelFolder.getAbsolutePath();
						def.modelPartitionMode = modelPartitionMode;
						def.fmi = fmi;
						def.readParams = readParams;
						def.script = expandedScript;
						def.prepOutSchema = preparationOSchemaToUse;
						def.resourceMapping = PredictionScoringRecipeRunner.this.gatherer.getResourceMapping();

						// Writing to desc.json overwrites the recipe desc that run saved in the
						// same folder. This path reads only the definition, so nothing here needs
						// the old content.
						File defFile = new File(outputTmpDir, "desc.json");
						JSON.prettyToFile(def, defFile);

						T job = helper.makeClassJobWithNonSecretGlobalFiles("DSS  (predict): " + activity.id(), effectiveConf,
								PredictionScoringRecipeRunner.this.gatherer.getResourceFiles(), PredictionScoringRecipeRunner.this.desc.backendType == MLTask.BackendType.H2O, "com.daltetra.dip.spark.JavaBasedScoringJob",
								defFile.getAbsolutePath());
						// Besides passing its path as the argument, the definition file is listed
						// as a secret driver file.
						job.secretDriverFiles.add(defFile.getAbsolutePath());
						return job;
					}

					@Override
					public SparkOverrideConfig getRecipeOverrideConf() {
						return PredictionScoringRecipeRunner.this.desc.sparkParams.sparkConf;
					}

					@Override
					public Map<String, String> getContextOverrideConf() {
						return CollectionUtils.appendableSSMap()
								.put("spark.dku.ml.preparedDF.storageLevel", PredictionScoringRecipeRunner.this.desc.sparkParams.sparkPreparedDFStorageLevel)
								.put("spark.dku.ml.repartitionNonHDFS", String.valueOf(PredictionScoringRecipeRunner.this.desc.sparkParams.sparkRepartitionNonHDFS))
								.put("spark.dku.ml.useGlobalMetastore", Boolean.toString(PredictionScoringRecipeRunner.this.desc.sparkParams.sparkUseGlobalMetastore))
								.put("spark.dku.ml.hiveDb", StringUtils.defaultIfBlank(hiveDb, ""))
								.get();
					}

					@Override
					public List<File> getExtraRecursiveFolders() {
						// Only the model folder is added. The definition file travels through the
						// job arguments and the secret driver file list.
						return Lists.newArrayList(activeModelFolder);
					}
				}, null);
			}

			@Override
			public void init() throws Exception {
			}
		};

		SpringUtils.getInstance().autowire(runner);
		runner.init();
		runner.run();
	}

	/**
	 * Runs the scoring as a Python module, either locally in the model's code environment or in a
	 * Docker or Kubernetes container. ML plugin environments are added to the stash.
	 */
	private void runPython(SavedModel sm, SerializedShakerScript script, Dataset inputDataset, Dataset outputDataset, final File activeModelFolder, final AutoDelete outputTmpDir,
			RemoteRunsRegistry.ExecutionType executionType, String cmd) throws Exception {
		AbstractPythonRecipeRunner runner = new AbstractPythonRecipeRunner(activity) {

			@Override
			protected EnvironmentStash prepareEnvStash(File tmpDir, Map<String, String> extraEnv, ContainerExecRuntimeConfig containerConfig)
					throws IOException, SQLException, CodedException, DKUSecurityException, InterruptedException {
				// The base stash is prepared first, then extended for the plugins recorded in run.
				EnvironmentStash envStash = super.prepareEnvStash(tmpDir, extraEnv, containerConfig);
				PredictionScoringRecipeRunner.this.mlPluginsService.prepareEnvStashForMLPlugins(envStash, PredictionScoringRecipeRunner.this.usedPlugins, containerConfig, outputTmpDir);
				return envStash;
			}

			@Override
			public void run() throws Exception {
				// A blank env name is logged as built-in.
				String envName = PredictionScoringRecipeRunner.this.executionParams.envName;

				CodeEnvModel.UsedCodeEnvRef codeEnvRef = new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName);
				PredictionScoringRecipeRunner.logger.info("Run scoring in code env " + StringUtils.defaultIfBlank(envName, "built-in"));

				// Unlike the Spark paths, the script is written without variable expansion.
				JSON.prettyToFile(script, new File(outputTmpDir, "script.json"));
				String inputDatasetSmartName = AnyLoc.resolveFull(inputDataset.getFullName()).getSmartName(recipe.getProjectKey());
				String outputDatasetSmartName = AnyLoc.resolveFull(outputDataset.getFullName()).getSmartName(recipe.getProjectKey());
				ContainerExecSelection containerSelection = recipe.getModel().getParamsAs(ContainerRecipeParams.class).getContainerSelection();
				// The container config is chosen from the recipe's container selection and the
				// backend type. A null result means a local run.
				ContainerExecRuntimeConfig containerConfig = new ContainerExecConfigSelector().selectForML_autoTXN(PredictionScoringRecipeRunner.this.authCtx, recipe.getProjectKey(), containerSelection, PredictionScoringRecipeRunner.this.desc.backendType);

				if (containerConfig == null) {
					// In a local run the module gets the model folder, the input and output smart
					// names, then the paths of desc, script, preparation schema and conditional
					// outputs, in this order.
					executeModule(envName, outputTmpDir, cmd, activeModelFolder.getAbsolutePath(), inputDatasetSmartName, outputDatasetSmartName,
							new File(outputTmpDir, "desc.json").getAbsolutePath(), new File(outputTmpDir, "script.json").getAbsolutePath(),
							new File(outputTmpDir, "preparation_output_schema.json").getAbsolutePath(), new File(outputTmpDir, "conditional_outputs.json").getAbsolutePath());
				} else {
					// Container runs get a JSON payload instead. It carries the smart names, the
					// model id built from the saved model's active version, and the plugin map.
					JsonObject payload = new JsonObject();
					payload.addProperty("inputDatasetSmartName", inputDatasetSmartName);
					payload.addProperty("outputDatasetSmartName", outputDatasetSmartName);
					payload.addProperty("inputModel", new FullModelId(sm.projectKey, sm.id, sm.activeVersion).toString());
					payload.add("usedPlugins", JSON.toJsonObject(PredictionScoringRecipeRunner.this.usedPlugins));
					// Only DOCKER and KUBERNETES configs start a container run.
					switch (containerConfig.type) {
						case DOCKER:
							executeDockerCodeRecipe(codeEnvRef, containerConfig, activeModelFolder, outputTmpDir, executionType, payload.toString(), Collections.emptyMap(), null);
							break;
						case KUBERNETES:
							executeKubernetesCodeRecipe(codeEnvRef, containerConfig, activeModelFolder, outputTmpDir, executionType, payload.toString(), Collections.emptyMap(), null);
							break;
					}
				}
			}

			@Override
			public void init() throws Exception {
			}
		};

		SpringUtils.getInstance().autowire(runner);
		runner.init();
		runner.run();
	}

	/**
	 * Forwards the abort notice to the SQL subrunner when run created one. In every other case
	 * there is nothing to forward.
	 */
	@Override
	public void notifyBeforeAborting() {
		if (sqlSubrunner != null) {
			this.sqlSubrunner.notifyBeforeAborting();
		}
	}

	/**
	 * Sits at the end of the preparation script's stream. Each row it receives is completed by the
	 * subclass's processRow and then emitted downstream. Coercion, normalization and the feature
	 * columns are fixed at construction from the model's preprocessing parameters.
	 */
	public static abstract class ScoringOutput extends FilteringProcessorOutput {
		/**
		 * Holds the input features in preprocessing-map order, followed by the partition
		 * dimensions when the pipeline is partitioned.
		 */
		protected final Column[] cols;
		protected final StreamColumnFactory scf = new StreamColumnFactory();

		private final Coercion coercion;
		private final Normalization normalization;

		/**
		 * The constructor is private, so only subclasses nested here can build a ScoringOutput.
		 */
		private ScoringOutput(ResolvedPredictionPreprocessingParams rppp, MLTask.BackendType backendType, Schema preparationOutputSchema, Pipeline pipe) {
			this.coercion = buildCoercion(rppp);
			this.normalization = buildNormalization(rppp, preparationOutputSchema, backendType.isSparkBased());
			List<FeaturePreprocessingParams> features = getInputFeatures(rppp);
			// For a non-partitioned pipeline the dimension array is empty, so only feature columns
			// are read.
			String[] partitioning = pipe instanceof PartitionedPipeline ? ((PartitionedPipeline) pipe).getPartitioning(): new String[0];
			int nbFeatures = features.size();
			// Sized for features plus dimensions. For example, three INPUT features and one
			// dimension give four columns, with the dimension at index 3.
			this.cols = new Column[nbFeatures + partitioning.length];
			for (int i = 0; i < nbFeatures; i++) {
				FeaturePreprocessingParams f = features.get(i);
				this.cols[i] = scf.column(f.name);
			}
			for (int i = 0; i < partitioning.length; i++) {
				cols[nbFeatures + i] = scf.column(partitioning[i]);
			}
		}

		/**
		 * Maps the name of each INPUT feature to whether the feature is numeric. Features with
		 * other roles are left out. For example, age NUMERIC gives true and city CATEGORY gives
		 * false.
		 */
		public static Coercion buildCoercion(ResolvedPredictionPreprocessingParams rppp) {
			Map<String, Boolean> mapping = new HashMap<>();
			for (Map.Entry<String, FeaturePreprocessingParams> e : rppp.per_feature.entrySet()) {
				if (e.getValue().role == FeaturePreprocessingParams.Role.INPUT) {
					mapping.put(e.getKey(), e.getValue().type.equals(FeaturePreprocessingParams.FeatureType.NUMERIC));
				}
			}
			return new Coercion(mapping);
		}

		/**
		 * For each feature found in the schema other than the target, a DATE column used as a
		 * numeric feature is converted to epoch, and one used as a category is converted to
		 * string. Spark-based backends get the MLLIB variants of these actions.
		 */
		public static Normalization buildNormalization(ResolvedPredictionPreprocessingParams rppp, Schema schema, boolean isMllib) {
			Map<String, Normalization.Action> actions = new HashMap<>();
			for (Map.Entry<String, FeaturePreprocessingParams> e : rppp.per_feature.entrySet()) {
				SchemaColumn column = schema.getColumn(e.getKey());
				// A feature missing from the scored schema is allowed only for target, rejected
				// and weight roles. Any other role, including INPUT, throws.
				if (column == null) {
					switch (e.getValue().role) {
					case TARGET:
					case REJECT:
					case WEIGHT:
						// These roles may be absent from the scored data
						continue;
					default: throw new IllegalArgumentException("Missing input column for feature " + e.getKey());
					}
				}
				// At this point the column exists, because a missing one either continued or threw
				// above. Only DATE columns get an action, and all other types pass through
				// unchanged.
				if (e.getValue().role != FeaturePreprocessingParams.Role.TARGET) {
					if (e.getValue().type == FeaturePreprocessingParams.FeatureType.NUMERIC && column.getType() == Type.DATE) {
						actions.put(e.getKey(), isMllib ? Normalization.Action.TO_MLLIB_EPOCH : Normalization.Action.TO_EPOCH);
					} else if (e.getValue().type == FeaturePreprocessingParams.FeatureType.CATEGORY && column.getType() == Type.DATE) {
						actions.put(e.getKey(), isMllib ? Normalization.Action.TO_MLLIB_STRING : Normalization.Action.TO_STRING);
					}
				}
			}
			return new Normalization(actions);
		}

		/**
		 * The name of each INPUT feature is written back onto the shared parameter object, so the
		 * constructor can name columns from the list alone.
		 */
		private static List<FeaturePreprocessingParams> getInputFeatures(ResolvedPredictionPreprocessingParams rppp) {
			List<FeaturePreprocessingParams> features = new ArrayList<>();
			for (Map.Entry<String, FeaturePreprocessingParams> e : rppp.per_feature.entrySet()) {
				FeaturePreprocessingParams p = e.getValue();
				if (p.role == FeaturePreprocessingParams.Role.INPUT) {
					p.name = e.getKey();
					features.add(p);
				}
			}
			return features;
		}

		/**
		 * Must be called before any row is emitted, since emitRow forwards to this downstream
		 * output.
		 */
		public void setStreamOutput(ProcessorOutput downstream) {
			this.setDownstream(downstream);
		}

		public abstract void processRow(Row row);

		/**
		 * A new builder is made for each row, and the raw string value of each feature and
		 * dimension column is added under its column name. Coercion and normalization are applied
		 * by the builder.
		 */
		protected RawObservation buildObservation(Row row) {
			ObservationBuilder.NormalizingCoercingBuilder b = new ObservationBuilder.NormalizingCoercingBuilder(coercion, normalization);
			for (int i = 0; i < cols.length; i++) {
				String raw = row.get(cols[i]);
				String col = cols[i].getName();
				b.with(col, raw);
			}
			return b.build();
		}

		@Override
		public void emitRow(Row row) throws Exception {
			processRow(row);
			downstream.emitRow(row);
		}
	}

	/**
	 * Writes one double prediction column for regression models.
	 */
	private static class RegressionScoringOutput extends ScoringOutput {

		private final RegressionPipeline pipe;
		private final Column predictionColumn;

		private RegressionScoringOutput(ResolvedPredictionPreprocessingParams rppp, MLTask.BackendType backendType, Schema preparationOutputSchema, RegressionPipeline pipe) {
			super(rppp, backendType, preparationOutputSchema, pipe);
			this.pipe = pipe;
			this.predictionColumn = scf.column("prediction");
		}

		@Override
		public void processRow(Row row) {
			// A failed prediction is only logged, and the row continues without a prediction
			// value.
			Try<Double> pred = pipe.predict(buildObservation(row));
			if (pred.isSuccess()) {
				row.put(predictionColumn, pred.get().doubleValue());
			} else {
				PredictionScoringRecipeRunner.logger.warn("Failed to process row : " + pred.getMessage());
			}
		}
	}

	/**
	 * Writes the predicted label as a string, with no probabilities.
	 */
	private static class NonProbabilisticClassificationScoringOutput extends ScoringOutput {

		private final NonProbabilisticClassificationPipeline pipe;
		private final Column predictionColumn;

		private NonProbabilisticClassificationScoringOutput(ResolvedPredictionPreprocessingParams rppp, MLTask.BackendType backendType, Schema preparationOutputSchema,
				NonProbabilisticClassificationPipeline pipe) {
			super(rppp, backendType, preparationOutputSchema, pipe);
			this.pipe = pipe;
			this.predictionColumn = scf.column("prediction");
		}

		@Override
		public void processRow(Row row) {
			Try<String> pred = pipe.predict(buildObservation(row));
			if (pred.isSuccess()) {
				row.put(predictionColumn, pred.get());
			} else {
				PredictionScoringRecipeRunner.logger.warn("Failed to process row : " + pred.getMessage());
			}
		}
	}

	/**
	 * Writes the predicted label and one proba_ column per class, with the columns named in the
	 * order of the pipeline's classes.
	 */
	private static class MulticlassProbabilisticClassificationScoringOutput extends ScoringOutput {
		protected final MulticlassProbabilisticPipeline pipe;
		private final Column predictionColumn;
		protected final String[] classes;
		private final Column[] probabilityColumns;

		private MulticlassProbabilisticClassificationScoringOutput(ResolvedPredictionPreprocessingParams rppp, MLTask.BackendType backendType, Schema preparationOutputSchema, MulticlassProbabilisticPipeline pipe) {
			super(rppp, backendType, preparationOutputSchema, pipe);
			this.pipe = pipe;
			this.predictionColumn = scf.column("prediction");
			this.classes = pipe.getClasses();
			this.probabilityColumns = new Column[classes.length];
			for (int i = 0; i < classes.length; i++) {
				probabilityColumns[i] = scf.column("proba_" + classes[i]);
			}
		}

		/**
		 * Relies on the probability array having the same order and length as the classes used to
		 * build the columns.
		 */
		private void processSuccess(ClassificationPipeline.Result result, Row row) {
			row.put(this.predictionColumn, result.getPrediction());
			for (int i = 0; i < this.probabilityColumns.length; i++) {
				row.put(this.probabilityColumns[i], result.getProbabilities()[i]);
			}
		}

		@Override
		public void processRow(Row row) {
			RawObservation observation = buildObservation(row);
			Try<ClassificationPipeline.Result> res = pipe.getPredictionResults(observation);
			if (res.isSuccess()) {
				processSuccess(res.get(), row);
			} else {
				PredictionScoringRecipeRunner.logger.warn("Failed to process row : " + res.getMessage());
			}
		}
	}

	/**
	 * Writes the label and the two class probabilities. It can also write a probability percentile
	 * and the model's conditional outputs, which are rules applied to a numeric input column.
	 */
	private static class BinaryProbabilisticClassificationScoringOutput extends ScoringOutput {
		private final BinaryProbabilisticPipeline pipe;
		private final Column predictionColumn;
		protected final String[] classes;
		private final Column[] probabilityColumns;
		final Column percentileColumn;
		final List<ConditionalOutput> conditionalOutputs;
		final List<Column> conditionalOutputOutCols;
		final List<Column> conditionalOutputInCols;


		private BinaryProbabilisticClassificationScoringOutput(ResolvedPredictionPreprocessingParams rppp, MLTask.BackendType backendType, Schema preparationOutputSchema, BinaryProbabilisticPipeline pipe,
				List<ConditionalOutput> conditionalOutputs, boolean withProbaPercentiles) {
			super(rppp, backendType, preparationOutputSchema, pipe);
			this.pipe = pipe;
			this.predictionColumn = scf.column("prediction");
			this.classes = pipe.getClasses();
			this.probabilityColumns = new Column[classes.length];
			for (int i = 0; i < classes.length; i++) {
				probabilityColumns[i] = scf.column("proba_" + classes[i]);
			}
			// The two-class check runs only when assertions are enabled.
			assert classes.length == 2;
			// A null or empty list turns all three conditional-output fields into null.
			// processSuccess then skips the rules entirely.
			if (conditionalOutputs == null || conditionalOutputs.isEmpty()) {
				this.conditionalOutputs = null;
				conditionalOutputInCols = null;
				conditionalOutputOutCols = null;
			} else {
				this.conditionalOutputs = conditionalOutputs;
				conditionalOutputInCols = new ArrayList<>(conditionalOutputs.size());
				conditionalOutputOutCols = new ArrayList<>(conditionalOutputs.size());
				// The input and output columns are stored at the same index as their rule, so rule
				// i reads input column i and writes output column i.
				for (ConditionalOutput o : conditionalOutputs) {
					conditionalOutputInCols.add(scf.column(o.input));
					conditionalOutputOutCols.add(scf.column(o.name));
				}
			}
			// The percentile column is null unless percentiles were requested.
			this.percentileColumn = withProbaPercentiles ? scf.column("proba_percentile") : null;
		}


		private void processSuccess(ClassificationPipeline.Result result, Row row) {
			row.put(this.predictionColumn, result.getPrediction());
			for (int i = 0; i < this.probabilityColumns.length; i++) {
				row.put(this.probabilityColumns[i], result.getProbabilities()[i]);
			}
			// The percentile is computed once per row, and only when either the percentile column
			// or a conditional output may need it.
			if (this.percentileColumn != null || this.conditionalOutputs != null) {
				Try<Short> pp = pipe.getProbaPercentile(result);
				if (this.percentileColumn != null && pp.isSuccess()) {
					row.put(this.percentileColumn, pp.get().shortValue());
				}
				if (this.conditionalOutputs != null) {
					for (int i = 0; i < this.conditionalOutputs.size(); i++) {
						ConditionalOutput out = this.conditionalOutputs.get(i);
						double input;
						// A rule keyed on the percentile reads it straight from the pipeline
						// result, because the percentile column is absent from the row when
						// percentiles were not requested. A failed percentile becomes NaN.
						if ("proba_percentile".equals(out.input)) {
							input = pp.isSuccess() ? pp.get() : Double.NaN;
						} else {
							// Other rule inputs, such as a probability column written above, are
							// read from the row. Values that are not numeric become NaN.
							input = row.getAsDoubleOrNaN(this.conditionalOutputInCols.get(i));
						}
						row.put(this.conditionalOutputOutCols.get(i), out.apply(input));
					}
				}
			}
		}

		@Override
		public void processRow(Row row) {
			RawObservation observation = buildObservation(row);
			Try<ClassificationPipeline.Result> res = pipe.getPredictionResults(observation);
			if (res.isSuccess()) {
				processSuccess(res.get(), row);
			} else {
				PredictionScoringRecipeRunner.logger.warn("Failed to process row : " + res.getMessage());
			}
		}
	}

	/**
	 * Builds the output streamer and the script's processor chain, then prepares every processor.
	 * The last processor is wired to the scorer and the first to the input pusher, and the
	 * selected input partitions are pushed through the chain on this thread.
	 */
	private void scoreDatasetStreaming(JobActivity activity, Dataset inputDS, List<Partition> inputPartitions, Dataset outputDS, Partition outputPartition, final SerializedShakerScript script,
			final ScoringOutput scorer) throws Exception {

		List<FlowDataset> inputFDS = activity.getSubgraph().getSourceDatasets();
		if (inputFDS.size() == 0) {
			throw ErrorContext.iae("Missing input dataset in scoring recipe");
		}
		Output.WriteMode writeMode;
		// When the handler does not clear output itself, OVERWRITE is turned into APPEND. A
		// file-system-like output first has the target partition cleared, so the result still
		// replaces the old data. The handler is closed once the mode is settled.
		try (DatasetHandler outputDatasetHandler = DatasetHandlerFactory.build(authCtx, outputDS)) {
			writeMode = recipe.getModel().getSingleOutput("main").getWriteMode();
			if (writeMode == Output.WriteMode.OVERWRITE && !(outputDatasetHandler.outputHandlesClear())) {
				if (outputDatasetHandler.getMeta().isFSLike()) {
					outputDatasetHandler.clearPartitions(Lists.newArrayList(outputPartition));
				}
				writeMode = Output.WriteMode.APPEND;
			}
		}


		StreamColumnFactory scf = new StreamColumnFactory();
		StreamRowFactory srf = new StreamRowFactory();
		// The streamer writes into the output partition with the write mode settled above. Its
		// output becomes the scorer's downstream before any row is pushed.
		final ToDatasetStreamer streamer = ToDatasetStreamer.newWithAutoBucketing(authCtx, outputDS, outputPartition, scf, activity.warnContext, writeMode);
		ProcessorOutput out = streamer.getAsOutput();
		scorer.setStreamOutput(out);
		// The steps are expanded with project variables before the stream pipeline is built from
		// them. The additional-input loaders are built from the same expanded steps.
		final SerializedShakerScript expandedScript = script.expandedDeepCopy(variablesSevice.getContext(recipe.getProjectKey()));
		StreamPipelineFactory.StreamPipeline streamPipeline = StreamPipelineFactory.build(expandedScript.steps, BaseProcessorsFactory.PipelineContext.sharedPipelineContext(), true);
		StreamedAdditionalInputAccessor additionalInputsAccessor = new StreamedAdditionalInputAccessor(authCtx, recipe.getProjectKey(), datasetsDAO);
		List<SingleCopyAdditionalInputsLoader> additionalInputLoaders = AdditionalInputsHelper.getLoadersForAllProcessors(additionalInputsAccessor, expandedScript.steps, null);

		logger.info("Collecting script resources");

		// Each processor is prepared directly, and processors wrapped in an SRPAdapter are
		// prepared through the wrapped processor. Required files are gathered, parameters are
		// resolved and subprocesses are spawned before any row flows.
		for (Object o : streamPipeline.allProcessors) {
			if (o instanceof ProcessorWithResourceFiles) {
				ProcessorWithResourceFiles rproc = (ProcessorWithResourceFiles) o;
				rproc.setRequiredFiles(rproc.gatherRequirements());
			}

			if (o instanceof SRPAdapter && ((SRPAdapter) o).getProcessor() instanceof ProcessorWithResourceFiles) {
				ProcessorWithResourceFiles rproc = (ProcessorWithResourceFiles) ((SRPAdapter) o).getProcessor();
				rproc.setRequiredFiles(rproc.gatherRequirements());
			}

			if (o instanceof ProcessorWithResolvedParams) {
				ProcessorWithResolvedParams rproc = (ProcessorWithResolvedParams) o;
				rproc.resolve(authCtx, recipe.getProjectKey());
			}
			if (o instanceof SRPAdapter && ((SRPAdapter) o).getProcessor() instanceof ProcessorWithResolvedParams) {
				ProcessorWithResolvedParams rproc = (ProcessorWithResolvedParams) ((SRPAdapter) o).getProcessor();
				rproc.resolve(authCtx, recipe.getProjectKey());
			}
			if (o instanceof ProcessorWithSubProcess) {
				ProcessorWithSubProcess rproc = (ProcessorWithSubProcess) o;
				rproc.spawn(authCtx, inputDS.getProjectKey(), true, null);
			}
			if (o instanceof SRPAdapter && ((SRPAdapter) o).getProcessor() instanceof ProcessorWithSubProcess) {
				ProcessorWithSubProcess rproc = (ProcessorWithSubProcess) ((SRPAdapter) o).getProcessor();
				rproc.spawn(authCtx, inputDS.getProjectKey(), true, null);
			}
			// Single-input single-output processors get the shared factories and are initialised
			// here. Other processors that take factories only receive them.
			if (o instanceof SingleInputSingleOutputRowProcessor) {
				((SingleInputSingleOutputRowProcessor) o).setFactories(scf, srf);
				((SingleInputSingleOutputRowProcessor) o).init();
			} else if (o instanceof ProcessorWithFactories) {
				((ProcessorWithFactories) o).setFactories(scf, srf);
			}
		}

		// Additional inputs are attached after the loop, once every processor has been prepared.
		AdditionalInputsHelper.setAdditionalInputsOnProcessors(additionalInputsAccessor, additionalInputLoaders, streamPipeline.allProcessors);

		// The script's last processor must emit to a single output, because the scorer is plugged
		// in there. Otherwise nothing is pushed and an error is thrown.
		Object last = Iterables.getLast(streamPipeline.allProcessors);
		if (last instanceof SingleOutputRowProcessor) {
			((SingleOutputRowProcessor) last).setProcessorOutput(scorer);

			// The first processor must accept single input, since the pusher feeds rows to it
			// through the connector.
			Object first = streamPipeline.allProcessors.get(0);
			if (first instanceof SingleInputRowProcessor) {
				ProcessorOutputToSIP connector = new ProcessorOutputToSIP((SingleInputRowProcessor) first);

				logger.info("Scoring the streamed dataset");

				// The selection starts from the full dataset and is narrowed to the partitions the
				// subgraph asked for.
				StreamableDatasetSelection selection = StreamableDatasetSelection.full();
				selection.withSelectedPartitions(inputPartitions);

				UniversalSingleThreadPusher.push(authCtx, inputDS, selection, connector, scf, srf);
			} else {
				throw ErrorContext.iae("Could not plug input");
			}

			// Called only after the push returns, so the downstream streamer sees the end of the
			// data once every row has been emitted.
			scorer.lastRowEmitted();
		} else {
			throw ErrorContext.iae("Could not plug output, no end of pipe");
		}
	}
}
