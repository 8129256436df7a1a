/*
 * Picks the pusher implementation for an endpoint by its type string. Each pusher gets the
 * endpoint's parameters expanded for the calling user and project through the type's registered
 * meta. Four types are handled: httpsse, kafka, sqs and kdbplustick.
 */
package com.daltetra.dip.streaming.endpoints;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.streaming.endpoints.httpsse.HTTPSSESimplePusher;
import com.daltetra.dip.streaming.endpoints.httpsse.HTTPSSEStreamingEndpointParams;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaSimplePusher;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaStreamingEndpointParams;
import com.daltetra.dip.streaming.endpoints.kdbplustick.KDBPlusTickSimplePusher;
import com.daltetra.dip.streaming.endpoints.kdbplustick.KDBPlusTickStreamingEndpointParams;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.streaming.endpoints.sqs.SQSSimplePusher;
import com.daltetra.dip.streaming.endpoints.sqs.SQSStreamingEndpointParams;

public class StreamingEndpointSimplePusherFactory {
    public StreamingEndpointSimplePusher build(AuthCtx authCtx, StreamingEndpoint endpoint, boolean nonConsuming) {
        // The meta lookup runs before the type checks, so a type that was never registered fails
        // in the registry rather than reaching the Error below.
        StreamingEndpointMeta meta = StreamingEndpointsRegistry.getMeta(endpoint);
        if ("httpsse".equals(endpoint.type)) {
            return new HTTPSSESimplePusher(meta.getExpandedParams(authCtx, endpoint.projectKey, endpoint, HTTPSSEStreamingEndpointParams.class));
        } else if ("kafka".equals(endpoint.type)) {
            return new KafkaSimplePusher(authCtx, meta.getExpandedParams(authCtx, endpoint.projectKey, endpoint, KafkaStreamingEndpointParams.class));
        } else if ("sqs".equals(endpoint.type)) {
            // Only the SQS pusher receives nonConsuming; the other branches ignore it.
            return new SQSSimplePusher(authCtx, meta.getExpandedParams(authCtx, endpoint.projectKey, endpoint, SQSStreamingEndpointParams.class), nonConsuming);
        } else if ("kdbplustick".equals(endpoint.type)) {
            return new KDBPlusTickSimplePusher(authCtx, meta.getExpandedParams(authCtx, endpoint.projectKey, endpoint, KDBPlusTickStreamingEndpointParams.class));

        }
        // Reached only for a registered type that has no pusher branch here.
        throw new Error("unimplemented");
        
    }
}
