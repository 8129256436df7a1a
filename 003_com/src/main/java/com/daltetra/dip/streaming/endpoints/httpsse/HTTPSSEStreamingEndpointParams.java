/*
 * Holds settings for an HTTP server-sent events streaming endpoint, namely a URL and request
 * headers; the inherited connection string always reads as null and ignores writes.
 */
package com.daltetra.dip.streaming.endpoints.httpsse;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.google.common.collect.Lists;

import java.util.List;

public class HTTPSSEStreamingEndpointParams extends StreamingEndpoint.StreamingEndpointParams {
	public String url;
	/**
	 * Starts as an empty mutable list, so callers can add headers without a null check.
	 */
	public List<SimpleKeyValue> headers = Lists.newArrayList();

	@Override
	public String getConnection() {
		return null;
	}

	@Override
	public void setConnection(String con) {
		// Nothing to do
	}
}
