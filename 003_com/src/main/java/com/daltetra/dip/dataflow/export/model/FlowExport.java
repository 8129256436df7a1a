/*
 * Flow-graph export request that passes a project key, a flow format and an optional dataset and
 * column name to the base export.
 */
package com.daltetra.dip.dataflow.export.model;

import com.daltetra.dip.graphicsexport.model.BaseExport;

import org.apache.commons.lang3.Range;

public class FlowExport extends BaseExport {
	
	/**
	 * Inclusive bounds of 500 to 10000 for the screen width and height.
	 */
	public static final Range<Integer> SCREEN_RANGE_W = Range.of(500,10000);
	public static final Range<Integer> SCREEN_RANGE_H = Range.of(500,10000);
	
	public FlowExport(String projectKey, FlowExportFormat format) {
		super(projectKey, format);
	}

    public FlowExport(String projectKey, FlowExportFormat format, String datasetName, String columnName) {
		super(projectKey, format, datasetName, columnName);
	}

}
