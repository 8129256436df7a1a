/*
 * Holds one MemTable and, on each call, builds a new NumericalVariableAnalyzer to analyse one
 * named column and return its output.
 */
package com.daltetra.dip.analysis.stats;

import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.shaker.analysis.NumericalVariableAnalysis;
import com.daltetra.dip.shaker.analysis.NumericalVariableAnalyzer;

import java.util.List;

public class TableMultiAnalyzer {	
	private MemTable table;
	
	public TableMultiAnalyzer(MemTable table) {
		this.table = table;
	}
	
	public NumericalVariableAnalysis analyze(String column) {
        // A fresh analyzer per call keeps results from separate calls independent.
        NumericalVariableAnalyzer nva = new NumericalVariableAnalyzer(10);
		nva.analyse(table, column, null);
		// getOut is read only after analyse has run.
		NumericalVariableAnalysis struct = nva.getOut();
		return struct;
	}
	
	public List<NumericalVariableAnalysis> analyze(List<String> columns) {
		return null;
	}
}
