/*
 * Builds ExpressionBuilder trees for SQL generation: typed comparisons against string values,
 * casts of columns to numeric, floating or string types, timezone and type adjustment of columns
 * read from SQL or Hive datasets, partition filters, and aggregates that accept booleans. The
 * partition filter entry points take a Dataset, resolve its schema, its timezone config through
 * getTimezoneConfig and its managed flag, then build one condition per partition and combine them
 * with OR. Within a partition each dimension becomes either a half-open range through
 * makeOneDateCondition or an equality through makeOneTypedCondition, on a column shaped by
 * getPartitionColumnExpression and getAdjustedColumn. Every expression starts from the shared
 * static factory ef, and boolean strings go through the shared booleanMeaning parser.
 */
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.datasets.DatasetHandler.DatasetParams;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.partitioning.TimeDimensionValue;
import com.daltetra.dip.sql.DateRounding;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder.ExpressionBuilderFactory;
import com.daltetra.dip.sql.queries.QueryAst.Column;
import com.daltetra.dip.sql.queries.QueryAst.Node;
import com.daltetra.dip.sql.queries.QueryAst.NodeVisitor;
import com.daltetra.dip.sql.queries.QueryAst.Table;
import com.daltetra.dip.sql.queries.QueryAst.Window;
import com.daltetra.dip.sql.queries.QueryUtils.SQLGenerationException;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Only static members; the class keeps no per-instance state, so every method can be called
 * without setup.
 */
public class ExpressionUtils {

    /**
     * Written to only by getFSLikePartitionFilterClause, to trace how each time period is mapped
     * to a column and why some periods are dropped.
     */
    private static final Logger logger = Logger.getLogger("dip.sql.expression.utils");

    /**
     * Shared ExpressionBuilderFactory from which every column reference, constant and AND/OR
     * combination in this class is built.
     */
    public static final ExpressionBuilderFactory ef = new ExpressionBuilderFactory();
    /**
     * Boolean parser shared by getTypedObjectForComparison, getEqualityTest and
     * makeOneTypedCondition to turn value strings into true or false.
     */
    public static final com.daltetra.dip.shaker.types.Boolean booleanMeaning = new com.daltetra.dip.shaker.types.Boolean();


    /**
     * Picks a Java object whose type matches the column so the comparison constant is typed:
     * floating point gives Double, other numeric types give Long, BOOLEAN goes through
     * booleanMeaning, anything else stays a String. A value such as "3.5" on an integer column
     * makes Long.parseLong throw NumberFormatException, and a null value on a numeric column
     * throws as well.
     */
    public static Object getTypedObjectForComparison(String valueString, Type valueType) {

        if(valueType.isNumeric()) {
            if(valueType.isFloatingPoint()) {
                return Double.parseDouble(valueString);
            } else {
                return Long.parseLong(valueString);
            }
        } else if(valueType == Type.BOOLEAN) {
            return booleanMeaning.parse(valueString);
        } else { // Probably string or unsure, just do string comparison
            return valueString;
        }
    }

    /**
     * Branch order matters: a null value always gives IS NULL, and a blank value gives IS NULL on
     * every type except STRING. So "" on an INTEGER column matches null cells, while on a STRING
     * column it is compared with the empty string. Booleans use isTrue or its negation instead of
     * eq; for example "false" on a BOOLEAN column gives NOT (col is true).
     */
    public static ExpressionBuilder getEqualityTest(ExpressionBuilder col, String valueString, Type valueType) {
        if(valueString == null) {
            return col.isnull();
        } else if(StringUtils.isBlank(valueString) && valueType != Type.STRING) {
            return col.isnull();
        } else if(valueType == Type.BOOLEAN) {
            if(booleanMeaning.parse(valueString)) {
                return col.isTrue();
            } else {
                return col.isTrue().not();
            }
        } else {
            return col.eq(getTypedObjectForComparison(valueString, valueType));
        }
    }


    /**
     * The explicit map is checked with containsKey, so a name mapped to null returns null and does
     * not fall back to the schema.
     */
    public static SchemaColumn getSchemaColumn(String columnName, Schema schema, List<ComputedColumn> computedColumns, Map<String, SchemaColumn> explicitColumns) {
        if(explicitColumns.containsKey(columnName)) {
            return explicitColumns.get(columnName);
        } else {
            return getSchemaColumn(columnName, schema, computedColumns);
        }
    }

