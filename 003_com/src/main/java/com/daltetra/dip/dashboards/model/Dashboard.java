/*
 * Models a dashboard as a taggable object: an ordered list of pages plus display settings, with
 * ownership and listing flags. DashboardListItem condenses it into counts for listings, and the
 * TaggableObject overrides expose its type, project key, id and name.
 */
package com.daltetra.dip.dashboards.model;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.collect.Lists;

import java.util.List;

@UIModel
public class Dashboard extends TaggableObjectsService.TaggableObject {
    /**
     * Serves as the starting value of columnNumber on every new dashboard.
     */
    final public static int DEFAULT_COLUMN_NUMBER = 36;

    @JSON.FileTransient
    public String projectKey;

    @JSON.FileTransient
    public String id;

    public static class DashboardSummary extends TaggableObjectsService.TaggableObjectSummary {
        public String ownerDisplayName;
    }

    public static class DashboardListItem extends TaggableObjectsService.TaggableListItem {
        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.DASHBOARD;
        }

        public String owner;
        public String ownerDisplayName;
        public boolean listed;
        public int numPages;
        public int numTiles;
        @UINullable public DashboardPageSectionSettings pageSectionSettings;
        public boolean hasMissingReaderAuthorizations;

        /**
         * numTiles sums each page's flattened tile list, so tiles nested in groups are counted
         * along with the group itself. For example, a page holding a group of two tiles plus one
         * loose tile adds 4. ownerDisplayName and hasMissingReaderAuthorizations are not set here,
         * so they stay null and false.
         */
        public DashboardListItem(Dashboard dashboard) {
            super(dashboard);
            owner = dashboard.owner;
            listed = dashboard.listed;
            numPages = dashboard.pages.size();
            pageSectionSettings = dashboard.pageSectionSettings;
            for (DashboardPage page: dashboard.pages) {
                numTiles += page.getFlattenedTileList().size();
            }

        }
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.DASHBOARD;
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
     * A new dashboard starts with one empty page, so pages.size() is 1 until the list is changed.
     */
    public List<DashboardPage> pages = Lists.newArrayList(new DashboardPage());
    public String owner;
    public boolean listed;
    public String name;
    @UINullable public DSSVisualizationTheme theme;
    /**
     * Defaults to the landscape A4, fit-to-width settings from
     * DashboardPageSectionSettings.defaultSettings().
     */
    @UINullable public DashboardPageSectionSettings pageSectionSettings = DashboardPageSectionSettings.defaultSettings();
    public boolean showGrid = false;
    public boolean autoStackUp = false;
    public int columnNumber = DEFAULT_COLUMN_NUMBER;
    public boolean showNavigationArrows = false;
    public boolean reloadWhenEventReceived;
    public boolean syncDrillDown = true;
    public int tileSpacing = 8;
    public boolean circularNavigation = false;
}
