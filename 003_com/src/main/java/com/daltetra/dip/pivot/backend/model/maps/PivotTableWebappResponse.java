/*
 * Extends the pivot response with a project key and dataset name.
 */
package com.daltetra.dip.pivot.backend.model.maps;

import com.daltetra.dip.pivot.backend.model.PivotTableResponse;

public class PivotTableWebappResponse extends PivotTableResponse {
	public String projectKey;
	public String datasetName;
}
