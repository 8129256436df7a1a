/*
 * Backs the abstract filter-and-flag getters with a FilterAndFlagParams object, and wraps the
 * chain in a subquery when any target column was created or modified in the current query, before
 * any condition is built on it.
 */
package com.daltetra.dip.shaker.sql;

import com.daltetra.dip.shaker.processors.AppliesToProcessor;
import com.daltetra.dip.shaker.processors.FilterAndFlagProcessor;

import java.util.List;

import org.jspecify.annotations.Nullable;

public abstract class AbstractSqlFilterAndFlagOnSimpleCriteria extends AbstractSqlFilterAndFlag {

    AbstractSqlFilterAndFlagOnSimpleCriteria(SQLQueryWithSchema chain, FilterAndFlagProcessor.FilterAndFlagParams parameter) {
        super(chain, parameter);
    }

    @Override
    protected void init() {
        // Runs from the superclass constructor; getAppliesToColumns works here because it reads
        // only chain and parameter, both already assigned.
        if (chain.isAnyCreatedOrModifiedByCurrentQuery(getAppliesToColumns())) {
            chain = chain.makeSubquery();
        }
    }

    FilterAndFlagProcessor.FilterAndFlagParams getTypedParams() {
        // The cast holds because the constructor accepts only FilterAndFlagParams.
        return (FilterAndFlagProcessor.FilterAndFlagParams) this.parameter;
    }

    @Override
    protected List<String> getAppliesToColumns() {
        return chain.getAppliesToColumns(getTypedParams());
    }

    @Override
    protected FilterAndFlagProcessor.Action getAction() {
        return getTypedParams().action;
    }

    @Override
    protected FilterAndFlagProcessor.@Nullable BooleanMode getBooleanConditionsForMultipleColumns() {
        return getTypedParams().booleanMode;
    }

    @Override
    protected @Nullable String getColumnToAddFlagColumnAfter() {
        // For PATTERN and ALL, null makes applyFlag append the flag last; otherwise it goes after
        // the first listed column, and get(0) throws if that list is empty.
        if (getTypedParams().appliesTo == AppliesToProcessor.AppliesTo.PATTERN || getTypedParams().appliesTo == AppliesToProcessor.AppliesTo.ALL)
            return null;
        return getTypedParams().columns.get(0);
    }

    @Override
    protected String getFlagColumn() {
        return getTypedParams().flagColumn;
    }

}
