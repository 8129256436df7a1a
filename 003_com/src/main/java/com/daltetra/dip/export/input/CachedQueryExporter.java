/*
 * Exports the rows of an SQL or Hive notebook query result that is already held in memory. The
 * constructor injects its Spring dependencies, builds the description from the SQL expanded with
 * the project's variables, and builds the schema from the result columns. initializeImpl then
 * turns the column names into factory columns, and streamImpl emits each cached row, pairing the
 * i-th value with the i-th column. initializeImpl must run before streamImpl, because cols starts
 * empty and is only filled there.
 */
package com.daltetra.dip.export.input;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRow;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.sqlnotebooks.SQLNotebookQuery;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class CachedQueryExporter extends AbstractSampledExport {
    /**
     * Filled by the explicit autowire call in the constructor, so it can only be used after that
     * call.
     */
    @Autowired
    private transient VariablesService variablesService;

    /**
     * The same list object as the query result's rows; it is assigned, not copied.
     */
    private List<String[]> rows;
    private List<String> colNames = new ArrayList<>();
    /**
     * Filled in initializeImpl in the same order as colNames, so index i matches the i-th result
     * column.
     */
    private transient List<Column> cols;
    private Schema schema;
    private InputDescription description;
    private String projectKey;
    private String notebookId;

    private SQLNotebookQuery query;

    public CachedQueryExporter(SQLNotebookQuery query, QueryRunResult qrr, String projectKey, String notebookId) {
        this.query = query;
        this.projectKey = projectKey;
        this.notebookId = notebookId;
        // This must come before variablesService is read just below; without it the field stays
        // null and the constructor fails.
        SpringUtils.getInstance().autowire(this);

        VariablesContext vc = variablesService.getForProject(projectKey);
        description = new InputDescription();
        description.projectKey = projectKey;
        description.name = query.mode == SQLNotebookQuery.QueryMode.HIVE ? "Hive query" : "SQL query";
        description.description = query.getExpandedSql(vc);
        rows = qrr.rows;

        cols = new ArrayList<>();
        schema = new Schema();
        for (QueryRunResult.ScriptRunResultColumn col : qrr.columns) {
            colNames.add(col.name);
            // Hive entries that fail conversion has a null dssType,  this handles them
            schema.addColumn(col.name, col.dssType == null ? Type.STRING : col.dssType);
        }
    }

    public Schema getSchema() throws Exception {
        return schema;
    }

    public InputDescription describe() {
        return description;
    }

    public long getInputSize() {
        // The size is the number of cached rows; the other inputs in this package return -1
        // instead.
        return rows.size();
    }

    public void close() {
    }

    public void initializeImpl(ExportService.LocalExportJob job, StreamableDatasetSelection selection, ColumnFactory cf)
            throws Exception {
        for (String colName : colNames) {
            cols.add(cf.column(colName));
        }
    }

    public void streamImpl(Sampler output) throws Exception {
        for (String[] rowData : rows) {
            StreamRow row = new StreamRow();
            // Each value is matched to a column by position, so a row with fewer values than there
            // are columns leaves the trailing columns unset.
            for (int i = 0; i < rowData.length; i++) {
                row.put(cols.get(i), rowData[i]);
            }
            output.emitRow(row);
        }
        // Signals that the stream is complete once every cached row has been emitted.
        output.lastRowEmitted();
    }

    @Override
    public FuturePayload.FuturePayloadTarget getSource() {
        // The part is the Hive query id in Hive mode and the query id otherwise, matching how the
        // description is named.
        return new FuturePayload.FuturePayloadTarget(projectKey, notebookId, ITaggingService.TaggableType.SQL_NOTEBOOK.name(), notebookId)
                .withPart(query.mode == SQLNotebookQuery.QueryMode.HIVE ? query.hiveQueryId : query.id);
    }
}
