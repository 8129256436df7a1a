/*
 * Extends the export request with three public fields: a nullable Double scale, a boolean flag and
 * a set of strings.
 */
package com.daltetra.dip.dataflow.export.model;

import com.daltetra.dip.graphicsexport.model.ExportRequest;

import java.util.Set;

public class FlowExportRequest extends ExportRequest {

    public Double tileScale;
    public boolean drawZones;
    public Set<String> collapsedZones;

}
