/*
 * One datapoint of a series, compared on its series id, timestamp and value. The value is a boxed
 * Double, so it may be null, and Double.equals treats NaN as equal to NaN but 0.0 and -0.0 as
 * different.
 */
package com.daltetra.gh.core.models.time_series;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

/**
 * One value of a time series at a time, in epoch milliseconds.
 */
@UIModel
public class TimeSeriesDatapoint {
    public String timeSeriesId;
    public long timestamp;
    public Double value;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeSeriesDatapoint that = (TimeSeriesDatapoint) o;
        return timestamp == that.timestamp && Objects.equals(timeSeriesId, that.timeSeriesId) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(timeSeriesId, timestamp, value);
    }
}
