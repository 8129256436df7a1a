/*
 * Translates SQL generation, type mapping, value reading and table management into BigQuery's
 * dialect by overriding GenericSQLDialect hooks. getSQLType, fromSQLType, needCast and cast decide
 * how DSS column types become BigQuery declarations and how BigQuery-specific types are read back
 * as strings. initOperators registers BigQuery renderings of the expression operators used by the
 * query AST. The DDL builders assemble CREATE TABLE text in a fixed order (columns, PARTITION BY,
 * CLUSTER BY, OPTIONS) from the project-resolved BigQueryDatasetConfig. Metadata work (schemas,
 * partitioning, existence, drop, last-modified time, comments) goes through the connection's REST
 * or native client, which requires the BigQuery connection subclasses, cast without checks; the
 * per-thread date parser must be created by ensureThreadLocalsAreHere before localParser is read.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.BigQueryConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLConnectionProvider.BigQuerySQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.connections.bigquery.builtin.BigQueryResultSet;
import com.daltetra.dip.connections.bigquery.builtin.BigQueryResultSetMetadata;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler.DatasetParams;
import com.daltetra.dip.datasets.DatasetRecordCount;
import com.daltetra.dip.datasets.SamplingParam.SamplingMethod;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.ReadTemporalMode;
import com.daltetra.dip.datasets.sql.SQLCodes;
import com.daltetra.dip.datasets.sql.bigquery.BigQueryDatasetConfig;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.partitioning.ExactValueDimension;
import com.daltetra.dip.partitioning.ExactValueDimension.DimensionIntegerRangeInfo;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.partitioning.TimeDimensionValue;
import com.daltetra.dip.pivot.backend.sql.queries.InputTable;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.SQLCommentService;
import com.daltetra.dip.sql.SQLUtils.MergeIntoUpsertWriter;
import com.daltetra.dip.sql.SQLUtils.RegularTableLikeMaterializedTemporaryTableWriter;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.SQLUtils.UpdateFromUpdateSelectWriter;
import com.daltetra.dip.sql.SchemaReader.SchemaWithInfo;
import com.daltetra.dip.sql.SchemaReader.TablePartitionInfo;
import com.daltetra.dip.sql.bigquery.BigQueryClient;
import com.daltetra.dip.sql.bigquery.BigQueryClient.DatasetRef;
import com.daltetra.dip.sql.bigquery.BigQueryClient.TableRef;
import com.daltetra.dip.sql.bigquery.BigQueryCreateTableParser;
import com.daltetra.dip.sql.bigquery.BigQueryNativeClient;
import com.daltetra.dip.sql.bigquery.BigQueryNotFoundException;
import com.daltetra.dip.sql.bigquery.BigQuerySchemaHandler;
import com.daltetra.dip.sql.bigquery.EncryptionConfiguration;
import com.daltetra.dip.sql.bigquery.Field;
import com.daltetra.dip.sql.bigquery.JobResource;
import com.daltetra.dip.sql.bigquery.RangePartitioning;
import com.daltetra.dip.sql.bigquery.TableResource;
import com.daltetra.dip.sql.bigquery.TimePartitioning;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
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
import com.daltetra.dip.util.DKUNumberUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUDateUtils.FormatPattern;
import com.daltetra.dip.utils.DKUDateUtils.FormatPatternPart;
import com.daltetra.dip.utils.DKUDateUtils.FormatPatternPartType;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.JobStatistics;
import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.TableId;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class BigQuerySQLDialect extends GenericSQLDialect {

    
    /**
     * Pattern for a backticked reference to a table or view inside one of the given datasets; %s
     * receives the dataset names joined by "|". With dataset ds it matches both `ds`.`t` and
     * `ds.t`, and group 1 captures the whole reference including its backticks.
     */
    private static final String TABLE_OR_VIEW_REFERENCE_REGEX = "(`(?:%s)`?\\.`?[^.`]+`)";
    private static final String OR_REGEX = "|";
    private static final String SINGLE_SPACE = " ";
    /**
     * Second capture group: the whitespace or end of input that follows a reference, re-emitted
     * through CAPTURED_GROUP_2_REGEX so the separator survives the replacement.
     */
    private static final String WHITE_SPACE_OR_END_OF_STRING_REGEX = "(\\s|$)";
    /**
     * Replacement fragments: ".$1" puts a dot and the captured reference right after the quoted
     * project, and "$2" restores the trailing whitespace.
     */
    private static final String CAPTURED_GROUP_REGEX = ".$1";
    private static final String CAPTURED_GROUP_2_REGEX = "$2";
    private static final Joiner OR_JOINER = Joiner.on(OR_REGEX);
    private static final String TRIPLE_QUOTE = "'''";
    private static final String SIMPLE_QUOTE= "'";
    /**
     * Shared by both missing-dataset errors, because in BigQuery the schema setting holds the
     * dataset ID.
     */
    private static final String MISSING_SCHEMA_ERROR = "Schema is mandatory for BigQuery and corresponds to the BigQuery's dataset ID.";
    
    /**
     * One SimpleDateFormat per thread, because that class is not thread-safe; the slot starts
     * empty on every thread and is filled lazily by ensureThreadLocalsAreHere.
     */
    protected final ThreadLocal<SimpleDateFormat> localParser = new ThreadLocal<SimpleDateFormat>();
    
    @Override
    protected void ensureThreadLocalsAreHere() {
        super.ensureThreadLocalsAreHere();
        
        // Creating the parser only when absent keeps a single parser per thread; its pattern reads
        // values such as 2023-05-17T08:00:00, with no zone and no fraction.
        if(localParser.get() == null) {
            localParser.set(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")); 
        }        
    }
    
    @Override
    public boolean needSubQueryForConstantInWhereClause() {
        return true;
    }

    /**
     * The original query becomes a named subquery, so any SELECT works unchanged; for example
     * SELECT a FROM t becomes SELECT * FROM (SELECT a FROM t) _subquery_ LIMIT 0, which still
     * carries the column metadata.
     */
    @Override
    public String alterQueryForResultSetMetadataOnPreparedStatement(String sql) {
        // Force a query returning 0 rows to get the result set metadata
        return "SELECT * FROM (\n" + sql +  "\n) _subquery_ LIMIT 0";
    }

    /**
     * Maps a DSS column type to a BigQuery declaration. The second constructor argument is a
     * java.sql.Types code (4 INTEGER, 8 DOUBLE, 12 VARCHAR, 93 TIMESTAMP, 91 DATE), and the array
     * lists further codes as labelled inline. All integer widths collapse to INT64 and both
     * floating types to FLOAT64.
     */
    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Dataset dataset) {
        switch(schemaColumn.getType()) {
        case TINYINT:
        case SMALLINT:
        case INT:
        case BIGINT:
            return new DSSTypeSQLMapping(Type.INT, 4, "INT64", new Integer[]{-6/*Types.TINYINT*/, 5/*Types.SMALLINT*/, -5/*Types.BIGINT*/});
        case FLOAT:
        case DOUBLE:
            return new DSSTypeSQLMapping(Type.DOUBLE, 8, "FLOAT64", new Integer[]{7/*Types.REAL*/, 2/*Types.NUMERIC*/, 3/*Types.DECIMAL*/});
        case STRING:
            return new DSSTypeSQLMapping(Type.STRING, 12, "STRING", new Integer[]{2003/*Types.ARRAY*/,1/*Types.CHAR*/, 1111/*Types.OTHER*/, -16/*Types.LONGNVARCHAR*/, -1/*Types.LONGVARCHAR*/, -9/*Types.NVARCHAR*/, 92/*Types.TIME*/});
            
        // ARRAY and STRUCT declarations are produced only when
        // BigQuerySchemaHandler.HIERARCHICAL_ENABLED is set; otherwise the generic dialect chooses
        // the mapping.
        case ARRAY:
            if (BigQuerySchemaHandler.HIERARCHICAL_ENABLED) {
                return new DSSTypeSQLMapping(Type.ARRAY, 12, "ARRAY", new Integer[]{2003/*Types.ARRAY*/});
            } else {
                return super.getSQLType(schemaColumn, dataset);
            }
        case OBJECT:
            if (BigQuerySchemaHandler.HIERARCHICAL_ENABLED) {
                return new DSSTypeSQLMapping(Type.OBJECT, 12, "STRUCT", new Integer[]{2002/*Types.STRUCT*/});
            } else {
                return super.getSQLType(schemaColumn, dataset);
            }
            
        // DSS DATE, an instant with zone, becomes TIMESTAMP; DATEONLY becomes DATE and
        // DATETIMENOTZ becomes DATETIME. These match the cast targets used by quoteDate,
        // quoteDateOnly and quoteDatetimeNoTz.
        case DATE:
            return new DSSTypeSQLMapping(Type.DATE, 93, "timestamp", new Integer[]{91/*Types.DATE*/ });
        case DATEONLY:
            return new DSSTypeSQLMapping(Type.DATEONLY, 91, "date",  new Integer[]{93/*Types.TIMESTAMP*/ });
        case DATETIMENOTZ:
            return new DSSTypeSQLMapping(Type.DATETIMENOTZ, 93, "datetime",  new Integer[]{91/*Types.DATE*/ });
        default:
            return super.getSQLType(schemaColumn, dataset);
        }
    }

    /**
     * BigQuery DATETIME columns can arrive as VARCHAR with the type name DATETIME. The read mode
     * decides whether they become DSS DATE flagged with timestampNoTzAsDate or DATETIMENOTZ. Any
     * other mode, and every other column, goes through the generic mapping.
     */
    @Override
    public SchemaColumn fromSQLType(String name, int sqlType, String sqlTypeName,
            int sqlPrecision, int sqlScale, ReadTemporalMode datetimenotzReadMode, ReadTemporalMode dateonlyReadMode) {
        if (Types.VARCHAR == sqlType && "DATETIME".equalsIgnoreCase(sqlTypeName)) {
            if (ReadTemporalMode.AS_DATE == datetimenotzReadMode) {
                return new SchemaColumn(name, Type.DATE).withTimestampNoTzAsDate(true).withOriginalSQLType(sqlTypeName);
            }
            if (ReadTemporalMode.AS_IS == datetimenotzReadMode) {
                return new SchemaColumn(name, Type.DATETIMENOTZ).withOriginalSQLType(sqlTypeName);
            }
        }
        SchemaColumn sc = super.fromSQLType(name, sqlType, sqlTypeName, sqlPrecision, sqlScale, datetimenotzReadMode, dateonlyReadMode);
        // For types listed in LOSSY_TYPES the BigQuery name is kept in originalSQLType, which
        // needCast and cast(SchemaColumn, ExpressionBuilder) later read to pick a conversion.
        if (BigQuerySchemaHandler.LOSSY_TYPES.contains(sqlTypeName.toUpperCase())) {
            sc.originalSQLType = sqlTypeName;
        }
        return sc;
    }

    /**
     * Only DATETIME, compared case-insensitively, is reported as lacking zone information.
     * TIMESTAMP, every other type name and null all return false, and the scale is never
     * consulted.
     */
    @Override
    public boolean lacksTimezoneInfo(String type, int scale) {
    	if (type == null) {
    		return false;
    	} else if ("DATETIME".equalsIgnoreCase(type)) {
			return true;
		} else {
			return false;
		}
    }


    /**
     * Reads one cell as the string DSS stores. Results from the built-in BigQuery result set and
     * results from other JDBC drivers take separate paths, and anything not special-cased falls
     * back to the generic reader.
     */
    @Override
    public String getValueAsDSSString(ResultSet rs, int columnType, int columnIdx, SchemaColumn schemaColumn,
                                       boolean normalizeDoubles, boolean timestampNoTzAsDate, DateTimeZone assumedTz) throws SQLException {
        Type dssType = schemaColumn.getType();

        if(rs instanceof BigQueryResultSet) {
            if (columnType == Types.TIMESTAMP) {
                // The stored original SQL type wins over the metadata name, so a column recorded
                // earlier as DATETIME stays recognised even when the driver reports it as
                // TIMESTAMP.
                String sqlTypeName = schemaColumn.originalSQLType != null ? schemaColumn.originalSQLType : rs.getMetaData().getColumnTypeName(columnIdx);
                String s = rs.getString(columnIdx);
                if (!"DATETIME".equalsIgnoreCase(sqlTypeName) || schemaColumn == null) {
                    return s;
                } else {
                    // A DATETIME kept as DSS DATE drops out of this block to the generic reader.
                    // Kept as DATETIMENOTZ, the ISO separator is swapped, e.g. 2023-05-17T08:00:00
                    // becomes 2023-05-17 08:00:00; a null value stays null.
                    if (schemaColumn.getType() == Type.DATE) {
                        // handled below
                    } else if (schemaColumn.getType() == Type.DATETIMENOTZ) {
                        return s != null ? s.replace('T', ' ') : s;
                    } else {
                        return s;
                    }

                }
            }
            // Call the super method for everything else
            return super.getValueAsDSSString(rs, columnType, columnIdx, schemaColumn, normalizeDoubles, timestampNoTzAsDate, assumedTz);
        } else if(columnType == Types.VARCHAR && dssType == Type.DATE) { // Dates are read as Types.VARCHAR with dssType.DATE
            // Must run before localParser.get(), which would otherwise return null on a thread
            // that has not read a date yet.
            ensureThreadLocalsAreHere();
            return BigQueryColumnReader.readDateTime(rs, columnIdx, assumedTz, localParser.get());
        } else if (columnType == Types.VARBINARY || columnType == Types.BINARY) {
            // Binary columns are turned into their string form by BigQueryColumnReader.readBytes.
            return BigQueryColumnReader.readBytes(rs, columnIdx);
        } else if (BigQuerySchemaHandler.HIERARCHICAL_ENABLED && columnType == Types.VARCHAR /* STRUCT and ARRAY are read as strings */
        && (dssType == Type.OBJECT || dssType == Type.ARRAY) ) {
            // With hierarchical support on, STRUCT and ARRAY values that arrive as VARCHAR are
            // rendered through readStructOrArray, guided by the schema column.
            return BigQueryColumnReader.readStructOrArray(rs, columnIdx, schemaColumn);
        }
        // Call the super method for everything else
        return super.getValueAsDSSString(rs, columnType, columnIdx, schemaColumn, normalizeDoubles, timestampNoTzAsDate, assumedTz);
    }

    @Override
    public String getIdentifierQuoteChar() {
        return "`";
    }

    /**
     * Wraps the whole argument in one pair of backticks without splitting on dots, so a full path
     * such as p.d.t is quoted as the single token `p.d.t`.
     */
    @Override
    public String quoteIdentifier(String str) {
        return getIdentifierQuoteChar() + str + getIdentifierQuoteChar();
    }

    /**
     * Literal conversions wrap quoteString in a CAST, e.g. quoteDate("2023-05-17 08:00:00") gives
     * CAST('2023-05-17 08:00:00' AS TIMESTAMP).
     */
    @Override
    public String quoteDate(String str) {
        return "CAST(" + quoteString(str) + " AS TIMESTAMP)";
    }

    @Override
    public String quoteDateOnly(String str) {
        return "CAST(" + quoteString(str) + " AS DATE)";
    }

    @Override
    public String quoteDatetimeNoTz(String str) {
        return "CAST(" + quoteString(str) + " AS DATETIME)";
    }

    /**
     * Backreferences in regex replacement strings are written as a backslash followed by the group
     * number, e.g. captureGroup(1) yields \1.
     */
    @Override
    public String captureGroup(int num) {
        return "\\" + num;
    }

    /**
     * Returns false so that callers avoid look-ahead and look-behind in the regular expressions
     * they generate for BigQuery.
     */
    @Override
    public boolean supportsLookAroundExpressions() {
        return false;
    }

    /**
     * String-to-boolean cast. NULL or empty text gives NULL; otherwise a case-insensitive match of
     * the whole text against the inherited booleanTrueValuesRegex gives TRUE, and any text that
     * does not match gives FALSE. Every other cast uses the generic rule.
     */
    @Override
    protected String cast(String expr, Type exprType, Type asType, int overrideBinarySize) {
        if(asType == Type.BOOLEAN && exprType == Type.STRING) {
            return "case when (" + expr + ") is null or cast(" + expr + " as string) = '' then null else regexp_contains(cast(" + expr + " as string), r'^(?i)" + booleanTrueValuesRegex + "$') end";
        }
        return super.cast(expr, exprType, asType, overrideBinarySize);
    }

    /**
     * Decides whether a column of an external table needs a conversion before DSS can use it.
     * Managed datasets, null columns and columns with no recorded BigQuery type never do.
     */
    @Override
    public boolean needCast(SchemaColumn col, boolean isManagedDataset) {
        if(isManagedDataset || col == null || StringUtils.isEmpty(col.originalSQLType)) {
            return false;
        }

        // A DATE or DATETIME stored as DSS STRING needs a cast. TIME, INTERVAL, GEOGRAPHY, BYTES
        // and JSON always do, and each has a branch in cast(SchemaColumn, ExpressionBuilder), so
        // both lists must change together.
        if (col.getType() == Type.STRING && Arrays.asList("DATE", "DATETIME").contains(col.originalSQLType)) {
            // STRING can be a DATE
            return true;
        } else return Arrays.asList("TIME", "INTERVAL", "GEOGRAPHY", "BYTES", "JSON").contains(col.originalSQLType);
    }

    /**
     * True only for the dataset's external partition column when it is temporal in DSS but stored
     * as BigQuery DATE or DATETIME; such columns are then compared with plain date strings instead
     * of being cast to TIMESTAMP. datasetParams must be a BigQueryDatasetConfig, or the cast
     * throws ClassCastException.
     */
    public boolean avoidTimestampCast(SchemaColumn col, DatasetParams datasetParams) {
        if (datasetParams == null) {
            return false;
        }
        BigQueryDatasetConfig cfg = (BigQueryDatasetConfig) datasetParams;
        if (col.getName().equals(cfg.externalPartitionField) && col.getType().isTimestamp() && Arrays.asList("DATE", "DATETIME").contains(col.originalSQLType)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * A null dimension column, and any column selected by avoidTimestampCast, keeps the raw column
     * expression; every other case uses the generic adjustment.
     */
    @Override
    public ExpressionBuilder getAdjustedColumnForTimeCondition(final ExpressionBuilder col, SchemaColumn dimensionColumn, DatasetParams dp, boolean isManaged) {
        if (dimensionColumn == null || avoidTimestampCast(dimensionColumn, dp)) {
            return col;
        } else {
            return super.getAdjustedColumnForTimeCondition(col, dimensionColumn, dp, isManaged);
        }
    }

    @Override
    public String getStringForTimeDimensionValue(final TimeDimensionValue timeValue, SchemaColumn dimensionColumn, DatasetParams dp, boolean isManaged) {
        // Builds the literal compared with an uncast DATE or DATETIME partition column. A YEAR id
        // "2023" gives 2023-01-01, a MONTH id "2023-05" gives 2023-05-01, and DAY ids are used as
        // they are.
        if (avoidTimestampCast(dimensionColumn, dp)) {
            // Avoid ::TIMESTAMP cast
            String valueString = timeValue.id();

            switch (timeValue.getDimension().mappedPeriod) {
            case YEAR:
                return valueString + "-01-01";
            case MONTH:
                return valueString + "-01";
            case DAY:
                return valueString;
            case HOUR:
                // Hourly partitions work only on DATETIME columns and need 13-character ids such
                // as 2023-05-17-08. The id is read as a UTC hour and shifted to the dataset's
                // assumed zone, so with a zone at UTC+2 the literal becomes 2023-05-17 10:00:00.
                if ("DATETIME".equals(dimensionColumn.originalSQLType)) {
                    if (valueString.length() != 13) {
                        throw new SQLGenerationException("Partition id " + valueString + " doesn't conform to format YYYY-MM-DD-HH");
                    }
                    DateTime partitionIdAtUTC = new DateTime(timeValue.getYear(), timeValue.getMonth(), timeValue.getDay(), timeValue.getHour(), 0, DateTimeZone.UTC);
                    // The partition id is read in UTC and converted to the assumed time zone
                    DateTime partitionIdAtAssumedTimeZone = partitionIdAtUTC.toDateTime(DateTimeZone.forID(((BigQueryDatasetConfig) dp).getAssumedJavaTzForUnknownTz()));

                    return partitionIdAtAssumedTimeZone.toString("yyyy-MM-dd HH:mm:ss");
                }
                // A DATE column has no hour, so an HOUR period is refused. Periods other than
                // YEAR, MONTH, DAY and HOUR are refused as well.
                throw new SQLGenerationException("Using an HOUR partition period with a BigQuery DATE type is not supported");
            default:
                throw new SQLGenerationException("Cannot convert time partition in " + timeValue.getDimension().mappedPeriod + " to SQL");
            }
        } else {
            return super.getStringForTimeDimensionValue(timeValue, dimensionColumn, dp, isManaged);
        }
    }

    /**
     * Applies the conversion that needCast asked for, keyed on originalSQLType. DATE and DATETIME
     * become DSS DATE when timestampNoTzAsDate is set and STRING otherwise; TIME and INTERVAL
     * become STRING; GEOGRAPHY becomes text; BYTES become base64; JSON becomes a JSON string.
     * Other types pass through unchanged.
     */
    @Override
    public ExpressionBuilder cast(SchemaColumn sc, ExpressionBuilder colEB) {
        if ("DATE".equals(sc.originalSQLType) || "DATETIME".equals(sc.originalSQLType)) {
            return sc.timestampNoTzAsDate ? colEB.cast(Type.DATE) : colEB.cast(Type.STRING);
        } else if("TIME".equals(sc.originalSQLType) || "INTERVAL".equals(sc.originalSQLType)) {
            return colEB.cast(Type.STRING);
        } else if ("GEOGRAPHY".equals(sc.originalSQLType)) {
            return colEB.stAsText();
        } else if ("BYTES".equals(sc.originalSQLType)) {
            return colEB.toBase64();
        } else if ("JSON".equals(sc.originalSQLType)) {
            return colEB.toJsonString();
        } else {
            return colEB;
        }
    }

    /**
     * Backslashes are escaped first, so the backslashes added afterwards for quotes, question
     * marks and backticks are not doubled again. For example it's becomes 'it\'s' and a\b becomes
     * 'a\\b'.
     */
    @Override
    public String quoteString(String str) {
        String strValue = str.replaceAll("\\\\", "\\\\\\\\");
        strValue = strValue.replaceAll("\'", "\\\\'");
        strValue = strValue.replaceAll("\\?", "\\\\?");
        strValue = strValue.replaceAll("\\`", "\\\\`");
        // quoted newlines are only allowed inside triple quotes
        if(str.contains("\n")) {
            return "'''" + strValue + "'''";
        } else {
            return "'" + strValue + "'";
        }
    }

    /**
     * True because quoteString doubles backslashes for BigQuery string literals, where a backslash
     * starts an escape.
     */
    @Override
    public boolean needsBackslashDoubling() {
        return true;
    }

    /**
     * Builds a single backticked path from the non-blank parts. (p, d, t) gives `p.d.t`, (blank,
     * d, t) gives `d.t`, and (blank, blank, t) gives `t`. A project without a dataset is rejected,
     * because no valid path can be formed from it.
     */
    @Override
    public String getQuotedTableFullName(String catalog, String schema, String table) {
        if(StringUtils.isBlank(catalog)) {
            if(StringUtils.isBlank(schema)) {
                return quoteIdentifier(table);
            } else {
                return quoteIdentifier(schema + "." + table);
            }
        } else {
            if(StringUtils.isBlank(schema)) {
                throw new IllegalArgumentException("BigQuery dataset (aka schema) cannot be empty when BigQuery project (aka catalog) is specified");
            }
            return quoteIdentifier(catalog + "." + schema + "." + table);
        }
    }
    
    /**
     * TableRef overload; passes the project, dataset and table IDs in that order.
     */
    public String getQuotedTableFullName(TableRef table) {
        return getQuotedTableFullName(table.projectId, table.datasetId, table.tableId);
    }

    /**
     * Produces, for example, INSERT `d.t` (`a`, `b`), with the columns in schema order and no INTO
     * keyword; the caller appends the VALUES or SELECT part.
     */
    @Override
    public String getInsertIntoInstruction(String catalog, String schema, String tableName, Schema tableSchema) {
        String columnsString = Joiner.on(", ").join(
            tableSchema.columns.stream().map(i -> quoteIdentifier(i.getName())).collect(Collectors.toList())
        );
        return "INSERT " + getQuotedTableFullName(catalog, schema, tableName) + " (" + columnsString +  ")";
    }

    /**
     * The result ends with AS and a trailing space so the caller can append the view's SELECT
     * directly.
     */
    @Override
    public String getCreateViewInstruction(String catalog, String schema, String tableName) {
        return "CREATE OR REPLACE VIEW "  +  getQuotedTableFullName(catalog, schema, tableName) + " AS ";
    }

    @Override
    public String getDropViewInstruction(String catalog, String schema, String tableName) {
        return  "DROP VIEW IF EXISTS " + getQuotedTableFullName(catalog, schema, tableName) ;
    }


    /**
     * Returns true as soon as any column, counted from 1 as JDBC requires, reports an ARRAY,
     * STRUCT or RECORD type name. When hierarchical support is off it always returns false.
     */
    @Override
    public boolean requireDirectSchemaRetrieval(ResultSetMetaData md) throws SQLException {
        if (!BigQuerySchemaHandler.HIERARCHICAL_ENABLED) {
            return false;
        }
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String columnSqlType = md.getColumnTypeName(i);
            if ("ARRAY".equals(columnSqlType) || "STRUCT".equals(columnSqlType) || "RECORD".equals(columnSqlType)) {
                // Nested and repeated schema are lost when fetching resultsets with BigQuery's JDBC driver.
                // If these columns exist, we have to use BigQueryResultSetMetadata#getSchema()
                return true;
            }
        }
        return false;
    }
    
    /** BigQuery does not automatically cast some REAL numbers (e.g. FLOAT64) to INTEGER. */
    @Override
    public boolean requiresStrictTypeComparison() {
        return true;
    }

    @Override
    public boolean supportsDirectSchemaRetrieval() {
        return BigQuerySchemaHandler.HIERARCHICAL_ENABLED;
    }

    @Override
    public String cleanupColumnName(String columnName) {
        return super.cleanupColumnName(columnName);
    }

    /**
     * Only the built-in BigQuery metadata carries the full nested schema; for any other metadata
     * class the method returns null.
     */
    @Override
    public Schema directRetrieveSchema(ResultSetMetaData md, SchemaOptions options) throws IOException {
        if (md instanceof BigQueryResultSetMetadata) {
            final com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Schema bigQuerySchema =
                    ((BigQueryResultSetMetadata) md).getSchema();
            return BigQuerySchemaHandler.createDSSSchemaFromBigQuerySchema(bigQuerySchema, options);
        }
        return null;
    }

    /**
     * Fetches the table definition through the REST client and converts its schema; the connection
     * must be a BigQueryConnection.
     */
    @Override
    public Schema directRetrieveSchema(AuthCtx authCtx, AbstractSQLConnection conn, String catalog, String schema, String table, SchemaOptions options) throws IOException, DKUSecurityException,
        SQLException {
        TableResource gtr = getTableResource(authCtx, (BigQueryConnection) conn, catalog, schema, table);
        return BigQuerySchemaHandler.createDSSSchemaFromBigQuerySchema(gtr.schema, options);
    }

    /**
     * Reads the table's last modification time from its REST metadata. A blank dataset or table
     * fails first. A blank project falls back to the connection's default catalog, and the call
     * fails only if that is blank too.
     */
    @Override
    public @NonNull Timestamp retrieveLastModifiedTime(AuthCtx authCtx, SQLConnectionData connectionData, SQLConnectionWrapper conn, SQLTable sqlTable)
            throws LastModifiedTimeRetrievalException {
        String bqProjectId = sqlTable.getCatalog();
        String bqDatasetId = sqlTable.getSchemaNullIfBlank();
        String bqTableId = sqlTable.getTable();
        if(StringUtils.isBlank(bqDatasetId) || StringUtils.isBlank(bqTableId)) {
            throw new LastModifiedTimeRetrievalException("incomplete identifier");
        }
        if(StringUtils.isBlank(bqProjectId)) {
            bqProjectId = connectionData.getConnection().getDefaultCatalog();
        }
        if (StringUtils.isBlank(bqProjectId)) {
            throw new LastModifiedTimeRetrievalException("no project could be resolved");
        }
        try {
            TableResource tableResource = restClient(authCtx, connectionData).getTable(new TableRef(bqProjectId, bqDatasetId, bqTableId));
            // A table resource without a modification time is reported as unavailable metadata
            // instead of returning a made-up timestamp.
            if (tableResource.lastModifiedTime == null) {
                throw new LastModifiedTimeRetrievalException("metadata is unavailable");
            } else {
                // lastModifiedTime is expressed in millis since epoch
                return new Timestamp(tableResource.lastModifiedTime);
            }
        } catch (BigQueryNotFoundException e) {
            // A missing table and any other lookup failure are reported as different
            // LastModifiedTimeRetrievalException reasons; only the latter keeps the cause.
            throw new LastModifiedTimeRetrievalException("table not found");
        } catch (DKUSecurityException | IOException | SQLException e) {
            throw new LastModifiedTimeRetrievalException("unexpected metadata retrieval error", e);
        }
    }    

    /*
     * Retrieves the schema of a query from the statistics of a BigQuery job
     */
    @Override
    public Schema directRetrieveSchema(AuthCtx authCtx, AbstractSQLConnection conn, String query, SchemaOptions options)
        throws IOException, DKUSecurityException, SQLException {
        // Submits the query as a job, waits for it with a bound given as 2 in TimeUnit.MINUTES,
        // and reads the result schema from the job statistics. If the statistics carry no schema,
        // it logs a warning and returns null.
        BigQueryClient restClient = ((BigQueryConnection) conn).getRestClient(authCtx);
        try {
            JobResource job = restClient.executeSelectQueryAsync(null, query, null, true);
            job = restClient.waitForJobCompletion(job, TimeUnit.MINUTES, 2);
            if (job.statistics != null && job.statistics.query != null
                    && job.statistics.query.schema != null) {
                return BigQuerySchemaHandler.createDSSSchemaFromBigQuerySchema(job.statistics.query.schema, options);
            } else {
                logger.warn("Unable to retrieve schema of query. "
                        + "Formatting of nested and repeated fields will not be supported. "
                        + "Returned Job statistics: " + job.statistics);
                return null;
            }
        } catch (InterruptedException e) {
            // Sets the interrupt flag again before converting to IOException, so callers higher up
            // can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Thread interrupted while waiting for BigQuery job completion", e);
        }
    }

    @Override
    public boolean supportsTablePartitionInfoRetrieval() {
        return true;
    }

    /**
     * Translates BigQuery's partitioning into a DSS dimension. Range partitioning takes precedence
     * over time partitioning, and a table with neither gets an empty TablePartitionInfo.
     */
    @Override
    public TablePartitionInfo retrieveTablePartitionInfo(AuthCtx authCtx, AbstractSQLConnection conn, String catalog, String schema, String table)
            throws IOException, DKUSecurityException, SQLException {

        TableResource gtr = getTableResource(authCtx, (BigQueryConnection) conn, catalog, schema, table);

        TablePartitionInfo tablePartitionInfo = new TablePartitionInfo();

        if (gtr.rangePartitioning != null) {
            RangePartitioning rangePartitioning = gtr.rangePartitioning;
            ExactValueDimension evd = new ExactValueDimension(rangePartitioning.field);
            tablePartitionInfo.dimension = evd;
            try {
                // The range bounds arrive as strings, e.g. start "0", end "100", interval "10". If
                // any of them fails to parse, the dimension is still set but has no
                // integerRangeInfo, and only a warning is logged.
                evd.integerRangeInfo = new DimensionIntegerRangeInfo(Long.parseLong(rangePartitioning.range.start),
                        Long.parseLong(rangePartitioning.range.end),
                        Long.parseLong(rangePartitioning.range.interval));
            } catch (Exception e) {
                logger.warn("Could not construct integerRangeInfo for table " + table, e);
            }
        } else if (gtr.timePartitioning != null) {
            TimePartitioning timePartitioning = gtr.timePartitioning;
            // Only column-based time partitioning maps to a DSS dimension, with its period parsed
            // from the partitioning type such as DAY; a blank field leaves the dimension unset.
            if (StringUtils.isNotBlank(timePartitioning.field)) {
                tablePartitionInfo.dimension = new TimeDimension(timePartitioning.field,
                                TimeDimension.Period.parse(timePartitioning.type));
            } else {
                logger.info("Table is probably partitioned on pseudo column '_PARTITIONTIME', which is not automatically handled in DSS");
            }
        }

        return tablePartitionInfo;
    }

    /**
     * Shared lookup for schema and partition retrieval. A blank dataset fails with
     * IllegalArgumentException from Preconditions, while the project is taken straight from
     * catalog and may be blank.
     */
    private static TableResource getTableResource(AuthCtx authCtx, BigQueryConnection conn, String catalog,
            String schema, String table) throws DKUSecurityException, IOException, SQLException {
        // For reminder, schema (any case) and dataset are the same thing in BQ. 
        BigQueryClient restClient = conn.getRestClient(authCtx);
        Preconditions.checkArgument(StringUtils.isNotBlank(schema), "BigQuery dataset Id cannot be empty or null.");
        DatasetRef datasetRef = new DatasetRef(catalog, schema);
        TableRef tableRef = new TableRef(datasetRef, table);
        return restClient.getTable(tableRef);
    }

    /**
     * Single-dataset form: rejects a blank name with the coded missing-schema error, then
     * delegates with a one-element list.
     */
    public String performRegexReplacementForCreatingAView(AuthCtx authCtx, String originalSQL, String schemaName, BigQuerySQLConnectionData conn)
            throws DKUSecurityException, IOException, SQLException {

        if (StringUtils.isBlank(schemaName)) {
            throw new CodedRuntimeException(DatasetCodes.ERR_MISSING_SCHEMA, MISSING_SCHEMA_ERROR);
        }
        return performRegexReplacementForCreatingAView(authCtx, originalSQL, ImmutableList.of(schemaName), conn);
    }

    /**
     * Prefixes references to the given datasets with the REST client's project, so the view's SQL
     * resolves outside the default project. With project p and dataset ds, " `ds`.`t` " becomes "
     * `p`.`ds`.`t` ". A reference is rewritten only when a single space precedes it and whitespace
     * or the end of input follows it.
     */
    public String performRegexReplacementForCreatingAView(AuthCtx authCtx, String originalSQL, List<String> schemas, BigQuerySQLConnectionData conn)
            throws DKUSecurityException, IOException, SQLException {
        if (schemas.isEmpty()) {
            throw new CodedRuntimeException(DatasetCodes.ERR_MISSING_SCHEMA, MISSING_SCHEMA_ERROR);
        }
        String projectId = conn.getRestClient(authCtx).getProjectId();
        String regex = SINGLE_SPACE + String.format(TABLE_OR_VIEW_REFERENCE_REGEX, OR_JOINER.join(schemas)) + WHITE_SPACE_OR_END_OF_STRING_REGEX;
        String replacement = SINGLE_SPACE + quoteIdentifier(projectId) + CAPTURED_GROUP_REGEX + CAPTURED_GROUP_2_REGEX;
        String newSql = originalSQL.replaceAll(regex, replacement);
        return newSql;
    }

    @Override
    public boolean requiresColumnNamesInCTEs() {
        return false;
    }

    @Override
    public boolean supportsIndexing()
    {
        return false;
    }

    @Override
    public boolean supportsIndexingOnTemporaryTables() {
        return false;
    }

    @Override
    public boolean isCatalogAware(){
        return true;
    }

    @Override
    public int getMaxPossibleVarcharLen()
    {
        return -1;
    }

    @Override
    public int getIdentifiersMaxLength()
    {
        return 128;
    }

    @Override
    public boolean supportsCommitAndRollback() {
        return false;
    }

    @Override
    public boolean supportsNullsOrdering() {
        return false;
    }
    
    /**
     * Lists the constructs inside which a semicolon does not end a statement when a script is
     * split: single-line comments, nested block comments, and several string and quoted-literal
     * forms.
     */
    @Override
    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
        return new QuotedPortionFinderFactory[] {QuotedPortionFinders.SingleLineCommentFinder.META, QuotedPortionFinders.NestedMultiLineCommentFinder.META, QuotedPortionFinders.PostgresStringLiteralFinder.META, QuotedPortionFinders.DoubleQuotedNoEscapeFinder.META,
                        QuotedPortionFinders.EscapedStringLiteralFinder.META, QuotedPortionFinders.PostgresDollarQuotedLiteralFinder.META};
    }

    /**
     * The overrideSize argument plays no part, because a BigQuery STRING cast takes no length.
     */
    @Override
    @Deprecated 
    public String convertToVarchar(String inputExpr, int overrideSize) {
        return "CAST((" + inputExpr + ") AS STRING)";
    }

    @Override
    @Deprecated 
    public String convertStringToNumber(String inputExpr) {
        return  "CAST((" + inputExpr + ") AS FLOAT64)";
    }

    /**
     * Maps a date part to a BigQuery expression on a TIMESTAMP value. WEEK_OF_YEAR uses ISO weeks,
     * and parts outside the switch throw NotImplementedException.
     */
    @Override
    public String datePartExpression(String inputDateExpression, DatePart part) {
        switch (part) {
        case DAY_OF_MONTH:
            return "EXTRACT(DAY FROM " + inputDateExpression + ")";
        case HOUR_OF_DAY:
            return "EXTRACT(HOUR FROM " + inputDateExpression + ")";
        case MINUTE_OF_HOUR:
            return "EXTRACT(MINUTE FROM " + inputDateExpression + ")";
        case SECOND_OF_MINUTE:
            return "EXTRACT(SECOND FROM " + inputDateExpression + ")";
        case MILLISECOND_OF_SECOND:
            return "EXTRACT(MILLISECOND FROM " + inputDateExpression + ")";            
        case MONTH_OF_YEAR:
            return "EXTRACT(MONTH FROM " + inputDateExpression + ")";
        case WEEK_OF_YEAR:
            return "EXTRACT(ISOWEEK FROM " + inputDateExpression + ")";
        case QUARTER_OF_YEAR:
            return "EXTRACT(QUARTER FROM " + inputDateExpression + ")";
        case YEAR:
            return "EXTRACT(YEAR FROM " + inputDateExpression + ")";
        // Worked values: BigQuery DAYOFWEEK runs from Sunday 1 to Saturday 7. Monday (2) becomes 1
        // + MOD(7, 7) = 1 and Sunday (1) becomes 1 + MOD(6, 7) = 7, so the result runs from Monday
        // 1 to Sunday 7.
        case DAY_OF_WEEK: // In BQ monday is 2, in Java it's 1
            return "(1 + MOD(EXTRACT(DAYOFWEEK FROM " + inputDateExpression + ") + 5, 7))";
        case SECOND_FROM_EPOCH:
            return "UNIX_SECONDS(" + inputDateExpression + ")";
        case MILLIS_FROM_EPOCH:
            return "UNIX_MILLIS(" + inputDateExpression + ")";
        default:
            throw new NotImplementedException(String.format("Date part '%s' is not supported on BigQuery", part));
        }
    }
    
    /**
     * Same mapping as datePartExpression but for DATE values, except that time-of-day parts throw,
     * since a date carries none.
     */
    @Override
    public String dateonlyPartExpression(String inputDateExpression, DatePart part) {
        switch (part) {
        case DAY_OF_MONTH:
            return "EXTRACT(DAY FROM " + inputDateExpression + ")";
        case HOUR_OF_DAY:
        case MINUTE_OF_HOUR:
        case SECOND_OF_MINUTE:
        case MILLISECOND_OF_SECOND:
            throw new UnsupportedOperationException("Can't extract time information from a date");
        case MONTH_OF_YEAR:
            return "EXTRACT(MONTH FROM " + inputDateExpression + ")";
        case WEEK_OF_YEAR:
            return "EXTRACT(ISOWEEK FROM " + inputDateExpression + ")";
        case QUARTER_OF_YEAR:
            return "EXTRACT(QUARTER FROM " + inputDateExpression + ")";
        case YEAR:
            return "EXTRACT(YEAR FROM " + inputDateExpression + ")";
        case DAY_OF_WEEK: // In BQ monday is 2, in Java it's 1
            return "(1 + MOD(EXTRACT(DAYOFWEEK FROM " + inputDateExpression + ") + 5, 7))";
        case SECOND_FROM_EPOCH:
            // Epoch values are whole days scaled up. 1970-01-02 has UNIX_DATE 1, giving 86400
            // seconds or 86400000 milliseconds, which is midnight UTC of that day.
            return "(UNIX_DATE(" + inputDateExpression + ") * 86400)";
        case MILLIS_FROM_EPOCH:
            return "(UNIX_DATE(" + inputDateExpression + ") * 86400000)";
        default:
            throw new NotImplementedException(String.format("Date part '%s' is not supported on BigQuery", part));
        }
    }    

    /**
     * DATETIME variant. The epoch parts first cast the zoneless value to TIMESTAMP, which BigQuery
     * reads as UTC.
     */
    @Override
    public String datetimenotzPartExpression(String inputDateExpression, DatePart part) {
        switch (part) {
        case DAY_OF_MONTH:
            return "EXTRACT(DAY FROM " + inputDateExpression + ")";
        case HOUR_OF_DAY:
            return "EXTRACT(HOUR FROM " + inputDateExpression + ")";
        case MINUTE_OF_HOUR:
            return "EXTRACT(MINUTE FROM " + inputDateExpression + ")";
        case SECOND_OF_MINUTE:
            return "EXTRACT(SECOND FROM " + inputDateExpression + ")";
        case MILLISECOND_OF_SECOND:
            return "EXTRACT(MILLISECOND FROM " + inputDateExpression + ")";            
        case MONTH_OF_YEAR:
            return "EXTRACT(MONTH FROM " + inputDateExpression + ")";
        case WEEK_OF_YEAR:
            return "EXTRACT(ISOWEEK FROM " + inputDateExpression + ")";
        case QUARTER_OF_YEAR:
            return "EXTRACT(QUARTER FROM " + inputDateExpression + ")";
        case YEAR:
            return "EXTRACT(YEAR FROM " + inputDateExpression + ")";
        case DAY_OF_WEEK: // In BQ monday is 2, in Java it's 1
            return "(1 + MOD(EXTRACT(DAYOFWEEK FROM " + inputDateExpression + ") + 5, 7))";
        case SECOND_FROM_EPOCH:
            return "UNIX_SECONDS(CAST(" + inputDateExpression  + " AS TIMESTAMP))";
        case MILLIS_FROM_EPOCH:
            return "UNIX_MILLIS(CAST(" + inputDateExpression  + " AS TIMESTAMP))";
        default:
            throw new NotImplementedException(String.format("Date part '%s' is not supported on BigQuery", part));
        }
    }

    /**
     * Rounds a TIMESTAMP down with TIMESTAMP_TRUNC. It supports DAY, HOUR, WEEK, MONTH, YEAR,
     * QUARTER, MINUTE and SECOND, and throws for any other rounding.
     */
    @Override
    public String dateTrunc(String inputDateExpression, DateRounding dateRounding) {
        switch (dateRounding) {
            case DAY:
                return "TIMESTAMP_TRUNC(" + inputDateExpression + ", DAY)";
            case HOUR:
                return "TIMESTAMP_TRUNC(" + inputDateExpression + ", HOUR)";
            case WEEK: 
                return "TIMESTAMP_TRUNC(" + inputDateExpression + ", ISOWEEK)"; // Week starts on Monday
            case MONTH:
                return "TIMESTAMP_TRUNC(" + inputDateExpression + ", MONTH)";
            case YEAR:
                return "TIMESTAMP_TRUNC(" + inputDateExpression + ", YEAR)";
            case QUARTER:
                return "TIMESTAMP_TRUNC(" + inputDateExpression + ", QUARTER)";
            case MINUTE:
                return "TIMESTAMP_TRUNC(" + inputDateExpression + ", MINUTE)";
            case SECOND:
                return "TIMESTAMP_TRUNC(" + inputDateExpression + ", SECOND)";
            default:
            throw new NotImplementedException("Rounding mode not implemented for BigQuery:" + dateRounding);
        }
    }

    /**
     * DATE values offer only day-level and coarser units, so HOUR, MINUTE and SECOND fall to the
     * default branch and throw.
     */
    @Override
    public String dateonlyTrunc(String inputDateExpression, DateRounding dateRounding) {
        switch (dateRounding) {
            case DAY:
                return "DATE_TRUNC(" + inputDateExpression + ", DAY)";
            case WEEK: 
                return "DATE_TRUNC(" + inputDateExpression + ", ISOWEEK)"; // Week starts on Monday
            case MONTH:
                return "DATE_TRUNC(" + inputDateExpression + ", MONTH)";
            case YEAR:
                return "DATE_TRUNC(" + inputDateExpression + ", YEAR)";
            case QUARTER:
                return "DATE_TRUNC(" + inputDateExpression + ", QUARTER)";
            default:
            throw new NotImplementedException("Rounding mode not implemented for BigQuery:" + dateRounding);
        }
    }    

    /**
     * DATETIME counterpart of dateTrunc, covering the same eight units.
     */
    @Override
    public String datetimenotzTrunc(String inputDateExpression, DateRounding dateRounding) {
        switch (dateRounding) {
            case DAY:
                return "DATETIME_TRUNC(" + inputDateExpression + ", DAY)";
            case HOUR:
                return "DATETIME_TRUNC(" + inputDateExpression + ", HOUR)";
            case WEEK: 
                return "DATETIME_TRUNC(" + inputDateExpression + ", ISOWEEK)"; // Week starts on Monday
            case MONTH:
                return "DATETIME_TRUNC(" + inputDateExpression + ", MONTH)";
            case YEAR:
                return "DATETIME_TRUNC(" + inputDateExpression + ", YEAR)";
            case QUARTER:
                return "DATETIME_TRUNC(" + inputDateExpression + ", QUARTER)";
            case MINUTE:
                return "DATETIME_TRUNC(" + inputDateExpression + ", MINUTE)";
            case SECOND:
                return "DATETIME_TRUNC(" + inputDateExpression + ", SECOND)";
            default:
            throw new NotImplementedException("Rounding mode not implemented for BigQuery:" + dateRounding);
        }
    }

    @Override
    public boolean supportsWindowTimeRangeFrame() {
        return false;
    }

    @Override
    public boolean supportsInDatabaseCharts(){
        return true;
    }

    @Override
    public String getLimitedQuery(String query, long limit) {
        return getLimitedQueryUsingLimit(query, limit);
    }

    /**
     * The offset rides along in the limit string, e.g. limit 10 and offset 20 hand "10 OFFSET 20"
     * to the shared LIMIT helper.
     */
    @Override
    public String getLimitedQuery(String query, long limit, long offset) {
        return getLimitedQueryUsingLimitFromLimitString(query, limit + " OFFSET " + offset);
    }

    /**
     * Checks existence through the REST API instead of SQL. A blank dataset raises the coded
     * missing-schema error and a blank table an IllegalStateException, both before any call is
     * made.
     */
    @Override
    public boolean tableExists(AuthCtx authCtx, SQLConnectionProvider.SQLConnectionData connData, SQLConnectionWrapper conn,
            String catalog, String schema, String table, String projectKey) throws Exception {
        String datasetId = getSafeDatasetId(schema);
        String tableId = getSafeTableId(table);
        return restClient(authCtx, connData).hasTable(new TableRef(catalog, datasetId, tableId));
    }

    /**
     * Deletes through the REST API after the same ID checks as tableExists; the catalog is passed
     * on as it is and may be blank.
     */
    @Override
    public void dropTable(AuthCtx authCtx, SQLConnectionData connData, SQLConnectionWrapper conn, SQLUtils.SQLTable sqlTable) throws Exception {
        String projectId = sqlTable.getCatalog();
        String datasetId = getSafeDatasetId(sqlTable.getSchemaNullIfBlank());
        String tableId = getSafeTableId(sqlTable.getTable());
        restClient(authCtx, connData).deleteTableIfExist(new TableRef(projectId, datasetId, tableId));
    }

    @Override
    protected boolean supportsCreateOrReplace() {
        return true;
    }
    
    /**
     * Builds CREATE OR REPLACE TABLE from the project-resolved dataset config: the column list,
     * then PARTITION BY, CLUSTER BY and OPTIONS, which is the clause order BigQuery DDL requires.
     */
    @Override
    public String getCreateOrReplaceTableStatementSQL(AbstractSQLConnection sqlConn, Dataset dataset) {
        BigQueryDatasetConfig cfg = dataset.getParamsAs(BigQueryDatasetConfig.class);
        cfg = (BigQueryDatasetConfig) cfg.getResolved(dataset.getProjectKey());
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE OR REPLACE TABLE ");
        sb.append(getQuotedTableFullName(cfg.catalog, cfg.schema, cfg.table));
        sb.append(" (\n");
        sb.append(getCreateTableFieldsSQL(sqlConn, dataset));
        sb.append(")");
        addBigQueryPartitioningExpression(sb, dataset);
        addClusteringExpression(sb, cfg);
        addTableOptions(sb, (BigQueryConnection) sqlConn, dataset);
        return sb.toString();
    }

    /**
     * Same assembly as getCreateOrReplaceTableStatementSQL, but starting with CREATE TABLE and
     * optionally IF NOT EXISTS.
     */
    @Override
    public String generateTableStatementSQL(AbstractSQLConnection sqlConn, Dataset dataset, InfoMessages messages, boolean ifNotExist) {
        BigQueryDatasetConfig cfg = dataset.getParamsAs(BigQueryDatasetConfig.class);
        cfg = (BigQueryDatasetConfig) cfg.getResolved(dataset.getProjectKey());

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        if(ifNotExist){
            sb.append("IF NOT EXISTS ");
        }
        sb.append(getQuotedTableFullName(cfg.catalog, cfg.schema, cfg.table));
        sb.append(" (\n");
        sb.append(getCreateTableFieldsSQL(sqlConn, dataset));
        sb.append(")");
        addBigQueryPartitioningExpression(sb, dataset);
        addClusteringExpression(sb, cfg);
        addTableOptions(sb, (BigQueryConnection) sqlConn, dataset);
        return sb.toString();
    }
    
    /**
     * Appends CLUSTER BY with the configured columns quoted in list order, e.g. CLUSTER BY `a`,
     * `b`; a null or empty list adds nothing.
     */
    private void addClusteringExpression(StringBuilder sb, BigQueryDatasetConfig cfg) {

        if (cfg.bigQueryClusteringColumns != null && !cfg.bigQueryClusteringColumns.isEmpty()) {
            String clusterBy = cfg.bigQueryClusteringColumns.stream()
                    .map(e -> quoteIdentifier(e.name)).collect(Collectors.joining(", "));

            sb.append(String.format("\n  CLUSTER BY %s", clusterBy));
        }
    }

    /**
     * Appends PARTITION BY only when BigQuery partitioning is enabled, and rejects an empty
     * partition field first. DATE partitioning is delegated to createDatePartitioningExpression;
     * RANGE partitioning needs an end greater than the start and a positive interval.
     */
    private void addBigQueryPartitioningExpression(StringBuilder sb, Dataset dataset) {
        BigQueryDatasetConfig cfg = dataset.getParamsAs(BigQueryDatasetConfig.class);
        if (!cfg.useBigQueryPartitioning) {
            return;
        }

        if (StringUtils.isEmpty(cfg.bigQueryPartitioningField)) {
            throw new IllegalArgumentException("Cannot create partitioned BigQuery table because the partition column name is empty.");
        }

        final String partitioningExpression;
        switch (cfg.bigQueryPartitioningType) {
            case DATE:
                partitioningExpression = createDatePartitioningExpression(dataset, cfg);
                break;
            case RANGE:
                if (cfg.bigQueryPartitioningRangeEnd <= cfg.bigQueryPartitioningRangeStart) {
                    throw new IllegalArgumentException("Cannot create partitioned BigQuery table because the range end is equal or smaller than the start.");
                }

                if (cfg.bigQueryPartitioningRangeInterval <= 0) {
                    throw new IllegalArgumentException("Cannot create partitioned BigQuery table because the range interval is not a positive integer: " + cfg.bigQueryPartitioningRangeInterval);
                }

                // For example, field n with start 0, end 100 and interval 10 gives
                // RANGE_BUCKET(`n`, GENERATE_ARRAY(0, 100, 10)).
                partitioningExpression = String.format("RANGE_BUCKET(%s, GENERATE_ARRAY(%d, %d, %d))",
                        quoteIdentifier(cfg.bigQueryPartitioningField),
                        cfg.bigQueryPartitioningRangeStart, cfg.bigQueryPartitioningRangeEnd, cfg.bigQueryPartitioningRangeInterval
                );
                break;
            default:
                throw new IllegalStateException("Unhandled partitionType: " + cfg.bigQueryPartitioningType);
        }
        sb.append(String.format("\n  PARTITION BY %s", partitioningExpression));
    }

    /**
     * Chooses the truncation from the BigQuery type the column would be created with. The column
     * must exist in the dataset schema; a null field type becomes the text "null" and lands in the
     * error branch.
     */
    private String createDatePartitioningExpression(Dataset dataset, BigQueryDatasetConfig cfg) {
        SchemaColumn dateCol = dataset.getSchema().getColumn(cfg.bigQueryPartitioningField);
        if(dateCol == null) {
            throw new IllegalStateException("BigQuery dataset is partitioned by " + cfg.bigQueryPartitioningField + " but the column doesn't exist in the schema");
        }

        Field field = BigQuerySchemaHandler.createBigQueryField(dateCol, false, false);

        String type = field.type != null ? field.type.toUpperCase(Locale.ROOT) : "null";
        final String partitioningFieldQuoted = quoteIdentifier(cfg.bigQueryPartitioningField);

        switch (type) {
            case "DATE":
                // On DATE columns, YEAR and MONTH truncate with DATE_TRUNC, e.g. DATE_TRUNC(`d`,
                // MONTH), while DAY partitions on the column itself. HOUR is refused because DATE
                // has no time part.
                switch (cfg.bigQueryPartitioningPeriod) {

                    case YEAR :
                    case MONTH:
                        // TO DATE_TRUNC BQ function
                        return String.format("DATE_TRUNC(%s, %s)", partitioningFieldQuoted, cfg.bigQueryPartitioningPeriod);
                    case DAY:
                        return partitioningFieldQuoted;
                    case HOUR:
                        throw new IllegalStateException("BigQuery dataset is partitioned by HOUR with column " + cfg.bigQueryPartitioningField + " but the type of this column is \"date only\" (which corresponds to the BigQuery type DATE). Either partition this dataset by YEAR, MONTH or DAY or use a partitioning column of type \"datetime with tz\" or \"datetime no tz\"");
                    default:
                        throw new IncompatibleClassChangeError();
                }
            case "DATETIME":
                // DATETIME and TIMESTAMP columns accept every period through their own TRUNC
                // function, with the period's string form inserted as the unit, e.g.
                // TIMESTAMP_TRUNC(`ts`, HOUR).
                return String.format("DATETIME_TRUNC(%s, %s)", partitioningFieldQuoted, cfg.bigQueryPartitioningPeriod);
            case "TIMESTAMP":
                return String.format("TIMESTAMP_TRUNC(%s, %s)", partitioningFieldQuoted, cfg.bigQueryPartitioningPeriod);
            default:
                throw new IllegalStateException("BigQuery dataset is partitioned by " + cfg.bigQueryPartitioningPeriod + " with column " + cfg.bigQueryPartitioningField + " but the type of this column is \"" + dateCol.getType().getName() + "\" (which corresponds to the BigQuery type " + type + ").");
        }
    }

    /**
     * Collects up to three table options (the KMS key, the description and
     * require_partition_filter) and appends OPTIONS(...) only when at least one applies, so an
     * empty OPTIONS() is never written.
     */
    private void addTableOptions(StringBuilder sb, BigQueryConnection conn, Dataset dataset) {
        final AbstractSQLConfig params = (AbstractSQLConfig) dataset.getParams();
        BigQueryDatasetConfig config =  (BigQueryDatasetConfig)params;
        EncryptionConfiguration encryptionConfiguration = conn.getEncryptionConfiguration();
        BigQueryConnection.Params cParams = conn.params;
        boolean wantToAddPartitionsFilter = config.requireBQPartitionFilter(cParams);
        boolean wantToAddTableDescription = (
                params.hasWriteDatasetDescriptionAsSQLCommentEnabled(conn) && dataset.getModel().description != null
        );
        boolean wantToHaveEncryption = encryptionConfiguration != null;
        boolean hasOptions = wantToHaveEncryption || wantToAddTableDescription || wantToAddPartitionsFilter;

        if (hasOptions) {
            sb.append("\n  OPTIONS(");
            StringJoiner joiner = new StringJoiner(", ");
            if(encryptionConfiguration != null) {
                joiner.add(String.format("kms_key_name=%s", quoteString(encryptionConfiguration.kmsKeyName)));
            }
            if(params.hasWriteDatasetDescriptionAsSQLCommentEnabled(conn) && dataset.getModel().description != null) {
                // The dataset description is passed through truncateDescription, with the dataset
                // name and true, before quoteString escapes it for the literal.
                joiner.add(String.format("description=%s", quoteString(truncateDescription(dataset.getModel().description, dataset.getName(), true))));
            }
            if(config.requireBQPartitionFilter(cParams)) {
                joiner.add("require_partition_filter=TRUE");
            }
            sb.append(joiner);
            sb.append(")");
        }
    }
    
    /**
     * Emits one tab-indented line per column: the quoted name, the BigQuery type of the field
     * built for that column, and an optional description option. Every line but the last ends with
     * a comma, so two columns give `a` INT64, followed by `b` STRING.
     */
    @Override
    protected String getCreateTableFieldsSQL(AbstractSQLConnection conn, Dataset dataset) {
        final AbstractSQLConfig params = dataset.getParamsAs(AbstractSQLConfig.class).getResolved(dataset.getProjectKey());

        StringBuilder sb = new StringBuilder();
        int i = 0;

        for (SchemaColumn col : dataset.getSchema().getColumns()) {
            Field field = BigQuerySchemaHandler.createBigQueryField(col, false, false);
            sb.append("\t");
            sb.append(quoteIdentifier(col.getName()));
            sb.append(" ");
            sb.append(field.toSQLTypeString(false));

            // Column descriptions are written only when the resolved config enables them and the
            // field has a non-blank description.
            if (params.hasWriteColumnDescriptionsAsSQLCommentEnabled(conn) && StringUtils.isNotBlank(field.description)) {
                sb.append(String.format(" OPTIONS(description=%s)", quoteString(truncateDescription(field.description, col.getName(), false))));
            }

            if (i < dataset.getSchema().getColumns().size() - 1) {
                sb.append(",");
            }
            sb.append("\n");
            i++;
        }

        return sb.toString();
    }

    /**
     * Counts the rows that match the filter built for this partition and reports true only when
     * the count is positive; a result with no row counts as no rows.
     */
    @Override
    protected boolean reallyNeedsDeleteBeforePartitionedWrite(SQLConnectionWrapper conn, String quotedTableName, Dataset dataset, Partition partition) throws SQLException {
        ExpressionBuilder eb = ExpressionUtils.getPartitionFilterClause(dataset.getPartitioningSchema(), dataset, partition, this);

        String checkSQL = String.format("SELECT count(1) as `cnt` FROM %s WHERE %s", quotedTableName, eb.toSQL(this));

        try(Statement st = conn.createStatement();
            ResultSet rs = st.executeQuery(checkSQL)) {
            if (!rs.next()) {
                return false;
            }
            long center = rs.getLong("cnt");
            return center > 0;
        }
    }

    /**
     * Returns a caster that reconciles inserted expressions with the column types declared in a
     * custom CREATE statement. A missing dataset, a non-BigQuery config, an unmanaged dataset or a
     * non-custom creation mode each lead to a caster that leaves expressions unchanged.
     */
    @Override
    public InsertIntoCaster getInsertIntoCaster(@Nullable Dataset dataset) {

        if(dataset == null) {
            return new InsertIntoCaster() {
                @Override
                public ExpressionBuilder castIfNeeded(ExpressionBuilder builder, SchemaColumn outputCol) {
                    return builder;
                }
            };
        }

        DatasetParams rawParams = dataset.getParams();
        if (!(rawParams instanceof BigQueryDatasetConfig)) {
            return new InsertIntoCaster() {
                @Override
                public ExpressionBuilder castIfNeeded(ExpressionBuilder builder, SchemaColumn outputCol) {
                    return builder;
                }
            };
        }

        final Map<String, String> columnSqlDatatypes;
        if (dataset.isManaged()) {
            BigQueryDatasetConfig config = dataset.getParamsAs(BigQueryDatasetConfig.class);
            if (StringUtils.equals("custom", config.tableCreationMode)) {
                // The custom statement is parsed once, when the caster is built, and the resulting
                // name-to-type map is shared by every castIfNeeded call.
                columnSqlDatatypes = new BigQueryCreateTableParser(config.customCreateStatement).getFieldTypes();
            } else {
                columnSqlDatatypes = new HashMap<>();
            }
        } else {
            columnSqlDatatypes = new HashMap<>();
        }

        return new InsertIntoCaster() {
            @Override
            public ExpressionBuilder castIfNeeded(ExpressionBuilder builder, SchemaColumn outputCol) {
                if (outputCol == null) {
                    return builder;
                }
                // Columns absent from the parsed statement, or declared with an empty type, pass
                // through untouched.
                String sqlDatatype = columnSqlDatatypes.get(outputCol.getName());
                
                if (StringUtils.isEmpty(sqlDatatype)) {
                    return builder;
                }
                
                if ("bool".equalsIgnoreCase(sqlDatatype)) {
                    // Normalize the BOOL alias to BOOLEAN
                    sqlDatatype = "boolean";
                }
                                
                // The declared type is compared with the declaration DSS would generate, so an INT
                // column declared INT64 gets no cast. On a mismatch any parameters are stripped
                // before casting, so NUMERIC(10,2) becomes a cast to NUMERIC.
                DSSTypeSQLMapping typeMapping = getSQLType(outputCol, dataset);
                if (typeMapping.sqlDecl.equalsIgnoreCase(sqlDatatype)) {
                    // Schema has the expected type
                    return builder;
                }
                
                if (sqlDatatype.indexOf('(') > 0) {
                    sqlDatatype = sqlDatatype.substring(0, sqlDatatype.indexOf('('));
                }
                
                // Always cast if there's a type mismatch, we have no way of knowing
                // whether the types are supposed to be compatible
                return builder.cast(null, null, sqlDatatype);
            }
        };
    }
    
    /**
     * Summarises a finished BigQuery query as one comma-separated line covering bytes processed
     * and billed, slot time and partitions. It returns null for other result sets, or when no
     * statistic is known.
     */
    @Override
    public String extractStatistics(ResultSet rs) {
        if (rs instanceof BigQueryResultSet) {
            JobStatistics.QueryStatistics queryStatistics = ((BigQueryResultSet) rs).getExecutionInfo().queryStatistics;
            List<String> descriptions = new ArrayList<>();
            if (queryStatistics != null) {
                if (queryStatistics.getTotalBytesProcessed() != null) {
                    long nbBytesProcessed = queryStatistics.getTotalBytesProcessed();
                    if (queryStatistics.getTotalBytesBilled() != null) {
                        long nbBytesBilled = queryStatistics.getTotalBytesBilled();
                        // Equal processed and billed byte counts merge into one "processed and
                        // billed" entry; otherwise both appear, and the billed entry is left out
                        // when it is unknown.
                        if (nbBytesBilled == nbBytesProcessed) {
                            descriptions.add(DKUNumberUtils.printSmartBytesSize(nbBytesProcessed) + " processed and billed");
                        } else {
                            descriptions.add(DKUNumberUtils.printSmartBytesSize(nbBytesProcessed) + " processed");
                            descriptions.add(DKUNumberUtils.printSmartBytesSize(nbBytesBilled) + " billed");
                        }
                    } else {
                        descriptions.add(DKUNumberUtils.printSmartBytesSize(nbBytesProcessed) + " processed");
                    }
                }
                if (queryStatistics.getTotalSlotMs() != null) {
                    // Slot milliseconds become seconds with up to three decimals, e.g. 1234 gives
                    // 1.234.
                    descriptions.add((new DecimalFormat("#.###")).format(queryStatistics.getTotalSlotMs() / 1000.0) + " sec slot time consumed");
                }
                if (queryStatistics.getTotalPartitionsProcessed() != null) {
                    long p = queryStatistics.getTotalPartitionsProcessed();
                    // Zero partitions add no entry; one gives "1 partition processed", and larger
                    // counts use the plural.
                    if (p > 0) {
                        descriptions.add(p + " partition" + (p == 1? "" : "s") + " processed");
                    }
                }
            }
            return descriptions.isEmpty() ? null : Joiner.on(", ").join(descriptions);
        } else {
            return null;
        }
    }
    
    /**
     * Starts from the inherited abilities and overrides five aggregates. MODE is also flagged as
     * unusable in a window, and LAG_DIFF and LEAD_DIFF get a different flag set from the
     * concatenation aggregates.
     */
    @Override
    public Map<SQLAggregateType, SQLAggregateAbility> getAggregationAbilities() {
        Map<SQLAggregateType, SQLAggregateAbility> result = super.getAggregationAbilities();
        result.put(SQLAggregateType.CONCAT,          new SQLAggregateAbility(true, true, true, true));
        result.put(SQLAggregateType.CONCAT_DISTINCT, new SQLAggregateAbility(true, true, true, true));
        result.put(SQLAggregateType.MODE,            new SQLAggregateAbility(true, true, true, true).canWindow(false));
        result.put(SQLAggregateType.LAG_DIFF,        new SQLAggregateAbility(false, false, true, false));
        result.put(SQLAggregateType.LEAD_DIFF,       new SQLAggregateAbility(false, false, true, false));
        return result;
    }


    /**
     * Registers BigQuery renderings after the generic operator set is built, so these entries come
     * after the generic ones for the same operator types.
     */
    @Override
    protected void initOperators() {
        super.initOperators();
        // NULL takes at most two arguments. None gives plain NULL; a DSS type gives a typed CAST
        // of NULL, with the optional size forwarded, or -1 when it is absent.
        addOperator(new Function(this, OperatorType.NULL, Arity.NARY) {
            @Override
            public boolean checkNumberOfParameters(int nbParams) {
                return nbParams < 3;
            }
            @Override
            public String apply(Expr[] params) {
                validateNumberOfParameters(params);
                if (params.length == 0) {
                    return "NULL";
                }
                Type dssType = getParamAs(params[0], Type.class);
                Integer size = params.length > 1 ? getParamAs(params[1], Integer.class) : Integer.valueOf(-1);
                return cast("NULL", null, dssType, size);
            }
        });
        // The hash functions return hex strings by wrapping BigQuery's byte results in TO_HEX.
        addOperator(new Function(this, OperatorType.SHA256, Arity.UNARY) {
            @Override
            public String apply(Expr[] params) {
                validateNumberOfParameters(params);
                String column = toSQLNoBrackets(params[0]);
                return "TO_HEX(SHA256(" + column + "))";
            }
        });
        addOperator(new Function(this, OperatorType.SHA512, Arity.UNARY) {
            @Override
            public String apply(Expr[] params) {
                validateNumberOfParameters(params);
                String column = toSQLNoBrackets(params[0]);
                return "TO_HEX(SHA512(" + column + "))";
            }
        });
        addOperator(new Function(this, OperatorType.MD5, "MD5", Arity.UNARY) {
            @Override
            public String apply(Expr[] params) {
                validateNumberOfParameters(params);
                return "TO_HEX(MD5(" + toSQLNoBrackets(params[0]) + "))";
            }
        });
        // BigQuery needs an explicit DISTINCT or ALL after UNION, so plain UNION is rendered as
        // UNION DISTINCT.
        addQueryOperator(
                OperatorType.UNION,
                "UNION DISTINCT",
                Arity.NARY,
                SQLPriority.UNION.priority);
        // Renders STRING_AGG over the value cast to STRING, e.g. STRING_AGG(DISTINCT CAST(`c` AS
        // STRING), ', '). The separator and the distinct flag are optional constant arguments, and
        // a null separator is left out.
        addOperator(new Function(this, OperatorType.AGG_CONCAT, "STRING_AGG", Arity.TERNARY) {
            @Override
            public String apply(Expr[] params) {
                validateMinNumberOfParameters(params, 1);
                String column = toSQLNoBrackets(params[0]);
                String separator = null;
                boolean distinct = false;
                if (params.length > 1) {
                    ConstExpr sepParam= (ConstExpr) params[1];
                    separator = (sepParam == null) ? null : toSQLNoBrackets(sepParam);
                }
                if (params.length > 2) {
                    ConstExpr distinctParam= (ConstExpr) params[2];
                    // The distinct flag is read as the constant's Boolean value; a null constant
                    // means no DISTINCT.
                    distinct = (distinctParam != null && (Boolean) distinctParam.value);
                }
                StringBuilder result = new StringBuilder("STRING_AGG(");
                if (distinct) {
                    result.append("DISTINCT ");
                }
                result.append("CAST(").append(column).append(" AS STRING)");
                if (separator != null) {
                    result.append(", ").append(separator);
                }
                result.append(")");
                return result.toString();
            }
        });
        // String-to-temporal conversions are plain CASTs: TIMESTAMPTZ goes to TIMESTAMP, DATE to
        // DATE, and the zoneless TIMESTAMP to DATETIME.
        addOperator(new SimpleUnaryFunction(OperatorType.STRING_TO_TIMESTAMPTZ, "CAST(", " AS TIMESTAMP)"));
        addOperator(new SimpleUnaryFunction(OperatorType.STRING_TO_DATE, "CAST(", " AS DATE)"));
        addOperator(new SimpleUnaryFunction(OperatorType.STRING_TO_TIMESTAMP, "CAST(", " AS DATETIME)"));
        // With three arguments the value is viewed as a DATETIME in the zone given by the second
        // and reinterpreted in the zone given by the third. With two, the value's DATETIME is read
        // in the second argument's zone. With one, the value is returned bracketed as it is.
        addOperator(new Function(this, OperatorType.FROM_TIMEZONE, Arity.BINARY) {
            @Override
            public String apply(Expr[] params) {
                validateMinNumberOfParameters(params, 1);
                if (params.length > 2 && params[2] != null) {
                    return "TIMESTAMP(DATETIME(" + toSQLNoBrackets(params[0]) + ", " + toSQLNoBrackets(params[1]) + "), " + toSQLNoBrackets(params[2]) + ")";
                } else if (params.length > 1 && params[1] != null) {
                    return "TIMESTAMP(DATETIME(" + toSQLNoBrackets(params[0]) + "), " + toSQLNoBrackets(params[1]) + ")";
                } else {
                    return toSQLWithBrackets(params[0]);
                }
            }
        });
        // Adds an integer amount of a unit to a temporal value. The amount is cast to INT64, and
        // the unit must consist of letters or underscores, which keeps anything but a bare keyword
        // out of the INTERVAL clause.
        addOperator(new Function(this, OperatorType.DATE_ADD, Arity.TERNARY) {
            @Override
            public String apply(Expr[] params) {
                validateNumberOfParameters(params);
                String dateColumn = toSQLNoBrackets(params[0]);
                String addIntLong = "CAST((" + toSQLNoBrackets(params[1]) + ") AS INT64)";
                String dateunit = getParamAs(params[2], String.class);
                if (dateunit == null || !dateunit.matches("[A-Za-z_]+")) {
                    throw new SQLGenerationException("Unknown datepart: '" + dateunit + "'");
                }
                
                // TIMESTAMP: UTC, DATETIME: TZ-less
                Type type = params[0].outputType != null ? params[0].outputType.dssType : null;
                // When the first argument has no output type it is treated as DSS DATE, which maps
                // to a BigQuery TIMESTAMP.
                if (type == null) {
                    type = Type.DATE;
                }
                
                // Calendar units on a TIMESTAMP are computed with DATETIME_ADD, which accepts
                // units such as MONTH and YEAR, and the result is converted back to TIMESTAMP.
                // DATE and DATETIME values use their own add functions directly.
                if ("YEAR".equalsIgnoreCase(dateunit) || "MONTH".equalsIgnoreCase(dateunit) || "WEEK".equalsIgnoreCase(dateunit) || "DAY".equalsIgnoreCase(dateunit)) {
                    if (type == Type.DATEONLY) {
                        // DATE_ADD(x, INT64, INTERVAL date_part), returns a DATE
                        return "DATE_ADD(" + dateColumn + ", INTERVAL " + addIntLong + " " + dateunit + ")";
                    } else if (type == Type.DATETIMENOTZ) {
                        // DATETIME_ADD(x, INT64, INTERVAL date_part), returns a DATETIME
                        return "DATETIME_ADD(" + dateColumn + ", INTERVAL " + addIntLong + " " + dateunit + ")";
                    } else {
                        // DATETIME_ADD on the DATETIME value, converted back to a TIMESTAMP
                        return "TIMESTAMP(DATETIME_ADD(DATETIME(" + dateColumn + "), INTERVAL " + addIntLong + " " + dateunit + "))";
                    }
                } else {
                    // Finer units on a DATE turn it into a TIMESTAMP first, so adding 3 HOUR
                    // yields a TIMESTAMP at 03:00 of that day.
                    if (type == Type.DATEONLY) {
                        // TIMESTAMP_ADD(x, INT64, INTERVAL date_part), returns a TIMESTAMP
                        return "TIMESTAMP_ADD(TIMESTAMP(" + dateColumn + "), INTERVAL " + addIntLong + " " + dateunit + ")";
                    } else if (type == Type.DATETIMENOTZ) {
                        // DATETIME_ADD(x, INT64, INTERVAL date_part), returns a DATETIME
                        return "DATETIME_ADD(" + dateColumn + ", INTERVAL " + addIntLong + " " + dateunit + ")";
                    } else {
                        // TIMESTAMP_ADD(x, INT64, INTERVAL date_part), returns a TIMESTAMP
                        return "TIMESTAMP_ADD(" + dateColumn + ", INTERVAL " + addIntLong + " " + dateunit + ")";
                    }
                }
            }
        });
        // Computes the first value minus the second in the unit given by the third argument. YEAR,
        // MONTH and WEEK use DATETIME_DIFF on DATETIME views of both values. DAY on a DATETIMENOTZ
        // value reads both as UTC timestamps. HOUR, MINUTE and SECOND diff the values directly,
        // and unknown units throw IllegalArgumentException.
        addOperator(new Operator(this, OperatorType.DATEDIFF, null, Arity.NARY, SQLPriority.PLUS.priority) {
            @Override
            public String apply(Expr[] params) {
                validateMinNumberOfParameters(params, 3);
                String d1Col = toSQLNoBrackets(params[0]);
                String d0Col = toSQLNoBrackets(params[1]);
                String datepartQuoted = getParamAs(params[2], String.class);
                Type type = Type.DATE;
                // The output type of the first argument alone picks the DAY variant; when it is
                // unknown, the value is treated as DSS DATE.
                if (params[0].outputType != null && params[0].outputType.dssType != null) {
                    type = params[0].outputType.dssType;
                }
                switch (datepartQuoted) {
                    case "YEAR":
                    case "MONTH":
                    case "WEEK":
                        return "DATETIME_DIFF(DATETIME(" + d1Col + "), DATETIME(" + d0Col + ")," + datepartQuoted + ")";
                    case "DAY":
                        if (type == Type.DATETIMENOTZ) {
                            return "TIMESTAMP_DIFF(TIMESTAMP(" + d1Col + ", 'UTC'), TIMESTAMP(" + d0Col + ", 'UTC'),DAY)";
                        } else  {
                            return "TIMESTAMP_DIFF(" + d1Col + ", " + d0Col + ",DAY)";
                        }

                    case "HOUR":
                    case "MINUTE":
                    case "SECOND":
                        return "TIMESTAMP_DIFF(" + d1Col + ", " + d0Col + "," + datepartQuoted + ")";
                    default:
                        throw new IllegalArgumentException("Unknown datepart: '" + datepartQuoted + "'");
                }
            }
        });
        addGenericFunction(OperatorType.NOW, "CURRENT_TIMESTAMP", Arity.NO_ARG);
        addOperator(new Function(this, OperatorType.PERCENTILE_APPROX_AGG, Arity.BINARY) {
            @Override
            public String apply(Expr[] params) {
                validateNumberOfParameters(params);
                String column = toSQLNoBrackets(params[0]);
                double p = getParamAs(params[1], Double.class);
                // APPROX_QUANTILES(x, 100) returns 101 boundaries, so the fraction selects index
                // floor(p*100). p = 0.95 reads OFFSET(95), and p = 1.0 reads the maximum at
                // OFFSET(100).
                return "APPROX_QUANTILES(" + column + ", 100)[OFFSET(" + (int) Math.floor(p*100.0) + ")]";
            }
        });
        addOperator(new Function(this, OperatorType.REGEX_LIKE, Arity.BINARY) {
            @Override
            public String apply(Expr[] params) {
                validateNumberOfParameters(params);
                String string = toSQLNoBrackets(params[0]);
                String regex = toSQLNoBrackets(params[1]);
                // REGEXP_CONTAINS tests for a match anywhere in the string, so the pattern must
                // carry its own anchors to match a whole value.
                return "REGEXP_CONTAINS(" + string + ", " + regex + ")";
            }
        });

        // PARSE turns text into a temporal value, using a Joda pattern translated by toDateFormat
        // with parsing on. Non-string inputs are cast to STRING first. The zone comes from the
        // fifth argument and defaults to UTC; the fourth argument is not read. Non-temporal
        // targets throw NotImplementedException.
        addOperator(new Function(this, OperatorType.PARSE, Arity.NARY) {
            @Override
            public String apply(Expr[] params) {
                validateMinNumberOfParameters(params, 2);
                String column = toSQLNoBrackets(params[0]);
                if (params[0].outputType != null && params[0].outputType.dssType != Type.STRING) {
                    // FIXME: We should really cast as the exact equivalent
                    column = "CAST(" + column + " AS STRING)";
                }
                Type type = getParamAs(params[1], Type.class);

                if( type.isTemporal()) {
                    validateMinNumberOfParameters(params, 3);
                    String jodaPattern = getParamAs(params[2], String.class);
                    String timezone = params.length > 4 ? getParamAs(params[4], String.class) : "UTC";
                    String dateFormat = toDateFormat(jodaPattern, true);
                    if (type == Type.DATEONLY) {
                        return "PARSE_DATE(" + quoteString(dateFormat) + ", " +  column + ")";
                    } else if (type == Type.DATETIMENOTZ) {
                        return "PARSE_DATETIME(" + quoteString(dateFormat) + ", " +  column + ")";
                    } else { // TIMESTAMP or DATE
                        // DSS DATE, and any temporal type other than DATEONLY and DATETIMENOTZ,
                        // parses to a TIMESTAMP, e.g. PARSE_TIMESTAMP('%Y-%m-%d', `c`, 'UTC').
                        return "PARSE_TIMESTAMP(" + quoteString(dateFormat) + ", " +  column + ", " + quoteString(timezone) + ")";
                    }
                } else {
                    throw new NotImplementedException("parse as not date");
                }
            }
        });

        // FORMAT mirrors PARSE with parsing off, picking the DATE, DATETIME or TIMESTAMP formatter
        // from the DSS type; for timestamps, a blank zone argument also falls back to UTC.
        addOperator(new Function(this, OperatorType.FORMAT, Arity.NARY) {
            @Override
            public String apply(Expr[] params) {
                validateMinNumberOfParameters(params, 2);
                String column = toSQLNoBrackets(params[0]);
                Type type = getParamAs(params[1], Type.class);

                if (type.isTemporal()) {
                    validateMinNumberOfParameters(params, 3);
                    String jodaPattern = getParamAs(params[2], String.class);
                    String timezone = params.length > 4 ? getParamAs(params[4], String.class) : "UTC";
                    String dateFormat = toDateFormat(jodaPattern, false);
                    if (type == Type.DATEONLY) {
                        return "FORMAT_DATE(" + quoteString(dateFormat) + ", " +  column + ")";
                    } else if (type == Type.DATETIMENOTZ) {
                        return "FORMAT_DATETIME(" + quoteString(dateFormat) + ", " +  column + ")";
                    } else { // TIMESTAMP or DATE
                        return "FORMAT_TIMESTAMP(" + quoteString(dateFormat) + ", " +  column + ", " +  quoteString(StringUtils.defaultIfBlank(timezone, "UTC"))  + ")";
                    }
                } else {
                    throw new NotImplementedException("parse as not date");
                }
            }
        });

        // Modulo is written as MOD(a,b), not with the % operator.
        addOperator(new Operator(this, OperatorType.MOD, "%", Arity.BINARY, 2) {
            @Override
            public String apply(Expr[] params) {
                validateNumberOfParameters(params);
                String op1Expr = toSQLNoBrackets(params[0]);
                String op2Expr = toSQLNoBrackets(params[1]);

                return "MOD(" + op1Expr + "," + op2Expr + ")";
            }
        });

        // RAND accepts zero or two arguments. With bounds a and b it yields an integer from a up
        // to b - 1, e.g. a = 1 and b = 7 give 1 to 6; the scaled product is computed in BIGNUMERIC
        // before flooring.
        addOperator(new Function(this, OperatorType.RAND,Arity.ANY) {
            @Override
            public boolean checkNumberOfParameters(int nParams) {
                return (nParams==0 || nParams==2);
            }

            @Override
            public String apply(Expr[] params) throws SQLGenerationException {
                validateNumberOfParameters(params);
                if (params == null || params.length ==0) {
                    return "RAND()";
                } else if (params.length == 2) {
                    String op1Expr = "CAST(" + toSQLNoBrackets(params[0]) + " AS INT64)";
                    String op2Expr = "CAST(" + toSQLNoBrackets(params[1]) + " AS INT64)";
                    return String.format("%1$s + CAST(FLOOR(CAST(RAND() AS BIGNUMERIC) * CAST(%2$s - %1$s AS BIGNUMERIC)) AS INT64)", op1Expr, op2Expr);
                }

                return super.apply(params);
            }
        });

        // A value that looks like a JSON array, starting with [ and ending with ], has its
        // elements stripped of double quotes and summed as FLOAT64, with unparseable elements
        // counting as 0, so '[1,"2","a"]' sums to 3. Any other value is its own FLOAT64, or 0.
        // When hasMultipleArgument is true, only that scalar form is produced.
        addOperator(new Function(this, OperatorType.JSON_ARRAY_SUM, Arity.BINARY) {
            @Override
            public String apply(Expr[] params) {
                validateNumberOfParameters(params);
                String json_column = toSQLNoBrackets(params[0]);
                String sql = "";
                if(!hasMultipleArgument(params)){
                    sql = sql +"CASE\n" +
                    "    WHEN SAFE_CAST({0} AS STRING) LIKE ''[%]'' THEN (\n" +
                    "      SELECT COALESCE(SUM(COALESCE(SAFE_CAST(TRIM(x,''\"'') AS FLOAT64),0)),0)\n" +
                    "      FROM UNNEST(\n" +
                    "        JSON_EXTRACT_ARRAY(SAFE_CAST({0} AS STRING))\n" +
                    "      ) AS x\n" +
                    "    )\n" +
                    "    ELSE\n";
                }
                
                sql = sql+ // When not string array
                "    COALESCE(SAFE_CAST({0} AS FLOAT64),0)\n";
                if(!hasMultipleArgument(params)){
                    sql+="  END";
                }
                
                // MessageFormat turns each doubled '' into a single quote and substitutes the
                // column SQL for every {0}.
                return MessageFormat.format(sql, json_column);
            }
        });

        // Same structure as JSON_ARRAY_SUM, but counts the numeric elements: '[1,"a",3]' gives 2,
        // a numeric scalar gives 1, and anything else gives 0.
        addOperator(new Function(this, OperatorType.JSON_ARRAY_COUNT, "COUNT",Arity.BINARY) {
            @Override
            public String apply(Expr[] params) {
                validateNumberOfParameters(params);
                String json_column = toSQLNoBrackets(params[0]);

                String sql = "";
                if(!hasMultipleArgument(params)){
                     sql = sql +
                    "CASE\n" +
                    "    WHEN SAFE_CAST({0} AS STRING) LIKE ''[%]'' THEN (\n" +
                    "      SELECT COALESCE(SUM(IF(SAFE_CAST(TRIM(x,''\"'') AS FLOAT64) IS NULL,0, 1)),0)\n" +
                    "      FROM UNNEST(\n" +
                    "        JSON_EXTRACT_ARRAY(SAFE_CAST({0} AS STRING))\n" +
                    "      ) AS x\n" +
                    "    )\n" +
                    "    ELSE\n";
                }
                sql = sql+
                    "    IF(SAFE_CAST({0} AS FLOAT64) IS NULL,0, 1)\n";
                
                if(!hasMultipleArgument(params)){
                    sql+="  END";
                }
                return MessageFormat.format(sql, json_column);
            }
        });

        addGenericFunction(OperatorType.ATAN2, "ATAN2" ,Arity.BINARY);
        addGenericFunction(OperatorType.COSH, "COSH" ,Arity.UNARY);
        addGenericFunction(OperatorType.SINH, "SINH" ,Arity.UNARY);
        addGenericFunction(OperatorType.TANH, "TANH" ,Arity.UNARY);
        // DEC2HEX formats the integer in lowercase hexadecimal with FORMAT('%x', n), so 255 gives
        // ff.
        addOperator(new SimpleUnaryFunction(OperatorType.DEC2HEX, "FORMAT('%x', ", ")"));
        addOperator(new SimpleBinaryFunction(OperatorType.STARTS_WITH, "STARTS_WITH", false));
        addOperator(new SimpleBinaryFunction(OperatorType.ENDS_WITH, "ENDS_WITH", false));
        // STRPOS is 1-based and returns 0 when the needle is absent, so subtracting 1 gives a
        // 0-based index or -1; a NULL needle is replaced by an empty string.
        addOperator(new SimpleBinaryFunction(OperatorType.INDEX_OF, "(STRPOS(", ", COALESCE(", ", '')) - 1)", false));
        addGenericFunction(OperatorType.REVERSE_STR, "REVERSE" ,Arity.UNARY);
        addGenericFunction(OperatorType.ST_ASTEXT, "ST_ASTEXT" ,Arity.UNARY);
        addGenericFunction(OperatorType.TO_BASE64, "TO_BASE64" ,Arity.UNARY);
        addOperator(new Function(this, OperatorType.TO_JSON_STRING, Arity.UNARY) {
            @Override
            public String apply(Expr[] params) {
                validateNumberOfParameters(params);
                String json_column = toSQLNoBrackets(params[0]);
                return "(IF(" + json_column + " IS NULL, \"\", TO_JSON_STRING(" + json_column + ")))"; // Avoid json map to be null
            }
        });
        // CHAR maps to CHR, which turns a code point into a one-character string.
        addGenericFunction(OperatorType.CHAR, "CHR" ,Arity.UNARY);

    }


    /**
     * Temporary tables are ordinary tables that carry the expiration timestamp and description
     * produced by temporaryTableOptions.
     */
    @Override
    public String createTemporaryTable(SQLTable toCreate, String columnsListTypesNullable) {
        return "CREATE TABLE " + getQuotedTableFullName(toCreate) + " (" + columnsListTypesNullable +  ") OPTIONS(" + temporaryTableOptions() + ")";
    }

    /**
     * Emits CREATE TABLE ... AS as one statement returned in a single-element array; a blank table
     * name is rejected first.
     */
    @Override
    public String[] createTemporaryTableAs(SQLTable toCreate, String selectSQL) {
        Preconditions.checkArgument(StringUtils.isNotBlank(toCreate.getTable()), "tableName cannot be null or empty.");
        return new String[] {"CREATE TABLE " + getQuotedTableFullName(toCreate) + " OPTIONS(" + temporaryTableOptions() + ") AS " + selectSQL};
    }
    
    @Override
    public String getId() {
        return "BigQuery";
    }

    /**
     * The connection data must be the BigQuery variant; it supplies the REST client for the
     * caller's auth context.
     */
    private BigQueryClient restClient(AuthCtx authCtx, SQLConnectionData connData) throws DKUSecurityException, IOException, SQLException {
        return ((BigQuerySQLConnectionData) connData).getRestClient(authCtx);
    }

    private String getSafeTableId(String tableId) {
        if(StringUtils.isBlank(tableId)) {
            throw new IllegalStateException("No table name has been specified in the dataset settings.");
        }
        return tableId;
    }
    
    private String getSafeDatasetId(String datasetId) {
        if(StringUtils.isBlank(datasetId)) {
            throw new CodedRuntimeException(DatasetCodes.ERR_MISSING_SCHEMA, "No Schema has been specified in the dataset settings. " + MISSING_SCHEMA_ERROR);
        }
        return datasetId;
    }
    
    /**
     * Translates one Joda pattern part into a BigQuery format element: two-letter years give %y,
     * one-letter days %e, one-letter hours %k, numeric months %m and short month names %b. Literal
     * text doubles every % so it is not read as an element, and a lone millisecond part is refused
     * because only ss.SSS can be translated.
     */
    @Override
    public String toDateFormatPart(FormatPatternPart part, boolean parsing, boolean hasWeekNumber) {
        switch (part.type) {
           case CENTURY:   return "%C";
           case YEAR: case YEAROFERA:
               if (part.text.length() == 2) {
                   return "%y";
               } else {
                   return "%Y";
               }
           case WEEKYEAR:
               if (part.text.length() == 2) {
                   return "%g";
               } else {
                   return "%G";
               }
           case MONTH:
               if (part.numeric) {
                   return "%m";
               } else if (part.shortened) {
                   return "%b";
               } else {
                   return "%B";
               }
           case DAY:
               if (part.text.length() == 1) {
                   return "%e";
               } else {
                   return "%d";
               }
           case DAYOFYEAR:
               return "%j";
           case DAYOFWEEK:
               if (part.numeric) {
                   return "%u";
               } else if (part.shortened) {
                   return "%a";
               } else {
                   return "%A";
               }
           case WEEK: return "%V";
           case HOUR:
               if (part.text.length() == 1) {
                   return "%k";
               } else {
                   return "%H";
               }
           case HALFDAY:
               return "%p";
           case HOUROFHALFDAY:
               return "%l";
           case MINUTE:
               return "%M";
           case SECOND:
               return "%S";
           case MILLISECOND:
               throw new IllegalArgumentException("Cannot translate fractional seconds not in ss.SSS format");
           case TIMEZONE:
               if (part.numeric) {
                   return "%Ez"; // TZ offset
               } else {
                   return "%Z";
               }
           case TEXT: return part.text.replace("%", "%%");
           default: return part.text;
       }
    }

    /**
     * Refuses a lone millisecond part, matching the exception toDateFormatPart throws for it.
     */
    @Override
    public SQLCapability canFormatDatePart(FormatPatternPart part, boolean parsing) {
        if (part.type == DKUDateUtils.FormatPatternPartType.MILLISECOND) {
            return SQLCapability.nok("Cannot handle fractional seconds");
        }
        return SQLCapability.ok();
    }

    /**
     * Translates a whole Joda pattern. A seconds part followed directly by "." and a millisecond
     * run becomes one %E<n>S element, so yyyy-MM-dd HH:mm:ss.SSS gives %Y-%m-%d %H:%M:%E3S.
     */
    @Override
    public String toDateFormat(String jodaDatePattern, boolean parsing) {
        FormatPattern jodaPattern = DKUDateUtils.parsePattern(jodaDatePattern, parsing);
        StringBuilder sb = new StringBuilder();
        boolean hasWeekNumber = false;
        for(FormatPatternPart part : jodaPattern) {
            hasWeekNumber |= part.type == FormatPatternPartType.WEEK;
            hasWeekNumber |= part.type == FormatPatternPartType.WEEKYEAR;
        }
        for (int i = 0; i < jodaPattern.size(); i++) {
            FormatPatternPart part = jodaPattern.get(i);
            // Seconds followed by ".SSS" are translated to the fractional seconds pattern %E<n>S
            if(part.type == FormatPatternPartType.SECOND && i + 2 < jodaPattern.size()
                    && jodaPattern.get(i+1).text.equals(".")
                    && jodaPattern.get(i+2).type == FormatPatternPartType.MILLISECOND) {
                sb.append("%E").append(jodaPattern.get(i+2).text.length()).append("S");
                i += 2;
            } else {
                sb.append(toDateFormatPart(part, parsing, hasWeekNumber));
            }
        }
        return sb.toString();
    }

    /**
     * Walks the pattern with the same seconds-dot-milliseconds grouping as toDateFormat, so ss.SSS
     * is accepted, while any other millisecond use returns the first failing capability.
     */
    @Override
    public SQLCapability canFormatDate(String jodaDatePattern, boolean parsing) {
        FormatPattern jodaPattern = DKUDateUtils.parsePattern(jodaDatePattern, parsing);

        for (int i = 0; i < jodaPattern.size(); i++) {
            FormatPatternPart part = jodaPattern.get(i);
            // Seconds followed by ".SSS" can be handled together
            if(part.type == FormatPatternPartType.SECOND && i + 2 < jodaPattern.size()
                    && jodaPattern.get(i+1).text.equals(".")
                    && jodaPattern.get(i+2).type == FormatPatternPartType.MILLISECOND) {
                i += 2;
            } else {
                SQLCapability partCapability = canFormatDatePart(part, parsing);
                if(!partCapability.capable) {
                    return partCapability;
                }
            }
        }

        return SQLCapability.ok();
    }
    
    /**
     * Lists the views in the dataset whose names start with DSSVIEW_. The Java literal yields
     * DSSVIEW\\_% in SQL, which the BigQuery string reads as DSSVIEW\_%, escaping the underscore
     * so it matches only itself and not any character.
     */
    @Override
    public String getLeftoverPipelineViewsQuery(String schema) {
        if (StringUtils.isBlank(schema)) {
            throw new IllegalArgumentException("The schema must not be blank for BigQuery");
        }
        return "SELECT table_schema, table_name, table_catalog FROM " + quoteIdentifier(schema) + ".INFORMATION_SCHEMA.VIEWS " + 
                "WHERE table_name LIKE 'DSSVIEW\\\\_%'";
    }

    @Override
    public String getLogClause(double base, String logInputClause) {
        // For example, base 2.0 gives LOG(x, 2.0).
        return "LOG(" + logInputClause + ", " + base + ")"; // Base is second parameter in BQ
    }

    @Override
    public boolean supportRetrieveTableRowCount() {
        return true;
    }

    /**
     * Reads the count from the dataset's __TABLES__ metadata instead of counting rows. A blank
     * project falls back to the connection's project, and a blank dataset or no matching row
     * returns null. Project and dataset are spliced into the query text, so backticks in them are
     * refused, while the table name is bound as a parameter.
     */
    @Override
    public DatasetRecordCount retrieveTableRowCount(SQLConnectionData connectionData, SQLConnectionWrapper conn, SQLTable sqlTable) throws SQLException {
        String projectId = sqlTable.getCatalog();
        if (StringUtils.isBlank(projectId)) {
            projectId = ((BigQueryConnection) connectionData.getConnection()).params.projectId;
        }
        String dataSetId = sqlTable.getSchemaNullIfBlank();
        if(StringUtils.isBlank(dataSetId)) {
            return null;
        }
        if(projectId.contains("`") || dataSetId.contains("`")) {
            throw new IllegalArgumentException("Invalid SQLTable name");
        }
        final String query = String.format("SELECT row_count FROM `%s`.`%s`.__TABLES__ WHERE table_id=?", projectId, dataSetId);
        try (PreparedStatement statement = conn.prepareStatement(query)) {
            statement.setString(1, sqlTable.getTable());
            if (statement.execute()) {
                try (ResultSet rs = statement.getResultSet()) {
                    if (rs.next()) {
                        return DatasetRecordCount.exact(rs.getLong(1));
                    }
                }
            }
            return null;
        }
    }

    /**
     * The lifetime defaults to 1440 minutes (24 * 60) unless the
     * dku.sql.bigquery.temporaryTable.minutesToLive parameter sets another value. Minutes times
     * 60000 gives milliseconds, so 1440 adds 86400000 to the current time, and the sum is
     * formatted as a UTC ISO timestamp.
     */
    private static String temporaryTableOptions() {
        long tableExpirationInMinutes = DKUApp.getParams().getIntParamOrElse("dku.sql.bigquery.temporaryTable.minutesToLive", 24 * 60);
        String expirationTs = DKUDateUtils.isoFormatUTC(System.currentTimeMillis() + tableExpirationInMinutes * 60 * 1000);
        return "expiration_timestamp=TIMESTAMP \"" + expirationTs + "\"" +
                ",description=\"Temporary table created by DSS. Can be safely deleted after one day.\"";

    }
    
    @Override
    public boolean canCastDSSFormatToTemporal() {
        return true;
    }
    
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
    

    /**
     * Ratio sampling filters in WHERE, and fixed-count sampling orders randomly then limits. Any
     * seed, and any other method, is reported as not supported.
     */
    @Override
    public RandomSampleClauseLocation getRandomSampleClauseLocation(SamplingMethod samplingMethod, Long seed) {
        if (seed != null) {
            return RandomSampleClauseLocation.NOT_SUPPORTED; // Cannot enforce seed
        }
        if (samplingMethod == SamplingMethod.RANDOM_FIXED_RATIO) {
            return RandomSampleClauseLocation.WHERE;
        }
        if (samplingMethod == SamplingMethod.RANDOM_FIXED_NB_EXACT || samplingMethod == SamplingMethod.RANDOM_FIXED_NB) {
            return RandomSampleClauseLocation.ORDER_BY_AND_LIMIT;
        }
        return RandomSampleClauseLocation.NOT_SUPPORTED;
    }

    /**
     * Produces the fragment for the chosen location. A ratio of 0.1 gives rand() < 0.1, keeping
     * about one row in ten; fixed counts give rand() for the ORDER BY. Other methods throw.
     */
    @Override
    public String getRandomSampleClause(SampleClause sample) {
        StringBuilder sb = new StringBuilder();
        if (sample.samplingMethod == SamplingMethod.RANDOM_FIXED_RATIO) {
            sb.append("rand() < ").append(sample.ratio);
        } else if (sample.samplingMethod == SamplingMethod.RANDOM_FIXED_NB_EXACT || sample.samplingMethod == SamplingMethod.RANDOM_FIXED_NB) {
            sb.append("rand()");
        } else {
            throw new UnsupportedOperationException(sample.samplingMethod + " sampling is not available for BigQuery");
        }
        return sb.toString();
    }


    @Override
    public SQLTable getSafeRandomTemporaryTableName(InputTable inputTable, String catalog, String schema, String tableSuffixPrefix, String explicitlyFinalSuffix) {
        // Appends explicitlyFinalSuffix to the random name built from tableSuffixPrefix, and keeps
        // the given catalog and schema.
        return new SQLTable(catalog, schema, getSafeRandomTemporaryTableName(tableSuffixPrefix) + explicitlyFinalSuffix);
    }

    /**
     * Sets the description with ALTER TABLE IF EXISTS ... SET OPTIONS, after truncating it with
     * the table name and passing it through quoteDescriptionOrEmpty.
     */
    @Override
    public String generateTableCommentStatementQuery(DatabaseObjectKey tableKey, String description) {
        SQLTable sqlTable = new SQLTable(tableKey.catalog, tableKey.schema, tableKey.name);
        return "ALTER TABLE IF EXISTS " + getQuotedTableFullName(sqlTable) + " SET OPTIONS (description = " + quoteDescriptionOrEmpty(truncateDescription(description, tableKey.name, true)) + ")";
    }

    /**
     * Writes column descriptions through the native client. Blank comments may be dropped first.
     * With more than two columns, the current schema is read so that only edited columns are sent;
     * if that read fails, the full list is kept. Nothing is sent for an empty list, and write
     * failures become warning messages instead of exceptions.
     */
    @Override
    public void tryWriteColumnComments(AuthCtx authCtx, SQLConnectionWrapper conn, DatabaseObjectKey tableKey, List<SchemaColumn> columns, String projectKey, boolean discardEmptyComments, final InfoMessages messages) {
        if(discardEmptyComments){
            columns = removeColumnsWithBlankComments(columns);
        }
        if(columns.size() > 2) {
            try {
                SchemaWithInfo schemaWithInfo = SchemaReader.getTableSchemaWithInfoAndComments(
                    authCtx,
                    conn,
                    conn.getMetaData(),
                    tableKey.getCatalog(),
                    tableKey.getSchema(),
                    tableKey.getName(),
                    ReadTemporalMode.AS_IS,
                    ReadTemporalMode.AS_IS,
                    null);
                List<SchemaColumn> oldColumns = schemaWithInfo.schema.getColumns();
                columns = SQLCommentService.getColumnsWithEditedComments(oldColumns, columns);
                logger.infoV("tryWriteColumnComments: Optimizing query by only updating %d edited columns", columns.size());
            } catch (Exception e) {
                logger.warnV(e,"tryWriteColumnComments: Error while retrieving schema");
            }
        }
        if(columns.isEmpty()) {
            return;
        }
        // Try-with-resources closes the native client once the descriptions are written, whether
        // or not the write fails.
        try (BigQueryNativeClient cli = ((BigQueryConnection) conn.getConnectionData().getConnection()).getClient(authCtx, projectKey)) {
            cli.addDescriptionsToColumns(this, TableId.of(tableKey.catalog, tableKey.schema, tableKey.name), columns);
            logger.infoV("tryWriteColumnComments: Updated %d columns", columns.size());
        } catch (Exception e) {
            logger.warn("Failed to update columns comments", e);
            messages.addMessage(InfoMessage.warning(SQLCodes.ERR_SQL_CANNOT_SYNC_COLUMN_DESC, ExceptionUtils.getMessageWithCauses(e)));
        }
    }

    @Override
    public boolean supportsWriteSQLComment() {
        return true;
    }

    @Override
    public boolean supportsCommentsInCreateTableStatement() {
        return true;
    }

    @Override
    public boolean hasAccessToAliasInOrderByCaseStatement() {return true;}

    @Override
    public int getMaxTableCommentLengthInChars() {
        // Table descriptions may hold up to 16384 characters; the column limit below is 1024.
        return 16384;
    }
    
    @Override
    public int getMaxColumnCommentLengthInChars() {
        return 1024;
    }

    /**
     * The logger is static, so it is initialised with the class and is ready before any instance
     * method logs, even though it is declared last.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.sql.bigquery");

}
