/*
 * Extends the scatter response with the longitude and latitude bounds of the returned map.
 */
package com.daltetra.dip.pivot.backend.model.maps;

import com.daltetra.dip.pivot.backend.model.scatter.PTScatterResponse;

public class PTMapScatterResponse extends PTScatterResponse {

	
	public double minLon;
	public double minLat;
	public double maxLon;
	public double maxLat;
}