    /**
     * Looks in the schema first, then in the computed columns by exact, case-sensitive name,
     * taking the first match and converting its type name with Type.forName. If neither source
     * knows the column it throws. The asserts only run when the JVM has assertions enabled.
     */
    public static SchemaColumn getSchemaColumn(String columnName, Schema schema, List<ComputedColumn> computedColumns) {
        assert(columnName != null);
        assert(columnName.length() > 0);
        assert(schema != null);

        SchemaColumn ret = null;

        ret = schema.getColumn(columnName);
        if(ret == null) {
            if(computedColumns != null && !computedColumns.isEmpty()) {
                // The labelled do/while(false) runs its body once and only gives break a target,
                // so the scan stops at the first matching computed column.
                found:
                do {
                    for(ComputedColumn cc : computedColumns) {
                        if(columnName.equals(cc.name)) {
                            ret = new SchemaColumn(cc.name, Type.forName(cc.type));
                            break found;
                        }
                    }
                } while(false); // break
            }
        }

        if(ret == null) {
            throw ErrorContext.iaef("Column does not exist in input schema or in computed columns: %s", columnName);
        }

        return ret;
    }


    public static ExpressionBuilder getColAsNumeric(String colName, Dataset source) {
        return getColAsNumeric(colName, source.getSchema());
    }

    public static ExpressionBuilder getColAsNumeric(String colName, Schema sourceSchema) {
        // getColumn may give null for an unknown name, and the SchemaColumn overload then throws
        // NullPointerException on sc.getType().
        SchemaColumn sc = sourceSchema.getColumn(colName);

        return getColAsNumeric(colName, sc);
    }

    /**
     * BOOLEAN is cast to int so true and false become 1 and 0. Any other non-numeric type, such as
     * a string or a date, is cast to float. Numeric columns are returned unchanged.
     */
    public static ExpressionBuilder getColAsNumeric(String colName, SchemaColumn sc) {
        ExpressionBuilder expr = ef.col(colName);

        if(sc.getType() == Type.BOOLEAN) {
            return expr.castToInt();
        } else if(!sc.getType().isNumeric()) {
            return expr.castToFloat();
        } else {
            return expr;
        }
    }

    public static ExpressionBuilder getColAsFloatingPoint(String colName, Dataset source) {
        return getColAsFloatingPoint(colName, source.getSchema());
    }

    public static ExpressionBuilder getColAsFloatingPoint(String colName, Schema sourceSchema) {
        SchemaColumn sc = sourceSchema.getColumn(colName);

        return getColAsFloatingPoint(colName, sc);
    }

    /**
     * BOOLEAN needs two casts, first to int and then to float. Every type other than DOUBLE and
     * FLOAT, integer types included, is cast to float.
     */
    public static ExpressionBuilder getColAsFloatingPoint(String colName, SchemaColumn sc) {
        ExpressionBuilder expr = ef.col(colName);

        if(sc.getType() == Type.BOOLEAN) {
            return expr.castToInt().castToFloat();
        } else if(sc.getType() != Type.DOUBLE && sc.getType() != Type.FLOAT) {
            return expr.castToFloat();
        } else {
            return expr;
        }
    }

    public static ExpressionBuilder getColAsString(String colName, Dataset source, SQLDialect dialect) {
        SchemaColumn sc = source.getSchema().getColumn(colName);

        return getColAsString(colName, sc, dialect);
    }

    /**
     * Any non-STRING column is cast to a varchar sized by the dialect's default length; STRING
     * columns are left as they are.
     */
    public static ExpressionBuilder getColAsString(String colName, SchemaColumn sc, SQLDialect dialect) {
        ExpressionBuilder expr = ef.col(colName);

        if(sc.getType() != Type.STRING) {
            return expr.castToString(dialect.getDefaultVarcharLen());
        } else {
            return expr;
        }
    }

    /**
     * The backslash must be replaced first: otherwise the backslashes added by the later
     * replacements would be doubled again. For example, a"b becomes "a\"b" once wrapped in quotes.
     * Only the seven characters listed are escaped, and other control characters pass through
     * unchanged.
     */
    public static ExpressionBuilder quoteAsJsonString(ExpressionBuilder stringExpr) {
        ExpressionBuilder escapedValue = stringExpr.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\b", "\\b") // \b  Backspace (ascii code 08)
                .replace("\f", "\\f") //\f  Form feed (ascii code 0C)
                .replace("\n", "\\n") // \n  New line
                .replace("\r", "\\r") // \r  Carriage return
                .replace("\t", "\\t"); //  \t  Tab;

        return ef.cst("\"").concat(escapedValue).concat("\"");
    }

    /**
     * A dataset without a schema is rejected here. A column name missing from the schema gives a
     * null SchemaColumn, which the final overload returns unadjusted.
     */
    public static ExpressionBuilder getAdjustedColumn(ExpressionBuilder col, String columnName, Dataset dataset, SQLDialect dialect) {
        Schema schema = dataset.getSchema();
        if(schema == null) {
            throw new SQLGenerationException("Dataset '" + dataset.getFullName() + "' has no schema");
        }
        SchemaColumn sc = schema.getColumn(columnName);
        return getAdjustedColumn(col, sc, dataset, dialect);
    }

