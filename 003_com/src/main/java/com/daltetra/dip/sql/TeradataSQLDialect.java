/*
 * Translates the engine's generic SQL operations into Teradata SQL and adapts values moving to and
 * from the database. Column types map to Teradata declarations, and CREATE statements produce
 * MULTISET tables with optional primary index clauses, or VOLATILE tables for temporaries.
 * dropAndRecreateTableOrPartition takes a per-dataset lock, then either reuses a compatible
 * partitioned table and deletes the target partition's rows, or drops and recreates a
 * non-partitioned table. initOperators builds the registry that turns expression trees into SQL,
 * including null-aware comparisons, date differences and date parsing or formatting; the last two
 * rely on toDateFormatPart to rewrite Joda patterns. fill and getValueAsDSSString shift temporal
 * values between local time and UTC, and getLimitedQuery and the sampling methods add TOP and
 * SAMPLE clauses.
 */
package com.daltetra.dip.sql;

import static com.daltetra.dip.utils.DKUDateUtils.FormatPatternPartType.CLOCKHOUR;
import static com.daltetra.dip.utils.DKUDateUtils.FormatPatternPartType.CLOCKHOUROFHALFDAY;
import static com.daltetra.dip.utils.DKUDateUtils.FormatPatternPartType.DAY;
import static com.daltetra.dip.utils.DKUDateUtils.FormatPatternPartType.DAYOFWEEK;
import static com.daltetra.dip.utils.DKUDateUtils.FormatPatternPartType.HALFDAY;
import static com.daltetra.dip.utils.DKUDateUtils.FormatPatternPartType.HOUR;
import static com.daltetra.dip.utils.DKUDateUtils.FormatPatternPartType.HOUROFHALFDAY;
import static com.daltetra.dip.utils.DKUDateUtils.FormatPatternPartType.MILLISECOND;
import static com.daltetra.dip.utils.DKUDateUtils.FormatPatternPartType.MINUTE;
import static com.daltetra.dip.utils.DKUDateUtils.FormatPatternPartType.MONTH;
import static com.daltetra.dip.utils.DKUDateUtils.FormatPatternPartType.SECOND;
import static com.daltetra.dip.utils.DKUDateUtils.FormatPatternPartType.TEXT;
import static com.daltetra.dip.utils.DKUDateUtils.FormatPatternPartType.TIMEZONE;
import static com.daltetra.dip.utils.DKUDateUtils.FormatPatternPartType.WEEK;
import static com.daltetra.dip.utils.DKUDateUtils.FormatPatternPartType.WEEKYEAR;
import static com.daltetra.dip.utils.DKUDateUtils.FormatPatternPartType.YEAR;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.SamplingParam.SamplingMethod;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.TeradataDatasetConfig;
import com.daltetra.dip.exceptions.SchemaMismatchException;
import com.daltetra.dip.output.Output.WriteMode;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLUtils.RegularTableMaterializedTemporaryTableWriter;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder.ExpressionBuilderFactory;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QueryAst.ConstExpr;
import com.daltetra.dip.sql.queries.QueryAst.Expr;
import com.daltetra.dip.sql.queries.QueryAst.InlineExpr;
import com.daltetra.dip.sql.queries.QueryAst.ListExpr;
import com.daltetra.dip.sql.queries.QueryAst.OperatorExpr;
import com.daltetra.dip.sql.queries.QueryAst.SampleClause;
import com.daltetra.dip.sql.queries.QueryUtils.AbstractOperator;
import com.daltetra.dip.sql.queries.QueryUtils.Arity;
import com.daltetra.dip.sql.queries.QueryUtils.Function;
import com.daltetra.dip.sql.queries.QueryUtils.Operator;
import com.daltetra.dip.sql.queries.QueryUtils.OperatorType;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.QuotedPortionFinders;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUDateUtils.FormatPatternPart;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.com.google.common.cache.CacheBuilder;
import com.daltetra.dss.shadelib.com.google.common.cache.CacheLoader;
import com.daltetra.dss.shadelib.com.google.common.cache.LoadingCache;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class TeradataSQLDialect extends GenericSQLDialect {

    /**
     * Largest TOP n count, taken from the int maximum (2147483647) but typed long so that it
     * compares directly with long row counts.
     */
    public static final long TOPN_MAX_VALUE = Integer.MAX_VALUE;

    // Max VARCHAR length used when casting expressions to strings
    private static final int MAX_EXPRESSION_VARCHAR_LENGTH = 12000;

    /**
     * Holds one "yyyy-MM-dd" parser per time zone ID, built on first use by load and evicted after
     * an hour without access. getValueAsDSSString uses it to read DATE columns as midnight in the
     * assumed zone. An unknown zone ID fails inside load, and that caller catches the failure as a
     * RuntimeException or ExecutionException.
     */
    private static final LoadingCache<String, DateTimeFormatter> dateParserCache = CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.HOURS).build(new CacheLoader<String, DateTimeFormatter>() {
        @Override
        public DateTimeFormatter load(final String assumedTz) {
            return DateTimeFormat.forPattern("yyyy-MM-dd").withZone(DateTimeZone.forID(assumedTz));
        }
    });

    /**
     * Declines the parent's rewrite of unlimited string sizes because getSQLType handles the
     * length sentinels itself: -2 becomes a Unicode CLOB and -1 is passed to
     * throwUnsupportedUnlimitedStringLength.
     */
    @Override
    protected boolean shouldTurnUnlimitedStringSizeToMaxSize() {
        return false;
    }

    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Dataset dataset) {
        // Each case returns a mapping from the schema type to a JDBC type code and a Teradata
        // declaration; extra trailing codes are passed through to DSSTypeSQLMapping as given.
        // FLOAT and DOUBLE both become Teradata float. BOOLEAN is stored as byteint, which is why
        // the boolean operators below compare against 0. DATE becomes timestamp with time zone,
        // while DATETIMENOTZ becomes a plain timestamp.
        switch (schemaColumn.getType()) {
            case TINYINT:
                return new DSSTypeSQLMapping(Type.TINYINT, Types.TINYINT, "byteint");
            case FLOAT:
                return new DSSTypeSQLMapping(Type.FLOAT, Types.FLOAT, "float", 7, 2);
            case DOUBLE:
                return new DSSTypeSQLMapping(Type.DOUBLE, Types.FLOAT, "float", 7, 2);
            case BOOLEAN:
                return new DSSTypeSQLMapping(Type.BOOLEAN, Types.TINYINT, "byteint");
            case DATE:
                return new DSSTypeSQLMapping(Type.DATE, Types.TIMESTAMP, "timestamp with time zone");
            case DATETIMENOTZ:
                return new DSSTypeSQLMapping(Type.DATETIMENOTZ, Types.TIMESTAMP, "timestamp");
            case DATEONLY:
                return new DSSTypeSQLMapping(Type.DATEONLY, Types.DATE, "date", Types.TIMESTAMP);
            case STRING:
                // String length selects the declaration. -2 means unbounded text and yields a
                // CLOB, -1 is passed to the unsupported-length handler, and any other length n
                // yields varchar(n). For example, a maximum length of 255 gives "varchar(255)".
                switch (schemaColumn.getMaxLength()) {
                    case -2:
                        return new DSSTypeSQLMapping(Type.STRING, Types.CLOB, "clob character set unicode",
                                Types.VARCHAR, Types.ARRAY, Types.CHAR, Types.OTHER, Types.LONGNVARCHAR, Types.LONGVARCHAR, Types.NVARCHAR, Types.TIME);
                    case -1:
                        throwUnsupportedUnlimitedStringLength(schemaColumn.getName(), dataset);
                }
                return new DSSTypeSQLMapping(Type.STRING, Types.VARCHAR, "varchar(" + schemaColumn.getMaxLength() + ")",
                        Types.ARRAY, Types.CHAR, Types.OTHER, Types.LONGNVARCHAR, Types.LONGVARCHAR, Types.NVARCHAR, Types.TIME);
        }

        // Every type not handled above, such as integers and bigints, keeps the generic mapping.
        return super.getSQLType(schemaColumn, dataset);
    }

    @Override
    public boolean hasCaseInsensitiveComparisons() {
        // String equality is treated as case-insensitive by default. SET_CASE_SENSITIVITY below
        // adds CASESPECIFIC when a case-sensitive comparison is needed.
        return true;
    }

    @Override
    public String captureGroup(int group) {
        // Regex replacements refer to groups as a backslash followed by the number, so group 1
        // becomes "\1".
        return "\\" + group;
    }

    /**
     * Builds one CREATE MULTISET TABLE statement ending in a semicolon. MULTISET lets the table
     * hold duplicate rows. Columns come from the dataset schema, each with its quoted name and the
     * declaration chosen by getSQLType. Catalog, schema and table come from the config after it is
     * resolved against the project key. When ifNotExist is true, IF NOT EXISTS is placed before
     * the table name.
     */
    @Override
    public String generateTableStatementSQL(AbstractSQLConnection connection, Dataset dataset, InfoMessages messages, boolean ifNotExist) {
        StringBuilder sb = new StringBuilder();
        AbstractSQLDatasetHandler.AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getResolved(dataset.getProjectKey());
        sb.append("CREATE MULTISET TABLE " + (ifNotExist ? "IF NOT EXISTS " : "") + getQuotedTableFullName(config.catalog, config.schema, config.table) + " (\n");
        // The counter lets the loop leave out the comma after the last column. With columns a and
        // b the body reads "a" decl "," then "b" decl, each on its own tab-indented line.
        int i = 0;
        for (SchemaColumn col : dataset.getSchema().getColumns()) {
            sb.append("\t" + quoteIdentifier(col.getName()) + " " + getSQLType(col, dataset).sqlDecl);
            if (i < dataset.getSchema().getColumns().size() - 1) {
                sb.append(",");
            }
            sb.append("\n");
            ++i;
        }
        sb.append(")");
        // A primary index clause is written only when the dataset parameters are
        // Teradata-specific; other configs end the statement right after the closing bracket.
        if (dataset.getParams() instanceof TeradataDatasetConfig) {
            TeradataDatasetConfig datasetParams = dataset.getParamsAs(TeradataDatasetConfig.class);
            // EXPLICIT_COLUMNS lists the configured columns, quoted and comma-separated, under
            // UNIQUE PRIMARY INDEX when primaryIndexIsUnique is set and under PRIMARY INDEX
            // otherwise. NOPI asks for a table without a primary index. Any other behaviour adds
            // nothing and leaves the choice to the database.
            switch (datasetParams.primaryIndexBehavior) {
                case EXPLICIT_COLUMNS:
                    if (datasetParams.primaryIndexIsUnique) {
                        sb.append(" UNIQUE PRIMARY INDEX (");
                    } else {
                        sb.append(" PRIMARY INDEX (");
                    }
                    boolean first = true;
                    for (String column : datasetParams.primaryIndexColumns) {
                        if (!first) {
                            sb.append(",");
                        }
                        first = false;
                        sb.append(quoteIdentifier(column));
                    }
                    sb.append(")");
                    break;
                case NOPI:
                    sb.append(" NO PRIMARY INDEX");
                    break;
                default:
                    // Nothing to do
                    break;
            }

        }
        sb.append(";");
        return sb.toString();
    }

    /**
     * Readies the target table before a write. When shouldDelegatePrepareSqlWriteToJEK holds, the
     * delegated preparation runs first and the local steps still follow it.
     * checkClearIsNotDangerous runs before the lock is taken. The lock is keyed on the dataset's
     * full name and is released by try-with-resources even when preparation throws.
     */
    @Override
    public void dropAndRecreateTableOrPartition(AuthCtx authCtx, SQLConnectionData connData, SQLConnectionWrapper conn, Dataset dataset, Partition partition, boolean dropPartitionedTableOnSchemaMismatch, InfoMessages messages) throws Exception {
        if (shouldDelegatePrepareSqlWriteToJEK(dataset)) {
            delegatePrepareSqlWriteToJEK(dataset, WriteMode.OVERWRITE, partition, messages);
        }
        AbstractSQLTableDatasetHandler.checkClearIsNotDangerous(authCtx, dataset, false);

        // Serialize table preparation per dataset
        String lockName = "com.daltetra.dip.teradata." + dataset.getFullName();
        try (@SuppressWarnings("unused") AutoCloseableLock lock = NamedLock.acquire(lockName)) {
            doDropAndRecreateTableOrPartition(authCtx, connData, conn, dataset, partition, dropPartitionedTableOnSchemaMismatch, messages);
        }
    }

    /**
     * The work runs under the caller's lock. Partitioned datasets keep their table and lose only
     * the rows of the target partition. Non-partitioned datasets get a fresh table on each call. A
     * schema mismatch on a partitioned table either fails with an SQLException or goes to
     * dropOnMismatch, depending on dropPartitionedTableOnSchemaMismatch.
     */
    private void doDropAndRecreateTableOrPartition(AuthCtx authCtx, SQLConnectionData connData, SQLConnectionWrapper conn, Dataset dataset, Partition partition, boolean dropPartitionedTableOnSchemaMismatch, InfoMessages messages)
            throws Exception {
        AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLConfig.class).getResolved(dataset.getProjectKey());
        // A null partition gives a null id, which only shows up in log and error messages.
        String partitionId = partition != null ? partition.id() : null;

        if (dataset.getPartitioningSchema().isPartitioned()) {
            logger.info("Preparing to write partition " + partitionId + " of " + dataset.getName());
            // isManagedSchemaCompatible signals a mismatch by throwing SchemaMismatchException, so
            // reaching the next line means the existing table can be reused.
            if (tableExists(authCtx, connData, conn, config.catalog, config.schema, config.table, dataset.getProjectKey())) {
                try {
                    SchemaReader.isManagedSchemaCompatible(dataset.getSchema(), dataset, conn, config.catalog, config.schema, config.table, connData);
                    // We can reuse the table
                    logger.info("Table exists with compatible schema");
                } catch (SchemaMismatchException e) {
                    if (!dropPartitionedTableOnSchemaMismatch) {
                        throw new SQLException("Cannot write to partition " + partitionId + ", table already exists but with an incompatible schema: " + e.getMessage(), e);
                    } else {
                        dropOnMismatch(authCtx, conn, connData, config, dataset, e, messages);
                    }
                }
            } else {
                logger.info("Creating table");
                // The table is created with ifNotExist false, and the create is committed straight
                // away so that it stands apart from the partition delete below.
                SQLUtils.safeSplitAndExec(this, conn, getCreateTableStatementSQL(connData.getConnection(), dataset, messages, false), messages);
                conn.commit();
            }
            logger.info("Deleting records for " + partitionId);
            // The partition filter is built from the partitioning schema for this one partition.
            // Only rows matching it are removed, so the other partitions' data stays in the shared
            // table.
            ExpressionBuilder clause = ExpressionUtils.getPartitionFilterClause(dataset.getPartitioningSchema(), dataset, partition, connData.getDialect());
            String deleteSQL = "DELETE FROM " + getQuotedTableFullName(config.catalog, config.schema, config.table) + " WHERE " + clause.toSQL(this);
            SQLUtils.safeExec(conn, deleteSQL, true, messages);
        } else {
            try {
                // A failed DROP usually means the table was missing. That failure is logged rather
                // than thrown, and rollback closes the failed transaction so that CREATE starts
                // from a clean one.
                SQLUtils.safeExec(conn, "DROP TABLE " + getQuotedTableFullName(config.catalog, config.schema, config.table), messages);
                conn.commit();
            } catch (SQLException e) {
                logger.info("Drop table failed, table probably did not exist: " + ExceptionUtils.getMessageWithCauses(e));
                conn.rollback();
            }

            logger.info("Creating table");
            SQLUtils.safeSplitAndExec(this, conn, getCreateTableStatementSQL(connData.getConnection(), dataset, messages, false), messages);
        }

        // This final commit covers the partition DELETE in the partitioned branch and the CREATE
        // TABLE in the non-partitioned branch.
        conn.commit();
    }

    @Override
    protected String cast(String expr, Type exprType, Type requestedType, int maxLength) {
        // For strings with maxLength -2 (unbounded), a string expression is returned unchanged and
        // anything else is cast to VARCHAR(12000). A positive length is capped at 12000: a request
        // for 50000 gives VARCHAR(12000), and a request for 20 gives VARCHAR(20). Lengths of 0 or
        // -1 go to the parent cast.
        if (requestedType == Type.STRING && maxLength == -2) {
            if (exprType == Type.STRING) {
                return expr;
            } else {
                return "CAST(" + expr + " AS VARCHAR(" + MAX_EXPRESSION_VARCHAR_LENGTH + "))";
            }
        } else if (requestedType == Type.STRING && maxLength > 0) {
            return "CAST(" + expr + " AS VARCHAR(" + Math.min(MAX_EXPRESSION_VARCHAR_LENGTH, maxLength) + "))";
        } else if (requestedType == Type.BOOLEAN && exprType == Type.STRING) {
            // Special handling for empty strings
            return "CASE WHEN (" + expr + ") IS NULL OR CAST(" + expr + " AS VARCHAR(100)) = '' THEN NULL " +
                    "ELSE REGEXP_SIMILAR(CAST(" + expr + " AS VARCHAR(100)), '^" + booleanTrueValuesRegex + "$', 'i') END";
        } else {
            return super.cast(expr, exprType, requestedType, maxLength);
        }
    }

    @Override
    protected void initOperators() {
        // The parent's operators are registered first. The definitions added after this call are
        // the Teradata forms of those operators, plus the few extra functions below.
        super.initOperators();

        // Turns a boolean condition into a BYTEINT 1 or 0 to match how BOOLEAN columns are
        // declared. A NULL condition fails WHEN and therefore yields 0, not NULL.
        addOperator(new Function(this, OperatorType.CAST_BOOL_TO_COLUMN, "CAST", Arity.UNARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                String ret = toSQLNoBrackets(args[0]);
                return String.format("CAST(CASE WHEN %s THEN 1 ELSE 0 END AS BYTEINT)", ret);
            }
        });

        addGenericFunction(OperatorType.MEDIAN, "MEDIAN", Arity.UNARY);
        addGenericFunction(OperatorType.STDDEV_SAMP, "STDDEV_SAMP", Arity.UNARY);

        // The generic TRANSLATE operation is emitted as Teradata's three-argument OTRANSLATE.
        addGenericFunction(OperatorType.TRANSLATE, "OTRANSLATE", Arity.TERNARY);

        // The MOD operation is registered under the "%" symbol but written with the MOD keyword.
        // Each operand is bracketed when its own priority requires it relative to MOD's priority.
        addOperator(new Operator(this, OperatorType.MOD, "%", Arity.BINARY, SQLPriority.MOD.priority) {
            @Override
            public String apply(Expr[] args) {
                String op1Expr = toSQLWithBracketsIfNeeded(args[0], SQLPriority.MOD.priority);
                String op2Expr = toSQLWithBracketsIfNeeded(args[1], SQLPriority.MOD.priority);
                return op1Expr + " MOD " + op2Expr;
            }
        });

        // Shifts a timestamp between time zones, using one of three forms depending on which zone
        // arguments are string constants. Any zone ID found in TeradataTz.JAVA_TZ_TO_TERADATA_TZ
        // is swapped for its mapped Teradata name first. Only the TIMEZONE_HOUR part of the offset
        // is used, so a zone's minute component does not move the value. When the zone argument is
        // not a constant string, the value is read AT LOCAL, in the session zone, and the zone
        // argument is not used.
        addOperator(new Function(this, OperatorType.FROM_TIMEZONE, Arity.BINARY) {
            @Override
            public String apply(Expr[] args) {
        
                if(args.length>2 && args[2]!=null && args[2] instanceof ConstExpr 
                        && ((ConstExpr)args[2]).value instanceof String && args[1]!=null && args[1] instanceof ConstExpr
                        && ((ConstExpr)args[1]).value instanceof String) {
                    
                    String tzId1 = (String)((ConstExpr)args[1]).value; 
                    String tzId2 = (String)((ConstExpr)args[2]).value;
                    
                    if (TeradataTz.JAVA_TZ_TO_TERADATA_TZ.containsKey(tzId1))  tzId1 = TeradataTz.JAVA_TZ_TO_TERADATA_TZ.get(tzId1);
                    if (TeradataTz.JAVA_TZ_TO_TERADATA_TZ.containsKey(tzId2))  tzId2 = TeradataTz.JAVA_TZ_TO_TERADATA_TZ.get(tzId2);
                    
                    // Two constant zones: the value goes through VARCHAR(19), which keeps only
                    // whole seconds, and '+00:00' is appended so it is read as UTC. It is then
                    // viewed in the second zone, and the hour offset of the first zone at that
                    // instant is added to it.
                    String asTstz = "CAST(CAST(CAST(" + toSQLNoBrackets(args[0]) + " AS TIMESTAMP) AS VARCHAR(19)) || '+00:00' AS TIMESTAMP)"
                                                + " AT TIME ZONE '"+tzId2+"' ";
                    String shifted = "(" + asTstz + ") + CAST(EXTRACT(TIMEZONE_HOUR FROM (" + asTstz + ") AT TIME ZONE '"+tzId1+"') AS INTERVAL HOUR)";
                    
                    return "(" + shifted + ")";
                }else if(args.length>1 && args[1]!=null && args[1] instanceof ConstExpr && ((ConstExpr)args[1]).value instanceof String) {
                    
                    String tzId = (String)((ConstExpr)args[1]).value;
                    
                    if (TeradataTz.JAVA_TZ_TO_TERADATA_TZ.containsKey(tzId))  tzId = TeradataTz.JAVA_TZ_TO_TERADATA_TZ.get(tzId);
                    
                    // One constant zone: the hour offset of that zone at the value's instant is
                    // subtracted. For a zone at +02, 10:00 becomes 08:00.
                    String asTstz = "CAST(" + toSQLNoBrackets(args[0]) + " AS TIMESTAMP WITH TIME ZONE)";
                    String shifted = "(" + asTstz + ") - CAST(EXTRACT(TIMEZONE_HOUR FROM (" + asTstz + ") AT TIME ZONE '"+tzId+"') AS INTERVAL HOUR)";
                    
                    return "(" + shifted + ")";
                }else{
                    return "CAST(" + toSQLNoBrackets(args[0]) + " AS TIMESTAMP) AT LOCAL ";
                }
            }
        });

        addOperator(new Function(this, OperatorType.NULL, Arity.NARY) {
            @Override
            public boolean checkNumberOfParameters(int nArgs) {
                // Accepts zero, one or two arguments: an optional type and an optional maximum
                // length.
                return nArgs < 3;
            }

            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);

                if (args.length == 0) {
                    return "NULL";
                } else {
                    // A typed NULL keeps column types consistent when combined with other
                    // expressions, for example in unions. A string NULL with a missing, negative
                    // or over-32000 length falls back to 10, so NULL typed STRING becomes
                    // CAST(NULL AS VARCHAR(10)). Non-string types are passed to cast with length
                    // -1.
                    Type type = getParamAs(args[0], Type.class);
                    Integer maxLength = args.length > 1 ? getParamAs(args[1], Integer.class) : Integer.valueOf(-1);

                    if (type == Type.STRING && (maxLength == null || maxLength < 0 || maxLength > getMaxPossibleVarcharLen())) {
                        maxLength = 10; // fall back to 10 chars
                    }
                    return cast("NULL", null, type, maxLength);
                }
            }
        });

        addOperator(new Function(this, OperatorType.CONCAT, Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                // Each argument is bracketed before being joined with ||, so a lower-priority
                // operand cannot bind to its neighbour. The whole chain is wrapped once more.
                List<String> exprs = Lists.newArrayList();
                for (Expr arg : args) {
                    exprs.add(toSQLWithBrackets(arg));
                }
                return "(" + Joiner.on(" || ").join(exprs) + ")";
            }
        });

        addOperator(new Function(this, OperatorType.DATEDIFF, Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                // Both ends are cast to TIMESTAMP so that dates and timestamps subtract the same
                // way. args[2] names the unit, and an unknown unit throws
                // IllegalArgumentException.
                String end = "CAST(" + toSQLNoBrackets(args[0]) + " AS TIMESTAMP)";
                String start = "CAST(" + toSQLNoBrackets(args[1]) + " AS TIMESTAMP)";
                String unit = getParamAs(args[2], String.class);

                String diffAsTimestamp = "(" + end + " - " + start + ")";
                String diffAsDate = "(CAST(" + end + " AS DATE) - CAST(" + start + " AS DATE))";

                switch (unit) {
                // Months come from the MONTH(4) interval difference, which counts calendar-month
                // steps. Day and time of day are then compared as DDHH24MISS numbers scaled below
                // 1. Example: day-time 15103000 against 20000000 differs by -4897000, giving
                // -0.049; two month steps plus that is 1.951, and the cast to INTEGER drops the
                // fraction, giving 1 because the second month is incomplete. YEAR divides the
                // whole months by 12.
                case "YEAR":
                case "MONTH":
                    String daytimeDiff = "(CAST(TO_CHAR(" + end + ", 'DDHH24MISS') AS FLOAT) - CAST(TO_CHAR(" + start + ", 'DDHH24MISS') AS FLOAT))";
                    String diff = "CAST(CAST((" + diffAsTimestamp + " MONTH(4)) AS INTEGER)  + " + daytimeDiff + " / 100000000.0 AS INTEGER)";
                    return unit.equals("YEAR") ? "(" + diff + ") / 12" : diff;
                case "WEEK":
                // Days are the DATE difference. The time of day is compared as HH24MISS divided by
                // 1000000 to correct for a partial day before the integer cast. WEEK divides the
                // whole days by 7.
                case "DAY":
                    String timeDiff = "(CAST(TO_CHAR(" + end + ", 'HH24MISS') AS FLOAT) - CAST(TO_CHAR(" + start + ", 'HH24MISS') AS FLOAT))";
                    diff = "CAST(" + diffAsDate + " + " + timeDiff + " / 1000000.0 AS INTEGER)";
                    return unit.equals("WEEK") ? "(" + diff + ") / 7" : diff;
                // Hour, minute and second counts come from a DAY(4) TO SECOND interval, so the
                // span is limited to four digits of days. The day part is multiplied by 24, 1440
                // or 86400 and the smaller fields are added on.
                case "HOUR":
                    return "(EXTRACT(DAY FROM (" + diffAsTimestamp + " DAY(4) TO SECOND)) * 24 + EXTRACT(HOUR FROM (" + diffAsTimestamp + " DAY(4) TO SECOND)))";
                case "MINUTE":
                    return "(EXTRACT(DAY FROM (" + diffAsTimestamp + " DAY(4) TO SECOND)) * 1440 + EXTRACT(HOUR FROM (" + diffAsTimestamp + " DAY(4) TO SECOND)) * 60 + EXTRACT(MINUTE FROM ("
                            + diffAsTimestamp + " DAY(4) TO SECOND)))";
                case "SECOND":
                    return "(EXTRACT(DAY FROM (" + diffAsTimestamp + " DAY(4) TO SECOND)) * 86400 + "
                            + "EXTRACT(HOUR FROM (" + diffAsTimestamp + " DAY(4) TO SECOND)) * 3600 + EXTRACT(MINUTE FROM (" + diffAsTimestamp + " DAY(4) TO SECOND)) * 60 + EXTRACT(SECOND FROM ("
                            + diffAsTimestamp + " DAY(4) TO SECOND)))";
                default:
                    throw new IllegalArgumentException("Cannot compute date difference for unit: '" + unit + "'");
                }
            }
        });

        addOperator(new Operator(this, OperatorType.NOT, null, Arity.UNARY, SQLPriority.NOT.priority, false) {
            @Override
            public String apply(Expr[] args) {
                // The operand is bracketed only when its priority is lower than NOT's.
                String arg1 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.NOT.priority);
                return "NOT " + arg1;
            }
        });

        // Comparison operators with explicit NULL handling
        addOperator(new Operator(this, OperatorType.NE, null, Arity.BINARY, SQLPriority.OR.priority) {
            @Override
            public String apply(Expr[] args) {

                boolean aIsConst = args[0] instanceof ConstExpr;
                boolean bIsConst = args[1] instanceof ConstExpr;
                String a1 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.EQ.priority);
                String b1 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.EQ.priority);
                String a2 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.ISNULL.priority);
                String b2 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.ISNULL.priority);

                String baseComparison = a1 + " <> " + b1;
                String ret = baseComparison;
                String bothNotNull = null;
                if (!aIsConst && !bIsConst) {
                    bothNotNull = a2 + " IS NOT NULL AND " + b2 + " IS NOT NULL";
                } else if (!aIsConst) {
                    bothNotNull = a2 + " IS NOT NULL";
                } else if (!bIsConst) {
                    bothNotNull = b2 + " IS NOT NULL";
                }
                if (bothNotNull != null) {
                    ret += " AND " + bothNotNull;
                }

                String oneIsNull = null;
                if (!aIsConst && !bIsConst) {
                    oneIsNull = a2 + " IS NULL AND " + b2 + " IS NOT NULL OR " + a2 + " IS NOT NULL AND " + b2 + " IS NULL";
                } else if (!aIsConst) {
                    oneIsNull = a2 + " IS NULL";
                } else if (!bIsConst) {
                    oneIsNull = b2 + " IS NULL";
                }
                if (oneIsNull != null) {
                    ret += " OR " + oneIsNull;
                }
                return ret;
            }
        });

        // Adding IS NOT NULL for each non-constant side turns the UNKNOWN result of a NULL
        // comparison into FALSE. Wrapping the result in NOT then gives TRUE rather than staying
        // UNKNOWN. The same pattern repeats for <, >= and <=, and each is registered at AND
        // priority because its top level is an AND.
        addOperator(new Operator(this, OperatorType.GT, null, Arity.BINARY, SQLPriority.AND.priority) {
            @Override
            public String apply(Expr[] args) {

                boolean aIsConst = args[0] instanceof ConstExpr;
                boolean bIsConst = args[1] instanceof ConstExpr;
                String a1 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.EQ.priority);
                String b1 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.EQ.priority);
                String a2 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.ISNULL.priority);
                String b2 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.ISNULL.priority);

                String baseComparison = a1 + " > " + b1;
                String ret = baseComparison;
                String bothNotNull = null;
                if (!aIsConst && !bIsConst) {
                    bothNotNull = a2 + " IS NOT NULL AND " + b2 + " IS NOT NULL";
                } else if (!aIsConst) {
                    bothNotNull = a2 + " IS NOT NULL";
                } else if (!bIsConst) {
                    bothNotNull = b2 + " IS NOT NULL";
                }
                if (bothNotNull != null) {
                    ret += " AND " + bothNotNull;
                }
                return ret;
            }
        });

        addOperator(new Operator(this, OperatorType.LT, null, Arity.BINARY, SQLPriority.AND.priority) {
            @Override
            public String apply(Expr[] args) {

                boolean aIsConst = args[0] instanceof ConstExpr;
                boolean bIsConst = args[1] instanceof ConstExpr;
                Type aType = (args[0].outputType != null) ? args[0].outputType.dssType : null;
                Type bType = (args[1].outputType != null) ? args[1].outputType.dssType : null;

                String a1 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.EQ.priority);
                String b1 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.EQ.priority);

                String a2 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.ISNULL.priority);
                String b2 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.ISNULL.priority);

                String baseComparison = a1 + " < " + b1;
                String ret = baseComparison;
                String bothNotNull = null;
                if (!aIsConst && !bIsConst) {
                    bothNotNull = a2 + " IS NOT NULL AND " + b2 + " IS NOT NULL";
                } else if (!aIsConst) {
                    bothNotNull = a2 + " IS NOT NULL";
                } else if (!bIsConst) {
                    bothNotNull = b2 + " IS NOT NULL";
                }
                if (bothNotNull != null) {
                    ret += " AND " + bothNotNull;
                }
                return ret;
            }
        });

        addOperator(new Operator(this, OperatorType.GE, null, Arity.BINARY, SQLPriority.AND.priority) {
            @Override
            public String apply(Expr[] args) {

                boolean aIsConst = args[0] instanceof ConstExpr;
                boolean bIsConst = args[1] instanceof ConstExpr;

                String a1 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.EQ.priority);
                String b1 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.EQ.priority);
                String a2 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.ISNULL.priority);
                String b2 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.ISNULL.priority);

                String baseComparison = a1 + " >= " + b1;
                String ret = baseComparison;
                String bothNotNull = null;
                if (!aIsConst && !bIsConst) {
                    bothNotNull = a2 + " IS NOT NULL AND " + b2 + " IS NOT NULL";
                } else if (!aIsConst) {
                    bothNotNull = a2 + " IS NOT NULL";
                } else if (!bIsConst) {
                    bothNotNull = b2 + " IS NOT NULL";
                }
                if (bothNotNull != null) {
                    ret += " AND " + bothNotNull;
                }
                return ret;
            }
        });

        addOperator(new Operator(this, OperatorType.LE, null, Arity.BINARY, SQLPriority.AND.priority) {
            @Override
            public String apply(Expr[] args) {

                boolean aIsConst = args[0] instanceof ConstExpr;
                boolean bIsConst = args[1] instanceof ConstExpr;

                String a1 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.EQ.priority);
                String b1 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.EQ.priority);
                String a2 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.ISNULL.priority);
                String b2 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.ISNULL.priority);

                String baseComparison = a1 + " <= " + b1;
                String ret = baseComparison;
                String bothNotNull = null;
                if (!aIsConst && !bIsConst) {
                    bothNotNull = a2 + " IS NOT NULL AND " + b2 + " IS NOT NULL";
                } else if (!aIsConst) {
                    bothNotNull = a2 + " IS NOT NULL";
                } else if (!bIsConst) {
                    bothNotNull = b2 + " IS NOT NULL";
                }

                if (bothNotNull != null) {
                    ret += " AND " + bothNotNull;
                }
                return ret;
            }
        });

        // Equality adds the same non-null guards and also treats two non-constant NULLs as equal.
        // For columns a and b the result is "a = b AND a IS NOT NULL AND b IS NOT NULL OR a IS
        // NULL AND b IS NULL".
        addOperator(new Operator(this, OperatorType.EQ, "=", Arity.BINARY, SQLPriority.OR.priority) {
            @Override
            public String apply(Expr[] args) {

                boolean aIsConst = args[0] instanceof ConstExpr;
                boolean bIsConst = args[1] instanceof ConstExpr;
                String a1 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.EQ.priority);
                String b1 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.EQ.priority);
                String a2 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.ISNULL.priority);
                String b2 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.ISNULL.priority);

                String baseComparison = a1 + " = " + b1;
                String ret = baseComparison;

                String bothNotNull = null;
                if (!aIsConst && !bIsConst) {
                    bothNotNull = a2 + " IS NOT NULL AND " + b2 + " IS NOT NULL";
                } else if (!aIsConst) {
                    bothNotNull = a2 + " IS NOT NULL";
                } else if (!bIsConst) {
                    bothNotNull = b2 + " IS NOT NULL";
                }
                if (bothNotNull != null) {
                    ret += " AND " + bothNotNull;
                }

                String bothNull = null;
                if (!aIsConst && !bIsConst) {
                    bothNull = a2 + " IS NULL AND " + b2 + " IS NULL";
                }
                if (bothNull != null) {
                    ret += " OR " + bothNull;
                }

                return ret;
            }
        });

        // String functions
        addOperator(new LikeEscapeOperator(OperatorType.CONTAINS, true, true) {
            @Override
            Expr escapeLikeExpr(Expr expr) {
                return new InlineExpr("REGEXP_REPLACE(" + toSQLNoBrackets(expr) + ", '([%_\\\\])', '\\\\\\1')");
            }
        });
        addOperator(new LikeEscapeOperator(OperatorType.STARTS_WITH, true, true) {
            @Override
            Expr escapeLikeExpr(Expr expr) {
                return new InlineExpr("REGEXP_REPLACE(" + toSQLNoBrackets(expr) + ", '([%_\\\\])', '\\\\\\1')");
            }
        });
        addOperator(new LikeEscapeOperator(OperatorType.ENDS_WITH, true, true) {
            @Override
            Expr escapeLikeExpr(Expr expr) {
                return new InlineExpr("REGEXP_REPLACE(" + toSQLNoBrackets(expr) + ", '([%_\\\\])', '\\\\\\1')");
            }
        });

        // Booleans are stored as byteint, so true means non-zero. The IS NOT NULL term makes a
        // NULL operand yield false instead of UNKNOWN; ISFALSE below does the same with = 0.
        addOperator(new Operator(this, OperatorType.ISTRUE, null, Arity.UNARY, SQLPriority.AND.priority) {
            @Override
            public String apply(Expr[] args) {
                String x = toSQLWithBracketsIfNeeded(args[0], SQLPriority.EQ.priority);
                String x2 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.ISNULL.priority);
                return x + " <> 0 AND " + x2 + " IS NOT NULL";
            }
        });

        addOperator(new Operator(this, OperatorType.ISFALSE, null, Arity.UNARY, SQLPriority.AND.priority) {
            @Override
            public String apply(Expr[] args) {
                String x = toSQLWithBracketsIfNeeded(args[0], SQLPriority.EQ.priority);
                String x2 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.ISNULL.priority);
                return x + " = 0 AND " + x2 + " IS NOT NULL";
            }
        });

        // A true second argument adds the CASESPECIFIC attribute so that comparisons on the value
        // become case-sensitive. false keeps the default case-insensitive behaviour and only
        // brackets the expression.
        addOperator(new Function(this, OperatorType.SET_CASE_SENSITIVITY, Arity.BINARY) {
            @Override
            public String apply(Expr[] args) {
                if (getParamAs(args[1], Boolean.class)) {
                    return "(" + toSQLNoBrackets(args[0]) + " (CASESPECIFIC))";
                } else {
                    return toSQLWithBrackets(args[0]);
                }
            }
        });

        // The approximate percentile is a discrete percentile that returns an actual value from
        // the group. The fraction is written into the SQL through Java's double text, so 0.5 gives
        // "percentile_disc(0.5)".
        addOperator(new Function(this, OperatorType.PERCENTILE_APPROX_AGG, Arity.BINARY) {

            @Override
            public String apply(Expr[] args) {
                String column = toSQLNoBrackets(args[0]);
                double percentile = getParamAs(args[1], Double.class);
                return "percentile_disc(" + percentile + ") WITHIN GROUP (ORDER BY " + column + ")";
            }

        });

        addOperator(new Function(this, OperatorType.PERCENTILE_CONT, Arity.BINARY) {

            @Override
            public String apply(Expr[] args) {
                String column = toSQLNoBrackets(args[0]);
                double percentile = getParamAs(args[1], Double.class);
                return "percentile_cont(" + percentile + ") WITHIN GROUP (ORDER BY " + column + ")";
            }

        });

        // REGEXP_SIMILAR only reports a whole-string match, so the pattern is concatenated with
        // '.*' on both sides to find it anywhere. A pattern 'ab' therefore becomes
        // '.*'||'ab'||'.*'. Comparing with > 0 turns the 1/0 result into a condition.
        addOperator(new Function(this, OperatorType.REGEX_LIKE, Arity.BINARY) {

            @Override
            public String apply(Expr[] args) {
                String input = toSQLNoBrackets(args[0]);
                String regex = toSQLNoBrackets(args[1]);
                return "REGEXP_SIMILAR(" + input + ", '.*'||" + regex + "||'.*') > 0";
            }

        });

        // Arguments are: input, requested type, Joda pattern, and at index 4 an optional zone that
        // defaults to "UTC"; a blank zone means the JVM default. Only temporal types are
        // supported. Dates and zoneless timestamps are cast with a FORMAT clause, and the zone is
        // not used for them.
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
                    DateTimeZone timezone = (timezoneId != null && timezoneId.length() > 0) ? DateTimeZone.forID(timezoneId) : DateTimeZone.getDefault();
                    // Standard offset of the time zone, in minutes
                    int offset = timezone.getStandardOffset(0) / 1000 / 60;
                    if (requestedType == Type.DATEONLY) {
                        String sqlFormat = toDateFormat(jodaFormat, true);
                        return "CAST(" + input + " AS DATE FORMAT " + quoteString(sqlFormat) + ")";
                    } else if (requestedType == Type.DATETIMENOTZ) {
                        String sqlFormat = toDateFormat(jodaFormat, true);
                        return "CAST(" + input + " AS TIMESTAMP FORMAT " + quoteString(sqlFormat) + ")";
                    } else {
                        String converted;
                        if (DKUDateUtils.isISO8601FormatString(jodaFormat)) {
                            // Straight cast
                            converted = "CAST(" + input + " AS TIMESTAMP)";
                        } else {
                            String sqlFormat = toDateFormat(jodaFormat, true);
                            converted = "CAST(" + input + " AS TIMESTAMP FORMAT " + quoteString(sqlFormat) + ")";
                        }

                        if (offset == 0) {
                            // No conversion needed
                            return converted;
                        } else {
                            // Append the fixed offset and convert to GMT
                            int offsetMI = offset % 60;
                            int offsetHH = offset / 60;
                            String tz = (offsetHH < 0 ? "-" : "+") + (Math.abs(offsetHH) < 10 ? "0" : "")
                                    + String.valueOf(Math.abs(offsetHH)) + ":"
                                    + (Math.abs(offsetMI) < 10 ? "0" : "")
                                    + String.valueOf(Math.abs(offsetMI));
                            return "CAST((TO_CHAR(" + converted + ", 'YYYY-MM-DD HH24:MI:SS') || '" + tz + "') AS TIMESTAMP WITH TIME ZONE)" +
                                    " AT TIME ZONE 'GMT'";
                        }
                    }
                } else {
                    throw new NotImplementedException("parse as not date");
                }
            }
        });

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
                    // Formatting uses the TO_CHAR vocabulary (forParsing false). When the pattern
                    // contains a month or weekday name, the FM prefix is added to remove the blank
                    // padding TO_CHAR puts after names.
                    String sqlFormat = toDateFormat(jodaFormat, false);

                    boolean hasMonthOrDayName = false;
                    for (DKUDateUtils.FormatPatternPart part : DKUDateUtils.parsePattern(jodaFormat, false)) {
                        if (!part.numeric && (part.type == MONTH || part.type == DAYOFWEEK)) {
                            hasMonthOrDayName = true;
                        }
                    }
                    if (hasMonthOrDayName) {
                        sqlFormat = "FM" + sqlFormat;
                    }

                    if (requestedType == Type.DATEONLY || requestedType == Type.DATETIMENOTZ) {
                        return "TO_CHAR(" + input + ", " + quoteString(sqlFormat) + ")";
                    }

                    // Zoned timestamps are rendered in the requested zone, with Java zone IDs
                    // translated to Teradata names through JAVA_TZ_TO_TERADATA_TZ. A missing,
                    // blank or "UTC" zone renders in GMT.
                    if (!StringUtils.isBlank(timezoneId) && !StringUtils.equals("UTC", timezoneId)) {
                        if (TeradataTz.JAVA_TZ_TO_TERADATA_TZ.containsKey(timezoneId))  timezoneId = TeradataTz.JAVA_TZ_TO_TERADATA_TZ.get(timezoneId);
                        return "TO_CHAR(" + input + " AT TIME ZONE " + quoteString(timezoneId) + ", " + quoteString(sqlFormat) + ")";
                    }
                    return "TO_CHAR(" + input + " AT TIME ZONE 'GMT', " + quoteString(sqlFormat) + ")";
                } else {
                    throw new NotImplementedException("parse as not date");
                }
            }
        });

        addOperator(new SimpleUnaryFunction(OperatorType.STRING_TO_DATE, "CAST(", " AS DATE)"));
        addOperator(new SimpleUnaryFunction(OperatorType.STRING_TO_TIMESTAMP, "CAST(", " AS TIMESTAMP)"));

        // NTILE is not supported
        removeOperator(OperatorType.NTILE);

        addGenericFunction(OperatorType.COSH, "COSH", Arity.UNARY);
        addGenericFunction(OperatorType.SINH, "SINH", Arity.UNARY);
        addGenericFunction(OperatorType.TANH, "TANH", Arity.UNARY);
        addGenericFunction(OperatorType.DEGREES, "DEGREES", Arity.UNARY);
        addGenericFunction(OperatorType.RADIANS, "RADIANS", Arity.UNARY);
        addOperator(new SimpleBinaryFunction(OperatorType.ATAN2, "ATAN2", true));

        // INSTR is 1-based and returns 0 when the text is absent, so subtracting 1 gives a 0-based
        // index and -1 for absent text. For example, INSTR('hello','l') = 3 gives 2. A null needle
        // is searched as the empty string through COALESCE.
        addOperator(new SimpleBinaryFunction(OperatorType.INDEX_OF, "(INSTR(", ", COALESCE(", ", '')) - 1)", false));
        // A start position of -1 makes INSTR search backwards from the end. The last 'l' in
        // 'hello' is at 4, which gives 3.
        addOperator(new SimpleBinaryFunction(OperatorType.LAST_INDEX_OF, "(INSTR(", ", COALESCE(", ", ''), -1) - 1)", false));

        // TO_BYTE turns the number into bytes, FROM_BYTES with 'base16' prints them as hex, and
        // LOWER gives lower-case digits.
        addOperator(new SimpleUnaryFunction(OperatorType.DEC2HEX, "LOWER(FROM_BYTES(TO_BYTE(", "), 'base16'))"));
        addOperator(new SimpleUnaryFunction(OperatorType.REVERSE_STR, "REVERSE"));

        // The native IN list is kept only when every item is a constant. Any other item turns the
        // test into an OR of EQ operators, which also brings in EQ's NULL handling. For example,
        // "x IN (1, y)" becomes the OR of "x = 1" and "x = y".
        addOperator(new Operator(this, OperatorType.IN, "IN", Arity.BINARY, SQLPriority.OR.priority) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                Expr left = args[0];
                Expr right = args[1];

                if (right instanceof ListExpr) {
                    ListExpr listExpr = (ListExpr)right;
                    boolean switchToOR = false;
    
                    for (Expr value : listExpr.getItems()) {
                        // If we have anything but a 'simple constant' expression, we have to switch the whole to OR
                        if (value instanceof ConstExpr) {
                            continue;
                        } else if (value instanceof InlineExpr) {
                            String s = ((InlineExpr) value).expr;
                            if (s.isEmpty() || s.toLowerCase().startsWith("date") || s.toLowerCase().startsWith("timestamp")) {
                                // Accept date/timestamp literals
                                continue;
                            }
                            
                            char c = s.charAt(0);
                            if (c == '\'' || Character.isDigit(c) || c == '.' || c == '-' || c == '+') {
                                continue;
                            }
                        }
                        switchToOR = true;
                        break;
                    }
    
                    if (switchToOR) {
                        List<Expr> conditions = listExpr.getItems().stream()
                                .map(value -> new OperatorExpr(OperatorType.EQ, left, value))
                                .collect(Collectors.toList());
                        Expr orExpr = new OperatorExpr(OperatorType.OR, conditions.toArray(new Expr[0]));
                        return toSQLWithBrackets(orExpr);
                    } else {
                        return super.apply(args);
                    }
                } else {
                    return super.apply(args);
                }
            }
        });
    }

    @Override
    protected String makeSimpleReplace(AbstractOperator op, Expr[] args) {
        // Plain substring replacement maps to OREPLACE(source, search, replacement) with the three
        // arguments in order.
        return String.format("OREPLACE(%1$s, %2$s, %3$s)",
                op.toSQLNoBrackets(args[0]),
                op.toSQLNoBrackets(args[1]),
                op.toSQLNoBrackets(args[2]));
    }

    @Override
    protected String makeReplaceWhereEmpty(AbstractOperator op, ExpressionBuilderFactory ebf, Expr[] args) {
        // A NULL input stays NULL through the CASE. Otherwise the pattern .{0}, which matches zero
        // characters, lets REGEXP_REPLACE put args[2] at the empty positions it finds, and args[2]
        // is concatenated once more onto the result.
        return op.toSQLNoBrackets(
                ebf.caseWhen(ebf.expr(args[0]).isnull(),
                        ebf.cst(null),
                        ebf.expr(args[0]).regexpReplace(ebf.cst(".{0}"), args[2])).concat(args[2]).expr);
    }

    @Override
    public boolean requiresStrictTypeComparison() {
        return true;
    }

    @Override
    public String quoteDate(String str) {
        // Zoned and zoneless timestamps both use the TIMESTAMP literal prefix, and date-only
        // values use DATE. These prefixes are what the IN operator recognises as constant list
        // items.
        return "TIMESTAMP " + quoteString(str);
    }

    @Override
    public String quoteDateOnly(String str) {
        return "DATE " + quoteString(str);
    }

    @Override
    public String quoteDatetimeNoTz(String str) {
        return "TIMESTAMP " + quoteString(str);
    }

    @Override
    public String datePartExpression(String inputDateExpression, DatePart part) {
        return temporalPartExpression(inputDateExpression, part, true, false);
    }

    @Override
    public String dateonlyPartExpression(String inputDateExpression, DatePart part) {
        return temporalPartExpression(inputDateExpression, part, false, true);
    }

    @Override
    public String datetimenotzPartExpression(String inputDateExpression, DatePart part) {
        return temporalPartExpression(inputDateExpression, part, false, false);
    }

    /**
     * Zone-aware inputs are read AT TIME ZONE 'GMT' so that their parts are UTC fields; date-only
     * and zoneless inputs are used as they are. Milliseconds are the seconds field times 1000, MOD
     * 1000 and floored: 12.345 s gives 345. Quarter uses integer division: month 5 gives 1 + (4 /
     * 3) = 2. ISO week numbers need a DATE, so any non-date input is cast first.
     */
    private String temporalPartExpression(String inputDateExpression, DatePart part, boolean tzAware, boolean isDateOnly) {
        String inputDate = tzAware ? ("(" + inputDateExpression + ") AT TIME ZONE 'GMT'") : inputDateExpression;
        switch (part) {
            case DAY_OF_MONTH:
                return "EXTRACT(DAY FROM " + inputDate + ")";
            case HOUR_OF_DAY:
                return "EXTRACT(HOUR FROM " + inputDate + ")";
            case MINUTE_OF_HOUR:
                return "EXTRACT(MINUTE FROM " + inputDate + ")";
            case SECOND_OF_MINUTE:
                return "FLOOR(EXTRACT(SECOND FROM " + inputDate + "))"; // integer seconds
            case MILLISECOND_OF_SECOND:
                return "FLOOR((EXTRACT(SECOND FROM " + inputDate + ") * 1000) MOD 1000)";
            case MONTH_OF_YEAR:
                return "EXTRACT(MONTH FROM " + inputDate + ")";
            case WEEK_OF_YEAR:
                String asDateOnly = isDateOnly ? inputDate : "CAST(" + inputDate + " AS DATE)";
                return "WEEKNUMBER_OF_YEAR(" + asDateOnly + ", 'ISO')";
            case QUARTER_OF_YEAR:
                return "(1 + ((EXTRACT(MONTH FROM " + inputDate + ") - 1) / 3))";
            case YEAR:
                return "EXTRACT(YEAR FROM " + inputDate + ")";
            // td_day_of_week counts Sunday as 1, and (d + 5) MOD 7 + 1 moves the week to start on
            // Monday: Sunday 1 becomes 6 MOD 7 + 1 = 7, and Monday 2 becomes 0 + 1 = 1.
            case DAY_OF_WEEK:
                // Monday = 1 ... Sunday = 7
                asDateOnly = isDateOnly ? inputDate : "CAST(" + inputDate + " AS DATE)";
                return "(1 + ((td_day_of_week(" + asDateOnly + ") + 5) MOD 7))";
            case SECOND_FROM_EPOCH:
                return "cast(to_char(" + inputDate + ", 'PE') as bigint)";
            // Both parts are built through datePartExpression, the zone-aware entry, whichever
            // public variant was called. The result is seconds times 1000 plus the millisecond
            // part in BIGINT, so 1.5 s after the epoch gives 1500.
            case MILLIS_FROM_EPOCH:
                return "(" + datePartExpression(inputDateExpression, DatePart.SECOND_FROM_EPOCH) + " * cast(1000 as bigint) + cast("
                        + datePartExpression(inputDateExpression, DatePart.MILLISECOND_OF_SECOND) + " as bigint))";
            default:
                throw new NotImplementedException(String.format("Date part '%s' is not supported on Teradata", part));
        }
    }

    @Override
    public String dateTrunc(String inputDateExpression, DateRounding rounding) {
        return temporalTrunc(inputDateExpression, rounding, false, "timestamp with time zone");
    }

    @Override
    public String dateonlyTrunc(String inputDateExpression, DateRounding rounding) {
        return temporalTrunc(inputDateExpression, rounding, true, "date");
    }

    @Override
    public String datetimenotzTrunc(String inputDateExpression, DateRounding rounding) {
        return temporalTrunc(inputDateExpression, rounding, false, "timestamp");
    }

    /**
     * Prints the value to a digit string that stops at the rounding unit, then casts it back to
     * the requested SQL type with a matching FORMAT. Fields below the unit are lost and come back
     * as their minimum: 13:45:10 rounded to HOUR gives digits ending in 13 and reads back as
     * 13:00:00. Week and quarter use Teradata's td_monday and td_quarter built-ins.
     */
    private String temporalTrunc(String inputDateExpression, DateRounding rounding, boolean isDateOnly, String outputSqlType) {
        String inputDate = isDateOnly ? inputDateExpression : "(" + inputDateExpression + ") AT TIME ZONE 'GMT'";
        switch (rounding) {
            case DAY:
                return "cast(to_char(" + inputDate + ", 'YYYYMMDD') as " + outputSqlType + " format 'YYYYMMDD')";
            case HOUR:
                return "cast(to_char(" + inputDate + ", 'YYYYMMDDHH24') as " + outputSqlType + " format 'YYYYMMDDHH')";
            case MINUTE:
                return "cast(to_char(" + inputDate + ", 'YYYYMMDDHH24MI') as " + outputSqlType + " format 'YYYYMMDDHHMI')";
            case SECOND:
                return "cast(to_char(" + inputDate + ", 'YYYYMMDDHH24MISS') as " + outputSqlType + " format 'YYYYMMDDHHMISS')";
            case MONTH:
                return "cast(to_char(" + inputDate + ", 'YYYYMM') as " + outputSqlType + " format 'YYYYMM')";
            case YEAR:
                return "cast(to_char(" + inputDate + ", 'YYYY') as " + outputSqlType + " format 'YYYY')";
            case WEEK:
                return "td_monday(" + inputDate + ")";
            case QUARTER:
                return "td_quarter(" + inputDate + ")";
            default:
                throw new Error("unreachable");

        }
    }

    @Override
    public String useUTCTimezone() {
        // Session statement that makes the database treat GMT as the current zone.
        return "SET TIME ZONE 'GMT'";
    }

    // Temporal values are converted from local time to UTC before binding
    @Override
    public void fill(PreparedStatement ps, Type dssType, int colIdx, String dssStrVal) throws SQLException {
        // Only zoned and zoneless timestamps get special handling. A parse result of
        // Long.MAX_VALUE marks a string that cannot be read and raises IllegalArgumentException.
        // localTz is a per-thread zone that ensureThreadLocalsAreHere must set up before it is
        // used. convertLocalToUTC subtracts that zone's offset, so with a local zone at +02, a
        // 12:00 reading is bound as 10:00.
        switch (dssType) {
        case DATE:
            long timestamp = typeDate.msSinceEpoch(dssStrVal);
            if (timestamp == Long.MAX_VALUE) {
                throw new IllegalArgumentException("Invalid datetime with tz: " + dssStrVal);
            }
            ensureThreadLocalsAreHere();
            timestamp = localTz.get().convertLocalToUTC(timestamp, false);
            ps.setObject(colIdx, new java.sql.Timestamp(timestamp));
            break;
        case DATETIMENOTZ:
            timestamp = typeDatetimeNoTz.msSinceEpoch(dssStrVal);
            if (timestamp == Long.MAX_VALUE) {
                throw new IllegalArgumentException("Invalid datetime no tz: " + dssStrVal);
            }
            ensureThreadLocalsAreHere();
            timestamp = localTz.get().convertLocalToUTC(timestamp, false);
            ps.setObject(colIdx, new java.sql.Timestamp(timestamp));
            break;
        default:
            super.fill(ps, dssType, colIdx, dssStrVal);
            break;
        }
    }

    /**
     * Shared static logger used for table preparation messages.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.sql.teradata");

    @Override
    public int getMaxPossibleVarcharLen() {
        // Upper bound for VARCHAR lengths in this dialect; the NULL operator falls back to 10
        // characters beyond it.
        return 32000;
    }

    /**
     * <p>Limits a SELECT query by adding a {@code TOP x} clause, unless the query already has a {@code SAMPLE}
     * or {@code TOP} clause.</p>
     */
    @Override
    public String getLimitedQuery(String query, long size) {
        // Checks run on a lower-cased copy in which most punctuation is turned into spaces. A
        // "sample <digit>" anywhere, or a leading "select top <digit>", leaves the query
        // unchanged. Otherwise a leading select gets TOP inserted, so "SELECT a FROM t" with size
        // 10 becomes "select top 10  a FROM t". Queries starting with anything else, such as WITH,
        // are returned trimmed but not limited.
        query = query.trim();
        // Avoid to handle sample query with top
        if (Pattern.compile("sample [0-9]").matcher(query.toLowerCase().replaceAll("[^A-z0-9-_\\.]", " ")).find()) {
            return query;
        } else if (Pattern.compile("^select\\s+top\\s+[0-9]").matcher(query.toLowerCase().replaceAll("[^A-z0-9-_\\.]", " ")).find()) {
            return query;
        } else if (query.toLowerCase().startsWith("select")) {
            return "select top " + size + " " + query.substring("select".length());
        } else {
            return query;
        }
    }

    @Override
    public LimitMethod getLimitMethod() {
        return LimitMethod.TOP;
    }

    @Override
    public String createTemporaryTable(SQLTable table, String columnListExpr) {
        // VOLATILE tables last only for the session. ON COMMIT PRESERVE ROWS keeps their rows
        // after each commit, which the default would otherwise delete. MULTISET allows duplicate
        // rows, as for regular tables.
        return "CREATE VOLATILE MULTISET TABLE " + getQuotedTableFullName(table) + " (" + columnListExpr +")"
                + " ON COMMIT PRESERVE ROWS";
    }

    @Override
    public String[] createTemporaryTableAs(SQLTable table, String selectExpr) {
        // Creates and fills the volatile table from the select in one statement (WITH DATA),
        // returned as a single-element array.
        return new String[]{
                "CREATE VOLATILE MULTISET TABLE " + getQuotedTableFullName(table) + " AS (" + selectExpr +") WITH DATA ON COMMIT PRESERVE ROWS"
                };
    }

    @Override
    public String getValueAsDSSString(ResultSet rs, int sqlType, int colIdx, SchemaColumn schemaColumn, boolean normalizeDoubles, boolean timestampNoTzAsDate, DateTimeZone assumedTz)
            throws SQLException {
        Type dssType = schemaColumn.getType();
        switch (sqlType) {
            // A SQL DATE read into a zoned date column is parsed from its "yyyy-MM-dd" text as
            // midnight in the assumed zone, or in UTC when none is given. Any parse or cache
            // failure returns null instead of throwing.
            case Types.DATE:
                if (dssType == Type.DATE) {
                    // Parse the date string in the assumed time zone
                    String dateStr = rs.getString(colIdx);
                    if (dateStr == null) {
                        return null;
                    }
                    try {
                        DateTimeZone tz = assumedTz != null ? assumedTz : DateTimeZone.UTC;
                        long dt = dateParserCache.get(tz.getID()).parseMillis(dateStr);
                        return DKUtils.isoFormatReadableByDateFormat(dt);
                    } catch (RuntimeException | ExecutionException e) {
                        return null;
                    }
                } else {
                    return super.getValueAsDSSString(rs, sqlType, colIdx, schemaColumn, normalizeDoubles, timestampNoTzAsDate, assumedTz);
                }
            case Types.TIMESTAMP:
                // For zoned date columns read from a TIMESTAMP, timestampNoTzAsDate reads the
                // wall-clock value in the assumed zone, or in the thread's local calendar when
                // none is given. new Timestamp(getTime()) keeps only millisecond precision.
                // Otherwise the value is read as UTC. Zoneless columns keep the driver's text
                // unchanged.
                if (dssType == Type.DATE) {
                    ensureThreadLocalsAreHere();
                    if (timestampNoTzAsDate) {
                        Timestamp ts = rs.getTimestamp(colIdx, assumedTz != null ? Calendar.getInstance(assumedTz.toTimeZone()) : localCalendar.get());
                        if (ts == null) {
                            return null;
                        }
                        ts = new java.sql.Timestamp(ts.getTime());
                        return DKUtils.isoFormatReadableByDateFormatFromTimestampWithCorrectToString(ts);
                    } else {
                        Timestamp ts = rs.getTimestamp(colIdx, utcCalendar.get());
                        if (ts == null) {
                            return null;
                        }
                        return DKUtils.isoFormatReadableByDateFormatFromTimestampWithCorrectToString(ts);
                    }
                } else if (dssType == Type.DATETIMENOTZ) {
                    return rs.getString(colIdx);
                } else {
                    return super.getValueAsDSSString(rs, sqlType, colIdx, schemaColumn, normalizeDoubles, timestampNoTzAsDate, assumedTz);
                }
            case Types.CLOB:
            case Types.NCLOB:
                // CLOB and NCLOB columns, including the unbounded string columns created from
                // maxLength -2, are read in full as text.
                return readClobAsString(rs.getClob(colIdx));
            default:
                return super.getValueAsDSSString(rs, sqlType, colIdx, schemaColumn, normalizeDoubles, timestampNoTzAsDate, assumedTz);
        }
    }

    /**
     * A null CLOB gives null. The reader is closed by try-with-resources, and an IOException is
     * rethrown as SQLException so callers deal with a single exception type.
     */
    private String readClobAsString(Clob clob) throws SQLException {
        if (clob == null) {
            return null;
        }
        try (Reader reader = clob.getCharacterStream()) {
            return IOUtils.toString(reader);
        } catch (IOException e) {
            throw new SQLException("Failed to read CLOB contents", e);
        }
    }

    @Override
    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
        // Semicolons inside line comments, block comments, and single- or double-quoted text are
        // not treated as statement separators. Quoted parts are matched without backslash escapes.
        return new QuotedPortionFinderFactory[] {
                QuotedPortionFinders.SingleLineCommentFinder.META,
                QuotedPortionFinders.MultiLineCommentFinder.META,
                QuotedPortionFinders.SingleQuotedNoEscapeFinder.META,
                QuotedPortionFinders.DoubleQuotedNoEscapeFinder.META
        };
    }

    @Override
    public boolean lacksTimezoneInfo(String sqlTypeName, int sqlPrecision) {
        // Only the plain "timestamp" type name, in any letter case, lacks zone data; "timestamp
        // with time zone" does not match.
        return sqlTypeName.equalsIgnoreCase("timestamp");
    }

    @Override
    public int getIdentifiersMaxLength() {
        return 128;
    }

    @Override
    public NaturalJoinSupport getNaturalJoinSupport() {
        return NaturalJoinSupport.NONE;
    }

    @Override
    public boolean needsToHaveTrailingSemicolonsRemoved() {
        // Trailing semicolons are left in place; generateTableStatementSQL itself ends its
        // statement with one.
        return false;
    }

    @Override
    public String getCreateIndexStatement(String indexName, SQLTable table, String quotedFieldsList) {
        // The index name and column list come before ON and the table, so the output reads "CREATE
        // INDEX name (cols) ON table".
        return "CREATE INDEX " + quoteIdentifier(indexName) + " (" + quotedFieldsList + ") ON " + getQuotedTableFullName(table);
    }

    @Override
    public void setDefaultLengthForSchemaColumn(AbstractSQLConnection connection, Dataset dataset, Schema schema, List<SchemaColumn> keyColumns, InfoMessages messages) {
        // Default string lengths are assigned by RowSizeLimiter, using the 64000 figure and the
        // Teradata schema-too-large warning code to report oversized schemas through messages.
        RowSizeLimiter limiter = new RowSizeLimiter("Teradata", DatasetCodes.WARN_DATASET_TERADATA_SCHEMA_TOO_LARGE, 64000, 2, true);
        limiter.setDefaultLengthForSchemaColumn(schema, keyColumns, messages);
    }

    @Override
    public boolean supportsIndexingOnTemporaryTables() {
        return false;
    }

    @Override
    public boolean supportsInDatabaseCharts() {
        return true;
    }

    @Override
    public boolean canStddevAsAnalyticalFunctions() {
        return false;
    }

    @Override
    public String toDateFormatPart(FormatPatternPart part, boolean forParsing, boolean hasIsoDatePart) {
        // Converts one Joda pattern part into a Teradata format element. Parsing produces elements
        // for a CAST FORMAT clause and formatting produces TO_CHAR elements, which is why most
        // parts differ by forParsing. Time zones parse as Z and format as TZH:TZM (numeric) or TZR
        // (region). Hours of day parse as HH and format as HH24.
        if (part.type == TIMEZONE) {
            if (forParsing) {
                return "Z";
            } else {
                return part.numeric ? "TZH:TZM" : "TZR";
            }
        } else if (part.type == DAYOFWEEK) {
            if (part.numeric) {
                return forParsing ? "E" : "D";
            } else if (part.shortened) {
                return forParsing ? "EEE" : "Dy";
            } else {
                return forParsing ? "EEEE" : "Day";
            }
        } else if (part.type == MONTH) {
            if (part.numeric) {
                return "MM";
            } else if (part.shortened) {
                return forParsing ? "MMM" : "Mon";
            } else {
                return forParsing ? "MMMM" : "Month";
            }
        } else if (part.type == HOUR) {
            return forParsing ? "HH" : "HH24";
        } else if (part.type == HOUROFHALFDAY) {
            return "HH";
        } else if (part.type == HALFDAY) {
            return forParsing ? "T" : "AM";
        } else if (part.type == MILLISECOND) {
            return forParsing ? "S(F)" : "FFF";
        } else if (part.type == TEXT) {
            if (forParsing) {
                Pattern nonAdmissible = Pattern.compile("[^ ,.:/'hms-]");
                if (nonAdmissible.matcher(part.text).find()) {
                    throw new IllegalArgumentException("teradata format can only contain ' ,.:/'hms-' between elements");
                }
                // Replace spaces with B
                return part.text.replace(' ', 'B');
            } else {
                Pattern toEscape = Pattern.compile("[a-zA-Z0-9\"]");
                if (toEscape.matcher(part.text).find()) {
                    return "\"" + part.text.replace("\"", "\\\\\"") + "\"";
                } else {
                    return part.text;
                }
            }
        } else if (part.type == CLOCKHOUR || part.type == CLOCKHOUROFHALFDAY) {
            // not supported
            throw new IllegalArgumentException("Clock-hour is not supported by teradata");
        } else if (part.type == WEEK) {
            if (forParsing) {
                throw new IllegalArgumentException("ISO week parsing not supported by teradata");
            } else {
                return "IW"; // ISO week-of-year
            }
        } else if (part.type == WEEKYEAR && forParsing) {
            throw new IllegalArgumentException("ISO week parsing not supported by teradata");
        } else {
            return super.toDateFormatPart(part, forParsing, hasIsoDatePart);
        }
    }

    @Override
    public SQLCapability canFormatDatePart(FormatPatternPart part, boolean forParsing) {
        // These checks mirror the exceptions thrown by toDateFormatPart, so callers can test a
        // pattern before converting it. Single-letter year, month, day, hour, minute or second
        // elements cannot be parsed, so the pattern "d/M/yyyy" fails the parsing check and passes
        // for formatting.
        if (part.type == WEEK || part.type == WEEKYEAR) {
            return forParsing ? SQLCapability.nok("Cannot parse week/year pairs") : SQLCapability.ok();
        } else if (part.type == CLOCKHOUR || part.type == CLOCKHOUROFHALFDAY) {
            // not supported
            return SQLCapability.nok("Cannot handle clock hour");
        } else if (part.type == TEXT) {
            return forParsing && Pattern.compile("[^ ,.:/'hms-]").matcher(part.text).find() ?
                    SQLCapability.nok("Can only handle ' ,.:/'hms-' as text in parsing formats") :
                    SQLCapability.ok();
        } else {
            if (forParsing && part.text.length() == 1 &&
                    (part.type == YEAR || part.type == MONTH || part.type == DAY ||
                    part.type == HOUR || part.type == MINUTE || part.type == SECOND)) {
                // Single-char elements are not handled when parsing
                return SQLCapability.nok("Cannot handle single-char format elements");
            } else {
                return SQLCapability.ok();
            }
        }
    }

    @Override
    public SQLCapability canFormatDate(String jodaFormat, boolean forParsing) {
        // ISO 8601 patterns are always accepted because PARSE reads them with a plain CAST and no
        // format string.
        if (DKUDateUtils.isISO8601FormatString(jodaFormat)) {
            return SQLCapability.ok();
        }
        return super.canFormatDate(jodaFormat, forParsing);
    }

    @Override
    public Map<SQLAggregateType, SQLAggregateAbility> getAggregationAbilities() {
        Map<SQLAggregateType, SQLAggregateAbility> abilities = super.getAggregationAbilities();
        // Replaces only the MEDIAN entry of the parent's map and keeps the others.
        abilities.put(SQLAggregateType.MEDIAN, new SQLAggregateAbility(false, false, true, false));
        return abilities;
    }

    @Override
    public String getId() {
        return "Teradata";
    }

    @Override
    public String getLeftoverPipelineViewsQuery(String schema) {
        // Lists the views whose names begin with DSSVIEW_. ESCAPE '@' makes the underscore
        // literal, which LIKE would otherwise read as a wildcard.
        return "SELECT DatabaseName, TableName FROM DBC.TablesV WHERE TableKind = 'V' AND TableName LIKE 'DSSVIEW@_%' ESCAPE '@'"
                + getSchemaConditionForListingViews(schema, "DatabaseName", "");
    }

    @Override
    public SQLDialect.RandomSampleClauseLocation getRandomSampleClauseLocation(SamplingMethod samplingMethod, Long seed) {
        // Seeded sampling cannot be expressed with SAMPLE, so any seed rules it out. Fixed-ratio
        // and fixed-count random samples go in the FROM clause; every other method is unsupported.
        if (seed != null) {
            return RandomSampleClauseLocation.NOT_SUPPORTED;
        }

        if (samplingMethod == SamplingMethod.RANDOM_FIXED_RATIO || samplingMethod == SamplingMethod.RANDOM_FIXED_NB_EXACT ||samplingMethod == SamplingMethod.RANDOM_FIXED_NB)
            return RandomSampleClauseLocation.FROM;

        return RandomSampleClauseLocation.NOT_SUPPORTED;
    }

    @Override
    public String getRandomSampleClause(SampleClause sample) {
        StringBuilder sb = new StringBuilder();
        sb.append("SAMPLE ");
        // A count n gives "SAMPLE n" and a ratio r gives "SAMPLE r", for example "SAMPLE 0.25". A
        // ratio of exactly 1 returns an empty clause because the whole table is wanted.
        switch (sample.samplingMethod) {
            case RANDOM_FIXED_NB_EXACT:
            case RANDOM_FIXED_NB:
                sb.append(sample.rows);
                break;
            case RANDOM_FIXED_RATIO:
                if (sample.ratio.doubleValue() == 1) {
                    return "";
                }

                sb.append(sample.ratio);
                break;
            default:
                throw new UnsupportedOperationException(sample.samplingMethod + " sampling is not available for Teradata");
        }
        return sb.toString();
    }

    @Override
    public String getLogClause(double base, String argument) {
        return getLogClauseForSingleArgumentLog(base, argument);
    }

    @Override
    public UpsertWriter getUpsertWriter() {
        return new SQLUtils.MergeIntoUpsertWriter(this, false, true, false, false);
    }

    @Override
    public UpdateSelectWriter getUpdateSelectWriter() {
        return new SQLUtils.UpdateFromUpdateSelectWriter(this, true, true);
    }

    @Override
    public MaterializedTemporaryTableWriter getMaterializedTemporaryTableWriter() {
        // The temporary copy is created with the target's columns but none of its rows (WITH NO
        // DATA). It is emptied with DELETE ... ALL, which removes every row of the table.
        return new RegularTableMaterializedTemporaryTableWriter(this, false) {
            @Override
            protected String generateCTASTemp(String tempFullName, String targetFullName, String fieldsDef) {
                return String.format("CREATE TABLE %s AS (SELECT * FROM %s) WITH NO DATA", tempFullName, targetFullName);
            }

            @Override
            protected String getTruncateTableCommand(String table) {
                return String.format("DELETE %s ALL", table);
            }
        };
    }

}
