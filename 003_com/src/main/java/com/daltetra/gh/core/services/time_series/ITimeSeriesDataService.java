package com.daltetra.gh.core.services.time_series;

import com.daltetra.gh.core.models.time_series.TimeSeriesDatapoint;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public interface ITimeSeriesDataService {
    List<TimeSeriesDatapoint> get(String timeSeriesId, @Nullable Long timestampMin, @Nullable Long timestampMax) throws IOException;

    /**
     * Creates a time series owned by nobody and returns its id; the datapoints are stored under
     * that id, whatever series id they name.
     */
    String create(Set<TimeSeriesDatapoint> datapoints) throws IOException;

    String create(Set<TimeSeriesDatapoint> datapoints, @Nullable String owner) throws IOException;

    void push(Set<TimeSeriesDatapoint> datapoints, boolean upsert) throws IOException;

    void delete(String timeSeriesId, @Nullable Long timestampMin, @Nullable Long timestampMax) throws IOException;
}
