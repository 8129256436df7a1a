/*
 * Builds a DELETE FROM statement for one table; the parent class supplies the WHERE handling and
 * this class gives only the opening clause, with the table name quoted by the dialect.
 */
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;

public class DeleteQueryBuilder extends AbstractQueryBuilderWithWheres {

	private DeleteQueryBuilder(SQLUtils.SQLTable table) {
		super(table);
	}

	public static DeleteQueryBuilder deleteFrom(SQLUtils.SQLTable table) {
		return new DeleteQueryBuilder(table);
	}
	
	@Override
	protected String queryStart(SQLDialect dialect) {
		return "DELETE FROM " + dialect.getQuotedTableFullName(table);
	}
}
