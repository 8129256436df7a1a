/*
 * Models a dashboard as an ordered list of pages plus dashboard-wide layout and display settings,
 * and reports itself to the tagging service with the DASHBOARD taggable type. A Gson adapter
 * factory wraps the default reflective adapter so that each deserialized Dashboard runs
 * syncPageTitleTiles right away. That sync adds a title tile to a page's grid when the page's
 * showTitle is set and none is present, and removes one when the flag is clear. updateShowTitle
 * changes one page's flag at runtime and runs the same sync for that page only. DashboardListItem
 * is a condensed view with page and tile counts.
 */
package com.daltetra.dip.dashboards.model;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

@JsonAdapter(Dashboard.AdapterFactory.class)
@UIModel
public class Dashboard extends TaggableObjectsService.TaggableObject {
    public static final int DEFAULT_COLUMN_NUMBER = 36;

    public static class AdapterFactory implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null tells Gson that this factory does not handle the type, so every other
            // type keeps its usual adapter.
            if (type.getRawType() != Dashboard.class) {
                return null;
            }
            // getDelegateAdapter skips this factory when it picks the adapter, so the delegate
            // does the plain field mapping without recursing back into this wrapper.
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {
                @Override
                public T read(JsonReader in) throws IOException {
                    // All fields, including autoStackUp and pages, are read before the sync below,
                    // so the sync sees the stored values. A JSON null yields null and skips the
                    // sync.
                    T value = delegate.read(in);
                    if (value != null) {
                        Dashboard dashboard = (Dashboard) value;
                        dashboard.syncPageTitleTiles();
                    }
                    return value;
                }

                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    // Writing needs no adjustment, so it passes straight to the default adapter.
                    delegate.write(out, value);
                }
            };
        }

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
        @UINullable
        public DashboardPageSectionSettings pageSectionSettings;
        public boolean hasMissingReaderAuthorizations;

        /**
         * Counts every tile on every page, nested ones included. getFlattenedTileList expands
         * group tiles, so a page whose grid holds one group with two tiles adds 3 to numTiles,
         * which starts at the int default 0. The dashboard's pages list must be non-null here.
         */
        public DashboardListItem(Dashboard d) {
            super(d);
            this.owner = d.owner;
            this.listed = d.listed;
            this.numPages = d.pages.size();
            this.pageSectionSettings = d.pageSectionSettings;
            Iterator<DashboardPage> pagesIterator = d.pages.iterator();
            while(pagesIterator.hasNext()){
                DashboardPage page = pagesIterator.next();
                this.numTiles+= page.getFlattenedTileList().size();
            }


        }
    }

    public static class DashboardSummary extends TaggableObjectsService.TaggableObjectSummary {
        public String ownerDisplayName;
    }

    /**
     * A new dashboard starts with one empty page rather than none.
     */
    public List<DashboardPage> pages = Lists.newArrayList(new DashboardPage());
    public String owner;
    public boolean listed;
    public String name;
    @UINullable
    public DSSVisualizationTheme theme;
    @UINullable
    public DashboardPageSectionSettings pageSectionSettings = DashboardPageSectionSettings.defaultSettings();
    public boolean showGrid = false;
    public boolean autoStackUp = false;
    public int columnNumber = DEFAULT_COLUMN_NUMBER;
    public boolean showNavigationArrows = false;
    public boolean reloadWhenEventReceived;
    public boolean syncDrillDown = true;
    public int tileSpacing = 8;
    public boolean circularNavigation = false;

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.DASHBOARD;
    }

    @JSON.FileTransient
    public String projectKey;

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @JSON.FileTransient
    public String id;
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

    public Dashboard() {
        super();
    }

    /**
     * Finds the first page whose id equals pageId. pageId must be non-null, a page with a null id
     * never matches, and an unknown id raises IllegalArgumentException naming both the page and
     * the dashboard.
     */
    public void updateShowTitle(String pageId, Boolean showTitle) {
        DashboardPage page = pages.stream()
            .filter(f -> pageId.equals(f.id))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException(
                "Page '" + pageId + "' not found in dashboard '" + getId() + "'"));
        // Unboxing into the page's primitive flag means a null showTitle throws
        // NullPointerException.
        page.showTitle = showTitle;
        // autoStackUp only matters on removal, where it decides whether the remaining tiles are
        // compacted upward. An add ignores it.
        page.syncTitleTile(autoStackUp);
    }

    /**
     * Runs after every Gson read. A null pages list is skipped, and every page uses the
     * dashboard-wide autoStackUp.
     */
    public void syncPageTitleTiles() {
        if (this.pages != null) {
            this.pages.forEach(page -> page.syncTitleTile(this.autoStackUp));
        }
    }
}
