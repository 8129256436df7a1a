/*
 * Query results: column schemas, each row as an array of strings, and a first-row offset that
 * starts at 0.
 */
package com.daltetra.hproxy.model.hive;

import java.util.ArrayList;
import java.util.List;

public class ExecutionResults {
    public long firstRowOffset = 0;
    public List<ColumnSchema> columns = new ArrayList<ColumnSchema>();
    public ArrayList<String[]> rows = new ArrayList<String[]>();
}
