/*
 * Builds a Graphviz digraph of the projects a user can see, linked through bundles of objects that
 * one project shares with another. It also returns a map of serialized nodes that describes the
 * same graph. serialize drives the whole run: it loads every project, groups the shared objects by
 * source and target project, and decides which projects are visible from the user's access and the
 * requested folder. It then creates folder, project and bundle nodes and the edges between them.
 * Each node or edge appends one DOT statement to mainSB and one entry to labelsRemapping, and that
 * entry's index becomes the DOT id or label. The node maps and builders are instance fields that
 * fill up as nodes are created, and the SVG is only rendered when the returned Callable runs.
 */
package com.daltetra.dip.dataflow.graph.utils;

import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.recipes.fromapp.AppRecipeMeta;
import com.daltetra.dip.reports.Report;
import com.daltetra.dip.reports.ReportsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ImageService;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsDAO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Serializes projects, their direct subfolders and the bundles of shared objects between projects.
 * Node maps de-duplicate project and folder nodes by graph id.
 */
public class ProjectsGraphSerializer extends GraphSerializerCommon {

	@Override
	protected String getCacheKeyPrefix() {
		// One graph of all projects, cached under one prefix.
		return "__ALL__";
	}
	
	@Autowired
	private ProjectsService projectsService;
	@Autowired
	private ImageService imageService;
	@Autowired
	private DatasetsDAO datasetsDAO;
	@Autowired
	private SavedModelsDAO savedModelsDAO;
	@Autowired
	private ModelEvaluationStoresDAO modelEvaluationStoresDAO;
	@Autowired
	private ManagedFolderDAO managedFolderDAO;
	@Autowired
	private JupyterService jupyterService;
	@Autowired
	private WebAppsDAO webAppsDao;
	@Autowired
	private ReportsDAO reportsDao;
	@Autowired
	private IPermissionsService permissionsService;
	@Autowired
	private ProjectFoldersService projectFoldersService;
	@Autowired
	private TaggableObjectsReadService taggableObjectsReadService;
	
	/**
	 * Holds the "digraph g {" header and graph and edge defaults written by serialize. Node and
	 * edge statements go to mainSB, and the two are joined in that order before the closing brace.
	 */
	private StringBuilder headSB = new StringBuilder();
	private StringBuilder mainSB = new StringBuilder();
	/**
	 * Keyed by GraphIds.forProject, so a project that takes part in several expositions is emitted
	 * to mainSB only once. serialize also uses this map to find projects still lacking a node.
	 */
	private Map<String, SerializedNode> projectNodes = new HashMap<>();
	private Map<String, SerializedNode> projectFolderNodes = new HashMap<>();
	/**
	 * Project keys directly inside the requested folder, without subfolders. It stays null until
	 * serialize sets it; while null, computeNodeForProject sets isNotInFolder to false.
	 */
	private Set<String> projectFolderPKeysLevelOne; 

	public ProjectsGraphSerializer() {
		SpringUtils.getInstance().autowire(this);
	}
	
	/**
	 * Result of serialize. The three counts are filled before the Callable runs, but svg is set
	 * only when the Callable is called.
	 */
	public static class ProjectsSerializedGraph {
		public String svg;
		public int includedProjects;
		public int includedExposedObjectsBundles;
		public int includedProjectFolders;
		public Map<String, SerializedNode> nodes = new HashMap<>();
	}
	
	enum NodeType {
		PROJECT,
		PROJECT_FOLDER,
		BUNDLE_EO
	}

	/**
	 * One node shape for all three NodeType values; each node type fills only its own group of
	 * fields and leaves the others at their defaults.
	 */
	public static class SerializedNode {
		public NodeType nodeType;
		
		public String id;
		public String name;
		public String description;
		
		public List<String> successors = new ArrayList<>();
		public List<String> predecessors = new ArrayList<>();
		
		// Nodes for project folders
		public String projectFolderId;
		
