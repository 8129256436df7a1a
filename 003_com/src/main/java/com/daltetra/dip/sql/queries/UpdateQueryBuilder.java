/*
 * Builds an UPDATE statement for one table. It produces the "UPDATE <table> SET ..." part, and
 * inherits its where-clause handling from the parent class. Either columns or column has to be
 * called before validation passes, and each call replaces the previous selection.
 */
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class UpdateQueryBuilder extends AbstractQueryBuilderWithWheres {

    /**
     * Assignments are rendered in this order.
     */
    private List<String> columnsToUpdate;
    /**
     * Columns listed here get a quoted literal value, and every other column gets a "?" parameter.
     */
    private Map<String, String> columnsToUpdateValues;

    private UpdateQueryBuilder(SQLUtils.SQLTable table) {
        super(table);
    }

    public static UpdateQueryBuilder update(SQLUtils.SQLTable table) {
        return new UpdateQueryBuilder(table);
    }

    /**
     * Every named column is bound to a parameter; for example, columns("a", "b") gives a = (?), b
     * = (?), with identifiers quoted by the dialect.
     */
    public UpdateQueryBuilder columns(String... columnsToUpdate) {
        this.columnsToUpdate = Arrays.asList(columnsToUpdate);
        this.columnsToUpdateValues = ImmutableMap.of();
        return this;
    }

    /**
     * Sets exactly one column to a fixed value, which is rendered as a quoted string literal and
     * not as a parameter.
     */
    public UpdateQueryBuilder column(String columnToUpdate, String columnValue) {
        this.columnsToUpdate = ImmutableList.of(columnToUpdate);
        this.columnsToUpdateValues = ImmutableMap.of(columnToUpdate, columnValue);
        return this;
    }

    @Override
    protected void validateQuery() {
        super.validateQuery();
        Preconditions.checkState(columnsToUpdate != null, "No columns to update specified.");
    }

    @Override
    protected String queryStart(SQLDialect dialect) {
        return "UPDATE " + dialect.getQuotedTableFullName(table) + " SET " + buildColumnsToUpdate(dialect);
    }

    private String buildColumnsToUpdate(final SQLDialect dialect) {
        return FluentIterable.from(columnsToUpdate).transform(new Function<String, String>() {
            @Override
            public String apply(String column) {
                // containsKey is used rather than a null check, because ImmutableMap rejects null
                // keys and values.
                String updatedValue = columnsToUpdateValues.containsKey(column)? dialect.quoteString(columnsToUpdateValues.get(column)) : "?";
                return dialect.quoteIdentifier(column) + " = (" + updatedValue + ")";
            }
        }).join(Joiner.on(", "));
    }

}
