/*
 * Converts a Dashboard into an editable definition split into metadata and layout config, and
 * writes an edited definition back onto a Dashboard. The constructors copy fields out of the
 * dashboard, and update copies them back, with lists and nested objects assigned by reference. A
 * null theme is stored as a built-in sentinel theme carrying NO_THEME_ID, and update turns that
 * sentinel back into null.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.dashboards.model.DashboardPageSectionSettings;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;

import java.util.List;

public class DashboardDefinition {

    /**
     * Sentinel theme id used to represent "no theme". On update it is mapped back to {@code null}.
     */
    public static final String NO_THEME_ID = "__dku_no_theme__";

    public DashboardMetadata metadata;
    public DashboardConfig config;

    public DashboardDefinition(Dashboard dashboard) {
        this.metadata = new DashboardMetadata(dashboard);
        this.config = new DashboardConfig(dashboard);
    }

    /**
     * Metadata is written first, then every config field, and syncPageTitleTiles runs last so it
     * sees the newly assigned pages.
     */
    public void update(Dashboard dashboard) {
        this.metadata.update(dashboard);
        dashboard.pages = this.config.pages;
        // Only a built-in theme with the sentinel id becomes null; a non-built-in theme reusing
        // that id is kept. A null config theme passes through as null.
        dashboard.theme = (this.config.theme != null && this.config.theme.isBuiltIn()
                && this.config.theme.getId().equals(NO_THEME_ID)) ? null : this.config.theme;
        dashboard.pageSectionSettings = this.config.pageSectionSettings;
        dashboard.showGrid = this.config.showGrid;
        dashboard.autoStackUp = this.config.autoStackUp;
        dashboard.columnNumber = this.config.columnNumber;
        dashboard.showNavigationArrows = this.config.showNavigationArrows;
        dashboard.reloadWhenEventReceived = this.config.reloadWhenEventReceived;
        dashboard.tileSpacing = this.config.tileSpacing;
        dashboard.circularNavigation = this.config.circularNavigation;

        dashboard.syncPageTitleTiles();
    }

    /**
     * Adds owner to the base metadata; name comes from ObjectMetadata, whose own fields are
     * handled by super.
     */
    public static class DashboardMetadata extends ObjectMetadata<Dashboard> {
        public String owner;

        public DashboardMetadata(Dashboard dataset) {
            super(dataset);

            this.name = dataset.name;
            this.owner = dataset.owner;
        }

        @Override
        public void update(Dashboard object) {
            super.update(object);

            object.name = this.name;
            object.owner = this.owner;
        }
    }

    public static class DashboardConfig {
        public List<DashboardPage> pages;
        public DSSVisualizationTheme theme;
        public DashboardPageSectionSettings pageSectionSettings;
        public boolean showGrid;
        public boolean autoStackUp;
        public int columnNumber;
        public boolean showNavigationArrows;
        public boolean reloadWhenEventReceived;
        public int tileSpacing;
        public boolean circularNavigation;

        public DashboardConfig(Dashboard dashboard) {
            this.pages = dashboard.pages;
            // A dashboard with no theme gets the sentinel instead of null, so the config's theme
            // is non-null right after construction.
            this.theme = dashboard.theme == null ? noTheme() : dashboard.theme;
            this.pageSectionSettings = dashboard.pageSectionSettings;
            this.showGrid = dashboard.showGrid;
            this.autoStackUp = dashboard.autoStackUp;
            this.columnNumber = dashboard.columnNumber;
            this.showNavigationArrows = dashboard.showNavigationArrows;
            this.reloadWhenEventReceived = dashboard.reloadWhenEventReceived;
            this.tileSpacing = dashboard.tileSpacing;
            this.circularNavigation = dashboard.circularNavigation;
        }

        /**
         * Builds a fresh sentinel instance on each call, marked built-in so update recognises it.
         */
        private static DSSVisualizationTheme noTheme() {
            final var result = new DSSVisualizationTheme();
            result.setId(NO_THEME_ID);
            result.setIsBuiltIn(true);
            return result;
        }
    }
}
