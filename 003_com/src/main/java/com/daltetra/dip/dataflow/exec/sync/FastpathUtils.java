/*
 * Static helpers shared by the fast-path sync recipes. They filter schemas for temporary tables,
 * look up partition values, and turn Snowflake and date errors into clearer SQLExceptions. The
 * error helpers return null when a message matches no known pattern, so callers can keep the
 * original exception. placeSnowflakeStageInRootPath rewrites a storage path into an external stage
 * reference.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.utils.DKULogger;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class FastpathUtils {

    /**
     * Group 1 captures the quoted date, slashes included, and that text is quoted back in the new
     * message.
     */
    private static final Pattern SNOWFLAKE_DATE_ERROR = Pattern.compile("\\bDate\\b ('[0-9]+\\/[0-9]+\\/[0-9]+') \\bis not recognized\\b");
    private static final Pattern SNOWFLAKE_UNKNOWN_STAGE_PATTERN = Pattern.compile("Stage.*does not exist or not authorized");

    private final static DKULogger logger = DKULogger.getLogger("dku.recipes.sync.fastpath");

    /**
     * The name match is exact and case-sensitive, and an empty list returns false.
     */
    public static boolean containsColumn(List<SchemaColumn> inputColumnNames, String columnName) {
        for (SchemaColumn col : inputColumnNames) {
            if (col.getName().equals(columnName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the id of the dimension named columnName. A partition without that dimension throws
     * IllegalStateException rather than returning null.
     */
    public static String getPartitionValue(String columnName, Partition partition) {
        Map<String, DimensionValue> dimensionValues = partition.getDimensionValues();
        if (!dimensionValues.containsKey(columnName)) {
            throw new IllegalStateException("Missing partition value: " + columnName + " in partition: " + partition);
        }
        return dimensionValues.get(columnName).id();
    }

    public static boolean hasInputPartitions(final List<Partition> inputPartitions) {
        // Returns true only when at least one partition is not NP, so null, an empty list, or a
        // list of only NP partitions gives false.
        return inputPartitions != null && !inputPartitions.isEmpty() && inputPartitions.stream().anyMatch(partition -> !partition.isNP());
    }

    /**
     * Keeps, in input order, the input columns whose names are not output partition dimensions.
     * The userModified flag is carried over from the input schema.
     */
    public static Schema getTemporaryTableSchemaForCloudSync(Dataset inputDS, Dataset outputDS) {
        Set<String> outputPartitionDimensionSet = outputDS.getPartitioningSchema().getDimensionNamesSet();
        List<SchemaColumn> filteredColumns = inputDS.getSchema().getColumns().stream() //
                .filter(input -> !outputPartitionDimensionSet.contains(input.getName())) //
                .collect(Collectors.toList());
        return new Schema(filteredColumns, inputDS.getSchema().userModified);
    }

    public static boolean datasetHasDateOnlyColumn(Dataset dataset) {
        return dataset.getSchema().columns.stream().anyMatch(sc -> sc.getType() == Type.DATEONLY);
    }
    /**
     * Changes the schema in place: every DATEONLY column becomes a STRING with a maximum length of
     * 20.
     */
    public static void adjustTemporaryTableSchemaForCsvInput(Schema temporaryTableSchema) {
        for (SchemaColumn column : temporaryTableSchema.getColumns()) {
            if (column.getType() == Type.DATEONLY) {
                column.setType(Type.STRING);
                column.maxLength=20; // Assuming the date will not be more than 20 characters - otherwise we could not use it afterwards
            }
        }
    }
    /**
     * Starts from a copy of the output schema, so the output dataset's own columns are not
     * altered, and keeps the output column order.
     */
    public static Schema getTemporaryTableSchemaForDBSync(Dataset inputDS, Dataset outputDS) {
        // Keep only the output columns that are present in the source data.
        List<SchemaColumn> filteredColumns = outputDS.getSchema().getCopy().getColumns().stream()
                .filter(outputColumn -> inputDS.getSchema().hasColumn(outputColumn.getName()))
                .collect(Collectors.toList());
        return new Schema(filteredColumns, outputDS.getSchema().userModified);
    }

    /**
     * Uses find, so the date error may appear anywhere in the message, and errorDate must define
     * capturing group 1. Returns null when nothing matches.
     */
    public static SQLException checkDateFormatError(Exception exc, Pattern errorDate, String database) {
        String error = exc.getMessage();
        Matcher m = errorDate.matcher(error);
        if (m.find()) {
            logger.error("Invalid date suspected, " + m.group(1) + " not in expected format. ", exc);
            return new SQLException("Invalid date " + m.group(1) + ", dates must be in the 'yyyy-MM-dd' format to use fast-write into " + database);
        }
        return null;
    }

    /**
     * An unknown-stage error takes precedence over a date error. The stage case keeps the original
     * exception as its cause; the date case does not.
     */
    public static SQLException sanitizeSnowflakeExceptions(Exception exception) {
        Matcher stageMatcher = SNOWFLAKE_UNKNOWN_STAGE_PATTERN.matcher(exception.getMessage());
        if (stageMatcher.find()) {
            return new SQLException("The external stage was not found. Maybe you need to qualify it with the schema and/or database name in the cloud storage connection settings?", exception);
        }
        return checkDateFormatError(exception, SNOWFLAKE_DATE_ERROR, "Snowflake");
    }

    public static String placeSnowflakeStageInRootPath(String rootPath, String pathToReplace, String snowflakeExternalStageName, String connectionName) {
        if (StringUtils.isNotBlank(snowflakeExternalStageName)) {
            if (rootPath.startsWith(pathToReplace)) {
                rootPath = "@" + snowflakeExternalStageName + rootPath.substring(pathToReplace.length());
            } else {
                throw new IllegalArgumentException(String.format(
                        "An external stage '%s' and path is defined in the '%s' connection, but the dataset location '%s' is not within the defined external stage path '%s'",
                        snowflakeExternalStageName, connectionName, rootPath, pathToReplace
                ));
            }
        }
        return rootPath;
    }
}
