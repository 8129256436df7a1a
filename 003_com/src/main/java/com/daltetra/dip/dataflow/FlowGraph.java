/*
 * Builds an in-memory dependency graph of flow objects, either for one project or for every
 * project found on disk, and then answers lookups and traversal-order queries over it. The build
 * methods list recipes, datasets, labeling tasks, knowledge banks and saved models through the
 * DAOs. addRecipe, addLabelingTask and the implicit-recipe helpers turn each of these into
 * runnable nodes wired between computable nodes, and addComputable creates or reuses the
 * computable node for every referenced object. All nodes are kept in this instance's maps and
 * lists, which the getters, getNodesMap and getNodesInTraversalOrder read later. The unsafe flag
 * picks the DAO read variant for the whole build. No build method clears earlier content, so
 * building twice into one instance adds to what is already there.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dao.impl.FilesBasedModelEvaluationStoresDAO;
import com.daltetra.dip.dao.impl.FilesBasedSavedModelsDAO;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.FlowLabelingTask;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowRetrievableKnowledge;
import com.daltetra.dip.dataflow.graph.FlowRunnable;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.dataflow.pdep.DimensionDependencySpec;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.jobsdb.JobsdbDatasetHandler;
import com.daltetra.dip.datasets.jobsdb.JobsdbDatasetParams;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.llm.logging.LLMInteractionLogProcessorSettingsService;
import com.daltetra.dip.llm.retrieval.FilesBasedRetrievableKnowledgeDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.FilesBasedManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.savedmodels.SavedModelsAgentsBaseService;
import com.daltetra.dip.savedmodels.SavedModelsRetrievalAugmentedLlmBaseService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;

public class FlowGraph {

	@Autowired
	protected DatasetsDAO datasetsDAO;

	@Autowired
	protected SavedModelsDAO savedModelsDAO;

	@Autowired
	protected ManagedFolderDAO managedFolderDAO;

	@Autowired
	protected RecipesDAO recipesDAO;

	/**
	 * Has the same type as savedModelsDAO; the saved-model listing and the lookups in
	 * getSavedModelOrNull all go through this field.
	 */
	@Autowired
	protected SavedModelsDAO smDAO;

	@Autowired
	protected ModelEvaluationStoresDAO modelEvaluationStoresDAO;

	/**
	 * Has the same type as managedFolderDAO: this one serves the folder listing and the
	 * exposed-folder lookups in buildForProject_, while getManagedFolderOrNull reads through
	 * managedFolderDAO.
	 */
	@Autowired
	protected ManagedFolderDAO odbDAO;

	@Autowired
	protected StreamingEndpointsDAO seDAO;

	@Autowired
	protected RetrievableKnowledgeDAO retrievableKnowledgeDAO;

	@Autowired
	protected VariablesService variablesService;

	@Autowired
	protected LabelingTasksDAO labelingTaskDAO;

	@Autowired
	private SavedModelsAgentsBaseService smAgentsBaseService;

	@Autowired
	private SavedModelsRetrievalAugmentedLlmBaseService smRetrievalAugmentedLlmBaseService;

	@Autowired
	private LLMInteractionLogProcessorSettingsService llmInteractionLogProcessorSettingsService;

	/**
	 * Set to true by buildGlobalUnsafe and buildForProjectUnsafe and never reset, so every later
	 * lookup on this instance uses the *Unsafe DAO variants; it defaults to false.
	 */
	protected boolean unsafe;

	public FlowGraph() {
		// Injects the @Autowired fields through SpringUtils as soon as the object exists, so the
		// build methods can use the DAOs right after construction.
		SpringUtils.getInstance().autowire(this);
	}

	/**
	 * One saved-model dependency edge before it becomes a node: the source and target objects with
	 * their taggable types, plus the flag that addImplicitRecipe passes on as
	 * canTargetSurviveWithoutSource.
	 */
	protected record ImplicitRecipeEdge(AnyLoc sourceLoc, ITaggingService.TaggableType sourceType,
									 AnyLoc targetLoc, ITaggingService.TaggableType targetType, boolean canTargetSurviveWithoutSource) {}

	public void buildGlobal() throws IOException
	{
		logger.debug("Building global graph");
		buildGlobal_();
	}

	/**
	 * The flag must be set before buildGlobal_ runs, because the listing and every addComputable
	 * lookup read it.
	 */
	public void buildGlobalUnsafe() throws IOException
	{
		unsafe = true;
		logger.debug("Building global graph (unsafe)");
		buildGlobal_();
	}

	/**
	 * Walks every project directory under config/projects and adds, in this order, its recipes,
	 * its datasets' implicit recipes, its labeling tasks and its saved-model implicit recipes. If
	 * the projects directory is missing the method returns at once and the graph stays empty.
	 */
	private void buildGlobal_() throws IOException {
		long before = System.currentTimeMillis();
		
		File projectsDir = ApplicationConfigurator.getFile("config", "projects");
		if (!projectsDir.isDirectory()) {
			return;
		}
		for (File f : projectsDir.listFiles()) {
			// Only directories that hold a params.json file are treated as projects; any other
			// entry is skipped.
			if (f.isDirectory() && new File(f, "params.json").isFile()) {
				String projectKey = f.getName();
				
				List<SerializedRecipe> srl = null; 
				if (unsafe) {
					srl = recipesDAO.listUnsafe(projectKey);
				} else {
					srl = recipesDAO.list(projectKey);
				}
				
				// Each recipe is added in its own try, so one broken recipe is logged and the loop
				// goes on with the next recipe and project.
				for (SerializedRecipe sr : srl) {
					try {
						if (sr.overrideTable != null) {
							// When an override table is present, the recipe is replaced by its
							// project-variable-expanded form before its inputs and outputs are
							// read.
							sr = sr.overrideTable.overrideObject(variablesService.getForProject(projectKey), sr, SerializedRecipe.class);
						}
						addRecipe(sr);
					} catch (Exception e) {
						logger.error("Failed to add recipe " + sr.name + " to graph: " + ExceptionUtils.getMessageWithCauses(e));
					}
				}
				
				List<SerializedDataset> sdl = null;
				if (unsafe) {
					sdl = datasetsDAO.listUnsafe(projectKey);
				} else {
					sdl = datasetsDAO.list(projectKey);
				}
				
				for (SerializedDataset sd : sdl) {
					try {
						if (sd.overrideTable != null) {
							sd = sd.overrideTable.overrideObject(variablesService.getForProject(projectKey), sd, SerializedDataset.class);
						}
						
						// Registers the dataset node and, where the dataset type derives from
						// another object, the implicit recipe that feeds it; errors here,
						// including NotImplementedException, are logged per dataset.
						addImplicitRecipe(sd);							
					} catch (Exception e) {
						logger.error("Failed to add implicit recipe " + sd.name + " to graph: " + ExceptionUtils.getMessageWithCauses(e));
					}
				}
				addLabelingTasks(projectKey);
				
				// Saved models are always listed with listUnsafe, whatever the unsafe flag, and
				// each may add agent or retrieval-augmented edges.
				for (SavedModel sm : smDAO.listUnsafe(projectKey)) {
					addSavedModelImplicitRecipes(sm);
				}
			}
		}
		logger.debug("Done getting global graph t=" + (System.currentTimeMillis() - before) + "ms");
	}

	public void buildForProject(String projectKey, boolean includeOrphans, boolean drawZones) throws IOException
	{
		buildForProject_(projectKey, includeOrphans, drawZones);
	}

	public void buildForProjectUnsafe(String projectKey, boolean includeOrphans, boolean drawZones) throws IOException
	{
		unsafe = true;
		buildForProject_(projectKey, includeOrphans, drawZones);
	}

	/**
	 * Same sequence as the global build, restricted to one project. includeOrphans also adds every
	 * object of the project and every object other projects expose to it, even ones with no edges.
	 */
	private void buildForProject_(String projectKey, boolean includeOrphans, boolean drawZones) throws IOException {

		List<SerializedRecipe> srl = null; 
		if (unsafe) {
			srl = recipesDAO.listUnsafe(projectKey);
		} else {
			srl = recipesDAO.list(projectKey);
		}

		for (SerializedRecipe sr : srl) {
			// The override is applied outside the try, so an exception from it leaves this method
			// instead of being logged per recipe as in the global build.
			if (sr.overrideTable != null) {
				sr = sr.overrideTable.overrideObject(variablesService.getForProject(projectKey), sr, SerializedRecipe.class);
			}
			try {
				addRecipe(sr);
			} catch (Exception e) {
				logger.error("Failed to read recipe " + sr.name, e);
			}
		}
		// Datasets are always listed with listUnsafe here. With includeOrphans the dataset node is
		// added even when addImplicitRecipe finds no source for it.
		for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
			try {
				if (includeOrphans) {
					addComputable(sd.projectKey, sd.name, ITaggingService.TaggableType.DATASET);
				}
				addImplicitRecipe(sd);
			} catch (Exception e) {
				logger.error("Failed to read dataset " + sd.name, e);
			}
		}
		addLabelingTasks(projectKey);
		// Adds only the knowledge banks that shouldIncludeInProjectFlow accepts. With
		// includeOrphans the loop below also adds the rest, and a bank already added is returned
		// from the computables cache rather than created twice.
		for (RetrievableKnowledge rk : retrievableKnowledgeDAO.listUnsafe(projectKey)) {
			if (!shouldIncludeInProjectFlow(rk)) {
				continue;
			}
			try {
				addComputable(projectKey, rk.id, ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE);
			} catch (Exception e) {
				logger.error("Failed to read knowledge bank " + rk.id, e);
			}
		}
		if (includeOrphans) {
			for (SavedModel sm : smDAO.listUnsafe(projectKey)) {
				addComputable(projectKey, sm.id, ITaggingService.TaggableType.SAVED_MODEL);
			}
			for (ModelEvaluationStore mes : modelEvaluationStoresDAO.listUnsafe(projectKey)) {
				addComputable(projectKey, mes.id, ITaggingService.TaggableType.MODEL_EVALUATION_STORE);
			}
			for (RetrievableKnowledge rk : retrievableKnowledgeDAO.listUnsafe(projectKey)) {
				addComputable(projectKey, rk.id, ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE);
			}
			for (ManagedFolder mf : odbDAO.listUnsafe(projectKey)) {
				addComputable(projectKey, mf.id, ITaggingService.TaggableType.MANAGED_FOLDER);
			}
			for (StreamingEndpoint se : seDAO.listUnsafe(projectKey)) {
				addComputable(projectKey, se.id, ITaggingService.TaggableType.STREAMING_ENDPOINT);
			}

			// Add all exposed objects
			ProjectsService projectsService = SpringUtils.getBean(ProjectsService.class);
			// Exposed objects may come from other projects, so each node is added under the owning
			// object's projectKey; a loc whose object no longer exists is skipped.
			for (AnyLoc locToAdd : projectsService.getExposedSavedModels(projectKey)) {
				SavedModel sm = smDAO.getOrNullUnsafe(locToAdd.getProjectKey(), locToAdd.getId());
				if (sm == null) {
					continue;
				}
				addComputable(sm.projectKey, sm.id, ITaggingService.TaggableType.SAVED_MODEL);
			}
			for (AnyLoc locToAdd : projectsService.getExposedModelEvaluationStores(projectKey)) {
				ModelEvaluationStore mes = modelEvaluationStoresDAO.getOrNullUnsafe(locToAdd.getProjectKey(), locToAdd.getId());
				if (mes == null) {
					continue;
				}
				addComputable(mes.projectKey, mes.id, ITaggingService.TaggableType.MODEL_EVALUATION_STORE);
			}
			for (AnyLoc locToAdd : projectsService.getExposedRetrievableKnowledges(projectKey)) {
				RetrievableKnowledge rk = retrievableKnowledgeDAO.getOrNullUnsafe(locToAdd.getProjectKey(), locToAdd.getId());
				if (rk == null) {
					continue;
				}
				addComputable(rk.projectKey, rk.id, ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE);
			}
			for (AnyLoc locToAdd : projectsService.getExposedManagedFolders(projectKey)) {
				ManagedFolder odb = odbDAO.getOrNullUnsafe(locToAdd.getProjectKey(), locToAdd.getId());
				if (odb == null) {
					continue;
				}
				addComputable(odb.projectKey, odb.id, ITaggingService.TaggableType.MANAGED_FOLDER);
			}
			// Exposed datasets are looked up by DatasetLoc rather than by project key and id.
			for (DatasetLocUtils.DatasetLoc locToAdd : projectsService.getExposedDatasets(projectKey)) {
				SerializedDataset sd = datasetsDAO.getOrNullUnsafe(locToAdd);
				if (sd == null) {
					continue;
				}
				addComputable(sd.projectKey, sd.name, ITaggingService.TaggableType.DATASET);
			}
		}
		// Runs after includeOrphans so that saved models already added as orphans are reused when
		// their dependency edges are wired.
		for (SavedModel sm : smDAO.listUnsafe(projectKey)) {
			addSavedModelImplicitRecipes(sm);
		}
	}

	/**
	 * Accepts only banks that have a non-blank sourceDatasetRef, which are exactly the banks that
	 * get a dataset-to-bank implicit recipe when added; being protected and non-final, a subclass
	 * can widen or narrow this test.
	 */
	protected boolean shouldIncludeInProjectFlow(RetrievableKnowledge rk) {
		return rk != null && StringUtils.isNotBlank(rk.sourceDatasetRef);
	}

	/**
	 * A failure on one task is logged and skipped; an IOException from the listing itself still
	 * propagates.
	 */
	private void addLabelingTasks(String projectKey) throws IOException {
		List<LabelingTask> allLabelingTasks = null;
		if (unsafe) {
			allLabelingTasks = labelingTaskDAO.listUnsafe(projectKey);
		} else {
			allLabelingTasks = labelingTaskDAO.list(projectKey);
		}

		for (LabelingTask labelingTask : allLabelingTasks) {
			try {
				addLabelingTask(labelingTask);
			} catch (Exception e) {
				logger.error("Failed to add labeling task " + labelingTask.id, e);
			}
		}
	}

	/**
	 * Builds the task node, links it to its input and output computables with role names, then
	 * adds the reverse links on those computables with a null role. Finally the task is recorded
	 * both in labelingTasks and under its full id in runnables.
	 */
	protected void addLabelingTask(LabelingTask labelingTask) throws IOException {
		ErrorContext.push("read of labelingTask " + labelingTask.id);
		Preconditions.checkNotNull(labelingTask.id);
		Preconditions.checkNotNull(labelingTask.projectKey);
		try {
			FlowLabelingTask flowLabelingTask = new FlowLabelingTask(labelingTask);

			// Predecessors and successors are cleared before wiring, so the task's edges come only
			// from its inputs and outputs maps.
			flowLabelingTask.clearPredecessors();
			for (Map.Entry<String, LabelingTask.InputRole> irole : labelingTask.inputs.entrySet()) {
				for (LabelingTask.LabelingTaskInput sinput : irole.getValue().items) {
					// Each input ref is resolved relative to the task's project; addComputable
					// throws for a ref that matches no object, which aborts this task.
					flowLabelingTask.addPredecessor(addComputable(labelingTask.projectKey, sinput.ref), irole.getKey());
				}
			}
			flowLabelingTask.clearSuccessors();
			for (Map.Entry<String, LabelingTask.OutputRole> orole : labelingTask.outputs.entrySet()) {
				for (LabelingTask.LabelingTaskOutput soutput : orole.getValue().items) {
					flowLabelingTask.addSuccessor(addComputable(labelingTask.projectKey, soutput.ref), orole.getKey());
				}
			}

			// The back edges from the computables to the task carry no role name, unlike the edges
			// from the task.
			for (GraphNode input : flowLabelingTask.getPredecessors()) {
				input.addSuccessor(flowLabelingTask, null);
			}
			for (GraphNode output : flowLabelingTask.getSuccessors()) {
				output.addPredecessor(flowLabelingTask, null);
			}
			labelingTasks.add(flowLabelingTask);
			runnables.put(flowLabelingTask.getFullId(), flowLabelingTask);
		} finally {
			ErrorContext.pop();
		}
	}

	/**
	 * Adds the recipe to this graph and returns its node; the graph keeps the node, so calling
	 * this twice for the same recipe adds it twice to recipes.
	 */
	public FlowRecipe buildSingleRecipe(SerializedRecipe sr) throws IOException {
		return addRecipe(sr);
	}

	/**
	 * Recipe nodes in insertion order; getRecipe and getGraphElements scan this list.
	 */
	public List<FlowRecipe> recipes = Lists.newArrayList();
	/**
	 * Implicit recipe nodes: dataset sources, the variables-expansion loop, dataset-created
	 * knowledge banks and saved-model dependencies. addImplicitRecipe scans this list to reject
	 * duplicates.
	 */
	public List<FlowImplicitRecipe> implicitRecipes = Lists.newArrayList();
	public List<FlowLabelingTask> labelingTasks = Lists.newArrayList();
	/**
	 * Every computable node by key. addComputable checks this map first with loc.getFullName();
	 * datasets are stored under that same name, other kinds under their node's getFullId().
	 */
	private Map<String, FlowComputable> computables = new HashMap<>();
	/**
	 * Every runnable by full id: explicit recipes, implicit recipes and labeling tasks.
	 */
	private Map<String, FlowRunnable> runnables = new HashMap<>();
	/**
	 * The per-kind maps mirror entries of computables and are filled at the same moment, so a
	 * computable appears in exactly one of them.
	 */
	public Map<String,FlowDataset> datasets = Maps.newHashMap();
	public Map<String,FlowManagedFolder> folders = Maps.newHashMap();
	public Map<String,FlowRetrievableKnowledge> retrievableKnowledges = Maps.newHashMap();
	public Map<String,FlowSavedModel> models = Maps.newHashMap();
	public Map<String,FlowModelEvaluationStore> evaluationStores = Maps.newHashMap();
	public Map<String,FlowStreamingEndpoint> streamingEndpoints = Maps.newHashMap();

	/**
	 * Returns the computables with no incoming edge, for example raw input datasets or a folder
	 * that no recipe writes.
	 */
	public List<FlowComputable> listSourceComputables() {
		List<FlowComputable> ret = new ArrayList<>();
		for (FlowComputable fc : listComputables()) {
			if (isSource(fc)) {
				ret.add(fc);
			}
		}
		return ret;
	}

	/**
	 * Returns the explicit recipes that have no inputs at all.
	 */
	public List<FlowRecipe> listSourceRecipes() {
		List<FlowRecipe> ret = new ArrayList<>();
		for (FlowRecipe fc : recipes) {
			if (isSource(fc)) {
				ret.add(fc);
			}
		}
		return ret;
	}

	/**
	 * Sources are taken from getNodesMap, which holds only computables and explicit recipes, so
	 * implicit recipes and labeling tasks never start a traversal and are reached only through
	 * edges.
	 */
	private List<GraphNode> getSourceNodes() {
		return getNodesMap().values().stream().filter(FlowGraph::isSource).collect(Collectors.toList());
	}

	/**
	 * A lambda cannot name the local variable it initialises, so each recursive traversal lambda
	 * is stored in this holder and calls itself through func.
	 */
	private static class RecursableFunction<I> {
		public I func;
	}

	/**
	 * EXHAUSTIVE pulls a node's missing predecessors in before the node and then follows
	 * successors; FORWARD_ONLY follows successors only.
	 */
	public enum TraversalOrderAlgorithm {
		EXHAUSTIVE, FORWARD_ONLY
	}
	/**
	 * Returns the list of GraphNode (including the ones that are not FlowRunnable) in traversal order (start from the top,
	 * dependencies first)
	 *
	 * This will return regular GraphNode as well as FlowRunnable
	 *
	 * Nodes already added are not added again, and the nodes on the current recursion path are tracked so that
	 * cycles in the graph do not cause an infinite recursion. When the graph has cycles, the order may be wrong.
	 */
	public List<GraphNode> getNodesInTraversalOrder(TraversalOrderAlgorithm algorithm) {
		// The result map is keyed by class name plus "___" plus full id, so two nodes of different
		// classes that share a full id both stay in the result.
		logger.info("-------------- getNodesInTraversalOrder");
		// A LinkedHashMap keeps insertion order, and that order is the returned traversal order.
		Map<String,GraphNode> set = new LinkedHashMap<>();

		Function<GraphNode, String> keyForNode = (node) -> node.getClass().getName() + "___" + node.getFullId();
		Function<GraphNode, Void> addToSet = (node) -> {
			String key = keyForNode.apply(node);
			set.put(key, node);
			return null;
		};
		Predicate<GraphNode> inSet = (node) -> {
			logger.trace(() -> "Check if in set: " + node.getFullId() + " set has " + set.size() + " " + node.getClass());
			String key = keyForNode.apply(node);
			boolean ret = set.containsKey(key);
			logger.trace(() -> " --> " + ret);
			return ret;
		};

		RecursableFunction<BiFunction<Set<String>, GraphNode, Void>> traversalPredecessorsFirst = new RecursableFunction<>();
		// Example with edges A to R, C to R and R to B: both sources go in first, giving A, C.
		// Exploring from A reaches R, whose predecessors A and C are already present, so R is
		// added, then B, and the final order is A, C, R, B.
		traversalPredecessorsFirst.func = (currentlyVisitingStack, node) -> {
			logger.trace(() -> "addFrom " + node.getFullId());
			// add dependencies
			for (GraphNode predecessor : node.getPredecessors()) {
				logger.trace(() -> "recurse on pred: " + predecessor.getFullId());
				// The stack holds full ids only, without class, and stops a cycle from recursing
				// forever; a node on a cycle may then be added before one of its predecessors.
				if (!inSet.test(predecessor) && !currentlyVisitingStack.contains(predecessor.getFullId())) {
					currentlyVisitingStack.add(predecessor.getFullId());
					traversalPredecessorsFirst.func.apply(currentlyVisitingStack, predecessor);
					currentlyVisitingStack.remove(predecessor.getFullId());
				}
			}

			logger.trace(() -> "add myself " + node.getFullId());
			// add current one
			if (!inSet.test(node)) {
				addToSet.apply(node);
			}

			for (GraphNode successor : node.getSuccessors()) {
				logger.trace(() -> "recurse on succ: " + successor.getFullId());
				if (!inSet.test(successor) && !currentlyVisitingStack.contains(successor.getFullId())) {
					currentlyVisitingStack.add(successor.getFullId());
					traversalPredecessorsFirst.func.apply(currentlyVisitingStack, successor);
					currentlyVisitingStack.remove(successor.getFullId());
				}
			}

			return null;
		};
		RecursableFunction<BiFunction<Set<String>, GraphNode, Void>> traversalForwardOnly = new RecursableFunction<>();
		// Without the predecessor pass, a node can be added before a non-source predecessor that
		// is only reached later from another source, so dependencies-first order is not
		// guaranteed.
		traversalForwardOnly.func = (currentlyVisitingStack, node) -> {
			logger.trace(() -> "add myself " + node.getFullId());
			// add current one
			if (!inSet.test(node)) {
				addToSet.apply(node);
			}

			for (GraphNode successor : node.getSuccessors()) {
				logger.trace(() -> "recurse on succ: " + successor.getFullId());
				if (!inSet.test(successor) && !currentlyVisitingStack.contains(successor.getFullId())) {
					currentlyVisitingStack.add(successor.getFullId());
					traversalForwardOnly.func.apply(currentlyVisitingStack, successor);
					currentlyVisitingStack.remove(successor.getFullId());
				}
			}

			return null;
		};

		// 1st pass: make sure sources are in the set
		List<GraphNode> sourceNodes = getSourceNodes();
		// All sources are inserted before any exploration, so every source comes before every
		// other node, even one reached from an earlier source.
		for (GraphNode source : sourceNodes) {
			addToSet.apply(source);
		}

		// 2nd pass: explore
		for (GraphNode source : sourceNodes) {
			// nodes on the current recursion path, to avoid looping on cycles
			Set<String> currentlyVisitingStack = new HashSet<>();
			// Each source gets a fresh stack; nodes already in the set are skipped, so later
			// sources only add what earlier ones did not reach.
			switch (algorithm) {
				case EXHAUSTIVE:
					traversalPredecessorsFirst.func.apply(currentlyVisitingStack, source);
					break;
				case FORWARD_ONLY:
					traversalForwardOnly.func.apply(currentlyVisitingStack, source);
					break;
			}

			// Each push onto the stack is paired with a remove after the recursive call returns,
			// so the stack is empty again once a source has been explored.
			assert currentlyVisitingStack.isEmpty();
		}
		logger.info("Nodes in traversal order: " + set.values().stream().map(GraphNode::getFullId).collect(Collectors.joining(",")));
		// Returns a new list, so callers may change it without touching the graph.
		return Lists.newArrayList(set.values());
	}

	/**
	 * These list methods return new lists, so adding or removing entries does not change the
	 * graph, though the nodes themselves are shared.
	 */
	public List<FlowComputable> listComputables(){
		return  Lists.newArrayList(computables.values());
	}

	public List<FlowRunnable> listRunnables(){
		return Lists.newArrayList(runnables.values());
	}

	public List<FlowRecipe> listRecipes() {
		return Lists.newArrayList(recipes);
	}

	public List<FlowLabelingTask> listLabelingTaks() {
		return Lists.newArrayList(labelingTasks);
	}

	/**
	 * With no type given, addComputable guesses the kind from the id and from what the DAOs find.
	 */
	protected FlowComputable addComputable(String recipeProjectKey, @NonNull String smartName) throws IOException {
		return addComputable(recipeProjectKey, smartName, null);
	}

	protected FlowComputable addComputable(String recipeProjectKey, @NonNull String smartName, ITaggingService.TaggableType ofType) throws IOException {
		// A blank name is rejected with IllegalArgumentException before any resolution; the name
		// is then resolved relative to recipeProjectKey, so an unqualified name belongs to that
		// project.
		Preconditions.checkArgument(StringUtils.isNotBlank(smartName), "Computable name not specified");
		AnyLoc loc = AnyLoc.resolveSmart(recipeProjectKey, smartName);
		return addComputable(loc, ofType);
	}

	protected FlowComputable addComputable(@NonNull AnyLoc loc, ITaggingService.TaggableType ofType) throws IOException {
		// Reuses an existing node so that every edge to the same object meets at one node.
		if (computables.containsKey(loc.getFullName())) {
			return computables.get(loc.getFullName());
		}
		logger.trace(() -> "Adding computable " + loc.getFullName() + " ofType=" + ofType);
		// The kinds are tried in a fixed order: saved model, evaluation store, managed folder,
		// knowledge bank, streaming endpoint, then dataset. A typed call skips every kind but its
		// own; an untyped call takes the first kind whose id pattern matches and whose object
		// exists.
		if (FilesBasedSavedModelsDAO.looksLikeASavedModelId(loc.getId()) && (ofType == null || ofType == ITaggingService.TaggableType.SAVED_MODEL)) {
			SavedModel sm = null;
			sm = getSavedModelOrNull(loc);
			if (sm != null) {
				FlowSavedModel fsm = new FlowSavedModel(sm);
				computables.put(fsm.getFullId(), fsm);
				models.put(fsm.getFullId(), fsm);
				return fsm;
			}
		}
		if (FilesBasedModelEvaluationStoresDAO.looksLikeAModelEvaluationStoreId(loc.getId()) && (ofType == null || ofType == ITaggingService.TaggableType.MODEL_EVALUATION_STORE)) {
			ModelEvaluationStore mes = null;
			if (unsafe) {
				mes = modelEvaluationStoresDAO.getOrNullUnsafe(loc.getProjectKey(), loc.getId());
			} else {
				mes = modelEvaluationStoresDAO.getOrNull(loc.getProjectKey(), loc.getId());
			}
			if (mes != null) {
				FlowModelEvaluationStore fmes = new FlowModelEvaluationStore(mes);
				computables.put(fmes.getFullId(), fmes);
				evaluationStores.put(fmes.getFullId(), fmes);
				return fmes;
			}
		}
		// Unlike the other kinds, an explicit MANAGED_FOLDER type skips the id-pattern check. If
		// that folder is missing the code still falls through to the dataset lookup below.
		if (ofType == ITaggingService.TaggableType.MANAGED_FOLDER || (ofType == null && FilesBasedManagedFolderDAO.looksLikeAManagedFolderId(loc.getId()))) {
			ManagedFolder mf = getManagedFolderOrNull(loc);
			if (mf != null){
				return addManagedFolderComputable(mf);
			}
		}
		if (FilesBasedRetrievableKnowledgeDAO.looksLikeARetrievableKnowledgeId(loc.getId()) && (ofType == null || ofType == ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE)) {
			RetrievableKnowledge rk = null;
			if (unsafe) {
				rk = retrievableKnowledgeDAO.getOrNullUnsafe(loc.getProjectKey(), loc.getId());
			} else {
				rk = retrievableKnowledgeDAO.getOrNull(loc.getProjectKey(), loc.getId());
			}
			if (rk != null) {
				FlowRetrievableKnowledge frk = new FlowRetrievableKnowledge(rk);
				computables.put(frk.getFullId(), frk);
				retrievableKnowledges.put(frk.getFullId(), frk);
				// Adding a bank can add its source dataset and a dataset-to-bank implicit recipe,
				// so one call may create several nodes.
				addDatasetCreatedKnowledgeBankImplicitRecipe(rk, frk);
				return frk;
			}
		}
		// Streaming endpoints have no id-pattern test, so every untyped reference that reached
		// this point costs one endpoint lookup.
		if (ofType == null || ofType == ITaggingService.TaggableType.STREAMING_ENDPOINT) {
			StreamingEndpoint se = null;
			if (unsafe) {
				se = seDAO.getOrNullUnsafe(loc.getProjectKey(), loc.getId());
			} else {
				se = seDAO.getOrNull(loc.getProjectKey(), loc.getId());
			}
			if (se != null) {
				FlowStreamingEndpoint fse = new FlowStreamingEndpoint(se);
				computables.put(fse.getFullId(), fse);
				this.streamingEndpoints.put(fse.getFullId(), fse);
				return fse;
			}
		}

		// The dataset lookup always uses getMandatoryUnsafe and is the last resort; for example a
		// MANAGED_FOLDER ref whose folder is missing ends here and throws NotFoundException.
		try {
			datasetsDAO.getMandatoryUnsafe(loc);
			return addDatasetComputable(loc);
		} catch (NotFoundException datasetNotFound) {
			// Only an untyped reference gets this second folder lookup, which covers folders whose
			// id did not match the folder pattern earlier; otherwise the not-found error goes to
			// the caller.
			if(ofType == null){
				ManagedFolder mf = getManagedFolderOrNull(loc);
				if (mf != null){
					return addManagedFolderComputable(mf);
				}
			}
			throw datasetNotFound;
		}
	}

	/**
	 * A dataset node holds only its full name; getGraphElements reloads the dataset from the DAO
	 * when it is needed.
	 */
	private FlowDataset addDatasetComputable(AnyLoc loc) {
		FlowDataset fds = new FlowDataset(loc.getFullName());
		computables.put(loc.getFullName(), fds);
		datasets.put(loc.getFullName(), fds);
		return fds;
	}

	private FlowManagedFolder addManagedFolderComputable(ManagedFolder mf){
		FlowManagedFolder fodb = new FlowManagedFolder(mf);
		computables.put(fodb.getFullId(), fodb);
		folders.put(fodb.getFullId(), fodb);
		return fodb;
	}

	/**
	 * Loads the object behind a loc with the getter for the given type. For any type without a
	 * case here it logs a warning and returns null, which makes
	 * addImplicitRecipeIfObjectsBelongToGraph skip that edge.
	 */
	private TaggableObjectsService.TaggableObject getObjectOrNull(AnyLoc loc, ITaggingService.TaggableType type) throws IOException {
		TaggableObjectsService.TaggableObject savedModelOrNull;
		switch (type){
			case SAVED_MODEL: {
				savedModelOrNull = getSavedModelOrNull(loc);
				break;
			}
			case DATASET: {
				savedModelOrNull = getDatasetOrNull(loc);
				break;
			}
			case RETRIEVABLE_KNOWLEDGE: {
				savedModelOrNull = getRetrievableKnowledgeOrNull(loc);
				break;
			}
			case STREAMING_ENDPOINT: {
				savedModelOrNull = getStreamingEndpointOrNull(loc);
				break;
			}
			case MODEL_EVALUATION_STORE: {
				savedModelOrNull = getModelEvaluationStoreOrNull(loc);
				break;
			}
			case MANAGED_FOLDER: {
				savedModelOrNull = getManagedFolderOrNull(loc);
				break;
			}
			default:
				logger.warn("dependency/dependent type is not handled yet: " + type);
				savedModelOrNull = null;
		}
		return savedModelOrNull;
	}

	/**
	 * These getters choose the safe or unsafe DAO call from the unsafe flag and return null
	 * instead of throwing when the object is missing.
	 */
	private SerializedDataset getDatasetOrNull(AnyLoc loc) throws IOException {
		if (unsafe) {
			return datasetsDAO.getOrNullUnsafe(loc.getProjectKey(), loc.getId());
		} else {
			return datasetsDAO.getOrNull(loc.getProjectKey(), loc.getId());
		}
	}

	private SavedModel getSavedModelOrNull(AnyLoc loc) throws IOException {
		if (unsafe) {
			return smDAO.getOrNullUnsafe(loc.getProjectKey(), loc.getId());
		} else {
			return smDAO.getOrNull(loc.getProjectKey(), loc.getId());
		}
	}

	private RetrievableKnowledge getRetrievableKnowledgeOrNull(AnyLoc loc) throws IOException {
		if (unsafe) {
			return retrievableKnowledgeDAO.getOrNullUnsafe(loc.getProjectKey(), loc.getId());
		} else {
			return retrievableKnowledgeDAO.getOrNull(loc.getProjectKey(), loc.getId());
		}
	}

	private StreamingEndpoint getStreamingEndpointOrNull(AnyLoc loc) throws IOException {
		if (unsafe) {
			return seDAO.getOrNullUnsafe(loc.getProjectKey(), loc.getId());
		} else {
			return seDAO.getOrNull(loc.getProjectKey(), loc.getId());
		}
	}

	private ModelEvaluationStore getModelEvaluationStoreOrNull(AnyLoc loc) throws IOException {
		if (unsafe) {
			return modelEvaluationStoresDAO.getOrNullUnsafe(loc.getProjectKey(), loc.getId());
		} else {
			return modelEvaluationStoresDAO.getOrNull(loc.getProjectKey(), loc.getId());
		}
	}

	private ManagedFolder getManagedFolderOrNull(AnyLoc loc) throws IOException {
		if (unsafe) {
			return managedFolderDAO.getOrNullUnsafe(loc.getProjectKey(), loc.getId());
		} else {
			return managedFolderDAO.getOrNull(loc.getProjectKey(), loc.getId());
		}
	}

	/**
	 * Always registers the dataset node, then adds up to three kinds of implicit recipe that feed
	 * it: from its folder for files-in-folder datasets, from one object for single-object jobsdb
	 * datasets, and from the dataset that drives a variables-expansion loop.
	 */
	protected void addImplicitRecipe(SerializedDataset sd) throws IOException {

		DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.forDataset(sd);
		FlowDataset fds = (FlowDataset) addComputable(sd.projectKey, sd.name, ITaggingService.TaggableType.DATASET);
		// If the folder cannot be resolved the warning is logged and the dataset keeps no
		// predecessor from it, so it can show up as a source.
		if (BuiltinFSDatasets.FILES_IN_FOLDER_META.getType().equals(sd.type)) {
			BuiltinFSDatasets.FilesInFolderConfig params = sd.getParamsAs(BuiltinFSDatasets.FilesInFolderConfig.class);
			String targetFolderId = params.getFolderSmartId();

			try {
				FlowComputable source = addComputable(sd.projectKey, targetFolderId, ITaggingService.TaggableType.MANAGED_FOLDER);
				FlowImplicitRecipe recipe = new FlowImplicitRecipe(sd.type, fds, source, "main");
				runnables.put(recipe.getFullId(), recipe);
				implicitRecipes.add(recipe);
				source.addSuccessor(recipe, "main");
				fds.addPredecessor(recipe, "main");
			} catch (Exception e) {
				logger.warn("Could not find source of dataset " + loc.getFullName(), e);
			}
		}
		if (JobsdbDatasetHandler.META.getType().equals(sd.type)) {
			JobsdbDatasetParams params = sd.getParamsAs(JobsdbDatasetParams.class);
			// Only single-object retrieval with a named object has a source; any other scope adds
			// nothing.
			if (params.scope == JobsdbDatasetParams.RetrievalScope.SINGLE_OBJECT && StringUtils.isNotBlank(params.smartName)) {
				try {
					// The source is resolved untyped, so addComputable guesses its kind from the
					// name.
					FlowComputable source = addComputable(sd.projectKey, params.smartName);
					FlowImplicitRecipe recipe = new FlowImplicitRecipe(sd.type, fds, source, "main");
					runnables.put(recipe.getFullId(), recipe);
					implicitRecipes.add(recipe);
					source.addSuccessor(recipe, "main");
					fds.addPredecessor(recipe, "main");
				} catch (Exception e) {
					logger.warn("Could not find source of dataset " + loc.getFullName(), e);
				}
			}
		}
		// More than one loop dataset throws NotImplementedException, which the build loops catch
		// and log for this dataset; exactly one adds an edge; none adds nothing.
		List<AnyLoc> dependentDatasets = DatasetInspector.getDependentDatasetsForVariablesExpansionLoop(Dataset.fromSerializedUnsafe(sd));
		if (dependentDatasets.size() > 1) {
			throw new NotImplementedException();
		} else if (dependentDatasets.size() == 1) {
			try {
				FlowComputable source = addComputable(sd.projectKey, dependentDatasets.get(0).getSmartName(sd.projectKey));
				FlowImplicitRecipe recipe = new FlowImplicitRecipe(sd.type, fds, source, "main");
				// Marked with roleName "veloop", the same role name addRecipe uses for a repeating
				// recipe's parameters input.
				recipe.roleName = "veloop";
				runnables.put(recipe.getFullId(), recipe);
				implicitRecipes.add(recipe);
				source.addSuccessor(recipe, "main");
				fds.addPredecessor(recipe, "main");
			} catch (Exception e) {
				logger.warn("Could not find source of dataset " + loc.getFullName(), e);
			}
		}
	}

	/**
	 * Called from addComputable when a knowledge-bank node is created. It adds a dataset-to-bank
	 * implicit recipe with role "source_dataset"; a missing source dataset is logged as a warning
	 * and the bank stays without that predecessor.
	 */
	private void addDatasetCreatedKnowledgeBankImplicitRecipe(RetrievableKnowledge rk, FlowRetrievableKnowledge frk) throws IOException {
		if (StringUtils.isBlank(rk.sourceDatasetRef)) {
			return;
		}
		try {
			FlowComputable source = addComputable(rk.projectKey, rk.sourceDatasetRef, ITaggingService.TaggableType.DATASET);
			FlowImplicitRecipe recipe = new FlowImplicitRecipe("dataset_created_kb", frk, source, "source_dataset", true);
			runnables.put(recipe.getFullId(), recipe);
			implicitRecipes.add(recipe);
			source.addSuccessor(recipe, "source_dataset");
			frk.addPredecessor(recipe, "source_dataset");
		} catch (Exception e) {
			logger.warn("Could not find source dataset of knowledge bank " + rk.getFullId(), e);
		}
	}

	/**
	 * Returns true only when the object lives in another project that does not expose it to the
	 * saved model's project. For example, an object in project Q used by a model in project P is
	 * kept only if Q's exposedObjects lists P for that object's type and id.
	 */
	private boolean isUnsharedSavedModelDependency(ITaggingService.TaggableType objectType, AnyLoc objectLoc, SavedModel sm) throws IOException {
		if (StringUtils.equals(objectLoc.getProjectKey(), sm.projectKey)) {
			return false;
		}
		ProjectsService projectsService = SpringUtils.getBean(ProjectsService.class);
		SerializedProject project = projectsService.getMandatoryUnsafe(objectLoc.getProjectKey());
		Set<String> projectsExposedTo = project.exposedObjects.getProjectsExposedTo(objectType, objectLoc.getId());
		return !projectsExposedTo.contains(sm.projectKey);
	}

	/**
	 * A model with no type adds nothing; other models that are neither agents nor
	 * retrieval-augmented LLMs also add nothing. Each edge is tried on its own, so one failing
	 * edge is logged without stopping the others.
	 */
	protected void addSavedModelImplicitRecipes(SavedModel sm) {
		if (sm.savedModelType == null) {
			return;
		}
		if (sm.savedModelType.isAgent()){
			for (ImplicitRecipeEdge edge : getAgentImplicitEdges(sm)) {
				try {
					addImplicitRecipeIfObjectsBelongToGraph(edge, "agentdep", "agent_dep");
				} catch (Exception e) {
					logger.error("Failed to add implicit recipe to saved model " + sm.name, e);
				}
			}
		} else if (sm.savedModelType.isRetrievalAugmentedLlm()){
			for (ImplicitRecipeEdge edge : getRetrievalAugmentedLlmImplicitEdges(sm)) {
				try {
					addImplicitRecipeIfObjectsBelongToGraph(edge, "ragdep", "rag_dep");
				} catch (Exception e) {
					logger.error("Failed to add implicit recipe to saved model " + sm.name, e);
				}
			}
		}
	}

	/**
	 * Collects two groups of edges: dependencies (object to agent, target cannot survive without
	 * source) and dependents (agent to object, using the dependent's canBeIndependent). Each group
	 * has its own catch, so a failure in one still returns the edges of the other.
	 */
	protected List<ImplicitRecipeEdge> getAgentImplicitEdges(SavedModel sm) {
		List<ImplicitRecipeEdge> ret = new ArrayList<>();
		try {
			List<SavedModel.AgentDependency> dependencies = smAgentsBaseService.getDependencies(sm);
			Set<String> addedSourceIds = new HashSet<>();
			logger.trace(() -> "Adding dependencies for agent " + sm.id + " (" +sm.name + ") -> " + JSON.log(dependencies));
			for (SavedModel.AgentDependency dep : dependencies) {
				AnyLoc sourceLoc = AnyLoc.resolveSmart(sm.projectKey, dep.ref);
				if (isUnsharedSavedModelDependency(dep.type, sourceLoc, sm)) {
					// don't consider the agent dep case if there is no sharing in place
					continue;
				}
				// Set.add returns false for a name already seen, so an object the agent uses
				// through several dependencies yields only one edge.
				if (!addedSourceIds.add(sourceLoc.getFullName())) {
					// only one edge per source
					continue;
				}
				ret.add(new ImplicitRecipeEdge(
						sourceLoc,
						dep.type,
						AnyLoc.resolveSmart(sm.projectKey, sm.id),
						ITaggingService.TaggableType.SAVED_MODEL,
						false));
			}
		} catch (Throwable e) {
			logger.warn("Failed to compute agent dependencies for " + sm.id + " (" +sm.name + ")", e);
		}
		try {
			// Dependents are not de-duplicated here; addImplicitRecipe drops repeats by unique id
			// later.
			List<SavedModelDependent> dependents = smAgentsBaseService.getDependents(sm);
			logger.trace(() -> "Adding dependents for agent " + sm.id + " (" +sm.name + ") -> " + JSON.log(dependents));
			for (SavedModelDependent dep : dependents) {
				if (isUnsharedSavedModelDependency(dep.type(), dep.loc(), sm)) {
					// don't consider the agent dep case if there is no sharing in place
					continue;
				}
				ret.add(new ImplicitRecipeEdge(
						AnyLoc.resolveSmart(sm.projectKey, sm.id),
						ITaggingService.TaggableType.SAVED_MODEL,
						dep.loc(),
						dep.type(),
						dep.canBeIndependent()));
			}
		} catch (Throwable e) {
			logger.warn("Failed to compute agent dependents for " + sm.id + " (" +sm.name + ")", e);
		}
		return ret;
	}

	/**
	 * Adds one edge from the knowledge bank named in the active version's settings to the model,
	 * then one edge from the model to each shared dependent. A model with no active version logs a
	 * warning and gets dependent edges only.
	 */
	protected List<ImplicitRecipeEdge> getRetrievalAugmentedLlmImplicitEdges(SavedModel sm) {
		List<ImplicitRecipeEdge> ret = new ArrayList<>();
		try {
			SavedModel.SavedModelInlineVersion smiv = sm.getVersion(sm.activeVersion)
					.orElseThrow( () -> new IllegalArgumentException(String.format("Couldn't find active version in saved model %s", sm.id)));
			logger.trace(() -> "Adding dependency for Retrieval Augmented LLM " + sm.id + " (" + sm.name + ") -> KB " + smiv.ragllmSettings.kbRef);
			ret.add(new ImplicitRecipeEdge(
					AnyLoc.resolveSmart(sm.projectKey, smiv.ragllmSettings.kbRef),
					ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE,
					AnyLoc.resolveSmart(sm.projectKey, sm.id),
					ITaggingService.TaggableType.SAVED_MODEL,
					false));
		} catch (Throwable e) {
			logger.warn("Failed to get Retrieval Augmented LLM KB dependency for " + sm.id + " (" +sm.name + ")", e);
		}
		try {
			List<SavedModelDependent> dependents = smRetrievalAugmentedLlmBaseService.getDependents(sm);
			logger.trace(() -> "Adding dependents for Retrieval Augmented LLM " + sm.id + " (" +sm.name + ") -> " + JSON.log(dependents));
			for (SavedModelDependent dep : dependents) {
				if (isUnsharedSavedModelDependency(dep.type(), dep.loc(), sm)) {
					// don't consider the dependent if there is no sharing in place
					continue;
				}
				ret.add(new ImplicitRecipeEdge(
						AnyLoc.resolveSmart(sm.projectKey, sm.id),
						ITaggingService.TaggableType.SAVED_MODEL,
						dep.loc(),
						dep.type(),
						dep.canBeIndependent()));
			}
		} catch (Throwable e) {
			logger.warn("Failed to get Retrieval Augmented LLM dependents for " + sm.id + " (" +sm.name + ")", e);
		}
		return ret;
	}

	/**
	 * Both ends must exist under their declared types before any node is created, so an edge to a
	 * deleted object leaves no dangling node. Typed addComputable calls then make sure each end is
	 * read as its declared kind rather than guessed from its id.
	 */
	private void addImplicitRecipeIfObjectsBelongToGraph(ImplicitRecipeEdge edge, String edgeType, String role) throws IOException {
		TaggableObjectsService.TaggableObject sourceObject = getObjectOrNull(edge.sourceLoc, edge.sourceType);
		TaggableObjectsService.TaggableObject targetObject = getObjectOrNull(edge.targetLoc, edge.targetType);
		if (!doesImplicitRecipeBelongToGraph(sourceObject, targetObject)) {
			return;
		}

		FlowComputable source = addComputable(edge.sourceLoc, edge.sourceType);
		FlowComputable target = addComputable(edge.targetLoc, edge.targetType);
		addImplicitRecipe(source, target, edgeType, role, edge.canTargetSurviveWithoutSource);
	}

	/**
	 * Protected and non-final, so a subclass can add further conditions; here both objects merely
	 * need to exist.
	 */
	protected boolean doesImplicitRecipeBelongToGraph(TaggableObjectsService.TaggableObject source, TaggableObjectsService.TaggableObject target) {
		return source != null && target != null;
	}

	/**
	 * Creates the recipe first only to compute its unique id, and adds it only if no existing
	 * implicit recipe has that id. The scan is linear in the number of implicit recipes, and the
	 * first recipe added for an id wins.
	 */
	protected void addImplicitRecipe(FlowComputable source, FlowComputable target, String edgeType, String role, boolean canTargetSurviveWithoutSource) {
		FlowImplicitRecipe recipe = new FlowImplicitRecipe(edgeType, target, source, role, canTargetSurviveWithoutSource);
		for (FlowImplicitRecipe existingImplicitRecipe : implicitRecipes) {
			if (existingImplicitRecipe.getUniqueId().equals(recipe.getUniqueId())) {
				return;
			}
		}
		runnables.put(recipe.getFullId(), recipe);
		implicitRecipes.add(recipe);
		source.addSuccessor(recipe, role);
		target.addPredecessor(recipe, role);
	}

	/**
	 * These getters resolve the name relative to projectKey, so both "name" and "OTHER.name" work,
	 * then look up the resolved full name; an absent object returns null.
	 */
	public FlowDataset getDataset(String projectKey, String name) {
		AnyLoc loc = AnyLoc.resolveSmart(projectKey, name);
		return datasets.get(loc.getFullName());
	}

	public FlowManagedFolder getFolder(String projectKey, String odbId) {
		AnyLoc loc = AnyLoc.resolveSmart(projectKey, odbId);
		return folders.get(loc.getFullName());
	}

	public FlowSavedModel getModel(String projectKey, String smId) {
		AnyLoc loc = AnyLoc.resolveSmart(projectKey, smId);
		return models.get(loc.getFullName());
	}

	public FlowModelEvaluationStore getEvaluationStore(String projectKey, String mesId) {
		AnyLoc loc = AnyLoc.resolveSmart(projectKey, mesId);
		return evaluationStores.get(loc.getFullName());
	}

	public FlowRetrievableKnowledge getRetrievableKnowledge(String projectKey, String rkId) {
		AnyLoc loc = AnyLoc.resolveSmart(projectKey, rkId);
		return retrievableKnowledges.get(loc.getFullName());
	}

	/**
	 * Resolves through DatasetLocUtils rather than AnyLoc before looking up the full name.
	 */
	public FlowStreamingEndpoint getStreamingEndpoint(String projectKey, String odbId) {
		DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, odbId);
		return streamingEndpoints.get(loc.getFullName());
	}

	/**
	 * getComputable and getRunnable take the full key as stored, with no smart-name resolution.
	 */
	public FlowComputable getComputable(String id) {
		return computables.get(id);
	}

	public FlowRunnable getRunnable(String name) {
		return runnables.get(name);
	}

	/**
	 * Checks only direct edges: a node with no successors is a sink and one with no predecessors
	 * is a source, whatever its kind.
	 */
	public static boolean isSink(GraphNode node) {
		return node.getSuccessors().isEmpty();
	}

	public static boolean isSource(GraphNode node){
		return node.getPredecessors().isEmpty();
	}

	/**
	 * Scans recipes in insertion order and returns the first match, or null.
	 */
	public FlowRecipe getRecipe(String projectKey, String name) {
		for (FlowRecipe fr : recipes) {
			if (fr.getProjectKey().equals(projectKey) && fr.getName().equals(name)) {
				return fr;
			}
		}
		return null;
	}

	public FlowLabelingTask getLabelingTask(String projectKey, String id) {
		for (FlowLabelingTask flowLabelingTask : labelingTasks) {
			if (flowLabelingTask.getProjectKey().equals(projectKey) && flowLabelingTask.getId().equals(id)) {
				return flowLabelingTask;
			}
		}
		return null;
	}

	/**
	 * Registers each input and output computable, records partition dependencies, then wires edges
	 * in both directions with role names and records the recipe in recipes and runnables. An
	 * exception leaves the recipe out of those collections, though computables already registered
	 * stay.
	 */
	protected FlowRecipe addRecipe(SerializedRecipe recipe) throws IOException {
		ErrorContext.push("read of recipe " + recipe.name);
		Preconditions.checkNotNull(recipe.name);
		Preconditions.checkNotNull(recipe.projectKey);
		try {
			Map<String, FlowComputable.FlowComputableWithRole> recipeInputs = new LinkedHashMap<>();
			Map<String, FlowComputable.FlowComputableWithRole> recipeOutputs = new LinkedHashMap<>();

			FlowRecipe out = new FlowRecipe(recipe);
			// Inputs are collected into a ref-keyed LinkedHashMap, so a ref listed in two
			// different roles keeps one entry whose role is the later one; for example "a" in
			// "main" then in "side" becomes a single predecessor with role "side".
			for (Map.Entry<String, SerializedRecipe.InputRole> irole : recipe.getInputsUnsafe().entrySet()) {
				Set<String> inputsInRole = new HashSet<>();
				for (SerializedRecipe.RecipeInput sinput : irole.getValue().items) {
					// Within one role a repeated ref is rejected with an error that carries the
					// pushed error context.
					if (inputsInRole.contains(sinput.ref)) {
						throw ErrorContext.iaef("Invalid recipe, '%s' appears several times.", sinput.ref);
					}
					// A repeating recipe whose parameters dataset is blank is logged and that
					// input is skipped rather than failing the whole recipe.
					if ("veloop".equals(irole.getKey()) && StringUtils.isBlank(sinput.ref)) {
						logger.errorV("No parameters dataset selected for repeating recipe");
						continue;
					}
					inputsInRole.add(sinput.ref);
					recipeInputs.put(sinput.ref, new FlowComputable.FlowComputableWithRole(addComputable(recipe.projectKey, sinput.ref), irole.getKey()));
					// Each partition dependency stores full names for both datasets; the output
					// dataset may be null, while the input dimension and the function are
					// mandatory and their absence throws.
					for (SerializedRecipe.SDep sdep : sinput.deps) {
						DimensionDependencySpec dds = new DimensionDependencySpec();
						dds.inputDataset = AnyLoc.resolveSmart(recipe.projectKey, sinput.ref).getFullName();
						dds.outputDataset = sdep.out;
						if (dds.outputDataset != null) {
							dds.outputDataset = AnyLoc.resolveSmart(recipe.projectKey, dds.outputDataset).getFullName();
						}
						dds.inputDimension = (String) ErrorContext.checkNotNull(sdep.idim, "missing input dimension");
						dds.outputDimension = sdep.odim;
						dds.function = (String) ErrorContext.checkNotNull(sdep.func, "missing dependency function");
						dds.params = sdep.params;
						dds.values = sdep.values;
						dds.expandVariables = sdep.expandVariables;
						out.addPartitionDeps(dds);
					}
				}
			}
			// Outputs are keyed by ref across all roles, so the same ref in two output roles is
			// rejected, unlike the input side.
			for (Map.Entry<String, SerializedRecipe.OutputRole> orole : recipe.getOutputsUnsafe().entrySet()) {
				for (SerializedRecipe.RecipeOutput soutput : orole.getValue().items) {
					if (recipeOutputs.containsKey(soutput.ref)) {
						throw ErrorContext.iaef("Invalid recipe, '%s' appears several times in output", soutput.ref);
					}
					recipeOutputs.put(soutput.ref, new FlowComputable.FlowComputableWithRole(addComputable(recipe.projectKey, soutput.ref), orole.getKey()));
				}
			}
			// Clearing before adding makes the recipe's edges match exactly the collected inputs
			// and outputs.
			out.clearPredecessors();
			for (FlowComputable.FlowComputableWithRole input : recipeInputs.values()) {
				out.addPredecessor(input.computable, input.role);
			}
			out.clearSuccessors();
			for (FlowComputable.FlowComputableWithRole output : recipeOutputs.values()) {
				out.addSuccessor(output.computable, output.role);
			}
			// The reverse edges carry the same role names as the forward ones.
			for (FlowComputable.FlowComputableWithRole input : recipeInputs.values()) {
				input.computable.addSuccessor(out, input.role);
			}
			for (FlowComputable.FlowComputableWithRole output : recipeOutputs.values()) {
				output.computable.addPredecessor(out, output.role);
			}
			recipes.add(out);
			runnables.put(out.getFullId(), out);
			return out;
		} finally {
			ErrorContext.pop();
		}
	}

	/**
	 * Builds a new map on each call from computables, then explicit recipes; implicit recipes and
	 * labeling tasks are not included, so getNode cannot find them.
	 */
	public Map<String, GraphNode> getNodesMap() {
		Map<String, GraphNode> result = new HashMap<>();
		for (FlowComputable flowComputable : listComputables()) {
			result.put(flowComputable.getFullId(), flowComputable);
		}
		for (FlowRecipe flowRecipe : listRecipes()) {
			result.put(flowRecipe.getFullId(), flowRecipe);
		}
		return result;
	}

	/**
	 * Rebuilds the full node map for every lookup, so repeated calls cost one map build each.
	 */
	public GraphNode getNode(String id) {
		return getNodesMap().get(id);
	}



	/**
	 * Returns the underlying object of every node, keyed by the graph id of its ref. Datasets are
	 * reloaded from the DAO, so a dataset deleted since the build throws; the other kinds reuse
	 * the object each node already holds.
	 */
	public Map<String, TaggableObjectsService.TaggableObject> getGraphElements() throws IOException{
		Map<String, TaggableObjectsService.TaggableObject> result = new HashMap<>();
		for (String datasetFullName : datasets.keySet()) {
			// The key is a full name, so resolveFull is used instead of a smart resolve against a
			// project key.
			SerializedDataset sds = unsafe ? datasetsDAO.getMandatoryUnsafe(AnyLoc.resolveFull(datasetFullName)) : datasetsDAO.getMandatory(AnyLoc.resolveFull(datasetFullName));
			result.put(getID(sds), sds);
		}

		for (FlowManagedFolder flowManagedFolder : folders.values()) {
			ManagedFolder mf = flowManagedFolder.getManagedFolder();
			result.put(getID(mf), mf);
		}

		for (FlowSavedModel flowSavedModel : models.values()) {
			SavedModel sm = flowSavedModel.getSavedModel();
			result.put(getID(sm), sm);
		}

		for (FlowModelEvaluationStore flowModelEvaluationStore : evaluationStores.values()) {
			ModelEvaluationStore mes = flowModelEvaluationStore.getModelEvaluationStore();
			result.put(getID(mes), mes);
		}

		for (FlowStreamingEndpoint flowStreamingEndpoint : streamingEndpoints.values()) {
			StreamingEndpoint se = flowStreamingEndpoint.getStreamingEndpoint();
			result.put(getID(se), se);
		}

		for (FlowRecipe recipe : recipes) {
			SerializedRecipe sr = recipe.getModel();
			result.put(getID(sr), sr);
		}

		for (FlowLabelingTask flowLabelingTask : labelingTasks) {
			LabelingTask task = flowLabelingTask.getLabelingTask();
			result.put(getID(task), task);
		}

		for (FlowRetrievableKnowledge flowRetrievableKnowledge : retrievableKnowledges.values()) {
			RetrievableKnowledge retrievableKnowledge = flowRetrievableKnowledge.getRetrievableKnowledge();
			result.put(getID(retrievableKnowledge), retrievableKnowledge);
		}

		return result;
	}

	/**
	 * Keys each element by its ref through GraphIds.forRef; protected so a subclass can key
	 * elements differently.
	 */
	protected String getID(TaggableObjectsService.TaggableObject to) {
		return GraphIds.forRef(to.getRef());
	}

	/**
	 * A single static logger shared by all graph instances, under the "dku.flow.recipes" category.
	 */
	protected static DKULogger logger = DKULogger.getLogger("dku.flow.recipes");

}
