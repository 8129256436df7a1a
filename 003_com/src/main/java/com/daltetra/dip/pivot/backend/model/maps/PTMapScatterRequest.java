/*
 * Asks for non-aggregated map scatter points from a geographic column within a longitude/latitude
 * box; class loading registers its JSON adapter for MAP_SCATTER_NON_AGGREGATED.
 */
package com.daltetra.dip.pivot.backend.model.maps;

import com.daltetra.dip.pivot.backend.model.scatter.AbstractPTScatterRequest;
import com.daltetra.dip.utils.JSON;

public class PTMapScatterRequest extends AbstractPTScatterRequest {
	public String geoColumn;
	
	public double minLon = -180.0;
	public double maxLon = 180.0;
	
	public double minLat = -90.0;
	public double maxLat = 90.0;
	
	static {
		JSON.registerAdapter(PTMapScatterRequest.class, getSerializer(RequestType.MAP_SCATTER_NON_AGGREGATED));
	}
}
