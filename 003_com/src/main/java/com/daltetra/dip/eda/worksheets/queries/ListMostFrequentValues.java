/*
 * Asks the computation runner for the most frequent values of one column and returns them as a
 * list of strings.
 */
package com.daltetra.dip.eda.worksheets.queries;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.DummyComputation;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.engine.ComputationRunner;
import com.daltetra.dip.eda.compute.grouping.AnumGrouping;
import com.google.common.collect.Lists;

import java.util.List;

public class ListMostFrequentValues extends InteractiveQuery  {
	
	public static final String TYPE = "list_most_frequent_values";

	/**
	 * Upper bound on how many values come back; it is handed to the grouping as its limit.
	 */
	public int maxValues;
	public String column;
	

	@Override
	public ListMostFrequentValues.ListMostFrequentValuesResult run(Schema schema, ComputationRunner runner) throws Exception {
		
		// Wraps a DummyComputation in an AnumGrouping over the column, so the useful output is the
		// grouping's values rather than the inner computation.
		ComputationResult result = runner.compute(new GroupedComputation(
				new DummyComputation(),
				new AnumGrouping(column, maxValues, false)));
		// A failed computation becomes an unchecked exception naming the column and the failure
		// message, so no partial result is returned.
		if (result.isFailed()) {
			throw new RuntimeException("Could not fetch values of \"" + column + "\": " + result.asFailed().message);
		}
		ListMostFrequentValuesResult queryResult = new ListMostFrequentValuesResult();
		// Copies the grouping's values into a new ArrayList held by this result.
		queryResult.values = Lists.newArrayList(result.asGrouped().groups.asAnum().values);
		return queryResult;
	}

	
	public static class ListMostFrequentValuesResult extends InteractiveQuery.InteractiveQueryResult  {
		List<String> values;
	}
}
