package com.daltetra.dip.graphicsexport.wikis;

import com.daltetra.dip.graphicsexport.AbstractExportFormatBuilder;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.graphicsexport.model.ExportRequest;

public class WikiExportFormatBuilder extends AbstractExportFormatBuilder<ExportFormat> {
    public WikiExportFormatBuilder(ExportRequest exportRequest) {
        super(exportRequest);
    }

    /**
     * Ignores every request field; the returned format has all fields null.
     */
    @Override
    protected ExportFormat buildInternal() {
        // for now we allow to configure nothing and only provide PDF
        return new ExportFormat();
    }
}
