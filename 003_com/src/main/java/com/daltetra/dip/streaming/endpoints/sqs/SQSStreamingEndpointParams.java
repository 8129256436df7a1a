package com.daltetra.dip.streaming.endpoints.sqs;

import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

/**
 * Settings of an SQS streaming endpoint: the SQS connection, the queue name (variables are expanded
 * on read) and the message format. For FIFO queues (name ending in ".fifo"), the message group id
 * and deduplication id are read from and written to the named columns.
 */
public class SQSStreamingEndpointParams extends StreamingEndpoint.StreamingEndpointParams {

    public String connection;
    public String queueName;

    public String formatType = "json";
    public JsonObject formatParams = JSON.toJsonObject(new JSONSQSFormat.JSONSQSFormatParams());

    public String messageGroupIdColumn;
    public String deduplicationIdColumn;

    @Override
    public String getConnection() {
        return connection;
    }

    @Override
    public void setConnection(String connection) {
        this.connection = connection;
    }
}
