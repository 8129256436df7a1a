/*
 * Time series operations checked against the caller's auth context: reading, deleting a timestamp
 * range, creating from datapoints and pushing datapoints. Each can fail with a security error, and
 * the timestamp bounds may be null.
 */
package com.daltetra.gh.core.services.time_series;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.time_series.TimeSeriesDatapoint;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public interface ITimeSeriesService {
    List<TimeSeriesDatapoint> get(AuthCtx authCtx, String timeSeriesId, @Nullable Long timestampMin, @Nullable Long timestampMax) throws IOException, DKUSecurityException;

    void delete(AuthCtx authCtx, String timeSeriesId, @Nullable Long timestampMin, @Nullable Long timestampMax) throws IOException, DKUSecurityException;

    /**
     * Returns the id of the new series.
     */
    String create(AuthCtx authCtx, Set<TimeSeriesDatapoint> datapoints) throws IOException, DKUSecurityException;

    void push(AuthCtx authCtx, Set<TimeSeriesDatapoint> datapoints, boolean upsert) throws IOException, DKUSecurityException;
}
