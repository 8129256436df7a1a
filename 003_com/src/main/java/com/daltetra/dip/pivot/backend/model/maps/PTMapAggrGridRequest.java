/*
 * Describes an aggregated grid map request on a geographic column within a longitude/latitude box,
 * with radii in degrees per axis.
 */
package com.daltetra.dip.pivot.backend.model.maps;

import com.daltetra.dip.pivot.backend.model.PivotTableAggregatedRequest;
import com.daltetra.dip.utils.JSON;

public class PTMapAggrGridRequest extends PivotTableAggregatedRequest {

	public String geoColumn;
	
	/**
	 * The box defaults to the full globe when unset.
	 */
	public double minLon = -180.0;
	public double maxLon = 180.0;
	
	public double minLat = -90.0;
	public double maxLat = 90.0;
	
	/**
	 * Both radii stay 0.0 unless the client sets them.
	 */
	public double lonRadiusDeg;
	public double latRadiusDeg;
	
	public PTMapAggrGridRequest() {
	}
	
	static {
		JSON.registerAdapter(PTMapAggrGridRequest.class, getSerializer(RequestType.AGGREGATED_GEO_GRID));
	}
}
