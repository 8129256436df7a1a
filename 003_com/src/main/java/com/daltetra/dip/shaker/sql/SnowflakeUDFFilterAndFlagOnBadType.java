/*
 * Builds the per-column test for the inherited filter-and-flag-on-simple-criteria logic as a call
 * to a Snowflake UDF whose name is passed in, handing it the column, the expected type and whether
 * empty values count as invalid.
 */
package com.daltetra.dip.shaker.sql;

import com.daltetra.dip.shaker.processors.cleansing.FilterAndFlagOnBadType;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.google.common.base.Preconditions;

public class SnowflakeUDFFilterAndFlagOnBadType extends AbstractSqlFilterAndFlagOnSimpleCriteria {
	private final String udfName;

	public SnowflakeUDFFilterAndFlagOnBadType(SQLQueryWithSchema chain, FilterAndFlagOnBadType.Parameter params, String udfName) {
		super(chain, params);
		this.udfName = udfName;
	}

	@Override
	protected ExpressionBuilder exprFor(String column) {
		SQLDialect d = chain.getDialect();
		// Fails with IllegalArgumentException before any SQL is built when the column is not in
		// the chain's current schema.
		Preconditions.checkArgument(chain.getCurrentColumn(column) != null, "No schema column found for column " + column);
		// Renders as udfName(quoted column identifier, quoted type string literal, true or false),
		// because String.format turns the boolean into a bare literal.
		return ebf.expr(String.format("%s(%s, %s, %s)",
				udfName,
				d.quoteIdentifier(column),
				d.quoteString(getTypedParameter().type),
				getTypedParameter().considerEmptyAsInvalid));
	}

	private FilterAndFlagOnBadType.Parameter getTypedParameter() {
		return (FilterAndFlagOnBadType.Parameter) getTypedParams();
	}
}
