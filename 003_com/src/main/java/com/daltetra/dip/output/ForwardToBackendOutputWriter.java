/*
 * Buffers every emitted row in memory and, when the last row is emitted, sends the whole batch in
 * one HTTP POST to the editable-dataset save endpoint of the local backend. Each row is stored as
 * a list of values in schema column order, paired in rowMapping with its original row index, or -1
 * when none is given. init must run before any row so the column factory is set. Cancelling sends
 * nothing, so buffered rows are dropped.
 */
package com.daltetra.dip.output;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.EditableDatasetService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.NameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingClientConnectionManager;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicHeader;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ForwardToBackendOutputWriter extends RowNumberAwareOutputWriter {
    /**
     * One pooled connection manager and client are shared by every instance, and the request
     * interceptor is added once at class load.
     */
    private static PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager();
    private static DefaultHttpClient client = new DefaultHttpClient(connectionManager);
    static {
        client.addRequestInterceptor(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
    }
    private ColumnFactory cf;
    private Schema schema;
    private Dataset dataset;
    private EditableDatasetService.EditableDatasetSaveQuery backendSaveQuery;

    public ForwardToBackendOutputWriter(Dataset dataset, Schema schema, Output.WriteMode wm) {
        this.dataset = dataset;
        this.schema = schema;
        this.backendSaveQuery = new EditableDatasetService.EditableDatasetSaveQuery();
        // The dataset's version tag, read when the writer is built, travels with the save request.
        this.backendSaveQuery.versionTag = dataset.serialize().versionTag;
        this.backendSaveQuery.data = new ArrayList<>();
        this.backendSaveQuery.rowMapping = new ArrayList<>();
        this.backendSaveQuery.schema = schema;
        // Only OVERWRITE clears markChanged; other modes leave the query's default value in place.
        if (wm == Output.WriteMode.OVERWRITE) {
            this.backendSaveQuery.markChanged = false;
        }
    }

    @Override
    public void init(ColumnFactory cf) throws IOException {
        this.cf = cf;
    }

    @Override
    public void emitRow(Row row) throws Exception {
        emitRow(row, -1);
    }

    @Override
    public void emitRow(Row row, int origIndex) throws Exception {
        // Values follow schema.columns order, which is also the order of the schema attached to
        // the query.
        ArrayList<Object> line = new ArrayList<>();
        for (SchemaColumn sc : schema.columns) {
            line.add(row.get(cf.column(sc.getName())));
        }

        // rowMapping and data grow together, so entry i of rowMapping holds the original index of
        // line i of data.
        backendSaveQuery.rowMapping.add(origIndex);
        backendSaveQuery.data.add(line);
    }

    @Override
    public void lastRowEmitted() throws Exception {
        sendToBackend();
    }

    @Override
    public void cancel() throws Exception {
        // do nothing
    }

    @Override
    public long writtenBytes() throws IOException {
        return -1;
    }

    private void sendToBackend() throws Exception {
        List<NameValuePair> pairs = new ArrayList<>();

        pairs.add(new BasicNameValuePair("dataset", dataset.getName()));
        pairs.add(new BasicNameValuePair("projectKey", dataset.getProjectKey()));
        pairs.add(new BasicNameValuePair("data", JSON.json(backendSaveQuery)));

        // The port comes from the DKU_BACKEND_PORT environment variable; parseInt throws if it is
        // unset or not a number.
        int port = Integer.parseInt(System.getenv("DKU_BACKEND_PORT"));
        HttpPost post = new HttpPost("http://127.0.0.1:" + port + "/dip/api/tintercom/datasets/editable/save");

        final APITicketService apiTicketService = SpringUtils.getBean(APITicketService.class);
        // A single-use API ticket authenticates the call, and try-with-resources releases it once
        // the request has completed or failed.
        try (APITicketService.TicketUsage ticket = apiTicketService.getAndUseSingleTicket()) {
            post.setHeader(new BasicHeader("X-DKU-APITicket", ticket.getTicket().getSecret()));

            post.setEntity(new UrlEncodedFormEntity(pairs, "utf8"));

            HttpResponse forwardResp = client.execute(post);

            // The body is read before the status check so a failure message can carry the
            // backend's reply; any status other than 200 becomes an IOException.
            String body = IOUtils.toString(forwardResp.getEntity().getContent(), "utf8");

            int code = forwardResp.getStatusLine().getStatusCode();
            if (code != 200) {
                throw new IOException("Error occurred in backend: " + body);
            }
        }
    }

    static final DKULogger logger = DKULogger.getLogger("dku.output.fwd");
}
