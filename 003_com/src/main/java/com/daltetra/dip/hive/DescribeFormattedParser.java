package com.daltetra.dip.hive;

import com.daltetra.hproxy.model.hive.ColumnSchema;
import com.daltetra.hproxy.model.hive.TableSchema;

import java.util.List;
import java.util.Map;

/**
 * Reads the rows (col_name, data_type, comment) of a Hive "DESCRIBE FORMATTED" of a table or of a
 * partition: the columns, the partition columns, then the "Key:" / value details (location, table
 * type, table parameters) and the storage information (SerDe, input and output formats, SerDe
 * parameters). Parameter lists are rows with an empty first cell under their "... Parameters:" or
 * "... Params:" row.
 */
public class DescribeFormattedParser {
    private enum Section { COLUMNS, PARTITION_COLUMNS, DETAILS, STORAGE, OTHER }

    private DescribeFormattedParser() {
    }

    public static TableSchema parseDescribeFormatted(List<String[]> rows) {
        TableSchema ret = new TableSchema();
        Section section = Section.COLUMNS;
        Map<String, String> currentParams = null;

        for (String[] row : rows) {
            String key = cell(row, 0);
            String value = cell(row, 1);
            String comment = cell(row, 2);

            if (key.startsWith("#")) {
                currentParams = null;
                if (key.startsWith("# col_name")) {
                    continue;
                } else if (key.startsWith("# Partition Information")) {
                    section = Section.PARTITION_COLUMNS;
                } else if (key.startsWith("# Detailed")) {
                    section = Section.DETAILS;
                } else if (key.startsWith("# Storage Information")) {
                    section = Section.STORAGE;
                } else {
                    section = Section.OTHER;
                }
                continue;
            }
            if (key.isEmpty()) {
                // A parameter of the current parameter list, or a blank separator row
                if (currentParams != null && !value.isEmpty()) {
                    currentParams.put(value, comment);
                }
                continue;
            }
            currentParams = null;

            switch (section) {
            case COLUMNS:
            case PARTITION_COLUMNS: {
                ColumnSchema column = new ColumnSchema().withName(key).withType(value);
                column.comment = comment.isEmpty() ? null : comment;
                if (section == Section.PARTITION_COLUMNS) {
                    column.partition = true;
                    ret.columns.removeIf(c -> c.name.equals(key));
                    ret.partitionColumns.add(column);
                } else {
                    ret.columns.add(column);
                }
                break;
            }
            case DETAILS:
                if (key.equals("Location:")) {
                    ret.location = value;
                } else if (key.equals("Table Type:")) {
                    ret.tableType = value;
                } else if (key.endsWith("Parameters:")) {
                    currentParams = ret.parameters;
                }
                break;
            case STORAGE:
                if (key.equals("SerDe Library:")) {
                    ret.serde = value;
                } else if (key.equals("InputFormat:")) {
                    ret.inputFormat = value;
                } else if (key.equals("OutputFormat:")) {
                    ret.outputFormat = value;
                } else if (key.startsWith("Storage Desc Params:")) {
                    currentParams = ret.serdeProps;
                }
                break;
            default:
                break;
            }
        }
        return ret;
    }

    private static String cell(String[] row, int i) {
        return (i < row.length && row[i] != null) ? row[i].trim() : "";
    }
}
