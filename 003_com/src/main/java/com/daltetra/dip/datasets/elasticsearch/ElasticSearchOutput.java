/*
 * Writes dataset rows into an Elasticsearch index through the bulk API. The outer output records
 * the target partition and, when its scheme is partitioned, that partition's dimension values;
 * getWriter builds a writer bound to the partition's index. A writer must be initialised before
 * rows are emitted. init prepares the index, deleting it or its documents unless appending.
 * emitRow buffers newline-delimited action and document lines and sends them every frameSize rows.
 * lastRowEmitted sends the remainder, then either flushes and refreshes or polls the document
 * count until the expected total appears.
 */
package com.daltetra.dip.datasets.elasticsearch;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.com.google.common.base.Stopwatch;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.entity.StringEntity;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.math.RandomUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.jspecify.annotations.Nullable;

public class ElasticSearchOutput implements Output {
    private static String jsonQuote(String s) {
        return JSONObject.quote(s);
    }

    private final ElasticSearchIndex esIndex;
    private final Partition targetPartition;
    private final boolean onPartition;
    private final WarningsContext wc;
    private final Map<String, DimensionValue> dimValues;

    public ElasticSearchOutput(ElasticSearchIndex esIndex, @Nullable Partition targetPartition, WarningsContext wc) {
        this.esIndex = esIndex;
        this.targetPartition = targetPartition;
        // Partition mode needs a non-null partition whose scheme reports partitioning; otherwise
        // dimValues stays null and emitRow adds no dimension fields to documents.
        this.onPartition = targetPartition != null && targetPartition.getScheme() != null && targetPartition.getScheme().isPartitioned();
        if (this.onPartition) {
            // Every document receives these dimension values as fields, so the partition is
            // expected to carry a value for each dimension.
            assert targetPartition.isComplete();
            this.dimValues = targetPartition.getDimensionValues();
        } else {
            this.dimValues = null;
        }
        this.wc = wc;
    }

    @Override
    public OutputWriter getWriter(WriteMode mode) throws IOException {
        // Any mode other than APPEND yields a writer that empties the target during init.
        return new ElasticSearchOutputWriter(mode == WriteMode.APPEND);
    }

    public class ElasticSearchOutputWriter extends OutputWriter {
        private ColumnFactory scf;
        private final String bulkAddress;
        private final String targetIndex;
        /**
         * Pending bulk request body, shared by emitRow, pushWithRetry and push, and cleared only
         * after a successful send.
         */
        private final StringBuilder sb = new StringBuilder();
        private final String indexCommand;
        private final boolean append;
        /**
         * Stays 0 unless appending to an index without flush and refresh support, where it holds
         * the document count found before writing.
         */
        private long targetInitialCount = 0;
        /**
         * Running total of rows emitted, never reset between sends, so it is not the number of
         * rows in the buffer.
         */
        private long count;

        public ElasticSearchOutputWriter(boolean append) throws IOException {
            bulkAddress = esIndex.address + "_bulk";
            targetIndex = esIndex.getPartitionIndex(targetPartition);
            this.append = append;

            try {
                JSONObject indexObject = new JSONObject().put("_index", targetIndex);
                // The "_type" key is written only when the dialect uses mapping types.
                if (esIndex.dialect.hasType)
                    indexObject.put("_type", esIndex.type);

                // Bulk action line written before every document, built once because it is
                // identical for each row, e.g. {"index":{"_index":"idx"}} plus a newline, since
                // the bulk format is newline-delimited JSON.
                this.indexCommand = new JSONObject().put("index", indexObject).toString() + "\n";

            } catch (JSONException e) {
                throw new IOException("JSON error", e);
            }
        }

        @Override
        public void init(ColumnFactory cf) throws Exception {
            scf = cf;
            // Managed datasets have their index dropped when overwriting, then created (with the
            // root index passed when writing a partition) and given the mapping again.
            if (esIndex.dataset.isManaged()) {
                if (!append) {
                    deleteIndex(targetIndex);
                }
                esIndex.createIndex(targetIndex, onPartition ? esIndex.rootIndex : null);
                esIndex.updateMapping(targetIndex);
            } else {
                // Unmanaged
                if (!append) {
                    // Unmanaged datasets keep their index; only its documents are removed.
                    esIndex.deleteDocs(targetIndex);
                }
            }

            if (append && !esIndex.supportsFlushAndRefresh()) {
                // Without flush and refresh, the amount of entries must be known before adding the new ones,
                // so that the final count can be awaited
                targetInitialCount = esIndex.count(targetIndex);
            }
        }

