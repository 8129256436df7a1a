package com.daltetra.dip.sql.bigquery;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.logging.LimitedLogContext;
import com.daltetra.dip.logging.LimitedLogFactory;
import com.daltetra.dip.util.ReflectionUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.jspecify.annotations.Nullable;

/**
 * Dedicated class to access to the objects exposed by the Simba JDBC connector, through reflection.
 */
public class BigQuerySimbaResultReader {
    private static final DKULogger logger = DKULogger.getLogger("dku.sql.bigquery");
    private static final LimitedLogContext limitedDebugLogger = LimitedLogFactory.get(logger, "dku.sql.bigquery.simba", Level.DEBUG);

    /**
     * getString is tried first, and its exception is held back so the reflection path can still
     * return a value. A null from getString returns null without using reflection. If reflection
     * fails or the result set is not Simba's, the held exception is rethrown, runtime before SQL.
     */
    public static @Nullable String readStructOrArray(ResultSet rs, int columnIndex, SchemaColumn schemaColumn) throws SQLException {
        String value = null;
        SQLException simbaSQLException = null;
        RuntimeException simbaRuntimeException = null;
        try {
            value = rs.getString(columnIndex);

            if (value == null) {
                return null;
            }
        } catch (SQLException e) {
            simbaSQLException = e;
        } catch (RuntimeException e) {
            simbaRuntimeException = e;
        }

        // Only Simba result sets are read through reflection, detected by their class name
        if (rs.getClass().getName().startsWith("com.simba.")) {
            try {
                // These field names must match the Simba classes loaded at runtime; a missing one
                // sends control to the fallback below.
                Object resultSet = ReflectionUtils.getFieldValue(rs, "m_resultSet");
                List<?> rowData = getRowData(resultSet);
                // When rowData is null, the value is read from the row of the data handler

                if (rowData != null) {
                    // rowData is 0-based whereas columnIndex is 1-based
                    Object o = rowData.get(columnIndex - 1);
                    return o == null ? null : o.toString();
                } else {
                    // m_columns is 0-based like rowData. The value is then looked up in the row by
                    // column name, not by position.
                    List<?> columns = (List<?>) ReflectionUtils.getFieldValue(resultSet, "m_columns");
                    Object columnMetadata = columns.get(columnIndex - 1);

                    Object row = getHTRow(resultSet);
                    Object columnName = ReflectionUtils.invokeMethod(columnMetadata, "getName");
                    Object columnValue = ReflectionUtils.invokeMethod(row, "get", columnName);

                    // Type.OBJECT is read as a struct; every other column type is read as an
                    // array.
                    if (schemaColumn.getType() == Type.OBJECT) {
                        return BigQuerySimbaAvroReader.readStruct(columnValue).toString();
                    } else { // ==> Type.ARRAY
                        return BigQuerySimbaAvroReader.readArray(columnValue).toString();
                    }

                }
            } catch (Exception e) {
                // The internals of Simba differ between versions: fall back to getString()
                limitedDebugLogger.logV("Unable to retrieve Struct or Array value using reflection. Using getString() instead. Error: %s",
                        ExceptionUtils.getMessageWithCauses(e)); // Adding a limited number of log entries
            }
        }

        // Reaching here without a held exception means getString returned a non-null value, so
        // value is not null below.
        if (simbaRuntimeException != null) {
            throw simbaRuntimeException;
        }
        if (simbaSQLException != null) {
            throw simbaSQLException;
        }

        // Fixing BQ issue: empty struct writes {"v":]}, which breaks DSS JSON parser
        value = value.replace("{\"v\":]}", "{\"v\":[]}");

        // Fixing BQ issue: struct nested within array doesn't get correctly quoted
        value = forceQuoteEscape(value);
        return value;
    }

    /**
     * Tries m_dataHandler, then getRowData1201000 (m_restDataHandler), then getRowData1191012
     * (m_rowData on the result set). A BQHTDataHandler returns null, which sends the caller to
     * getHTRow.
     */
    private static List<?> getRowData(Object resultSet) throws ReflectiveOperationException {
        try {
            Object dataHandler = ReflectionUtils.getFieldValue(resultSet, "m_dataHandler");
            if ("com.simba.googlebigquery.googlebigquery.dataengine.BQHTDataHandler".equals(dataHandler.getClass().getName())) {
                return null;
            }
            return (List<?>) ReflectionUtils.getFieldValue(dataHandler, "m_rowData");
        } catch (NoSuchFieldException e) {
            return getRowData1201000(resultSet);
        }
    }

    private static List<?> getRowData1201000(Object resultSet) throws ReflectiveOperationException {
        try {
            Object restDataHandler = ReflectionUtils.getFieldValue(resultSet, "m_restDataHandler");
            return (List<?>) ReflectionUtils.getFieldValue(restDataHandler, "m_rowData");
        } catch (NoSuchFieldException e) {
            return getRowData1191012(resultSet);
        }
    }

    private static List<?> getRowData1191012(Object resultSet) throws ReflectiveOperationException {
        return (List<?>) ReflectionUtils.getFieldValue(resultSet, "m_rowData");
    }

    /**
     * Reads m_row from m_dataHandler, or from m_HTDataHandler when that field is missing.
     */
    private static Object getHTRow(Object resultSet) throws ReflectiveOperationException {
        try {
            Object dataHandler = ReflectionUtils.getFieldValue(resultSet, "m_dataHandler");
            return ReflectionUtils.getFieldValue(dataHandler, "m_row");
        } catch (NoSuchFieldException e) {
            return getHTRow12111014(resultSet);
        }
    }

    private static Object getHTRow12111014(Object resultSet) throws ReflectiveOperationException {
        Object dataHandler = ReflectionUtils.getFieldValue(resultSet, "m_HTDataHandler");
        return ReflectionUtils.getFieldValue(dataHandler, "m_row");
    }

    /**
     * Only runs when BigQuerySchemaHandler.HIERARCHICAL_ESCAPE_QUOTE is set. For example,
     * {"v":"a"b"} becomes {"v":"a\"b"}; the lazy group stops at the first quote followed by }.
     */
    private static String forceQuoteEscape(String input) {
        // When reading an ARRAY or STRUCT cell, if there is a string value at hierarchical depth >= 1, its quotes
        // are not correctly escaped

        if (BigQuerySchemaHandler.HIERARCHICAL_ESCAPE_QUOTE) {
            // - Group 1: searching for preceding value markup
            // - Group 2: the cell content to be escaped
            // - (?=\"[}]) is a positive look-ahead: it's looking for ending markups not included in the capture group.
            input = input.replaceAll("\\$", "\\\\\\$"); // escape $ so that appendReplacement keeps it literal
            Matcher m = Pattern.compile("(?s)(?i)(\"v\":\")(.*?)(?=\"[}])").matcher(input);
            StringBuffer fixedJson = new StringBuffer();
            while (m.find()) {
                // The replacement is quoted so that the captured text, backslashes included, is kept literally
                m.appendReplacement(fixedJson, Matcher.quoteReplacement(m.group(1) + m.group(2).replace("\"", "\\\"")));
            }
            // add remainder of string which does not need to be escaped
            m.appendTail(fixedJson);
            // Turns the \$ added before matching back into $.
            return fixedJson.toString().replaceAll("\\\\\\$", "\\$");
        } else {
            return input;
        }
    }
}
