/*
 * Streams every row of a source ResultSet into a target table through one batched, parameterised
 * INSERT. Callers chain insert(), then to(), then exec(); exec reads the fields that to() sets, so
 * skipping to() leaves them null. exec first turns the result set metadata into a list of Column
 * objects and uses their SchemaColumns to build the INSERT text for the target dialect. Then, for
 * each row, every Column binds its own value. STEP_ID columns of a few named tables get a Column
 * subclass that passes the value through Step.ensureIdNotOversize before binding.
 */
package com.daltetra.dip.db;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.scheduler.steps.Step;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Providing an API to copy records from a H2 database to a targetConnection having the same schema.
 *
 * Examples of usage:
 * InsertBatchStatementBuilder.insert(recordsFromH2DB)
 *      .to(targetConnection, targetTable, targetDialect)
 *      .exec("table=" + targetTable, count, sourceTableName);
 */
class InsertBatchStatementBuilder {

    /**
     * Table names are upper case, and buildSchemaColumns upper-cases the source table name before
     * the lookup, so the match ignores case.
     */
    private static final Set TABLES_HAVING_STEP_ID_COLUMN_TO_FIX = ImmutableSet.of(
            "STEP_RUNS",
            "JOB",
            "FLOW_OBJECT_ACTION",
            "FLOW_OBJECT_ACTION_HISTORY");

    private ResultSet fromResultSet;
    private DSSDBConnection connToExternalDB;
    private SQLUtils.SQLTable toTable;
    private SQLDialect toDialect;

    private InsertBatchStatementBuilder(ResultSet fromResultSet) {
        this.fromResultSet = fromResultSet;
    }

    /**
     * Start build of the insert query.
     * @param fromResultSet the records read from the internal DB
     * @return this builder
     */
    static InsertBatchStatementBuilder insert(ResultSet fromResultSet) {
        return new InsertBatchStatementBuilder(fromResultSet);
    }

    /**
     * Define the target table for insert query
     * @param connToExternalDB the target connection to external db
     * @param toTable          the target table in the external DB
     * @return this builder
     */
    InsertBatchStatementBuilder to(DSSDBConnection connToExternalDB, SQLUtils.SQLTable toTable, SQLDialect toDialect) {
        this.connToExternalDB = connToExternalDB;
        this.toTable = toTable;
        this.toDialect = toDialect;
        return this;
    }

    /**
     * Copies records from the source ResultSet to the table configured with to().
     * @param logPrefix prefix for log messages
     * @param targetRecordsCount number of records to copy
     * @param sourceTableName name of the source table copied.
     */
    void exec(String logPrefix, int targetRecordsCount, String sourceTableName) throws SQLException {
        // Column metadata is resolved before the statement is prepared, so an unsupported column
        // type fails the copy before any row is written.
        Columns columns = buildSchemaColumns(sourceTableName);
        String qb = InsertQueryBuilder.insertInto(toTable).addColumns(columns.toArray()).toSQL(toDialect);
        try (PreparedStatement ps = connToExternalDB.prepareNonPersistedStatement(qb)) {
            // Counts the rows added so far; the count drives both the batch flush and the progress
            // log.
            int i = 0;
            while (fromResultSet.next()) {
                for (Column column : columns.get()) {
                    column.insertValue(ps, fromResultSet);
                }
                ps.addBatch();
                ps.clearParameters();
                i++;

                // A batch is sent every BATCH_SIZE rows, and progress is checked only at those
                // points; this works because LOG_INTERVAL is a multiple of BATCH_SIZE. With 25000
                // rows, batches go out at 1000, 2000 … 25000 and log lines at 10000 and 20000.
                if (i % BATCH_SIZE == 0) {
                    ps.executeBatch();
                    if (i % LOG_INTERVAL == 0) {
                        logger.debugV(" %s: copied %d / %d records (%.0f %%)", logPrefix, i, targetRecordsCount, 100.0f * i / targetRecordsCount);
                    }
                }
            }
            // Flushes the last partial batch, e.g. the 500 rows left after 2500 rows. When the row
            // count is an exact multiple of BATCH_SIZE, including zero rows, everything has
            // already been sent.
            if(i % BATCH_SIZE != 0) {
                ps.executeBatch();
            }
            // Commits on the target connection even when no row was read.
            connToExternalDB.commit();
        }
    }

