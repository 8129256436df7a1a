/*
 * Trains and scores Vertica linear and logistic regression models inside the database for a
 * prediction task whose train and test data come from two explicitly filtered datasets. init must
 * run first: it prepares the work set, rejects other split policies, autowires the data service
 * that prepareSplits needs, and checks the work queue. train then works through each preprocessing
 * set in turn. It builds train and test tables, collects preprocessing data from the train table,
 * preprocesses both tables, and trains and scores each modeling set against the test table.
 * Temporary tables are dropped per preprocessing set, and on failure models not yet done are
 * marked failed before the error is rethrown.
 */
package com.daltetra.dip.analysis.ml.vertica;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.analysis.coreservices.AnalysisDataService;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.AbstractPredictionMLTaskHandler;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.ModelStateHelper;
import com.daltetra.dip.analysis.ml.shared.WorkSetPreparator;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class VerticaPredictionHandler extends AbstractPredictionMLTaskHandler {
	/**
	 * Injected by the autowire call in init, not at construction; prepareSplits reads it, so it
	 * stays null until init has run.
	 */
	@Autowired
	private AnalysisDataService analysisDataService;
	
	private static Logger logger = Logger.getLogger("dku.prediction.vertica");

	public VerticaPredictionHandler(AnalysisCoreParams acp, MLTaskLoc taskLoc,
			PredictionMLTask task, String sessionId, AuthCtx user)
			throws Exception {
		super(acp, taskLoc, task, sessionId, user);
	}

	@Override
	public void init(WorkSetPreparator preparator) throws Exception {
		super.init_(false);
		preparator.prepare(ws);
		
		assert task.taskType == MLTask.MLTaskType.PREDICTION;
		// Only the two-dataset explicit filtering policy is accepted, and that policy needs a test
		// dataset; train later builds its train and test tables from these split params.
		if(task.splitParams.ttPolicy != SplitParams.TrainTestPolicy.EXPLICIT_FILTERING_TWO_DATASETS) {
			throw new IllegalArgumentException("Only explicit filtering with two datasets is supported");			
		}
		if(task.splitParams.eftdTest == null) {
			throw new IllegalArgumentException("Test dataset is not specified");
		}
		SpringUtils.getInstance().autowire(this);

		// checkParameters reads workQueue, so it runs after dispatchWork.
		dispatchWork();
		checkParameters();
	}

	/**
	 * A preprocessing set with no features fails with IllegalArgumentException; the algorithm
	 * check below is an assert, so it only runs when assertions are enabled.
	 */
	private void checkParameters() {
		for(WorkSet.PreprocessingSet pps : workQueue) {
			List<String> features = InDatabaseMLHelper.getFeatures(pps.preprocessing_params);
			if (features.size() == 0) {
				throw new IllegalArgumentException("No feature");
			}
			for(WorkSet.ModelingSet ms : pps.modelingSets) {
				PreTrainPredictionModelingParams params = (PreTrainPredictionModelingParams)ms.modelingParams;
				assert params.algorithm == PreTrainPredictionModelingParams.Algorithm.VERTICA_LINEAR_REGRESSION || params.algorithm == PreTrainPredictionModelingParams.Algorithm.VERTICA_LOGISTIC_REGRESSION;
			}
		}
	}

	@Override
	public void train() throws Exception {
		DSSMetrics.registry().meter("dku.ml.predictionTrain.verticaTrain").mark();
		
		// prepareSplits writes the split description under the splits folder, and split_ref.json
		// in the session folder points to it by its instance id.
		SplitDesc splitDesc = prepareSplits();
		File sessionFolder = MLPaths.sessionFolder(taskLoc, sessionId);
		JSON.prettyToFile(new SplitDesc.SplitRef(splitDesc.instanceId), new File(sessionFolder, "split_ref.json"));
		try {
			VerticaMLUtils common = new VerticaMLUtils();
			for(WorkSet.PreprocessingSet pps : workQueue) {
				InDatabaseMLHelper.initProgress(pps);
				// Each preprocessing set gets its own context, whose temp tables the finally block
				// below drops even when training fails.
				VerticaMLUtils.VerticaMLContext context = common.buildTables(user, taskLoc.analysisProjectKey, splitDesc.params);
				try {
					InDatabaseMLHelper.stepInTrainProgress(pps, "Collect data for preprocessing");
					InDatabaseMLPreprocessingDataCollector.PreprocessingData data = InDatabaseMLHelper.collectPreprocessingData(pps.preprocessing_params, context.trainTable, user, taskLoc.analysisProjectKey);
					VerticaMLPreprocessor preprocessor = new VerticaMLPreprocessor(sessionId, rpcp.target_variable, (ResolvedPredictionPreprocessingParams)pps.preprocessing_params, context.tempTables, null, user, acp.projectKey);
					InDatabaseMLHelper.stepInTrainProgress(pps, "Preprocess");
					// Both tables are transformed with the same collected data, which came from
					// the train table only. The tables returned here replace the context's train
					// and test tables for everything that follows.
					context.trainTable = preprocessor.run(context.trainTable, data);
					context.testTable = preprocessor.run(context.testTable, data);
					VerticaVersion verticaVersion = InDatabaseMLHelper.getVerticaVersion(context.testTable.connectionName, user, acp.projectKey);
					logger.info("In database preprocessing done");
					// The scorer is bound to the preprocessed test table, so every metric for this
					// set's models is computed on test data.
					VerticaPredictionScorer scorer = new VerticaPredictionScorer(task.targetVariable, context.testTable, context.dbUser, verticaVersion, user, acp.projectKey);
					for(WorkSet.ModelingSet ms: pps.modelingSets) {
						try {
							// The same preprocessing data is written into each model's own
							// preprocessing folder.
							writePreprocessingData(ms, data);
							logger.info("Train model " + ms.modelId);
							PreTrainPredictionModelingParams params = (PreTrainPredictionModelingParams)ms.modelingParams;
							// Any algorithm other than linear regression is trained and scored as
							// logistic regression.
							boolean regression = (params.algorithm == PreTrainPredictionModelingParams.Algorithm.VERTICA_LINEAR_REGRESSION);
							InDatabaseMLHelper.VerticaMLAlgorithm algo = regression ? InDatabaseMLHelper.VerticaMLAlgorithm.LINREG : InDatabaseMLHelper.VerticaMLAlgorithm.LOGIT;
							String modelName = InDatabaseMLHelper.getModelName(ms.fullId);
							InDatabaseMLHelper.stepInTrainProgress(ms, "Train");
							VerticaMLTrainer trainer = new VerticaMLTrainer(acp.projectKey, context.trainTable.connectionName,
									verticaVersion, user);
							trainer.trainPrediction(algo, params, context.trainTable, modelName,
									data.features, task.targetVariable);
							InDatabaseMLHelper.writeActualParameter(ms);
							InDatabaseMLHelper.stepInTrainProgress(ms, "Score");
							if (regression) {
								scorer.scoreRegression(ms, data.features);
							} else {
								scorer.scoreClassification(ms, data.features);
							}
							InDatabaseMLHelper.stepInTrainProgress(ms, null);
							InDatabaseMLHelper.updateTrainState(ms, ModelTrainInfo.ModelTrainState.DONE, null);
						} catch (Throwable e) {
							logger.error("Training failed for model " + ms.modelId, e);
							InDatabaseMLHelper.markAsFailed(ms, e);
						    throw e;
						}				
					}
				} catch (Throwable t) {
					logger.error("Processing failed", t);
					// Under the handler's own lock, every model not yet done in every
					// preprocessing set is marked failed, not only those in the current set.
					synchronized (this) {
						for (WorkSet.PreprocessingSet ppset : this.ws.preprocessingSets) {
							ModelStateHelper.markAllNotDoneAsFailed(ppset, t);
						}
					}
					throw t;
				} finally {
					logger.info("Remove preprocessing data");
					// Drops use the connection and schema of the train table, which by now is the
					// table returned by preprocessing.
					for(String tableName : context.tempTables) {
						InDatabaseMLHelper.dropTableIfExists(context.trainTable.connectionName, context.trainTable.schemaName, tableName, user, acp.projectKey);
					}
				}
			}
		} catch(Exception t) {
			logger.error("Processing failed", t);
			synchronized (this) {
				for (WorkSet.PreprocessingSet pps : this.ws.preprocessingSets) {
					ModelStateHelper.markAllNotDoneAsFailed(pps, t);
				}
			}
			throw t;
			
		}
	
	}

	@Override
	public void abort() {
	}


	@Override
	protected SplitDesc prepareSplits() throws Exception {
		SplitDesc splits = new SplitDesc();
		// A fixed instance id, so every call overwrites the same fakeSplit.json and split_ref.json
		// always names that file.
		splits.instanceId = "fakeSplit";
		splits.params = task.splitParams;
		splits.schema = analysisDataService.getInferredSchemaForML_NT(acp, user);
		JSON.prettyToFile(splits, new File(taskLoc.getSplitsFolder(), splits.instanceId + ".json"));
		return splits;
	}
	private void writePreprocessingData(WorkSet.ModelingSet ms,
			InDatabaseMLPreprocessingDataCollector.PreprocessingData data) throws IOException {
		JSON.prettyToFile(data, ms.fullId.getPreprocessingFile("preprocessing_data.json"));
	}

	@Override
	public List<Integer> getKernelPids() {
		return null;
	}

}
