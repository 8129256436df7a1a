/*
 * Carries dashboard-specific export options on top of ExportRequest: which slide, filters per
 * slide and a page section format.
 */
package com.daltetra.dip.dashboards.export.model;

import com.daltetra.dip.dashboards.model.DashboardPageSectionSettings;
import com.daltetra.dip.graphicsexport.model.ExportRequest;

import java.util.List;

public class DashboardExportRequest extends ExportRequest {

    public Integer slideIndex;

    public List<String> filtersBySlide;

    public DashboardPageSectionSettings.PageSectionFormat pageSectionFormat;
}