    private Columns buildSchemaColumns(String sourceTableName) throws SQLException {
        Columns result = new Columns();
        ResultSetMetaData rsmd = fromResultSet.getMetaData();
        // JDBC column indexes start at 1, and the same index is later reused as the INSERT
        // parameter index.
        for(int i=1; i <= fromResultSet.getMetaData().getColumnCount(); ++i) {
            String name = rsmd.getColumnName(i).toUpperCase();
            // Only a STEP_ID column, and only in one of the listed tables, gets the special
            // column; STEP_ID in any other table is copied unchanged.
            if (TABLES_HAVING_STEP_ID_COLUMN_TO_FIX.contains(sourceTableName.toUpperCase()) && name.equalsIgnoreCase("STEP_ID")) {
                result.add(new ScenarioStepIdColumn(rsmd, i));
            } else {
                result.add(new Column(rsmd, i));
            }
        }
        return result;
    }

    private class Column {
        int colIndex;
        int sqlType;
        SchemaColumn schemaColumn;

        /**
         * Captures the JDBC type code and an upper-cased SchemaColumn whose Type comes from
         * getColumnType.
         */
        Column(ResultSetMetaData rsdm, int colIndex) throws SQLException {
            this.sqlType = rsdm.getColumnType(colIndex);
            this.schemaColumn = new SchemaColumn(rsdm.getColumnName(colIndex).toUpperCase(), getColumnType(sqlType));
            this.colIndex = colIndex;
        }


        /**
         * Binds the value read at colIndex to the parameter of the same number, passing the source
         * JDBC type code as the target type. This relies on the INSERT listing its columns in
         * source order.
         */
        void insertValue(PreparedStatement insert, ResultSet rs) throws SQLException {
            insert.setObject(colIndex, rs.getObject(colIndex), sqlType);
        }

        /**
         * Maps the JDBC type code to the coarser Type used by SchemaColumn, and several codes
         * collapse: TIME and TIMESTAMP both become DATE, and SMALLINT becomes TINYINT. Any other
         * code, such as DECIMAL, throws UnsupportedOperationException.
         */
        private Type getColumnType(int sqlColumnType) {
            switch (sqlColumnType) {
                case Types.BOOLEAN:
                case Types.BIT:
                    return Type.BOOLEAN;
                case Types.BIGINT:
                    return Type.BIGINT;
                case Types.VARCHAR:
                    return Type.STRING;
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    return Type.DATE;
                case Types.DOUBLE:
                    return Type.DOUBLE;
                case Types.INTEGER:
                    return Type.INT;
                case Types.TINYINT:
                case Types.SMALLINT:
                    return Type.TINYINT;
                default:
                    throw new java.lang.UnsupportedOperationException("Unsupported SQL type: " + sqlColumnType);
            }
        }

    }

    /**
     * Reads the value as a string and passes it through Step.ensureIdNotOversize, then binds the
     * result with the column's original type code.
     */
    private class ScenarioStepIdColumn extends Column {

        ScenarioStepIdColumn(ResultSetMetaData rsdm, int colIndex) throws SQLException {
            super(rsdm, colIndex);
        }

        @Override
        void insertValue(PreparedStatement insert, ResultSet rs) throws SQLException {
            insert.setObject(colIndex, Step.ensureIdNotOversize(rs.getString(colIndex)), sqlType);
        }
    }

    private static class Columns {
        private List<Column> columnList = new ArrayList<>();

        private void add(Column column) {
            columnList.add(column);
        }

        List<Column> get() {
            return columnList;
        }

        /**
         * Returns the SchemaColumns in the order the columns were added, which is the order the
         * INSERT lists them.
         */
        SchemaColumn[] toArray() {
            return FluentIterable.from(columnList)
                    .transform(new Function<InsertBatchStatementBuilder.Column, SchemaColumn>() {
                        @Override
                        public SchemaColumn apply(final InsertBatchStatementBuilder.Column column) {
                            return column.schemaColumn;
                        }
                    }).toArray(SchemaColumn.class);
        }
    }

    /**
     * BATCH_SIZE is the number of rows per executeBatch call, and LOG_INTERVAL is the number of
     * rows between progress log lines.
     */
    private static final int BATCH_SIZE = 1000;
    private static final int LOG_INTERVAL = 10000;
    private static DKULogger logger = DKULogger.getLogger("dku.db.recordsCopier");

}
