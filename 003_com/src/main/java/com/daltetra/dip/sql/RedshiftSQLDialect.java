/*
 * Turns generic dataset and expression requests into Redshift SQL text: it maps column types to
 * SQL types, writes CREATE TABLE and CREATE TEMPORARY TABLE statements with distribution and sort
 * keys, and renders date extraction, truncation, parsing and formatting. It also registers
 * operator renderings in initOperators after the superclass set has been built. Most methods are
 * stateless string builders. The one mutable field, useOldStyleDatetimeTz, is read by getSQLType,
 * so it also changes what fillWithEmpty and the temporary table fields produce. It also sets the
 * search path after connecting, places random-sampling clauses, builds comment statements and
 * chooses the upsert, update and temporary-table writers.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.SamplingParam.SamplingMethod;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.RedshiftDatasetConfig;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.sql.queries.QueryAst.ConstExpr;
import com.daltetra.dip.sql.queries.QueryAst.Expr;
import com.daltetra.dip.sql.queries.QueryAst.SampleClause;
import com.daltetra.dip.sql.queries.QueryUtils.Arity;
import com.daltetra.dip.sql.queries.QueryUtils.Function;
import com.daltetra.dip.sql.queries.QueryUtils.Operator;
import com.daltetra.dip.sql.queries.QueryUtils.OperatorType;
import com.daltetra.dip.sql.queries.QueryUtils.SQLGenerationException;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.QuotedPortionFinders;
import com.daltetra.dip.utils.DKUDateUtils.FormatPatternPart;
import com.daltetra.dip.utils.DKUDateUtils.FormatPatternPartType;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Redshift SQL Dialect
 */
public class RedshiftSQLDialect extends GenericSQLDialect {

    /**
     * Default for the timestamp-versus-timestamptz choice on DATE columns. It is read only for
     * datasets on type system V1, and a per-dataset property can still override it.
     */
    private boolean useOldStyleDatetimeTz = true;

    /**
     * Changes the result of every later getSQLType call for V1 datasets that do not set the
     * per-dataset property. Calls made before the change are not affected.
     */
    public void setOldStyleDatetimeTz(boolean useOldStyleDatetimeTz) {
        this.useOldStyleDatetimeTz = useOldStyleDatetimeTz;
    }

