/*
 * Drives a request/response exchange with a Python kernel to compute drift between two loaded
 * model-likes. Each load sends a LoadDriftParam command carrying the schemas, preprocessing
 * params, prediction type, column importance and any saved prediction statistics. It then waits
 * for WaitingForData, streams the data CSV and, when a predicted schema exists, the predictions
 * CSV, and waits for DatasetReceived. computeDrift then sends a ComputeDrift command that names
 * two ids given at load time, and reads back either a DriftResult or an error. computeDrift passes
 * only ids, so DriftRunner loads the reference and the current side first on the same kernel.
 */
package com.daltetra.dip.mec.engine;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ClassificationModelPredictionInfos;
import com.daltetra.dip.analysis.model.prediction.ColumnImportance;
import com.daltetra.dip.analysis.model.prediction.MultiTargetRegressionModelPredictionInfos;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelPredictionInfos;
import com.daltetra.dip.analysis.model.prediction.RegressionModelPredictionInfos;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.io.JavaBlockLink;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.mec.AbstractModelEvaluation;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.mec.ModelEvaluationCodes;
import com.daltetra.dip.mec.drift.DriftParams;
import com.daltetra.dip.mec.drift.DriftResult;
import com.daltetra.dip.threads.BaseKernelProtocol;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

public class DriftKernelProtocol extends BaseKernelProtocol implements AutoCloseable {
	public static final String PYTHON_PACKAGE = "daltetra.modelevaluation.server";

	public DriftKernelProtocol(SimplePythonKernel simplePythonKernel) {
		super(simplePythonKernel);
	}

	/**
	 * Requests are sent as polymorphic JSON, and each subclass is tagged with the type name in its
	 * mapping, such as LoadDriftParam or ComputeDrift.
	 */
	@PolyJSON(value={
			@Mapping(value=LoadModelLikeCommand.class, type="LoadDriftParam"),
			@Mapping(value=ComputeDriftCommand.class, type="ComputeDrift")})
	abstract static class Command {

	}

	/**
	 * Model evaluations read the prediction type from their tabular evaluation. Doctor models read
	 * it from the MLflow import metadata when they are external MLflow versions, and otherwise
	 * from the head ML task, which is cast to PredictionMLTask. Any other model-like type throws
	 * NotImplementedException before anything is sent to the kernel.
	 */
	private PredictionMLTask.PredictionType getPredictionType(ModelLikeId mle) throws IOException {
		switch(mle.getModelLikeType()) {
		case MODEL_EVALUATION:
			return ((FullModelEvaluationId) mle).getTabularModelEvaluation().predictionType;
		case DOCTOR_MODEL:
			FullModelId fmi = (FullModelId) mle;
			if (fmi.isExternalMLflowModelVersion()) {
				return fmi.getMLflowImportedModelMetadata().predictionType;
			} else {
				PredictionMLTask mlTask = (PredictionMLTask) fmi.getHeadMLTask();
				return mlTask.predictionType;
			}
		default:
			throw new NotImplementedException("Unknown model like type");
		}
	}

	/**
	 * Loads the evaluation's stored drift reference sample instead of its evaluated data, together
	 * with the reference prediction statistics, under the id fmle + "-reference". DriftRunner
	 * appends the same suffix to the reference id it later passes to computeDrift, so the two
	 * strings must match.
	 */
	public void loadReferenceModelEvaluationWithDriftReferenceAndStatistics(final FullModelEvaluationId fmle) throws IOException, CodedException {
		AbstractModelEvaluation me = fmle.getModelEvaluation();
		Schema dataSchema = me.getDriftReferenceSchema();

		// The pusher only wraps the call; the CSV is written when the private loader opens a
		// kernel stream and calls push on it.
		CSVSchemaAdapter.StreamPusher csvData = new CSVSchemaAdapter.StreamPusher() {
			@Override
			public void push(OutputStream out) throws Exception { fmle.streamDriftReferenceCSV(out); }
		};

		loadModelLike(fmle, csvData, dataSchema, fmle + "-reference", fmle.getReferencePredictionStatisticsFile());
	}

	/**
	 * Loads the model-like's own data under its toString() id, which is the id DriftRunner passes
	 * to computeDrift, along with its regular prediction statistics file.
	 */
	public void loadModelLike(final ModelLikeId mle) throws IOException, CodedException {
		Schema dataSchema = mle.getDataSchema();

		CSVSchemaAdapter.StreamPusher csvData = new CSVSchemaAdapter.StreamPusher() {
			@Override
			public void push(OutputStream out) throws Exception { mle.streamDataCSV(out); }
		};

		loadModelLike(mle, csvData, dataSchema, mle.toString(), mle.getPredictionStatisticsFile());
	}


