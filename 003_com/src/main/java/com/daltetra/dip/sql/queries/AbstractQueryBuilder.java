/*
 * Base for builders that turn table settings into SQL statements for a dialect. Both entry points,
 * toSQL for text and execute for running through a JDBC Statement, follow the same path: store the
 * dialect, reset the statement collection, validate, then let the subclass fill the collection
 * through buildSQLQueries.
 */
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.google.common.base.Preconditions;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Superclass of the query builders.
 */
public abstract class AbstractQueryBuilder {

    static final String EMPTY_STRING = "";

    protected SQLDialect dialect;
    protected final SQLUtils.SQLTable table;

    protected SQLQueries queries = new SQLQueries();

    AbstractQueryBuilder(SQLUtils.SQLTable table) {
        this.table = table;
    }

    public String toSQL(SQLDialect dialect) {
        return initAndBuildSQLQueries(dialect).getSingleQuery();
    }

    public void execute(Statement statement, SQLDialect dialect) throws SQLException {
        initAndBuildSQLQueries(dialect).execute(statement);
    }

    /**
     * Subclasses add their statements to queries here; dialect and queries are already set and
     * validated when it runs.
     */
    abstract void buildSQLQueries();

    /**
     * The dialect is set first because validation and building both read it. Statements go into
     * a fresh queries instance on every call.
     */
    private SQLQueries initAndBuildSQLQueries(SQLDialect dialect) {
        this.dialect = dialect;
        this.queries = new SQLQueries();
        assertBuilderIsValid();
        buildSQLQueries();
        return queries;
    }

    /**
     * Checks table before dialect because the dialect message reads table.getTable(), which needs
     * a non-null table; overriding subclasses such as AddColumnQueryBuilder call super first.
     */
    protected void assertBuilderIsValid() {
        Preconditions.checkNotNull(table, "A table be specified.");
        Preconditions.checkNotNull(dialect, "The dialect must be specified for table '%s'.", table.getTable());
    }

}
