/*
 * Maps each schema column type to a ClickHouse column declaration and JDBC type codes. It builds
 * CREATE TABLE statements by appending engine, ORDER BY and PRIMARY KEY clauses, read from
 * ClickHouseDatasetConfig, to the generic statement. It also tells the statement splitter which
 * quoted regions to skip and reports the dialect's limits and capabilities. Any type or dataset it
 * does not handle falls back to GenericSQLDialect.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.clickhouse.ClickHouseDatasetConfig;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.QuotedPortionFinders;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Dialect for ClickHouse. Columns are declared Nullable (ClickHouse columns are not nullable by
 * default), and tables are created with the table engine and sorting key of the dataset settings.
 */
public class ClickHouseSQLDialect extends GenericSQLDialect {

    @Override
    public String getId() {
        return "ClickHouse";
    }

    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Dataset dataset) {
        // In each mapping the first argument is the schema type, the second the main JDBC type
        // code and the third the column declaration; any trailing codes are further java.sql.Types
        // handed to the mapping alongside the main one.
        switch (schemaColumn.getType()) {
            case TINYINT: return new DSSTypeSQLMapping(Type.TINYINT, Types.TINYINT, "Nullable(Int8)");
            case SMALLINT: return new DSSTypeSQLMapping(Type.SMALLINT, Types.SMALLINT, "Nullable(Int16)");
            case INT: return new DSSTypeSQLMapping(Type.INT, Types.INTEGER, "Nullable(Int32)");
            case BIGINT: return new DSSTypeSQLMapping(Type.BIGINT, Types.BIGINT, "Nullable(Int64)");
            case FLOAT: return new DSSTypeSQLMapping(Type.FLOAT, Types.FLOAT, "Nullable(Float32)", Types.REAL, Types.NUMERIC);
            case DOUBLE: return new DSSTypeSQLMapping(Type.DOUBLE, Types.DOUBLE, "Nullable(Float64)", Types.REAL, Types.NUMERIC);
            case BOOLEAN: return new DSSTypeSQLMapping(Type.BOOLEAN, Types.BOOLEAN, "Nullable(Bool)", Types.BIT);
            // DATE becomes a millisecond DateTime64 pinned to UTC, while DATETIMENOTZ below gets
            // the same precision with no timezone and DATEONLY uses the wider-range Date32.
            case DATE: return new DSSTypeSQLMapping(Type.DATE, Types.TIMESTAMP, "Nullable(DateTime64(3, 'UTC'))", Types.TIMESTAMP_WITH_TIMEZONE, Types.DATE);
            case DATEONLY: return new DSSTypeSQLMapping(Type.DATEONLY, Types.DATE, "Nullable(Date32)", Types.TIMESTAMP);
            case DATETIMENOTZ: return new DSSTypeSQLMapping(Type.DATETIMENOTZ, Types.TIMESTAMP, "Nullable(DateTime64(3))", Types.DATE);
            case STRING:
            case GEOPOINT:
            case GEOMETRY:
            case ARRAY:
            case MAP:
            case OBJECT:
                // ClickHouse strings have no length: every string-like value is a String
                return new DSSTypeSQLMapping(schemaColumn.getType(), Types.VARCHAR, "Nullable(String)", Types.CHAR, Types.OTHER, Types.LONGVARCHAR, Types.NVARCHAR, Types.LONGNVARCHAR, Types.ARRAY);
            // Any schema type not listed above gets the generic mapping, without the Nullable
            // wrapper.
            default:
                return super.getSQLType(schemaColumn, dataset);
        }
    }

    /**
     * Adds the table engine and the sorting key (and primary key) chosen in the dataset settings;
     * MergeTree-family engines need a sorting key, "tuple()" when no column is chosen.
     */
    @Override
    public String generateTableStatementSQL(AbstractSQLConnection connection, Dataset dataset, InfoMessage.InfoMessages messages, boolean ifNotExist) {
        // The generic statement comes first, so the engine and key clauses land after its column
        // list.
        StringBuilder sb = new StringBuilder(super.generateTableStatementSQL(connection, dataset, messages, ifNotExist));
        // Datasets whose params are not a ClickHouseDatasetConfig get the generic statement
        // unchanged.
        if (!(dataset.getParams() instanceof ClickHouseDatasetConfig)) {
            return sb.toString();
        }
        ClickHouseDatasetConfig config = dataset.getParamsAs(ClickHouseDatasetConfig.class);
        String engine = StringUtils.isBlank(config.engine) ? "MergeTree" : config.engine;
        // An engine given without parentheses gets "()" appended: "ReplacingMergeTree" becomes
        // "ReplacingMergeTree()", while "ReplacingMergeTree(ver)" is kept as written.
        sb.append("\nENGINE = ").append(engine.contains("(") ? engine : engine + "()");
        List<String> orderBy = new ArrayList<>();
        List<String> primaryKey = new ArrayList<>();
        if (config.orderByColumns != null) {
            // The configured order is kept: every column goes into ORDER BY, and those flagged
            // primary also go into PRIMARY KEY in the same relative order.
            for (ClickHouseDatasetConfig.OrderByColumn col : config.orderByColumns) {
                orderBy.add(quoteIdentifier(col.name));
                if (col.primary) {
                    primaryKey.add(quoteIdentifier(col.name));
                }
            }
        }
        // This is a substring test, so any engine name containing MergeTree gets the clauses. For
        // columns a (primary) and b the result is ORDER BY (a, b) followed by PRIMARY KEY (a),
        // each name quoted. For other engines, the chosen columns are left out of the statement.
        if (engine.contains("MergeTree")) {
            sb.append("\nORDER BY ").append(orderBy.isEmpty() ? "tuple()" : "(" + StringUtils.join(orderBy, ", ") + ")");
            if (!primaryKey.isEmpty()) {
                sb.append("\nPRIMARY KEY (").append(StringUtils.join(primaryKey, ", ")).append(")");
            }
        }
        return sb.toString();
    }

    /**
     * Single and double quoted strings here allow backslash escapes, so an escaped quote does not
     * end the string, while backticked identifiers have no escape.
     */
    @Override
    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
        // Semicolons inside comments, quoted identifiers and strings do not end a statement.
        return new QuotedPortionFinderFactory[]{
                QuotedPortionFinders.SingleLineCommentFinder.META,
                QuotedPortionFinders.MultiLineCommentFinder.META,
                QuotedPortionFinders.BackTickedNoEscapeFinder.META,
                QuotedPortionFinders.BackslashEscapedSingleQuotedFinder.META,
                QuotedPortionFinders.BackslashEscapedDoubleQuotedFinder.META
        };
    }

    @Override
    public int getIdentifiersMaxLength() {
        // As in the other dialects, -1 means no identifier length limit is applied.
        return -1;
    }

    @Override
    public int getMaxPossibleVarcharLen() {
        // Matches the unbounded String column type used for every string-like value.
        return -1;
    }

    @Override
    public boolean supportsCommitAndRollback() {
        return false;
    }

    @Override
    public boolean supportsInDatabaseCharts() {
        return true;
    }
}
