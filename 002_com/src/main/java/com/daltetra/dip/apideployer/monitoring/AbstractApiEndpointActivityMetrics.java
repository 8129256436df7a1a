/*
 * Holds the activity figures of one API endpoint over a Period: total requests, error rate,
 * average and 95th-percentile response times, and a time series of counts. Subclasses add the
 * fields that identify the endpoint and pass the shared figures up through the protected
 * constructor. The numeric figures are boxed Doubles, marked @UINullable for the UI model and
 * serialized through GsonNanToNullTypeAdaptorFactory.
 */
package com.daltetra.dip.apideployer.monitoring;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.utils.GsonNanToNullTypeAdaptorFactory;
import com.daltetra.dss.shadelib.javax.annotation.Nonnull;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.gson.annotations.JsonAdapter;

import java.time.Period;
import java.util.List;

@UIModel
public abstract class AbstractApiEndpointActivityMetrics {
    public @Nonnull String endpointName;

    /**
     * The primitive doubles are autoboxed, so each figure is non-null right after construction.
     * The counts list is kept as the same object the caller passed in.
     */
    protected AbstractApiEndpointActivityMetrics(String endpointName, Period period, double periodAllRequestsCount,
            double periodErrorRate, double periodAverageResponseTimeMs, double periodP95ResponseTimeMs,
            List<TimeAndCount> counts) {
        this.endpointName = endpointName;
        this.period = period;
        this.periodAllRequestsCount = periodAllRequestsCount;
        this.periodErrorRate = periodErrorRate;
        this.periodAverageResponseTimeMs = periodAverageResponseTimeMs;
        this.periodP95ResponseTimeMs = periodP95ResponseTimeMs;
        this.counts = counts;
    }

    public @Nonnull Period period;
    /**
     * The constructor does not set this field. It starts as an empty InfoMessages, and callers add
     * messages after construction.
     */
    public @Nonnull InfoMessage.InfoMessages activityMetricMessages = new InfoMessage.InfoMessages();

    public @Nonnull @UINullable @JsonAdapter(GsonNanToNullTypeAdaptorFactory.class) Double periodAllRequestsCount;
    public @Nonnull @UINullable @JsonAdapter(GsonNanToNullTypeAdaptorFactory.class) Double periodErrorRate;
    public @Nonnull @UINullable @JsonAdapter(GsonNanToNullTypeAdaptorFactory.class) Double periodAverageResponseTimeMs;
    public @Nonnull @UINullable @JsonAdapter(GsonNanToNullTypeAdaptorFactory.class) Double periodP95ResponseTimeMs;
    public @Nonnull List<TimeAndCount> counts;

    /**
     * Each point pairs a timestamp with a count. The count goes through the same Gson adapter as
     * the period figures.
     */
    public static class TimeAndCount {
        public long timestamp;
        public @Nonnull @UINullable @JsonAdapter(GsonNanToNullTypeAdaptorFactory.class) Double count;

        public TimeAndCount(long timestamp, double count) {
            this.timestamp = timestamp;
            this.count = count;
        }
    }
}