    /**
     * For SQL or Hive datasets the params are read as AbstractSQLConfig and resolved against the
     * project key. adjustCastTimezoneIfNeeded casts the config it receives to AbstractSQLConfig
     * and needs this form.
     */
    public static DatasetParams getTimezoneConfig(Dataset dataset) {
        if(DatasetInspector.isSQLOrHive(dataset)) {
        	return dataset.getParamsAs(AbstractSQLConfig.class).getResolved(dataset.getProjectKey());
        }else {
        	return dataset.getParams();
        }
    }
    
    public static ExpressionBuilder getAdjustedColumn(ExpressionBuilder col, SchemaColumn sc, Dataset dataset, SQLDialect dialect) {
     
        // Uses the dataset's own managed flag; the overloads below take that flag explicitly.
        return getAdjustedColumn(col, sc, getTimezoneConfig(dataset), dataset.isManaged(), dialect);
    }

    public static ExpressionBuilder getAdjustedColumn(
            ExpressionBuilder col, String columnName,
            Schema schema, DatasetParams config, boolean isDatasetManaged,
            SQLDialect dialect) {
        return getAdjustedColumn(col, schema.getColumn(columnName), config, isDatasetManaged, dialect);
    }

    /**
     * Precedence: a config that is not SQL or Hive, or an unknown column, returns the input
     * unchanged. A timezone conversion, when one applies, is returned at once without the dialect
     * cast. Only then is the dialect asked whether a type cast is needed.
     */
    public static ExpressionBuilder getAdjustedColumn(
            ExpressionBuilder col, SchemaColumn sc,
            DatasetParams config, boolean isDatasetManaged,
            SQLDialect dialect) {
        ExpressionBuilder adjusted;
        if(!DatasetInspector.isSQLOrHive(config) || sc == null) {
            return col;
        }

        // correctly handle the timezone on upcasted TIMESTAMPTZ
        adjusted = adjustCastTimezoneIfNeeded(col, sc, config, isDatasetManaged, dialect);
        if(adjusted != null)
            return adjusted;

        // correctly handle the case to change for example STRING to TIMESTAMPNTZ

        if(dialect.needCast(sc, isDatasetManaged)) {
            col = dialect.cast(sc, col);
        }


        return col;
    }

    /**
     * Returns null to tell getAdjustedColumn that no timezone conversion applies. When the config
     * gives no assumed database timezone, it falls back to the ID of the JVM default zone as seen
     * by Joda-Time. The dialect decides whether the NTZ form of the conversion is used.
     */
    public static ExpressionBuilder adjustCastTimezoneIfNeeded(
            ExpressionBuilder col, SchemaColumn sc,
            DatasetParams config, boolean isDatasetManaged, SQLDialect dialect) {
        if(sc.isUpcastedTimestampTz(isDatasetManaged)) { // it's a timestamptz -> see if it has to be catched
            String assumedTzForUnknownTz = ((AbstractSQLConfig) config).getAssumedDBTzForUnknownTz();
            if(assumedTzForUnknownTz == null || assumedTzForUnknownTz.length() == 0) {
                assumedTzForUnknownTz = DateTimeZone.getDefault().getID();
            }
            return dialect.supportsFromTimezoneNtzOperator()
                    ?col.convertFromTzWithNtz(assumedTzForUnknownTz)
                    : col.convertFromTz(assumedTzForUnknownTz);
        }
        return null;
    }


    /**
     * Repeats the decisions of getAdjustedColumn without building an expression, so the two must
     * change together or callers will disagree on whether a column is rewritten.
     */
    public static boolean columnNeedsAdjustment(SchemaColumn sc, DatasetParams config, boolean isDatasetManaged, SQLDialect dialect) {
        if(!DatasetInspector.isSQLOrHive(config) || sc == null) {
            return false;
        }

        return sc.isUpcastedTimestampTz(isDatasetManaged) || dialect.needCast(sc, isDatasetManaged);
    }

