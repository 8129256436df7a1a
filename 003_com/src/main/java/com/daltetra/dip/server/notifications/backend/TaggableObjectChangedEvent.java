/*
 * Describes a change to a taggable object that lives in a project or a workspace. The event
 * carries the object's type and identifiers, the acting user, and an ActionType that puts the
 * change in an ActionCategory and marks it as collapsable or not. The project constructors compare
 * the project key with a per-thread key set by ProjectBeingDeletedContext, which flags changes
 * caused by deleting a whole project. Mutable fields such as details, objectName and
 * projectEditSubtype are filled after construction, either through the fluent with* methods or by
 * direct assignment. getTaggableObjectRef points at the new identifier for dataset and recipe
 * renames.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class TaggableObjectChangedEvent extends BackendEvent implements ProjectEvent, WorkspaceEvent, UserEvent, TaggableObjectEvent {
	public static final String NAME = "object-change";

	/**
	 * The coarse grouping behind every ActionType constant. The is* helpers of ActionType compare
	 * against it.
	 */
	public static enum ActionCategory {
		CREATED, EDITED, EDITED_DESCRIPTION, RENAMED, DELETED, DUPLICATED, SHARED, METRICS_UPDATED, OTHER
	}

	/**
	 * Stored on an event through withProjectEditSubtype. This class itself never reads it.
	 */
	public static enum ProjectEditSubtype {
		SUMMARY_ONLY,
		PERMISSIONS_ONLY,
		LOCAL_SETTINGS_ONLY,
		EXPOSED_ONLY,
		QUICK_SHARE_ONLY,
		LOCAL_SETTINGS_AND_EXPOSED_ONLY,
		DUPLICATION,
		GIT,
		UPGRADE,
		UNKNOWN
	}

	/**
	 * Each constant pairs a category with a collapsable flag. getEditAction depends on the
	 * constant names starting with a TaggableType name, so renaming or reordering EDITED constants
	 * can change its result.
	 */
	public static enum ActionType {
		PROJECT_CREATE(ActionCategory.CREATED, true),
		PROJECT_EDIT(ActionCategory.EDITED, true),
		PROJECT_GIT_PULL(ActionCategory.EDITED, false),
		PROJECT_GIT_REVERT(ActionCategory.EDITED, false),
		PROJECT_GIT_RESET(ActionCategory.EDITED, false),
		PROJECT_GIT_CHECKOUT(ActionCategory.EDITED, false),
		PROJECT_GIT_MERGE(ActionCategory.EDITED, false),
		PROJECT_GIT_ADD_REMOTE(ActionCategory.EDITED, false),
		PROJECT_GIT_UPDATE_REMOTE(ActionCategory.EDITED, false),
		/**
		 * Its category is DELETED, so isDeletion returns true for this constant even though the
		 * change is an edit to a project.
		 */
		PROJECT_GIT_DELETED_REMOTE(ActionCategory.DELETED, false),
		PROJECT_DELETE(ActionCategory.DELETED, true),
		PROJECT_DUPLICATE(ActionCategory.DUPLICATED, true),
		PROJECT_LOCATION_CHANGE(ActionCategory.OTHER, true),

		DATASET_CREATE(ActionCategory.CREATED, true),
		DATASET_EDIT(ActionCategory.EDITED, true),
		DATASET_DELETE(ActionCategory.DELETED, true),
		DATASET_RENAME(ActionCategory.RENAMED, false),
		DATASET_UPDATE_METRICS(ActionCategory.METRICS_UPDATED, true),
		DATASET_DQ_RULES_EDIT(ActionCategory.EDITED, true),
		DATASET_SHARED_TO_WORKSPACE(ActionCategory.OTHER, false),
		DATASET_MANUAL_DATA_LINEAGE_EDIT(ActionCategory.EDITED, true),

		SAVED_MODEL_CREATE(ActionCategory.CREATED, true),
		SAVED_MODEL_DUPLICATE(ActionCategory.DUPLICATED, true),
		SAVED_MODEL_EDIT(ActionCategory.EDITED, true),
		SAVED_MODEL_DELETE(ActionCategory.DELETED, true),
		SAVED_MODEL_RENAME(ActionCategory.RENAMED, false),
		SAVED_MODEL_UPDATE_METRICS(ActionCategory.METRICS_UPDATED, true),
		SAVED_MODEL_CHANGE_ACTIVE_VERSION(ActionCategory.OTHER, true),

		MODEL_EVALUATION_STORE_CREATE(ActionCategory.CREATED, true),
		MODEL_EVALUATION_STORE_EDIT(ActionCategory.EDITED, true),
		MODEL_EVALUATION_STORE_DELETE(ActionCategory.DELETED, true),
		MODEL_EVALUATION_STORE_RENAME(ActionCategory.RENAMED, false),
		
		MODEL_COMPARISON_CREATE(ActionCategory.CREATED, true),
		MODEL_COMPARISON_EDIT(ActionCategory.EDITED, true),
		MODEL_COMPARISON_DELETE(ActionCategory.DELETED, true),
		MODEL_COMPARISON_RENAME(ActionCategory.RENAMED, false),

		PROMPT_STUDIO_CREATE(ActionCategory.CREATED, true),
		PROMPT_STUDIO_EDIT(ActionCategory.EDITED, true),
		PROMPT_STUDIO_DELETE(ActionCategory.DELETED, true),
		PROMPT_STUDIO_RENAME(ActionCategory.RENAMED, false),

		SEMANTIC_MODEL_CREATE(ActionCategory.CREATED, true),
		SEMANTIC_MODEL_EDIT(ActionCategory.EDITED, true),
		SEMANTIC_MODEL_DELETE(ActionCategory.DELETED, true),
		SEMANTIC_MODEL_RENAME(ActionCategory.RENAMED, false),

		AGENT_TOOL_CREATE(ActionCategory.CREATED, true),
		AGENT_TOOL_EDIT(ActionCategory.EDITED, true),
		AGENT_TOOL_DELETE(ActionCategory.DELETED, true),
		AGENT_TOOL_RENAME(ActionCategory.RENAMED, false),
		AGENT_TOOL_DUPLICATE(ActionCategory.DUPLICATED, true),

		AGENT_SKILL_CREATE(ActionCategory.CREATED, true),
		AGENT_SKILL_EDIT(ActionCategory.EDITED, true),
		AGENT_SKILL_DELETE(ActionCategory.DELETED, true),
		AGENT_SKILL_RENAME(ActionCategory.RENAMED, false),

		RETRIEVABLE_KNOWLEDGE_CREATE(ActionCategory.CREATED, true),
		RETRIEVABLE_KNOWLEDGE_EDIT(ActionCategory.EDITED, true),
		RETRIEVABLE_KNOWLEDGE_DELETE(ActionCategory.DELETED, true),
		RETRIEVABLE_KNOWLEDGE_RENAME(ActionCategory.RENAMED, false),

		LABELING_TASK_CREATE(ActionCategory.CREATED, true),
		LABELING_TASK_EDIT(ActionCategory.EDITED, true),
		LABELING_TASK_DELETE(ActionCategory.DELETED, true),
		LABELING_TASK_RENAME(ActionCategory.RENAMED, false),

		MANAGED_FOLDER_CREATE(ActionCategory.CREATED, true),
		MANAGED_FOLDER_EDIT(ActionCategory.EDITED, true),
		MANAGED_FOLDER_DELETE(ActionCategory.DELETED, true),
		MANAGED_FOLDER_RENAME(ActionCategory.RENAMED, false),
		MANAGED_FOLDER_UPDATE_METRICS(ActionCategory.METRICS_UPDATED, true),

		STREAMING_ENDPOINT_CREATE(ActionCategory.CREATED, true),
		STREAMING_ENDPOINT_EDIT(ActionCategory.EDITED, true),
		STREAMING_ENDPOINT_DELETE(ActionCategory.DELETED, true),

		RECIPE_CREATE(ActionCategory.CREATED, true),
		RECIPE_EDIT(ActionCategory.EDITED, true),
		RECIPE_DELETE(ActionCategory.DELETED, true),
		RECIPE_RENAME(ActionCategory.RENAMED, false),

		ANALYSIS_CREATE(ActionCategory.CREATED, true),
		ANALYSIS_EDIT(ActionCategory.EDITED, true),
		ANALYSIS_DELETE(ActionCategory.DELETED, true),
		ANALYSIS_RENAME(ActionCategory.RENAMED, false),

		DASHBOARD_CREATE(ActionCategory.CREATED, true),
		DASHBOARD_DELETE(ActionCategory.DELETED, true),
		DASHBOARD_EDIT(ActionCategory.EDITED, true),
		DASHBOARD_RENAME(ActionCategory.RENAMED, false),
		DASHBOARD_LISTED(ActionCategory.OTHER, false),
		DASHBOARD_UNLISTED(ActionCategory.OTHER, false),
		DASHBOARD_SHARED_TO_WORKSPACE(ActionCategory.OTHER, false),

		WEB_APP_CREATE(ActionCategory.CREATED, true),
		WEB_APP_DELETE(ActionCategory.DELETED, true),
		WEB_APP_EDIT(ActionCategory.EDITED, true),
		WEB_APP_RENAME(ActionCategory.RENAMED, false),
		WEB_APP_SHARED_TO_WORKSPACE(ActionCategory.OTHER, false),

		CODE_STUDIO_CREATE(ActionCategory.CREATED, true),
		CODE_STUDIO_DELETE(ActionCategory.DELETED, true),
		CODE_STUDIO_EDIT(ActionCategory.EDITED, true),
		CODE_STUDIO_RENAME(ActionCategory.RENAMED, false),

		REPORT_CREATE(ActionCategory.CREATED, true),
		REPORT_DELETE(ActionCategory.DELETED, true),
		REPORT_EDIT(ActionCategory.EDITED, true),
		REPORT_RENAME(ActionCategory.RENAMED, false),

		SQL_NOTEBOOK_CREATE(ActionCategory.CREATED, true),
		SQL_NOTEBOOK_EDIT(ActionCategory.EDITED, true),
		SQL_NOTEBOOK_DELETE(ActionCategory.DELETED, true),
		SQL_NOTEBOOK_RENAME(ActionCategory.RENAMED, false),

		SEARCH_NOTEBOOK_CREATE(ActionCategory.CREATED, true),
		SEARCH_NOTEBOOK_EDIT(ActionCategory.EDITED, true),
		SEARCH_NOTEBOOK_DELETE(ActionCategory.DELETED, true),
		SEARCH_NOTEBOOK_RENAME(ActionCategory.RENAMED, false),
		
		JUPYTER_NOTEBOOK_CREATE(ActionCategory.CREATED, true),
		JUPYTER_NOTEBOOK_EDIT(ActionCategory.EDITED, true),
		JUPYTER_NOTEBOOK_DELETE(ActionCategory.DELETED, true),
		JUPYTER_NOTEBOOK_RENAME(ActionCategory.RENAMED, false),
		
		INSIGHT_CREATE(ActionCategory.CREATED, true),
		INSIGHT_DELETE(ActionCategory.DELETED, true),
		INSIGHT_EDIT(ActionCategory.EDITED, true),
		INSIGHT_RENAME(ActionCategory.RENAMED, false),
		INSIGHT_LISTED(ActionCategory.OTHER, false),
		INSIGHT_UNLISTED(ActionCategory.OTHER, false),
		INSIGHT_SHARED_TO_WORKSPACE(ActionCategory.OTHER, false),

		LAMBDA_SERVICE_CREATE(ActionCategory.CREATED, true),
		LAMBDA_SERVICE_EDIT(ActionCategory.EDITED, true),
		LAMBDA_SERVICE_DELETE(ActionCategory.DELETED, true),
		LAMBDA_SERVICE_RENAME(ActionCategory.RENAMED, false),
		LAMBDA_SERVICE_PACKAGE(ActionCategory.OTHER, true),

		SCENARIO_CREATE(ActionCategory.CREATED, true),
		SCENARIO_EDIT(ActionCategory.EDITED, true),
		SCENARIO_DELETE(ActionCategory.DELETED, true),
		SCENARIO_RENAME(ActionCategory.RENAMED, false),

		ARTICLE_CREATE(ActionCategory.CREATED, true),
		ARTICLE_EDIT(ActionCategory.EDITED, true),
		ARTICLE_DELETE(ActionCategory.DELETED, true),
		ARTICLE_RENAME(ActionCategory.RENAMED, false),
		ARTICLE_SHARED_TO_WORKSPACE(ActionCategory.OTHER, false),

		STATISTICS_WORKSHEET_CREATE(ActionCategory.CREATED, true),
		STATISTICS_WORKSHEET_EDIT(ActionCategory.EDITED, true),
		STATISTICS_WORKSHEET_DELETE(ActionCategory.DELETED, true),
		STATISTICS_WORKSHEET_RENAME(ActionCategory.RENAMED, false),

		FLOW_ZONE_CREATE(ActionCategory.CREATED, true),
		FLOW_ZONE_EDIT(ActionCategory.EDITED, true),
		FLOW_ZONE_DELETE(ActionCategory.DELETED, true),

		EDIT_COLLABORATIVE_METADATA(ActionCategory.EDITED, false),

		DATA_COLLECTION_CREATE(ActionCategory.CREATED, true),
		DATA_COLLECTION_EDIT(ActionCategory.EDITED, true),
		DATA_COLLECTION_EDIT_ITEMS(ActionCategory.EDITED, true),
		DATA_COLLECTION_DELETE(ActionCategory.DELETED, true),

		AGENT_REVIEW_CREATE(ActionCategory.CREATED, true),
		AGENT_REVIEW_RENAME(ActionCategory.RENAMED, false),
		AGENT_REVIEW_EDIT(ActionCategory.EDITED, true),
		AGENT_REVIEW_DELETE(ActionCategory.DELETED, true),

		/**
		 * Its category is DELETED, yet isShared also special-cases it, so it counts as both a
		 * deletion and a sharing action.
		 */
		SHARED_OBJECT_DELETE(ActionCategory.DELETED, true),

		OBJECT_SHARE(ActionCategory.SHARED, true),

		COMMENT(ActionCategory.OTHER, false),

		/**
		 * UNKNOWN is collapsable and falls under OTHER, so every is* category helper returns false
		 * for it.
		 */
		UNKNOWN(ActionCategory.OTHER, true),

		MANIFEST_CREATE(ActionCategory.CREATED, false),
		MANIFEST_EDIT(ActionCategory.EDITED, false),
		/**
		 * This constant uses OTHER rather than DELETED, so isDeletion returns false for it.
		 */
		MANIFEST_DELETE(ActionCategory.OTHER, false),
		;

		public final ActionCategory category;
		/**
		 * Exposed only through isCollapsable. Most renames, git operations, listing changes and
		 * workspace shares set it to false.
		 */
		private final boolean collapsable;

		ActionType(ActionCategory cat, boolean collapsable) {
			this.category = cat;
			this.collapsable = collapsable;
		}

		public boolean isCreation() {
			return this.category == ActionCategory.CREATED;
		}

		public boolean isDeletion() {
			return this.category == ActionCategory.DELETED;
		}

		public boolean isEdition() {
			return this.category == ActionCategory.EDITED;
		}

		public boolean isRenaming() {
			return this.category == ActionCategory.RENAMED;
		}

		public boolean isShared() {
			// True for OBJECT_SHARE, the only SHARED constant, and for SHARED_OBJECT_DELETE.
			return this.category == ActionCategory.SHARED || (this == ActionType.SHARED_OBJECT_DELETE);
		}

		/**
		 * These five constants all belong to OTHER, so isShared returns false for them. A new
		 * *_SHARED_TO_WORKSPACE constant is recognised only if it is added to this list.
		 */
		public boolean isWorkspaceShared() {
			return this == ActionType.ARTICLE_SHARED_TO_WORKSPACE ||
					this == ActionType.DATASET_SHARED_TO_WORKSPACE ||
					this == ActionType.INSIGHT_SHARED_TO_WORKSPACE ||
					this == ActionType.WEB_APP_SHARED_TO_WORKSPACE ||
					this == ActionType.DASHBOARD_SHARED_TO_WORKSPACE;
		}

		public boolean isCollapsable() {
			return this.collapsable;
		}

		/**
		 * Returns the first EDITED constant, in declaration order, whose name begins with the
		 * type's name. For a type named DATASET, DATASET_EDIT is declared before
		 * DATASET_DQ_RULES_EDIT and DATASET_MANUAL_DATA_LINEAGE_EDIT, so DATASET_EDIT is returned.
		 */
		public static ActionType getEditAction(ITaggingService.TaggableType taggableType) {
			if (taggableType == null) return null;

			if (taggableType.isFakeType()) return null;		// No edition action for non-object taggable types

			for (ActionType action : values()) {
				// The match is a plain prefix test on names, so a type whose name is a prefix of
				// another type's constants would also match those constants if they came first.
				if (action.isEdition() && action.name().startsWith(taggableType.name())) {
					return action;
				}
			}
			// Reached when no EDITED constant starts with the type's name. Callers must therefore
			// handle null as well as the two early null returns above.
			return null;
		}
	}

	/** Key of the project being deleted by the current thread, if any */
	private static InheritableThreadLocal<String> projectKeyBeingDeleted = new InheritableThreadLocal<>();

	public final String projectKey;
	/**
	 * Always null when built through the six-argument project constructor and its delegates. Only
	 * the seven-argument constructors set it.
	 */
	public final String workspaceKey;
	public final String objectId;
	public final ITaggingService.TaggableType objectType;
	public final ActionType action;
	/**
	 * Null unless a caller supplies it. getTaggableObjectRef reads it for dataset and recipe
	 * renames.
	 */
	public final String newObjectId;
	
	public final String user;

	/**
	 * Computed only by the six-argument String constructor. The workspace constructors leave it
	 * false. It is public and not final, so callers may overwrite it.
	 */
	public boolean isProjectDeletion;

	public ProjectEditSubtype projectEditSubtype;

	/**
	 * Opening the context stores the key for the current thread. Because the storage is an
	 * InheritableThreadLocal, threads started from this thread while the context is open copy the
	 * key. close() removes only the current thread's value, so nested contexts do not restore the
	 * outer key. Use it with try-with-resources so that events built inside the block see
	 * isProjectDeletion as true.
	 */
	public static class ProjectBeingDeletedContext implements AutoCloseable {
		public ProjectBeingDeletedContext(String projectKey) {
			projectKeyBeingDeleted.set(projectKey);
		}
		@Override
		public void close() {
			projectKeyBeingDeleted.remove();
		}
	}

	/**
	 * Starts empty. Nothing in this class adds to it, so its content comes entirely from callers.
	 */
	public Set<String> relatedProjectsBeforeAndAfter = new HashSet<>();

	/**
	 * Left false here, so callers set it directly.
	 */
	public boolean libDocumentationChanged;

	public TaggableObjectDiffService.TaggableObjectsDiff metadataDiff;
	
	/**
	 * Starts as an empty JsonObject so it is never null, and withDetails ignores a null argument.
	 */
	public JsonObject details = new JsonObject();

	/**
	 * Defaults to the raw objectId. withDetails may replace it with a display form.
	 */
	public String objectName;
	
	public TaggableObjectChangedEvent(ITaggingService.TaggableType type, String projectKey, String objectId, String user, ActionType action, String newObjectId) {
		objectType = type;
		this.projectKey = projectKey;
		workspaceKey = null;
		this.objectId = objectId;
		this.action = action;
		this.newObjectId = newObjectId;
		this.user = user;
		this.objectName = objectId;
		// StringUtils.equals treats two nulls as equal, so a null projectKey also gives true when
		// no deletion context is open on this thread.
		isProjectDeletion = StringUtils.equals(projectKey, projectKeyBeingDeleted.get());
	}
	
	public TaggableObjectChangedEvent(ITaggingService.TaggableType type, String projectKey, String objectId, AuthCtx liu, ActionType action, String newObjectId) {
		// A null AuthCtx leaves the event without a user, and getUserLogin then returns null.
		this(type, projectKey, objectId, liu != null ? liu.getIdentifier() : null, action, newObjectId);
	}

	public TaggableObjectChangedEvent(ITaggingService.TaggableType type, String projectKey, String objectId, AuthCtx liu, ActionType action) {
		this(type, projectKey, objectId, liu != null ? liu.getIdentifier() : null, action, null);
	}

	public TaggableObjectChangedEvent(ITaggingService.TaggableType type, String projectKey, String objectId, String user, ActionType action) {
		this(type, projectKey, objectId, user, action, null);
	}

	/**
	 * Unlike the project constructor, this one does not read projectKeyBeingDeleted, so
	 * isProjectDeletion keeps its default of false.
	 */
	public TaggableObjectChangedEvent(ITaggingService.TaggableType type, String projectKey, String objectId, String user, ActionType action, String newObjectId, String workspaceKey) {
		this.objectType = type;
		this.projectKey = projectKey;
		this.workspaceKey = workspaceKey;
		this.objectId = objectId;
		this.action = action;
		this.newObjectId = newObjectId;
		this.user = user;
		this.objectName = objectId;
	}

	public TaggableObjectChangedEvent(ITaggingService.TaggableType type, String projectKey, String objectId, AuthCtx liu, ActionType action, String newObjectId, String workspaceKey) {
		this(type, projectKey, objectId, liu != null ? liu.getIdentifier() : null, action, newObjectId, workspaceKey);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getProjectKey() {
		return this.projectKey;
	}

	@Override
	public String getWorkspaceKey() {
		return this.workspaceKey;
	}
	
	@Override
	public String getUserLogin() {
		return this.user;
	}

	@Override
	public TaggableObjectsService.TaggableObjectRef getTaggableObjectRef() {
		// For these two renames the reference uses the new identifier, so it points at the object
		// under its new name. Other renames, such as SCENARIO_RENAME, keep objectId. If
		// newObjectId was not given, the reference carries a null identifier.
		if (action == ActionType.DATASET_RENAME || action == ActionType.RECIPE_RENAME) {
			return new TaggableObjectsService.TaggableObjectRef(projectKey, objectType, newObjectId, workspaceKey);
		} else {
			return new TaggableObjectsService.TaggableObjectRef(projectKey, objectType, objectId, workspaceKey);
		}
	}

	/**
	 * Mutates this event and returns it, so the call can be chained right after a constructor.
	 */
	public TaggableObjectChangedEvent withProjectEditSubtype(ProjectEditSubtype pes) {
		this.projectEditSubtype = pes;
		return this;
	}

	/**
	 * The caller's JsonObject is stored itself, not copied, so later changes to it show up in the
	 * event. The same instance is returned, typed as DSSEvent.
	 */
	public DSSEvent withDetails(JsonObject details) {
		if (details != null) {
			this.details = details;
			// objectName changes only when objectDisplayName is a non-blank primitive. For
			// example, a display name of Sales and an objectId of abc123 give "Sales (abc123)".
			// Otherwise objectName keeps its previous value.
			if (details.has("objectDisplayName") && details.get("objectDisplayName").isJsonPrimitive() && StringUtils.isNotBlank(details.get("objectDisplayName").getAsString())) {
				objectName = details.get("objectDisplayName").getAsString() + " (" + objectId + ")";
			}
		}
		return this;
	}
}
