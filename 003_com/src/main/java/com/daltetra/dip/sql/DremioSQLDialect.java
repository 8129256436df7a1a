/*
 * Adapts the generic SQL dialect to Dremio by overriding GenericSQLDialect hooks, and leaves the
 * parent's behaviour in place wherever a case is not handled here. It covers type mapping, reading
 * timestamps back as DSS strings, rewriting table names found through JDBC metadata into a
 * catalog-quoted form, and building Dremio SQL for date parts, truncation, DATEDIFF and timezone
 * conversion. Table names take a set path: postProcessTableFoundThroughJDBCMetadataSearch puts the
 * quoting into the schema, and getQuotedTableFullName then inserts that schema verbatim. The
 * capability methods return false for indexing, commit/rollback, batch updates, prepared-statement
 * inserts and NULLS ordering.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.pivot.backend.sql.queries.InputTable;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DremioSQLDialect extends GenericSQLDialect {
    public static final boolean DREMIO_IS_SHIT = true;

    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Dataset dataset) {
        // TINYINT and SMALLINT are both widened to SQL int. STRING maps to a very wide varchar and
        // also passes extra JDBC type codes (ARRAY, CHAR, OTHER, long and national varchars, TIME)
        // to the mapping. Every other DSS type takes the parent's mapping.
        switch (schemaColumn.getType()) {
            case TINYINT:
                return new DSSTypeSQLMapping(Type.TINYINT, Types.INTEGER, "int");
            case SMALLINT:
                return new DSSTypeSQLMapping(Type.SMALLINT, Types.INTEGER, "int");
            case FLOAT:
                return new DSSTypeSQLMapping(Type.FLOAT, Types.FLOAT, "float");
            case DOUBLE:
                return new DSSTypeSQLMapping(Type.DOUBLE, Types.DOUBLE, "double");
            case STRING:
                return new DSSTypeSQLMapping(Type.STRING, Types.VARCHAR, "varchar(999999999)",
                        Types.ARRAY, Types.CHAR, Types.OTHER, Types.LONGNVARCHAR, Types.LONGVARCHAR, Types.NVARCHAR,
                        Types.TIME);
            default:
                return super.getSQLType(schemaColumn, dataset);
        }
    }

    @Override
    public boolean lacksTimezoneInfo(String sqlTypeName, int sqlPrecision) {
        return true; // dremio does not return timezone info
    }

    @Override
    public String getValueAsDSSString(ResultSet rs, int sqlType, int colIdx, SchemaColumn schemaColumn,
            boolean normalizeDoubles, boolean timestampNoTzAsDate, DateTimeZone assumedTz) throws SQLException {
        Type dssType = schemaColumn.getType();
        // Only TIMESTAMP columns get special handling. For DATE read as a no-timezone timestamp,
        // the padded text is parsed in assumedTz and printed as UTC ISO with a trailing Z. For
        // example, "2020-01-02 03:04:05.0" becomes "...05.000", and with assumedTz at +02:00 it
        // prints "2020-01-02T01:04:05.000Z". Any other case falls through to the parent.
        switch (sqlType) {
            case Types.TIMESTAMP:
                if (dssType == Type.DATETIMENOTZ) {
                    return getCleanTimestampStringFromDremio(rs, colIdx);
                }
                if (dssType == Type.DATE && timestampNoTzAsDate) {
                    ensureThreadLocalsAreHere();
                    String s = getCleanTimestampStringFromDremio(rs, colIdx);
                    // A null or blank cell gives null, so the parse below never sees empty text.
                    if (StringUtils.isBlank(s)) {
                        return null;
                    }
                    // The pattern expects a millisecond field, so it relies on the ".000" padding
                    // done by getCleanTimestampStringFromDremio.
                    DateTimeFormatter sdf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(assumedTz);
                    return ISODateTimeFormat.dateHourMinuteSecondMillis().withZone(DateTimeZone.UTC)
                            .print(sdf.parseDateTime(s)) + "Z";
                }
                break;

            default:
                break;
        }
        return super.getValueAsDSSString(rs, sqlType, colIdx, schemaColumn, normalizeDoubles, timestampNoTzAsDate,
                assumedTz);
    }

    /**
     * Null passes through unchanged. Only a trailing ".0" is padded, so "2021-05-06 07:08:09.0"
     * becomes "2021-05-06 07:08:09.000" and any other text is returned as read.
     */
    private static String getCleanTimestampStringFromDremio(ResultSet rs, int colIdx) throws SQLException {
        String stringFromDremio = rs.getString(colIdx);
        // Dremio can return a timestamp ending with ".0", which strict JodaTime parsing rejects:
        // pad it to three fractional digits
        if (stringFromDremio != null && stringFromDremio.endsWith(".0")) {
            return stringFromDremio + "00";
        }
        return stringFromDremio;
    }

    @Override
    public int getMaxPossibleVarcharLen() {
        // No maximum varchar length
        return -1;
    }

    @Override
    public String getQuotedTableFullName(String catalog, String schema, String table) {
        // Only the catalog and the table are quoted. The schema is used as given, so a schema
        // already built with quoting by postProcessTableFoundThroughJDBCMetadataSearch is not
        // quoted a second time. A blank catalog and a null schema are left out, but an empty
        // non-null schema still adds a component. The parts are joined with dots.
        String quotedCatalog = StringUtils.isBlank(catalog) ? null : quoteIdentifier(catalog);
        String quotedSchema = schema;
        String quotedTable = quoteIdentifier(table);
        List<String> components = new ArrayList<>();
        if (quotedCatalog != null) {
            components.add(quotedCatalog);
        }
        if (quotedSchema != null) {
            components.add(quotedSchema);
        }
        components.add(quotedTable);
        return StringUtils.join(components, ".");
    }

    @Override
    public SQLUtils.SQLTable postProcessTableFoundThroughJDBCMetadataSearch(SQLUtils.SQLTable input) {
        // Input that does not fit the expected shape (a catalog present, or no schema) is logged
        // and returned unchanged, without quoting.
        if (input.getCatalog() != null) {
            logger.warn("Dremio returned a catalog ?!: " + JSON.log(input));
            return input;
        }
        String tableSchema = input.getSchemaNullIfBlank();
        if (tableSchema == null) {
            logger.warn("Dremio did not return a schema ?!: " + JSON.log(input));
            return input;
        }
        String tableName = input.getTable();
        // Nested case: the first dotted chunk is treated as the catalog and quoted, and the rest
        // stays raw. For example, schema "src.folder.sub" with table "t" gives catalog null,
        // schema quoteIdentifier("src") + ".folder.sub", and table "t".
        if (tableSchema.contains(".")) {
            // this is how we handle dremio tables that are two levels of schemas deep (i.e schema name contains a dot)
            logger.info(". found in Dremio schema name -> quoting only the catalog part: schema=" + tableSchema
                    + "  table=" + tableName);
            // StringUtils.split drops empty tokens, so consecutive dots do not produce empty
            // chunks.
            String[] dotChunks = StringUtils.split(tableSchema, '.');
            assert dotChunks.length > 1; // we contain a dot...
            String actualCatalog = dotChunks[0];
            String actualSchema = StringUtils.join(Arrays.copyOfRange(dotChunks, 1, dotChunks.length), '.');
            // When the remaining schema begins with that fixed dotted source name, the name is
            // wrapped in double quotes so its inner dots are not read as path separators.
            if (actualSchema.startsWith("samples.dremio.com")) {
                actualSchema = actualSchema.replaceAll("^samples.dremio.com", "\"samples.dremio.com\"");
                logger.debug("actualSchema replaced: " + actualSchema);
            }
            String fixedUpSchema = quoteIdentifier(actualCatalog) + "." + actualSchema;
            return new SQLUtils.SQLTable(null, fixedUpSchema, tableName, input.getRemarks(), input.isTrueTable());
        } else {
            // this is how we handle dremio tables that are one single level of schemas deep (i.e schema name does not
            // contain a dot)
            logger.info("No . in Dremio schema name -> table at root of catalog, quoting the entire schema: schema="
                    + tableSchema + "  table=" + tableName);
            // Single-level case: the whole schema is quoted as one identifier and no catalog is
            // set.
            return new SQLUtils.SQLTable(null, quoteIdentifier(tableSchema), tableName, input.getRemarks(),
                    input.isTrueTable());
        }
    }

    @Override
    public String postProcessSchemaPatternForJDBCMetadataSearch(String input) {
        if (input == null) {
            return null;
        }
        // Every double quote is removed, so a quoted form such as "\"src\".folder" is searched as
        // src.folder.
        return input.replaceAll("\"", ""); // dremio quotes (and by precedence sql dialect too) encapsulate the patterns
                                           // as if they were identifiers
    }

    @Override
    protected void initOperators() {
        // The parent's operators are registered first. The Dremio operators are added after them,
        // and the removal below acts on the inherited REGEXP_SUBSTR entry.
        super.initOperators();
        addOperator(new QueryUtils.Operator(this, QueryUtils.OperatorType.DATEDIFF, null, QueryUtils.Arity.NARY,
                SQLPriority.PLUS.priority) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                // Arguments arrive as (end, start, unit) and are emitted as DATEDIFF(start,end).
                // For example, (b, a, "DAY") gives DATEDIFF(a,b). Any unit other than DAY throws
                // NotImplementedException.
                validateMinNumberOfParameters(args, 3);
                String end = toSQLWithBracketsIfNeeded(args[0], SQLPriority.PLUS.priority);
                String start = toSQLWithBracketsIfNeeded(args[1], SQLPriority.PLUS.priority);
                String unit = getParamAs(args[2], String.class);
                switch (unit) {
                    case "DAY":
                        return "DATEDIFF(" + start + "," + end + ")";
                    default:
                        throw new NotImplementedException("Datediff with unit=" + unit + " not supported for Dremio");
                }
            }
        });
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.FROM_TIMEZONE, QueryUtils.Arity.BINARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                // The output depends on the arguments given. With a non-null third argument it
                // emits CONVERT_TIMEZONE(args[1], args[2], args[0]). With only a non-null second
                // argument the target zone is 'UTC'. Otherwise the bracketed expression is
                // returned unconverted.
                validateMinNumberOfParameters(args, 1);
                if (args.length > 2 && args[2] != null) {
                    return "CONVERT_TIMEZONE(" + toSQLNoBrackets(args[1]) + ", " + toSQLNoBrackets(args[2]) + ", "
                            + toSQLNoBrackets(args[0]) + ")";
                } else if (args.length > 1 && args[1] != null) {
                    return "CONVERT_TIMEZONE(" + toSQLNoBrackets(args[1]) + ", 'UTC', " + toSQLNoBrackets(args[0]) + ")";
                } else {
                    return toSQLWithBrackets(args[0]);
                }
            }
        });

        // dremio doesn't have REGEXP_SUBSTR, so we just remove it in our Dremio implementation
        removeOperator(QueryUtils.OperatorType.REGEXP_SUBSTR);
    }

    @Override
    public SQLUtils.SQLTable getSafeRandomTemporaryTableName(InputTable input, String catalog, String schema,
            String prefix, String suffix) {
        // When no schema is passed, it falls back to the input dataset table's schema, and it
        // throws ERR_MISSING_SCHEMA if that is blank too. The catalog argument is not used: the
        // result has a null catalog and a random name built from the prefix, with the suffix
        // appended.
        if (StringUtils.isBlank(schema)) {
            schema = input.table.getSchemaNullIfBlank();
        }
        if (StringUtils.isBlank(schema)) {// Still blank -> we have a problem :)
            throw new CodedRuntimeException(DatasetCodes.ERR_MISSING_SCHEMA,
                    "Cannot create temporary tables because schema for the dataset is not set. "
                            + "Open the settings for the input dataset and set a schema.");

        }
        return new SQLUtils.SQLTable(null, schema, getSafeRandomTemporaryTableName(prefix) + suffix);
    }

    @Override
    public String getLimitedQuery(String query, long size) {
        // Row limits are expressed with a LIMIT clause.
        return getLimitedQueryUsingLimit(query, size);
    }

    @Override
    public boolean supportsIndexing() {
        return false;
    }

    @Override
    public boolean supportsIndexingOnTemporaryTables() {
        return false;
    }

    @Override
    public String[] createTemporaryTableAs(SQLUtils.SQLTable table, String selectExpr) {
        // Temporary tables are created as ordinary tables with a single CREATE TABLE ... AS
        // statement, since no TEMPORARY keyword is emitted.
        return new String[] { "CREATE TABLE " + getQuotedTableFullName(table) + " AS " + selectExpr };
    }

    @Override
    public String createTemporaryTable(SQLUtils.SQLTable table, String columnListExpr) {
        return "CREATE TABLE " + getQuotedTableFullName(table) + " (" + columnListExpr + ") ";
    }

    @Override
    public boolean supportsNullsOrdering() {
        return false;
    }

    @Override
    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
        // No quoted-portion finders are supplied, so no portion of the text is excluded by this
        // dialect.
        return new QuotedPortionFinderFactory[] {};
    }

    @Override
    public boolean supportsInDatabaseCharts() {
        return true;
    }

    @Override
    public int getIdentifiersMaxLength() {
        return 128;
    }

    @Override
    public boolean supportsCommitAndRollback() {
        return false;
    }

    @Override
    public String datetimenotzPartExpression(String inputDateExpression, DatePart part) {
        // Date parts of no-timezone datetimes use the same expressions as datePartExpression.
        return datePartExpression(inputDateExpression, part);
    }

    @Override
    public String datePartExpression(String inputDateExpression, DatePart part) {
        // Most parts map to EXTRACT. Week uses WEEKOFYEAR, and SECOND_FROM_EPOCH casts the EPOCH
        // extraction to bigint. Unlisted parts throw NotImplementedException.
        switch (part) {
            case DAY_OF_MONTH:
                return "EXTRACT(DAY FROM " + inputDateExpression + ")";
            case HOUR_OF_DAY:
                return "EXTRACT(HOUR FROM " + inputDateExpression + ")";
            case MINUTE_OF_HOUR:
                return "EXTRACT(MINUTE FROM " + inputDateExpression + ")";
            case SECOND_OF_MINUTE:
                return "EXTRACT(SECOND FROM " + inputDateExpression + ")";
            case MONTH_OF_YEAR:
                return "EXTRACT(MONTH FROM " + inputDateExpression + ")";
            case WEEK_OF_YEAR:
                return "WEEKOFYEAR(" + inputDateExpression + ")";
            case QUARTER_OF_YEAR:
                return "EXTRACT(QUARTER FROM " + inputDateExpression + ")";
            case DAY_OF_WEEK: /* Dremio week of day starts from Sunday, so we remap it to Monday */
                // This turns DAYOFWEEK's Sunday=1 numbering into Monday=1 through Sunday=7. Sunday
                // (1) gives 1+MOD(6,7)=7, Monday (2) gives 1+MOD(7,7)=1, and Saturday (7) gives
                // 1+MOD(12,7)=6.
                return "(1 + MOD((DAYOFWEEK( " + inputDateExpression + ") + 5), 7))";
            case YEAR:
                return "EXTRACT(YEAR FROM " + inputDateExpression + ")";
            case SECOND_FROM_EPOCH:
                return "cast(EXTRACT(EPOCH FROM " + inputDateExpression + " ) as bigint)";
            default:
                throw new NotImplementedException(
                        String.format("Date part '%s' is not supported on Dremio", part.toString()));
        }
    }

    @Override
    public String dateonlyPartExpression(String inputDateExpression, DatePart part) {
        // This matches datePartExpression except that MINUTE_OF_HOUR and SECOND_OF_MINUTE have no
        // case here, so they throw. HOUR_OF_DAY is still accepted.
        switch (part) {
            case DAY_OF_MONTH:
                return "EXTRACT(DAY FROM " + inputDateExpression + ")";
            case HOUR_OF_DAY:
                return "EXTRACT(HOUR FROM " + inputDateExpression + ")";
            case MONTH_OF_YEAR:
                return "EXTRACT(MONTH FROM " + inputDateExpression + ")";
            case WEEK_OF_YEAR:
                return "WEEKOFYEAR(" + inputDateExpression + ")";
            case QUARTER_OF_YEAR:
                return "EXTRACT(QUARTER FROM " + inputDateExpression + ")";
            case DAY_OF_WEEK: /* Dremio week of day starts from Sunday, so we remap it to Monday */
                return "(1 + MOD((DAYOFWEEK( " + inputDateExpression + ") + 5), 7))";
            case YEAR:
                return "EXTRACT(YEAR FROM " + inputDateExpression + ")";
            case SECOND_FROM_EPOCH:
                return "cast(EXTRACT(EPOCH FROM " + inputDateExpression + " ) as bigint)";
            default:
                throw new NotImplementedException(
                        String.format("Date part '%s' is not supported on Dremio", part.toString()));
        }
    }

    @Override
    public String dateTrunc(String inputDateExpression, DateRounding rounding) {
        // The expression is used unchanged, with no timezone shift. Each rounding maps to
        // DATE_TRUNC with the same unit name, and any other rounding throws
        // SQLGenerationException.
        String dateAtGmt = inputDateExpression;
        switch (rounding) {
            case YEAR:
                return "DATE_TRUNC('YEAR', " + dateAtGmt + ")";
            case QUARTER:
                return "DATE_TRUNC('QUARTER', " + dateAtGmt + ")";
            case MONTH:
                return "DATE_TRUNC('MONTH', " + dateAtGmt + ")";
            case WEEK:
                return "DATE_TRUNC('WEEK', " + dateAtGmt + ")";
            case DAY:
                return "DATE_TRUNC('DAY', " + dateAtGmt + ")";
            case HOUR:
                return "DATE_TRUNC('HOUR', " + dateAtGmt + ")";
            case MINUTE:
                return "DATE_TRUNC('MINUTE', " + dateAtGmt + ")";
            case SECOND:
                return "DATE_TRUNC('SECOND', " + dateAtGmt + ")";
            default:
                throw new QueryUtils.SQLGenerationException("Date trunc with unit '" + rounding
                        + "' not implemented for Dremio");
        }
    }
    
    @Override
    public String datetimenotzTrunc(String inputDateExpression, DateRounding rounding) {
        // No-timezone datetimes are truncated exactly as in dateTrunc.
        return dateTrunc(inputDateExpression, rounding);
    }

    @Override
    public String dateonlyTrunc(String inputDateExpression, DateRounding rounding) {
        // Units from YEAR to DAY work as in dateTrunc. HOUR, MINUTE and SECOND are rejected as
        // meaningless for a date-only value.
        String dateAtGmt = inputDateExpression;
        switch (rounding) {
            case YEAR:
                return "DATE_TRUNC('YEAR', " + dateAtGmt + ")";
            case QUARTER:
                return "DATE_TRUNC('QUARTER', " + dateAtGmt + ")";
            case MONTH:
                return "DATE_TRUNC('MONTH', " + dateAtGmt + ")";
            case WEEK:
                return "DATE_TRUNC('WEEK', " + dateAtGmt + ")";
            case DAY:
                return "DATE_TRUNC('DAY', " + dateAtGmt + ")";
            case HOUR:
            case MINUTE:
            case SECOND:
                throw new QueryUtils.SQLGenerationException("Date trunc with unit '" + rounding
                        + "' not relevant for date only type");
            default:
                throw new QueryUtils.SQLGenerationException("Date trunc with unit '" + rounding
                        + "' not implemented for Dremio");
        }
    }

    @Override
    public boolean supportsBatchUpdates(SQLConnectionProvider.SQLConnectionData connData) {
        return false;
    }

    @Override
    public boolean supportsInsertWithPreparedStatement(SQLConnectionProvider.SQLConnectionData connData) {
        return false;
    }

    @Override
    public String getValueAsSQLString(Type type, String value) {
        // Null stays null. A DATE value is turned into a timestamp with dateToTimeStamp, then
        // formatted as a no-timezone datetime; other types use the parent's formatting.
        if (value == null) {
            return null;
        }
        if (type == Type.DATE) { // WTF, cannot do DATE without TIME !? ...
            return DKUtils.isoFormatReadableByDatetimeNoTzFormat(dateToTimeStamp(value));
        }
        return super.getValueAsSQLString(type, value);
    }

    @Override
    public String appendLiteralForInsertStatementFromValueAsSQLString(Type type, String value) {
        // A string literal gets the _utf8 charset introducer before its quoted text, and a null
        // string becomes the bare NULL keyword. Every other type takes the parent's literal.
        if (type == Type.STRING) { // specify charset
            if (value == null) {
                return "NULL";
            } else {
                return "_utf8" + quoteString(value);
            }
        } else {
            return super.appendLiteralForInsertStatementFromValueAsSQLString(type, value);
        }
    }

    @Override
    public String getId() {
        return "Dremio";
    }

    /**
     * This is the logger used by the metadata post-processing to report unexpected or nested
     * schema shapes.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.sqldialect.dremio");
}
