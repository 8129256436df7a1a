/*
 * Builds a numerical facet for one column from the rows that the mask keeps. observe runs an
 * analyzer constructed with 10 over those rows, and compute copies the analyzer's min, max and
 * histogram into a FilterFacet, so observe must run first for compute to report any data.
 */
package com.daltetra.dip.shaker.filter;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.pivot.backend.model.FilterFacet;
import com.daltetra.dip.shaker.analysis.NumericalVariableAnalysis;
import com.daltetra.dip.shaker.analysis.NumericalVariableAnalyzer;

import java.util.ArrayList;

public class NumericalFaceter extends Faceter {
	private NumericalVariableAnalyzer analyzer = new NumericalVariableAnalyzer(10);
	
	public NumericalFaceter(String column) {
		this.column = column;
	}

	@Override
	protected void observe(MemTable table, Column cd, boolean[] filters) {
		analyzer.analyse(table, cd.getName(), filters);
		// Set after analyse and before compute, so it takes effect on the result that compute
		// produces.
		analyzer.niceBounds = false;
		analyzer.compute();
	}
	
	@Override
	public FilterFacet compute() {
		FilterFacet ret = new FilterFacet();
		ret.column = column;
		ret.type = FilterRequest.FilterType.NUMERICAL_FACET;
		
		ret.histogramBars = new ArrayList<>();
		
		NumericalVariableAnalysis analysis = analyzer.getOut();
		// With no analysis or no histogram, the facet reports a zero range and an empty bar list.
		if (analysis == null || analysis.histogramLowerBounds == null) {
			ret.minValue = 0.0;
			ret.maxValue = 0.0;
		} else {
			ret.minValue = analysis.min;
			ret.maxValue = analysis.max;
			// Bar i pairs the i-th lower bound, upper bound and count, so the three arrays are
			// read together by index.
			for (int i = 0; i < analysis.histogramLowerBounds.length; i++) {
				FilterFacet.HistogramBar hb = new FilterFacet.HistogramBar();
				hb.minValue = analysis.histogramLowerBounds[i];
				hb.maxValue = analysis.histogramUpperBounds[i];
				hb.count = analysis.histogram[i];
				ret.histogramBars.add(hb);
			}
		}
		return ret;
	}
}
