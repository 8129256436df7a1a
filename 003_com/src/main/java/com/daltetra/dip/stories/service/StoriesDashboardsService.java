/*
 * Spring service for story dashboards. Reads, existence checks and deletes go straight to the DAO.
 * saveDashboard coordinates several services: it gives the dashboard a random UUID id when it has
 * none, looks up the stored version by that id, updates the taggable object entry, adds default
 * custom fields to new dashboards, publishes a workspace event for existing ones and then
 * persists. A nested helper flattens a serialized rich-text JSON tree into plain text.
 */
package com.daltetra.dip.stories.service;

import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.server.notifications.backend.WorkspaceDatastoryChangedEvent;
import com.daltetra.dip.server.notifications.backend.WorkspaceObjectChangedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.stories.dao.StoriesDashboardsDAO;
import com.daltetra.dip.stories.model.StoriesDashboard;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StoriesDashboardsService {

    @Autowired private StoriesDashboardsDAO storiesDashboardsDAO;
    @Autowired private TaggableObjectsService taggableObjectsService;
    @Autowired private CustomFieldsService customFieldsService;
    @Autowired private PubSubService pubSubService;
    @Autowired private WorkspacesService workspacesService;


    public List<String> listDashboardKeys() throws IOException {
        return storiesDashboardsDAO.listKeys();
    }

    public List<StoriesDashboard> listDashboards() throws IOException {
        return storiesDashboardsDAO.list();
    }

    public List<StoriesDashboard> listDashboardsUnsafe() throws IOException {
        return storiesDashboardsDAO.listUnsafe();
    }

    public StoriesDashboard getDashboard(String dashboardKey) throws IOException {
        return storiesDashboardsDAO.getOrNull(dashboardKey);
    }

    public StoriesDashboard getDashboardUnsafe(String dashboardKey) throws IOException {
        return storiesDashboardsDAO.getOrNullUnsafe(dashboardKey);
    }

    public StoriesDashboard getMandatoryDashboard(String dashboardKey) throws IOException {
        return storiesDashboardsDAO.getMandatory(dashboardKey);
    }

    public boolean hasDashboard(String dashboardKey) throws IOException {
        return storiesDashboardsDAO.exists(dashboardKey);
    }

    /**
     * Returns the "author" value as a string only when it is a JSON primitive. A null dashboard,
     * null JSON, a missing author, or an author that is an object or array all give null.
     */
    public static String getAuthorFromDashboard(StoriesDashboard storyDashboard) {
        if (storyDashboard != null && storyDashboard.dashboard != null) {
            JsonElement jsonElement = storyDashboard.dashboard.get("author");
            if (jsonElement != null && jsonElement.isJsonPrimitive()) {
                return jsonElement.getAsString();
            }
            return null;
        }
        return null;
    }

    public StoriesDashboard saveDashboard(StoriesDashboard dashboard) throws IOException {
        Preconditions.checkNotNull(dashboard, "dashboard cannot be null");

        // A null or blank id, including a whitespace-only one, is replaced by a fresh UUID written
        // into the JSON, so the lookup below and the saved record use the same id.
        String dashboardId = dashboard.getId();
        if (StringUtils.isBlank(dashboardId)) {
            dashboard.setId(UUID.randomUUID().toString());
            dashboardId = dashboard.getId();
        }

        // Null here means the dashboard is new, and this one value decides both the custom-field
        // step and whether an event is sent.
        StoriesDashboard existing = storiesDashboardsDAO.getOrNullUnsafe(dashboardId);

        // First create TaggableObject entry
        taggableObjectsService.handleUpdate(dashboard, existing);

        // Create default custom fields
        if (existing == null) {
            customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(dashboard);
        }

        // The event uses the stored version's title, id and author rather than the incoming one's.
        // It is built only when some workspace contains the story, and it is handed to
        // publishAfterTransaction before the DAO save below.
        if (existing != null) {
            String author = getAuthorFromDashboard(existing);
            workspacesService.getWorkspaceContainingStory(existing.getId())
                    .ifPresent(workspace ->
                            pubSubService.publishAfterTransaction(new WorkspaceDatastoryChangedEvent(workspace.workspaceKey, existing.getDisplayName(), existing.getId(),
                                    WorkspaceObjectChangedEvent.ActionCategory.ADDED, author, true)));
        }

        // Then update StoryDashboard entry
        storiesDashboardsDAO.save(dashboard);
        // Returns the same instance that was passed in, which now carries its id.
        return dashboard;
    }

    public void deleteDashboard(String dashboardKey) throws IOException {
        // Null, empty or whitespace-only keys throw IllegalArgumentException before the DAO is
        // reached.
        Preconditions.checkArgument(!StringUtils.isBlank(dashboardKey), "dashboardKey cannot be null or empty");

        storiesDashboardsDAO.delete(dashboardKey);
    }

    public static class LexicalGsonParser {
        private LexicalGsonParser() {
        }

        /**
         * Expects a JSON string primitive whose text is itself a serialized object with a "root"
         * node; any other input, a parse failure or an exception during the walk gives "". For
         * example, root children {"text":"Hi"}, {"type":"linebreak"} and {"text":"there"} yield
         * "Hi\nthere", and the trim strips outer whitespace and newlines.
         */
        public static String getPlainText(JsonElement rootElement) {
            if (rootElement == null || !rootElement.isJsonPrimitive()) {
                return "";
            }
            try {
                JsonObject root = JsonParser.parseString(rootElement.getAsString()).getAsJsonObject().getAsJsonObject("root");
                StringBuilder sb = new StringBuilder();
                extractTextRecursive(root, sb);
                return sb.toString().trim();
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * Walks depth-first in document order, and a node's own text is appended before its
         * children's text. A "type" value that is not a primitive throws, and getPlainText catches
         * that.
         */
        private static void extractTextRecursive(JsonElement element, StringBuilder sb) {
            if (element == null || !element.isJsonObject()) {
                return;
            }
            JsonObject obj = element.getAsJsonObject();
            if (obj.has("text") && obj.get("text").isJsonPrimitive()) {
                sb.append(obj.get("text").getAsString());
            }
            if (obj.has("type") && "linebreak".equals(obj.get("type").getAsString())) {
                sb.append("\n");
            }
            if (obj.has("children") && obj.get("children").isJsonArray()) {
                JsonArray children = obj.getAsJsonArray("children");
                for (JsonElement child : children) {
                    extractTextRecursive(child, sb);
                }
            }
        }
    }
}
