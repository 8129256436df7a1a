/*
 * Provides a SQL dialect built on the parent SQL Server dialect. It maps string columns to bounded
 * varchar and date columns to datetime2(3), and builds temporary tables with a single CREATE TABLE
 * ... AS statement. Table creation and drop-and-recreate run with autocommit switched off, and
 * autocommit is switched back on afterwards. It also registers IS_BLANK and TRY_PARSE operators,
 * which render their arguments into SQL text.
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

import java.sql.Types;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class OneLakeSQLDialect extends SQLServerSQLDialect {

    private static final Logger logger = Logger.getLogger("dku.sql.onelake");

    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Dataset dataset) {
        switch (schemaColumn.getType()) {
            // For example, a max length of 255 gives varchar(255), while 0 or 9000 both give
            // varchar(8000); the trailing array lists further JDBC types passed along with this
            // mapping, including date and time types.
            case STRING:
                // Use the column max length when set and within bounds, otherwise the maximum varchar length
                return new DSSTypeSQLMapping(Type.STRING, Types.VARCHAR, "varchar(" +
                        (schemaColumn.getMaxLength() > 0 && schemaColumn.getMaxLength() <= getMaxPossibleVarcharLen() ?
                                schemaColumn.getMaxLength() : getMaxPossibleVarcharLen())
                        + ")",
                        new Integer[] { Types.ARRAY, Types.OTHER, Types.CHAR, Types.NCHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.LONGNVARCHAR, Types.DATE, Types.TIMESTAMP, Types.TIME});

            case DATE:
                // Dates are written as datetime2(3), which keeps millisecond precision, and
                // reported as TIMESTAMP.
                return new DSSTypeSQLMapping(Type.DATE, Types.TIMESTAMP, "datetime2(3)", Types.DATE, Types.TIMESTAMP);

            default:
                // Every other column type keeps the parent dialect's mapping.
                return super.getSQLType(schemaColumn, dataset);
        }
    }

    @Override
    public int getMaxPossibleVarcharLen() {
        // Upper bound used by the STRING mapping above when a column's max length is unset or too
        // large.
        return 8000;
    }

    @Override
    public String getId() {
        return "OneLake";
    }

    @Override
    public String getSafeRandomTemporaryTableName(String prefix) {
        // The prefix is handed to QueryUtils.safeRandomIdentifier, which builds the random name.
        return QueryUtils.safeRandomIdentifier(prefix);
    }

    @Override
    public String[] createTemporaryTableAs(SQLUtils.SQLTable table, String selectExpr) {
        // Produces one statement. The table is created as a regular table from the select.
        return new String[] {"CREATE TABLE " + getQuotedTableFullName(table) + " AS " + selectExpr};
    }

    @Override
    public boolean considerTypeTimestampAsDate() {
        return true;
    }

    @Override
    public void createTableIfNeeded(AuthCtx authCtx, SQLConnectionProvider.SQLConnectionData connData, SQLConnectionProvider.SQLConnectionWrapper conn, Dataset dataset, boolean dropPartitionedTableOnSchemaMismatch, InfoMessage.InfoMessages messages) throws Exception {
        try {
            // Statements issued by the parent are not committed one by one; under JDBC, switching
            // autocommit back on in the finally block commits any pending work, even when the
            // parent threw.
            conn.setAutoCommit(false);
            super.createTableIfNeeded(authCtx, connData, conn, dataset, dropPartitionedTableOnSchemaMismatch, messages);
        } finally {
            conn.setAutoCommit(true);
        }
    }

    @Override
    public void dropAndRecreateTableOrPartition(AuthCtx authCtx, SQLConnectionProvider.SQLConnectionData connData, SQLConnectionProvider.SQLConnectionWrapper conn, Dataset dataset,
            Partition partition, boolean dropPartitionedTableOnSchemaMismatch, InfoMessage.InfoMessages messages) throws Exception {

        try {
            // Same autocommit scope as createTableIfNeeded, wrapped around the parent's drop and
            // recreate.
            conn.setAutoCommit(false);
            super.dropAndRecreateTableOrPartition(authCtx, connData, conn, dataset, partition, dropPartitionedTableOnSchemaMismatch, messages);
        } finally {
            conn.setAutoCommit(true);
        }
    }

    @Override
    protected void initOperators() {
        // The parent operators are registered first, and the two operators below are added
        // afterwards.
        super.initOperators();

        addOperator(new com.daltetra.dip.sql.queries.QueryUtils.Function(this,
                com.daltetra.dip.sql.queries.QueryUtils.OperatorType.IS_BLANK,
                com.daltetra.dip.sql.queries.QueryUtils.Arity.UNARY) {
            @Override public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);
                // check for null or emptyness
                final ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
                final ExpressionBuilder col = ebf.expr(args[0]);
                // For strings, blank means NULL or zero data length, so an empty string '' yields
                // true.
                if (args[0].outputType.dssType == Type.STRING) {
                    return toSQLWithBrackets(col.isnull().or(ebf.expr("DATALENGTH(" + toSQLNoBrackets(args[0]) + ")" + "=" + 0)).expr);
                } else {
                    // Other types are cast to a string of length 100, and the value counts as
                    // blank when that string has length 0.
                    return toSQLWithBrackets(col.isnull().or(col.castToString(100).length().nullUnsafeEq(ebf.cst(0))).expr);
                }
            }
        });

        addOperator(new com.daltetra.dip.sql.queries.QueryUtils.Function(this,
                com.daltetra.dip.sql.queries.QueryUtils.OperatorType.TRY_PARSE,
                com.daltetra.dip.sql.queries.QueryUtils.Arity.NARY) {
            @Override public String apply(QueryAst.Expr[] args) {
                // Arguments are (input, type, format, lang, timeZone); only DATE parsing is
                // handled, and it needs the format too.
                validateMinNumberOfParameters(args, 2);

                // (x, type, format [, lang [, timeZone]])
                String input = toSQLNoBrackets(args[0]);
                Type requestedType = getParamAs(args[1], Type.class);
                if (requestedType == Type.DATE) {
                    validateMinNumberOfParameters(args, 3);
                    final String jodaFormat = getParamAs(args[2], String.class);
                    // The time zone is the fifth argument; the fourth, lang, is never read here.
                    final String timezoneId = args.length > 4 ? getParamAs(args[4], String.class) : "UTC";

                    final String sqlFormat = OneLakeSQLDialect.this.toDateFormat(jodaFormat, true);
                    final String converted = "TRY_CONVERT(datetime2, " + input + ", " + sqlFormat + ")";

                    // No conversion needed for UTC
                    if (StringUtils.equals("UTC", timezoneId)) {
                        return converted;
                    } else {
                        // A blank time zone id falls back to the JVM default zone.
                        final DateTimeZone timezone = StringUtils.isNotBlank(timezoneId) ? DateTimeZone.forID(timezoneId) : DateTimeZone.getDefault();
                        // The offset is taken at epoch instant 0, converted from milliseconds to
                        // minutes and negated; a zone at +01:00 at that instant gives -60,
                        // producing DATEADD(MINUTE, -60,...).
                        final int offset = -timezone.getOffset(0) / 1000 / 60;

                        // A fixed offset is applied with DATEADD, so daylight saving is not taken into account.
                        OneLakeSQLDialect.logger.warn("Daylight savings are not handled in OneLake zone conversions. Conversion of " + toSQLNoBrackets(args[0]) + " may contain values off by 1 hour.");

                        // Apply the fixed offset of the time zone
                        return "DATEADD(MINUTE, " + offset + "," + converted + ")";
                    }
                }
                // Reached for any requested type other than DATE.
                throw new NotImplementedException("parse as not date");
            }
        });
    }
}
