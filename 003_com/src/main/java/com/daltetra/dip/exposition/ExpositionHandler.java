/*
 * Contract for an object that runs one exposition of an exposable. It is initialised with the
 * exposable and a state aggregator, started, waited on until ready, polled for status and cleaned
 * up. getExpectedExposedEndpoint reports where an exposable's endpoint should end up.
 * ExpositionStatus carries the endpoints, a health flag and the raw details.
 */
package com.daltetra.dip.exposition;

import com.daltetra.dip.futures.IStateLabelAggregator;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public interface ExpositionHandler {
    void init(Exposables.Exposable exposable, IStateLabelAggregator futureStateAggregator) throws IOException;
    ExposedEndpointConsumer.ExposedEndpoint getExpectedExposedEndpoint(Exposables.Exposable exposable);
    void start(DKUtils.LineSubscriptionAttacher lineSubscriptionAttacher, DKUtils.SmartLogTailBuilder smartLogTailBuilder) throws Exception;


    void waitReady(DKUtils.LineSubscriptionAttacher lineSubscriptionAttacher, DKUtils.SmartLogTailBuilder smartLogTailBuilder) throws Exception;
    ExpositionStatus getStatus(DKUtils.LineSubscriptionAttacher lineSubscriptionAttacher, DKUtils.SmartLogTailBuilder smartLogTailBuilder) throws Exception;

    void cleanup();

    /**
     * Every constructor chains to the list constructor, which replaces the field initializer with
     * the list it is given, stored without copying. A null single endpoint becomes an empty list,
     * and the no-arg form means no endpoints, no raw data and not healthy.
     */
    public class ExpositionStatus {
        public List<ExposedEndpointConsumer.ExposedEndpoint> endpoints = Lists.newArrayList();
        public boolean isHealthy;
        public JsonObject raw;
        public ExpositionStatus() {
            this(new ArrayList<>(), null, false);
        }

        public ExpositionStatus(ExposedEndpointConsumer.ExposedEndpoint endpoint, JsonObject raw, boolean isHealthy) {
            this(endpoint == null ? new ArrayList<>() : Lists.newArrayList(endpoint), raw, isHealthy);
        }

        public ExpositionStatus(List<ExposedEndpointConsumer.ExposedEndpoint> endpoints, JsonObject raw, boolean isHealthy) {
            this.endpoints = endpoints;
            this.raw = raw;
            this.isHealthy = isHealthy;
        }
    }
}
