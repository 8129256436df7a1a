/*
 * Exports the result of a SQL notebook query, with sampling handled by the parent class. The
 * constructor autowires the object to get the variables service and expands the query's SQL with
 * project variables. initializeImpl runs the query and takes the schema from the result iterator.
 * streamImpl pulls rows until the results run out or the sampler is full, and close shuts the
 * query runtime down. desc.status is updated as each step starts.
 */
package com.daltetra.dip.export.input;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.queries.QueryParams;
import com.daltetra.dip.queries.SQLQueryRuntime;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.sqlnotebooks.SQLNotebookQuery;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import java.io.IOException;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class SQLQueryExporter extends AbstractSampledExport {
    @Autowired
    private VariablesService variablesService;

    private InputDescription desc = new InputDescription();
    private SQLNotebookQuery query;
    private String projectKey;
    private final String notebookId;
    private SQLQueryRuntime queryRuntime;
    private SQLQueryRuntime.SQLQueryIterator it;
    private Schema schema;
    private String sql;
    private AuthCtx authCtx;

    public SQLQueryExporter(SQLNotebookQuery query, String projectKey, String notebookId, AuthCtx authCtx) {
        this.projectKey = projectKey;
        this.notebookId = notebookId;
        this.authCtx = authCtx;
        // Must run before the next line. Until then variablesService is null.
        SpringUtils.getInstance().autowire(this);
        VariablesContext vc = variablesService.getForProject(projectKey);
        this.query = query;
        sql = query.getExpandedSql(vc);
        // The description shown for this export is the expanded SQL text.
        desc.description = sql;
        desc.name = "SQL query";
        desc.projectKey = projectKey;
    }

    @Override
    public Schema getSchema() throws Exception {
        return schema;
    }

    @Override
    public InputDescription describe() {
        return desc;
    }

    @Override
    public long getInputSize() {
        return -1; // TODO: SELECT COUNT(*) or Fast-row count for certain connections ?
    }

    @Override
    public void close() {
        // The runtime is null if initialization never ran. Cleanup errors are logged, not
        // rethrown, so close itself never fails.
        if (queryRuntime != null) {
            try {
                queryRuntime.close(true, false);
            } catch (Exception e) {
                logger.error("Failed to cleanup query", e);
            }
        }
    }

    @Override
    protected void initializeImpl(ExportService.LocalExportJob job, StreamableDatasetSelection selection, ColumnFactory cf)
            throws SQLException, IOException, InterruptedException, DKUSecurityException {
        desc.status = "Executing SQL query...";
        QueryParams qp = new QueryParams();
        qp.connection = query.connection;
        qp.sql = sql;
        queryRuntime = new SQLQueryRuntime(projectKey, qp, null/* FIXME: progress listener !*/, authCtx);
        queryRuntime.init(-1);
        it = queryRuntime.iterator();
        it.init(cf);
        // The schema is known only after the iterator is initialized, so getSchema returns null
        // before initializeImpl has run.
        schema = it.getSchema();
    }

    @Override
    protected void streamImpl(Sampler output) throws Exception {
        desc.status = "Downloading SQL query results...";
        Row r = it.next();
        int counter = 0;
        // The loop ends when it.next returns null or when the sampler reports it is complete.
        // lastRowEmitted is called in either case.
        while (r != null && !output.sampleIsComplete()) {
            output.emitRow(r);
            r = it.next();
            counter++;
            // The interrupt check runs once every 10,000 rows, after rows 10000, 20000 and so on,
            // rather than on every row.
            if (counter % 10000 == 0) {
                FutureProgressState.checkInterrupt();
            }
        }
        output.lastRowEmitted();
    }

    @Override
    public FuturePayload.FuturePayloadTarget getSource() {
        // Hive queries are identified by hiveQueryId and all other modes by id.
        return new FuturePayload.FuturePayloadTarget(projectKey, notebookId, ITaggingService.TaggableType.SQL_NOTEBOOK.name(), notebookId)
                .withPart(query.mode == SQLNotebookQuery.QueryMode.HIVE ? query.hiveQueryId : query.id);
    }

    private static Logger logger = Logger.getLogger("dip.sql.exporter");
}