		// Nodes for project
		public long objectImgHash;
		public String imgColor;
		public Integer imgPattern;
		public Boolean showInitials;
		public SerializedProject.ProjectAppType projectAppType;
		public Boolean isAppAsRecipe;
		public boolean isArchived;
		public boolean isForbidden;
		public boolean isNotInFolder;
		
		public String projectKey;
		
		// Nodes for expositions
		public boolean canExposeFromProject;
		public boolean canReadFromProject;
		public boolean canReadToProject;
		public String fromProjectKey, fromProjectName;
		public String toProjectKey, toProjectName;
		public List<ExposedComputable> exposedDatasets;
		public List<ExposedComputable> exposedModels;
		public List<ExposedComputable> exposedEvaluationStores;
		public List<ExposedComputable> exposedFolders;
		public List<ExposedComputable> exposedNotebooks;
		public List<ExposedComputable> exposedWebApps;
		public List<ExposedComputable> exposedReports;
		public List<String> errorMessages;
	}
	
	/**
	 * One shared object as shown inside a bundle node, tagged with its taggable type and both
	 * project keys.
	 */
	public static class ExposedComputable {
		public String id;
		public String name;
		public String type;
		
		public String fromProjectKey;
		public String toProjectKey;
		
		public ITaggingService.TaggableType nodeType;

		public ExposedComputable(String id, String name, String type, String fromProjectKey, String toProjectKey, ITaggingService.TaggableType nodeType) {
			this.id = id;
			this.name = name;
			this.type = type;
			this.fromProjectKey = fromProjectKey;
			this.toProjectKey = toProjectKey;
			this.nodeType = nodeType;
		}
	}
	
