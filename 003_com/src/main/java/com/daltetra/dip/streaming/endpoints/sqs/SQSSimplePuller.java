/*
 * Reads batches of messages from an SQS queue and turns them into rows. The constructor autowires
 * the connections DAO. init must run before next: it resolves the connection and client, the queue
 * URL and the format deserializer. Each call to next long-polls once and turns every message body
 * into a row, adding the message group id on FIFO queues and the sent timestamp when the row
 * supports one. It returns the rows, the last message id as state and, unless the puller is
 * non-consuming, an ack that batch-deletes those messages. close shuts the client down once.
 */
package com.daltetra.dip.streaming.endpoints.sqs;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SQSConnection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.streaming.endpoints.RowWithTimestamp;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimplePuller;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.exception.AbortedException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sqs.SqsClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sqs.model.DeleteMessageBatchRequestEntry;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sqs.model.GetQueueUrlResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sqs.model.Message;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sqs.model.MessageSystemAttributeName;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sqs.model.ReceiveMessageResponse;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SQSSimplePuller implements StreamingEndpointSimplePuller {
	@Autowired
	private ConnectionsDAO connectionsDAO;

	private final AuthCtx authCtx;
	private final SQSStreamingEndpointParams params;
	/**
	 * When true, next hands out no ack, so received messages are never deleted here and SQS makes
	 * them visible again after their visibility timeout.
	 */
	private final boolean nonConsuming;
	/**
	 * Volatile, because close can be called from another thread, as the pusher's interrupt does.
	 */
	private volatile boolean closed;

	private ColumnFactory cf;
	private SqsClient client;
	private String queueUrl;
	private SQSFormatDeserializer deserializer;
	
	public SQSSimplePuller(AuthCtx authCtx, SQSStreamingEndpointParams params, boolean nonConsuming) {
		this.nonConsuming =  nonConsuming;
		// Autowiring must happen in the constructor, because init reads connectionsDAO.
		SpringUtils.getInstance().autowire(this);
		this.authCtx = authCtx;
		this.params = params;
	}

	@Override
	public void init(ColumnFactory cf, RowFactory rf, Schema readSchema, JsonElement previousState) throws Exception {
		this.cf = cf;

		// The cast assumes that the named connection is an SQS connection.
		SQSConnection conn = (SQSConnection) connectionsDAO.getConnection(authCtx, params.connection);
		client = conn.getSQSClient(authCtx);

		logger.info("Finding queue url");
		GetQueueUrlResponse getRes = client.getQueueUrl(builder -> builder.queueName(params.queueName));
		queueUrl = getRes.queueUrl();
		// Without a URL, no receive or delete call can be addressed, so init stops here.
		if (queueUrl == null) {
			throw new Exception("Unable to find queue with given credentials");
		}
		logger.info("Ready to dequeue");

		deserializer = SQSFormatsFactory.getDeserializer(params);
		deserializer.init(cf, rf, null);
	}

	@Override
	public void setLimit(JsonElement limit) {
	}
	
	@Override
	public void close() throws Exception {
		if (closed) return;
		closed = true;
		if (client != null) {
			client.close();
		}
	}

	@Override
	public RowsPulled next() throws Exception {
		RowsPulled pulled = new RowsPulled();
		pulled.rows = Lists.newArrayList();
		// A 20-second wait makes the call block until messages arrive or the wait ends, and 10 is
		// the largest batch SQS returns per request.
		ReceiveMessageRequest.Builder requestBuilder = ReceiveMessageRequest.builder()
				.waitTimeSeconds(20)
				.queueUrl(queueUrl)
				.maxNumberOfMessages(10);
		// Only queues whose name ends in ".fifo" also ask for the message group id, which the loop
		// below copies into a column.
		if (params.queueName.endsWith(".fifo")) {
			requestBuilder.messageSystemAttributeNames(MessageSystemAttributeName.SENT_TIMESTAMP, MessageSystemAttributeName.MESSAGE_GROUP_ID);
		} else {
			requestBuilder.messageSystemAttributeNames(MessageSystemAttributeName.SENT_TIMESTAMP);
		}
		ReceiveMessageResponse res;
		try {
			res = client.receiveMessage(requestBuilder.build());
		} catch (AbortedException e) {
			logger.warn("SQS polling was aborted", e);
			return pulled;
		}
		
		String lastMessageId = null;
		List<DeleteMessageBatchRequestEntry> deletes = Lists.newArrayList();
		if (res.hasMessages()) {
			for (Message msg : res.messages()) {
				Row row = deserializer.deserialize(msg.body());
				if (params.queueName.endsWith(".fifo")) {
					// If the attribute is missing, getOrDefault stores null in the group id
					// column.
					row.put(cf.column(params.messageGroupIdColumn), msg.attributes().getOrDefault(MessageSystemAttributeName.MESSAGE_GROUP_ID, null));
				}
				if (row instanceof RowWithTimestamp) {
					String tsStr = msg.attributes().getOrDefault(MessageSystemAttributeName.SENT_TIMESTAMP, null);
					// SentTimestamp is epoch milliseconds as text; a value that will not parse is
					// only logged, and the row is still returned without a timestamp.
					if (StringUtils.isNotBlank(tsStr)) {
						try {
							long ts = Long.parseLong(tsStr);
							((RowWithTimestamp)row).putTimestamp(ts);
						} catch (Exception e) {
							logger.warn("Unable to parse timestamp "+tsStr+", not setting it", e);
						}
					}
				}
				pulled.rows.add(row);
				// The message id serves as the batch entry id; the receipt handle is what SQS
				// needs to delete that specific receipt.
				deletes.add(DeleteMessageBatchRequestEntry.builder().id(msg.messageId()).receiptHandle(msg.receiptHandle()).build());
				lastMessageId = msg.messageId();
			}
		}
		// The state is the id of the last message in the batch, or null when nothing was received.
		pulled.state = lastMessageId == null ? null : new JsonPrimitive(lastMessageId);
		if (!nonConsuming) {
		    // The ack captures this batch's deletes, so running it later removes exactly these
		    // messages and no others.
		    pulled.ack = new Runnable() {
			    @Override
			    public void run() {
				// An empty batch skips the call, since SQS rejects a delete batch with no entries.
				if (deletes.isEmpty()) { return; }
				try {
				    client.deleteMessageBatch(builder -> builder.queueUrl(queueUrl).entries(deletes));
				} catch (Exception e) {
				    List<String> msgIds = Lists.newArrayList();
				    for (DeleteMessageBatchRequestEntry delete : deletes) {
					msgIds.add(delete.id());
				    }
				    logger.warn(
						"Unable to delete messages "
						+ JSON.log(msgIds)
						+ ", will process again", e);
					}
			    }
			};
		} else {
			pulled.ack = null;
		}
		return pulled;
	}

	private static DKULogger logger = DKULogger.getLogger("dku.streaming.endpoints.sqs.puller");
}
