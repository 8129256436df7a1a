/*
 * Builds one CREATE TABLE statement for one table from columns and key names gathered through
 * chained calls. Columns and key names are kept in separate lists. At build time the key names are
 * resolved against the added columns and the dialect's default-length step runs. Each column is
 * then rendered through QueryBuilderUtils, and a PRIMARY KEY clause is added only when key names
 * were given.
 */
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.sql.SQLUtils;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CreateTableQueryBuilder extends AbstractQueryBuilder {
	
	public static CreateTableQueryBuilder createTable(SQLUtils.SQLTable table) {
		return new CreateTableQueryBuilder(table);
	}

	/**
	 * Set by ifNotExists(); when true the statement carries IF NOT EXISTS after CREATE TABLE.
	 */
	private boolean checkIfNotExists = false;
	protected List<SchemaColumn> columns = new ArrayList<>();
	/**
	 * Key names in the order given, duplicates kept; each must match the name of an added column
	 * or building fails.
	 */
	private final List<String> keyColumnNames = new ArrayList<>();

	private CreateTableQueryBuilder(SQLUtils.SQLTable table) {
		super(table);
	}

	@Override
	protected void assertBuilderIsValid() {
		super.assertBuilderIsValid();
		// On top of the parent's checks, fails with IllegalStateException when no column was
		// added.
		Preconditions.checkState(!columns.isEmpty(), "No columns selected for CREATE TABLE statement.");
	}

	@Override
	void buildSQLQueries() {
		String ine = checkIfNotExists ? "IF NOT EXISTS " : "";
		// Concatenation runs left to right, so getDefinition resolves keys and sets lengths before
		// the key clause is read; with columns a, b and key a the result is CREATE TABLE <name>
		// (<def of a>, <def of b>, PRIMARY KEY <tuple of a>), the definitions joined by
		// QueryBuilderUtils.COMMA_JOINER.
		queries.add("CREATE TABLE " + ine + getQuotedTableFullName() + " ("+ getDefinition(getColumnToDefinition()) + getPrimaryKey() + ")");
	}

	public CreateTableQueryBuilder addColumns(SchemaColumn ... columns) {
		for (SchemaColumn column: columns) {
			// Stores a new SchemaColumn built from the argument, not the argument itself, since
			// setColumnMaxLength later passes the stored list to the dialect.
			this.columns.add(new SchemaColumn(column));
		}
		return this;
	}
	public CreateTableQueryBuilder addColumns(SchemaColumn[] ... columnsGroups) {
		for (SchemaColumn[] columnGroup: columnsGroups) {
			for (SchemaColumn column: columnGroup) {
				addColumns(column);
			}
		}
		return this;
	}
	/**
	 * A null array is ignored; names are not checked here, only when the query is built.
	 */
	public CreateTableQueryBuilder addKeyColumns(String ... columns) {
		if (columns != null) {
			keyColumnNames.addAll(Arrays.asList(columns));
		}
		return this;
	}
	/**
	 * Records only the names; the same columns must also be passed to addColumns, or key
	 * resolution throws at build time.
	 */
	public CreateTableQueryBuilder addKeyColumns(SchemaColumn[] ... columnsGroups) {
		for (SchemaColumn[] columnGroup: columnsGroups) {
			for (SchemaColumn column: columnGroup) {
				addKeyColumns(column.getName());
			}
		}
		return this;
	}

	private String getQuotedTableFullName() {
		return dialect.getQuotedTableFullName(table);
	}

	private String transformAndJoinColumns(Function<SchemaColumn, String> transformation) {
		return FluentIterable.from(columns)
				.transform(transformation)
				.join(QueryBuilderUtils.COMMA_JOINER);
	}

	private Function<SchemaColumn, String> getColumnToDefinition() {
		return new Function<SchemaColumn, String>() {
			@Override
			public String apply(SchemaColumn column) {
				return QueryBuilderUtils.columnDefinition(column, dialect);
			}
		};
	}


	public CreateTableQueryBuilder ifNotExists() {
		checkIfNotExists = true;
		return this;
	}
	
	private String getPrimaryKey() {
		if (keyColumnNames.isEmpty()) {
			return "";
		}
		return ", PRIMARY KEY " + QueryBuilderUtils.tuple(keyColumnNames, dialect);
	}

	private String getDefinition(Function<SchemaColumn, String> transformation) {
		// Runs before rendering so the column definitions come after the dialect's length step.
		setColumnMaxLength();
		return transformAndJoinColumns(transformation);
	}

	private void setColumnMaxLength() {
		List<SchemaColumn> keyColumns = getSchemaColumnForKeys();
		// The dialect gets the builder's own column list wrapped in a Schema, null for the first
		// two arguments, and a fresh message list that is then discarded.
		dialect.setDefaultLengthForSchemaColumn(null, null, new Schema(columns, false), keyColumns, new InfoMessage.InfoMessages());
	}

	private List<SchemaColumn> getSchemaColumnForKeys() {
		// uniqueIndex throws IllegalArgumentException if two added columns share a name.
		Map<String, SchemaColumn> definedColumnsByName = FluentIterable.from(columns).uniqueIndex(new Function<SchemaColumn, String>() {
			@Override
			public String apply(SchemaColumn schemaColumn) {
				return schemaColumn.getName();
			}
		});

		// Keeps key order, so the list given to the dialect follows the order of the addKeyColumns
		// calls.
		return FluentIterable.from(keyColumnNames)
				.transform(new Function<String, SchemaColumn>() {
					@Override
					public SchemaColumn apply(String columnName) {
						SchemaColumn keyColumn = definedColumnsByName.get(columnName);
						if (keyColumn == null) {
							throw new IllegalStateException(
									String.format("Cannot specify a key column that has not been added to the columns of the table: '%s'", columnName));
						}
						return keyColumn;
					}
				})
				.toList();
	}
}
