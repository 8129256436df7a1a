/*
 * Streams rows into an Amazon SQS queue, sending one message per row. The constructor resolves the
 * endpoint's expanded parameters, picks a serializer from them and autowires the DAO. init() must
 * run before any row: it prepares the serializer, opens the client and resolves the queue URL that
 * processRow() sends to. processRow() serializes each row, adds group and deduplication ids for
 * FIFO queues, and counts sent messages. postProcess() and cancel() both close the client and then
 * null it, so a second call of either does nothing.
 */
package com.daltetra.dip.streaming.endpoints.sqs;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SQSConnection;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimpleWriter;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointsRegistry;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sqs.SqsClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sqs.model.GetQueueUrlResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sqs.model.SendMessageRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sqs.model.SendMessageResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ToSQSStreamer implements StreamingEndpointSimpleWriter {

    private final AuthCtx authCtx;
    private final SQSStreamingEndpointParams seParams;
    private final SQSFormatSerializer serializer;
    private final ColumnFactory cf;
    private final StreamingEndpoint streamingEndpoint;

    private SQSConnection conn;

    /**
     * Stays null until the autowire call at the end of the constructor, so only init() and later
     * methods can use it.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;

    /**
     * Counts messages actually sent; rows whose body serializes to null are skipped and not
     * counted.
     */
    public long writtenRows;

    /**
     * Set by init() and nulled by postProcess() or cancel(); a processRow() call after either of
     * those fails on the null client.
     */
    private SqsClient client;

    private String queueUrl;

    public ToSQSStreamer(AuthCtx authCtx, StreamingEndpoint streamingEndpoint, ColumnFactory cf, WarningsContext warningsContext) throws Exception {
        this.authCtx = authCtx;
        this.streamingEndpoint = streamingEndpoint;
        this.cf = cf;
        this.seParams = StreamingEndpointsRegistry.getMeta(streamingEndpoint).getExpandedParams(authCtx,
                streamingEndpoint.projectKey, streamingEndpoint, SQSStreamingEndpointParams.class);
        this.serializer = SQSFormatsFactory.getSerializer(seParams);

        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void init() throws Exception {
        serializer.init(cf, streamingEndpoint.schema);

        // The connection named in the parameters is cast to SQSConnection, so a connection of any
        // other type fails here with a ClassCastException.
        conn = (SQSConnection) connectionsDAO.getConnection(authCtx, seParams.connection);
        client = conn.getSQSClient(authCtx);
        logger.info("Finding queue url");
        // Messages are sent by queue URL, not name, so the name is resolved once here and every
        // processRow() call reuses the result.
        GetQueueUrlResponse getRes = client.getQueueUrl(builder -> builder.queueName(seParams.queueName));
        queueUrl = getRes.queueUrl();
        if (queueUrl == null) {
            throw new Exception("Unable to find queue with given credentials");
        }
    }

    @Override
    public void processRow(Row row) throws Exception {
        if (logger.isTraceEnabled()) {
            logger.traceV("Serializing record queueName=%s data=%s", seParams.queueName, row);
        }

        String body = serializer.serialize(row);
        // A null body means this row yields no message; the method returns before sending or
        // counting.
        if (body == null) {
            logger.info("Missing message, not sending");
            return;
        }

        SendMessageRequest.Builder reqBuilder = SendMessageRequest.builder().queueUrl(queueUrl).messageBody(body);
        // A FIFO queue is recognised only by the ".fifo" suffix of the configured name; standard
        // queues get neither a group id nor a deduplication id.
        if (seParams.queueName.endsWith(".fifo")) {
            String messageGroupId = row.get(cf.column(seParams.messageGroupIdColumn));
            // A blank or missing group value falls back to the fixed group "streamed-from-dss", so
            // all such rows share one ordered group.
            if (StringUtils.isBlank(messageGroupId)) {
                messageGroupId = "streamed-from-dss";
            }
            reqBuilder.messageGroupId(messageGroupId);

            // A deduplication id is set only when a column is configured; a null cell becomes ""
            // through defaultIfEmpty.
            if (StringUtils.isNotBlank(seParams.deduplicationIdColumn)) {
                String deduplicationId = row.get(cf.column(seParams.deduplicationIdColumn));
                reqBuilder.messageDeduplicationId(StringUtils.defaultIfEmpty(deduplicationId, ""));
            }
        }

        SendMessageResponse res = client.sendMessage(reqBuilder.build());
        logger.trace(() -> "Sent " + res.messageId());
        writtenRows++;

        // Logs progress once per 10000 sent messages, for example at 10000 and 20000; skipped rows
        // do not advance the count.
        if (writtenRows % 10000 == 0) {
            logger.info("Emitted " + writtenRows + " rows");
        }
    }

    @Override
    public void postProcess() throws Exception {
        if(client != null) {
            client.close();
            client = null;
        }
    }

    @Override
    public void setFactories(ColumnFactory cf, RowFactory rf) {
    }

    @Override
    public void cancel() throws Exception {
        if(client != null) {
            client.close();
            client = null;
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.streaming.sqs.writer");
}
