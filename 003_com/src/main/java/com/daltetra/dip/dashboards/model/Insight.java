/*
 * Models a saved insight as a taggable object holding a type string and a params object, and
 * reports the type as its taggable subtype. InsightListItem captures the type, owner and listed
 * flag for listings, and getParamsAs gives typed access to params.
 */
package com.daltetra.dip.dashboards.model;

import com.daltetra.dip.dashboards.model.ui.EnrichedDashboardPage;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;

@UIModel
public class Insight extends TaggableObjectsService.TaggableObject {

    @JSON.FileTransient
    @Nullable
    public String cid;

    @JSON.FileTransient
    @Nullable
    public String id;

    @JSON.FileTransient
    public String projectKey;

    public String type;

    public InsightParams params;

    @Nullable
    public String owner;

    public boolean listed;

    public String name;

    public String dashboardCreationId;

    /**
     * type, owner and listed are final copies taken from the insight at construction. The access
     * state, the pinned flag and the four id sets start as null, false and empty HashSets, and can
     * be filled in afterwards.
     */
    public static class InsightListItem extends TaggableObjectsService.TaggableListItem {
        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.INSIGHT;
        }

        final public String type;
        final public String owner;
        public String ownerDisplayName;
        final public boolean listed;
        public EnrichedDashboardPage.InsightAccessState accessState;
        public boolean pinned;
        public Set<String> dashboardsIdsPinnedOn = new HashSet<>();
        public Set<String> listedDashboardsIdsPinnedOn = new HashSet<>();
        public Set<String> dashboardsIdsLinkedFrom = new HashSet<>();
        public Set<String> listedDashboardsIdsLinkedFrom = new HashSet<>();

        public InsightListItem(Insight insight) {
            super(insight);
            type = insight.type;
            owner = insight.owner;
            listed = insight.listed;
        }
    }

    public Insight() {
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.INSIGHT;
    }

    @Override
    public String getSubtype() {
        return type;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Uses Class.cast, so it throws ClassCastException when params is not an instance of clazz and
     * returns null when params is null. Callers must pick a clazz that matches the object params
     * actually holds.
     */
    public <T extends InsightParams> T getParamsAs(Class<T> clazz) {
        return clazz.cast(params);
    }
}
