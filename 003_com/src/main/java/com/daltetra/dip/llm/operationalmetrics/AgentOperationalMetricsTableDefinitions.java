/*
 * Defines the two SQLite tables of the metrics store as constants: table names, column names and
 * types, and SQL strings built once at class load with a shared SQLite dialect. schema_info has
 * one INT column, schema_version. raw_events holds one row per event, with start and end times,
 * llm id, a success flag, token counts and duration. The outer class and both nested classes are
 * static holders with private constructors.
 */
package com.daltetra.dip.llm.operationalmetrics;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.DeleteQueryBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.InsertQueryBuilder;
import com.daltetra.dip.sql.queries.SQLiteDialect;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;

import java.util.ArrayList;
import java.util.List;

final class AgentOperationalMetricsTableDefinitions {
    /**
     * Shared by every statement builder here; they are static because all the SQL is built in
     * static initializers.
     */
    private static final ExpressionBuilder.ExpressionBuilderFactory EBF = new ExpressionBuilder.ExpressionBuilderFactory();
    private static final SQLiteDialect SQLITE_DIALECT = new SQLiteDialect();

    private AgentOperationalMetricsTableDefinitions() {
    }

    static final class SchemaInfoTable {
        static final String SCHEMA_VERSION = "schema_version";
        static final SQLUtils.SQLTable TABLE = new SQLUtils.SQLTable("schema_info");
        /**
         * Static fields initialize in textual order, and TABLE is already set when this runs.
         */
        static final String SELECT_SCHEMA_VERSION_SQL = buildSelectSchemaVersionSql();
        static final SchemaColumn[] COLUMNS = {
                new SchemaColumn(SCHEMA_VERSION, Type.INT)
        };
        static final String INSERT_SQL = buildInsertSql();

        private SchemaInfoTable() {
        }

        /**
         * Builds an insert into schema_info that names only schema_version.
         */
        private static String buildInsertSql() {
            return InsertQueryBuilder.insertInto(TABLE)
                    .addColumns(SCHEMA_VERSION)
                    .toSQL(SQLITE_DIALECT);
        }

        /**
         * Selects schema_version from schema_info with no table alias.
         */
        private static String buildSelectSchemaVersionSql() {
            SelectQueryBuilder queryBuilder = new SelectQueryBuilder();
            queryBuilder.from(TABLE, null);
            queryBuilder.select(SCHEMA_VERSION);
            return queryBuilder.toSQL(SQLITE_DIALECT);
        }
    }

    static final class RawEventsTable {
        static final String STARTED_AT_MS = "started_at_ms";
        static final String ENDED_AT_MS = "ended_at_ms";
        static final String LLM_ID = "llm_id";
        /**
         * The success flag is kept as an INT column.
         */
        static final String SUCCESS = "success";
        static final String PROMPT_TOKENS = "prompt_tokens";
        static final String CACHE_READ_INPUT_TOKENS = "cache_read_input_tokens";
        static final String CACHE_WRITE_INPUT_TOKENS = "cache_write_input_tokens";
        static final String COMPLETION_TOKENS = "completion_tokens";
        static final String REASONING_TOKENS = "reasoning_tokens";
        static final String TOTAL_TOKENS = "total_tokens";
        static final String DURATION_MS = "duration_ms";
        static final SQLUtils.SQLTable TABLE = new SQLUtils.SQLTable("raw_events");
        /**
         * The insert statement is built from this array, so callers bind values in this column
         * order.
         */
        static final SchemaColumn[] COLUMNS = {
                new SchemaColumn(STARTED_AT_MS, Type.BIGINT),
                new SchemaColumn(ENDED_AT_MS, Type.BIGINT),
                new SchemaColumn(LLM_ID, Type.STRING),
                new SchemaColumn(SUCCESS, Type.INT),
                new SchemaColumn(PROMPT_TOKENS, Type.BIGINT),
                new SchemaColumn(CACHE_READ_INPUT_TOKENS, Type.BIGINT),
                new SchemaColumn(CACHE_WRITE_INPUT_TOKENS, Type.BIGINT),
                new SchemaColumn(COMPLETION_TOKENS, Type.BIGINT),
                new SchemaColumn(REASONING_TOKENS, Type.BIGINT),
                new SchemaColumn(TOTAL_TOKENS, Type.BIGINT),
                new SchemaColumn(DURATION_MS, Type.BIGINT)
        };
        /**
         * Must stay after COLUMNS, because a static initializer placed above it would see COLUMNS
         * as null.
         */
        static final String INSERT_SQL = buildInsertSql();

        private RawEventsTable() {
        }

        /**
         * For parameterCount 3, this yields a delete from raw_events whose llm_id IN list holds
         * three ? placeholders. The caller must bind exactly that many ids.
         */
        static String buildDeleteByLlmIdsSql(int parameterCount) {
            // One bind placeholder per llm id to delete
            List<Object> placeholders = new ArrayList<>(parameterCount);
            for (int i = 0; i < parameterCount; i++) {
                placeholders.add(EBF.expr("?"));
            }
            return DeleteQueryBuilder.deleteFrom(TABLE)
                    .where(EBF.col(LLM_ID).in(EBF.list(placeholders.toArray())))
                    .toSql(SQLITE_DIALECT);
        }

        private static String buildInsertSql() {
            return InsertQueryBuilder.insertInto(TABLE)
                    .addColumns(COLUMNS)
                    .toSQL(SQLITE_DIALECT);
        }
    }
}
