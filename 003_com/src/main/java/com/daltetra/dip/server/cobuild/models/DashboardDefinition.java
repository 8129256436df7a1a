/*
 * Two-way mapping between a Dashboard and an editable definition, split into metadata
 * (ObjectMetadata fields plus name and owner) and layout config. Construction copies values out of
 * the dashboard, and update writes them back onto the dashboard passed in. A missing theme becomes
 * a built-in placeholder with id NO_THEME_ID, so the config theme is never null after
 * construction. update turns that placeholder back into null.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.dashboards.model.DashboardPageSectionSettings;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;

import java.util.List;

public class DashboardDefinition {

    public static final String NO_THEME_ID = "__dku_no_theme__";

    public DashboardMetadata metadata;

    public DashboardConfig config;

    public DashboardDefinition(Dashboard dashboard) {
        this.metadata = new DashboardMetadata(dashboard);
        this.config = new DashboardConfig(dashboard);
    }

    /**
     * Metadata is written first, then each config field. Pages and pageSectionSettings are
     * assigned by reference, so dashboard and config end up sharing the same objects.
     */
    public void update(Dashboard dashboard) {
        this.metadata.update(dashboard);

        dashboard.pages = this.config.pages;
        // Null is restored only when the theme is built-in and its id equals NO_THEME_ID. A theme
        // that is not built-in but uses that id is kept as is.
        dashboard.theme = this.config.theme != null && this.config.theme.isBuiltIn() && this.config.theme.getId().equals(NO_THEME_ID)
                ? null
                : this.config.theme;
        dashboard.pageSectionSettings = this.config.pageSectionSettings;
        dashboard.showGrid = this.config.showGrid;
        dashboard.autoStackUp = this.config.autoStackUp;
        dashboard.columnNumber = this.config.columnNumber;
        dashboard.showNavigationArrows = this.config.showNavigationArrows;
        dashboard.reloadWhenEventReceived = this.config.reloadWhenEventReceived;
        dashboard.tileSpacing = this.config.tileSpacing;
        dashboard.circularNavigation = this.config.circularNavigation;
    }

    public static class DashboardMetadata extends ObjectMetadata<Dashboard> {
        public String owner;

        public DashboardMetadata(Dashboard dashboard) {
            super(dashboard);

            this.name = dashboard.name;
            this.owner = dashboard.owner;
        }

        @Override
        public void update(Dashboard dashboard) {
            // Superclass fields are written before name and owner.
            super.update(dashboard);

            dashboard.name = this.name;
            dashboard.owner = this.owner;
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

        /**
         * Field-for-field copy of the dashboard's layout settings; only the theme is substituted,
         * and only when null.
         */
        public DashboardConfig(Dashboard dashboard) {
            this.pages = dashboard.pages;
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

        // Built-in placeholder standing for "no theme"; update() maps it back to a null theme.
        private static DSSVisualizationTheme noTheme() {
            var theme = new DSSVisualizationTheme();
            theme.setId(NO_THEME_ID);
            theme.setIsBuiltIn(true);
            return theme;
        }
    }

}