    /**
     * Builds one equality per partition id and combines them with OR. For example, ids a and b
     * give (col = 'a') OR (col = 'b'). Ids are compared as string constants whatever the column
     * type. The id "sampleval" is compared with ef.srcPartitionId of the column instead of a
     * literal.
     */
    public static ExpressionBuilder getPartitionFilterClause(String partitioningColumnName, Dataset dataset, List<Partition> partitions, SQLDialect dialect) {
        ExpressionBuilder[] conditions = new ExpressionBuilder[partitions.size()];
        ExpressionBuilder col = ef.col(partitioningColumnName);
        int i = 0;
        for(Partition partition : partitions) {
            ExpressionBuilder pcol = getAdjustedColumn(col, partitioningColumnName, dataset, dialect);
            if(partition.id().equals("sampleval")) {
                conditions[i++] = pcol.eq(ef.srcPartitionId(partitioningColumnName));
            } else {
                conditions[i++] = pcol.eq(ef.cst(partition.id()));
            }
        }
        return ef.or(conditions);
    }


    /**
     * Returns null when there is no scheme, when it is not partitioned, or when it has no
     * dimensions. Otherwise each dimension column is compared with ef.dstPartitionId and the
     * results are combined with AND. A dimension missing from the schema is treated as a STRING
     * column.
     */
    public static ExpressionBuilder getDstPartitionFilterClause(PartitioningScheme scheme, Dataset dataset, SQLDialect dialect) {
        if(scheme == null || !scheme.isPartitioned()) return null;
        Schema schema = dataset.getSchema();
        List<ExpressionBuilder> conditions = Lists.newArrayList();
        for(String dimensionName : scheme.getDimensionNames()) {
            Dimension dimension = scheme.getDimension(dimensionName);
            SchemaColumn dimensionColumn = schema.getColumnOrDefault(dimensionName, Type.STRING);
            ExpressionBuilder value = ef.dstPartitionId(dimensionColumn, dimension);
            conditions.add(ef.col(dimensionName).eq(value));
        }
        return conditions.size() > 0 ? ef.and(conditions.toArray(new ExpressionBuilder[0])) : null;
    }


    /**
     * Resolves the schema, timezone config and managed flag from the dataset, then delegates to
     * the schema-based overload.
     */
    public static ExpressionBuilder getPartitionFilterClause(PartitioningScheme scheme, Dataset dataset, List<Partition> partitions, SQLDialect dialect) {
        return getPartitionFilterClause(
    		scheme,
    		dataset.getSchema(),
    		getTimezoneConfig(dataset),
    		partitions,
    		dataset.isManaged(),
    		dialect
        );	
    }
    
    /**
     * Unlike the other Dataset overloads, the managed flag comes from the caller rather than from
     * dataset.isManaged().
     */
    public static ExpressionBuilder getFSLikePartitionFilterClauseForSpark(PartitioningScheme scheme, Dataset dataset, List<Partition> partitions, boolean isDatasetManaged) {
    	return getFSLikePartitionFilterClauseForSpark(scheme, dataset.getSchema(), getTimezoneConfig(dataset), partitions, isDatasetManaged);
    }

    /**
     * Builds one clause per partition and combines them with OR. Partitions that yield null (null,
     * all or NP) are skipped. The result is null when no partition yields a condition.
     */
    public static ExpressionBuilder getPartitionFilterClause(
            PartitioningScheme scheme, Schema schema, DatasetParams config,
            List<Partition> partitions, boolean isDatasetManaged,
            SQLDialect dialect) {
        List<ExpressionBuilder> conditions = Lists.newArrayList();
        for(Partition partition : partitions) {
            ExpressionBuilder condition = getPartitionFilterClause(scheme, schema, config, partition, isDatasetManaged, dialect);
            if(condition != null) {
                conditions.add(condition);
            }
        }
        return conditions.size() > 0 ? ef.or(conditions.toArray(new ExpressionBuilder[0])) : null;
    }

    /**
     * Same combining rule as the overload above, but each partition uses the FS-like builder.
     */
    public static ExpressionBuilder getFSLikePartitionFilterClauseForSpark(
        PartitioningScheme scheme, Schema schema, DatasetParams config,
        List<Partition> partitions, boolean isDatasetManaged
    ) {
		List<ExpressionBuilder> conditions = Lists.newArrayList();
        for(Partition partition : partitions) {
            ExpressionBuilder condition = getFSLikePartitionFilterClause(scheme, schema, config, partition, isDatasetManaged);
            if(condition != null) {
                conditions.add(condition);
            }
        }
        return conditions.size() > 0 ? ef.or(conditions.toArray(new ExpressionBuilder[0])) : null;
    }

