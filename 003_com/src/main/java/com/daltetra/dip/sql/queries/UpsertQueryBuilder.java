/*
 * Builds an insert-or-update statement on top of InsertQueryBuilder, with one rendering per
 * dialect. H2 uses MERGE INTO ... KEY (keys). PostgreSQL and SQLite use INSERT ... ON CONFLICT
 * (keys) DO UPDATE SET, and MySQL uses ON DUPLICATE KEY UPDATE, which names no key columns. Key
 * columns are collected by name through addKeyColumns, and validation checks that each one is
 * among the added columns. In every update form, each column is assigned the incoming value
 * through a dialect-specific alias pattern.
 */
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.sql.SQLUtils;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class UpsertQueryBuilder extends InsertQueryBuilder {

    /**
     * Only used to build the constant true filter for SQLite.
     */
    private static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();

    public static UpsertQueryBuilder into(SQLUtils.SQLTable table) {
        return new UpsertQueryBuilder(table);
    }

    /**
     * Duplicates are not removed, and the order of the additions is the order of the key tuple.
     */
    private final List<String> keyColumnNames = new ArrayList<>();

    private UpsertQueryBuilder(SQLUtils.SQLTable table) {
        super(table);
    }

    @Override
    protected void assertBuilderIsValid() {
        super.assertBuilderIsValid();
        ImmutableList<String> columns = FluentIterable.from(this.columns).transform(new Function<SchemaColumn, String>() {
            @Override
            public String apply(SchemaColumn schemaColumn) {
                return schemaColumn.getName();
            }
        }).toList();
        // Compares by name against the added columns, so a key column added before its column
        // still passes, as long as both are added before the query is built.
        for (String keyColumnName : keyColumnNames) {
            Preconditions.checkState(columns.contains(keyColumnName), "Cannot specify a KEY COLUMN that has not been added to the columns of the table: 'MISSING COLUMN'");
        }

    }

    @Override
    protected String toH2() {
        return header("MERGE INTO") + " KEY " + QueryBuilderUtils.tuple(keyColumnNames, dialect) + parameterizedValue();
    }

    @Override
    protected String toPostgre() {
        return header("INSERT INTO") + parameterizedValue() + " ON CONFLICT " + QueryBuilderUtils.tuple(keyColumnNames, dialect)
                + " DO UPDATE SET " + updateInstructions("EXCLUDED.%s");
    }

    @Override
    protected String toMySQL() {
        // MySQL picks the conflicting key on its own, so keyColumnNames is not rendered here.
        return header("INSERT INTO") + parameterizedValue() + " ON DUPLICATE KEY UPDATE " + updateInstructions("VALUES(%s)");
    }


    @Override
    protected String toSQLite() {
        // Same shape as the PostgreSQL form, but the source rows go through
        // sqliteParameterizedValue.
        return header("INSERT INTO") + sqliteParameterizedValue() + " ON CONFLICT " + QueryBuilderUtils.tuple(keyColumnNames, dialect)
                + " DO UPDATE SET " + updateInstructions("excluded.%s");
    }

    @Override
    public UpsertQueryBuilder addColumns(SchemaColumn... columns) {
        for (SchemaColumn column : columns) {
            this.columns.add(new SchemaColumn(column));
        }
        return this;
    }

    @Override
    public UpsertQueryBuilder addColumns(SchemaColumn[]... columnsGroups) {
        for (SchemaColumn[ ] columnGroup : columnsGroups) {
            for (SchemaColumn column : columnGroup) {
                addColumns(column);
            }
        }
        return this;
    }

    /**
     * A null array is ignored; the names are not checked until assertBuilderIsValid runs.
     */
    public UpsertQueryBuilder addKeyColumns(String... columns) {
        if (columns != null) {
            keyColumnNames.addAll(Arrays.asList(columns));
        }
        return this;
    }

    public UpsertQueryBuilder addKeyColumns(SchemaColumn... columns) {
        if (columns != null) {
            keyColumnNames.addAll(Arrays.stream(columns).map(SchemaColumn::getName).collect(Collectors.toList()));
        }
        return this;
    }

    private String sqliteParameterizedValue() {
        final SelectQueryBuilder fromQuery = getFromQuery();
        // Only a SELECT source without filters needs rewriting: when a bare SELECT is followed by
        // ON CONFLICT, SQLite can read the ON as a join constraint, and a WHERE clause avoids
        // that.
        if (fromQuery == null || fromQuery.hasFilters()) {
            return parameterizedValue();
        }
        SelectQueryBuilder queryCopy = new SelectQueryBuilder();
        // The filter is added to a new builder over a shallow copy of the query, not to the source
        // builder itself.
        queryCopy.query = fromQuery.query.shallowCopy();
        queryCopy.where(EBF.cst(true));
        return " " + queryCopy.toSQL(dialect);
    }


    private Function<SchemaColumn, String> toUpdatedField(final String existingValueAliasPattern) {
        return new Function<SchemaColumn, String>() {
            @Override
            public String apply(SchemaColumn schemaColumn) {
                final String columnName = dialect.quoteIdentifier(schemaColumn.getName());
                // For example, if the quoted identifier is "price", the pattern "EXCLUDED.%s"
                // gives "price"=EXCLUDED."price".
                return columnName + "=" + String.format(existingValueAliasPattern, columnName);
            }
        };
    }

    /**
     * Builds one assignment per column with the inherited transformAndJoinSchemaColumns, using the
     * given alias pattern.
     */
    private String updateInstructions(final String existingValueAliasPattern) {
        return transformAndJoinSchemaColumns(toUpdatedField(existingValueAliasPattern), false);
    }
}
