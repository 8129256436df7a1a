/*
 * Describes a request to export one or more dashboards, plus an optional scenario context. Each
 * dashboard is a Target that names the dashboard, an optional slide index, per-slide filters and a
 * format. Every constructor funnels into the last one, which hands the project key and a single
 * overall export format to BaseExport. When no overall format is passed, it is taken from the
 * first target, or from a 1920x1080 custom-size default.
 */
package com.daltetra.dip.dashboards.export.model;

import com.daltetra.dip.dashboards.export.DashboardsExportService;
import com.daltetra.dip.graphicsexport.model.BaseExport;
import com.daltetra.dip.graphicsexport.model.ExportFormat;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.Range;

@SuppressWarnings("unused")
public class DashboardExport extends BaseExport {

    /**
     * Inclusive width bounds, since Range.between includes both ends: widths 960 through 7200 are
     * contained.
     */
    public final static Range<Integer> SCREEN_RANGE_W = Range.between(960, 7200);

    /**
     * Inclusive height bounds, 540 through 10000.
     */
    public final static Range<Integer> SCREEN_RANGE_H = Range.between(540, 10000);

    public static class Target {

        /**
         * Declared null so that passing it as slideIndex reads as "all slides" at call sites.
         */
        public final static Integer ALL_SLIDES = null;

        public Target() {}

        public Target(String dashboardId, ExportFormat exportFormat) {
            this(dashboardId, ALL_SLIDES, exportFormat);
        }

        public Target(String dashboardId, Integer slideIndex, ExportFormat exportFormat) {
            // Filters are left null here, so no per-slide filters are set.
            this(dashboardId, /*filters*/null, slideIndex, exportFormat);
        }

        public Target(String dashboardId, List<String> filtersBySlide, ExportFormat exportFormat) {
            this(dashboardId, filtersBySlide, ALL_SLIDES, exportFormat);
        }

        public Target(String dashboardId, List<String> filtersBySlide, Integer slideIndex, ExportFormat exportFormat) {
            this.dashboardId = dashboardId;
            this.filtersBySlide = filtersBySlide;
            this.slideIndex = slideIndex;
            this.exportFormat = exportFormat;
        }

        public String dashboardId;
        /** Filters to apply, by slide. */
        public List<String> filtersBySlide;
        /** Slide 0-based index; null (ALL_SLIDES) for all slides. */
        public Integer slideIndex;
        /** Content format */
        public ExportFormat exportFormat;
    }

    /**
     * Held as given; the single-target constructors wrap the target in Collections.singletonList,
     * which cannot be modified afterwards.
     */
    public final List<Target> dashboards;

    /**
     * May be null; every constructor without a context argument passes null.
     */
    public final DashboardsExportService.ScenarioContext context;

    // sugar mono dashboard
    public DashboardExport(String projectKey, Target dashboard) {
        this(projectKey, dashboard, /*context*/null);
    }

    public DashboardExport(String projectKey, Target dashboard, DashboardsExportService.ScenarioContext context) {
        this(projectKey, Collections.singletonList(dashboard), context);
    }

    // sugar mono dashboard
    public DashboardExport(String projectKey, ExportFormat exportFormat, Target dashboard) {
        // The explicit format goes to BaseExport; the target keeps its own exportFormat field
        // unchanged.
        this(projectKey, exportFormat, Collections.singletonList(dashboard), /*context*/null);
    }

    public DashboardExport(String projectKey, ExportFormat exportFormat, List<Target> dashboards) {
        this(projectKey, exportFormat, dashboards, /*context*/null);
    }

    public DashboardExport(String projectKey, List<Target> dashboards) {
        this(projectKey, dashboards, /*context*/null);
    }

    /**
     * Only the first target is consulted. For example, targets [A with a null format, B with its
     * own format] give the 1920x1080 default, and an empty or null list gives the default too. A
     * fresh default object is built on each call, while a non-null first format is returned as the
     * same instance.
     */
    public static ExportFormat getBaseExportFormat(List<Target> dashboards) {
        ExportFormat defaultEF = new ExportFormat();
        defaultEF.paperSize = ExportFormat.PaperSize.CUSTOM;
        defaultEF.height = 1080;
        defaultEF.width = 1920;
        if (dashboards == null || dashboards.isEmpty()) return defaultEF;
        ExportFormat exportFormat = dashboards.get(0).exportFormat;
        return exportFormat != null ? exportFormat : defaultEF;
    }

    public DashboardExport(String projectKey, List<Target> dashboards, DashboardsExportService.ScenarioContext context) {
        this(projectKey, getBaseExportFormat(dashboards), dashboards, context);
    }

    public DashboardExport(String projectKey, ExportFormat exportFormat, List<Target> dashboards, DashboardsExportService.ScenarioContext context) {
        super(projectKey, exportFormat);
        this.dashboards = dashboards;
        this.context = context;
    }

}