    /**
     * Turns a dimension value id into a literal that can be compared with a temporal column.
     * Non-temporal types and values that are not TimeDimensionValue return the id unchanged. The
     * suffix depends on the column type and the padding on the dimension period. For example, a
     * MONTH id YYYY-MM on DATETIMENOTZ gives YYYY-MM-01 00:00:00.000, and a YEAR id on DATEONLY
     * gives YYYY-01-01.
     */
    public static String getStringForDimensionValue(DimensionValue value, Type valueType) {
        String valueString = value.id();
        if (!valueType.isTemporal() || !(value instanceof TimeDimensionValue)) {
            return valueString;
        }

        final String suffix;
        switch (valueType) {
            case DATEONLY:
                suffix = "";
                break;
            case DATETIMENOTZ:
                suffix = " HH:00:00.000";
                break;
            default:
                // Every temporal type other than DATEONLY and DATETIMENOTZ gets the ISO form with
                // T and Z.
                suffix = "THH:00:00.000Z";
                break;
        }

        TimeDimensionValue timeValue = (TimeDimensionValue) value;
        switch(timeValue.getDimension().mappedPeriod) {
            case YEAR:
                return valueString + "-01-01" + suffix.replace("HH", "00");
            case MONTH:
                return valueString + "-01" + suffix.replace("HH", "00");
            case DAY:
                return valueString + suffix.replace("HH", "00");
            case HOUR:
                // An HOUR id must be exactly YYYY-MM-DD-HH, which is 13 characters.
                if (valueString.length() != 13) {
                    throw new SQLGenerationException("Partition id " + valueString + " doesn't conform to format YYYY-MM-DD-HH");
                }
                // substring(0, 10) keeps the date, and substring(11) skips the dash to keep the
                // hour. So YYYY-MM-DD-hh with the default suffix gives YYYY-MM-DDThh:00:00.000Z.
                return valueString.substring(0, 10) + suffix.replace("HH", valueString.substring(11));
            default:
                throw new SQLGenerationException("Cannot convert time partition in " + timeValue.getDimension().mappedPeriod + " to SQL");
        }       
    }
    
    public static ExpressionBuilder getPartitionFilterClause(PartitioningScheme scheme, Dataset dataset, Partition partition, SQLDialect dialect) {
        return getPartitionFilterClause(
    		scheme,
    		dataset.getSchema(),
    		getTimezoneConfig(dataset),
    		partition,
    		dataset.isManaged(),
    		dialect
        );
    }

    /**
     * Returns null for a null, all or NP partition. Dimensions the partition has no value for are
     * skipped, and the per-dimension conditions are combined with AND. Three cases apply: temporal
     * columns get a range, unmanaged STRING columns that the dialect sees as date-only get a
     * DATEONLY range, and everything else gets a typed equality on the truncated column.
     */
    public static ExpressionBuilder getPartitionFilterClause(
            PartitioningScheme scheme, Schema schema, DatasetParams config,
            Partition partition, boolean isDatasetManaged,
            SQLDialect dialect) {
        if(partition == null || partition.isAll() || partition.isNP()) return null;
        List<ExpressionBuilder> conditions = Lists.newArrayList();
        
        Map<String,DimensionValue> dimensionValues = partition.getDimensionValues();
        for(String dimensionName : scheme.getDimensionNames()) {

            if(!dimensionValues.containsKey(dimensionName)) continue;

            // A "sampleval" partition compares each dimension with its source partition id instead
            // of a literal value.
            if(partition.id().equals("sampleval")) {
                ExpressionBuilder pcol = getPartitionColumnExpression(dimensionName, scheme, schema, config, isDatasetManaged, dialect);
                conditions.add(pcol.eq(ef.srcPartitionId(dimensionName)));
            } else {
                DimensionValue value = dimensionValues.get(dimensionName);
                SchemaColumn dimensionColumn = schema.getColumn(dimensionName);
                // A dimension with no schema column is handled as STRING, so its value is compared
                // as a string constant.
                Type valueType = dimensionColumn != null ? dimensionColumn.getType() : Type.STRING;
                if (valueType.isTemporal() && value instanceof TimeDimensionValue){
                    // Temporal dimensions are filtered with a range condition rather than an equality
                    TimeDimensionValue timeValue = (TimeDimensionValue)value;
                    // An equality on a temporal column would need the exact stored instant. The
                    // range [value, next period) instead matches every row inside the period.
                    conditions.add(makeOneDateCondition(dialect, dimensionName, config, isDatasetManaged, timeValue, dimensionColumn, false));
                } else if(valueType == Type.STRING 
                        && value instanceof TimeDimensionValue // only do this when partition values are SQL timestamp format
                        && !isDatasetManaged 
                        && dimensionColumn != null
                        && dialect.isDateOnlyColumn(dimensionColumn)) { // if the column looks like a dateonly, cast the days to dateonly
                    TimeDimensionValue timeValue = (TimeDimensionValue)value;
                    // Builds a DATEONLY-typed SchemaColumn from the string column so that
                    // makeOneDateCondition casts the bounds to dates.
                    SchemaColumn inferredColumn = new SchemaColumn(dimensionColumn).withType(Type.DATEONLY);
                    conditions.add(makeOneDateCondition(dialect, dimensionName, config, isDatasetManaged, timeValue, inferredColumn, false));
                } else { 
                    ExpressionBuilder pcol = getPartitionColumnExpression(dimensionName, scheme, schema, config, isDatasetManaged, dialect);                
                    conditions.add(makeOneTypedCondition(pcol, value, valueType));
                }               
            }
        }

        return conditions.size() > 0 ? ef.and(conditions.toArray(new ExpressionBuilder[0])) : null;
    }
    
