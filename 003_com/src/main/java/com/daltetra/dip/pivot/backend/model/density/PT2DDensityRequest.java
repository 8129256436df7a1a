/*
 * Names the x and y columns of a two-dimensional density request; class loading registers its JSON
 * adapter for DENSITY_2D.
 */
package com.daltetra.dip.pivot.backend.model.density;

import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.utils.JSON;

public class PT2DDensityRequest extends PivotTableRequest {

	public String xColumn;
	public String yColumn;

	public PT2DDensityRequest() {
	}

	static {
		JSON.registerAdapter(PT2DDensityRequest.class, getSerializer(RequestType.DENSITY_2D));
	}

}
