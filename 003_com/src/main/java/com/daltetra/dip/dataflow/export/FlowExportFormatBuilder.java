/*
 * Builds the flow export format from the flow export request held in the inherited exportRequest
 * field, copying the tile scale and zone-drawing options into a new format object.
 */
package com.daltetra.dip.dataflow.export;

import com.daltetra.dip.dataflow.export.model.FlowExportFormat;
import com.daltetra.dip.dataflow.export.model.FlowExportRequest;
import com.daltetra.dip.graphicsexport.AbstractExportFormatBuilder;

public class FlowExportFormatBuilder extends AbstractExportFormatBuilder<FlowExportFormat> {

    public FlowExportFormatBuilder(FlowExportRequest exportRequest) {
        super(exportRequest);
    }

    @Override
    protected FlowExportFormat buildInternal() {
        FlowExportFormat format = new FlowExportFormat();
        FlowExportRequest flowExportRequest = (FlowExportRequest) this.exportRequest;
        // A null tile scale defaults to 1.0 and zero is kept (the message calls it auto); only
        // negatives fail below, so -0.5 throws.
        format.tileScale = flowExportRequest.tileScale != null ? flowExportRequest.tileScale : 1.0;
        if (format.tileScale < 0) {
            throw new IllegalArgumentException("tileScale must be set to a positive number or 0 to set it to auto");
        }
        format.drawZones = flowExportRequest.drawZones;
        format.collapsedZones = flowExportRequest.collapsedZones;

        return format;
    }
    
}
