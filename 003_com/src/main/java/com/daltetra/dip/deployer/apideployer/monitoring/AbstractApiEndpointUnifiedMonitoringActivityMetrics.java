/*
 * Carries the activity figures for one API endpoint over a period: request count, error rate,
 * average and P95 response times, and a series of counts as TimeAndCount points. Concrete
 * subclasses supply the values through the protected constructor. The boxed Double fields carry a
 * Gson JSON adapter and are marked nullable for the UI model. Messages about the metrics collect
 * in activityMetricMessages, which starts empty.
 */
package com.daltetra.dip.deployer.apideployer.monitoring;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.utils.GsonNanToNullTypeAdaptorFactory;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.gson.annotations.JsonAdapter;

import java.time.Period;
import java.util.List;

import org.jspecify.annotations.NonNull;

@UIModel
public abstract class AbstractApiEndpointUnifiedMonitoringActivityMetrics {

    public @NonNull String endpointName;
    public @NonNull Period period;
    public InfoMessage.@NonNull InfoMessages activityMetricMessages = new InfoMessage.InfoMessages();
    @JsonAdapter(GsonNanToNullTypeAdaptorFactory.class)
    public @UINullable @NonNull Double periodAllRequestsCount;
    @JsonAdapter(GsonNanToNullTypeAdaptorFactory.class)
    public @UINullable @NonNull Double periodErrorRate;
    @JsonAdapter(GsonNanToNullTypeAdaptorFactory.class)
    public @UINullable @NonNull Double periodAverageResponseTimeMs;
    @JsonAdapter(GsonNanToNullTypeAdaptorFactory.class)
    public @UINullable @NonNull Double periodP95ResponseTimeMs;
    public @NonNull List<TimeAndCount> counts;

    /**
     * The primitive doubles are autoboxed, so the Double fields are non-null right after
     * construction; the counts list reference is stored as passed, not copied.
     */
    protected AbstractApiEndpointUnifiedMonitoringActivityMetrics(String endpointName, Period period,
            double periodAllRequestsCount,
            double periodErrorRate,
            double periodAverageResponseTimeMs,
            double periodP95ResponseTimeMs, List<TimeAndCount> counts) {
        this.endpointName = endpointName;
        this.period = period;
        this.periodAllRequestsCount = periodAllRequestsCount;
        this.periodErrorRate = periodErrorRate;
        this.periodAverageResponseTimeMs = periodAverageResponseTimeMs;
        this.periodP95ResponseTimeMs = periodP95ResponseTimeMs;
        this.counts = counts;
    }

    /**
     * One point of the counts series; its count is boxed and adapted the same way as the period
     * figures.
     */
    public static class TimeAndCount {
        public long timestamp;
        @JsonAdapter(GsonNanToNullTypeAdaptorFactory.class)
        public @UINullable @NonNull Double count;

        public TimeAndCount(long timestamp, double count) {
            this.timestamp = timestamp;
            this.count = count;
        }
    }
}
