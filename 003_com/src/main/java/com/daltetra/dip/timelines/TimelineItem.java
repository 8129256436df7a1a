/*
 * Holds one timeline entry: which user did which action on which object in which project or
 * workspace, when, plus a free-form JSON details object. The getters expose these fields through
 * the Enrichable interface, so an enrichment step can work on the item. toHumanReadableString
 * turns the entry into one sentence. It takes a verb phrase from getActionLabel, prefers display
 * names from details over raw ids and logins, and adds an action-specific suffix from moreDetails.
 * Rendering only reads optional keys in details, so its output depends on what was put there
 * before it is called.
 */
package com.daltetra.dip.timelines;

import static com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType.EDIT_COLLABORATIVE_METADATA;
import static com.daltetra.dip.server.services.TaggableObjectDiffService.TaggableObjectsDiff.isAboutTasks;

import com.daltetra.dip.server.notifications.MarkupFormatter;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionCategory;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.TaggableObjectDiffService.TaggableObjectsDiff;
import com.daltetra.dip.timelines.EnrichmentService.Enrichable;
import com.daltetra.dip.util.JsonUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;

public class TimelineItem implements Enrichable {
    public String user;
    public ActionType action;
    public String projectKey;
    public TaggableType objectType;
    public String objectId;
    public String workspaceKey;
    public JsonObject details;

    /**
     * Milliseconds since the epoch. The six-argument constructor stamps the current time, and
     * TimelinesService compares these values when it decides whether to collapse a new item into
     * the previous one.
     */
    public long time;
    /**
     * Leaves every other field null or zero. Details starts as an empty object so that has()
     * lookups during rendering work.
     */
    public TimelineItem() {
        details = new JsonObject();
    }

    public TimelineItem(String user, ActionType action, String projectKey, TaggableType objectType, String objectId, String workspaceKey, long time) {
        this.user = user;
        this.action = action;
        this.projectKey = projectKey;
        this.objectType = objectType;
        this.objectId = objectId;
        this.workspaceKey = workspaceKey;
        this.details = new JsonObject();
        this.time = time;
    }

    public TimelineItem(String user, ActionType action, String projectKey, TaggableType objectType, String objectId, String workspaceKey) {
        this(user, action, projectKey, objectType, objectId, workspaceKey, System.currentTimeMillis());
    }

    /**
     * Replaces the details object as a whole instead of merging into it, and returns this so the
     * call can chain after a constructor.
     */
    public TimelineItem withDetails(JsonObject details) {
        this.details = details;
        return this;
    }

