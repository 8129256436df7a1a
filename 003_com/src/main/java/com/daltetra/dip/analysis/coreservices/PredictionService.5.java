package com.daltetra.dip.analysis.coreservices;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.MultiTargetPredictionParamsExpander;
import com.daltetra.dip.analysis.ml.prediction.PartitionedExtractService;
import com.daltetra.dip.analysis.ml.prediction.PredictionPostComputationHandler;
import com.daltetra.dip.analysis.ml.prediction.TabularPredictionParamsExpander;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.MultiTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PartitionedModelExtract;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainStatus;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.overrides.MLOverridesParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.offload.restoration.OffloadRestorationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PredictionService {
	@Autowired private AnalysisCRUDService crudService;
	@Autowired private TransactionService transactionService;
	@Autowired private MLBaseService mlBaseService;
	@Autowired private FutureService futureService;
	@Autowired private PartitionedExtractService partitionedExtractService;
	@Autowired private OffloadRestorationService offloadRestorationService;

	private static final DKULogger logger = DKULogger.getLogger("dku.analysis.prediction");


	/**
	 * Validation never throws for a bad configuration: each problem is added to pts as a message,
	 * so one call reports every issue at once. It also fills nbInputFeatures and the fit estimates
	 * from the expanded work set.
	 */
	private void checkMultiTargetRegressionMlTask(PreTrainStatus pts, MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask task) throws Exception {
		if (task.modeling != null && task.modeling.metrics != null) {
			pts.messages.addAll(checkCustomMetricParams(task.modeling.metrics.getCustomMetrics()));
		}

		// A null target list counts as empty, so it gets both the "Less than 2" and the "No
		// multi-target variables" messages. The set collapses duplicates: [a, a, b] gives a set of
		// size 2 against a list of size 3.
		Set<String> configuredTargets = new HashSet<>(task.multiTargetVariables == null ? Collections.emptyList() : task.multiTargetVariables);

		// This is counted after duplicates are removed, so [a, a] fails here as well as in the
		// duplicate check below.
		if (configuredTargets.size() < 2) {
			String message = "Less than 2 targets selected";
			pts.messages.add(InfoMessage.fatal(message));
			logger.warn(message);
		}
		if (task.multiTargetVariables == null) {
			String message = "No multi-target variables selected";
			pts.messages.add(InfoMessage.fatal(message));
			logger.warn(message);
		}
		if (task.multiTargetVariables != null && configuredTargets.size() != task.multiTargetVariables.size()) {
			String message = "Duplicate targets selected";
			pts.messages.add(InfoMessage.fatal(message));
			logger.warn(message);
		}
		if (task.weight.isSampleWeightEnabled() && StringUtils.isBlank(task.weight.sampleWeightVariable)) {
			String message = "\"Sample weights\" option is enabled but no weight variable is selected.";
			pts.messages.add(InfoMessage.fatal(message));
			logger.warn(message);
		}
		if (task.weight.isSampleWeightEnabled() && StringUtils.isNotBlank(task.weight.sampleWeightVariable) && configuredTargets.contains(task.weight.sampleWeightVariable)) {
			String message = "The sample weight column cannot also be selected as a target.";
			pts.messages.add(InfoMessage.fatal(message));
			logger.warn(message);
		}
    if (task.time.isTimeOrderingEnabled() && (task.time.timeVariable == null || task.time.timeVariable.isEmpty())) {
      String message = "\"Time ordering\" is enabled but no time variable is selected.";
      pts.messages.add(InfoMessage.fatal(message));
      logger.warn(message);
    }
		// Only applies when the split is a grouped k-fold. A group column that is not a target is
		// accepted here.
		if (task.splitParams.kfold && task.splitParams.ssdGrouped && task.splitParams.ssdGroupColumnName != null && task.multiTargetVariables != null && task.multiTargetVariables.contains(task.splitParams.ssdGroupColumnName)) {
			pts.messages.add(InfoMessage.fatal("A target variable cannot be used as the group k-fold column.", String.format("The target column (%s) has been selected as the group column for group k-fold train/test split.", task.splitParams.ssdGroupColumnName)));
		}
		if (task.modeling != null &&
			task.modeling.gridSearchParams.mode == PredictionModelingParams.GridSearchCrossValidationMode.KFOLD &&
			task.modeling.gridSearchParams.grouped &&
			task.multiTargetVariables != null &&
			task.multiTargetVariables.contains(task.modeling.gridSearchParams.groupColumnName)) {
			pts.messages.add(InfoMessage.fatal(String.format("A target variable cannot be used as the group k-fold column. The target column (%s) has been selected as the group column for k-fold hyperparameter search.", task.modeling.gridSearchParams.groupColumnName)));
		}

		// Every feature with an input role counts toward nbInputFeatures, whatever its type.
		Set<String> roleTargets = new HashSet<>();
		for (Map.Entry<String,FeaturePreprocessingParams> entry: task.getPreprocessingParams().per_feature.entrySet()) {
			FeaturePreprocessingParams params = entry.getValue();
			if(params.role.isInput()) {
				pts.nbInputFeatures ++;
			}
			if (params.role == FeaturePreprocessingParams.Role.TARGET) {
				roleTargets.add(entry.getKey());
				if (params.type != FeaturePreprocessingParams.FeatureType.NUMERIC) {
					String message = String.format("Target '%s' is not numeric: only numerical targets are supported for multi-target regression", entry.getKey());
					pts.messages.add(InfoMessage.fatal(message));
					logger.warn(message);
				}
			}
		}

		// Both sides are sets, so order and duplicates do not matter here. A configured target
		// whose feature role is not TARGET, or the other way round, fails.
		if (!roleTargets.equals(configuredTargets)) {
			String message = String.format("Inconsistent target configuration between selected targets (%s) and feature roles (%s)", task.multiTargetVariables, roleTargets);
			pts.messages.add(InfoMessage.fatal(message));
			logger.warn(message);
		}

		// An expansion failure is turned into a fatal message so the checks above are still
		// reported.
		try {
			// Simulate a preTrain to estimate the number of fits
			WorkSet ws = new MultiTargetPredictionParamsExpander(task, "__no_session__").expand();
			pts.messages.addAll(ws.messages);
			// With a custom grid search the modeling sets still count toward nbModelsPreGS, but
			// estimatedTotalFits gets nothing from them.
			boolean customGridSearch = task.modeling.gridSearchParams.mode == PredictionModelingParams.GridSearchCrossValidationMode.CUSTOM;
			for (WorkSet.PreprocessingSet pps: ws.preprocessingSets) {
				for (WorkSet.ModelingSet ms: pps.modelingSets) {
					pts.nbModelsPreGS++;
					if (!customGridSearch) {
						pts.estimatedTotalFits += ms.estimatedTrains;
					}
					if(ms.pluginAlgoCustomGridSearch){
						pts.pluginAlgoCustomGridSearch = true;
					}
				}
			}
			pts.timeout = task.modeling.gridSearchParams.timeout;

			if (pts.nbModelsPreGS == 0) {
				pts.messages.add(InfoMessage.warning("You have not selected any algorithm"));
			}
		} catch (Exception e) {
			logger.warn("Expansion failed", e);
			pts.messages.add(InfoMessage.fatal("Could not prepare models", ExceptionUtils.getMessageWithCauses(e)));
		}

	}

	public static boolean isHPSearchNeeded(SingleTargetPredictionMLTask.TabularPredictionMLTask task) throws Exception {
		final WorkSet workSet = TabularPredictionParamsExpander.createFromMLTask(task, "__no_session__").expand();
		return isHPSearchNeeded(task.backendType, task.modeling.gridSearchParams, workSet);
	}

	public static boolean isHPSearchNeeded(MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask task) throws Exception {
		final WorkSet workSet = new MultiTargetPredictionParamsExpander(task, "__no_session__").expand();
		return isHPSearchNeeded(task.backendType, task.modeling.gridSearchParams, workSet);
	}

	/**
	 * The Keras check comes first, so a time-bound-only search never makes a Keras task need a
	 * search.
	 */
	private static boolean isHPSearchNeeded(MLTask.BackendType backendType, PredictionModelingParams.GridSearchParams gridSearchParams, WorkSet workSet) {
		// Keras (deep learning) models never need a hyperparameter search
		if (backendType == MLTask.BackendType.KERAS) {
			return false;
		}

		// A time-bound-only search always counts as a search
		if (isTimeBoundOnlySearch(gridSearchParams)) {
			return true;
		}
		// Hyperparameter search needed if any models configured for search or custom grid search
		return workSet.preprocessingSets.stream().anyMatch(ps -> ps.modelingSets.stream().anyMatch(ms -> ms.estimatedTrains > 1 || ms.pluginAlgoCustomGridSearch));
	}

	/**
	 * Trains the models defined by the provided prediction ML Task
	 */
	public String trainStart_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, PredictionMLTask task, String userSessionName, String userSessionDescription, boolean runQueue) throws Exception {
		return trainStartHelper_NT(user, cp, loc, task, null, userSessionName, userSessionDescription, runQueue);
	}
	public void trainStart_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, PredictionMLTask task, String sessionId, String userSessionName, String userSessionDescription, boolean runQueue) throws Exception {
		trainStartHelper_NT(user, cp, loc, task, sessionId, userSessionName, userSessionDescription, runQueue);
	}
	/**
	 * Order matters. failIfWorking runs before any file is touched, and setWorking happens before
	 * runFuture so that another start on the same loc fails. When sessionId is null, the returned
	 * id is whatever the thread holds after init.
	 */
	private String trainStartHelper_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, PredictionMLTask task, @Nullable String sessionId, String userSessionName, String userSessionDescription, boolean runQueue) throws Exception {
		mlBaseService.failIfWorking(loc, false);
		checkPredictionTaskDuringTraining_NT(loc, user, cp, task);
		// The folder must exist before read ACLs can be granted on the task's data folder.
		MLPaths.createIfNeededMLTaskFolderAndRestrictPermissions(loc);
		FilesystemACLUtils.grantFSReadACLs(user, cp.projectKey, loc.getDataFolder());
		TrainWorkThread thread = new TrainWorkThread((DSSAuthCtx) user, loc, cp, task, sessionId, userSessionName, userSessionDescription);
		thread.initiator = user.getIdentifier();
		mlBaseService.setWorking(loc, thread);
		mlBaseService.setQueueState(loc, runQueue);
		thread.init();
		futureService.runFuture(thread, 0L, new TypeToken<FutureResponse<Void>>() {});
		return thread.sessionId;
	}
	
	/**
	 * Retrain the given models with the provided prediction ML Task
	 * @param fullModelIdArray the models to retrain (in "fmi" format)
	 */
	public void retrainStart_NT(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, String sessionId, PredictionMLTask task, String[] fullModelIdArray) throws Exception {
		mlBaseService.failIfWorking(loc, false);
		checkPredictionTaskDuringTraining_NT(loc, user, cp, task);
		List<FullModelId> fullModelIdList;
		// For partitioned tasks the list holds partition model ids, not the ids that were passed
		// in.
		if(task.isPartitioned()) {
			fullModelIdList = getPartFMIsToRetrain(fullModelIdArray);
		}
		else {
			fullModelIdList = getFMIsToRetrain(fullModelIdArray);
		}
		runRetrainThread(user, cp, loc, sessionId, task, fullModelIdList);
	}

	/**
	 * setWorking comes before init and runFuture, which marks the loc busy before the thread does
	 * any work.
	 */
	private void runRetrainThread(AuthCtx user, AnalysisCoreParams cp, MLTaskLoc loc, String sessionId, PredictionMLTask task, List<FullModelId> fmisToRetrain) throws Exception {
		ReTrainWorkThread thread = new ReTrainWorkThread(user, loc, cp, task, sessionId, fmisToRetrain);
		thread.initiator = user.getIdentifier();
		mlBaseService.setWorking(loc, thread);
		thread.init();
		FilesystemACLUtils.grantFSReadACLs(user, cp.projectKey, loc.getDataFolder());
		futureService.runFuture(thread, 0L, new TypeToken<FutureResponse<Void>>() {});
	}

	/**
	 * A null array gives an empty list and no files change. Models are rewritten one at a time, so
	 * if a later entry fails, the earlier ones stay PENDING.
	 */
	private List<FullModelId> getFMIsToRetrain(String[] fullModelIdArray) throws Exception {
		List<FullModelId> fullModelIdList = new ArrayList<>();
		if (fullModelIdArray != null){
			for (String fullModelId : fullModelIdArray) {
                FullModelId fmi = FullModelId.parse(fullModelId);

				// Clear any stop_search marker and reset every model to `PENDING`, even finished ones, so that it gets retrained
                File stopSearchFile = fmi.getStopSearchFile();
                // The marker is removed before train_info.json is rewritten, so if the delete
                // fails this model's state is left as it was.
                if (stopSearchFile.exists()){
                    if (!stopSearchFile.delete()) throw new Exception("Could not delete stop_search file");
                }

                ModelTrainInfo mti = fmi.parseModelFile("train_info.json", ModelTrainInfo.class);
                // resumed is true only for a model that had finished. Every other state resets it
                // to false.
                mti.resumed = mti.state == ModelTrainInfo.ModelTrainState.DONE;
                mti.state = ModelTrainInfo.ModelTrainState.PENDING;
				JSON.prettyToFile(mti, new File(fmi.getModelFolder(), "train_info.json"));
				fullModelIdList.add(fmi);
			}
		}
		return fullModelIdList;

	}

	/**
	 * Only PENDING and ABORTED partitions take part. Partitions in any other state are left as
	 * they are. A base model with no extract is skipped entirely.
	 */
	private List<FullModelId> getPartFMIsToRetrain(String[] baseFmisArray) throws IOException {
		List<FullModelId> partFmisList = new ArrayList<>();
		if(baseFmisArray == null){
			return partFmisList;
		}

		for (String baseFmiStr : baseFmisArray) {
			FullModelId baseFmi = FullModelId.parse(baseFmiStr);

			boolean needToRetrain = false;
			List<String> partitionsToSetPending = new ArrayList<>();

			PartitionedModelExtract extract = partitionedExtractService.read(baseFmi);
			if(extract!= null) {
				for (Map.Entry<String, PartitionedModelExtract.PartitionedModelSummary> elem : extract.summaries.entrySet()) {
					PartitionedModelExtract.PartitionedModelSummary summary = elem.getValue();
					// Only ABORTED partitions are added to the returned list. A PENDING partition
					// only makes the base model pending.
					FullModelId partFmi = FullModelId.parse(summary.snippet.fullModelId);
					// retrain pending and aborted partitions
					if (summary.state == PartitionedModelExtract.PartitionState.PENDING) {
						// a pending partition requires the base model to be retrained
						needToRetrain = true;
					} else if (summary.state == PartitionedModelExtract.PartitionState.ABORTED) {
						needToRetrain = true;
						ModelTrainInfo mti = partFmi.parseModelFile("train_info.json", ModelTrainInfo.class);
						mti.state = ModelTrainInfo.ModelTrainState.PENDING;
						JSON.prettyToFile(mti, partFmi.getModelFile("train_info.json"));
						partitionsToSetPending.add(elem.getKey());
						partFmisList.add(partFmi);
					}
				}
			}

			// set all ABORTED partitions back to PENDING in the extract
			if(!partitionsToSetPending.isEmpty()){
				// One batch update per base model, after all its partitions have been inspected.
				partitionedExtractService.updateStates(baseFmi, PartitionedModelExtract.PartitionState.PENDING, partitionsToSetPending.toArray(new String[0]));
			}

			if(needToRetrain){
				// mark the base model as pending
				ModelTrainInfo mti = baseFmi.parseModelFile("train_info.json", ModelTrainInfo.class);
				mti.state = ModelTrainInfo.ModelTrainState.PENDING;
				JSON.prettyToFile(mti, new File(baseFmi.getModelFolder(), "train_info.json"));
			}
		}
		return partFmisList;
	}

	public FutureResponse<String> createSavedModelVersionWithDifferentOverrides_NT(AuthCtx user, FullModelId originFmi, String newModelName, MLOverridesParams newOverridesParams) throws Exception {
		// Assertions run only with -ea. Without it, a non-saved id goes on to build a saved-model
		// id.
		assert originFmi.type == FullModelId.Type.SAVED;
		// The new version id is the current time in milliseconds.
		String newVersionId = "" + System.currentTimeMillis();
		FullModelId newFmi = new FullModelId(originFmi.getProjectKey(), originFmi.getSavedModelID(), newVersionId);
		logger.info("Creating new model version '"+newFmi+"' from version '"+originFmi+"', with different override params");
		newFmi.getModelFolder().mkdir();

		// The origin folder may have been offloaded. It has to be restored before it can be
		// copied.
		offloadRestorationService.restoreIfNeeded(originFmi);
		DKUFileUtils.copyDirectory(originFmi.getModelFolder(), newFmi.getModelFolder());

		// The name is set after the copy, so it replaces the name copied from the origin.
		ModelUserMeta mum = newFmi.getUserMeta();
		mum.name = newModelName;
		newFmi.saveUserMeta(mum);

		// Written after the copy, so it overwrites any overrides file that came from the origin
		// version.
		JSON.prettyToFile(newOverridesParams, newFmi.getOverridesFile());
		logger.info("Starting retraining new model version with different overrides (fmi=" +newFmi +")");

		PredictionPostComputationHandler.RetrainingPTCWorkThread ft = new PredictionPostComputationHandler.RetrainingPTCWorkThread((DSSAuthCtx)user, newFmi);
		return futureService.runFuture(ft, 0L, ft.getTypeToken());

	}

	public void createTrainedModelWithDifferentOverridesAnalysis_NT(AuthCtx user, FullModelId originFmi, String newModelName, MLOverridesParams newOverridesParams) throws Exception {
		// As above, this check only runs with -ea.
		assert originFmi.type == FullModelId.Type.ANALYSIS;
		mlBaseService.failIfWorking(originFmi.getTaskLoc(), false);
		MLTaskLoc loc = originFmi.getTaskLoc();
		String newSessionId = mlBaseService.getNextSessionIdAndCreateSessionFolder(loc);
		// The copy always lands in preprocessing pp1 and model m1 of a fresh session, whatever the
		// origin ids were.
		FullModelId newFmi = new FullModelId(loc, newSessionId, "pp1", "m1");
		logger.info("Creating new model version '"+newFmi+"' from version '"+originFmi+"', with different override params");

		copyModelFilesInNewSession(originFmi, newFmi);

		// The copied train state is reset so the retrain thread trains this model again.
		ModelTrainInfo mti = newFmi.parseModelFile("train_info.json", ModelTrainInfo.class);
		mti.state = ModelTrainInfo.ModelTrainState.PENDING;
		JSON.prettyToFile(mti, new File(newFmi.getModelFolder(), "train_info.json"));

		JSON.prettyToFile(newOverridesParams, newFmi.getOverridesFile());
		// The session's mltask.json is rewritten with the new overrides, so the retrain uses them
		// rather than the copied task.
		SingleTargetPredictionMLTask.ClassicalPredictionMLTask task = getPreTrainEquivalentClassicalMLTask(newFmi);
		task.overridesParams = newOverridesParams;
		JSON.prettyToFile(task, newFmi.getSessionFile("mltask.json"));
		ModelUserMeta mum = newFmi.getUserMeta();
		mum.name = newModelName;
		newFmi.saveUserMeta(mum);

		List<FullModelId> toRetrain = new ArrayList<>();
		toRetrain.add(newFmi);

		AnalysisCoreParams acp;
		// The read transaction only loads the core params and is closed before the retrain thread
		// starts.
		try(Transaction t = transactionService.beginRead()){
			acp = crudService.getCoreMandatory(loc.analysisProjectKey, loc.analysisId);
		}

		logger.info("Starting retraining new model version with different overrides (fmi=" +newFmi +")");
		runRetrainThread(user, acp, newFmi.getTaskLoc(), newFmi.getSessionId(), task, toRetrain);
	}

	/**
	 * Copies only what one model needs: the session's top-level regular files, then the regular
	 * files of the origin's preprocessing folder, then the origin's model folder into the new
	 * model folder. Sibling preprocessing and model folders are not copied.
	 */
	private void copyModelFilesInNewSession(FullModelId originFmi, FullModelId newSessionFmi) throws IOException {
		// add the session files
		for( File sessionFile : DKUFileUtils.listFiles(originFmi.getSessionFolder())){
			File targetSessionFolder = newSessionFmi.getSessionFolder();
			// Attributes are read without following links, so a symlink counts neither as a
			// regular file nor as a directory and is skipped. A null result, such as a file that
			// disappeared, is also skipped.
			BasicFileAttributes sessionFileAttributes = DKUFileUtils.getAttributesNoFollowLinksOrNull(sessionFile);
			if (sessionFileAttributes == null) continue;
			if( sessionFileAttributes.isRegularFile() ){
				FileUtils.copyFileToDirectory(sessionFile, targetSessionFolder);
			} else if( sessionFileAttributes.isDirectory() && sessionFile.getName().equals(originFmi.getPreprocessingId()) ){
				File targetPreprocessingFolder = newSessionFmi.getPreprocessingFolder();
				// add the prepro files
				for( File preprocessingFile : DKUFileUtils.listFiles(sessionFile) ){
					BasicFileAttributes preprocessingFileAttributes = DKUFileUtils.getAttributesNoFollowLinksOrNull(preprocessingFile);
					if (preprocessingFileAttributes == null) continue;
					if( preprocessingFileAttributes.isRegularFile() ){
						FileUtils.copyFileToDirectory(preprocessingFile, targetPreprocessingFolder);
					} 
					// The model folder is renamed on copy, so origin model files end up under the
					// new model id.
					if( preprocessingFileAttributes.isDirectory() && preprocessingFile.getName().equals(originFmi.getModelId()) ){
						DKUFileUtils.copyDirectory(preprocessingFile, newSessionFmi.getModelFolder());
					}
				}
			}
		}
	}

	/**
	 * Throws for a task that is not a classical prediction task. The modeling params are first
	 * rebuilt with no algorithm enabled. The algorithm recorded in rmodeling_params.json then
	 * refreshes them from those pre-train params.
	 */
	private SingleTargetPredictionMLTask.ClassicalPredictionMLTask getPreTrainEquivalentClassicalMLTask (FullModelId fmi) throws IOException {
		PredictionMLTask task = (PredictionMLTask)fmi.getTrainedWithMLTask();
		if (!(task instanceof SingleTargetPredictionMLTask.ClassicalPredictionMLTask)) {
			throw new IllegalArgumentException("fmi "+fmi+" does not correspond to a classical ML Task");
		}
		SingleTargetPredictionMLTask.ClassicalPredictionMLTask classicalTask = (SingleTargetPredictionMLTask.ClassicalPredictionMLTask) task;
		classicalTask.modeling = PredictionModelingParams.fromPredictionModelingParamsNoEnabledAlgos(classicalTask.modeling, classicalTask.predictionType);

		PreTrainPredictionModelingParams preTrain = fmi.parseModelFile("rmodeling_params.json", PreTrainPredictionModelingParams.class);
		preTrain.algorithm.meta.refreshMLTask(classicalTask.modeling, preTrain);
		return classicalTask;
	}
}// class PredictionService