    /**
     * Spark variant: it always uses a new SparkSQLDialect and passes true for
     * isDeltaPartitionValue. When a time value has no matching schema column, it looks for one
     * column per period, named after the file path pattern. A non-time value whose column is
     * missing throws IllegalArgumentException.
     */
    public static ExpressionBuilder getFSLikePartitionFilterClause(
        PartitioningScheme scheme, Schema schema, DatasetParams config,
        Partition partition, boolean isDatasetManaged
    ) {
        if(partition == null || partition.isAll() || partition.isNP()) return null;
        List<ExpressionBuilder> conditions = Lists.newArrayList();

        Map<String,DimensionValue> dimensionValues = partition.getDimensionValues();
        SparkSQLDialect sparkSQLDialect = new SparkSQLDialect();
        for(String dimensionName : scheme.getDimensionNames()) {
            if(!dimensionValues.containsKey(dimensionName)) continue;
            if(partition.id().equals("sampleval")) {
                ExpressionBuilder pcol = getPartitionColumnExpression(dimensionName, scheme, schema, config, isDatasetManaged, sparkSQLDialect);
                conditions.add(pcol.eq(ef.srcPartitionId(dimensionName)));
            } else {
                DimensionValue value = dimensionValues.get(dimensionName);

                SchemaColumn dimensionColumn = schema.getColumn(dimensionName);

                if(value instanceof TimeDimensionValue) {
                    TimeDimensionValue timeValue = (TimeDimensionValue)value;
                    if (dimensionColumn != null){
                        if (dimensionColumn.getType().isTemporal()) {
                            conditions.add(makeOneDateCondition(sparkSQLDialect, dimensionName, config, isDatasetManaged, timeValue, dimensionColumn, true));
                        } else {
                            ExpressionBuilder pcol = getPartitionColumnExpression(dimensionName, scheme, schema, config, isDatasetManaged, sparkSQLDialect);
                            conditions.add(makeOneTypedCondition(pcol, value, dimensionColumn.getType()));
                        }
                        // A time value whose column exists has been handled at this point, so the
                        // file-path guessing below is skipped.
                        continue;
                    }
                    // convert scheme's time column names:
                    //  - the column names of each period are guessed from the scheme's file path pattern
                    //  - url-encoded column names are decoded
                    //  - each period value is compared according to the type of its column
                    Map<TimeDimension.Period, String> timeNames = FilePartitioner.guessTimePeriodColumnNames(scheme.getFilePathPattern());
                    List<ExpressionBuilder> timeClauses = Lists.newArrayList();                 
                    // Periods are visited in enum order. A period is skipped when no column name
                    // was guessed for it or when the value has nothing for that period.
                    for(TimeDimension.Period p : TimeDimension.Period.values()) {
                        String colName = timeNames.get(p);
                        String colValue = timeValue.getPeriodValue(p);
                        logger.info("For " + p + " n=" + colName + " v=" + colValue);
                        if(StringUtils.isBlank(colName) || StringUtils.isBlank(colValue)) {
                            continue;
                        }

                        // Undo the url-encoding the column name may have
                        if(colName.indexOf('%') >= 0) {
                            try {
                                colName = new URLCodec().decode(colName, "utf-8");
                                logger.info("Decoded column name to " + colName);
                            } catch(Exception e) {
                                logger.warn("Unable to decode patition column name that may be url-encoded: " + colName, e);
                            }
                        }

                        // A guessed column missing from the schema is logged and skipped, which
                        // lowers the clause count checked below.
                        SchemaColumn col = schema.getColumn(colName);
                        if (col != null){
                            ExpressionBuilder pcol = getPartitionColumnExpression(colName, scheme, schema, config, isDatasetManaged, sparkSQLDialect);
                            timeClauses.add(makeOneTypedCondition(pcol, colValue, col.getType()));
                        } else {
                            logger.info("Column " + colName + " not found in schema");
                        }
                    }
                    TimeDimension dimension = timeValue.getDimension();
                    // The number of clauses must equal the period depth: 1 for YEAR, 2 for MONTH,
                    // 3 for DAY, 4 for HOUR. For example, a DAY dimension with year, month and day
                    // columns found gives three clauses combined with AND. If only year and month
                    // are found, a warning is logged and this dimension adds no condition, so
                    // fewer rows are filtered out.
                    if(    (dimension.mappedPeriod == TimeDimension.Period.YEAR && timeClauses.size() == 1)
                        || (dimension.mappedPeriod == TimeDimension.Period.MONTH && timeClauses.size() == 2)
                        || (dimension.mappedPeriod == TimeDimension.Period.DAY && timeClauses.size() == 3)
                        || (dimension.mappedPeriod == TimeDimension.Period.HOUR && timeClauses.size() == 4)) {
                        conditions.add(ef.and(timeClauses.toArray(new ExpressionBuilder[0])));
                    } else {
                        logger.warn("Unable to convert partition to equality filters");
                    }
                } else {
                    if(dimensionColumn != null) {
                        ExpressionBuilder pcol = getPartitionColumnExpression(dimensionName, scheme, schema, config, isDatasetManaged, sparkSQLDialect);
                        conditions.add(makeOneTypedCondition(pcol, value, dimensionColumn.getType()));
                    } else {
                        throw new IllegalArgumentException("Cannot build partition filter, column '" + dimensionName + "' isn't declared in the data");
                    }
                }
            }
        }

        return conditions.size() > 0 ? ef.and(conditions.toArray(new ExpressionBuilder[0])) : null;
    }

