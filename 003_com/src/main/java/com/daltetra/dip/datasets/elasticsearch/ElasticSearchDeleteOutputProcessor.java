/*
 * Deletes documents from Elasticsearch by turning each emitted row into a bulk delete action and
 * sending the buffered actions to the _bulk endpoint in batches. emitRow appends actions and
 * pushes when the row counter hits a multiple of the index frame size. lastRowEmitted sends
 * whatever is left and then refreshes and flushes the target index. The delete JSON template and
 * the text buffer are mutable state reused across rows.
 */
package com.daltetra.dip.datasets.elasticsearch;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.entity.StringEntity;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ElasticSearchDeleteOutputProcessor implements ProcessorOutput {
    private final ElasticSearchIndex esIndex;
    private final Column idCol;
    private final Column indexCol;
    private final String bulkAddress;
    private final String targetIndex;
    /**
     * Template action object whose _id and _index are overwritten for each row; _type is present
     * only for dialects that have types.
     */
    private JSONObject delete;
    private final StringBuilder sb = new StringBuilder();
    /**
     * Rows emitted so far; it also drives the batching in emitRow.
     */
    private int count;

    public ElasticSearchDeleteOutputProcessor(ElasticSearchIndex esIndex, String targetIndex, ColumnFactory cf) {
        this.esIndex = esIndex;
        this.bulkAddress = esIndex.address + "_bulk";
        this.targetIndex = targetIndex;
        this.idCol = cf.column("_id");
        this.indexCol = cf.column("_index");
        this.delete = new JSONObject().put("_index", targetIndex).put("_id", "");

        if (esIndex.dialect.hasType) {
            this.delete = this.delete.put("_type", esIndex.type);
        }
    }

    @Override
    public void emitRow(Row row) throws Exception {
        // Each action is one JSON line wrapped as a delete object and ended with a newline, as the
        // bulk format needs; the row's own _index value replaces the target index set in the
        // constructor.
        sb.append("{\"delete\":")
            .append(this.delete.put("_id", row.get(idCol)).put("_index", row.get(indexCol)).toString())
            .append("}\n");
        // flush every x messages
        if (this.count++ % esIndex.frameSize == 0) {
            this.push();
        }
    }

    @Override
    public void lastRowEmitted() throws Exception {
        logger.info("Last row emitted. Count=" + this.count);
        if (this.sb.length() > 0) {
            this.push();
        }
        // The refresh runs even when no rows were sent, so the deletions become visible in the
        // target index.
        this.esIndex.refreshAndFlush(targetIndex, true);
    }

    @Override
    public void cancel() throws Exception {
    }

    @Override
    public void setMaxMemoryUsed(long size) {
    }

    private void push() throws IOException {
        if (this.sb.length() == 0) {
            logger.info("Nothing to send to ElasticSearch");
        } else {
            logger.infoV("Deleting rows from ElasticSearch (total=%d) with address %s [%s/%s]", this.count, esIndex.address, targetIndex, esIndex.typeUrl);
            HttpPost put = new HttpPost(this.bulkAddress);
            put.setEntity(new StringEntity(this.sb.toString(), ElasticSearchIndex.REQ_CONTENT_TYPE));
            // Passing consume as false leaves the entity open so the body can be read here; it is
            // consumed in finally.
            HttpResponse resp = esIndex.execute(put, false, "Send bulk failed");
            String tresp = null;
            try {
                tresp = ElasticSearchUtils.tryToGetString(resp.getEntity().getContent());
                JSONObject jresp = new JSONObject(tresp);
                // A bulk reply can report per-item failures with errors set to true; these are
                // only logged, not thrown.
                if (jresp.has("errors") && jresp.getBoolean("errors")) {
                    logger.warn("Errors encountered while deleting from ElasticSearch: " + tresp);
                } else {
                    logger.info("Successfully deleted");
                }
                // Reached only when the reply parses as JSON; on a parse failure the buffer keeps
                // its actions, and they are sent again with the next push.
                this.sb.setLength(0); // reset the buffer for the next block
            } catch (JSONException e) {
                logger.warn("Failed to parse ElasticSearch response " + tresp, e);
            } finally {
                EntityUtils.consume(resp.getEntity());
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.elasticsearch.delete");

}