    /**
     * Each mapping holds the dataset type, the main JDBC type, the declaration used in DDL, and
     * then further JDBC type codes that the mapping also carries. Types not handled here fall
     * through to the generic dialect.
     */
    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Dataset dataset) {
        switch (schemaColumn.getType()) {
            case TINYINT:
                return new DSSTypeSQLMapping(Type.TINYINT, Types.SMALLINT, "smallint");
            case FLOAT:
                return new DSSTypeSQLMapping(Type.FLOAT, Types.FLOAT, "float4", Types.REAL, Types.NUMERIC);
            case DOUBLE:
                return new DSSTypeSQLMapping(Type.DOUBLE, Types.DOUBLE, "float8", Types.REAL, Types.NUMERIC);
            case DATE:
                // Starts false, so a null dataset or a non-V1 dataset always gets timestamptz,
                // whatever the field says.
                boolean useOldStyle = false;
                if (dataset != null
                        && dataset.getTypeSystemVersion() == SerializedDataset.TypeSystemVersion.V1) {
                    useOldStyle = this.useOldStyleDatetimeTz;
                    // The dataset property "dku.useTimestampForDatetimeTz" wins over the field,
                    // which only supplies its default. Example: field true and property false
                    // gives useOldStyle false, so the column becomes timestamptz.
                    useOldStyle = dataset.getDkuPropertiesAsParams().getBoolParam("dku.useTimestampForDatetimeTz", useOldStyle);
                }
                if (useOldStyle) {
                    // Old style stores DATE as a plain timestamp. Timestamp-with-timezone is the
                    // listed alternative, the reverse of the branch below.
                    return new DSSTypeSQLMapping(Type.DATE, Types.TIMESTAMP, "timestamp", Types.DATE, Types.TIMESTAMP_WITH_TIMEZONE);
                } else {
                    return new DSSTypeSQLMapping(Type.DATE, Types.TIMESTAMP_WITH_TIMEZONE, "timestamptz", Types.DATE, Types.TIMESTAMP);
                }
            case DATEONLY:
                return new DSSTypeSQLMapping(Type.DATEONLY, Types.DATE, "date", Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE);
            case DATETIMENOTZ:
                // Values without a timezone are declared as plain timestamp, the same declaration
                // the old-style DATE mapping uses.
                return new DSSTypeSQLMapping(Type.DATETIMENOTZ, Types.TIMESTAMP, "timestamp", Types.DATE, Types.TIMESTAMP_WITH_TIMEZONE);
                
            default:
                return super.getSQLType(schemaColumn, dataset);
        }
    }

    /**
     * Builds one CREATE TABLE statement ending with a semicolon. ifNotExist is only checked by an
     * assert, so it is enforced only when JVM assertions are on; with assertions off, passing true
     * still produces a plain CREATE TABLE.
     */
    @Override
    public String generateTableStatementSQL(AbstractSQLConnection connection, Dataset dataset, InfoMessage.InfoMessages messages, boolean ifNotExist) {
        assert !ifNotExist; // TODO: IF EXIST support

        // Resolving with the project key gives the concrete catalog, schema and table names that
        // are quoted into the statement.
        AbstractSQLDatasetHandler.AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getResolved(dataset.getProjectKey());

        StringBuilder sb = new StringBuilder();

        sb.append("CREATE TABLE " + getQuotedTableFullName(config.catalog, config.schema, config.table) + " (\n");
        sb.append(getCreateTableFieldsSQL(connection, dataset));
        sb.append(")");

        PartitioningScheme scheme = dataset.getPartitioningSchema();

        // DISTSTYLE and SORTKEY clauses are added only for Redshift dataset params. Any other
        // config class gets the bare column list.
        if (dataset.getParams() instanceof RedshiftDatasetConfig) {
            RedshiftDatasetConfig datasetParams = dataset.getParamsAs(RedshiftDatasetConfig.class);

            // A distribution style outside EVEN, ALL and KEY appends nothing, because the switch
            // has no default.
            switch (datasetParams.distributionStyle) {
                case EVEN:
                    sb.append(" DISTSTYLE EVEN ");
                    break;
                case ALL:
                    sb.append(" DISTSTYLE ALL ");
                    break;
                case KEY:
                    // The KEY style names a single distribution column, quoted with the dialect's
                    // identifier quoting.
                    sb.append(" DISTSTYLE KEY DISTKEY (" + quoteIdentifier(datasetParams.distributionKeyColumn)
                            + ") ");
                    break;
            }

            RedshiftDatasetConfig.SortStyle effectiveSortKey = datasetParams.sortKey;
            // A copy of the configured list, so partition dimensions can be put in front without
            // changing the dataset's own config list.
            List<String> effectiveSortColumns = Lists.newArrayList(datasetParams.sortKeyColumns);

            // Partitioned datasets always get a compound sort key: partition dimensions first,
            // then the configured sort columns. Example: dimension day and sortKeyColumns [id]
            // give COMPOUND SORTKEY(day,id), with each name passed through quoteIdentifier.
            if (scheme.isPartitioned()) {
                effectiveSortKey = RedshiftDatasetConfig.SortStyle.COMPOUND;
                effectiveSortColumns = Lists.newArrayList();
                for (String partitionColumnName : scheme.getDimensionNames()) {
                    effectiveSortColumns.add(partitionColumnName);
                }
                effectiveSortColumns.addAll(datasetParams.sortKeyColumns);
            }

            // Shared by both sort cases. Only one case runs, so the flag starts true for whichever
            // clause is built.
            boolean first = true;
            switch (effectiveSortKey) {
                case COMPOUND:
                    sb.append(" COMPOUND SORTKEY(");
                    for (String column : effectiveSortColumns) {
                        if (!first) {
                            sb.append(",");
                        }
                        first = false;
                        sb.append(quoteIdentifier(column));
                    }
                    sb.append(") ");
                    break;
                case INTERLEAVED:
                    // The interleaved list is joined with ", " while the compound list uses a bare
                    // ",". Both are valid separators inside the parentheses.
                    sb.append(" INTERLEAVED SORTKEY(");
                    for (String column : effectiveSortColumns) {
                        if (!first) {
                            sb.append(", ");
                        }
                        first = false;
                        sb.append(quoteIdentifier(column));
                    }
                    sb.append(") ");
                    break;
            }

        }
        sb.append(";");

        return sb.toString();
    }

    @Override
    public boolean hasCaseInsensitiveColumns() {
        return true;
    }

    /**
     * Tells the generic quoting code that backslashes inside string literals must be doubled for
     * this dialect.
     */
    @Override
    public boolean needsBackslashDoubling() {
        return true;
    }

    /**
     * The caller runs this statement text on the session to make UTC the session timezone.
     */
    @Override
    public String useUTCTimezone() {
        return "SET TIMEZONE TO 'UTC'";
    }

    /**
     * The value is escaped by quoteString and then cast to TIMESTAMPTZ. Example: value x becomes
     * quoteString("x")::TIMESTAMPTZ. The two methods below do the same with DATE and TIMESTAMP
     * casts.
     */
    @Override
    public String quoteDate(String value) {
        return quoteString(value) + "::TIMESTAMPTZ";
    }

    @Override
    public String quoteDateOnly(String value) {
        return quoteString(value) + "::DATE";
    }
    
    @Override
    public String quoteDatetimeNoTz(String value) {
        return quoteString(value) + "::TIMESTAMP"; 
    }

    /**
     * Renders each part with EXTRACT. The MINUTE, SECOND and MILLISECOND cases do not wrap the
     * input in parentheses, so that input must already bind as a single operand. Any other part
     * throws NotImplementedException naming the part.
     */
    @Override
    public String datePartExpression(String inputDateExpression, DatePart part) {
        switch (part) {
            case DAY_OF_MONTH:
                return "EXTRACT(DAY FROM (" + inputDateExpression + "))";
            case HOUR_OF_DAY:
                return "EXTRACT(HOUR FROM (" + inputDateExpression + "))";
            case MINUTE_OF_HOUR:
                return "EXTRACT(MINUTE FROM " + inputDateExpression + ")";
            case SECOND_OF_MINUTE:
                return "EXTRACT(SECOND FROM " + inputDateExpression + ")";
            case MILLISECOND_OF_SECOND:
                return "EXTRACT(MILLISECOND FROM " + inputDateExpression + ")";
            case MONTH_OF_YEAR:
                return "EXTRACT(MONTH FROM (" + inputDateExpression + "))";
            case WEEK_OF_YEAR:
                return "EXTRACT(WEEK FROM (" + inputDateExpression + "))";
            case QUARTER_OF_YEAR:
                return "EXTRACT(QUARTER FROM (" + inputDateExpression + "))";
            case YEAR:
                return "EXTRACT(YEAR FROM (" + inputDateExpression + "))";
            // Shifts DOW so that Monday is 1 and Sunday is 7. Sunday 0 gives (0+6)%7+1 = 7, Monday
            // 1 gives 7%7+1 = 1, and Saturday 6 gives 12%7+1 = 6.
            case DAY_OF_WEEK:
                // DOW begins Sunday (0 -> 6)
                return "((EXTRACT(DOW FROM (" + inputDateExpression + "))+6)%7+1)";
            case SECOND_FROM_EPOCH:
                return "EXTRACT(EPOCH FROM (" + inputDateExpression + "))";
            // Epoch seconds are multiplied by a numeric 1000, so fractional seconds carry into the
            // result. Example: 1.5 seconds gives 1500.
            case MILLIS_FROM_EPOCH:
                return "(EXTRACT(EPOCH FROM (" + inputDateExpression + ")) * 1000::numeric)";
            default:
                throw new NotImplementedException(String.format("Date part '%s' is not supported on Redshift", part));
        }
    }

    /**
     * Date-only and no-timezone values share the same EXTRACT forms as timezone-aware dates,
     * through the method above.
     */
    @Override
    public String dateonlyPartExpression(String inputDateExpression, DatePart part) {
        return datePartExpression(inputDateExpression, part);
    }

    @Override
    public String datetimenotzPartExpression(String inputDateExpression, DatePart part) {
        return datePartExpression(inputDateExpression, part);
    }

    /**
     * The rounding name is passed to date_trunc as a quoted literal. Any rounding without a case
     * here throws NotImplementedException.
     */
    @Override
    public String dateTrunc(String inputDateExpression, DateRounding rounding) {
        switch (rounding) {
            case DAY:
                return "date_trunc('DAY'," + inputDateExpression + ")";
            case HOUR:
                return "date_trunc('HOUR'," + inputDateExpression + ")";
            case WEEK:
                return "date_trunc('WEEK'," + inputDateExpression + ")";
            case MONTH:
                return "date_trunc('MONTH'," + inputDateExpression + ")";
            case YEAR:
                return "date_trunc('YEAR'," + inputDateExpression + ")";
            case QUARTER:
                return "date_trunc('QUARTER'," + inputDateExpression + ")";
            case SECOND:
                return "date_trunc('SECOND'," + inputDateExpression + ")";
            case MINUTE:
                return "date_trunc('MINUTE'," + inputDateExpression + ")";
            default:
                 throw new NotImplementedException();
        }
    }

    @Override
    public String datetimenotzTrunc(String inputDateExpression, DateRounding rounding) {
        return dateTrunc(inputDateExpression, rounding);
    }
    
    /**
     * The timestamp produced by date_trunc is cast back to DATE, so a truncated date-only value
     * keeps its date-only type.
     */
    @Override
    public String dateonlyTrunc(String inputDateExpression, DateRounding rounding) {
        return "CAST(" + dateTrunc(inputDateExpression, rounding) + " AS DATE)";
    }

    private String castToTimestamp(final String toCast) {
        return "CAST(" + toCast + " AS TIMESTAMP)";
    }

    /**
     * Reports that no indexes are created for tables in this dialect.
     */
    @Override
    public boolean supportsIndexing() {
        return false;
    }

    /**
     * Calls super first so that every operator not registered below keeps its generic rendering.
     * The registrations that follow are made after the superclass set.
     */
    @Override
    protected void initOperators() {
        super.initOperators();

        // Override DATE_ADD: add the interval to the input cast as a timestamp, then cast back to the input's type
        addOperator(new Function(this, OperatorType.DATE_ADD, Arity.TERNARY) {
            @Override
            public String apply(Expr[] args) {
                // Requires exactly the ternary arity: a value, an interval amount and a unit
                // constant.
                validateNumberOfParameters(args);

                String datetimeNoTz = toSQLNoBrackets(args[0]);
                String interval = toSQLNoBrackets(args[1]);
                String unit = getParamAs(args[2], String.class);
                // Only letters and underscores are accepted, because the unit is pasted into the
                // SQL unquoted. A null unit, or one such as "day;" or "day 1", throws
                // SQLGenerationException; "day" or "month" passes.
                if (unit == null || !Pattern.matches("[A-Za-z_]+", unit)) {
                    throw new SQLGenerationException("Unknown datepart: '" + unit + "'");
                }

                // When the first argument carries no output type, it is handled as a
                // timezone-aware DATE and gets the TIMESTAMPTZ cast below.
                Type dssType = args[0].outputType != null ? args[0].outputType.dssType : null;
                if (dssType == null) {
                    dssType = Type.DATE;
                }

                // The unit is pasted in unquoted, and the interval is cast to BIGINT before
                // DATEADD.
                String dateAddSql = "DATEADD(" + unit + ", CAST(" + interval + " AS BIGINT), " + castToTimestamp(datetimeNoTz) + ")";

                // The timestamp result is cast back to the input's type. DATEONLY gets ::DATE,
                // DATE gets ::TIMESTAMPTZ, and any other type, such as DATETIMENOTZ, stays a plain
                // timestamp.
                if (dssType == Type.DATEONLY) {
                    return dateAddSql + "::DATE";
                } else if (dssType == Type.DATE) {
                    return dateAddSql + "::TIMESTAMPTZ";
                } else {
                    return dateAddSql;
                }
            }
        });

        // The left operand is cast to NUMERIC before %. The right operand is bracketed only when
        // its own priority requires it against MOD. Example: a and b + c give CAST(a AS NUMERIC) %
        // (b + c).
        addOperator(new Operator(this, OperatorType.MOD, null, Arity.BINARY, SQLPriority.MOD.priority) {
            @Override
            public String apply(Expr[] args) {
                String op1Expr = toSQLNoBrackets(args[0]);
                String op2Expr = toSQLWithBracketsIfNeeded(args[1], SQLPriority.MOD.priority);

                return "CAST(" + op1Expr + " AS NUMERIC) % " + op2Expr;
            }
        });

        // Argument order is end, start, unit, and at least three arguments are required. The unit
        // must be one of the listed upper-case names. Because of that, the unit text pasted into
        // DATE_TRUNC and DATEDIFF below is always one of these fixed words.
        addOperator(new Function(this, OperatorType.DATEDIFF, Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                validateMinNumberOfParameters(args, 3);

                String end = toSQLNoBrackets(args[0]);
                String start = toSQLNoBrackets(args[1]);
                String unit = getParamAs(args[2], String.class);

                // DATEDIFF counts unit boundaries; the CASE terms correct it to whole elapsed units
                switch (unit) {
                    // WEEK counts whole days and then divides by 7. The two CASE terms correct for
                    // time of day. Example: start Monday 10:00 and end Tuesday 09:00 give DATEDIFF
                    // day = 1, the first CASE adds -1 because the start is later in its day, and
                    // the result is 0/7 = 0.
                    case "WEEK":
                        String e = "CASE WHEN " + start + " < " + end + " AND "
                                + "(" + start + " - DATE_TRUNC('day', " + start + ")) > (" + end + " - DATE_TRUNC('day', " + end + ")) "
                                + "THEN -1 ELSE 0 END";
                        e += " + CASE WHEN " + start + " > " + end + " AND "
                                + "(" + start + " - DATE_TRUNC('day', " + start + ")) < (" + end + " - DATE_TRUNC('day', " + end + ")) "
                                + "THEN 1 ELSE 0 END";
                        e += " + DATEDIFF(day, " + castToTimestamp(start) + ", " +  castToTimestamp(end) + ")";
                        return "(" + e + ")/7";
                    // Each correction compares how far start and end are into their truncated
                    // unit. Example with MONTH: start Jan 31 and end Feb 1 give DATEDIFF = 1, but
                    // the start is 30 days into its month against 0 for the end, so -1 is added
                    // and the result is 0 whole months.
                    case "YEAR": // Same
                    case "MONTH": // Same
                    case "DAY": // Same
                    case "HOUR": // Same
                    case "MINUTE": // Same
                        e = "CASE WHEN " + start + " < " + end + " AND "
                                + "(" + start + " - DATE_TRUNC('" + unit + "', " + start + ")) > (" + end + " - DATE_TRUNC('" + unit + "', " + end + ")) "
                                + "THEN -1 ELSE 0 END";
                        e += " + CASE WHEN " + start + " > " + end + " AND "
                                + "(" + start + " - DATE_TRUNC('" + unit + "', " + start + ")) < (" + end + " - DATE_TRUNC('" + unit + "', " + end + ")) "
                                + "THEN 1 ELSE 0 END";
                        e += " + DATEDIFF(" + unit + ", " + castToTimestamp(start) + ", " +  castToTimestamp(end) + ")";

                        return e;
                    // Seconds are counted directly without correction terms.
                    case "SECOND":
                        return "DATEDIFF(second, " + castToTimestamp(start) + ", " +  castToTimestamp(end) + ")";
                    default:
                        // A unit outside the listed names throws IllegalArgumentException.
                        throw new IllegalArgumentException("Unknown datepart: '" + unit + "'");
                }
            }
        });

        // With a third argument, the value is read in the zone of args[1], made a plain timestamp,
        // and then placed in the zone of args[2]. With only args[1], the value is cast to a
        // timestamp and read in that zone. A null args[1] returns the bracketed input unchanged.
        addOperator(new Function(this, OperatorType.FROM_TIMEZONE, Arity.BINARY) {
            @Override
            public String apply(Expr[] args) {
                validateMinNumberOfParameters(args, 2);

                if (args.length >= 3 && args[2] != null) {
                    return "CAST((" + toSQLNoBrackets(args[0]) + " AT TIME ZONE " + toSQLNoBrackets(args[1])
                            + ") " + " AS TIMESTAMP) AT TIME ZONE " + toSQLNoBrackets(args[2]);
                } else if (args[1] != null) {
                    return "CAST(" + toSQLNoBrackets(args[0]) + " AS TIMESTAMP) AT TIME ZONE " + toSQLNoBrackets(args[1]);
                } else {
                    return toSQLWithBrackets(args[0]);
                }
            }
        });

        // Milliseconds since the epoch for a date-only value are computed as epoch seconds times a
        // numeric 1000. The next operator does the same for values without a timezone.
        addOperator(new Function(this, OperatorType.MSS_TO_DATEONLY_EPOCH, "MSS_TO_EPOCH", Arity.UNARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);

                return "((" + dateonlyPartExpression(toSQLNoBrackets(args[0]), DatePart.SECOND_FROM_EPOCH) + ") * 1000::numeric)";
            }
        });

        addOperator(new Function(this, OperatorType.MSS_TO_DATETIMENOTZ_EPOCH, "MSS_TO_EPOCH", Arity.UNARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);

                return "((" + datetimenotzPartExpression(toSQLNoBrackets(args[0]), DatePart.SECOND_FROM_EPOCH) + ") * 1000::numeric)";
            }
        });

        // Each string-to-temporal conversion wraps the input in parentheses and appends a cast to
        // the target type.
        addOperator(new SimpleUnaryFunction(OperatorType.STRING_TO_TIMESTAMPTZ, "(", ")::TIMESTAMPTZ"));
        addOperator(new SimpleUnaryFunction(OperatorType.STRING_TO_DATE, "(", ")::DATE"));
        addOperator(new SimpleUnaryFunction(OperatorType.STRING_TO_TIMESTAMP, "(", ")::TIMESTAMP"));

        // The percentile must be a constant that getParamAs can turn into a Double, and it is
        // written into the SQL as text. OVER () makes every row get the same value, computed over
        // the whole result. Example: 0.5 on column c gives percentile_disc(0.5) WITHIN GROUP
        // (ORDER BY c) OVER ().
        addOperator(new Function(this, OperatorType.PERCENTILE_APPROX_WIN, Arity.BINARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);

                String column = toSQLNoBrackets(args[0]);
                double percentile = getParamAs(args[1], Double.class);

                return "percentile_disc(" + percentile + ") WITHIN GROUP (ORDER BY " + column + ") OVER ()";
            }
        });

        // CONCAT takes two arguments: nest calls for more
        addOperator(new Function(this, OperatorType.CONCAT, Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);

                String first = toSQLNoBrackets(args[0]);
                String second;
                if (args.length == 2) {
                    second = toSQLNoBrackets(args[1]);
                } else if (args.length > 2) {
                    // Recurses on the remaining arguments, so a, b, c renders as CONCAT(a,
                    // CONCAT(b, c)).
                    second = apply(Arrays.copyOfRange(args, 1, args.length));
                } else {
                    // A single argument is rejected here, because CONCAT always needs a second
                    // operand.
                    throw new IllegalArgumentException("CONCAT requires at least two arguments");
                }

                return "CONCAT(" + first + ", " + second + ")";
            }
        });

        // SUBSTR is emitted as SUBSTRING, and MEDIAN under its own name.
        addGenericFunction(OperatorType.SUBSTR, "SUBSTRING", Arity.NARY);
        addGenericFunction(OperatorType.MEDIAN, "MEDIAN", Arity.UNARY);

        // Only the first two arguments are used. args[1] is cast to ConstExpr holding a String, so
        // any other kind of expression fails with a ClassCastException. A null separator becomes
        // an empty string. The column is cast to VARCHAR so non-string values can be aggregated,
        // and ORDER BY 0 gives WITHIN GROUP a constant ordering.
        addOperator(new Function(this, OperatorType.AGG_CONCAT, "LISTAGG", Arity.TERNARY) {
            @Override
            public String apply(Expr[] args) {
                validateMinNumberOfParameters(args, 2);
                
                String column = toSQLNoBrackets(args[0]);
                ConstExpr separatorExpr = (ConstExpr) args[1];
                String separator = (String) separatorExpr.value;
                if (separator == null) {
                    return "LISTAGG(CAST(" + column + " as VARCHAR), '') WITHIN GROUP (ORDER BY 0)";
                }
                return "LISTAGG(CAST(" + column + " as VARCHAR), " + toSQLNoBrackets(separatorExpr) + ") WITHIN GROUP (ORDER BY 0)";
            }
        });

        // REGEX_LIKE is rendered as "REGEXP_COUNT(expr1, expr2) > 0"
        addOperator(new Function(this, OperatorType.REGEX_LIKE, Arity.BINARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);

                String input = toSQLNoBrackets(args[0]);
                String regex = toSQLNoBrackets(args[1]);

                // The comparison is parenthesised so it stays one operand when used inside larger
                // boolean expressions.
                return "(REGEXP_COUNT(" + input + ", " + regex +  ") > 0)";
            }
        });

        // Only temporal types can be parsed, and the format pattern at args[2] is converted with
        // toDateFormat in parsing mode. The timezone is read from args[4] only when more than four
        // arguments are given; otherwise it is UTC. args[3] is not read here.
        addOperator(new Function(this, OperatorType.PARSE, Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                validateMinNumberOfParameters(args, 2);

                String input = toSQLNoBrackets(args[0]);
                Type requestedType = getParamAs(args[1], Type.class);

                if (requestedType.isTemporal()) {
                    validateMinNumberOfParameters(args, 3);

                    String jodaFormat = getParamAs(args[2], String.class);
                    String timezoneId = args.length > 4 ? getParamAs(args[4], String.class) : "UTC";
                    String sqlFormat = toDateFormat(jodaFormat, true);

                    if (requestedType == Type.DATEONLY) {
                        return "to_date(" + input + ",'" + sqlFormat + "')";
                    } else if (requestedType == Type.DATETIMENOTZ) {
                        return "TO_TIMESTAMP(" + input + ",'" + sqlFormat + "')::TIMESTAMP";
                    } else if (StringUtils.equals("UTC",timezoneId)) {
                        return "TO_TIMESTAMP(" + input + ",'" + sqlFormat + "')";
                    } else {
                        // For another zone, the text is parsed as a naive timestamp, converted
                        // from that zone to UTC, and typed as TIMESTAMPTZ. Example: with zone
                        // Europe/Paris, a parsed 12:00 becomes 11:00 UTC in winter.
                        return "CONVERT_TIMEZONE(" + quoteString(timezoneId) + ", 'UTC', TO_TIMESTAMP(" + input + ",'" + sqlFormat + "')::TIMESTAMP)::TIMESTAMPTZ";

                    }
                }

                // Any non-temporal target type throws NotImplementedException.
                throw new NotImplementedException("parse as not date");
            }
        });

        // Mirrors PARSE, with the pattern converted in formatting mode. Date-only and no-timezone
        // values are formatted as they are. A DATE is first shifted to the requested zone, and a
        // blank zone becomes UTC.
        addOperator(new Function(this, OperatorType.FORMAT, Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                validateMinNumberOfParameters(args, 2);

                String input = toSQLNoBrackets(args[0]);
                Type requestedType = getParamAs(args[1], Type.class);

                if (requestedType.isTemporal()) {
                    validateMinNumberOfParameters(args, 3);

                    String jodaFormat = getParamAs(args[2], String.class);
                    String timezoneId = args.length > 4 ? getParamAs(args[4], String.class) : "UTC";
                    String sqlFormat = toDateFormat(jodaFormat, false);

                    if (requestedType == Type.DATEONLY
                            || requestedType == Type.DATETIMENOTZ) {
                        return "TO_CHAR(" + input + ",'" + sqlFormat + "')";
                    } else {
                        return "TO_CHAR((" + input +") at time zone " + quoteString(StringUtils.defaultIfBlank(timezoneId,"UTC")) + ",'" + sqlFormat + "')";
                    }
                }

                throw new NotImplementedException("parse as not date");
            }
        });

        // Accepts one or more arguments.
        addOperator (new Function(this, OperatorType.LEAST, "LEAST",  Arity.NARY) {
            @Override
            public boolean checkNumberOfParameters(int nArgs) {
                return nArgs > 0;
            }

            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);

                List<String> funcArgs = Lists.newArrayList(args).stream()
                        .map(arg -> toSQLNoBrackets(arg))
                        .collect(Collectors.toList());
                String least = "LEAST(" + funcArgs.stream().collect(Collectors.joining(", ")) + ")";

                // all non-constants or constant NULL types
                List<Expr> nullableArgs = Lists.newArrayList(args).stream()
                        .filter(arg -> !(arg instanceof ConstExpr) || ((ConstExpr) arg).value == null).collect(Collectors.toList());

                // When every argument is a non-null constant, nothing can be NULL, so plain LEAST
                // is returned.
                if (nullableArgs.isEmpty()) {
                    return least;
                }

                // Wraps LEAST so that a NULL in any argument that could be NULL makes the whole
                // result NULL instead of being skipped. Example: a and 3 give CASE WHEN (a) IS
                // NULL THEN NULL ELSE LEAST(a, 3) END. Each such argument is rendered twice.
                return "CASE WHEN " + nullableArgs.stream()
                        .map(arg -> "(" + toSQLNoBrackets(arg) + ") IS NULL")
                        .collect(Collectors.joining(" OR ")) + " THEN NULL ELSE " + least + " END";
            }
        });

        // Same construction as LEAST: one or more arguments, and a CASE wrapper that turns any
        // nullable NULL argument into a NULL result.
        addOperator (new Function(this, OperatorType.GREATEST, "GREATEST",  Arity.NARY) {
            @Override
            public boolean checkNumberOfParameters(int nArgs) {
                return nArgs > 0;
            }

            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);

                List<String> funcArgs = Lists.newArrayList(args).stream()
                        .map(arg -> toSQLNoBrackets(arg))
                        .collect(Collectors.toList());
                String greatest = "GREATEST(" + funcArgs.stream().collect(Collectors.joining(", ")) + ")";

                // all non-constants or constant NULL types
                List<Expr> nullableArgs = Lists.newArrayList(args).stream()
                        .filter(arg -> !(arg instanceof ConstExpr) || ((ConstExpr) arg).value == null).collect(Collectors.toList());

                if (nullableArgs.isEmpty()) {
                    return greatest;
                }

                return "CASE WHEN " + nullableArgs.stream()
                        .map(arg -> "(" + toSQLNoBrackets(arg) + ") IS NULL")
                        .collect(Collectors.joining(" OR ")) + " THEN NULL ELSE " + greatest + " END";
            }
        });

        // Trigonometric
        addGenericFunction(OperatorType.DEGREES, "DEGREES", Arity.UNARY);
        addGenericFunction(OperatorType.RADIANS, "RADIANS", Arity.UNARY);
        addGenericFunction(OperatorType.ATAN2, "ATAN2", Arity.BINARY);
        // TO_HEX renders DEC2HEX. INDEX_OF is built next from STRPOS minus 1, turning its 1-based
        // position into a 0-based one with -1 when not found, and a NULL search string is replaced
        // by ''. Example: searching b in abc gives 2 - 1 = 1.
        addGenericFunction(OperatorType.DEC2HEX, "TO_HEX", Arity.UNARY);
        // Find
        addOperator(new SimpleBinaryFunction(OperatorType.INDEX_OF, "(STRPOS(", ", COALESCE(", ", \'\')) - 1)", false));
        addGenericFunction(OperatorType.REVERSE_STR, "REVERSE", Arity.UNARY);

        // Takes no arguments and renders the current transaction timestamp.
        addOperator(new Function(this, OperatorType.NOW, "CURRENT_TIMESTAMP", Arity.NO_ARG) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);

                return "CURRENT_TIMESTAMP";
            }
        });

        // The aggregate form of a continuous percentile, with no window clause. The percentile
        // constant is written into the SQL as text.
        addOperator(new Function(this, OperatorType.PERCENTILE_CONT, Arity.BINARY) {
            @Override
            public String apply(Expr[] args) {
                String column = toSQLNoBrackets(args[0]);
                double percentile = getParamAs(args[1], Double.class);

                return "PERCENTILE_CONT(" + percentile + ") WITHIN GROUP (ORDER BY " + column + ")";
            }
        });

        // Arguments are column, pattern and replacement, with an optional boolean fourth. The
        // search starts at position 1. When the fourth argument is true the flag is 'i'
        // (case-insensitive); when false or absent it is 'c'.
        addOperator(new Function(this, OperatorType.REGEXP_REPLACE, "REGEXP_REPLACE", Arity.NARY) {
            @Override
            public String apply(Expr[] args)  {
                validateNumberOfParameters(args);

                String column = toSQLNoBrackets(args[0]);
                String pattern = toSQLNoBrackets(args[1]);
                String replacement = toSQLNoBrackets(args[2]);

                char caseSensitive = 'c'; // case sensitive
                if (args.length > 3) {
                    caseSensitive = getParamAs(args[3], Boolean.class) ? 'i' : 'c';
                }

                return String.format("REGEXP_REPLACE(%s, %s, %s, 1, '%c')", column, pattern, replacement, caseSensitive);
            }
        });

        // Rendering is left to the shared generateRegExpSubstr helper, which receives this
        // function and the raw arguments.
        addOperator(new Function(this, OperatorType.REGEXP_SUBSTR, "REGEXP_SUBSTR", Arity.NARY) {
            @Override
            public String apply(Expr[] args)  {
                return generateRegExpSubstr(this, args);
            }
        });

        // Takes zero, one or two arguments.
        addOperator(new Function(this, OperatorType.NULL, Arity.NARY) {
            @Override
            public boolean checkNumberOfParameters(int nArgs) {
                return nArgs < 3;
            }

            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                // With no arguments, an untyped NULL is returned.
                if (args.length == 0) {
                    return "NULL";
                }

                Type requestedType = getParamAs(args[0], Type.class);
                // When no length is given, maxLength is passed on as -1. Example: STRING and 10
                // give cast("NULL", null, STRING, 10).
                Integer maxLength = args.length > 1 ? getParamAs(args[1], Integer.class) : -1;

                return cast("NULL", null, requestedType, maxLength);
            }
        });
    }

    /**
     * Only the string-to-boolean direction is handled here. Empty or NULL strings become NULL,
     * each value in booleanTrueValues maps to true, and any other string maps to false. Example:
     * with two entries t1 and t2, this gives DECODE(LOWER(x), 't1', true, 't2', true, false).
     * Every other cast goes to the superclass.
     */
    @Override
    protected String cast(String expr, Type exprType, Type requestedType, int maxLength) {
        if (requestedType == Type.BOOLEAN && exprType == Type.STRING) {
            // DECODE is case-sensitive, so the input is lower-cased first
            return "CASE WHEN (" + expr +") IS NULL OR LENGTH(" + expr + ") = 0 THEN NULL ELSE DECODE(LOWER(" + expr + "), '" + Joiner.on("', true, '").join(booleanTrueValues)
                    + "', true, false) END";
        }
        return super.cast(expr, exprType, requestedType, maxLength);
    }

    /**
     * Sets the search path of the connection when one is configured.
     */
    @Override
    public void executePostConnectTasks(SQLConnectionProvider.SQLConnectionData connData, SQLConnectionProvider.SQLConnectionWrapper conn) throws SQLException {
        // Skipped when the search path is null or empty. The configured text is appended unquoted,
        // so it must already be a valid search_path list.
        if (connData.getSchemaSearchPath() != null && connData.getSchemaSearchPath().length() > 0) {
            SQLUtils.safeExec(conn, "SET search_path TO " + connData.getSchemaSearchPath());
        }
    }

    /**
     * Both varchar limits come from application parameters and default to 65000 when the
     * parameters are not set.
     */
    @Override
    public int getMaxPossibleVarcharLen() {
        return ApplicationConfigurator.getParams().getIntParam("dku.sql.redshift.maxVarcharLength", 65000);
    }

    @Override
    public int getDefaultVarcharLen() {
        return ApplicationConfigurator.getParams().getIntParam("dku.sql.redshift.defaultVarcharLength", 65000);
    }

    /**
     * Limits rows with a LIMIT clause.
     */
    @Override
    public String getLimitedQuery(String query, long size) {
        return getLimitedQueryUsingLimit(query, size);
    }

    /**
     * Lists the regions whose contents are ignored when a script is split on semicolons:
     * single-line comments, nested multi-line comments, the string literal styles, double-quoted
     * identifiers and dollar-quoted literals.
     */
    @Override
    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
        return new QuotedPortionFinderFactory[] {
                QuotedPortionFinders.SingleLineCommentFinder.META,
                QuotedPortionFinders.NestedMultiLineCommentFinder.META,
                QuotedPortionFinders.PostgresStringLiteralFinder.META,
                QuotedPortionFinders.DoubleQuotedNoEscapeFinder.META,
                QuotedPortionFinders.EscapedStringLiteralFinder.META,
                QuotedPortionFinders.PostgresDollarQuotedLiteralFinder.META,
        };
    }

    /**
     * Only a type named timestamp, in any case, counts as lacking a timezone, so timestamptz
     * returns false. The precision argument is not used.
     */
    @Override
    public boolean lacksTimezoneInfo(String sqlTypeName, int sqlPrecision) {
        //TODO: could be better handled by looking at the PG metadata
        return "timestamp".equalsIgnoreCase(sqlTypeName);
    }

    /**
     * Identifier names are limited to 127 characters.
     */
    @Override
    public int getIdentifiersMaxLength() {
        return 127;
    }

    /**
     * Null names stay null through toLowerCase, so only non-null parts are lowered before the
     * superclass lookup.
     */
    @Override
    public boolean tableExists(AuthCtx authCtx, SQLConnectionProvider.SQLConnectionData connData, SQLConnectionProvider.SQLConnectionWrapper conn, String catalog, String schema, String table, String projectKey)
            throws Exception {
        // Names are looked up in lower case
        return super.tableExists(authCtx, connData, conn, toLowerCase(catalog), toLowerCase(schema), toLowerCase(table), projectKey);
    }

    /**
     * Appends to the list returned by the superclass, so that list must be mutable.
     */
    @Override public List<String> getTableTypesWithoutOverrides(GetTableTypesReason reason) {
        List<String> tableTypes = super.getTableTypesWithoutOverrides(reason);
        tableTypes.add("EXTERNAL TABLE");
        return tableTypes;
    }

    @Override
    public boolean supportsInDatabaseCharts() {
        return true;
    }

    /**
     * Starts from the superclass map and overrides five entries. CONCAT and MODE get the same
     * flags with windowing turned off. MEDIAN gets a different set of flags.
     */
    @Override
    public Map<SQLAggregateType, SQLAggregateAbility> getAggregationAbilities() {
        Map<SQLAggregateType, SQLAggregateAbility> abilities = super.getAggregationAbilities();

        abilities.put(SQLAggregateType.CONCAT, new SQLAggregateAbility(true, true, true, true).canWindow(false));
        abilities.put(SQLAggregateType.MODE, new SQLAggregateAbility(true, true, true, true).canWindow(false));
        abilities.put(SQLAggregateType.FIRST_NOTNULL, new SQLAggregateAbility(true, true, true, true));
        abilities.put(SQLAggregateType.LAST_NOTNULL, new SQLAggregateAbility(true, true, true, true));
        abilities.put(SQLAggregateType.MEDIAN, new SQLAggregateAbility(false, false, true, false));
        return abilities;
    }

    /**
     * Parsing with a timezone part throws, in line with canFormatDatePart. Full month and weekday
     * names get the FM prefix, which removes padding. Other part types are handled by the
     * superclass.
     */
    @Override
    public String toDateFormatPart(FormatPatternPart part, boolean forParsing, boolean hasIsoDatePart) {
        if (part.type == FormatPatternPartType.TIMEZONE && forParsing) {
            throw new IllegalArgumentException("Parsing timezone not implemented in db");
        } else if (part.type == FormatPatternPartType.TEXT) {
            // When parsing, letters in literal text become spaces, e.g. "T" becomes " ". Any text
            // containing a character from the class is wrapped whole in double quotes.
            // Example: formatting "T" gives "T" in double
            // quotes, while parsing "T" returns a bare space.
            String text = forParsing ? part.text.replaceAll("[a-zA-Z]", " ") : part.text;
            // Text containing letters, digits or double quotes is wrapped in double quotes, and
            // each embedded double quote becomes two backslashes followed by the quote.
            Pattern toEscape = Pattern.compile("[a-zA-Z0-9\"]");
            if (toEscape.matcher(text).find())
                return "\"" + text.replace("\"", "\\\\\"") + "\"";

            // Text made only of other characters, such as "-" or ":", is returned unquoted.
            return text;
        } else if  (part.type == FormatPatternPartType.MONTH && !part.numeric && !part.shortened) {
            return "FMMonth";
        } else if  (part.type == FormatPatternPartType.DAYOFWEEK && !part.numeric && !part.shortened) {
            return "FMDay";
        }
        return super.toDateFormatPart(part, forParsing, hasIsoDatePart);
    }

    /**
     * Clock-hour parts are refused both for parsing and for formatting. A timezone part is refused
     * only for parsing. Every other part is accepted.
     */
    @Override
    public SQLCapability canFormatDatePart(FormatPatternPart part, boolean forParsing) {
        if (part.type == FormatPatternPartType.CLOCKHOUR || part.type == FormatPatternPartType.CLOCKHOUROFHALFDAY) {
            return SQLCapability.nok("Cannot use clock hour in date formats");
        } else if (part.type == FormatPatternPartType.TIMEZONE && forParsing) {
            return SQLCapability.nok("Cannot parse with timezone");
        }

        return SQLCapability.ok();
    }

    @Override
    public String getId() {
        return "Redshift";
    }

    /**
     * Reports that DDL statements can run inside transactions.
     */
    @Override
    public boolean supportsTransactionalDdl() {
        return true;
    }

    /**
     * Regexes are limited to the BASIC level, without non-capturing groups and without
     * look-around.
     */
    @Override
    public RegexSupport regexSupport() {
        return RegexSupport.BASIC;
    }

    @Override
    public boolean supportsNonCapturingGroups() {
        return false;
    }

    /**
     * Column names are returned unchanged.
     */
    @Override
    public String cleanupColumnName(String columnName) {
        return columnName;
    }

    @Override
    public boolean supportsLookAroundExpressions() {
        return false;
    }

    /**
     * Finds views whose names start with dssview_. The @ escape makes the underscore literal, so
     * dssviewX1 is not matched. The third argument is the condition text handed to the helper,
     * which excludes the system catalogs.
     */
    @Override
    public String getLeftoverPipelineViewsQuery(String schema) {
        return "SELECT schemaname, viewname FROM pg_views WHERE viewname LIKE 'dssview@_%' ESCAPE '@'"
                + getSchemaConditionForListingViews(schema, "schemaname", " AND schemaname NOT IN ('pg_catalog', 'information_schema')");
    }

    /** generates fields declarations for create temporary table statements on Redshift **/
    @VisibleForTesting
    String getCreateTempTableFieldsSQL(Dataset dataset, Schema temporaryTableSchema) {
        // Throws a NullPointerException with message "dataset" when the dataset is null. The
        // schema argument is not checked.
        Preconditions.checkNotNull(dataset, "dataset");
        StringBuilder sb = new StringBuilder();

        boolean first = true;
        for (SchemaColumn col : temporaryTableSchema.getColumns()) {
            if (!first) {
                sb.append(",");
            }

            String type;
            // TINYINT and SMALLINT are widened to bigint in temporary tables. Every other type
            // uses the normal declaration, so DATE still follows the old-style timestamp setting.
            if (col.getType() == Type.TINYINT || col.getType() == Type.SMALLINT) {
                type = "bigint";
            } else {
                type = getSQLType(col, dataset).sqlDecl;
            }
            // Each column goes on its own tab-indented line, and the comma is placed before every
            // column except the first.
            sb.append("\t").append(quoteIdentifier(col.getName())).append(" ").append(type).append("\n");
            first = false;
        }

        return sb.toString();
    }

    /**
     * The name is quoted with empty catalog and schema, so only the table name appears. Unlike
     * generateTableStatementSQL, no semicolon is appended.
     */
    public String generateTempTableStatementSQL(String tempTableName, Dataset outputDataset, Schema temporaryTableSchema) {
        StringBuilder sb = new StringBuilder();

        sb.append("CREATE TEMPORARY TABLE " + getQuotedTableFullName("", "", tempTableName) + " (\n");
        sb.append(getCreateTempTableFieldsSQL(outputDataset, temporaryTableSchema));
        sb.append(")");

        return sb.toString();
    }

    /**
     * Any seed makes random sampling unsupported. A ratio goes in WHERE, and a fixed count uses
     * ORDER BY with LIMIT. Every other method is unsupported.
     */
    @Override
    public RandomSampleClauseLocation getRandomSampleClauseLocation(SamplingMethod samplingMethod, Long seed) {
        if (seed != null) {
            return RandomSampleClauseLocation.NOT_SUPPORTED;
        } else if (samplingMethod == SamplingMethod.RANDOM_FIXED_RATIO) {
            return RandomSampleClauseLocation.WHERE;
        } else if (samplingMethod == SamplingMethod.RANDOM_FIXED_NB_EXACT || samplingMethod == SamplingMethod.RANDOM_FIXED_NB) {
            return RandomSampleClauseLocation.ORDER_BY_AND_LIMIT;
        } else {
            return RandomSampleClauseLocation.NOT_SUPPORTED;
        }
    }

    /**
     * The text must match the placement chosen above. Example: ratio 0.1 gives rand() < 0.1, and a
     * fixed count gives rand() to order by. Any other method throws UnsupportedOperationException.
     */
    @Override
    public String getRandomSampleClause(SampleClause sample) {
        StringBuilder sb = new StringBuilder();
        if (sample.samplingMethod == SamplingMethod.RANDOM_FIXED_RATIO) {
            sb.append("rand() < ").append(sample.ratio);
        } else if (sample.samplingMethod == SamplingMethod.RANDOM_FIXED_NB_EXACT || sample.samplingMethod == SamplingMethod.RANDOM_FIXED_NB) {
            sb.append("rand()");
        } else {
            throw new UnsupportedOperationException(sample.samplingMethod + " sampling is not available for Redshift");
        }
        return sb.toString();
    }

    @Override
    public void fillWithEmpty(PreparedStatement ps, Dataset dataset, Type dssType, int colIdx) throws SQLException {
        // A throwaway column with an empty name and maxLength 0 is built only to look up the JDBC
        // type mapped for dssType.
        SchemaColumn sc = new SchemaColumn("", dssType);
        sc.maxLength = 0;

        // For DATE this depends on the dataset and the old-style setting, so only timestamptz
        // mappings take the branch below.
        int mainSQLType = getSQLType(sc, dataset).mainSQLType;

        // If setting a null TIMESTAMP_WITH_TIMEZONE fails, fall back to a null TIMESTAMP
        if (mainSQLType == Types.TIMESTAMP_WITH_TIMEZONE) {
            try {
                ps.setNull(colIdx, mainSQLType);
            } catch (Exception e) {
                ps.setNull(colIdx, Types.TIMESTAMP);
            }
        } else {
            super.fillWithEmpty(ps, dataset, dssType, colIdx);
        }
    }

    /**
     * Uses the helper meant for dialects whose log function takes a single argument.
     */
    @Override
    public String getLogClause(double base, String argument) {
        return getLogClauseForSingleArgumentLog(base, argument);
    }

    /**
     * Null-safe lower-casing that uses String.toLowerCase with the JVM default locale.
     */
    public static String toLowerCase(String table) {
        return table == null ? null : table.toLowerCase();
    }

    @Override
    public boolean canCastDSSFormatToTemporal() {
        return true;
    }

    /**
     * The upsert, update and temporary-table writers are built with fixed flags for this dialect.
     * The upsert writer is based on MERGE INTO.
     */
    @Override
    public UpsertWriter getUpsertWriter() {
        return new SQLUtils.MergeIntoUpsertWriter(this, false, false, false, true);
    }

    @Override
    public UpdateSelectWriter getUpdateSelectWriter() {
        return new SQLUtils.UpdateFromUpdateSelectWriter(this, false, false);
    }

    @Override
    public MaterializedTemporaryTableWriter getMaterializedTemporaryTableWriter() {
        return new SQLUtils.RegularTableLikeMaterializedTemporaryTableWriter(this, true, true);
    }

    /**
     * The description is truncated by truncateDescription before quoting. No semicolon is appended
     * here, while the column comment statement ends with one.
     */
    @Override
    public String generateTableCommentStatementQuery(DatabaseObjectKey tableKey, String description) {
        return "COMMENT ON TABLE " + getQuotedTableFullName(tableKey.catalog, tableKey.schema, tableKey.name) +
                " IS " + quoteDescriptionOrEmpty(truncateDescription(description, tableKey.name, true));
    }

    @Override
    public String generateColumnCommentStatementQuery(DatabaseObjectKey tableKey, SchemaColumn column) {
        // COMMENT ON COLUMN mytable.myfield IS 'my nice field';
        return "COMMENT ON COLUMN " + getQuotedColumnFullName(tableKey.catalog, tableKey.schema, tableKey.name, column.getName()) +
                " IS " + quoteDescriptionOrEmpty(truncateDescription(column.comment, column.getName(), false)) + ";";
    }

    @Override
    public boolean supportsWriteSQLComment() {
        return true;
    }

    /**
     * Table and column comments are each capped at 256 characters.
     */
    @Override
    public int getMaxTableCommentLengthInChars() {
        return 256;
    }

    @Override
    public int getMaxColumnCommentLengthInChars() {
        return 256;
    }

}
