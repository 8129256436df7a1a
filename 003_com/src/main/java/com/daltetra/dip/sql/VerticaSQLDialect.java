/*
 * Adapts the generic SQL dialect to Vertica by overriding type mapping, table DDL, literal
 * quoting, date arithmetic and the translation of expression operators into Vertica SQL text. Most
 * methods are stateless string builders that other components call while assembling queries, and
 * many hand the cases they do not handle to the parent dialect. initOperators registers the
 * Vertica translators after the parent's set, and those translators call back into this class's
 * cast, date-part and quoting helpers. Table creation and clearing work as a pair: with native
 * partitioning, generateTableStatementSQL adds a PARTITION BY clause, and
 * dropAndRecreateTableOrPartition keeps the table and removes a single partition through
 * VerticaUtils.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect.MaterializedTemporaryTableWriter;
import com.daltetra.dip.sql.SQLDialect.UpdateSelectWriter;
import com.daltetra.dip.sql.SQLDialect.UpsertWriter;
import com.daltetra.dip.sql.SQLUtils.MergeIntoUpsertWriter;
import com.daltetra.dip.sql.SQLUtils.RegularTableLikeMaterializedTemporaryTableWriter;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.SQLUtils.UpdateFromUpdateSelectWriter;
import com.daltetra.dip.sql.queries.QueryAst.ConstExpr;
import com.daltetra.dip.sql.queries.QueryAst.Expr;
import com.daltetra.dip.sql.queries.QueryAst.OperatorExpr;
import com.daltetra.dip.sql.queries.QueryUtils.AbstractOperator;
import com.daltetra.dip.sql.queries.QueryUtils.Arity;
import com.daltetra.dip.sql.queries.QueryUtils.Function;
import com.daltetra.dip.sql.queries.QueryUtils.OperatorType;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.QuotedPortionFinders;
import com.daltetra.dip.utils.DKUDateUtils.FormatPatternPart;
import com.daltetra.dip.utils.DKUDateUtils.FormatPatternPartType;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.NotImplementedException;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class VerticaSQLDialect extends GenericSQLDialect {

    /**
     * Returns true unconditionally, so query builders wrap a constant used in a WHERE clause in a
     * subquery for this database.
     */
    public boolean needSubQueryForConstantInWhereClause() {
        return true;
    }

    /**
     * Widens every integer type to bigint and both floating types to float, so a column stored
     * from a tiny or small integer reads back as a bigint. The float mappings also pass REAL,
     * NUMERIC and FLOAT as further JDBC codes. DATE is stored as timestamptz, and any other type
     * falls back to the parent mapping.
     */
    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn column, Dataset d) {
        switch(column.getType()) {
            case TINYINT:
                return new DSSTypeSQLMapping(Type.TINYINT, Types.BIGINT,     "bigint");
            case SMALLINT:
                return new DSSTypeSQLMapping(Type.SMALLINT, Types.BIGINT,    "bigint");
            case INT:
                return new DSSTypeSQLMapping(Type.INT, Types.BIGINT,         "bigint");
            case BIGINT:
                return new DSSTypeSQLMapping(Type.BIGINT, Types.BIGINT,      "bigint");
            case FLOAT:
                return new DSSTypeSQLMapping(Type.FLOAT, Types.DOUBLE,       "float", Types.REAL, Types.NUMERIC, Types.FLOAT);
            case DOUBLE:
                return new DSSTypeSQLMapping(Type.DOUBLE, Types.DOUBLE,      "float", Types.REAL, Types.NUMERIC, Types.FLOAT);
            case DATE:
                return new DSSTypeSQLMapping(Type.DATE, Types.TIMESTAMP,    "timestamptz");
            default:
                return super.getSQLType(column, d);
        }
    }

    /**
     * Builds a CREATE TABLE statement with one tab-indented line per schema column, in schema
     * order. With force set, IF NOT EXISTS is added so an existing table is left as it is. Under
     * native partitioning the dataset must have exactly one dimension, otherwise ErrorContext.iae
     * raises an error; that dimension's column is declared NOT NULL and named in PARTITION BY.
     */
    @Override
    public String generateTableStatementSQL(AbstractSQLConnection connection, Dataset dataset, InfoMessages messages, boolean force) {
        AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLConfig.class).getResolved(dataset.getProjectKey());
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        if (force) {
            sb.append("IF NOT EXISTS ");
        }
        sb.append(getQuotedTableFullName(config.catalog, config.schema, config.table)).append(" (\n");
        String partitionColumnName = null;
        if (dataset.getPartitioningSchema().isPartitioned() && "native".equals(config.partitioningType)) {
            if (!PartitioningUtils.isSingleDimension(dataset.getPartitioningSchema()))
                throw ErrorContext.iae("Input dataset must have 1 dimension");
            Dimension d = dataset.getPartitioningSchema().getSingleDimension();
            partitionColumnName = d.getName();
        }
        // The counter puts a comma after every column except the last: for columns a and b, only
        // the line for a ends with a comma. An empty schema yields the two parentheses with only a
        // newline between them.
        int i = 0;
        for (SchemaColumn col : dataset.getSchema().getColumns()) {
            sb.append("\t").append(quoteIdentifier(col.getName())).append(" ").append(getSQLType(col, dataset).sqlDecl);
            // The match is by exact, case-sensitive name, so a column whose name differs from the
            // dimension only in case gets no NOT NULL.
            if (col.getName().equals(partitionColumnName)) {
                sb.append(" NOT NULL");
            }
            if(i < dataset.getSchema().getColumns().size() - 1) {
                sb.append(",");
            }
            sb.append("\n");
            i++;
        }
        sb.append(")");
        // partitionColumnName stays null unless native partitioning applies, so other tables get
        // no PARTITION BY clause.
        if (partitionColumnName != null) {
            sb.append(" PARTITION BY ").append(quoteIdentifier(partitionColumnName));
        }
        sb.append(";");
        return sb.toString();
    }

    /**
     * For natively partitioned datasets the table is never dropped: it is created if absent, then
     * only the requested partition is removed. Every other case goes to the parent implementation.
     * The danger check runs first, before any statement is sent.
     */
    @Override
    public void dropAndRecreateTableOrPartition(AuthCtx authCtx, SQLConnectionData connData,
            SQLConnectionWrapper conn, Dataset dataset, Partition partition, boolean partitioningCheck, InfoMessages messages)
                    throws Exception {
        AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLConfig.class).getResolved(dataset.getProjectKey());

        AbstractSQLTableDatasetHandler.checkClearIsNotDangerous(authCtx, dataset, false);
        if (dataset.getPartitioningSchema().isPartitioned() && "native".equals(config.partitioningType)) {
            // create the table if needed, then drop only the target partition
            String partitionId = partition != null ? partition.id() : null;
            // force is true here, so the DDL carries IF NOT EXISTS and an existing table keeps its
            // other partitions; the statement text runs through safeSplitAndExec.
            SQLUtils.safeSplitAndExec(this, conn, getCreateTableStatementSQL(connData.getConnection(), dataset, messages, true), messages);
            VerticaUtils.dropPartition(conn, getQuotedTableFullName(config.catalog, config.schema, config.table), partitionId);
        } else {
            super.dropAndRecreateTableOrPartition(authCtx, connData, conn, dataset, partition, partitioningCheck, messages);
        }
    }

    // Do not use "IF NOT EXISTS" on temporary tables but simply "CREATE"
    @Override
    public String createTemporaryTable(SQLTable table, String tableDef) {
        // ON COMMIT PRESERVE ROWS keeps the inserted rows after a commit, so data loaded in one
        // transaction stays visible to later statements in the same session.
        return "CREATE TEMPORARY TABLE " + getQuotedTableFullName(table) + "(" + tableDef + ") ON COMMIT PRESERVE ROWS";
    }
    @Override
    public String[] createTemporaryTableAs(SQLTable table, String projectionExpression) {
        // Returns a one-element array because creation and population happen in a single CREATE
        // ... AS statement, with rows again preserved across commits.
        return new String[] {"CREATE TEMPORARY TABLE " + getQuotedTableFullName(table) + " ON COMMIT PRESERVE ROWS AS " + projectionExpression};
    }

    /**
     * The three quoting methods wrap the escaped literal in parentheses and cast it:
     * timezone-aware values to TIMESTAMPTZ, date-only values to DATE and timezone-less values to
     * TIMESTAMP.
     */
    @Override
    public String quoteDate(String datetime) {
        return "(" + quoteString(datetime) + ")::TIMESTAMPTZ";
    }

    @Override
    public String quoteDateOnly(String date) {
        return "(" + quoteString(date) + ")::DATE";
    }

    @Override
    public String quoteDatetimeNoTz(String date) {
        return "(" + quoteString(date) + ")::TIMESTAMP";
    }
    @Override
    public boolean supportsIndexing() {
        return false;
    }

    @Override
    public boolean requiresStrictTypeComparison() {
        return true;
    }

    /**
     * Builds a back-reference for regex replacement text: group 2 becomes a backslash followed by
     * 2.
     */
    @Override
    public String captureGroup(int group) {
        return "\\" + group;
    }

    /**
     * Statement that sets the session time zone to UTC.
     */
    @Override
    public String useUTCTimezone() {
        return "SET TIME ZONE TO 'UTC'";
    }

    /**
     * Timezone-aware inputs are first converted to UTC so the extracted part does not depend on
     * the session time zone; date-only and timezone-less inputs are only bracketed.
     */
    @Override
    public String datePartExpression(String inputDateExpression, DatePart part) {
        return datePartExpressionInternal("(" + inputDateExpression + ") AT TIME ZONE 'UTC'", part);
    }

    @Override
    public String dateonlyPartExpression(String inputDateExpression, DatePart part) {
        return datePartExpressionInternal("(" + inputDateExpression + ")", part);
    }

    @Override
    public String datetimenotzPartExpression(String inputDateExpression, DatePart part) {
        return datePartExpressionInternal("(" + inputDateExpression + ")", part);
    }

    /**
     * Maps each supported part to an EXTRACT call or a Vertica function; any other part throws
     * NotImplementedException naming the part.
     */
    private String datePartExpressionInternal(String inputExpression, DatePart part) {
        switch(part) {
            case DAY_OF_MONTH:
                return "EXTRACT(DAY FROM " + inputExpression + ")";
            case HOUR_OF_DAY:
                return "EXTRACT(HOUR FROM " + inputExpression + ")";
            case MINUTE_OF_HOUR:
                return "EXTRACT(MINUTE FROM " + inputExpression + ")";
            case SECOND_OF_MINUTE:
                // FLOOR drops any fraction carried by the seconds value, so 12.345 seconds gives
                // 12.
                return "FLOOR(EXTRACT(SECOND FROM " + inputExpression + "))";
            case MILLISECOND_OF_SECOND:
                // The modulo keeps only the part below one second: an extracted value of 12345
                // yields 345.
                return "FLOOR(EXTRACT(MILLISECONDS FROM " + inputExpression + ")) % 1000";
            case MONTH_OF_YEAR:
                return "EXTRACT(MONTH FROM " + inputExpression + ")";
            case WEEK_OF_YEAR:
                // WEEK_ISO gives the ISO week number rather than a calendar-week count.
                return "WEEK_ISO(" + inputExpression + ")";
            case QUARTER_OF_YEAR:
                return "EXTRACT(QUARTER FROM " + inputExpression + ")";
            case YEAR:
                return "EXTRACT(YEAR FROM " + inputExpression + ")";
            case DAY_OF_WEEK:
                return "EXTRACT(ISODOW FROM " + inputExpression + ")";
            case SECOND_FROM_EPOCH:
                return "EXTRACT(EPOCH FROM " + inputExpression + ")";
            case MILLIS_FROM_EPOCH:
                // Epoch seconds times 1000, with no rounding applied.
                return "(EXTRACT(EPOCH FROM " + inputExpression + ") * 1000)";
            default:
                throw new NotImplementedException(String.format("Date part '%s' is not supported on Vertica", part));
        }
    }

    /**
     * Appends S to the unit and quotes the whole text as one literal: value 3 with unit DAY gives
     * '3 DAYS'.
     */
    @Override
    public String timeRange(String value, String unit) {
        return quoteString(value + " " + unit + "S");
    }

    private String atGmtTimezone(String dateExpression) {
        return dateExpression + " AT TIME ZONE 'GMT'";
    }

    /**
     * Shifts the input to GMT before truncating, so boundaries fall on GMT days and hours, then
     * casts back to TIMESTAMPTZ. The date-only variant casts the truncated value to DATE and the
     * timezone-less variant returns it as is.
     */
    @Override
    public String dateTrunc(String inputDateExpression, DateRounding rounding) {
        String dateAtGmt = atGmtTimezone(inputDateExpression);
        return "CAST(" + dateTruncInternal(dateAtGmt, rounding) + " as TIMESTAMPTZ)";
    }

    @Override
    public String dateonlyTrunc(String inputDateExpression, DateRounding rounding) {
        return "CAST(" + dateTruncInternal(inputDateExpression, rounding) + " as DATE)";
    }

    @Override
    public String datetimenotzTrunc(String inputDateExpression, DateRounding rounding) {
        return dateTruncInternal(inputDateExpression, rounding);
    }

    /**
     * The rounding's toString is inserted verbatim between single quotes as the DATE_TRUNC unit,
     * so each rounding name must be a unit the database accepts.
     */
    private String dateTruncInternal(String expressionToTrunc, DateRounding rounding) {
        return "DATE_TRUNC('" + rounding.toString() + "'," + expressionToTrunc + ")";
    }

    /**
     * Column names are treated as case sensitive.
     */
    @Override
    public boolean hasCaseInsensitiveColumns() {
        return false;
    }

    /**
     * Runs after a connection is opened. A null or empty search path is skipped; otherwise the
     * path is appended to SET search_path exactly as configured, without quoting.
     */
    @Override
    public void executePostConnectTasks(SQLConnectionData connData, SQLConnectionWrapper connection) throws SQLException {
        if (connData.getSchemaSearchPath() != null && connData.getSchemaSearchPath().length() > 0) {
            SQLUtils.safeExec(connection, "SET search_path TO " + connData.getSchemaSearchPath());
        }
    }

    /**
     * Both varchar lengths come from application parameters and default to 16200 when unset.
     */
    @Override
    public int getMaxPossibleVarcharLen() {
        return ApplicationConfigurator.getParams().getIntParam("dku.sql.vertica.maxVarcharLength", 16200);
    }

    @Override
    public int getDefaultVarcharLen() {
        return ApplicationConfigurator.getParams().getIntParam("dku.sql.vertica.defaultVarcharLength", 16200);
    }

    /**
     * Uses the parent helper that limits rows with a LIMIT clause.
     */
    @Override
    public String getLimitedQuery(String query, long limit) {
        return getLimitedQueryUsingLimit(query, limit);
    }

    /**
     * Regions in which a semicolon is not taken as a statement separator: single-line and nested
     * multi-line comments, plain, escaped and dollar-quoted string literals, and double-quoted
     * identifiers.
     */
    @Override
    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
        return new QuotedPortionFinderFactory[] {QuotedPortionFinders.SingleLineCommentFinder.META,
                QuotedPortionFinders.NestedMultiLineCommentFinder.META,
                QuotedPortionFinders.PostgresStringLiteralFinder.META,
                QuotedPortionFinders.DoubleQuotedNoEscapeFinder.META,
                QuotedPortionFinders.EscapedStringLiteralFinder.META,
                QuotedPortionFinders.PostgresDollarQuotedLiteralFinder.META};
    }

    /**
     * Named WINDOW clauses and NULLS FIRST/LAST ordering are both reported as unsupported.
     */
    @Override
    public boolean supportsNamedWindows() {
        return false;
    }

    @Override
    public boolean supportsNullsOrdering() {
        return false;
    }

    /**
     * Calls the parent first so these Vertica registrations are made after the generic ones; each
     * translator turns its parameter expressions into SQL text.
     */
    @Override
    protected void initOperators() {
        super.initOperators();

        addGenericFunction(OperatorType.HASH, "HASH", Arity.UNARY);

        addOperator(new Function(this, OperatorType.SHA256, Arity.UNARY) {
            @Override
            public String apply(Expr[] params) {
                String column = toSQLNoBrackets(params[0]);
                return "SHA256(" + column + ")";
            }
        });

        addOperator(new Function(this, OperatorType.SHA512, Arity.UNARY) {
            @Override
            public String apply(Expr[] params) {
                String column = toSQLNoBrackets(params[0]);
                return "SHA512(" + column + ")";
            }
        });

        // Nests calls two arguments at a time from the right: a, b, c becomes CONCAT(a, CONCAT(b,
        // c)). Fewer than two arguments throw IllegalArgumentException.
        addOperator(new Function(this, OperatorType.CONCAT, Arity.NARY) {
            @Override
            public String apply(Expr[] params) {
                String first = toSQLNoBrackets(params[0]);
                String second;
                if (params.length == 2) {
                    second = toSQLNoBrackets(params[1]);
                } else if (params.length > 2) {
                    second = apply(Arrays.copyOfRange(params, 1, params.length));
                } else {
                    throw new IllegalArgumentException("CONCAT requires at least two arguments");
                }
                return "CONCAT(" + first + ", " + second + ")";
            }
        });

        // With three arguments the value is read in the first zone, reduced to a plain TIMESTAMP
        // and placed in the third zone. With a non-null second argument the input is cast to
        // TIMESTAMP and placed in that zone. Otherwise the bracketed input is returned unchanged.
        addOperator(new Function(this, OperatorType.FROM_TIMEZONE, Arity.BINARY) {
            @Override
            public String apply(Expr[] params) {
                if (params.length > 2) {
                    return "CAST((" + toSQLNoBrackets(params[0]) + " AT TIME ZONE " + toSQLNoBrackets(params[1]) + ")  AS TIMESTAMP) AT TIME ZONE " + toSQLNoBrackets(params[2]);
                }
                if (params.length > 1 && params[1] != null) {
                    return "CAST(" + toSQLNoBrackets(params[0]) + " AS TIMESTAMP) AT TIME ZONE " + toSQLNoBrackets(params[1]);
                }
                return toSQLWithBrackets(params[0]);
            }
        });

        // Produces a typed NULL: no argument gives a bare NULL, one argument casts NULL to that
        // type with length -1, and a second argument supplies the varchar length. Three or more
        // arguments fail validation.
        addOperator(new Function(this, OperatorType.NULL, Arity.NARY) {
            @Override
            public boolean checkNumberOfParameters(int count) {
                return count < 3;
            }

            @Override
            public String apply(Expr[] params) {
                validateNumberOfParameters(params);
                if (params.length == 0) {
                    return "NULL";
                }
                final Type type = getParamAs(params[0], Type.class);
                final Integer maxLength = params.length > 1 ? getParamAs(params[1], Integer.class) : Integer.valueOf(-1);
                return cast("NULL", null, type, maxLength);
            }
        });

        // Each string-to-temporal conversion wraps the input in parentheses and appends the
        // matching cast.
        addOperator(new SimpleUnaryFunction(OperatorType.STRING_TO_TIMESTAMPTZ, "(", ")::TIMESTAMPTZ"));
        addOperator(new SimpleUnaryFunction(OperatorType.STRING_TO_DATE, "(", ")::DATE"));
        addOperator(new SimpleUnaryFunction(OperatorType.STRING_TO_TIMESTAMP, "(", ")::TIMESTAMP"));

        // Takes end, start and a constant part name, in that order. MONTH, QUARTER and YEAR start
        // from DATEDIFF in months and subtract the sign of that count when the day-of-month
        // difference has the opposite sign. Start on day 31 and end on day 1 of the next month:
        // the month count is 1, the day difference is -30, the product is negative, so the result
        // becomes 0.
        addOperator(new Function(this, OperatorType.DATEDIFF, Arity.NARY) {

            @Override
            public String apply(Expr[] params) {
                String end = toSQLNoBrackets(params[0]);
                String start = toSQLNoBrackets(params[1]);
                String datePart = getParamAs(params[2], String.class);
                switch(datePart) {
                    case "YEAR": {
                        String dateDiff = "(" + datePartExpression(end, DatePart.DAY_OF_MONTH) + "-" + datePartExpression(start, DatePart.DAY_OF_MONTH) + ")";
                        String rawRes = "DATEDIFF(mm, " + start + ", " + end + ")";
                        rawRes = rawRes + " - (CASE WHEN " + dateDiff + "*" + rawRes + " < 0 THEN SIGN(" + rawRes + ") ELSE 0 END)";

                        // Dividing the corrected month count by 12 and truncating gives whole
                        // years: 11 months give 0 and 25 give 2. The result is cast to BIGINT.
                        return cast("TRUNC((" + rawRes + ")/12)", null, Type.BIGINT, -1);
                    }
                    case "QUARTER": {
                        String dateDiff = "(" + datePartExpression(end, DatePart.DAY_OF_MONTH) + "-" + datePartExpression(start, DatePart.DAY_OF_MONTH) + ")";
                        String rawRes = "DATEDIFF(mm, " + start + ", " + end + ")";
                        rawRes = rawRes + " - (CASE WHEN " + dateDiff + "*" + rawRes + " < 0 THEN SIGN(" + rawRes + ") ELSE 0 END)";

                        return cast("TRUNC((" + rawRes + ")/3)", null, Type.BIGINT, -1);
                    }
                    case "MONTH": {
                        String dateDiff = "(" + datePartExpression(end, DatePart.DAY_OF_MONTH) + "-" + datePartExpression(start, DatePart.DAY_OF_MONTH) + ")";
                        String rawRes = "DATEDIFF(mm, " + start + ", " + end + ")";
                        return "(" + rawRes + " - (CASE WHEN " + dateDiff + "*" + rawRes + " < 0 THEN SIGN(" + rawRes + ") ELSE 0 END))";
                    }
                    // Shorter units divide the difference in seconds and truncate toward zero:
                    // 864000 seconds give 10 days and 1 week. SECOND returns the raw difference.
                    case "WEEK": return cast("TRUNC(DATEDIFF(ss, " + start + ", " + end + ")/3600/24/7)", null, Type.BIGINT, -1);
                    case "DAY": return cast("TRUNC(DATEDIFF(ss, " + start + ", " + end + ")/3600/24)", null, Type.BIGINT, -1);
                    case "HOUR": return cast("TRUNC(DATEDIFF(ss, " + start + ", " + end + ")/3600)", null, Type.BIGINT, -1);
                    case "MINUTE": return cast("TRUNC(DATEDIFF(ss, " + start + ", " + end + ")/60)", null, Type.BIGINT, -1);
                    case "SECOND": return "DATEDIFF(ss, " + start + ", " + end + ")";
                    default:
                        // Any other part name throws IllegalArgumentException.
                        throw new IllegalArgumentException("Unknown datepart: '" + datePart + "'");
                }
            }
        });

        // OVER () has no partition, so the discrete percentile is taken over all rows; a constant
        // fraction of 0.5 yields percentile_disc(0.5).
        addOperator(new Function(this, OperatorType.PERCENTILE_APPROX_WIN, Arity.BINARY) {
            @Override
            public String apply(Expr[] params) {
                String column = toSQLNoBrackets(params[0]);
                double value = getParamAs(params[1], Double.class).doubleValue();
                return "percentile_disc(" + value + ") WITHIN GROUP (ORDER BY " + column + ") OVER ()";
            }
        });

        addOperator(new Function(this, OperatorType.REGEX_LIKE, Arity.BINARY) {
            @Override
            public String apply(Expr[] params) {
                String input = toSQLNoBrackets(params[0]);
                String regex = toSQLNoBrackets(params[1]);
                return "REGEXP_LIKE(" + input + ", " + regex + ")";
            }
        });

        // Only temporal target types are handled; others throw NotImplementedException. The third
        // argument's pattern goes through toDateFormat with parsing enabled, and the zone comes
        // from the fifth argument when present, else UTC; the fourth argument is not read.
        // Date-only uses TO_DATE, timezone-less uses TO_TIMESTAMP, and other temporal types parse
        // a timestamp and place it in the zone.
        addOperator(new Function(this, OperatorType.PARSE, Arity.NARY) {
            @Override
            public String apply(Expr[] params) {
                validateMinNumberOfParameters(params, 2);
                String inputColumn = toSQLNoBrackets(params[0]);
                final Type requestedType = getParamAs(params[1], Type.class);
                if (requestedType.isTemporal()) {
                    validateMinNumberOfParameters(params, 3);
                    String jodaFormat = getParamAs(params[2], String.class);
                    String timeZone = params.length > 4 ? getParamAs(params[4], String.class) : "UTC";
                    String dbFormat = toDateFormat(jodaFormat, true);
                    if (requestedType == Type.DATEONLY) {
                        return "TO_DATE(" + inputColumn  + ","+quoteString(dbFormat)+")";
                    }

                    if (requestedType == Type.DATETIMENOTZ) {
                        return "TO_TIMESTAMP(" + inputColumn  + ","+quoteString(dbFormat)+")";
                    }

                    return "(TO_TIMESTAMP(" + inputColumn  + ","+quoteString(dbFormat)+") AT TIME ZONE " + quoteString(timeZone) + ")";
                }
                throw new NotImplementedException("parse as not date");
            }
        });

        // Formats temporal values with to_char, converting the pattern with parsing disabled. The
        // zone shift is applied only to timestamp types with a non-blank zone other than UTC, so a
        // UTC zone formats the value as stored.
        addOperator(new Function(this, OperatorType.FORMAT, Arity.NARY) {
            @Override
            public String apply(Expr[] params) {
                validateMinNumberOfParameters(params, 2);
                String inputColumn = toSQLNoBrackets(params[0]);
                final Type requestedType = getParamAs(params[1], Type.class);
                if (requestedType.isTemporal()) {
                    validateMinNumberOfParameters(params, 3);
                    String jodaFormat = getParamAs(params[2], String.class);
                    String timeZone = params.length > 4 ? getParamAs(params[4], String.class) : "UTC";

                    String dbFormat = toDateFormat(jodaFormat, false);

                    if (requestedType.isTimestamp() && StringUtils.isNotBlank(timeZone) && !StringUtils.equals("UTC",timeZone)) {
                        inputColumn = inputColumn+ " at time zone "+quoteString(timeZone);
                    }

                    return "to_char(" + inputColumn + "," + quoteString(dbFormat) + ")";
                }
                throw new NotImplementedException("parse as not date");
            }
        });

        // The argument is cast to INTEGER before FACTORIAL and the result is cast back to INTEGER.
        addOperator(new Function(this, OperatorType.FACT, "FACTORIAL", Arity.UNARY) {
            @Override
            public String apply(Expr[] params) {
                validateNumberOfParameters(params);
                return "CAST(FACTORIAL(CAST(" + toSQLNoBrackets(params[0]) + " AS INTEGER)) AS INTEGER)";
            }
        });

        addGenericFunction(OperatorType.DEGREES, "DEGREES", Arity.UNARY);
        addGenericFunction(OperatorType.RADIANS, "RADIANS", Arity.UNARY);
        addGenericFunction(OperatorType.COSH, "COSH", Arity.UNARY);
        addGenericFunction(OperatorType.SINH, "SINH", Arity.UNARY);
        addGenericFunction(OperatorType.TANH, "TANH", Arity.UNARY);
        addGenericFunction(OperatorType.ATAN2, "ATAN2", Arity.BINARY);

        // BTRIM trims both ends of the string.
        addGenericFunction(OperatorType.TRIM, "BTRIM", Arity.UNARY);

        // INSTR returns a 1-based position, or 0 when absent, so subtracting 1 gives a 0-based
        // index or -1; COALESCE turns a null needle into an empty string. The last-index form
        // passes -1 as start so the search runs backward from the end.
        addOperator(new SimpleBinaryFunction(OperatorType.INDEX_OF, "(INSTR(", ", COALESCE(", ", '')) - 1)", false));
        addOperator(new SimpleBinaryFunction(OperatorType.LAST_INDEX_OF, "(INSTR(", ", COALESCE(", ", ''), -1) - 1)", false));

        addGenericFunction(OperatorType.DEC2HEX, "TO_HEX", Arity.UNARY);

        // The from and to sets must be constants and are quoted as literals. When the input is a
        // LOWER expression, its result is first cast to a varchar of the maximum configured
        // length.
        addOperator(new Function(this, OperatorType.TRANSLATE, Arity.TERNARY) {
            @Override
            public String apply(Expr[] params) {
                validateNumberOfParameters(params);
                final boolean hasLower = params[0] instanceof OperatorExpr && ((OperatorExpr)params[0]).op == OperatorType.LOWER;
                final String column = toSQLNoBrackets(params[0]);
                final String from = getParamAs(params[1], String.class);
                final String to = getParamAs(params[2], String.class);
                return String.format("TRANSLATE(%s, %s, %s)",
                        // the output of LOWER is cast to a varchar before TRANSLATE
                        hasLower ? cast(column, Type.STRING, Type.STRING, getMaxPossibleVarcharLen()) : column,
                        quoteString(from),
                        quoteString(to));
            }
        });
    }

    /**
     * When search and replacement are constant strings and the replacement is longer, the input is
     * cast to a length that keeps the worst-case output within 65000 characters. For search a and
     * replacement abc, 65000 * 1 / 3 gives 21666 by integer division, and 21666 * 3 = 64998.
     */
    @Override
    protected String makeSimpleReplace(AbstractOperator op, Expr[] params) {
        if ((params[1] instanceof ConstExpr) && (params[2] instanceof ConstExpr)  &&
            (((ConstExpr) params[1]).value instanceof String)  && (((ConstExpr) params[2]).value instanceof String)) {
            String replacedStr = (String) ((ConstExpr) params[1]).value;
            String replacementStr = (String) ((ConstExpr) params[2]).value;
            String expr = op.toSQLNoBrackets(params[0]);
            // An empty search string, or one at least as long as its replacement, skips this
            // branch and falls through to the parent version.
            if (replacedStr.length() > 0 && replacedStr.length() < replacementStr.length()) {
                int maximumInputLength = 65000 * replacedStr.length() / replacementStr.length();
                return "REPLACE(CAST((" + expr + ") AS VARCHAR("+maximumInputLength+")), " + quoteString(replacedStr) + ", " + quoteString(replacementStr) + ")";
            }

        } else if (params[0] instanceof ConstExpr && (((ConstExpr) params[0]).value instanceof String)) {
            // When only the source is a constant string, it is cast to VARCHAR(65000) and the
            // other two arguments are translated as expressions.
            String sourceStr = (String) ((ConstExpr) params[0]).value;
            int maximumInputLength = 65000;// the lengths of the replaced and replacement strings are unknown here
            return "REPLACE(CAST((" + quoteString(sourceStr) + ") AS VARCHAR(" + maximumInputLength + ")), " + op.toSQLNoBrackets(params[1]) + ", " + op.toSQLNoBrackets(params[2]) + ")";
        }

        return super.makeSimpleReplace(op, params);
    }

    /**
     * Only a type named timestamp, in any letter case, counts as lacking time-zone information;
     * timestamptz does not, and the JDBC code is ignored.
     */
    @Override
    public boolean lacksTimezoneInfo(String type, int sqlType) {
        return "timestamp".equalsIgnoreCase(type);
    }

    @Override
    public int getIdentifiersMaxLength() {
        return 128;
    }

    @Override
    public boolean supportsInDatabaseCharts() {
        return true;
    }

    /**
     * The string-to-boolean case compares the VARCHAR(100) form of the input with the empty
     * string, and the expression text is inserted three times in the CASE. Every other source and
     * target pair goes to the parent cast.
     */
    @Override
    protected String cast(String expr, Type srcType, Type dstType, int varcharLen) {
        // special treatment for vertica when casting string columns to booleans:
        // empty string cast to null
        if (dstType == Type.BOOLEAN && srcType == Type.STRING) {
            return "CASE WHEN (" + expr + ") IS NULL OR CAST(" + expr + " AS VARCHAR(100)) = '' THEN NULL ELSE CAST(" + expr + " AS BOOLEAN) END";
        } else {
            return super.cast(expr, srcType, dstType, varcharLen);
        }
    }

    /**
     * Adds first and last non-null aggregates, with all four capability flags true, to the map
     * returned by the parent, then returns that same map.
     */
    @Override
    public Map<SQLAggregateType, SQLAggregateAbility> getAggregationAbilities() {
        Map<SQLAggregateType, SQLAggregateAbility> base = super.getAggregationAbilities();
        base.put(SQLAggregateType.FIRST_NOTNULL, new SQLAggregateAbility(true, true, true, true));
        base.put(SQLAggregateType.LAST_NOTNULL, new SQLAggregateAbility(true, true, true, true));
        return base;
    }

    /**
     * A text fragment that is exactly one letter, digit or double quote is wrapped in double
     * quotes, an inner quote becoming two backslashes and a quote; text T becomes "T". Longer
     * fragments and other characters pass through unchanged.
     */
    @Override
    public String toDateFormatPart(FormatPatternPart formatPatternPart, boolean for_parsing, boolean isIsoYearPresent) {
        if (formatPatternPart.type == FormatPatternPartType.TEXT) {
            Pattern toEscapePattern = Pattern.compile("[a-zA-Z0-9\"]");
            if (toEscapePattern.matcher(formatPatternPart.text).matches()) {
                return "\"" + formatPatternPart.text.replace("\"", "\\\\\"") + "\"";
            } else {
                return formatPatternPart.text;
            }
        }

        // the "FM" prefix strips the padding of full month and day names
        if (formatPatternPart.type == FormatPatternPartType.MONTH &&
                !formatPatternPart.numeric &&
                !formatPatternPart.shortened) {
            return "FMMonth";
        }

        if (formatPatternPart.type == FormatPatternPartType.DAYOFWEEK &&
                !formatPatternPart.numeric &&
                !formatPatternPart.shortened) {
            return "FMDay";
        }

        return super.toDateFormatPart(formatPatternPart, for_parsing, isIsoYearPresent);
    }

    /**
     * Rejects clock-hour fields whether parsing or formatting; every other part is accepted.
     */
    @Override
    public SQLCapability canFormatDatePart(FormatPatternPart formatPatternPart, boolean forParsing) {
        if (formatPatternPart.type == FormatPatternPartType.CLOCKHOUR || formatPatternPart.type == FormatPatternPartType.CLOCKHOUROFHALFDAY) {
            return SQLCapability.nok("Cannot handle clock hour");
        }
        return SQLCapability.ok();
    }

    @Override
    public String getId() {
        return "Vertica";
    }

    /**
     * Lists views whose names start with DSSVIEW_; the @ escape makes the underscore literal
     * rather than a one-character wildcard. The schema condition from
     * getSchemaConditionForListingViews is appended.
     */
    @Override
    public String getLeftoverPipelineViewsQuery(String schema) {
        return "SELECT table_schema, table_name FROM v_catalog.views " +
                "WHERE table_name LIKE 'DSSVIEW@_%' ESCAPE '@'" +
                getSchemaConditionForListingViews(schema, "table_schema", "");
    }

    /**
     * Uses the parent helper for a LOG that takes a single argument.
     */
    @Override
    public String getLogClause(double base, String expr) {
        return getLogClauseForSingleArgumentLog(base, expr);
    }

    /**
     * Each of these three factories builds a new writer on every call, passing this dialect and
     * the fixed flags shown.
     */
    @Override
    public UpsertWriter getUpsertWriter() {
        return new MergeIntoUpsertWriter(this, false, false, false, false);
    }

    @Override
    public UpdateSelectWriter getUpdateSelectWriter() {
        return new UpdateFromUpdateSelectWriter(this, false, false);
    }

    @Override
    public MaterializedTemporaryTableWriter getMaterializedTemporaryTableWriter() {
        return new RegularTableLikeMaterializedTemporaryTableWriter(this, true, false);
    }
}