        private void deleteIndex(String targetIndex) throws Exception {
            // Randomised retries apply only to partitioned indices whose cluster cannot delete
            // indices concurrently; every other case deletes once and lets failures propagate.
            if (!esIndex.supportsConcurrentDeleteIndex() && esIndex.partitioned) {
                // Concurrent deletes of indices are not supported: retry after random delays
                long waitDelay = Math.floorMod(RandomUtils.nextLong(), esIndex.concurrentDeleteDelayMs * 3);
                // floorMod keeps the delay non-negative even for a negative random long. The first
                // wait falls in [0, 3×delay) and later waits in [delay, 2×delay); with a 1000 ms
                // delay that is 0–2999 ms, then 1000–1999 ms. Once every attempt has failed, an
                // exception is thrown; with zero retries it is thrown without any attempt.
                for (int i = 0; i < esIndex.maxRetriesOnDeleteIndex; ++i) {
                    try {
                        logger.debug("Waiting for " + waitDelay + "ms before deleting index " + targetIndex);
                        Thread.sleep(waitDelay);

                        esIndex.deleteIndex(targetIndex);
                        return;
                    } catch (Exception e) {
                        logger.warn(
                                "Failed to delete index " + targetIndex + " (" + (esIndex.maxRetriesOnDeleteIndex - i)
                                        + " retries left): " + e.getMessage());
                        waitDelay = Math.floorMod(RandomUtils.nextLong(), esIndex.concurrentDeleteDelayMs)
                                + esIndex.concurrentDeleteDelayMs;
                    }
                }
                throw new Exception("Index " + targetIndex + " could not be deleted properly");
            } else {
                esIndex.deleteIndex(targetIndex);
            }
        }

        @Override
        public void emitRow(Row row) throws Exception {
            // Each row adds two lines to the buffer: the action line, then the document.
            sb.append(indexCommand);

            JSONObject valObj = ElasticSearchUtils.getElasticSearchValue(esIndex.dataset, scf, row);
            if (onPartition) {
                // Dimension values are written after the row's columns, so they replace any column
                // with the same name.
                for (Map.Entry<String, DimensionValue> entry : dimValues.entrySet()) {
                    String value = ElasticSearchUtils.getPartitionValue(entry.getValue());
                    valObj.put(entry.getKey(), value);
                }
            }

            sb.append(valObj).append('\n');
            count++;

            // Because count is cumulative, a send happens after rows frameSize, 2×frameSize and so
            // on, e.g. after rows 1000 and 2000 for a frame of 1000.
            if (count % esIndex.frameSize == 0) {
                pushWithRetry();
            }
        }

        @Override
        public void lastRowEmitted() throws Exception {
            logger.info("Last row emitted. Count=" + count);
            // When the total is an exact multiple of frameSize, the buffer is already empty here
            // and pushWithRetry only logs that there is nothing to send.
            if (count != 0) {
                pushWithRetry();
            }
            if (esIndex.supportsFlushAndRefresh()) {
                // Ensure that all data is flushed and refreshed, making it available for search
                esIndex.refreshAndFlush(targetIndex, false);
            } else {
                // The awaited total is the pre-existing count plus the rows written, e.g. 500
                // existing plus 200 appended waits for 700.
                awaitRows(targetInitialCount + count, targetPartition, wc);
            }
        }

        @Override
        public long writtenBytes() throws IOException {
            // Byte counting is not tracked; this writer always reports 0.
            return 0; // ignore
        }

        @Override
        public void cancel() throws Exception {
            // ignore
        }

