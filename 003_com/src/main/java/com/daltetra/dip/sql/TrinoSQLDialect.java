/*
 * Translates the platform's neutral query model into Trino SQL, building on the Presto dialect and
 * replacing only what differs. Zoned dates are written, read and bound so that they end up in UTC.
 * Columns whose native type cannot be read directly are cast or serialized to JSON text.
 * initOperators first loads the parent's operators and then registers Trino-specific translations.
 * generateTableStatementSQL builds CREATE TABLE text from the schema, applying catalog-type and
 * per-type overrides drawn from dataset properties first and connection properties second.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryAst.Expr;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.QueryUtils.Arity;
import com.daltetra.dip.sql.queries.QueryUtils.OperatorType;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.Params;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class TrinoSQLDialect extends PrestoSQLDialect {
	/**
	 * Matches "timestamp" or "timestamp(n)" in any case, so "TIMESTAMP(3)" matches but
	 * "timestamp(3) with time zone" does not.
	 */
	private static Pattern DATETIMENOTZ_TYPE_PATTERN = Pattern.compile("^timestamp(\\([0-9]+\\))?$", Pattern.CASE_INSENSITIVE);

    /**
     * Accepts only UTC instants: a four-digit year, then month, day, T, hh:mm:ss, optional
     * fractional digits, and a literal trailing Z. Strings with a numeric offset or a space
     * instead of T are rejected.
     */
    public static final Pattern ISO8601_SCREENER = Pattern.compile("^[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]+)?Z$");
    
    public TrinoSQLDialect() {
    }

    @Override
    public String getId() {
        return "Trino";
    }

    @Override
    public boolean needSubQueryForConstantInWhereClause() {
        return true;
    }

    @Override
    public String useUTCTimezone() {
        // Sets the session time zone to UTC, the zone that the date helpers below assume.
        return "SET TIME ZONE 'UTC'";
    }

    @Override
    public String quoteDate(String value) {
        // Strings that pass the screener are parsed natively. Anything else, such as a
        // space-separated value, is cast to a plain TIMESTAMP and then tagged as UTC.
        if (ISO8601_SCREENER.matcher(value).matches()) {
            return "FROM_ISO8601_TIMESTAMP(" + quoteString(value) + ")";
        } else {
            return "WITH_TIMEZONE(CAST(" + quoteString(value) + " AS TIMESTAMP), 'UTC')";
        }
    }

    @Override
    public String quoteDatetimeNoTz(String value) {
        // Precision 6 keeps up to microseconds from the literal.
        return "CAST(" + quoteString(value) + " AS TIMESTAMP(6))";
    }

    @Override
    protected String castAsDate(String value, Type type) {
        // The prefix checks run on the lowercased text. A value already wrapped by quoteDate or by
        // the last branch here is returned as is, so it is never wrapped twice.
        if (value.toLowerCase().startsWith("with_timezone(") || value.toLowerCase().startsWith("at_timezone(")) {
            // Expression already has been fixed
            return value;
        } else if(value.toLowerCase().startsWith("cast(") && value.toLowerCase().endsWith("as timestamp with time zone)")) {
        	// A cast that already yields a TIMESTAMP WITH TIME ZONE has the target type.
        	return value;
        } else if (type == Type.DATEONLY) {
            // A date-only value is read as a timestamp at midnight and labelled UTC.
            return "WITH_TIMEZONE(CAST(" + value + " AS TIMESTAMP), 'UTC')";
        } else {
            // Handle the case where there's fractional seconds or not
            String uniso8601 = "regexp_replace(regexp_replace(cast(" + value + " as varchar), '(.*)Z', '$1 UTC')"
                   + ", '([0-9-]{10}).([0-9:.]{8,18})( .*)?', '$1 $2$3')";
            // Trace for text shaped like YYYY-MM-DDThh:mm:ss.sssZ: the first replace turns the
            // trailing Z into " UTC", and the second replaces the separator after the 10-character
            // date with a space. The result is "YYYY-MM-DD hh:mm:ss.sss UTC", which the zoned cast
            // accepts; AT_TIMEZONE then normalizes the value to UTC.
            return "AT_TIMEZONE(CAST(" + uniso8601 + " AS TIMESTAMP WITH TIME ZONE), 'UTC')";
        }
    }

    @Override
    public ExpressionBuilder cast(SchemaColumn col, ExpressionBuilder builder) {
        // Without a native type name there is nothing to decide on, so the expression is left
        // untouched.
        if(col.originalType == null) {
            return builder;
        }
        String typeLowerCase = col.originalType.toLowerCase();
        // startsWith("timestamp") also covers zoned and precision variants such as "timestamp(3)
        // with time zone". These columns are read as strings of at most 255 characters.
        if (col.getType() == Type.STRING && (col.originalType.equalsIgnoreCase("date") || typeLowerCase.startsWith("timestamp") || col.originalType.equalsIgnoreCase("ipaddress") || col.originalType.equalsIgnoreCase("uuid"))) {
            return builder.castToString(255);
        } else if (col.getType() == Type.STRING && (typeLowerCase.startsWith("row") || typeLowerCase.startsWith("array") || typeLowerCase.startsWith("map"))){
            return builder.toJsonString();
        } else {
            return builder;
        }
    }

    @Override
    public boolean needCast(SchemaColumn col, boolean isDatasetManaged) {
        // Managed datasets never get a cast here, and neither do null columns or columns with an
        // empty native type.
        if (isDatasetManaged || col == null || StringUtils.isEmpty(col.originalType)) {
            return false;
        }
        String typeLowerCase = col.originalType.toLowerCase();
        // A "date" column needs a cast only when it is declared STRING.
        if (col.getType() == Type.STRING && (col.originalType.equalsIgnoreCase("date") || typeLowerCase.startsWith("timestamp"))) {
            return true;
        }
        // The "time" prefix also matches every "timestamp..." name, so timestamp columns return
        // true whatever their declared type. The other listed families need a cast in all cases.
        return typeLowerCase.startsWith("time") ||
            typeLowerCase.startsWith("interval") ||
            typeLowerCase.startsWith("row") ||
            typeLowerCase.startsWith("array") ||
            typeLowerCase.startsWith("map") ||
            col.originalType.equalsIgnoreCase("ipaddress") ||
            col.originalType.equalsIgnoreCase("uuid");
    }

    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Dataset dataset) {
        switch(schemaColumn.getType()) {
        case DATE:
            // DATE columns are declared as "timestamp with time zone"; every other type uses the
            // Presto mapping.
            return new DSSTypeSQLMapping(Type.DATE, Types.TIMESTAMP_WITH_TIMEZONE, "timestamp with time zone", new Integer[]{Types.DATE, Types.TIMESTAMP});
        default:
            return super.getSQLType(schemaColumn, dataset);
        }
    }

    @Override
    public boolean lacksTimezoneInfo(String sqlTypeName, int sqlPrecision) {
        // A null or empty type name becomes "", which does not match, so the result is false. The
        // precision argument is not used.
        return DATETIMENOTZ_TYPE_PATTERN.matcher(StringUtils.defaultIfEmpty(sqlTypeName, "")).matches();
    }

    @Override
    public void fillWithEmpty(PreparedStatement statement, Dataset dataset, Type dssType, int colIdx) throws SQLException {
        switch (dssType) {
        case DATE:
            // An empty DATE is bound as a NULL typed TIMESTAMP.
            statement.setNull(colIdx, Types.TIMESTAMP);
            break;
        default:
            super.fillWithEmpty(statement, dataset, dssType, colIdx);
            break;
        }
    }

    @Override
    public void fill(PreparedStatement ps, Type dssType, int colIdx, String dssStrVal) throws SQLException {
        switch(dssType) {
        case DATEONLY:
            // Long.MAX_VALUE is treated as the parse-failure result and turned into an
            // IllegalArgumentException.
            long timestamp = typeDateOnly.msSinceEpoch(dssStrVal);
            if(timestamp == Long.MAX_VALUE) {
                throw new IllegalArgumentException("Invalid date: " + dssStrVal);
            }
            // Called before utcCalendar.get() so the per-thread calendar is available. Passing a
            // UTC Calendar to setTimestamp keeps the JVM default zone from shifting the bound
            // instant.
            ensureThreadLocalsAreHere();
            ps.setTimestamp(colIdx, new Timestamp(timestamp), utcCalendar.get());
            break;
        default:
            super.fill(ps, dssType, colIdx, dssStrVal);
            break;
        }
    }

    @Override
    public void initOperators() {
        // The parent's operators are loaded first, so each registration below comes after them.
        super.initOperators();
        // CONTAINS, STARTS_WITH and ENDS_WITH become LIKE comparisons with escaping.
        addOperator(new LikeEscapeOperator(OperatorType.CONTAINS, false, true));
        addOperator(new LikeEscapeOperator(OperatorType.STARTS_WITH, false, true));
        addOperator(new LikeEscapeOperator(OperatorType.ENDS_WITH, false, true));

		addGenericFunction(OperatorType.ATAN2, "ATAN2", Arity.BINARY);
		addGenericFunction(OperatorType.COSH, "COSH", Arity.UNARY);
		addGenericFunction(OperatorType.SINH, "SINH", Arity.UNARY);
		addGenericFunction(OperatorType.TANH, "TANH", Arity.UNARY);
		// Produces lowercase hexadecimal, for example 255 becomes 'ff'.
		addOperator(new GenericSQLDialect.SimpleUnaryFunction(OperatorType.DEC2HEX, "LOWER(TO_BASE(", ", 16))"));
		// Factorial is not offered for this dialect.
		removeOperator(OperatorType.FACT);
		// POSITION is 1-based and returns 0 when the search string is absent, so subtracting 1
		// gives a 0-based index or -1. For example, 'c' in 'abc' gives 3 - 1 = 2. COALESCE turns a
		// NULL searched string into '', which yields -1.
		addOperator(new GenericSQLDialect.SimpleBinaryFunction(OperatorType.INDEX_OF, "(POSITION(", " IN COALESCE(", ", '')) - 1)", true));
		
		// Reads string text as a timestamp and labels it UTC.
		addOperator(new SimpleUnaryFunction(OperatorType.STRING_TO_TIMESTAMPTZ, "WITH_TIMEZONE(CAST(", "AS TIMESTAMP), 'UTC')"));
		
        addOperator(new QueryUtils.Function(this, OperatorType.FROM_TIMEZONE, Arity.BINARY) {
			@Override
			public String apply(Expr[] args) {
				// Only the value is required. With one argument, the value is returned bracketed
				// and unchanged.
				validateMinNumberOfParameters(args, 1);
				// The value's wall-clock time is rendered as text without a zone, ready for a zone
				// name to be appended.
				String formattedToStringExpr = "format_datetime(cast(" + toSQLNoBrackets(args[0]) + " as timestamp), 'yyyy-MM-dd HH:mm:ss.SSS')";
				// A third argument is checked first, so its presence changes the meaning of
				// args[1].
				if (args.length > 2 && args[2] != null) {
					String translatedExpr = "cast(concat(" + formattedToStringExpr + ", ' ', " + toSQLNoBrackets(args[2]) + ") as TIMESTAMP WITH TIME ZONE)";
					// The wall-clock time is read in the zone args[2] and re-expressed in args[1].
					// It is formatted back to zone-less text, cast again, and converted to UTC.
					return "at_timezone(CAST(format_datetime(" + translatedExpr + " AT TIME ZONE " + toSQLNoBrackets(args[1])
							+ ", 'yyyy-MM-dd HH:mm:ss.SSS') AS TIMESTAMP WITH TIME ZONE), 'UTC')";
				} else if (args.length > 1 && args[1] != null) {
					// The wall-clock time plus " " plus the zone in args[1] is parsed as a zoned
					// timestamp, then converted to UTC. This reinterprets the same clock reading
					// as local to args[1].
					return "at_timezone(cast(concat(" + formattedToStringExpr + ", ' ', " + toSQLNoBrackets(args[1]) + ") as TIMESTAMP WITH TIME ZONE), 'UTC')";
				} else {
					return toSQLWithBrackets(args[0]);
				}
			}
        });
        
        // Arguments are input, requested type, Joda format and, optionally in position 4, a
        // timezone; position 3 is not read. Any type that is not temporal throws
        // NotImplementedException.
        addOperator(new QueryUtils.Function(this, OperatorType.PARSE, Arity.NARY) {
	        @Override
	        public String apply(Expr[] args) {
	            validateMinNumberOfParameters(args, 2);
	            String input = toSQLNoBrackets(args[0]);
	            Type requestedType = getParamAs(args[1], Type.class);
	            if (requestedType.isTemporal()) {
	                validateMinNumberOfParameters(args, 3);
	                String jodaFormat = getParamAs(args[2], String.class);
	                // The timezone defaults to UTC only when fewer than five arguments are given.
	                // An explicit null can still arrive here and is handled in the zoned branch.
	                String timezoneId = (args.length > 4) ? getParamAs(args[4], String.class) : "UTC";

	                if (requestedType == Type.DATEONLY) {
	                    // ISO-8601 format strings use Trino's native ISO parsers. Other formats
	                    // are first translated from Joda syntax.
	                    if (DKUDateUtils.isISO8601FormatString(jodaFormat)) {
	                        return "from_iso8601_date(cast(" + input + " as varchar))";
	                    } else {
	                        String sqlFormat = TrinoSQLDialect.this.toDateFormat(jodaFormat, true);
	                        return "cast(parse_datetime(cast(" + input + " as  varchar),'" + sqlFormat + "') as date)";
	                    }
	                } else if (requestedType == Type.DATETIMENOTZ) {
	                    String converted;
	                    if (DKUDateUtils.isISO8601FormatString(jodaFormat)) {
	                        converted = "from_iso8601_timestamp(cast(" + input + " as varchar))";
	                    } else {
	                        String sqlFormat = TrinoSQLDialect.this.toDateFormat(jodaFormat, true);
	                        converted = "parse_datetime(cast(" + input + " as  varchar),'" + sqlFormat + "')";
	                    }
	                    // The ISO path yields a zoned value; the cast drops the zone to give a
	                    // timestamp without time zone.
	                    return "cast(" + converted + " as timestamp)";
	                } else {
	                    String converted;
	                    boolean producedTz;
	                    if (DKUDateUtils.isISO8601FormatString(jodaFormat)) {
	                        converted = "from_iso8601_timestamp(cast(" + input + " as varchar))";
	                        producedTz = true;
	                    } else {
	                        String sqlFormat = TrinoSQLDialect.this.toDateFormat(jodaFormat, true);
	                        converted = "parse_datetime(cast(" + input + " as  varchar),'" + sqlFormat + "')";
	                        // A Z or z in the translated format means parse_datetime reads a zone
	                        // from the input, so the result already names an instant.
	                        producedTz = sqlFormat.contains("Z") || sqlFormat.contains("z");
	                    }
	                    if (producedTz) {
	                        // If the zone is null or UTC, the parsed instant is returned
	                        // unchanged; otherwise it is converted to the requested zone.
	                        if (timezoneId == null || timezoneId.equals("UTC")) {
	                            return converted;
	                        }
	                        return "at_timezone(" + converted + ", " + quoteString(timezoneId) + ")";
	                    } else {
	                        // If the input carries no zone, its wall-clock time is labelled with
	                        // the requested zone rather than converted.
	                        return "with_timezone(cast(" + converted + " as timestamp), " + quoteString(timezoneId) + ")";
	                    }
	                }
	            } else {
	                throw new NotImplementedException("parse as not date");
	            }
	        }
        });

        addOperator(new QueryUtils.Function(this, OperatorType.FORMAT,  Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                validateMinNumberOfParameters(args, 2);
                String input = toSQLNoBrackets(args[0]);
                Type requestedType = getParamAs(args[1], Type.class);
                if (requestedType.isTemporal()) {
                    validateMinNumberOfParameters(args, 3);
                    String jodaFormat = getParamAs(args[2], String.class);
                    // Arguments use the same positions as PARSE: the Joda format is at index 2 and
                    // the zone at index 4.
                    String timezoneId = (args.length > 4) ? getParamAs(args[4], String.class) : "UTC";

                    timezoneId = StringUtils.defaultIfBlank(timezoneId, "UTC");

                    // Wrap the date in the timezone of the database
                    input = "with_timezone(cast(" + input + " as timestamp), 'UTC')";

                    // Only timestamp types are shifted into the requested zone. Other temporal
                    // values are formatted in UTC, so their calendar day does not move.
                    if (requestedType.isTimestamp() && StringUtils.isNotBlank(timezoneId) && !StringUtils.equals("UTC", timezoneId)) {
                        input = "at_timezone(" + input + ", " + quoteString(timezoneId) + ")";
                    }

                    // Passes false where PARSE passes true to the same Joda translation.
                    String sqlFormat = TrinoSQLDialect.this.toDateFormat(jodaFormat, false);

                    return "format_datetime(" + input + ",'" + sqlFormat +"')";
                } else {
                    throw new NotImplementedException("format as not date");
                }
            }
        });
        
        addOperator(new QueryUtils.Function(this, OperatorType.AGG_CONCAT, "LISTAGG", Arity.TERNARY) {
            @Override
            public String apply(Expr[] args) {
                String column = toSQLNoBrackets(args[0]);
                // The separator must be a constant expression; any other argument kind fails this
                // cast.
                QueryAst.ConstExpr separatorExpr = (QueryAst.ConstExpr)args[1];
                String separator = (String)separatorExpr.value;

                boolean distinct = false;
                if (args.length > 2) {
                    QueryAst.ConstExpr distinctExpr = (QueryAst.ConstExpr)args[2];
                    // A missing or null distinct flag means duplicates are kept.
                    distinct = distinctExpr == null ? false:(Boolean)distinctExpr.value;
                }

                if (separator == null) {
                    // A null separator becomes an empty string literal, so values are joined with
                    // nothing between them.
                    separator = TrinoSQLDialect.this.quoteString("");
                } else {
                    separator = toSQLNoBrackets(separatorExpr);
                }
                // Values are cast to varchar and collected into an array that concat_ws joins.
                // With distinct set, duplicates are removed before the join.
                String array = "array_agg(cast("+column+" as varchar))";
                if (distinct) {
                    array = "array_distinct("+ array +")";
                }
                return "concat_ws(" + separator + ", "+array+")";
            }
        });

		addOperator(new QueryUtils.Function(this, OperatorType.REGEXP_SUBSTR, "REGEXP_EXTRACT", Arity.BINARY) {
			@Override
            public String apply(Expr[] args) {
                // Requires exactly two arguments: the column and the pattern.
                validateNumberOfParameters(args);
                final String column = toSQLNoBrackets(args[0]); String pattern = toSQLNoBrackets(args[1]);
                return String.format("REGEXP_EXTRACT(%s, %s)", column, pattern);
            }
		});
        
        addOperator(new QueryUtils.Function(this, OperatorType.TO_JSON_STRING, Arity.UNARY) {
			@Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                final String json_column = toSQLNoBrackets(args[0]);
                // NULL input stays NULL; any other value is cast to JSON and rendered as JSON
                // text.
                return "(IF(" + json_column + " IS NULL, NULL, JSON_FORMAT(CAST(" + json_column + " AS JSON))))";
            }
        });        
    }

    @Override
    public String dateonlyPartExpression(String expr, DatePart part) {
        // A date-only value is cast to a timestamp and labelled UTC before parts are extracted.
        expr = "with_timezone(cast(" + expr + " as timestamp), 'UTC')";
        return temporalPartExpression(expr, part);
    }

    @Override
    public String datetimenotzPartExpression(String expr, DatePart part) {
        // A timestamp without time zone is labelled UTC without first being cast.
        expr = "with_timezone(" + expr + ", 'UTC')";
        return temporalPartExpression(expr, part);
    }

    @Override
    public String datePartExpression(String expr, DatePart part) {
        expr = "at_timezone(" + expr + ", 'UTC')";
        // Zoned dates are converted to UTC so their parts are UTC fields. This calls the parent
        // helper directly, whereas the two methods above dispatch normally.
        return super.temporalPartExpression("(" + expr + ") AT TIME ZONE 'UTC'", part);
    }
    
    @Override
    public String dateTrunc(String inputDateExpression, DateRounding rounding) {
        // Zoned dates are normalized to UTC before truncation, so day and month boundaries fall on
        // UTC. The last argument to temporalTrunc is true only in dateonlyTrunc.
        inputDateExpression = "at_timezone(" + inputDateExpression + ", 'UTC')";
        return super.temporalTrunc(inputDateExpression, rounding, false);
    }

    @Override
    public String dateonlyTrunc(String inputDateExpression, DateRounding rounding) {
        return super.temporalTrunc(inputDateExpression, rounding, true);
    }

    @Override
    public String datetimenotzTrunc(String inputDateExpression, DateRounding rounding) {
        return super.temporalTrunc(inputDateExpression, rounding, false);
    }

    @Override
    public String generateTableStatementSQL(AbstractSQLConnection connection, Dataset dataset, InfoMessage.InfoMessages messages, boolean ifNotExist) {
        Params datasetProps = dataset.getDkuPropertiesAsParams();

        // The dataset property wins. Otherwise the connection's per-catalog key is used, then the
        // connection's global key.
        String catalogType = datasetProps.getParam("trino.connector.type", "");
        Map<String, String> typeOverrides = new HashMap<>();

        for (Type t : Type.values()) {
            // Dataset-level type overrides are read first and take precedence over any
            // connection-level ones.
            String override = datasetProps.getParam("trino.type.override."+t.getName(), "");
            if (StringUtils.isNotBlank(override)) {
                typeOverrides.put(t.getName(), override);
            }
        }

        // The resolved config supplies the catalog, schema and table names used in the statement.
        AbstractSQLDatasetHandler.AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getResolved(dataset.getProjectKey());

        if (connection != null) {
            Params connectionProps = connection.getDkuPropertiesAsParams();
            if (StringUtils.isBlank(catalogType)) {
                if (config.catalog != null) {
                    catalogType = connectionProps.getParam("trino."+config.catalog+".connector.type", "");
                }
                if (StringUtils.isBlank(catalogType)) {
                    catalogType = connectionProps.getParam("trino.connector.type", "");
                }
            }
            for (Type t : Type.values()) {
                String override = null;
                // For each type, a per-catalog connection override is tried before the global one.
                // It is added only if the dataset did not already override that type.
                if (StringUtils.isNotBlank(config.catalog)) {
                    override = connectionProps.getParam("trino."+config.catalog+".type.override."+t.getName(), "");
                }
                if (StringUtils.isBlank(override)) {
                    override = connectionProps.getParam("trino.type.override."+t.getName(), "");
                }
                if (StringUtils.isNotBlank(override) && !typeOverrides.containsKey(t.getName())) {
                    typeOverrides.put(t.getName(), override);
                }
            }
        }

        // Lowercased so that the "hive" prefix and equality checks below ignore case.
        catalogType = StringUtils.defaultIfBlank(catalogType, "").toLowerCase();

        DKULogger.getLogger("dip.trino").info("Create table with type overrides "+ JSON.log(typeOverrides));

        StringBuilder sb = new StringBuilder();

        sb.append("CREATE TABLE " + (ifNotExist ? "IF NOT EXISTS ":"") + getQuotedTableFullName(config.catalog, config.schema, config.table) +" (\n");
        boolean first = true;

        for(SchemaColumn col: dataset.getSchema().getColumns()) {
            // Every column except the first is preceded by a comma.
            if (!first) sb.append(",");
            sb.append("\t");

            String sqlDecl = getSQLType(col, dataset).sqlDecl;

            // An override replaces the whole column declaration. Without one, DATE columns in any
            // catalog type starting with "hive" use a plain timestamp.
            if (typeOverrides.containsKey(col.getType().getName())) {
                sqlDecl = typeOverrides.get(col.getType().getName());
            } else {
                if (col.getType() == Type.DATE && catalogType.startsWith("hive")) {
                    sqlDecl = "timestamp";
                }
            }
            sb.append(quoteIdentifier(col.getName()) + " " + sqlDecl);
            sb.append("\n");
            first = false;
        }
        sb.append(")");

        // Unlike the prefix test above, this one requires exactly "hive". A catalog type such as
        // "hive2" gets the timestamp declaration but not the WITH clause.
        if ("hive".equalsIgnoreCase(catalogType)) {
            // Hive tables are created as transactional ORC tables.
            sb.append(" WITH (transactional=true, format='ORC')");
        }
        return sb.toString();
    }

    @Override
    public String dropTemporaryTable(SQLUtils.SQLTable table) {
        return "DROP TABLE " + getQuotedTableFullName(table);
    }

    @Override
    public String createTemporaryTable(SQLUtils.SQLTable table, String columnListExpr) {
        // An empty temporary table cannot be created; temporary tables can only be created through
        // createTemporaryTableAs.
        throw new IllegalStateException("Cannot create temporary table to be filled later");
    }

    @Override
    public String[] createTemporaryTableAs(SQLUtils.SQLTable table, String selectExprStatement) {
        // Temporary tables are ordinary tables created with a single CREATE TABLE ... AS statement
        // and removed with the plain DROP TABLE above.
        return new String[]{"CREATE TABLE " + getQuotedTableFullName(table) + " AS " + selectExprStatement};
    }

    @Override
    public String getCreateIndexStatement(String indexName, SQLUtils.SQLTable fromTable, String cols) {
        return "CREATE INDEX " + quoteIdentifier(indexName) + " ON " + getQuotedTableFullName(fromTable) + " (" + cols + ")";
    }

    @Override
    public Map<SQLAggregateType, SQLAggregateAbility> getAggregationAbilities() {
        Map<SQLAggregateType, SQLAggregateAbility> ret = super.getAggregationAbilities();
        // Both concatenation aggregates are enabled, but neither may be used as a window function.
        ret.put(SQLAggregateType.CONCAT, new SQLAggregateAbility(true, true, true, true).canWindow(false));
        ret.put(SQLAggregateType.CONCAT_DISTINCT, new SQLAggregateAbility(true, true, true, true).canWindow(false));
        return ret;
    }
}
