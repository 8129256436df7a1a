/*
 * Counts how often each distinct cell value occurs in a column among rows whose filter flag is
 * set, and exposes the counts as a FilterFacet. observe fills the shared ret field with values
 * that are sorted and optionally truncated. compute stamps the column and facet type onto that
 * same object and returns it.
 */
package com.daltetra.dip.shaker.filter;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.pivot.backend.model.FilterFacet;
import com.daltetra.dip.shaker.facet.CountMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.mutable.MutableInt;

public class AlphanumFaceter extends Faceter {
	public enum Sort implements Comparator<FilterFacet.Val> {
		ALPHANUM {
			@Override
			public int compare(FilterFacet.Val o1, FilterFacet.Val o2) {
				// Compares case-insensitively first, then breaks ties case-sensitively so the
				// order is total: "apple", then "Banana", then "banana", then "cherry".
				String lowerO1 = o1.label.toLowerCase();
				String lowerO2 = o2.label.toLowerCase();
				int cmp = lowerO1.compareTo(lowerO2);
				if (cmp == 0) {
					return o1.label.compareTo(o2.label);
				}
				return cmp;
			}
		},
		COUNT {
			@Override
			public int compare(FilterFacet.Val o1, FilterFacet.Val o2) {
				if (o1.count == o2.count) {
					return ALPHANUM.compare(o1, o2);
				} else {
					// Negated so higher counts come first; equal counts fall back to ALPHANUM.
					return -Long.compare(o1.count, o2.count);
				}
			}
		}
	}
	
	private Sort sort;
	private int maxResults;
	
	public AlphanumFaceter(String column, Sort sort, int maxResults) {
		this.column = column;
		this.sort = sort;
		this.maxResults = maxResults;
	}
	static class FacetValue {
		String key;
		int value;
	}
	
	protected void observe(MemTable table, Column cd, boolean[] filters) {
		CountMap<String> counts = new CountMap<>();
		
		for (int i = 0;i < table.rows.size();i++) {
			if (filters[i]) {
				MemRow row = table.rows.get(i);
				String v = row.get(cd);
				if (v == null || v.isEmpty()) {
					// Null and empty cells are grouped under one marker key.
					v = "___dku_no_value___";
				}
				counts.inc(v);
			}
		}
		
		List<FilterFacet.Val> values = new ArrayList<FilterFacet.Val>();
		for (Map.Entry<String, MutableInt> e : counts) {
			values.add(new FilterFacet.Val(e.getKey(), e.getKey(), e.getValue().intValue()));
		}
		
		Collections.sort(values, sort);
		
		// A maxResults of zero or less keeps every value.
		if (maxResults > 0) {
			while(values.size() > maxResults) {
				values.remove(values.size()-1);
			}
		}
		ret.values = values;
		// count is the number of distinct values before truncation.
		ret.count = counts.size();
	}
	
	FilterFacet ret = new FilterFacet();
	
	public FilterFacet compute() {
		ret.column = column;
		ret.type = FilterRequest.FilterType.ALPHANUM_FACET;
		return ret;
	}
}