        /**
         * Without flush and refresh support, failures are retried until refreshWaitMaxDelayMs has
         * elapsed, and an exception is thrown if no attempt succeeded. With support, an exception
         * from push propagates and the buffer is not cleared. The buffer is cleared only after a
         * successful send.
         */
        private void pushWithRetry() throws Exception {
            if (sb.length() == 0) {
                logger.info("Nothing to send to ElasticSearch");
                return;
            }

            if (!esIndex.supportsFlushAndRefresh()) {
                // Retry the push until it succeeds or the max delay is reached
                Stopwatch stopwatch = Stopwatch.createStarted();
                Exception lastError = null;
                boolean pushed = false;
                // The deadline is only checked before each attempt, so the sleep after a failure
                // can run past refreshWaitMaxDelayMs without another try.
                while (stopwatch.elapsed(TimeUnit.MILLISECONDS) <= esIndex.refreshWaitMaxDelayMs) {
                    try {
                        push();
                        pushed = true;
                        break;
                    } catch (Exception e) {
                        lastError = e;
                        logger.warn(e.getMessage());
                        Thread.sleep(esIndex.refreshWaitDelayMs);
                    }
                }
                if (!pushed) {
                    throw new IOException("Failed to send rows to ElasticSearch", lastError);
                }
            } else {
                push();
            }
            // Reached only after a send without an exception, so failed rows stay buffered.
            sb.setLength(0);
        }

        private void push() throws IOException {
            logger.infoV("Sending rows to ElasticSearch (total=%d) with address %s [%s/%s]", count, esIndex.address,
                    targetIndex, esIndex.typeUrl);
            HttpPost put = new HttpPost(bulkAddress);

            // The whole buffer is posted as a single bulk request.
            put.setEntity(new StringEntity(sb.toString(), ElasticSearchIndex.REQ_CONTENT_TYPE));

            HttpResponse resp = esIndex.execute(put, false, "Send bulk failed");
            String tresp = null;
            try {
                tresp = ElasticSearchUtils.tryToGetString(resp.getEntity().getContent());
                JSONObject jresp = new JSONObject(tresp);
                // The bulk response's "errors" flag is accepted as a boolean or as the string
                // "true". Per-document errors only raise a warning, so count still includes those
                // rows.
                Object errors = jresp.opt("errors");
                if (errors != null && (errors.equals(true) || errors.equals("true"))) {
                    if (wc != null) {
                        wc.addWarning(WarningsContext.WarningType.OUTPUT_DATA_ELASTICSEARCH_ERROR,
                                "Errors encountered while sending to ElasticSearch: " + tresp, logger);
                    } else {
                        logger.warn("Errors encountered while sending to ElasticSearch: " + tresp);
                    }
                } else {
                    logger.info("Sent with success");
                }
            } catch (JSONException e) {
                // An unparseable response is only logged and the send still counts as successful.
                logger.warn("Failed to parse ElasticSearch response " + tresp, e);
            } finally {
                // The response entity is consumed on every path so the HTTP connection is
                // released.
                EntityUtils.consume(resp.getEntity());
            }
        }

        private void awaitRows(long rowsPushed, @Nullable Partition partition, WarningsContext warningsContext)
                throws Exception {
            Stopwatch stopwatch = Stopwatch.createStarted();
            // Polls the count every refreshWaitDelayMs until it reaches the expected total or
            // refreshWaitMaxDelayMs has passed; a remaining shortfall produces a warning rather
            // than an exception.
            long countReported = esIndex.count(partition);
            while (countReported < rowsPushed && stopwatch.elapsed(TimeUnit.MILLISECONDS) <= esIndex.refreshWaitMaxDelayMs) {
                logger.debug("Waiting for records to be indexed: " + countReported + " / " + rowsPushed);
                Thread.sleep(esIndex.refreshWaitDelayMs);
                countReported = esIndex.count(partition);
            }

            if (countReported < rowsPushed) {
                String message = "Some of the pushed rows are not indexed yet: " + countReported + "/" + rowsPushed;

                if (warningsContext != null) {
                    warningsContext.addWarning(WarningsContext.WarningType.INPUT_ELASTICSEARCH_COUNT_MISMATCH, message, logger);
                } else {
                    logger.warn(message);
                }
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.elasticsearch.output");
}
