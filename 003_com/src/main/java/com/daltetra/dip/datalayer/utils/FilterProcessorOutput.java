/*
 * Forwards only the rows for which a filter condition holds. The constructor turns the filter
 * description into a GREL expression checked against the schema and binds it to the column factory
 * once. Each row is then tested with isTrueish, and matching rows go downstream unchanged.
 */
package com.daltetra.dip.datalayer.utils;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.filter.GrelExpression;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.FilteringProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.expressions.Expression;

public class FilterProcessorOutput extends FilteringProcessorOutput  {

	public FilterProcessorOutput(ProcessorOutput downstream, ColumnFactory cf, FilterDesc filter, Schema schema) throws Exception {
		super(downstream);
		expression = GrelExpression.build(FilterDescUtils.getGrelFilterExpression(filter), schema);
		expression.setColumnFactory(cf);
	}

	@Override
	public void emitRow(Row row) throws Exception {
		if (expression.isTrueish(row))
			downstream.emitRow(row);
	}
	
	private final Expression expression;
}
