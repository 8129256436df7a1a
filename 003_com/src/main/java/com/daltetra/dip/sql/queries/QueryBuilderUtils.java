/*
 * Static helpers that render SQL fragments, quoting each identifier through the given dialect.
 */
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.sql.SQLDialect;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;

import java.util.List;

public final class QueryBuilderUtils {
	public static final Joiner COMMA_JOINER = Joiner.on(", ");

	private QueryBuilderUtils() {
	}

	public static String tuple(List<String> columns, final SQLDialect dialect) {
		return tuple(columns, dialect, COMMA_JOINER);
	}

	public static String tuple(List<String> columns, final SQLDialect dialect, Joiner joiner) {
		// For example, columns ["a","b"] with the comma joiner give "(" + quoted a + ", " + quoted
		// b + ")", and an empty list gives "()".
		return "(" + FluentIterable.from(columns).transform(new Function<String, String>() {
			@Override
			public String apply(String col) {
				return dialect.quoteIdentifier(col);
			}
		}).join(joiner) + ")";
	}

	public static String columnDefinition(SchemaColumn column, SQLDialect dialect) {
		// Renders the quoted column name, a space, and then the SQL type declaration that the
		// dialect returns for the column.
		return dialect.quoteIdentifier(column.getName()) + " " + dialect.getSQLType(column, null).sqlDecl;
	}
}
