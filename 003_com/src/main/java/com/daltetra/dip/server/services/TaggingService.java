/*
 * Keeps each project's tag list in projects/<key>/tags.json and keeps the tags stored on the
 * project's objects in step with it. Reads and writes of that file go through the current
 * transaction from TransactionContext, so callers must already have a read or write transaction
 * open. A tags file maps each tag name to a TagInfo, and a non-blank updatedTagName there marks a
 * pending rename. setTags pushes those renames, and the dropping of unknown tags, onto every
 * object kind before it rewrites the file under the new names. Other paths add tags seen on saved
 * objects, merge tag edits into objects (add, remove, set, toggle) and carry global tag changes
 * into projects and app manifests.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.agents.skills.AgentSkillsDAO;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.AnalysisCoreDAO;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.SearchNotebooksDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.dashboards.DashboardsDAO;
import com.daltetra.dip.dashboards.insights.InsightsDAO;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool;
import com.daltetra.dip.dataflow.graphtools.TagsView;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.lambda.mgmt.FilesBasedLambdaServicesDAO;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.reports.ReportsDAO;
import com.daltetra.dip.scheduler.ScenariosDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TagsListChangedEvent;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebAppsDAO;
import com.daltetra.dip.wikis.ArticlesDAO;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.lambda.model.studioconfig.DSSLambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaggingService implements ITaggingService {
	/**
	 * One global change, keyed in the callers' maps by the tag's current name: removeUsage true
	 * drops the tag; otherwise the tag takes updatedTagName and updatedColor.
	 */
	public static class GlobalTagUpdate {
		public String updatedColor;
		public String updatedTagName;
		/**
		 * Boxed, so callers read null as false; the constructor always stores a non-null value.
		 */
		public Boolean removeUsage;

		public GlobalTagUpdate(String updatedTagName, String updatedColor, boolean removeUsage) {
			this.updatedTagName = updatedTagName;
			this.updatedColor = updatedColor;
			this.removeUsage = removeUsage;
		}
	}

	@Autowired
	private ProjectsService projectsService;
	@Autowired
	private AppsService appsService;
	@Autowired
	private DatasetsDAO datasetsDAO;
	@Autowired
	private ZonesDAO zonesDAO;
	@Autowired
	private ArticlesDAO articlesDAO;
	@Autowired
	private RecipesDAO recipesDAO;
	@Autowired
	private SQLNotebooksDAO sqlNotebooksDAO;
	@Autowired
	private SearchNotebooksDAO searchNotebooksDAO;
	@Autowired
	private AnalysisCoreDAO analysisCoreDAO;
	@Autowired
	private SavedModelsDAO savedModelsDAO;
	@Autowired
	private StreamingEndpointsDAO streamingEndpointsDAO;
	@Autowired
	private ManagedFolderDAO managedFolderDAO;
	@Autowired
	private InsightsDAO insightsDAO;
	@Autowired
	private DashboardsDAO dashboardsDAO;
	@Autowired
	private WebAppsDAO webappsDAO;
	@Autowired
	private ReportsDAO reportsDAO;
	@Autowired
	private FilesBasedLambdaServicesDAO lambdaServicesDAO;
	@Autowired
	private ScenariosDAO scenariosDAO;
	@Autowired
	private ModelEvaluationStoresDAO modelEvaluationStoresDAO;
	@Autowired
	private LabelingTasksDAO labelingTaskDAO;
	@Autowired
	private IJupyterService jupyterService;

	@Autowired
	private TaggableObjectsReadService taggableObjectsReadService;
	@Autowired
	private TaggableObjectsSaveService taggableObjectsSaveService;
	@Autowired
	private PubSubService pubSub;
	@Autowired
	private FlowToolsService flowToolsService;
	@Autowired
	private AgentSkillsDAO agentSkillsDAO;
	@Autowired
	private AgentReviewsDAO agentReviewsDAO;
	
	@Autowired
	protected TransactionService transactionService;

	@Override
	public TagsFile listTags(String projectKey) throws Exception {
		return readTagsFile(projectKey, false);
	}

	@Override
	public TagsFile listTagsUnsafe(String projectKey) throws IOException {
		return readTagsFile(projectKey, true);
	}

	@Override
	public Map<String, TagsFile> listAllTags(AuthCtx user) throws Exception {
		return listAllTags(user, false);
	}

	@Override
	public Map<String, TagsFile> listAllTags(AuthCtx user, boolean includeLimitedVisibility) throws Exception {
		Map<String, TagsFile> map = new HashMap<String, TagsFile>();

		// Reads one tags file per project the user can access, keyed by project key; a project
		// with no usable file makes the whole call throw.
		for (ProjectsService.UIProject project : projectsService.listAccessibleUnsafe(user, includeLimitedVisibility)) {
			map.put(project.projectKey, readTagsFile(project.projectKey, false));
		}
		return map;
	}

	/**
	 * Make desired change to the projects tags after a global change
	 */
	public void updateGlobalTags(String projectKey, Map<String, GlobalTagUpdate> globalTags, AuthCtx user)
			throws Exception {
		TagsFile projectTags = listTags(projectKey);

		// Only fills in pending renames or removals in memory; nothing is written yet.
		boolean changed = updateProjectTagsWithGlobalTags(projectTags, globalTags);

		SerializedProject sp = projectsService.getMandatory(projectKey);

		if (changed) {
			// Must run before setTags, because applyTagRenaming inside setTags clears
			// updatedTagName on these same TagInfo objects, after which filterTags would no longer
			// see the renames for the project's own tags.
			updateGlobalTagsForProjectParams(sp, projectTags);
			setTags(projectKey, projectTags, user); // This will delete the unused tags by running filterTagsForAll
		}

		// Regular projects have no manifest; getAppManifest throws for any app type other than
		// template or instance.
		if (sp.projectAppType != SerializedProject.ProjectAppType.REGULAR) {
			AppManifest manifest = getAppManifest(sp, user);
			boolean appTagsChanged = updateAppTagsWithGlobalTags(manifest.tags, globalTags);

			if (appTagsChanged) {
				appsService.saveAppTemplateManifestForProject(sp.projectKey, manifest);
			}
		}
	}

	/**
	 * Returns true if any tag present in the project was renamed or removed. A rename is stored
	 * under the old key, e.g. key "raw" with update ("bronze", "#fff", false) becomes tags["raw"]
	 * = TagInfo("#fff", "bronze"), and the rekeying happens later in setTags. An update that keeps
	 * the same name and isn't a removal is skipped, so a color-only change does not reach the
	 * project file.
	 */
	private boolean updateProjectTagsWithGlobalTags(TagsFile projectTags, Map<String, GlobalTagUpdate> globalTags) {
		boolean changed = false;

		for (String key : globalTags.keySet()) {
			GlobalTagUpdate globalTagUpdate = globalTags.get(key);

			boolean removeTag = globalTagUpdate.removeUsage != null && globalTagUpdate.removeUsage;

			// Update name AND color according to the new value (even if only one actually changed)
			if (projectTags.tags.containsKey(key) && (!key.equals(globalTagUpdate.updatedTagName) || removeTag)) {
				changed = true;
				if (removeTag) {
					projectTags.tags.remove(key);
				} else {
					projectTags.tags.put(key, new TagInfo(globalTagUpdate.updatedColor, globalTagUpdate.updatedTagName));
				}
			}
		}

		return changed;
	}

	/**
	 * Project-level tags are rewritten through the same renames, and tags missing from the file
	 * are dropped.
	 */
	private void updateGlobalTagsForProjectParams(SerializedProject sp, TagsFile projectTags) throws Exception {
		// Filter the project's own tags against the updated tags file
		List<String> tags = filterTags(projectTags, sp.tags);

		// filterTags hands back the very same list when nothing changed, so the equals check keeps
		// the project from being saved needlessly.
		if (tags != null && !tags.equals(sp.tags)) {
			sp.tags = execMerge(sp.tags, tags, TaggingMode.SET);
			projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.SUMMARY_ONLY);
		}
	}

	/**
	 * Edits the manifest's list in place and returns whether anything changed. Example: ["raw",
	 * "x"] with raw renamed to "bronze" becomes ["x", "bronze"]; if "bronze" is already there,
	 * "raw" is just removed, so no duplicate appears.
	 */
	private boolean updateAppTagsWithGlobalTags(List<String> manifestTags, Map<String, GlobalTagUpdate> globalTags) {
		boolean changed = false;

		for (String globalTagName : globalTags.keySet()) {
			GlobalTagUpdate globalTagUpdate = globalTags.get(globalTagName);
			boolean removeTag = globalTagUpdate.removeUsage != null && globalTagUpdate.removeUsage;

			if (manifestTags.contains(globalTagName) && (!globalTagName.equals(globalTagUpdate.updatedTagName) || removeTag)) {
				changed = true;

				// List.remove(Object) drops only the first occurrence of the old name.
				manifestTags.remove(globalTagName);

				if (!removeTag && !manifestTags.contains(globalTagUpdate.updatedTagName)) {
					manifestTags.add(globalTagUpdate.updatedTagName);
				}
			}
		}

		return changed;
	}

	/**
	 * Template manifests are looked up by project key alone, while instance manifests also need
	 * the user.
	 */
	private AppManifest getAppManifest(SerializedProject sp, AuthCtx user) throws IOException {
		AppManifest manifest;
		switch (sp.projectAppType) {
			case APP_TEMPLATE:
				manifest = appsService.getAppTemplateManifestForProject_T(sp.projectKey);
				break;
			case APP_INSTANCE:
				manifest = appsService.getAppInstanceManifestForProject_T(user, sp.projectKey);
				break;
			default:
				throw new IllegalStateException("Unexpected project app type : " + sp.projectAppType);
		}
		return manifest;
	}

	@Override
	public TagsFile setTags(String projectKey, TagsFile tagsFile, AuthCtx user) throws Exception {
		// Boxed Boolean; each |= unboxes the result of the call and boxes it again.
		Boolean changeFlagged = false;
		
		// First, rename or drop tag usages on all objects
		changeFlagged |= filterTagsForAll(tagsFile, datasetsDAO.list(projectKey));
		changeFlagged |= filterTagsForAll(tagsFile, recipesDAO.list(projectKey));
		changeFlagged |= filterTagsForAll(tagsFile, sqlNotebooksDAO.list(projectKey));
		changeFlagged |= filterTagsForAll(tagsFile, searchNotebooksDAO.list(projectKey));
		changeFlagged |= filterTagsForAll(tagsFile, analysisCoreDAO.list(projectKey));
		changeFlagged |= filterTagsForAll(tagsFile, savedModelsDAO.list(projectKey));
		changeFlagged |= filterTagsForAll(tagsFile, zonesDAO.list(projectKey));
		changeFlagged |= filterTagsForAll(tagsFile, articlesDAO.list(projectKey));
		changeFlagged |= filterTagsForAll(tagsFile, streamingEndpointsDAO.list(projectKey));
		changeFlagged |= filterTagsForAll(tagsFile, insightsDAO.list(projectKey));
		changeFlagged |= filterTagsForAll(tagsFile, managedFolderDAO.list(projectKey));
		changeFlagged |= filterTagsForAll(tagsFile, scenariosDAO.list(projectKey));
		changeFlagged |= filterTagsForAll(tagsFile, dashboardsDAO.list(projectKey));
		changeFlagged |= filterTagsForAll(tagsFile, webappsDAO.list(projectKey));
		changeFlagged |= filterTagsForAll(tagsFile, reportsDAO.list(projectKey));
		changeFlagged |= filterTagsForAll(tagsFile, modelEvaluationStoresDAO.list(projectKey));
		changeFlagged |= filterTagsForAll(tagsFile, labelingTaskDAO.list(projectKey));
		// Lambda services carry tags both on the service and on each endpoint, so they use their
		// own filter.
		changeFlagged |= filterTagsForLambdaServices(tagsFile, lambdaServicesDAO.list_noTag(projectKey, false));
		changeFlagged |= filterTagsForAll(tagsFile, agentSkillsDAO.list(projectKey));
		changeFlagged |= filterTagsForAll(tagsFile, agentReviewsDAO.list(projectKey));

		// Notebooks are listed with an empty auth context but updated as the caller. The != test
		// relies on filterTags returning the same list when nothing changed. These updates do not
		// set changeFlagged.
		for (JupyterUtils.JupyterNotebookListEntry notebook : jupyterService.listSimple(DSSAuthCtx.newNone(), projectKey)) {
			List<String> tags = filterTags(tagsFile, notebook.tags);
			if (notebook.tags != tags) {
				jupyterService.setTags(user, projectKey, notebook.name, tags);
				logger.info("Update tags (jupyter notebook " + notebook.name + ")");
			}
		}

		// The flow focus belongs to a user session, so it is only adjusted when a user is given.
		if (user != null) {
			applyChangesToFocus(projectKey, tagsFile, user);
		}

		// Rekeys renamed entries to their new names and clears their markers, so the stored file
		// holds no pending renames.
		TagsFile finalisedTags = applyTagRenaming(tagsFile);

		writeTagsFile(projectKey, finalisedTags);

		if (!changeFlagged) {
			// Publish the tag list changed event here only when no tagged object was saved
			pubSub.publishAfterTransaction(new TagsListChangedEvent(projectKey));
		}

		return finalisedTags;
	}

	/**
	 * Filters the service's tags and each endpoint's tags in memory, then saves the whole service
	 * once if either level changed, so endpoint edits are persisted with the service save. Returns
	 * true if any save reported a change.
	 */
	private boolean filterTagsForLambdaServices(TagsFile tagsFile, List<LambdaService> services) throws Exception {
		boolean hasChanges = false;
		for (LambdaService service : services) {
			boolean serviceHasChanges = false;
			// filter top-level
			List<String> filteredServiceTags = filterTags(tagsFile, service.tags);
			// Reference comparison: filterTags returns the same instance when no tag was renamed
			// or dropped.
			if (filteredServiceTags != service.tags) {
				// mutating the object we're about to use
				service.tags = filteredServiceTags;
				serviceHasChanges = true;
			}
			// filter endpoint-level
			for (DSSLambdaEndpointConfig endpoint : service.endpoints) {
				List<String> filteredEndpointTags = filterTags(tagsFile, endpoint.tags);
				if (filteredEndpointTags != endpoint.tags) {
					// mutating the object we're about to use
					endpoint.tags = filteredEndpointTags;
					serviceHasChanges = true;
				}
			}
			// if relevant, save the Lambda service
			if (serviceHasChanges) {
				// SET with the service's own filtered list keeps its top-level tags as assigned
				// just above; the endpoint changes travel on the same object.
				hasChanges |= tagObject(service, filteredServiceTags, TaggingMode.SET);
			}
		}
		return hasChanges;
	}

	/**
	 * If the user's active flow tool is a tags view, maps its focused tags through the renames,
	 * e.g. focus {raw, gold} with raw renamed to bronze and gold absent from the file becomes
	 * {bronze}.
	 */
	private void applyChangesToFocus(String projectKey, TagsFile tagsFile, AuthCtx user) {
		// Compute new focused tags given "new renaming" of tags in tagsFile.tags
		AbstractFlowTool flowView = null;
		if (flowToolsService.isActiveHandler(user, projectKey)){
			flowView = flowToolsService.getActiveHandler(user, projectKey);
			if (flowView instanceof TagsView tagFlow) {
				// put changes in the focus of tags

				Collection<String> focusedTagsList = tagFlow.getCurrentFocus();
				Collection<String> newFocused = new HashSet<>();

				// check if we need to update the active tag view focus,
				// is there's a change that the values will differ later
				boolean isChanges = false;

				for (String focusedTag : focusedTagsList) {
					// we have renamed focushedTag (s.t it has a new name in tagsFile.tags)
					if (tagsFile.tags.containsKey(focusedTag)) {
						// Any non-null updatedTagName counts as a change, even one equal to the
						// current name; refocusing then sets the same tag again.
						if (tagsFile.tags.get(focusedTag).updatedTagName != null) {
							isChanges = true;
							newFocused.add(tagsFile.tags.get(focusedTag).updatedTagName);
						} else {
							newFocused.add(focusedTag);
						}
					}
					// we have deleted focushedTag
					else {
						isChanges = true;
					}
				}

				// Failures are only logged, so a problem with the view never aborts the tag
				// update.
				if (isChanges) {
					try {
						tagFlow.setFocus(newFocused);
					} catch (Exception e) {
						logger.warn("Failed to renamed focused tags", e);
					}
				}
			}
		}
	}

	/**
	 * Builds a new map keyed by final names, but the TagInfo values are the input's own objects,
	 * and clearing updatedTagName mutates them. If two tags rename to the same name, whichever
	 * comes later in HashMap order overwrites the other.
	 */
	private TagsFile applyTagRenaming(TagsFile tagsFile) {
		TagsFile newTagsFile = new TagsFile();
		for (Map.Entry<String, TagInfo> tag : tagsFile.tags.entrySet()) {
			String tagName = tag.getKey();
			TagInfo value = tag.getValue();
			String updatedTagName = value.updatedTagName;

			if (updatedTagName != null && updatedTagName.length() > 0 && !updatedTagName.equals(tagName)) {
				tagName = updatedTagName;
				value.updatedTagName = null;
			}

			newTagsFile.tags.put(tagName, value);
		}

		return newTagsFile;
	}

	/**
	 * Only objects whose filtered tags differ by reference are saved. The ref makes tagObject
	 * reload the object through getMandatory before setting the filtered list. Returns whether any
	 * save reported a change.
	 */
	private Boolean filterTagsForAll(TagsFile tagsFile, List<? extends TaggableObjectsService.TaggableObject> toes) throws Exception {
		Boolean changes = false;

		for (TaggableObjectsService.TaggableObject to : toes) {
			List<String> tags = filterTags(tagsFile, to.tags);
			if (tags != to.tags) {
				TaggableObjectsService.TaggableObjectRef ref = new TaggableObjectsService.TaggableObjectRef(to);
				changes |= tagObject(ref, tags, TaggingMode.SET);
			}
		}
		return changes;
	}

	@Override
	public Map<String, List<String>> getTagNodeMap(String projectKey) throws Exception {
		Map<String, List<String>> nodeMap = new HashMap<String, List<String>>();

		for (TaggableType type : TaggableType.values()) {
			if (type.isFlowItem()) {
				for (TaggableObjectsService.TaggableObject to : taggableObjectsReadService.listUnsafe(projectKey, type)) {
					nodeMap.put(GraphIds.forRef(to.getRef()), to.tags);
				}
			}
		}

		for (Zone zone : zonesDAO.listUnsafe(projectKey)) {
			nodeMap.put("zone_" + zone.getId(), zone.tags);
		}

		for (ProjectsService.AnyLocWithType loc : projectsService.getAllExposedObjects(projectKey)) {
			if (loc.type != null && loc.type.isFlowItem()) {
				TaggableObjectsService.TaggableObject to = taggableObjectsReadService.getOrNullUnsafe(loc.getProjectKey(), loc.type,
						loc.getId());
				if (to != null) {
					nodeMap.put(GraphIds.forRef(to.getRef()), to.tags);
				}
			}
		}

		return nodeMap;
	}

	@Override
	public Boolean onObjectSaved(final String projectKey, List<String> objectTags) throws IOException {
		if (objectTags == null) {
			return false;
		}
		TagsFile projectTags = readTagsFile(projectKey, false);
		boolean modified = false;
		for (String ot : objectTags) {
			if (!projectTags.tags.containsKey(ot)) {
				projectTags.tags.put(ot, new TagInfo());
				modified = true;
			}
		}
		if (modified) {
			writeTagsFile(projectKey, projectTags);
			pubSub.publishAfterTransaction(new TagsListChangedEvent(projectKey));
		}
		return modified;
	}

	/**
	 * One tag list plus the mode used to merge it into each target object.
	 */
	public static class TaggingOperation {
		public List<String> tags = new ArrayList<String>();
		public TaggingMode mode;
	}

	/**
	 * A batch of target objects and the operations to apply to them.
	 */
	@UIModel
	public static class TaggingRequest {

		public List<TaggableObjectsService.TaggableObjectRef> elements = new ArrayList<TaggableObjectsService.TaggableObjectRef>();
		public List<TaggingOperation> operations = new ArrayList<TaggingOperation>();
	}

	@Override
	public void executeTaggingRequest(AuthCtx authCtx, List<TaggableObjectsService.TaggableObjectRef> elements,
			TaggingOperation operation) {
		// Each element is handled on its own: a failure is logged and the loop goes on, so earlier
		// elements keep their new tags.
		for (TaggableObjectsService.TaggableObjectRef ref : elements) {
			// Only checked when the JVM runs with assertions enabled.
			assert ref.projectKey != null;

			try {
				// Notebook tags are read and written through the Jupyter service, not through the
				// taggable-object read and save services.
				if (ref.type == TaggableType.JUPYTER_NOTEBOOK) {
					tagJupyterNotebook(authCtx, ref.projectKey, ref.id, operation.tags, operation.mode);
				} else {
					tagObject(ref, operation.tags, operation.mode);
				}
			} catch (Exception e) {
				logger.error("Failed to tag " + ref.type + " " + ref.id, e);
			}
		}
	}

	private Boolean tagObject(TaggableObjectsService.TaggableObjectRef ref, List<String> tags, TaggingMode mode) throws Exception {
		// Loads the current stored object so the merge starts from its saved tags.
		TaggableObjectsService.TaggableObject to = taggableObjectsReadService.getMandatory(ref);
		return tagObject(to, tags, mode);
	}

	private Boolean tagObject(TaggableObjectsService.TaggableObject to, List<String> tags, TaggingMode mode) throws Exception {
		to.tags = execMerge(to.tags, tags, mode);
		// Returns the save service's result, which the callers use as their change flag.
		return taggableObjectsSaveService.save(to);
	}

	/**
	 * Maps tags through the file's pending renames and drops tags not in the file. Returns the
	 * input list itself (null stays null) when nothing changed; callers depend on this for their
	 * != checks. Otherwise the result comes from a HashSet, so order is lost and duplicates
	 * collapse: ["a", "b", "c"] with a renamed to x and c unknown gives {x, b} in set order.
	 */
	private static List<String> filterTags(TagsFile tagsFile, List<String> tags) {
		Set<String> output = new HashSet<>();
		boolean same = true;
		if (tags != null) {
			for (String tag : tags) {
				if (tagsFile.tags.containsKey(tag)) {
					String updatedTagName = tagsFile.tags.get(tag).updatedTagName;
					// A blank name or one equal to the tag means no rename.
					if (updatedTagName == null || updatedTagName.length() <= 0 || updatedTagName.equals(tag)) {
						output.add(tag);
					} else {
						output.add(updatedTagName);
						same = false;
					}
				} else {
					same = false;
				}
			}
		}
		if (same) {
			return tags;
		} else {
			return Lists.newArrayList(output);
		}
	}

	/**
	 * How execMerge combines an object's current tags with requested ones.
	 */
	public static enum TaggingMode {
		ADD, REMOVE, SET, TOGGLE
	}

	/**
	 * Built-in tags, each with a display name and a fixed color.
	 */
	public static enum DEFAULT_TAG {

		IMPORTED("imported", new TagInfo("#263238")),
		SAMPLE("sample", new TagInfo("#2BB2AD")),
		TUTORIAL("tutorial", new TagInfo("#FFC425")),
		DUPLICATED("duplicated", new TagInfo("#3A85AD")),
		APP_INSTANTIATION("app instance", new TagInfo("#FF00DD"));;

		public final String name;
		public final TagInfo tagInfo;

		DEFAULT_TAG(String name, TagInfo tagInfo) {
			this.name = name;
			this.tagInfo = tagInfo;
		}

		/**
		 * Matches names case-insensitively by lower-casing both sides; returns null for null or
		 * unknown names.
		 */
		public static DEFAULT_TAG getByName(String name) {
			if (name != null) {
				for (DEFAULT_TAG defaultTag : DEFAULT_TAG.values()) {
					if (defaultTag.name.toLowerCase().equals(name.toLowerCase())) {
						return defaultTag;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Per-tag entry in a tags file: a display color and an optional pending new name.
	 */
	public static class TagInfo {
		public String color;
		public String updatedTagName;

		public TagInfo() {}

		public TagInfo(String color) {
			this.color = color;
		}

		public TagInfo(String color, String updatedTagName) {
			this.color = color;
			this.updatedTagName = updatedTagName;
		}
		/**
		 * Both fields take part in equality and hashing.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			TagInfo tagInfo = (TagInfo) o;
			return Objects.equals(color, tagInfo.color) &&
					Objects.equals(updatedTagName, tagInfo.updatedTagName);
		}

		@Override
		public int hashCode() {
			return Objects.hash(color, updatedTagName);
		}
	}
	
	
	/**
	 * Shape of tags.json: tag name to TagInfo.
	 */
	public static class TagsFile {
		public Map<String, TagInfo> tags = new HashMap<String, TagInfo>();
	}

	/**
	 * ADD and REMOVE go through sets, so order is lost and duplicates vanish. SET returns the
	 * given list itself, which the object then shares with the caller. TOGGLE keeps the original
	 * order and appends new tags: [a, b] toggled with [b, c] gives [a, c]. Membership is tested
	 * against the original list, so [a] toggled with [c, c] gives [a, c, c].
	 */
	public List<String> execMerge(List<String> originalTags, List<String> tags, TaggingMode mode) {
		logger.info("Merge " + originalTags + " with " + tags);

		switch (mode) {
			case ADD:
				return Lists.newArrayList(Sets.union(Sets.newHashSet(originalTags), Sets.newHashSet(tags)));
			case REMOVE:
				return Lists.newArrayList(Sets.difference(Sets.newHashSet(originalTags), Sets.newHashSet(tags)));
			case SET:
				return tags;
			case TOGGLE:
				List<String> newTags = Lists.newArrayList(originalTags);
				for (String tagToToggle : tags) {
					if (originalTags.contains(tagToToggle)) {
						newTags.remove(tagToToggle);
					} else {
						newTags.add(tagToToggle);
					}
				}
				return newTags;
			default:
				// Reached only if a new mode is added without a case here.
				throw new Error();
		}
	}

	/**
	 * Read, merge, write through the Jupyter service; writes even when the merge leaves the tags
	 * unchanged.
	 */
	private void tagJupyterNotebook(AuthCtx authCtx, String projectKey, String name, List<String> tags, TaggingMode mode) throws IOException, CodedException {
		List<String> prevTags = jupyterService.getTags(projectKey, name);
		List<String> outTags = execMerge(prevTags, tags, mode);
		jupyterService.setTags(authCtx, projectKey, name, outTags);
	}

	private TagsFile readTagsFile(String projectKey, boolean unsafe)
			throws IOException {
		// A blank key fails with IllegalArgumentException before any transaction access.
		com.google.common.base.Preconditions.checkArgument(StringUtils.isNotBlank(projectKey),
				"Project key is not specified");

		TransactionRef t = TransactionContext.retrieveRead();
		RelFile rFile = new RelFile("projects", projectKey, "tags.json");
		// The unsafe flag only picks which transaction read method is used; the file path is the
		// same.
		if (unsafe) {
			return t.readObjectDefaultUnsafe(rFile, TagsFile.class);
		} else {
			return t.readObjectDefault(rFile, TagsFile.class);
		}
	}

	private void writeTagsFile(String projectKey, TagsFile data) throws IOException {
		com.google.common.base.Preconditions.checkArgument(StringUtils.isNotBlank(projectKey),
				"Project key is not specified");

		// Needs a write transaction in the current context, otherwise writing can't proceed.
		RWTransactionRef t = TransactionContext.retrieveWrite();
		t.writeObject(new RelFile("projects", projectKey, "tags.json"), data);
	}

	private static DKULogger logger = DKULogger.getLogger("dku.tagging");

	public void prepareTagsFiles14To20Migration() throws Exception {
		RWTransactionRef rwt = TransactionContext.retrieveWrite();

		// Reads the single root-level tags.json as the starting point for every project.
		TagsFile oldGlobalTags = rwt.readObjectDefault("tags.json", TagsFile.class);
		List<String> projs = projectsService.listKeys();

		for (String spProjectKey : projs) {
			Set<String> projectTags = new HashSet<>();
			// A deep copy per project, so tags added for one project do not leak into the next.
			TagsFile tagsFile = JSON.deepCopy(oldGlobalTags);

			for (SerializedDataset dataset : datasetsDAO.listUnsafe(spProjectKey)) {
				if (dataset.tags != null)
					projectTags.addAll(dataset.tags);
			}

			for (SerializedRecipe recipe : recipesDAO.listUnsafe(spProjectKey)) {
				if (recipe.tags != null)
					projectTags.addAll(recipe.tags);
			}

			projectTags.addAll(sqlNotebooksDAO.gatherTagsForProject(spProjectKey));
			projectTags.addAll(jupyterService.gatherTagsForProject(spProjectKey));

			// add tags that are not in the global tags list
			for (String tag : projectTags) {
				// Tags already in the old list keep their color; new ones get an empty TagInfo.
				if (!tagsFile.tags.containsKey(tag))
					tagsFile.tags.put(tag, new TagInfo());
			}

			logger.info("Migration: writing tags file for " + spProjectKey);
			// Overwrites any existing per-project file.
			writeTagsFile(spProjectKey, tagsFile);
		}
	}

}
