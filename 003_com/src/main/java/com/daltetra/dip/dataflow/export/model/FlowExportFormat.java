/*
 * Adds flow-drawing options (tile scale, zone drawing, collapsed zones and a search query) to an
 * export format, with value equality over these options plus the base fields.
 */
package com.daltetra.dip.dataflow.export.model;

import com.daltetra.dip.graphicsexport.model.ExportFormat;

import java.util.Objects;
import java.util.Set;

public class FlowExportFormat extends ExportFormat {
	public double tileScale;
	public boolean drawZones;
	public Set<String> collapsedZones;
	public String searchQuery;
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;
		FlowExportFormat that = (FlowExportFormat) o;
		// Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, which agrees with the
		// boxed Double hashing in hashCode.
		return Double.compare(that.tileScale, tileScale) == 0 && drawZones == that.drawZones
				&& Objects.equals(collapsedZones, that.collapsedZones) && Objects.equals(searchQuery, that.searchQuery);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), tileScale, drawZones, collapsedZones, searchQuery);
	}
}
