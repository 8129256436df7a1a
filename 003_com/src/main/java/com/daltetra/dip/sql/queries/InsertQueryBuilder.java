/*
 * Builds one parameterized INSERT statement for a table. Callers add columns and may attach a
 * SELECT builder as the row source; dialect dispatch then renders INSERT INTO the quoted table,
 * then the quoted column list, then either VALUES with one placeholder per column or the SELECT's
 * SQL. Header and placeholders are both derived from the same column list, so their lengths always
 * match.
 */
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.sql.H2SQLDialect;
import com.daltetra.dip.sql.MySQLDialect;
import com.daltetra.dip.sql.PostgreSQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InsertQueryBuilder extends AbstractQueryBuilder {
	@Override
	void buildSQLQueries() {
		// H2, PostgreSQL, MySQL and SQLite currently produce identical text. Any other dialect fails here
		// rather than emitting SQL it may not accept.
		if (dialect instanceof H2SQLDialect) {
			queries.add(toH2());
		} else if (dialect instanceof PostgreSQLDialect) {
			queries.add(toPostgre());
		} else if (dialect instanceof MySQLDialect) {
			queries.add(toMySQL());
		} else if (dialect instanceof SQLiteDialect) {
			queries.add(toSQLite());
		} else {
			throw new NotImplementedException(String.format("INSERT not yet implemented for %s", dialect.getClass().getSimpleName()));
		}
	}

	/**
	 * Every column maps to the same placeholder, so three columns give the VALUES part (?, ?, ?).
	 */
	private static final Function<SchemaColumn, String> TO_PARAMETER = new Function<SchemaColumn, String>(){
		@Override
		public String apply(SchemaColumn schemaColumn) {
			return "?";
		}
	};
	/**
	 * Holds copies made through the SchemaColumn copy constructor, in the order added; duplicates
	 * are kept.
	 */
	protected List<SchemaColumn> columns = new ArrayList<>();
	/**
	 * When set, replaces the VALUES clause with this query's SQL, rendered in the same dialect as
	 * the INSERT.
	 */
	private SelectQueryBuilder fromQuery = null;

	protected InsertQueryBuilder(SQLUtils.SQLTable table) {
		super(table);
	}

	public static InsertQueryBuilder insertInto(SQLUtils.SQLTable table) {
		return new InsertQueryBuilder(table);
	}

	protected SelectQueryBuilder getFromQuery() {
		return fromQuery;
	}

	public InsertQueryBuilder fromQuery(SelectQueryBuilder fromQuery) {
		this.fromQuery = fromQuery;
		return this;
	}

	@Override
	protected void assertBuilderIsValid() {
		super.assertBuilderIsValid();
		Preconditions.checkState(!columns.isEmpty(), "No columns selected for INSERT statement.");
	}

	/**
	 * Plain names become STRING columns; only their names reach the generated text.
	 */
	public InsertQueryBuilder addColumns(String... columnNames) {
		return addColumns(Arrays.stream(columnNames)
				.map(columnName -> new SchemaColumn(columnName, Type.STRING))
				.toArray(SchemaColumn[]::new));
	}

	public InsertQueryBuilder addColumns(SchemaColumn... columns) {
		for (SchemaColumn column : columns) {
			this.columns.add(new SchemaColumn(column));
		}
		return this;
	}

	/**
	 * Each column of each group goes through the single-column overload, so copying and ordering
	 * are identical to it.
	 */
	public InsertQueryBuilder addColumns(SchemaColumn[]... columnsGroups) {
		for (SchemaColumn[] columnGroup : columnsGroups) {
			for (SchemaColumn column : columnGroup) {
				addColumns(column);
			}
		}
		return this;
	}

	protected String toH2() {
		return buildInsertInstruction();
	}

	protected String toPostgre() {
		return buildInsertInstruction();
	}

	protected String toMySQL() {
		return buildInsertInstruction();
	}

	protected String toSQLite() {
		return buildInsertInstruction();
	}

	private String buildInsertInstruction() {
		return header("INSERT INTO") + parameterizedValue();
	}
	
	/**
	 * Takes the keyword as a parameter, so subclasses can reuse the table-and-columns prefix with
	 * another operation.
	 */
	protected String header(String operation) {
		return operation + " " + dialect.getQuotedTableFullName(table) + " " + joinTableColumns();
	}

	protected String parameterizedValue() {
		// Example: columns a and b with no source query give " VALUES (?, ?)".
		if (fromQuery == null) {
			return " VALUES " + buildParameterizedValue();
		} else {
			return " " + fromQuery.toSQL(dialect);
		}
	}

	private String buildParameterizedValue() {
		return transformAndJoinSchemaColumns(TO_PARAMETER);
	}

	private String joinTableColumns() {
		return transformAndJoinSchemaColumns(toColumnName());
	}
	
	private String transformAndJoinSchemaColumns(Function<SchemaColumn, String> transformation) {
		return transformAndJoinSchemaColumns(transformation, true);
	}

	/**
	 * With wrap false the bare comma-joined text is returned for callers that place it themselves;
	 * an empty column list yields "" or "()".
	 */
	protected String transformAndJoinSchemaColumns(Function<SchemaColumn, String> transformation, boolean wrap) {
		String result = FluentIterable.from(columns).transform(transformation).join(QueryBuilderUtils.COMMA_JOINER);
		if (wrap) {
			return "(" + result + ")";
		}
		return result;
	}

	/**
	 * Built per call because it reads the instance's dialect rather than a static value.
	 */
	private Function<SchemaColumn, String> toColumnName() {
		return new Function<SchemaColumn, String>() {
			@Override
			public String apply(SchemaColumn schemaColumn) {
				return dialect.quoteIdentifier(schemaColumn.getName());
			}
		};
	}
}
