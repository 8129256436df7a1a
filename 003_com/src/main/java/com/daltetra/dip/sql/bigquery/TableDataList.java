/*
 * Page of table data rows with an etag, total row count and page token.
 */
package com.daltetra.dip.sql.bigquery;

import java.util.List;

public class TableDataList {
    public String etag;
    public long totalRows;
    public long pageToken;
    public List<TableDataRow> rows;
}
