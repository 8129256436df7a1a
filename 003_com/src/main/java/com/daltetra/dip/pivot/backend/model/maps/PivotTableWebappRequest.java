/*
 * Adds no fields or JSON registration beyond PivotTableRequest.
 */
package com.daltetra.dip.pivot.backend.model.maps;

import com.daltetra.dip.pivot.backend.model.PivotTableRequest;

public class PivotTableWebappRequest extends PivotTableRequest {
	
	
	
	public PivotTableWebappRequest() {
	}

	
}
