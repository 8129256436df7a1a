/*
 * Builds one CREATE INDEX statement for a single table. A static factory chooses a named or
 * anonymous index, and unique or not. The addColumns overloads then append column names in call
 * order. buildSQLQueries quotes each name through the dialect and adds the finished statement to
 * the inherited queries list. assertBuilderIsValid rejects a builder that has no columns.
 */
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.sql.MySQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CreateIndexQueryBuilder extends AbstractQueryBuilder {
    /**
     * The named-index constructor leaves this false; only the three-argument createNamedIndex sets
     * it, after construction.
     */
    boolean unique;

    public static CreateIndexQueryBuilder createAnonymousIndex(SQLUtils.SQLTable table) {
        return new CreateIndexQueryBuilder(table, false);
    }

    public static CreateIndexQueryBuilder createAnonymousUniqueIndex(SQLUtils.SQLTable table) {
        return new CreateIndexQueryBuilder(table, true);
    }

    public static CreateIndexQueryBuilder createNamedIndex(SQLUtils.SQLTable table, String indexName) {
        return new CreateIndexQueryBuilder(table, indexName);
    }

    public static CreateIndexQueryBuilder createNamedIndex(SQLUtils.SQLTable table, String indexName, boolean unique) {
        CreateIndexQueryBuilder builder = new CreateIndexQueryBuilder(table, indexName);
        builder.unique = unique;
        return builder;
    }

    /**
     * Keeps insertion order and duplicates, and the column order inside the generated SQL follows
     * this order.
     */
    private final List<String> columns = new ArrayList<>();
    private final String indexName;

    private CreateIndexQueryBuilder(SQLUtils.SQLTable table, boolean unique) {
        super(table);
        this.unique = unique;
        // A null name makes buildSQLQueries leave the index name out of the statement.
        indexName = null;
    }

    private CreateIndexQueryBuilder(SQLUtils.SQLTable table, String indexName) {
        super(table);
        this.indexName = indexName;
    }

    @Override
    protected void assertBuilderIsValid() {
        super.assertBuilderIsValid();
        // Throws IllegalArgumentException when no column was added, which would otherwise leave
        // empty parentheses in the SQL.
        Preconditions.checkArgument(!columns.isEmpty(), "No columns selected to create index.");
    }

    @Override
    void buildSQLQueries() {
        // This check runs only when Java assertions are enabled; without them an anonymous index
        // is still emitted for MySQL.
        assert indexName != null || !(dialect instanceof MySQLDialect) : "Anonymous index is Not supported for MySQL.";
        FluentIterable<String> quotedColumns = FluentIterable.from(columns).transform(quoteColumns());
        // For example, unique with name idx and columns a and b gives CREATE UNIQUE INDEX, the
        // quoted idx, ON the quoted table name, then the quoted a and b joined by a comma and a
        // space.
        String sql = String.format("CREATE%s INDEX%s ON %s (%s)",
                unique ? " UNIQUE" : "",
                indexName == null ? "" : " " + dialect.quoteIdentifier(indexName),
                dialect.getQuotedTableFullName(table),
                Joiner.on(", ").join(quotedColumns));
        queries.add(sql);
    }

    public CreateIndexQueryBuilder addColumns(String... columns) {
        this.columns.addAll(Arrays.asList(columns));
        return this;
    }

    public CreateIndexQueryBuilder addColumns(SchemaColumn... columns) {
        for (SchemaColumn sc : columns) {
            this.columns.add(sc.getName());
        }
        return this;
    }

    /**
     * Flattens several column arrays into one list, group by group in the order given.
     */
    public CreateIndexQueryBuilder addColumns(SchemaColumn[]... columnGroups) {
        for (SchemaColumn[] gr : columnGroups) {
            for (SchemaColumn sc : gr) {
                columns.add(sc.getName());
            }
        }
        return this;
    }

    /**
     * FluentIterable applies this lazily, so each name is quoted with the current dialect only
     * when Joiner iterates.
     */
    private Function<String, String> quoteColumns() {
        return new Function<String, String>() {
            @Override
            public String apply(String column) {
                return dialect.quoteIdentifier(column);
            }
        };
    }
}
