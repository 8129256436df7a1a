/*
 * Asks for non-aggregated scatter points on x and y axis definitions; class loading registers its
 * JSON adapter for SCATTER_NON_AGGREGATED.
 */
package com.daltetra.dip.pivot.backend.model.scatter;

import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.utils.JSON;

public class PTScatterRequest extends AbstractPTScatterRequest {
	
	public AxisDef xAxis;
	public AxisDef yAxis;
	
	static {
		JSON.registerAdapter(PTScatterRequest.class, getSerializer(RequestType.SCATTER_NON_AGGREGATED));
	}
}
