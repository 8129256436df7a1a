package com.daltetra.gh.core.storage.time_series;

import com.daltetra.gh.core.models.time_series.TimeSeriesDatapoint;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

public interface ITimeSeriesDAO {
    /**
     * The datapoints of a time series between the bounds (inclusive, each optional), by timestamp.
     */
    List<TimeSeriesDatapoint> get(String timeSeriesId, @Nullable Long timestampMin, @Nullable Long timestampMax) throws IOException;

    /**
     * Adds the datapoints; with upsert, a datapoint replaces the one at the same timestamp,
     * otherwise an existing one is kept.
     */
    void push(Collection<TimeSeriesDatapoint> datapoints, boolean upsert) throws IOException;

    void delete(String timeSeriesId, @Nullable Long timestampMin, @Nullable Long timestampMax) throws IOException;
}
