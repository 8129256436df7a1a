/*
 * Wraps a story dashboard's JSON so that it can be handled as a taggable object. The id and
 * display name are read from the JSON's "id" and "title" properties, while the project key is a
 * fixed constant that setProjectKey cannot change.
 */
package com.daltetra.dip.stories.model;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.google.gson.JsonObject;

public class StoriesDashboard extends TaggableObjectsService.TaggableObject {
    public static final String STORIES_DASHBOARD_FAKE_PROJECT_KEY = "$$$STORIES_DASHBOARD$$$";

    public JsonObject dashboard;

    /**
     * Starts from an empty JSON object, so getId returns null until setId is called.
     */
    public StoriesDashboard() {
        dashboard = new JsonObject();
    }

    public StoriesDashboard(JsonObject dashboard) {
        this.dashboard = dashboard;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.WORKSPACE_STORY;
    }

    @Override
    public String getProjectKey() {
        return STORIES_DASHBOARD_FAKE_PROJECT_KEY;
    }

    @Override
    public String getId() {
        // The taggable object id is the "id" property of the dashboard JSON
        if (dashboard.has("id") && !dashboard.get("id").isJsonNull()) {
            return dashboard.get("id").getAsString();
        }
        return null;
    }

    @Override
    public void setProjectKey(String projectKey) {
        // doing nothing here, story dashboards aren't assigned to project
    }

    @Override
    public void setId(String id) {
        // Writes "id" into the wrapped JSON and replaces any earlier value, so getId returns it
        // afterwards.
        dashboard.addProperty("id", id);
    }

    @Override
    public String getDisplayName() {
        return dashboard.get("title").getAsString();
    }
}
