/*
 * Filters or flags rows according to a user formula. It supplies the hooks that the inherited
 * AbstractSqlFilterAndFlag logic calls: the action, the single target column, where the flag
 * column goes and the SQL condition. The condition is either a forced SQL string used verbatim or
 * the formula translated to SQL against the chain's current schema.
 */
package com.daltetra.dip.shaker.sql;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.expressions.GrelToQueryMapping;
import com.daltetra.dip.expressions.GrelToQueryTranslator;
import com.daltetra.dip.expressions.GrelTranslator;
import com.daltetra.dip.shaker.processors.FilterAndFlagProcessor;
import com.daltetra.dip.shaker.processors.expr.FilterAndFlagOnCustomFormulaResult;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class SqlFilterAndFlagOnCustomFormulaResult extends AbstractSqlFilterAndFlag {
	public SqlFilterAndFlagOnCustomFormulaResult(SQLQueryWithSchema chain, FilterAndFlagOnCustomFormulaResult.Parameter params) {
		super(chain, params);
	}

	@Override
	protected void init() {
		// Reassigns chain to a subquery over itself, so every later hook reads the wrapped query's
		// columns.
		chain = chain.makeSubquery();
	}

	@Override
	protected FilterAndFlagProcessor.Action getAction() {
		return getTypedParameter().action;
	}

	@Override
	protected List<String> getAppliesToColumns() {
		String columnKey;
		// Only the CLEAR_CELL and DONTCLEAR_CELL actions target a real column. Other actions get a
		// placeholder name, so the list always has exactly one entry, and exprFor ignores its
		// argument either way.
		if (ImmutableList.of(FilterAndFlagProcessor.Action.CLEAR_CELL, FilterAndFlagProcessor.Action.DONTCLEAR_CELL).contains(getTypedParameter().action)) {
			columnKey = getTypedParameter().clearColumn;
		} else {
			columnKey = "notUsedColumnName";
		}
		return ImmutableList.of(columnKey);
	}

	@Override
	protected FilterAndFlagProcessor.@Nullable BooleanMode getBooleanConditionsForMultipleColumns() {
		// Returns null because only one column is ever returned, so there are no conditions to
		// combine.
		return null;
	}

	@Override
	protected @Nullable String getColumnToAddFlagColumnAfter() {
		// Places the flag column after the last of the formula's variables that getCurrentColumns
		// finds in the chain. The result is null when none of them match, for example with a
		// formula that references no columns.
		Expression exprForPosition = new Expression(getTypedParameter().expression);
		List<String> inputColumns = exprForPosition.getVariables();
		logger.info("input columns " + JSON.log(inputColumns));
		SchemaColumn lastKnown = Iterables.getLast(chain.getCurrentColumns(inputColumns), null);
		return lastKnown == null?null:lastKnown.getName();
	}

	@Override
	protected String getFlagColumn() {
		return getTypedParameter().flagColumn;
	}

	@Override
	protected ExpressionBuilder exprFor(String column) {
		ExpressionBuilder expr;
		// isNotBlank rejects null, empty and whitespace-only text, and any other forced text is
		// wrapped as raw SQL without being checked.
		if (StringUtils.isNotBlank(getTypedParameter().forcedSQLTranslation)) {
			expr = ebf.expr(getTypedParameter().forcedSQLTranslation);
		} else {
			Expression grel = new Expression(getTypedParameter().expression, chain);
			GrelToQueryTranslator translator = new GrelToQueryTranslator(new GrelToQueryMapping(chain.getDialect()), chain.getCurrentSchema());
			GrelTranslator.TranslationResult<ExpressionBuilder> tr = translator.translateToQuery(grel, true);
			logger.info("Translation result " + JSON.log(tr));
			// This check runs only when the JVM has assertions enabled. Otherwise a partial
			// translation result is returned unchecked.
			assert(tr.isFullyTranslated);
			expr = tr.result;
		}
		return expr;
	}

	private FilterAndFlagOnCustomFormulaResult.Parameter getTypedParameter() {
		return (FilterAndFlagOnCustomFormulaResult.Parameter) parameter;
	}
}
