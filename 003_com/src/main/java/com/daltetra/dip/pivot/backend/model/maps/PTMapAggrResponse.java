/*
 * Returns aggregated map output as a GeoJSON string plus its longitude and latitude bounds.
 */
package com.daltetra.dip.pivot.backend.model.maps;

import com.daltetra.dip.pivot.backend.model.PivotTableResponse;

public class PTMapAggrResponse extends PivotTableResponse {
	public String geoJson;
	public double minLon;
	public double minLat;
	public double maxLon;
	public double maxLat;
}
