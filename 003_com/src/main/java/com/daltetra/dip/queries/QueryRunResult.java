package com.daltetra.dip.queries;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.datasets.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of one query run: status, messages, column metadata and result rows as string arrays.
 */
public class QueryRunResult {
    public static class Page {
        public List<String[]> rows = new ArrayList<String[]>();
    }

    public long endedOn;

    /**
     * Whether the query completed successfully
     */
    public boolean success;

    /**
     * For INSERT/DELETE/UPDATE queries
     */
    public long updatedRows;

    /**
     * If an error occurred, message as returned by the driver
     */
    public String errorMessage;

    public APIError apiError;

    /**
     * Warning messages
     */
    public List<String> warningMessages = new ArrayList<>();

    /**
     * Whether totalRows is above truncation limit
     */
    public boolean totalRowsClipped;

    /**
    * If not truncated, total number of rows in the results
    */
    public long totalRows;
    /**
     * The log starts empty and the lists start non-null, so callers can append without null
     * checks.
     */
    public String log = "";
    public String successMessage;
    public String data;
    public List<ScriptRunResultColumn> columns = new ArrayList<>();
    public List<String[]> rows = new ArrayList<>();
    public boolean hasResultset;
    public String datasetInNeedOfSynchronization;


    /**
     * type holds the type name as text, while sqlType holds the numeric type code.
     */
    public static class ScriptRunResultColumn {
        public ScriptRunResultColumn(String name, String type, Type dssType, int sqlType) {
            this.name = name;
            this.type = type;
            this.dssType = dssType;
            this.sqlType = sqlType;
        }
        public String name;
        public String type;
        public Type dssType;
        public int sqlType;

    }
}
