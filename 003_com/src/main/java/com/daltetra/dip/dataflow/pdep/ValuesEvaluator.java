/*
 * Resolves a dependency to a fixed, configured list of value patterns, ignoring the target. Each
 * entry is optionally expanded through the project's variables and then matched against the source
 * dimension. All matches are concatenated in configuration order, and repeats are kept.
 */
package com.daltetra.dip.dataflow.pdep;

import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ValuesEvaluator extends DimensionDependencyEvaluator {
	private List<String> values;
	private boolean expandVariables;
	private VariablesContext variablesContext;

	public ValuesEvaluator(List<String> values, boolean expandVariables, VariablesContext variablesContext) {
		this.values = values;
		this.expandVariables = expandVariables;
		this.variablesContext = variablesContext;
	}

	@Override
	public List<DimensionValue> getDependent(DimensionValue target, final Dimension srcDim) {
		return FluentIterable.from(values).transformAndConcat(new Function<String, List<DimensionValue>>() {
			@Override
			public List<DimensionValue> apply(String arg0) {
				// defaultIfEmpty turns a null entry into an empty string before expansion.
				if (expandVariables)
					arg0 = variablesContext.expand(StringUtils.defaultIfEmpty(arg0, ""));
				return srcDim.getValuesFromPattern(arg0);
			}
		}).toList();
	}
}
