/*
 * Attaches to each node of a project the latest build recorded for it, for a flow view; the nodes
 * covered are datasets, managed folders, saved models, model evaluation stores and retrievable
 * knowledge. computeState lists all five kinds in one read transaction. After the transaction
 * closes, it looks up each object's latest build through computeTaggableObjectState, which stores
 * the result by graph node id. getFlowState rebuilds the state on each call and keeps the earlier
 * focus, while setFocus builds a state only when none exists.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class LastBuildView extends AbstractFlowTool.FlowView {
	@Autowired
	private ReadWriteJobsInternalDB jobsDBService;
	
	private LastBuildViewState state;

	public LastBuildView(AuthCtx authCtx, String projectKey) {
		super(authCtx, projectKey);
	}

	@Override
	public synchronized AbstractFlowTool.FlowState getFlowState(JsonObject options) throws Exception {
		// Note: focus can be retrieved separately
		if (state != null) {
			// The previous focus is saved because computeState replaces the state with one whose
			// focus is empty.
			Collection<String> currentFocus = state.focused;
			computeState();
			state.focused =  currentFocus;
		} else {
			computeState();
		}
		return state;
	}

	@Override
	public synchronized LastBuildViewState computeState() throws Exception {
		state = new LastBuildViewState();
		List<String> datasets;
		List<ManagedFolder> folders;
		List<SavedModel> models;
		List<ModelEvaluationStore> evaluationStores;
		List<RetrievableKnowledge> retrievableKnowledges;
		try (Transaction tr = transactionService.beginRead()) {
			// Datasets are listed and identified by name below; the other four kinds use their id.
			datasets = datasetsDAO.listUsedNames(projectKey);
			folders = managedFolderDAO.listUnsafe(projectKey);
			models = savedModelsDAO.listUnsafe(projectKey);
			evaluationStores = modelEvaluationStoresDAO.listUnsafe(projectKey);
			retrievableKnowledges = retrievableKnowledgeDAO.listUnsafe(projectKey);
		}

		for (String datasetName : datasets) {
			FutureProgressState.checkInterrupt();
			String nodeId = GraphIds.forDataset(projectKey, datasetName);
			computeTaggableObjectState(nodeId, ITaggingService.TaggableType.DATASET, datasetName);
		}

		for (ManagedFolder folder : folders) {
			FutureProgressState.checkInterrupt();
			String nodeId = GraphIds.forManagedFolder(projectKey, folder.id);
			computeTaggableObjectState(nodeId, ITaggingService.TaggableType.MANAGED_FOLDER, folder.id);
		}
		
		for (SavedModel model : models) {
			FutureProgressState.checkInterrupt();
			String nodeId = GraphIds.forSavedModel(projectKey, model.id);
			computeTaggableObjectState(nodeId, ITaggingService.TaggableType.SAVED_MODEL, model.id);
		}
		
		for (ModelEvaluationStore evaluationStore : evaluationStores) {
			FutureProgressState.checkInterrupt();
			String nodeId = GraphIds.forModelEvaluationStore(projectKey, evaluationStore.id);
			computeTaggableObjectState(nodeId, ITaggingService.TaggableType.MODEL_EVALUATION_STORE, evaluationStore.id);
		}
		
		for (RetrievableKnowledge retrievableKnowledge : retrievableKnowledges) {
			FutureProgressState.checkInterrupt();
			String nodeId = GraphIds.forRetrievableKnowledge(projectKey, retrievableKnowledge.id);
			computeTaggableObjectState(nodeId, ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE, retrievableKnowledge.id);
		}
		
		return state;
	}

	/**
	 * Builds a reference to the object within this project and stores whatever the latest-build
	 * lookup returns, null included. An exception is logged at info with the type's readable name
	 * and leaves only this node without an entry, so the remaining objects are still processed.
	 */
	private void computeTaggableObjectState(String nodeId, ITaggingService.TaggableType type, String objectId) {
		try {
			TaggableObjectsService.TaggableObjectRef ref = new TaggableObjectsService.TaggableObjectRef(projectKey, type, objectId);
			ReadOnlyJobsInternalDB.ObjectBuild lastBuild = jobsDBService.getLatestBuildForObject(ref);
			add(nodeId, lastBuild);
		} catch (Exception e) {
			logger.info(String.format("Failed to get %s last build", type.toHumanReadableString()), e);
		}
	}

	@Override
	public synchronized void setFocus(Collection<String> focused) throws Exception {
		if (state == null) {
			computeState();
		}
		// A null focus becomes an empty set; otherwise the given collection itself is kept.
		if (focused == null) {
			state.focused = new HashSet<String>();
		} else {
			state.focused = focused;
		}
	}

	private void add(String nodeId, ReadOnlyJobsInternalDB.ObjectBuild lastBuild) {
		state.valueByNode.put(nodeId, lastBuild);
	}

	/**
	 * Maps node ids to the build object the lookup returned; focus holds the node ids set through
	 * setFocus.
	 */
	public class LastBuildViewState implements AbstractFlowTool.FlowState {
		Map<String, ReadOnlyJobsInternalDB.ObjectBuild> valueByNode = new HashMap<String, ReadOnlyJobsInternalDB.ObjectBuild>();
		public Collection<String> focused = new HashSet<String>();
	}

	private static DKULogger logger = DKULogger.getLogger("dku.flow.tools.lastBuild");
}