	/**
	 * Both public loaders go through this method. It adds the predictions pusher, the
	 * preprocessing params, the column importance and the prediction type taken from the id; an
	 * unsupported model-like type fails here before any request is sent.
	 */
	private void loadModelLike(final ModelLikeId mle, CSVSchemaAdapter.StreamPusher csvData, Schema dataSchema, String id, File predictionStatisticsFile) throws IOException, CodedException {

		ResolvedPreprocessingParams preprocessingParams = mle.getResolvedPreprocessingParams();

		CSVSchemaAdapter.StreamPusher csvPrediction = new CSVSchemaAdapter.StreamPusher() {
			@Override
			public void push(OutputStream out) throws Exception {
				mle.streamPredictedCSV(out);
			}
		};

		loadModelLike(id, dataSchema, mle.getPredictedSchema(), preprocessingParams, getPredictionType(mle), csvData, csvPrediction, mle.getColumnImportance(), predictionStatisticsFile);

	}

	/**
	 * The calls follow a fixed order on one link: load request, wait for WaitingForData, data
	 * stream, optional prediction stream, wait for DatasetReceived. Any failure, including the
	 * coded stream failures below, is caught at the end and rethrown as
	 * ERR_SEND_PARAM_TO_KERNEL_FAILURE with the original as cause.
	 */
	@VisibleForTesting
	void loadModelLike(final String mleId, Schema dataSchema, Schema predictedSchema, ResolvedPreprocessingParams preprocessingParams, PredictionMLTask.PredictionType predictionType, CSVSchemaAdapter.StreamPusher csvData, CSVSchemaAdapter.StreamPusher predictionData, ColumnImportance columnImportance, File predictionStatisticsFile) throws CodedException {
		// Send the command
		try {
			Stopwatch stopwatch = Stopwatch.createStarted();
			logger.info("Started streaming sample to Python engine...");
			JavaBlockLink link = simplePythonKernel.getLink();
			PredictionModelPredictionInfos predictionInfos = null;
			// Statistics are optional: a null or missing file sends a null predictionStatistics.
			// Otherwise the file is parsed into the info class for the prediction type; for
			// example, BINARY_CLASSIFICATION and MULTICLASS both use the classification class.
			if (predictionStatisticsFile != null && predictionStatisticsFile.exists()) {
				switch (predictionType) {
					case REGRESSION:
						predictionInfos = JSON.parseFile(predictionStatisticsFile,
								RegressionModelPredictionInfos.class);
						break;
					case BINARY_CLASSIFICATION:
					case MULTICLASS:
						predictionInfos = JSON.parseFile(predictionStatisticsFile,
								ClassificationModelPredictionInfos.class);
						break;
					case MULTI_TARGET_REGRESSION:
						predictionInfos = JSON.parseFile(predictionStatisticsFile,
								MultiTargetRegressionModelPredictionInfos.class);
						break;
					default:
						// Although the message speaks of drift, this exception is caught by the
						// outer catch and reaches callers wrapped as a CodedException.
						throw new IllegalArgumentException(String.format("The prediction type (%s) of the model %s is not compatible with drift computation", predictionType, mleId));
				}
			}
			link.sendRequest(new LoadModelLikeCommand(mleId, dataSchema, predictedSchema, preprocessingParams, predictionType, columnImportance, predictionInfos));
			// The kernel's acknowledgement is awaited before any stream is opened.
			link.receiveJsonResponse(WaitingForDataResponse.class);

			// Try-with-resources closes the data stream before the predictions stream is opened,
			// so the two uploads never overlap.
			try (OutputStream os = link.sendStreamAsync(10000)) {
				csvData.push(os);
			} catch (Exception e) {
				throw new CodedException(ModelEvaluationCodes.ERR_SAMPLE_STREAM_TO_KERNEL_FAILURE,
						"Could not stream sample to Python kernel", e);
			}

			// Without a predicted schema no second stream is sent and predictionData is never
			// pushed.
			if (predictedSchema != null) {
				try (OutputStream os = link.sendStreamAsync(10000)) {
					predictionData.push(os);
				} catch (Exception e) {
					throw new CodedException(ModelEvaluationCodes.ERR_SAMPLE_STREAM_TO_KERNEL_FAILURE,
							"Could not stream prediction to Python kernel", e);
				}
			}

			// The elapsed time is logged only after the kernel confirms it has received the
			// dataset.
			link.receiveJsonResponse(DatasetReceivedResponse.class);

			logger.info("Parameter sent in " + stopwatch.elapsed(TimeUnit.MILLISECONDS) + "ms");
		} catch (Exception e) {
			throw new CodedException(ModelEvaluationCodes.ERR_SEND_PARAM_TO_KERNEL_FAILURE,
					"Could not send parameter to Python kernel", e);
		}
	}