    /**
     * Temporal values are first turned into padded literals by getStringForDimensionValue, so they
     * compare as strings against the column.
     */
    private static ExpressionBuilder makeOneTypedCondition(ExpressionBuilder pcol, DimensionValue value,
        Type valueType
    ) {
        String valueString = getStringForDimensionValue(value, valueType);
        return makeOneTypedCondition(pcol, valueString, valueType);
    }

    /**
     * Same type branching as getTypedObjectForComparison, but false becomes isFalse rather than a
     * negated isTrue. Non-numeric strings on numeric columns throw from the parse calls.
     */
    private static ExpressionBuilder makeOneTypedCondition(ExpressionBuilder pcol,
                                                           String valueString, Type valueType) {
        if(valueType.isNumeric()) {
            if(valueType.isFloatingPoint()) {
                return pcol.eq(Double.parseDouble(valueString));
            } else {
                return pcol.eq(Long.parseLong(valueString));
            }
        } else if(valueType == Type.BOOLEAN) {
            if(booleanMeaning.parse(valueString)) {
                return pcol.isTrue();
            } else {
                return pcol.isFalse();
            }
        } else { // Probably string, just do string comparison
            return pcol.eq(ef.cst(valueString));
        }
    }

    /**
     * Builds a half-open range: the lower bound is the dialect string for the value, and the upper
     * bound is the string for timeValue.nextPeriod(). For example, a DAY value gives col >= that
     * day AND col < the next day. DATEONLY columns get both bounds cast to DATEONLY.
     * isDeltaPartitionValue is passed on to ef.cst and is true only on the FS-like Spark path.
     */
    private static ExpressionBuilder makeOneDateCondition(
        SQLDialect dialect, 
        String dimensionName, DatasetParams config, boolean isDatasetManaged,
        TimeDimensionValue timeValue, SchemaColumn dimensionColumn,
        boolean isDeltaPartitionValue
    ) {
        ExpressionBuilder col = ef.col(dimensionName);
        ExpressionBuilder pcol = dialect.getAdjustedColumnForTimeCondition(col, dimensionColumn, config, isDatasetManaged);
        ExpressionBuilder lowerBound = ef.cst(dialect.getStringForTimeDimensionValue(timeValue, dimensionColumn, config, isDatasetManaged), isDeltaPartitionValue);
        ExpressionBuilder upperBound = ef.cst(dialect.getStringForTimeDimensionValue(timeValue.nextPeriod(), dimensionColumn, config, isDatasetManaged), isDeltaPartitionValue);
        
        if(dimensionColumn != null && dimensionColumn.getType() == Type.DATEONLY) {
            return pcol.gte(lowerBound.cast(Type.DATEONLY)).and(pcol.lt(upperBound.cast(Type.DATEONLY)));
        } else {
            return pcol.gte(lowerBound).and(pcol.lt(upperBound));
        }
    }

    // Generates an expression to select the given dimension column on the dataset
    public static ExpressionBuilder getPartitionColumnExpression(String dimensionName, Dataset dataset, SQLDialect dialect) {
        return getPartitionColumnExpression(
                dimensionName, dataset.getPartitioningSchema(), dataset.getSchema(),
                getTimezoneConfig(dataset), dataset.isManaged(), dialect);
    }