    @Override
    public TaggableType getTaggableType() {
        return objectType;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getObjectId() {
        return objectId;
    }

    @Override
    public String getWorkspaceKey() {
        return workspaceKey;
    }

    @Override
    public String getUserLogin() {
        return user;
    }

    @Override
    public JsonObject getDetails() {
        return details;
    }

    /**
     * Explicit action types are checked first and take priority over the action's category. Any
     * other type falls through to a category-based label, and an unknown category yields "updated
     * (" plus the action name.
     */
    private String getActionLabel() {
        String actionLabel;
        switch (action) {
            case COMMENT:
                actionLabel = "commented on";
                break;
            case EDIT_COLLABORATIVE_METADATA:
                // With null details no diff can be inspected, so the generic metadata label is
                // used. Tags-only is tested before tasks-only.
                if (details != null) {
                    if (TaggableObjectsDiff.isAboutTagsOnly(details)) {
                        actionLabel = "tagged";
                    } else if (TaggableObjectsDiff.isAboutTasksOnly(details)) {
                        actionLabel = "edited tasks on";
                    } else {
                        actionLabel = "edited metadata of";
                    }
                } else {
                    actionLabel = "edited metadata of";
                }
                break;
            case SAVED_MODEL_CHANGE_ACTIVE_VERSION:
                actionLabel = "changed the active model version for";
                break;
            case INSIGHT_LISTED:
            case DASHBOARD_LISTED:
                actionLabel = "made public";
                break;
            case DASHBOARD_UNLISTED:
            case INSIGHT_UNLISTED:
                actionLabel = "made private";
                break;
            case PROJECT_GIT_CHECKOUT:
                actionLabel = "switched";
                break;
            case PROJECT_GIT_PULL:
                actionLabel = "pulled remote changes for";
                break;
            case DASHBOARD_SHARED_TO_WORKSPACE:
            case INSIGHT_SHARED_TO_WORKSPACE:
            case WEB_APP_SHARED_TO_WORKSPACE:
            case ARTICLE_SHARED_TO_WORKSPACE:
            case DATASET_SHARED_TO_WORKSPACE:
                actionLabel = "shared";
                break;
            default:
                // For example, an action with no explicit case whose category is RENAMED yields
                // "renamed", taken from the lower-cased category name.
                switch (action.category) {
                    case CREATED:
                    case DELETED:
                    case EDITED:
                    case RENAMED:
                        actionLabel = action.category.toString().toLowerCase();
                        break;
                    case EDITED_DESCRIPTION:
                        actionLabel = "edited description for";
                        break;
                    case METRICS_UPDATED:
                        actionLabel = "updated metrics for";
                        break;
                    default:
                        actionLabel = "updated (" + action.toString() + ")";
                        break;
                }
                break;
        }
        return actionLabel;
    }

    /**
     * Builds "user verb type [old name to ]object[suffix]". For example, a RENAMED-category action
     * with oldName "a" and objectDisplayName "b" reads as the user, "renamed", the type text, "a
     * to ", then the markup for "b". The type text is the type's string form, lower-cased, with
     * underscores turned into spaces.
     */
    public String toHumanReadableString(MarkupFormatter markup) {
        String actionLabel = getActionLabel();
        String userLabel = details.has("userDisplayName") ? details.get("userDisplayName").getAsString() : null;
        // Falls back to the raw objectId when enrichment stored no display name.
        String objectLabel = details.has("objectDisplayName") ? details.get("objectDisplayName").getAsString() : objectId;
        String objectTypeLabel = objectType.toString().toLowerCase().replace("_", " ");
        // When details carries itemNotFound, the object is rendered as plain text instead of the
        // markup built from type, project, id and workspace.
        String markupObject = details.has("itemNotFound") ?
                markup.text(objectLabel) : markup.dssOrWorkspaceObject(objectType, projectKey, objectId, workspaceKey, objectLabel);
        String oldNameRenamed = action.category == ActionCategory.RENAMED && details.has("oldName") ?
                details.get("oldName").getAsString() + " to " : "";
        // The last three parts are joined without spaces. This works because oldNameRenamed ends
        // with " to " and each suffix starts with a space or a line break.
        return String.format("%s %s %s %s%s%s",
                markup.user(user, userLabel),
                markup.text(actionLabel),
                markup.text(objectTypeLabel),
                markup.text(oldNameRenamed),
                markupObject,
                moreDetails(markup));
    }

    /**
     * At most one of the three branches applies, and tasks take priority. When none applies, the
     * suffix is empty.
     */
    private String moreDetails(MarkupFormatter markup) {
        StringBuilder result = new StringBuilder();

        if (action == EDIT_COLLABORATIVE_METADATA && isAboutTasks(details)) {
            result.append(moreDetails(markup, "addedTasks", "Add"));
            result.append(moreDetails(markup, "removedTasks", "Del"));
            result.append(moreDetails(markup, "doneTasks", "Done"));
            result.append(moreDetails(markup, "undoneTasks", "Todo"));
        } else if (action == ActionType.PROJECT_GIT_CHECKOUT || action == ActionType.PROJECT_GIT_PULL) {
            // Git checkout and pull items need a branchName string in details. Its presence is not
            // checked here.
            result.append(" to branch ").append(details.get("branchName").getAsString());
        } else if (action.isWorkspaceShared()) {
            // The workspace suffix is added only when both the key and its display name are known.
            // Otherwise the sentence ends at the object.
            if (StringUtils.isNotBlank(workspaceKey) && details.has("workspaceDisplayName")) {
                String markupWorkspace = markup.workspace(workspaceKey, details.get("workspaceDisplayName").getAsString());
                result.append(" to workspace ").append(markupWorkspace);
            }
        }

        return result.toString();
    }

    /**
     * Adds one line per element of the named details array. Each line holds two spaces, "label:",
     * and then padding so the task text lines up. "Add" gets 5-3=2 padding spaces and "Done" gets
     * 5-4=1, so both reach the same width. Elements are read with getAsString, so they are
     * expected to be JSON primitives.
     */
    private String moreDetails(MarkupFormatter markup, String taskPropertyName, String taskLabel) {
        StringBuilder result = new StringBuilder();
        for (JsonElement added : JsonUtils.getArrayDefault(details, taskPropertyName)) {
            result.append(markup.lineBreak());
            result.append(markup.nbspace());
            result.append(markup.nbspace());
            result.append(markup.text(taskLabel + ":"));
            for (int i = 0; i < 5 - taskLabel.length(); i++) {
                result.append(markup.nbspace());
            }
            result.append(markup.text(added.getAsString()));
        }
        return result.toString();
    }
}
