/*
 * Defines the abstract base for queries run against a sample, along with the matching abstract
 * base for their results. Each concrete query class is registered under its TYPE string. Its
 * result class is registered under that same string, so a query and its result share one
 * discriminator. Adding a query therefore needs an entry in both mapping lists.
 */
package com.daltetra.dip.eda.worksheets.queries;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.eda.compute.engine.ComputationRunner;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

/**
 * A query on the data
 */
@UIModel
@PolyJSON({
	@Mapping(value=ListMostFrequentValues.class, type=ListMostFrequentValues.TYPE),
	@Mapping(value=CheckTimeStepRegularity.class, type=CheckTimeStepRegularity.TYPE),
	@Mapping(value=DebugCard.class, type=DebugCard.TYPE),
	@Mapping(value=SuggestCards.class, type=SuggestCards.TYPE),
})
public abstract class InteractiveQuery extends ImmutableValueObject  {
	
	// Implementations may throw when the underlying computation fails. schema is the schema of the
	// sample the query runs on.
	public abstract InteractiveQueryResult run(Schema schema, ComputationRunner runner) throws Exception;
	
	
	// Has no fields of its own; each query's result subclass declares what run returns.
	@UIModel
	@PolyJSON({
		@Mapping(value=ListMostFrequentValues.ListMostFrequentValuesResult.class, type=ListMostFrequentValues.TYPE),
		@Mapping(value=CheckTimeStepRegularity.CheckTimeStepRegularityResult.class, type=CheckTimeStepRegularity.TYPE),
		@Mapping(value=DebugCard.DebugCardResult.class, type=DebugCard.TYPE),
		@Mapping(value=SuggestCards.SuggestCardsResult.class, type=SuggestCards.TYPE),
	})
	public static abstract class InteractiveQueryResult {}
}
