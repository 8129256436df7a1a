package com.daltetra.dip.streaming.endpoints.kdbplustick;

import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;

/**
 * Settings of a KDB+ tick streaming endpoint: the KDB+ connection, the table subscribed to
 * (variables are expanded on read) and the symbols to subscribe to, either a JSON list of names or
 * a single expression; blank subscribes to all symbols.
 */
public class KDBPlusTickStreamingEndpointParams extends StreamingEndpoint.StreamingEndpointParams {

    public String connection;
    public String tableName;
    public String symbols;

    @Override
    public String getConnection() {
        return connection;
    }

    @Override
    public void setConnection(String connection) {
        this.connection = connection;
    }
}