	/**
	 * ref is the id that a later ComputeDriftCommand uses to name this loaded data.
	 */
	static class LoadModelLikeCommand extends Command {
		LoadModelLikeCommand(String mleId, Schema dataSchema, Schema predictedSchema, ResolvedPreprocessingParams preprocessingParams, PredictionMLTask.PredictionType predictionType, @Nullable ColumnImportance columnImportance, PredictionModelPredictionInfos predictionStatistics) {
			this.ref = mleId;
			this.dataSchema = dataSchema;
			this.predictedSchema = predictedSchema;
			this.preprocessingParams = preprocessingParams;
			this.predictionType = predictionType;
			this.columnImportance = columnImportance;
			this.predictionStatistics = predictionStatistics;
		}
		private LoadModelLikeCommand() {}

		public String ref;
		public Schema dataSchema;
		private Schema predictedSchema;
		public ResolvedPreprocessingParams preprocessingParams;
		public PredictionMLTask.PredictionType predictionType;
		private ColumnImportance columnImportance;
		public PredictionModelPredictionInfos predictionStatistics;
	}

	/**
	 * ref1 is the reference id and ref2 the current id; both must match refs sent in earlier load
	 * commands. The thresholds are boxed, so null can be sent.
	 */
	static class ComputeDriftCommand extends Command {
		ComputeDriftCommand(DriftParams params, String ref1, String ref2, String jobId, boolean computePredictionDrift, Double referenceThreshold, Double currentThreshold) {
			this.params = params;
			this.ref1 = ref1;
			this.ref2 = ref2;
			this.jobId = jobId;
			this.computePredictionDrift = computePredictionDrift;
			this.referenceThreshold = referenceThreshold;
			this.currentThreshold = currentThreshold;
		}
		private ComputeDriftCommand() {}

		public DriftParams params;
		public String ref1;
		public String ref2;
		public String jobId;
		public boolean computePredictionDrift;
		public Double referenceThreshold;
		public Double currentThreshold;
	}

	/**
	 * Before any request is sent, this asserts that no transaction is attached to the calling
	 * thread. A reply with an error becomes an IllegalArgumentException carrying the kernel's
	 * message; otherwise the result is returned as it was received.
	 */
	public DriftResult computeDrift(DriftParams params, String referenceId, String currentId, String jobId, boolean computePredictionDrift, Double referenceThreshold, Double currentThreshold) throws IOException {
		logger.info("Starting computation of drift between " + referenceId + " (reference) and " + currentId + " (current)");
		// The debug-level check only decides whether the pretty-printed params are built; the line
		// itself is logged at info level.
		if (logger.isDebugEnabled()) {
			logger.info("Parameters: " + JSON.prettyLog(params));
		}
		TransactionContext.assertNoAttachedTransaction();
		simplePythonKernel.getLink().sendRequest(new ComputeDriftCommand(params, referenceId, currentId, jobId, computePredictionDrift, referenceThreshold, currentThreshold));
		DriftResultResponse response = simplePythonKernel.getLink().receiveJsonResponse(DriftResultResponse.class);
		if (response.error != null) {
			throw new IllegalArgumentException(response.error.message);
		} else {
			return response.result;
		}
	}

	/**
	 * Replies are parsed by the type names mapped here, and each receiveJsonResponse call names
	 * the reply class it expects.
	 */
	@PolyJSON(value={
			@Mapping(value=DatasetReceivedResponse.class, type="DatasetReceived"),
			@Mapping(value=WaitingForDataResponse.class, type="WaitingForData"),
			@Mapping(value=DriftResultResponse.class, type="DriftResult")})
	abstract static class Response {
	}

	static class WaitingForDataResponse extends Response {}
	static class DatasetReceivedResponse extends Response {}
	/**
	 * When error is set it takes precedence over result.
	 */
	static class DriftResultResponse extends Response {
		static class DataDriftError {
			public String message;
		}
		DriftResult result;
		DataDriftError error;
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.modelevaluation.postcomputation");
}
