/*
 * Fabric Warehouse dialect built on the SQL Server dialect. Temporary tables get random names and
 * are created with plain CREATE TABLE. The table creation and recreation paths switch autocommit
 * off around the parent logic, while commit and rollback are reported as unsupported.
 * initOperators replaces IS_BLANK and TRY_PARSE and adds CHAR. The type mapping caps varchar at
 * 8000 and stores dates as datetime2(3). Statement summary warnings are filtered, and NaN or
 * infinite floating values are written as NULL.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.pivot.backend.sql.utils.QueryUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;

import java.sql.SQLWarning;
import java.sql.Types;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class FabricWarehouseSQLDialect extends SQLServerSQLDialect {

    @Override
    public String getId() {
        return "FabricWarehouse";
    }

    @Override
    public int getMaxPossibleVarcharLen() {
        // This cap also bounds the varchar length chosen in getSQLType.
        return 8000;
    }

    @Override
    public String getSafeRandomTemporaryTableName(String prefix) {
        // The QueryUtils here is the pivot backend one imported above, not the sql.queries one
        // used in initOperators.
        return QueryUtils.safeRandomIdentifier(prefix);
    }

    @Override
    public String[] createTemporaryTableAs(SQLUtils.SQLTable table, String selectExpr) {
        return new String[]{"CREATE TABLE " + getQuotedTableFullName(table) + " AS " + selectExpr };
    }

    @Override
    public String createTemporaryTable(SQLUtils.SQLTable table, String columnListExpr) {
        return "CREATE TABLE " + getQuotedTableFullName(table) + " (" + columnListExpr + ")" ;
    }

    @Override
    public boolean considerTypeTimestampAsDate() {
        return true;
    }

    @Override
    public void createTableIfNeeded(AuthCtx authCtx, SQLConnectionProvider.SQLConnectionData connData, SQLConnectionProvider.SQLConnectionWrapper conn, Dataset dataset, boolean dropPartitionedTableOnSchemaMismatch, InfoMessage.InfoMessages messages) throws Exception {
        try {
            // The finally block puts autocommit back to true even when the parent throws, so later
            // statements on this connection run in autocommit mode.
            conn.setAutoCommit(false);
            super.createTableIfNeeded(authCtx, connData, conn, dataset, dropPartitionedTableOnSchemaMismatch, messages);
        } finally {
            conn.setAutoCommit(true);
        }
    }

    @Override
    public void dropAndRecreateTableOrPartition(AuthCtx authCtx, SQLConnectionProvider.SQLConnectionData connData, SQLConnectionProvider.SQLConnectionWrapper conn, Dataset dataset, Partition outputPartition, boolean dropPartitionedTableOnSchemaMismatch, InfoMessage.InfoMessages messages) throws Exception {
        try {
            // Same autocommit wrapping as in createTableIfNeeded.
            conn.setAutoCommit(false);
            super.dropAndRecreateTableOrPartition(authCtx, connData, conn, dataset, outputPartition, dropPartitionedTableOnSchemaMismatch, messages);
        } finally {
            conn.setAutoCommit(true);
        }
    }

    @Override
    public boolean supportsCommitAndRollback() {
        return false;
    }

    @Override
    protected void initOperators() {
        super.initOperators();
        // The sql.queries QueryUtils is written out in full because the simple name QueryUtils is
        // taken by the pivot import.
        addOperator(new com.daltetra.dip.sql.queries.QueryUtils.Function(this,
                com.daltetra.dip.sql.queries.QueryUtils.OperatorType.IS_BLANK,
                com.daltetra.dip.sql.queries.QueryUtils.Arity.UNARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);
                ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
                ExpressionBuilder col = ebf.expr(args[0]);
                // For strings, blank means null or zero byte length measured with DATALENGTH.
                if (args[0].outputType.dssType == Type.STRING) {
                    return toSQLWithBrackets(col.isnull().or(ebf.expr("DATALENGTH(" + toSQLNoBrackets(args[0]) + ")=0")).expr);
                }
                // Other types count as blank when null or when their cast to a 100-character
                // string has length 0.
                return toSQLWithBrackets(col.isnull()
                        .or(col.castToString(100).length().nullUnsafeEq(ebf.cst(Integer.valueOf(0)))).expr);
            }
        });
        addOperator(new com.daltetra.dip.sql.queries.QueryUtils.Function(this,
                com.daltetra.dip.sql.queries.QueryUtils.OperatorType.TRY_PARSE,
                com.daltetra.dip.sql.queries.QueryUtils.Arity.NARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                // At least two arguments are required: the input and the requested type. Only DATE
                // is handled; any other type throws NotImplementedException.
                validateMinNumberOfParameters(args, 2);
                String input = toSQLNoBrackets(args[0]);
                Type requestedType = getParamAs(args[1], Type.class);
                if (requestedType == Type.DATE) {
                    // DATE needs a third argument, the Joda pattern, which toDateFormat turns into
                    // a SQL Server style code for TRY_CONVERT.
                    validateMinNumberOfParameters(args, 3);
                    String jodaFormat = getParamAs(args[2], String.class);
                    // The timezone is the fifth argument (index 4); with four or fewer arguments
                    // UTC is assumed, and index 3 is not read here.
                    String timezoneId = args.length > 4 ? getParamAs(args[4], String.class) : "UTC";
                    String sqlFormat = FabricWarehouseSQLDialect.this.toDateFormat(jodaFormat, true);
                    String converted = "TRY_CONVERT(datetime2, " + input + ", " + sqlFormat + ")";
                    // In UTC the converted value is returned unshifted.
                    if (StringUtils.equals("UTC", timezoneId)) {
                        return converted;
                    }
                    // A blank timezone id falls back to the JVM default zone.
                    DateTimeZone timezone = StringUtils.isNotBlank(timezoneId) ? DateTimeZone.forID(timezoneId)
                            : DateTimeZone.getDefault();
                    // Fixed offset taken at epoch, daylight savings are not taken into account
                    int offset = -timezone.getOffset(0L) / 1000 / 60;
                    // This warning is logged every time such a conversion is generated.
                    FabricWarehouseSQLDialect.logger.warn("Daylight savings are not handled in MS Fabric Warehouses zone conversions. Conversion of "
                            + toSQLNoBrackets(args[0]) + " may contain values off by 1 hour.");
                    return "DATEADD(MINUTE, " + offset + "," + converted + ")";
                }
                throw new NotImplementedException("parse as not date");
            }
        });
        // CHAR is rendered as the generic function CHAR(x).
        addGenericFunction(com.daltetra.dip.sql.queries.QueryUtils.OperatorType.CHAR, "CHAR",
                com.daltetra.dip.sql.queries.QueryUtils.Arity.UNARY);
    }

    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Dataset dataset) {
        switch (schemaColumn.getType()) {
            case STRING:
                // The column length is used when it lies in 1..8000, otherwise 8000, e.g. 0 gives
                // varchar(8000), 200 gives varchar(200) and 10000 gives varchar(8000).
                return new DSSTypeSQLMapping(Type.STRING, Types.VARCHAR, "varchar(" + (schemaColumn.getMaxLength() > 0 && schemaColumn.getMaxLength() <= getMaxPossibleVarcharLen() ? schemaColumn.getMaxLength() : getMaxPossibleVarcharLen()) + ")", Types.ARRAY, Types.OTHER, Types.CHAR, Types.NCHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.LONGNVARCHAR, Types.DATE, Types.TIMESTAMP, Types.TIME);

            case DATE:
                // datetime2(3) keeps millisecond precision; DATETIMENOTZ below uses the same
                // column type.
                return new DSSTypeSQLMapping(Type.DATE, Types.TIMESTAMP, "datetime2(3)", Types.DATE, Types.TIMESTAMP);

            case DATEONLY:
                return new DSSTypeSQLMapping(Type.DATEONLY, Types.DATE, "date", Types.TIMESTAMP);
            case DATETIMENOTZ:
                return new DSSTypeSQLMapping(Type.DATETIMENOTZ, Types.TIMESTAMP, "datetime2(3)", Types.DATE);

            default:
                return super.getSQLType(schemaColumn, dataset);
        }
    }

    @Override
    public boolean filterWarning(SQLWarning warning) {
        // Only warnings with code 24528 whose message starts with "Statement ID:" are filtered
        // out; every other warning is kept.
        if (warning.getErrorCode() == 24528 &&
                warning.getMessage() != null &&
                warning.getMessage().startsWith("Statement ID:")) {
            // Statement summary warnings are ignored
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getValueAsSQLString(Type type, String value) {
        // NaN and infinite values are written as NULL
        if (type == Type.DOUBLE) {
            try {
                // "NaN", "Infinity" and "-Infinity" parse and become NULL. Unparsable text falls
                // through to the parent unchanged.
                double d = Double.parseDouble(value);
                if (Double.isNaN(d) || Double.isInfinite(d)) {
                    return null;
                }
            } catch (NumberFormatException e) {
                // Not a number anyway
            }
        }
        if (type == Type.FLOAT) {
            try {
                // Float parsing overflows sooner than double parsing, e.g. "1e39" becomes Infinity
                // here and is written as NULL.
                float f = Float.parseFloat(value);
                if (Float.isNaN(f) || Float.isInfinite(f)) {
                    return null;
                }
            } catch (NumberFormatException e) {
                // Not a number anyway
            }
        }
        return super.getValueAsSQLString(type, value);
    }

    private static final Logger logger = Logger.getLogger("dku.sql.fabric.warehouse");

}
