/*
 * Enriched flow export that adds the flow's URL to the base export data.
 */
package com.daltetra.dip.dataflow.export.execution;

import com.daltetra.dip.dataflow.export.model.FlowExport;
import com.daltetra.dip.dataflow.export.model.FlowExportFormat;
import com.daltetra.dip.graphicsexport.model.EnrichedExport;

public class FlowEnrichedExport extends EnrichedExport {

    public final String flowUrl;
    
    public FlowEnrichedExport(FlowExport export, FlowExportFormat format, boolean browserSandBoxing, String flowUrl) {
        // The ID and project key come from the flow export; the format and sandboxing flag pass
        // through unchanged.
        super(export.exportId, export.projectKey, format, browserSandBoxing);
        this.flowUrl = flowUrl;
    }
    
}
