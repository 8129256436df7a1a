/*
 * Turns a selected-values or excluded-values filter into one boolean per entry of a column's
 * string dictionary, built once in the constructor. The block method looks up each record's
 * dictionary code in that table to narrow the caller's kept array; the per-row method throws.
 */
package com.daltetra.dip.pivot.backend.dss.facets;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoMetaFile;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.sql.utils.FilterUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StringDictAxisFilter implements AxisFilter {

	private boolean[] keeps;
	private RowFilter filter;
	
	public StringDictAxisFilter(RowFilter filter, LinoMetaFile.ColumnHeader header) {
		this.filter = filter;
		List<String> linoDict = header.stringDict;
		keeps = new boolean[linoDict.size()];
		
		// With neither list set, every dictionary entry is kept.
		if (filter.selectedValues == null && filter.excludedValues == null) {
			Arrays.fill(keeps, true);
			return;
		}
		boolean useSelectedValues = FilterUtils.isASelectedValuesFilter(filter);
		
		// Select mode starts all false and sets listed values true; exclude mode does the reverse.
		// Example: dictionary [a,b,c] with selected [b,z] gives [false,true,false], and z is
		// ignored.
		Arrays.fill(keeps, !useSelectedValues);
		
		Map<String, Integer> linoMap = new HashMap<String, Integer>();
		for (int i = 0; i < linoDict.size(); i++) {
			linoMap.put(linoDict.get(i), i);
		}
		
		if (useSelectedValues) {
			// Case1 : Stuff included in selectedValues column is set to true
			for (String included : filter.selectedValues) {
				Integer idx = linoMap.get(included);
				if (idx != null && idx >= 0) {
					keeps[idx] = true;
				}
			}
		} else {
			// Case2 : Stuff excluded is set to false
			for (String excluded : filter.excludedValues) {
				Integer idx = linoMap.get(excluded);
				if (idx != null && idx >= 0) {
					keeps[idx] = false;
				}
			}
		}
	}
	
	@Override
	public boolean filter(Row row) {
		throw new Error("Bad row");
	}
	
	@Override
	public void filter(LinoReader reader, int blockIdx, boolean[] kept) throws IOException {
		ColumnBlock block = reader.readColumnBlock(filter.column, blockIdx);
		for (int i = 0; i < block.nbRecords(); i++) {
			int idx = block.ints[i];
			// The AND keeps any rejection already made by earlier filters on the same array.
			kept[i] &= keeps[idx];
		}
	}
	
}