    /**
     * Starts from the adjusted column. When the column is temporal and the dimension is a
     * TimeDimension, it truncates to the dimension period with the function matching DATEONLY,
     * DATETIMENOTZ or other temporal types. Otherwise the adjusted column is returned as is, and
     * periods other than YEAR, MONTH, DAY and HOUR throw.
     */
    public static ExpressionBuilder getPartitionColumnExpression(String dimensionName, PartitioningScheme scheme, Schema schema, DatasetParams config, boolean isDatasetManaged, SQLDialect dialect) {
        Dimension dimension = scheme.getDimension(dimensionName);

        ExpressionBuilder col = ef.col(dimensionName);
        ExpressionBuilder pcol = getAdjustedColumn(col, dimensionName, schema, config, isDatasetManaged, dialect);

        SchemaColumn dimensionColumn = schema.getColumn(dimensionName);
        Type valueType = dimensionColumn != null ? dimensionColumn.getType() : Type.STRING;

        if(valueType.isTemporal() && dimension instanceof TimeDimension) {
            // Writes the column type into the built expression's output type before the truncation
            // call, changing that expression in place.
            pcol.expr.outputType.dssType = valueType;
            String unit;
            TimeDimension timeDimension = (TimeDimension) dimension;

            switch(timeDimension.mappedPeriod) {
                case YEAR:
                    unit = DateRounding.YEAR.name(); break;
                case MONTH:
                    unit = DateRounding.MONTH.name(); break;
                case DAY:
                    unit = DateRounding.DAY.name(); break;
                case HOUR:
                    unit = DateRounding.HOUR.name(); break;
                default:
                    throw new SQLGenerationException("Cannot convert partition column in " + timeDimension.mappedPeriod + " to SQL");
            }

            if (valueType == Type.DATEONLY){
                return pcol.dateonlyTrunc(unit);
            } else if(valueType == Type.DATETIMENOTZ) {
                return pcol.datetimenotzTrunc(unit);
            }else{
                return pcol.dateTrunc(unit);
            }
        } else {
            return pcol;
        }
    }

    /**
     * Temporal types give a date difference in the given unit, or DAY when the unit is null. This
     * also writes the type into both operand expressions, changing them in place. Booleans are
     * subtracted as ints, so true minus false gives 1. Other types use plain subtraction.
     */
    public static ExpressionBuilder diff(ExpressionBuilder e1, ExpressionBuilder e2, Type type, String dateDiffUnit) {
        ExpressionBuilder diff = null;
        if(type.isTemporal()) {
            String unit = dateDiffUnit != null ? dateDiffUnit : "DAY";
            e1.expr.outputType.dssType = type;
            e2.expr.outputType.dssType = type;
            diff = e1.minusDate(e2, unit);
        } else if(type == Type.BOOLEAN) {
            diff = e1.castToInt().minus(e2.castToInt());
        } else {
            diff = e1.minus(e2);
        }
        return diff;
    }

    /**
     * Booleans are aggregated as ints and converted back afterwards, so true and false give min 0,
     * which is false. The window is attached to the aggregate before intToBool, so OVER applies to
     * MIN and not to the conversion.
     */
    public static ExpressionBuilder min(ExpressionBuilder expr, Type type, Window window) {
        ExpressionBuilder min = null;
        if(type == Type.BOOLEAN) {
            min = expr.castToInt().min();
            if (window != null){
                min = min.over(window);
            }
            min = min.intToBool();
        } else {
            min = expr.min();
            if (window != null){
                min = min.over(window);
            }
        }
        return min;
    }

    /**
     * Same int round trip as min: true and false give max 1, which is true, and the window wraps
     * the aggregate before the conversion back to boolean.
     */
    public static ExpressionBuilder max(ExpressionBuilder expr, Type type, Window window){
        ExpressionBuilder max = null;
        if(type == Type.BOOLEAN) {
            max = expr.castToInt().max();
            if (window != null){
                max = max.over(window);
            }
            max = max.intToBool();
        } else {
            max = expr.max();
            if (window != null){
                max = max.over(window);
            }
        }
        return max;
    }

    /**
     * Changes the tree in place and returns nothing: every Column node reached by the visitor gets
     * a new Table built from the alias, replacing any table it had. A null builder, or one with no
     * expression, is left alone.
     */
    public static void aliasColumns(ExpressionBuilder expr, final String alias) {
        if(expr == null || expr.expr == null) return;
        expr.expr.visit(new NodeVisitor() {
            @Override
            public void handle(Node node) {
                if(node instanceof Column) {
                    Column col = (Column) node;
                    col.table = new Table(null, null, alias, alias);
                }
            }
        });
    }

}
