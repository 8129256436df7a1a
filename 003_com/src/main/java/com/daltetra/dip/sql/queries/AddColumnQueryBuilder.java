/*
 * Builds the ALTER TABLE statements that add one column to a table. Columns are collected through
 * addColumns, validation demands exactly one, and buildSQLQueries then fixes the column and its
 * quoted name in fields that the private statement helpers read. A key column takes a single
 * statement with an inline primary key, or three statements for H2.
 */
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.sql.H2SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class AddColumnQueryBuilder extends AbstractQueryBuilder {

    /**
     * Used as-is or negated to name the boolean passed to addColumn and to the constructor;
     * !IS_KEY means a non-key column.
     */
    private static final boolean ADD_CREATE_KEY_INSTRUCTION = true;
    private static final boolean IS_KEY = true;
    private SchemaColumn newColumn;
    private String quotedNewColumnName;
    private final boolean isKey;

    /**
     * Always builds a non-key column builder.
     */
    public static AddColumnQueryBuilder addColumnTo(SQLUtils.SQLTable table) {
        return new AddColumnQueryBuilder(table, !IS_KEY);
    }

    /**
     * Holds the columns made by addColumns; anything other than exactly one entry fails
     * validation.
     */
    protected List<SchemaColumn> columns = new ArrayList<>();

    private AddColumnQueryBuilder(SQLUtils.SQLTable table, boolean addPrimaryKey) {
        super(table);
        this.isKey = addPrimaryKey;
    }

    @Override
    protected void assertBuilderIsValid() {
        super.assertBuilderIsValid();
        Preconditions.checkState(columns.size() == 1, "It is possible to add only one column.");
    }

    @Override
    void buildSQLQueries() {
        // newColumn and quotedNewColumnName must be set before any helper runs, since each helper
        // reads them.
        newColumn = columns.get(0);
        quotedNewColumnName = dialect.quoteIdentifier(newColumn.getName());
        if (!isKey) {
            queries.add(addColumn(!ADD_CREATE_KEY_INSTRUCTION));
        } else {
            // For H2 the column is added plain, then made NOT NULL, then given a primary key
            // constraint named primary_key, as three separate statements; other dialects get one
            // statement with ", PRIMARY KEY (col)" appended.
            if (dialect instanceof H2SQLDialect) {
                queries.add(addColumn(!ADD_CREATE_KEY_INSTRUCTION));
                queries.add(setNonNull());
                queries.add(setPrimaryKey());
            } else {
                queries.add(addColumn(ADD_CREATE_KEY_INSTRUCTION));
            }
        }
    }

    public AddColumnQueryBuilder addColumns(SchemaColumn... columns) {
        for (SchemaColumn column : columns) {
            // Stores a new SchemaColumn built from each argument, not the argument itself.
            this.columns.add(new SchemaColumn(column));
        }
        return this;
    }

    /**
     * Example with a key: ALTER TABLE <quoted table> ADD COLUMN <definition>, PRIMARY KEY (<quoted
     * column>).
     */
    private String addColumn(boolean addPrimaryKey) {
        String result = "ALTER TABLE " + dialect.getQuotedTableFullName(table) + " ADD COLUMN " + newColumnDefinitionWithDeclaration();
        if (addPrimaryKey) {
            result = result + ", PRIMARY KEY (" + quotedNewColumnName + ")";
        }
        return result;
    }

    private String setNonNull() {
        return "ALTER TABLE " + dialect.getQuotedTableFullName(table) + " ALTER COLUMN " + quotedNewColumnName + " SET NOT NULL";
    }

    private String setPrimaryKey() {
        return "ALTER TABLE " + dialect.getQuotedTableFullName(table) + " ADD CONSTRAINT primary_key PRIMARY KEY (" + quotedNewColumnName + ")";
    }

    private String newColumnDefinitionWithDeclaration() {
        // Wraps the column in a one-column schema so the dialect's default-length step can run on
        // it, given the key list and a fresh message collector that is then dropped, before the
        // definition is rendered.
        Schema workingSchema = new Schema(ImmutableList.of(newColumn), false);
        dialect.setDefaultLengthForSchemaColumn(null, null, workingSchema, getKey(), new InfoMessage.InfoMessages());
        return QueryBuilderUtils.columnDefinition(newColumn, dialect);
    }

    /**
     * Lists the new column as the key only for key builders, otherwise returns an empty immutable
     * list.
     */
    private List<SchemaColumn> getKey() {
        final List<SchemaColumn> emptyList = ImmutableList.of();
        return isKey ? ImmutableList.of(newColumn) : emptyList;
    }

}
