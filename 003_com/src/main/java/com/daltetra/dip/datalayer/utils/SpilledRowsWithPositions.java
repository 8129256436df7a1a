/*
 * Pairs a SpilledRows with a Long-to-Long position map, both kept as given in public final fields.
 */
package com.daltetra.dip.datalayer.utils;

import com.daltetra.dip.datalayer.sort.SpilledRows;

import java.util.Map;

public class SpilledRowsWithPositions {
    public final SpilledRows spilledRows;
    public final Map<Long, Long> rowsPositions;
    
    public SpilledRowsWithPositions(SpilledRows spilledRows, Map<Long, Long> rowsPositions) {
		this.spilledRows = spilledRows;
		this.rowsPositions = rowsPositions;
	}
}