	/**
	 * Builds a bundle node for one ordered pair of projects, with no caching. Calling it twice for
	 * the same pair emits two DOT statements with the same id. An object that fails to load adds a
	 * message to errorMessages and is skipped, so one bad object does not drop the bundle.
	 */
	public SerializedNode computeNodeForEO(SerializedProject fromProject, SerializedProject toProject, List<ExposedObject> exposedObjects, AuthCtx u) throws Exception {
				
		String fromProjectKey = fromProject.projectKey;
		String toProjectKey = toProject.projectKey;
		SerializedNode node = new SerializedNode();
		node.nodeType = NodeType.BUNDLE_EO;
		node.id = GraphIds.forExposedObjects(fromProjectKey, toProjectKey);
		node.fromProjectKey = fromProjectKey;
		node.fromProjectName = fromProject.name;
		node.toProjectKey = toProjectKey;
		node.toProjectName = toProject.name;
		node.exposedDatasets = new ArrayList<>();
		node.exposedModels = new ArrayList<>();
		node.exposedEvaluationStores = new ArrayList<>();
		node.exposedFolders = new ArrayList<>();
		node.exposedNotebooks = new ArrayList<>();
		node.exposedWebApps = new ArrayList<>();
		node.exposedReports = new ArrayList<>();
		node.errorMessages = new ArrayList<>();
		
		for (ExposedObject ec : exposedObjects) {
			try {
				addObjectToNode(ec, node, fromProjectKey, toProjectKey);
			} catch (Exception e) {
				node.errorMessages.add("Couldn't read exposed object");
				logger.warn("Ignoring bad exposed item: " + ec.type + " " + ec.localName + ": " + ExceptionUtils.getMessageWithCauses(e));
			}
		}

		// Joins the non-empty categories in a fixed order, and adds the comma only once something
		// is already written. For example, 2 datasets and 1 folder give "2 datasets, 1 managed
		// folders".
		node.description = "";
		node.description += node.exposedDatasets.size() > 0 ? (node.exposedDatasets.size() + " datasets") : "";
		node.description += node.exposedModels.size() > 0 ? ((node.description.isEmpty() ? "" : ", ") + node.exposedModels.size() + " models") : "";
		node.description += node.exposedEvaluationStores.size() > 0 ? ((node.description.isEmpty() ? "" : ", ") + node.exposedEvaluationStores.size() + " evaluation stores") : "";
		node.description += node.exposedFolders.size() > 0 ? ((node.description.isEmpty() ? "" : ", ") + node.exposedFolders.size() + " managed folders") : "";
		node.description += node.exposedNotebooks.size() > 0 ? ((node.description.isEmpty() ? "" : ", ") + node.exposedNotebooks.size() + " notebooks") : "";
		node.description += node.exposedWebApps.size() > 0 ? ((node.description.isEmpty() ? "" : ", ") + node.exposedWebApps.size() + " webapps") : "";
		node.description += node.exposedReports.size() > 0 ? ((node.description.isEmpty() ? "" : ", ") + node.exposedReports.size() + " RMarkdown reports") : "";
		
		// Links are kept by graph id: the bundle's only predecessor is the source project and its
		// only successor is the target project.
		node.predecessors = new ArrayList<>();
		node.predecessors.add(GraphIds.forProject(fromProjectKey));
		
		node.successors = new ArrayList<>();
		node.successors.add(GraphIds.forProject(toProjectKey));
		
		// Precomputes the user's rights on both ends: managing shares on the source, and reading
		// configuration on the source and on the target.
		node.canExposeFromProject = permissionsService.hasProjectPrivilege(u, fromProject.projectKey, Privileges.ProjectLevelPrivilegeType.MANAGE_EXPOSED_ELEMENTS);
		node.canReadFromProject = permissionsService.hasProjectPrivilege(u, fromProject.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
		node.canReadToProject = permissionsService.hasProjectPrivilege(u, toProject.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
		
		// Add node to graph
		int idx = labelsRemapping.size();
		NodeRemapping nr = new NodeRemapping();
		nr.id = node.id;
		nr.name = node.name;
		nr.label = node.name;
		nr.description = node.description;
		nr.type = node.nodeType + "";
		labelsRemapping.add(nr);

		// Counts only the first four categories; notebooks, webapps and reports do not affect
		// size. For example, datasets plus models gives 2, which draws a 1.2 circle, while one
		// category or all four stay at 0.6.
		int nbEoTypes = 
				(node.exposedDatasets.size() > 0 ? 1 : 0) + 
				(node.exposedModels.size() > 0 ? 1 : 0) +
				(node.exposedEvaluationStores.size() > 0 ? 1 : 0) +
				(node.exposedFolders.size() > 0 ? 1 : 0);
		
		String nodeWidth = "0.6";
		String nodeHeight = "0.6";

		if (nbEoTypes == 2 || nbEoTypes == 3 ) {
			nodeWidth = "1.2";	
			nodeHeight = "1.2";	
		}

		// A tiny fixed-size circle whose label is the node id at font size 1.
		mainSB.append(String.format("%s [id=\"%d\", shape=circle, fontsize=1, fixedsize=true, width=%s,height=%s, label=\"%s\"];\n",
			node.id,
			idx,
			nodeWidth, 
			nodeHeight, 
			node.id)
		);
		
		return node;
	}

	/**
	 * Looks up the shared object in the source project and files it under the matching category.
	 * If the lookup returns null, the object is skipped silently. The type is checked with
	 * assertNotFakeType before the switch.
	 */
	private void addObjectToNode(ExposedObject ec, SerializedNode node, String fromProjectKey, String toProjectKey) throws IOException{
		ec.type.assertNotFakeType();
		
		switch (ec.type) {
			case DATASET:
				SerializedDataset d = datasetsDAO.getOrNull(fromProjectKey, ec.localName);
				if (d != null) {
					// Datasets have no separate id here, so the dataset name serves as both id and
					// name.
					ExposedComputable eo = new ExposedComputable(d.name,d.name, d.type, fromProjectKey, toProjectKey, ITaggingService.TaggableType.DATASET);
					node.exposedDatasets.add(eo);
				}
				break;
				
			case SAVED_MODEL:
				SavedModel sm = savedModelsDAO.getOrNull(fromProjectKey, ec.localName);
				if (sm != null) {
					ExposedComputable eo = new ExposedComputable(sm.id, sm.name, sm.getSubtype(), fromProjectKey, toProjectKey, ITaggingService.TaggableType.SAVED_MODEL);
					node.exposedModels.add(eo);
				}
				break;
			
			case MODEL_EVALUATION_STORE:
				ModelEvaluationStore mes = modelEvaluationStoresDAO.getOrNull(fromProjectKey, ec.localName);
				if (mes != null) {
					ExposedComputable eo = new ExposedComputable(mes.id, mes.name, mes.getSubtype(), fromProjectKey, toProjectKey, ITaggingService.TaggableType.MODEL_EVALUATION_STORE);
					node.exposedEvaluationStores.add(eo);
				}
				break;
				
			case MANAGED_FOLDER:
				ManagedFolder mf = managedFolderDAO.getOrNull(fromProjectKey, ec.localName);
				if (mf != null) {
					ExposedComputable eo = new ExposedComputable(mf.id, mf.name, null, fromProjectKey, toProjectKey, ITaggingService.TaggableType.MANAGED_FOLDER);
					node.exposedFolders.add(eo);
				}
				break;
				
			case JUPYTER_NOTEBOOK:
				JupyterUtils.JupyterNotebookListEntry jn = jupyterService.getOrNullUnsafe(fromProjectKey, ec.localName);
				if (jn != null) {
					ExposedComputable eo = new ExposedComputable(jn.getId(), jn.getDisplayName(), "jupyter", fromProjectKey, toProjectKey, ITaggingService.TaggableType.JUPYTER_NOTEBOOK);
					node.exposedNotebooks.add(eo);
				}
				break;
				
			case WEB_APP:
				WebApp wa = webAppsDao.getOrNull(fromProjectKey, ec.localName);
				if (wa != null) {
					ExposedComputable eo = new ExposedComputable(wa.id, wa.name, null, fromProjectKey, toProjectKey, ITaggingService.TaggableType.WEB_APP);
					node.exposedWebApps.add(eo);
				}
				break;
				
			case REPORT:
				Report report = reportsDao.getOrNull(fromProjectKey, ec.localName);
				if (report != null) {
					ExposedComputable eo = new ExposedComputable(report.id, report.name, null, fromProjectKey, toProjectKey, ITaggingService.TaggableType.REPORT);
					node.exposedReports.add(eo);
				}
				break;
				
			// These types are not shown in bundles; they are only logged and left out of every
			// category list.
			case LABELING_TASK:
			case ANALYSIS :
			case STATISTICS_WORKSHEET:
			case MODEL_COMPARISON:
			case DASHBOARD:
			case INSIGHT :
			case LAMBDA_SERVICE:
			case PROJECT:
			case RECIPE:
			case SCENARIO:
			case SQL_NOTEBOOK:
			case SEARCH_NOTEBOOK:
			case ARTICLE:
			case STREAMING_ENDPOINT:
			case FLOW_ZONE:
			case CODE_STUDIO:
			case DATA_COLLECTION:
				logger.warn("Found object of type " + ec.type + " in exposed objects");
				break;
		}
	}
	
	/**
	 * Returns the cached node when the folder id was already seen. Otherwise it creates the node,
	 * registers a remapping entry and emits a box labelled with the escaped folder name.
	 */
	public SerializedNode computeNodeForProjectFolder(ProjectFoldersService.ProjectFolderSummary projectFolder, AuthCtx u) throws Exception {
		String id = GraphIds.forProjectFolder(projectFolder.id);
		SerializedNode node = projectFolderNodes.get(id);
		
		if (node == null) {
			node = new SerializedNode();
			node.nodeType = NodeType.PROJECT_FOLDER;
			node.id = id;
			node.projectFolderId = projectFolder.id;
			node.name = projectFolder.name;
			node.description = projectFolder.name;
			node.predecessors = new ArrayList<>();
			node.successors = new ArrayList<>();
			projectFolderNodes.put(id, node);
			
			int idx = labelsRemapping.size();
			NodeRemapping nr = new NodeRemapping();
			nr.id = node.id;
			nr.name = node.name;
			nr.label = node.name;
			nr.type = node.nodeType + "";
			nr.description = node.description;
			labelsRemapping.add(nr);

			String nodeWidth = "2";
			String nodeHeight = "0.45";
			
			// The folder name is passed through escapeForQuotedField because it goes inside the
			// quoted DOT label.
			mainSB.append(String.format("%s [id=\"%s\", shape=box, labelloc=\"t\", labeljust=r, fillcolor=white, style=filled, fixedsize=true, fontsize=7, lp=5, width=%s,height=%s, label=\"%s\"];\n",
					node.id,
					idx,
					nodeWidth, 
					nodeHeight, 
					escapeForQuotedField(node.name)
			));
		}
		return node;
		
	}
	
	/**
	 * Creates a project node at most once per project key. Later calls return the cached node
	 * without re-evaluating access or folder flags, so the flags reflect the state at the first
	 * call.
	 */
	public SerializedNode computeNodeForProject(SerializedProject project, AuthCtx u) throws Exception{
		String id = GraphIds.forProject(project.projectKey);
		SerializedNode node = projectNodes.get(id);
		
		if (node == null) {
			node = new SerializedNode();
			node.nodeType = NodeType.PROJECT;
			node.id = id;
			node.name = project.name;
			node.description = project.name;
			node.predecessors = new ArrayList<>();
			node.successors = new ArrayList<>();
			node.projectKey = project.projectKey;
			node.objectImgHash = imageService.getImgHash(project.projectKey, "PROJECT", null);
			node.imgColor = project.imgColor;
			node.imgPattern = project.imgPattern;
			node.showInitials = project.showInitials;
			node.projectAppType = project.projectAppType;
			// Compares the project's status string with the name of the default archived status.
			node.isArchived = GeneralSettingsDAO.DEFAULT_PROJECT_STATUS.ARCHIVED.projectStatus.name.equals(project.projectStatus);
			// Set when the user has no access at all. Such a project can still be drawn when it
			// shares with, or receives from, a visible project.
			node.isForbidden = !permissionsService.hasAnyProjectAccess(u, project.projectKey);
			// True only when serialize has set the level-one set and the project is not directly
			// in the folder. This includes projects reached only through subfolders or through an
			// exposition.
			node.isNotInFolder = (projectFolderPKeysLevelOne != null) && !projectFolderPKeysLevelOne.contains(project.projectKey);
			node.isAppAsRecipe = AppRecipeMeta.isAppAsRecipeTemplate(project.projectKey, project.projectAppType);
			projectNodes.put(id, node);
			
			int idx = labelsRemapping.size();
			NodeRemapping nr = new NodeRemapping();
			nr.id = node.id;
			nr.name = node.name;
			nr.label = node.name;
			nr.type = node.nodeType + "";
			nr.description = node.description;
			labelsRemapping.add(nr);

			String nodeWidth = "2";
			String nodeHeight = "1.3";
			
			mainSB.append(String.format("%s [id=\"%d\", shape=box, labelloc=\"t\", labeljust=r, fillcolor=white, style=filled, fixedsize=true, fontsize=7, lp=5, width=%s,height=%s, label=\"%s\"];\n",
					node.id,
					idx,
					nodeWidth, 
					nodeHeight, 
					node.id));
		}
		return node;
	}

	/**
	 * The edge label carries the edge's remapping index. Edges into a project get arrowsize 1.1,
	 * while edges into a bundle get 0 so no arrowhead is drawn.
	 */
	private void addConnection(SerializedNode inNode, SerializedNode outNode) {
		int idx = labelsRemapping.size();
		EdgeRemapping er = new EdgeRemapping();
		er.from = inNode.id;
		er.to = outNode.id;
		labelsRemapping.add(er);
		mainSB.append(String.format("%s -> %s [arrowsize=%s, label=\"%d\"];\n",
				inNode.id,
				outNode.id,
				(outNode.nodeType == NodeType.PROJECT ? "1.1" : "0"),
				idx));
	}

	/**
	 * Only builds the DOT text here; the returned Callable renders it with the given layout
	 * engine. A null project-key set from the folder service means no folder filter is applied
	 * below.
	 */
	public Callable<ProjectsSerializedGraph> serialize(String layoutEngine, String projectFolderId, boolean recursive, AuthCtx u) throws Exception {
		// The neato engine gets a 0.3 separation between nodes; other engines use 0.
		String sep = "0";
		
		if(layoutEngine.equals("neato")) {
			sep = "0.3";
		}
		
		headSB.append(
				  "digraph g {\n"
				+ "graph [bgcolor=lightgray, rankdir=LR, margin=0, nodesep=0.8, ranksep=0.8,resolution=600, "
				+ "labeljust=r, splines=true, overlap=scalexy, sep=" + sep + "]; \n"
				+ "edge [arrowtail=empty, arrowsize=1.1]; \n"
				);

		ProjectsSerializedGraph serializedGraph = new ProjectsSerializedGraph();

		Set<String> projectFolderPkeys = projectFoldersService.getProjectKeys_Uncheck(projectFolderId, recursive);
		// When recursive, the full set filters visibility while the direct-only set drives
		// isNotInFolder; otherwise both are the same set.
		projectFolderPKeysLevelOne = recursive ? projectFoldersService.getProjectKeys_Uncheck(projectFolderId, false) : projectFolderPkeys;
		
		// Depth 1 returns only the direct child folders, and each one becomes a folder node.
		List<ProjectFoldersService.ProjectFolderSummary> subProjectFolders = projectFoldersService.getProjectFolderSummaryMandatoryUnsafe_Check(u, projectFolderId, 1, new HashMap<>()).children;
		for (ProjectFoldersService.ProjectFolderSummary pfs : subProjectFolders) {
			computeNodeForProjectFolder(pfs, u);
		}		
		
		// Maps source project key to target project key to shared objects. Each rule appends its
		// object, so an object with two rules aimed at the same target is listed twice in that
		// bundle.
		Map<String, Map<String, List<ExposedObject>>> exposedObjecsDic = new HashMap<>();
		Map<String, SerializedProject> projectsMap = new HashMap<>();
		for (SerializedProject sp : projectsService.listAllUnsafe()) {
			projectsMap.put(sp.projectKey, sp);
			
			for (ExposedObject eo : sp.exposedObjects.objects) {
				// Skips null entries, blank names and objects that can no longer be found in their
				// project.
				if (eo == null || StringUtils.isBlank(eo.localName) || taggableObjectsReadService.getOrNullUnsafe(sp.projectKey, eo.type, eo.localName) == null) {
					logger.warn("Invalid shared element in " + sp.projectKey);
					continue;
				}
				
				Map<String, List<ExposedObject>> p1ExpositionMap = exposedObjecsDic.get(sp.projectKey);
				if (p1ExpositionMap == null) {
					p1ExpositionMap = new HashMap<>();
					exposedObjecsDic.put(sp.projectKey, p1ExpositionMap);
				}
				
				for (ExposedObject.Rule r : eo.rules) {
					List<ExposedObject> eoToP2 = p1ExpositionMap.get(r.targetProject);
					if (eoToP2 == null) {
						eoToP2 = new ArrayList<>();
						p1ExpositionMap.put(r.targetProject, eoToP2);
					}
					
					eoToP2.add(eo);
				}
			}
		}
		
		// Nodes for exposition bundles 		
		for (String p1Key : exposedObjecsDic.keySet()) {
			// Keys for projects absent from the project list are skipped, on both the source and
			// the target side.
			if (StringUtils.isBlank(p1Key) || !projectsMap.containsKey(p1Key)) continue;
			
			SerializedProject sp1 = projectsMap.get(p1Key);
			assert sp1 != null;
			Map<String, List<ExposedObject>> p1ExpositionMap = exposedObjecsDic.get(p1Key);
			
			// The source is drawn if it is visible itself, or if any valid target is visible. For
			// example, an inaccessible source sharing with one accessible project in the folder is
			// still drawn.
			boolean canReadP1 = permissionsService.hasAnyProjectAccess(u, sp1.projectKey);
			boolean isP1InFolder = projectFolderPkeys == null || projectFolderPkeys.contains(sp1.projectKey);
			
			boolean shouldDrawP1 = canReadP1 && isP1InFolder;
			for (String p2Key : p1ExpositionMap.keySet()) {
				if (StringUtils.isBlank(p2Key) || !projectsMap.containsKey(p2Key)) continue;
				SerializedProject sp2 = projectsMap.get(p2Key);
				assert sp2 != null;
				
				boolean canReadP2 = permissionsService.hasAnyProjectAccess(u, sp2.projectKey);
				boolean isP2InFolder = projectFolderPkeys == null || projectFolderPkeys.contains(sp2.projectKey);
				
				shouldDrawP1 |= canReadP2 && isP2InFolder;
			}
			
			if (!shouldDrawP1) {
				// Don't render p1 if neither it nor any of its share targets is visible
				continue;
			}

			SerializedNode p1Node = computeNodeForProject(sp1, u);
			
			for (String p2Key : p1ExpositionMap.keySet()) {
				if (StringUtils.isBlank(p2Key) || !projectsMap.containsKey(p2Key)) continue;
				SerializedProject sp2 = projectsMap.get(p2Key);
				assert sp2 != null;
				
				boolean canReadP2 = permissionsService.hasAnyProjectAccess(u, sp2.projectKey);
				boolean isP2InFolder = projectFolderPkeys == null || projectFolderPkeys.contains(sp2.projectKey);
				
				// Draws the pair when either end is visible. The bundle and both projects are
				// created, and the edges run from the source to the bundle and from the bundle to
				// the target.
				if ((canReadP1 && isP1InFolder) || (canReadP2 && isP2InFolder)) {
					SerializedNode p2Node = computeNodeForProject(sp2, u);
					List<ExposedObject> eoToP2 = p1ExpositionMap.get(p2Key);
					SerializedNode eoNode = computeNodeForEO(sp1, sp2, eoToP2, u);
					
					addConnection(p1Node, eoNode);
					addConnection(eoNode, p2Node);
					
					// Keeps the node map in sync with the DOT edges, which only go through the
					// bundle.
					p1Node.successors.add(eoNode.id);
					p2Node.predecessors.add(eoNode.id);
					
					// serializedGraph.nodes holds only bundles at this point, which lets the
					// bundle count below be read from its size.
					serializedGraph.nodes.put(eoNode.id, eoNode);
				}
			}
		}
		
		// Remaining project nodes without connections
		for (SerializedProject project : projectsMap.values()) {
			if (projectNodes.containsKey(GraphIds.forProject(project.projectKey))) continue;
			if (!permissionsService.hasAnyProjectAccess(u, project.projectKey)) continue;
			if (projectFolderPkeys != null && !projectFolderPkeys.contains(project.projectKey)) continue;
			
			computeNodeForProject(project, u);
		}

		// The counts are read before the project and folder nodes are merged into the same map.
		serializedGraph.includedProjects = projectNodes.size();
		serializedGraph.includedExposedObjectsBundles = serializedGraph.nodes.size();
		serializedGraph.includedProjectFolders = projectFolderNodes.size();
		serializedGraph.nodes.putAll(projectNodes);
		serializedGraph.nodes.putAll(projectFolderNodes);
		
		String graphviz = headSB.toString() + "\n" + mainSB.toString() + "\n";
		graphviz += "}";

		if(serializedGraph.nodes.size() == 0) {
			graphviz = graphviz.replace("newrank=true;", "");
		}
		final String finalGraphviz = graphviz;
		// Deferring the rendering lets the caller choose when to run it. Until then svg stays
		// null.
		return () -> {
			serializedGraph.svg = cleanSVGCache(finalGraphviz, layoutEngine, true, true);
			return serializedGraph;
		} ;
	}

	/**
	 * Logs skipped shared objects and unsupported types found in share lists.
	 */
	private static Logger logger = Logger.getLogger("dku.projectsGraphSerializer");

}
