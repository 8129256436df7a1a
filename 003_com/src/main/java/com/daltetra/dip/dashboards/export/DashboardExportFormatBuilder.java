/*
 * Supplies the export format for a dashboard export: the request is handed to the base builder,
 * and buildInternal returns a new ExportFormat with its default values.
 */
package com.daltetra.dip.dashboards.export;

import com.daltetra.dip.graphicsexport.AbstractExportFormatBuilder;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.graphicsexport.model.ExportRequest;

public class DashboardExportFormatBuilder extends AbstractExportFormatBuilder<ExportFormat> {
    public DashboardExportFormatBuilder(ExportRequest exportRequest) {
        super(exportRequest);
    }

    @Override
    protected ExportFormat buildInternal() {
        return new ExportFormat();
    }
}
