/*
 * Adapts the generic SQL dialect to H2, covering both SQL generation and JDBC value transfer.
 * Going out, fill binds string values into prepared statements and turns DATE values into
 * timestamps. Coming back, getValueAsDSSString reads TIMESTAMP columns as ISO strings, optionally
 * in an assumed zone. initOperators registers H2 renderings of query functions after the parent's
 * set. dateTrunc, datePartExpression and quoteDate build date expressions, mostly by pairing
 * FORMATDATETIME and PARSEDATETIME pinned to UTC, and the remaining overrides report what H2 can
 * do.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.connections.H2Connection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.QuotedPortionFinders;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class H2SQLDialect extends GenericSQLDialect {

    /**
     * Identifier returned by getId for this dialect.
     */
    public static final String DIALECT_ID = "H2";
    
    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Dataset dataset) {
        // Only STRING columns get an H2-specific mapping: varchar, plus the listed extra JDBC
        // types carried in the mapping. Every other column type falls back to the parent mapping.
        if (schemaColumn.getType() == Type.STRING) 
            return new DSSTypeSQLMapping(Type.STRING, Types.VARCHAR, "varchar", new Integer[]{Types.ARRAY, Types.CHAR, Types.OTHER, Types.LONGNVARCHAR, Types.LONGVARCHAR, Types.NVARCHAR, Types.TIME});
         else
             return super.getSQLType(schemaColumn, dataset);
    }
    
    
    @Override
    public void fill(PreparedStatement ps, Type dssType, int colIdx,
            String dssStrVal) throws SQLException {
        switch(dssType) {
        case DATE:
            // The check below shows that msSinceEpoch signals unparsable input with Long.MAX_VALUE
            // rather than by throwing.
            long timestamp = this.typeDate.msSinceEpoch(dssStrVal);
            if (timestamp == Long.MAX_VALUE) {
                /* Raise exception if parsing as a date fails */
                throw new IllegalArgumentException("Invalid date: " + dssStrVal);
            }
            
            // The epoch milliseconds become a JDBC Timestamp. Every non-DATE type goes through the
            // parent's binding.
            ps.setTimestamp(colIdx, new java.sql.Timestamp(timestamp));
            break;
        default:
            super.fill(ps, dssType, colIdx, dssStrVal);
            break;
        }
    }
    @Override
    public String getValueAsDSSString(ResultSet rs,
            int sqlType, int colIdx,
            SchemaColumn schemaColumn, boolean normalizeDoubles, boolean timestampNoTzAsDate, DateTimeZone assumedTz)
            throws SQLException {
        Type dssType = schemaColumn.getType();
        int jdbcType = sqlType;
        // Only TIMESTAMP columns get special reading here; every other JDBC type is read by the
        // parent.
        switch(jdbcType) {
        case Types.TIMESTAMP:
            if (dssType == Type.DATE) {
                // Makes sure the thread-local calendar exists before localCalendar.get() is used
                // below.
                ensureThreadLocalsAreHere();
                Timestamp ts;
                
                if (timestampNoTzAsDate) {
                    // When timestampNoTzAsDate is set, the zone-less stored value is read in
                    // assumedTz, or in the thread's local calendar when assumedTz is null. The
                    // resulting epoch milliseconds therefore shift with that zone.
                    ts = rs.getTimestamp(colIdx, assumedTz != null ? Calendar.getInstance(assumedTz.toTimeZone()) : localCalendar.get());
                    if (ts == null) return null;
                    return DKUtils.isoFormatReadableByDateFormat(ts.getTime());
                } else {
                    // Without the flag, the driver's default reading of the timestamp is used. A
                    // SQL NULL comes back as a null string.
                    ts = rs.getTimestamp(colIdx);
                    if (ts == null) return null;
                    return DKUtils.isoFormatReadableByDateFormat(ts.getTime());
                }
            } else {
            	// A TIMESTAMP column whose schema type is not DATE is passed through as the
            	// driver's string form.
            	return rs.getString(colIdx);
            }
        default:
            return super.getValueAsDSSString(rs, jdbcType, colIdx,
                    schemaColumn, normalizeDoubles, timestampNoTzAsDate, assumedTz);
        }
    }
    
    @Override
    public boolean canSQL99() {
        return false;
    }

    @Override
    public NaturalJoinSupport getNaturalJoinSupport() {
        return NaturalJoinSupport.INNER_ONLY;
    }

    @Override
    public boolean isNaturalJoinImplicitlyInner() {
        return true;
    }

    /**
     * 1024 * 1024 * 1024 = 1,073,741,824 characters.
     */
    @Override
    public int getMaxPossibleVarcharLen() {
    	return 1024 * 1024 * 1024;
    }
    
    /**
     * Builds CREATE TABLE ... AS SELECT over CSVREAD. The header argument is the raw column names
     * joined with the CSV separator, so columns a and b with ',' give 'a,b', while the SELECT list
     * uses quoted identifiers. Single quotes in the file name and header are doubled so they stay
     * inside the SQL literals. csvOpts is inserted as given. The table statement is built with a
     * new H2Connection, and its InfoMessages are not kept.
     */
    public String createCreateTableFromCsvStatementSQL(Dataset dataset, List<SchemaColumn> columns, String fileName, CSVFormatConfig csvConfig, String csvOpts) {
        List<String> columnNames = columns.stream().map(c -> c.getName()).collect(Collectors.toList());
        List<String> columnNamesQuoted = columnNames.stream().map(s -> quoteIdentifier(s)).collect(Collectors.toList());
        return getCreateTableStatementSQL(new H2Connection(), dataset, new InfoMessage.InfoMessages(), false)
               + " AS SELECT " + StringUtils.join(columnNamesQuoted, ',') 
               + " FROM CSVREAD('" + fileName.replace("'", "''") + "', " 
               + "'" + StringUtils.join(columnNames, csvConfig.getSeparatorStr()).replace("'", "''") + "', "
               + "'" + csvOpts + "')";
    }

    @Override
    protected String cast(String expr, Type exprType, Type requestedType, int maxLength) {
        if (requestedType == Type.DATE) {
            // A cast to DATE is written as a TIMESTAMP prefix on the expression; all other target
            // types use the parent cast.
            return "TIMESTAMP " + expr;
        } else {
            return super.cast(expr, exprType, requestedType, maxLength);
        }
    }

    @Override
    protected void initOperators() {
        super.initOperators();
        addGenericFunction(QueryUtils.OperatorType.STDDEV_SAMP, "STDDEV_SAMP", QueryUtils.Arity.UNARY);
        // TRANSLATE is emulated by nesting one REPLACE per character pair. For example,
        // ('ab','xy') on col gives REPLACE(REPLACE(col, 'a', 'x'), 'b', 'y').
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.TRANSLATE, QueryUtils.Arity.NARY) {
            private String replace(String str, String x, String y) {
                return "REPLACE(" + str + ", " + H2SQLDialect.this.quoteString(x) + ", " + H2SQLDialect.this.quoteString(y) + ")"; 
            }
            
            @Override
            public boolean checkNumberOfParameters(int nArgs) {
                // Exactly three arguments are accepted: the input, the from characters and the to
                // characters.
                return nArgs == 3;
            }

            @Override
            public String apply(QueryAst.Expr[] args) {
                validateMinNumberOfParameters(args, 3);
                
                String ret = toSQLNoBrackets(args[0]);
                String from = getParamAs(args[1], String.class);
                String to = getParamAs(args[2], String.class);
                // The loop stops at the shorter of from and to, so extra characters in the longer
                // string are ignored.
                for (int i = 0; i < from.length() && i < to.length(); i++) {
                    ret = replace(ret, from.substring(i, i + 1), to.substring(i, i + 1));
                }
                return ret;   
            }
        });

        // DATEDIFF takes the end first and the start second, and emits DATEDIFF(unit,start, end).
        // The unit is written unquoted as a keyword, so only the listed names pass.
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.DATEDIFF, QueryUtils.Arity.NARY) {

            @Override
            public String apply(QueryAst.Expr[] args) {
                validateMinNumberOfParameters(args, 3);
                String end = toSQLNoBrackets(args[0]);
                String start = toSQLNoBrackets(args[1]);
                String unit = getParamAs(args[2], String.class);
                switch (unit) {
                case "YEAR":
                case "MONTH":
                case "WEEK":
                case "DAY":
                case "HOUR":
                case "MINUTE":
                case "SECOND":
                    return "DATEDIFF(" + unit + "," + start + ", " + end + ")";
                
                }
                // Any unit outside the list above ends generation here.
                throw new QueryUtils.SQLGenerationException("Unknown datepart: '" + unit + "'");
            }
        });

        // SUBSTR is rendered with H2's SUBSTRING name.
        addGenericFunction(QueryUtils.OperatorType.SUBSTR, "SUBSTRING", QueryUtils.Arity.NARY);

        addAggregateConcat();
        
        // LOG uses the ratio of natural logs, with base 10 when no second argument is given. The
        // base is a double, so LOG(x, 8) renders as LN(x) / LN(8.0).
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.LOG, QueryUtils.Arity.NARY) {

            @Override
            public boolean checkNumberOfParameters(int nArgs) {
                // Accepts one argument (value) or two (value and base).
                return nArgs == 1 || nArgs == 2;
            }

            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);
                
                double base = 10.0;
                String arg = toSQLNoBrackets(args[0]);
                if (args.length > 1) {
                    base = getParamAs(args[1], Double.class);
                }
                
                if (base == 2.0) {
                    return "LN(" + arg + ") / LN(2)";
                } else {
                    return "LN(" + arg + ") / LN(" + base + ")";
                }
            }
        });

        // Wraps the argument in PARSEDATETIME with the fixed 'yyyy-MM-dd HH:mm:ss' pattern in UTC,
        // so the string must already have that layout.
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.STRING_TO_TIMESTAMPTZ, "STRING_TO_TIMESTAMPTZ", QueryUtils.Arity.UNARY) {

            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);

                String ret = toSQLNoBrackets(args[0]);
                return H2SQLDialect.this.doQuoteDate(ret);
            }
        });

        // The unit is checked to be letters or underscores only, because it is emitted unquoted.
        // H2's DATEADD takes unit, amount and date, which reverses the order of the inputs.
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.DATE_ADD, QueryUtils.Arity.TERNARY) {

            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);

                String datetimeNoTz = toSQLNoBrackets(args[0]);
                String addIntLong= toSQLNoBrackets(args[1]);
                String unit = getParamAs(args[2], String.class);
                if (unit == null || !Pattern.matches("[A-Za-z_]+", unit)) {
                    throw new QueryUtils.SQLGenerationException("Unknown datepart: '" + unit + "'");
                }

                return "DATEADD(" + unit + ", " + addIntLong + ", " + datetimeNoTz + ")";
            }
        });

        // PARSE supports temporal targets only. The Joda pattern is converted with forParsing set
        // to true, and the locale and zone default to US and UTC when omitted.
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.PARSE, QueryUtils.Arity.NARY) {

            @Override
            public String apply(QueryAst.Expr[] args) {
                validateMinNumberOfParameters(args, 2);
                
                String input = toSQLNoBrackets(args[0]);
                Type requestedType = (Type)getParamAs(args[1], Type.class);
                
                if (requestedType.isTemporal()) {
                    validateMinNumberOfParameters(args, 3);
                    // { String.class, Type.class, String.class, Locale.class, String.class }
                    String jodaFormat = (String)getParamAs(args[2], String.class);
                    Locale locale = (args.length > 3) ? (Locale)getParamAs(args[3], Locale.class) : Locale.US;
                    String timezoneId = (args.length > 4) ? (String)getParamAs(args[4], String.class) : "UTC";
                    
                    String sqlFormat = H2SQLDialect.this.toDateFormat(jodaFormat, true);
                    String quotedFormat = H2SQLDialect.this.quoteString(sqlFormat);
                    String quotedLocale = H2SQLDialect.this.quoteString(locale.toString());
                    // DATEONLY and DATETIMENOTZ are always parsed in UTC and then cast, so any
                    // timezone argument has no effect for them.
                    if (requestedType == Type.DATEONLY) {
                        return "CAST(PARSEDATETIME(" + input + "," + quotedFormat + ", " + quotedLocale + ", '" + "UTC" + "') AS DATE)";
                    } else if (requestedType == Type.DATETIMENOTZ) {
                        return "CAST(PARSEDATETIME(" + input + "," + quotedFormat + ", " + quotedLocale + ", '" + "UTC" + "') AS TIMESTAMP)";
                    } else {
                        // Only zone-aware temporal types use the supplied timezone id.
                        return "PARSEDATETIME(" + input + "," + quotedFormat + ", " + quotedLocale + ", " + H2SQLDialect.this.quoteString(timezoneId) + ")";
                    }
                } else {
                    throw new NotImplementedException("parse as not date");
                }
            }
        });
        
        // FORMAT mirrors PARSE, but converts the pattern with forParsing false and emits
        // FORMATDATETIME.
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.FORMAT, QueryUtils.Arity.NARY) {

            @Override
            public String apply(QueryAst.Expr[] args) {
                validateMinNumberOfParameters(args, 2);
                
                String input = toSQLNoBrackets(args[0]);
                Type requestedType = (Type)getParamAs(args[1], Type.class);
                
                if (requestedType.isTemporal()) {
                    validateMinNumberOfParameters(args, 3);
                    // { String.class, Type.class, String.class, Locale.class, String.class }
                    String jodaFormat = (String)getParamAs(args[2], String.class);
                    Locale locale = (args.length > 3) ? (Locale)getParamAs(args[3], Locale.class) : Locale.US;
                    String timezoneId = (args.length > 4) ? (String)getParamAs(args[4], String.class) : "UTC";

                    // Unlike PARSE, an empty or whitespace-only zone argument is replaced by UTC.
                    timezoneId = StringUtils.defaultIfBlank(timezoneId, "UTC");
                    
                    String sqlFormat = H2SQLDialect.this.toDateFormat(jodaFormat, false);
                    String quotedFormat = H2SQLDialect.this.quoteString(sqlFormat);
                    String quotedLocale = H2SQLDialect.this.quoteString(locale.toString());
                    // Zone-less types are formatted in UTC, matching how PARSE reads them.
                    if (requestedType == Type.DATEONLY || requestedType == Type.DATETIMENOTZ) {
                        return "FORMATDATETIME(" + input + "," + quotedFormat + ", " + quotedLocale + ", '" + "UTC" + "')";
                    } else {
                        return "FORMATDATETIME(" + input + "," + quotedFormat + ", " + quotedLocale + ", " + H2SQLDialect.this.quoteString(timezoneId) + ")";
                    }
                } else {
                    throw new NotImplementedException("parse as not date");
                }
            }
        });

        // Both arguments are rendered as SQL, so the regex arrives as an already quoted literal or
        // another expression.
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.REGEX_LIKE, QueryUtils.Arity.BINARY) {

            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);

                String input = toSQLNoBrackets(args[0]);
                String regex = toSQLNoBrackets(args[1]);

                return "REGEXP_LIKE("+input+", " + regex + ")";
            }

        });
    }

    /**
     * Aggregate concat uses group_concat over the value cast to VARCHAR. args[1] is the separator,
     * rendered as SQL, and args[2] is the distinct flag. For example, (col, ',', true) gives
     * group_concat(DISTINCT CAST(col AS VARCHAR) separator ',').
     */
    protected void addAggregateConcat() {
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.AGG_CONCAT, "group_concat", QueryUtils.Arity.TERNARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);
                String column = toSQLNoBrackets(args[0]);
                String separator = null;
                boolean distinct = false;
                if (args.length > 1) {
                    // The separator and distinct arguments must be constant expressions; any other
                    // expression type fails this cast.
                    QueryAst.ConstExpr separatorExpr = (QueryAst.ConstExpr) args[1];
                    separator = separatorExpr == null ? null : toSQLNoBrackets(separatorExpr);
                }
                if (args.length > 2) {
                    QueryAst.ConstExpr distinctExpr = (QueryAst.ConstExpr) args[2];
                    distinct = distinctExpr ==null ? false : (boolean) distinctExpr.value;
                }
                // A missing or null separator becomes the empty string literal, so values are
                // joined with nothing between them.
                if (separator == null) {
                    return "group_concat(" + (distinct ? "DISTINCT " : "") + "CAST(" + column + " AS VARCHAR)" + " separator '')";
                } else {
                    return "group_concat(" + (distinct ? "DISTINCT " : "") + "CAST(" + column + " AS VARCHAR)" + " separator " + separator + ")";
                }
            }
        });
    }

    /**
     * Each truncation formats the date down to the kept fields in UTC, appends the zeroed
     * remainder and parses the result back. For HOUR, a time of 14:37:22 becomes '... 14' +
     * ':00:00', giving 14:00:00.
     */
    @Override
    public String dateTrunc(String inputDateExpression, DateRounding rounding) {
        switch (rounding) {
        case DAY:
            return "PARSEDATETIME(concat(FORMATDATETIME(" + inputDateExpression + ", 'yyyy-MM-dd','en','UTC'), ' 00:00:00'), 'yyyy-MM-dd HH:mm:ss','en','UTC')";
        case HOUR:    
            return "PARSEDATETIME(concat(FORMATDATETIME(" + inputDateExpression + ", 'yyyy-MM-dd HH','en','UTC'), ':00:00'), 'yyyy-MM-dd HH:mm:ss','en','UTC')";
        case MONTH:    
            return "PARSEDATETIME(concat(FORMATDATETIME(" + inputDateExpression + ", 'yyyy-MM','en','UTC'), '-01 00:00:00'), 'yyyy-MM-dd HH:mm:ss','en','UTC')";
        case YEAR:    
            return "PARSEDATETIME(concat(FORMATDATETIME(" + inputDateExpression + ", 'yyyy','en','UTC'), '-01-01 00:00:00'), 'yyyy-MM-dd HH:mm:ss','en','UTC')";
        case MINUTE:
            return "PARSEDATETIME(concat(FORMATDATETIME(" + inputDateExpression + ", 'yyyy-MM-dd HH:mm','en','UTC'), ':00'), 'yyyy-MM-dd HH:mm:ss','en','UTC')";
        case SECOND:
            // SECOND needs no suffix; the format/parse round trip at full-second precision drops
            // the fraction.
            return "PARSEDATETIME(FORMATDATETIME(" + inputDateExpression + ", 'yyyy-MM-dd HH:mm:ss','en','UTC'), 'yyyy-MM-dd HH:mm:ss','en','UTC')";
        case WEEK:
            // WEEK formats and parses 'yyyy-ww' under the 'fr' locale, so that locale's week rules
            // decide which day the week starts on.
            return "PARSEDATETIME(FORMATDATETIME(" + inputDateExpression + ", 'yyyy-ww','fr','UTC'), 'yyyy-ww','fr','UTC')";
        case QUARTER: 
            
            // QUARTER maps each month to the first month of its quarter through decode. Month 08
            // becomes '07', so the result is year-07-01 00:00:00.
            return "PARSEDATETIME(concat(FORMATDATETIME(" + inputDateExpression + ", 'yyyy','en','UTC')"
                    + ", decode(FORMATDATETIME(" + inputDateExpression + ", 'MM','en','UTC')"
                    + ",'01','01','02','01','03','01'"
                    + ",'04','04','05','04','06','04'"
                    + ",'07','07','08','07','09','07'"
                    + ",'10','10','11','10','12','10')"
                    + ", '-01 00:00:00'), 'yyyy-MM-dd HH:mm:ss','en','UTC')";
        default: 
            // DAY, HOUR, MONTH, YEAR, MINUTE, SECOND, WEEK and QUARTER are handled; any other
            // rounding fails generation.
            throw new QueryUtils.SQLGenerationException("Rounding mode not implemented for H2:" + rounding);    
        }
    }
    
    @Override
    public String datePartExpression(String inputDateExpression, DatePart part) {
        switch (part) {
            case DAY_OF_MONTH:
                return "DAY_OF_MONTH("+ inputDateExpression + ")";
            case HOUR_OF_DAY:
                return "HOUR(" + inputDateExpression + ")";
            case MINUTE_OF_HOUR:
                return "MINUTE(" + inputDateExpression + ")";
            case SECOND_OF_MINUTE:
                return "SECOND(" + inputDateExpression + ")";
            case MILLISECOND_OF_SECOND:
                return "EXTRACT(MILLISECOND FROM " + inputDateExpression + ")";
            case MONTH_OF_YEAR:
                return "MONTH(" + inputDateExpression + ")";
            case WEEK_OF_YEAR:
                // Week of year follows ISO numbering.
                return "ISO_WEEK(" + inputDateExpression + ")";
            case QUARTER_OF_YEAR:
                return "QUARTER(" + inputDateExpression + ")";
            case YEAR:
                return "YEAR(" + inputDateExpression + ")";
            case DAY_OF_WEEK:
                // h2 begins numbering at 1 for Monday 
                return "ISO_DAY_OF_WEEK(" + inputDateExpression + ")";
            case SECOND_FROM_EPOCH:
                // Epoch seconds come from EXTRACT(EPOCH ...).
                return "EXTRACT(EPOCH FROM " + inputDateExpression + ")";
            case MILLIS_FROM_EPOCH:
                // Built from the two parts above: seconds times 1000 plus the millisecond field.
                // For example, 100 seconds and 250 ms give 100250.
                return  "(" + datePartExpression(inputDateExpression,DatePart.SECOND_FROM_EPOCH) + " * 1000 + " +
                        datePartExpression(inputDateExpression,DatePart.MILLISECOND_OF_SECOND) + ")";
            default: 
                // Date parts not listed above are rejected.
                throw new NotImplementedException(String.format("Date part '%s' is not supported on H2", part));
        }
    }

    @Override
    public String quoteDate(String str) {
        // quoteDate takes a raw string and quotes it first. doQuoteDate expects text that is
        // already SQL, which is why STRING_TO_TIMESTAMPTZ can pass it a column expression.
        return doQuoteDate(quoteString(str));
    }

    protected String doQuoteDate(String str) {
        // The fixed pattern and UTC zone match those used by dateTrunc.
        return "PARSEDATETIME(" + str+ ", 'yyyy-MM-dd HH:mm:ss','en','UTC')";
    }

    @Override
    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
        // These finders mark single-line and multi-line comments, and single- and double-quoted
        // text read without escape handling. They are the portions excluded when the script is
        // scanned for semicolons.
        return new QuotedPortionFinderFactory[]{
                QuotedPortionFinders.SingleLineCommentFinder.META,
                QuotedPortionFinders.MultiLineCommentFinder.META,
                QuotedPortionFinders.SingleQuotedNoEscapeFinder.META,
                QuotedPortionFinders.DoubleQuotedNoEscapeFinder.META
        };
    }

    @Override
    public int getIdentifiersMaxLength() {
        // No limit
        return -1;
    }

    @Override
    public boolean supportsInDatabaseCharts() {
        return false;
    }

    @Override
    public Map<SQLAggregateType, SQLAggregateAbility> getAggregationAbilities() {
        // Starts from the parent's abilities and adds or replaces CONCAT, CONCAT_DISTINCT and
        // MODE. MODE is marked as not usable as a window function.
        Map<SQLAggregateType, SQLAggregateAbility> abilities = super.getAggregationAbilities();
        abilities.put(SQLAggregateType.CONCAT, new SQLAggregateAbility(true, true, true, true));
        abilities.put(SQLAggregateType.CONCAT_DISTINCT, new SQLAggregateAbility(true, true, true, true));
        abilities.put(SQLAggregateType.MODE, new SQLAggregateAbility(true, true, true, true).canWindow(false));
        return abilities;
    }

    @Override
    public String toDateFormatPart(DKUDateUtils.FormatPatternPart part, boolean forParsing, boolean hasIsoDatePart) {
        // For parsing, week-year letters 'x' become 'Y' and a numeric day-of-week becomes 'F'.
        // Every other part keeps its text.
        if (forParsing) {
            if (part.type == DKUDateUtils.FormatPatternPartType.WEEKYEAR)
                return part.text.replace('x', 'Y');
            else if (part.type == DKUDateUtils.FormatPatternPartType.DAYOFWEEK && part.numeric)
                return "F";
            else
                return part.text;
        } else {
            // Literal text that could be read as a pattern letter is wrapped in single quotes
            if (part.type == DKUDateUtils.FormatPatternPartType.TEXT) {
                // matches() must cover the whole text, so only a single letter, digit or double
                // quote is wrapped. For example, literal T becomes 'T', while '-' stays as is.
                Pattern toEscape = Pattern.compile("[a-zA-Z0-9\"]");
                if (toEscape.matcher(part.text).matches()) 
                    return "'" + part.text.replace("'","''") + "'";
                else 
                    return part.text;
            } else
                return part.text;
        } 
    }

    @Override
    public String getId() {
        return DIALECT_ID;
    }


}
