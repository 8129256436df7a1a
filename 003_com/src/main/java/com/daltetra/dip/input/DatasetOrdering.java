package com.daltetra.dip.input;

import java.util.ArrayList;
import java.util.List;

/**
 * Sort settings; each rule names a column and direction, and rules default to ascending.
 */
public class DatasetOrdering {
	public static class DatasetOrderingRule {
		public String columnName;
		public boolean asc = true;
	}
	
	public boolean enabled;
	public List<DatasetOrderingRule> rules = new ArrayList<DatasetOrdering.DatasetOrderingRule>();
	
	/**
	 * Appends after existing rules and returns this, so calls chain.
	 */
	public DatasetOrdering withRule(String column, boolean asc) {
		DatasetOrderingRule dor = new DatasetOrderingRule();
		dor.columnName = column;
		dor.asc = asc;
		rules.add(dor);
		
		return this;
	}

	/**
	 * True if the ordering orders (enabled, with rules), or is the plain disabled ordering with
	 * no rule, so that equivalent orderings serialize the same way.
	 */
	public boolean isNormalized() {
		boolean hasRules = rules != null && !rules.isEmpty();
		return enabled ? hasRules : rules != null && !hasRules;
	}

	/**
	 * Any ordering that would not order, whether disabled or enabled with no rule, collapses to the
	 * disabled ordering with no rule.
	 */
	public void normalize() {
		if (!isNormalized()) {
			enabled = false;
			rules = new ArrayList<DatasetOrdering.DatasetOrderingRule>();
		}
	}
}
