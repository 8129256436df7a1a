/*
 * Storage-level time series access with no permission checks. It forwards reads, pushes and range
 * deletes to the datapoint DAO, and on create it first writes a head through the head DAO. Every
 * method joins a transaction the caller must already hold, so the head and datapoints of a new
 * series commit or roll back together.
 */
package com.daltetra.gh.core.services.time_series;

import com.daltetra.gh.core.models.time_series.TimeSeriesDatapoint;
import com.daltetra.gh.core.models.time_series.TimeSeriesHead;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.time_series.ITimeSeriesDAO;
import com.daltetra.gh.core.storage.time_series.ITimeSeriesHeadDAO;
import com.daltetra.gh.core.utils.IdentifiersUtils;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TimeSeriesDataService implements ITimeSeriesDataService {
    @Autowired
    private ITimeSeriesHeadDAO timeSeriesHeadDAO;
    @Autowired
    private ITimeSeriesDAO timeSeriesDAO;

    @Override
    @GHMandatoryTransaction
    public List<TimeSeriesDatapoint> get(String timeSeriesId, @Nullable Long timestampMin, @Nullable Long timestampMax) throws IOException {
        return timeSeriesDAO.get(timeSeriesId, timestampMin, timestampMax);
    }

    /**
     * A series created this way has a null owner.
     */
    @Override
    @GHMandatoryTransaction
    public String create(Set<TimeSeriesDatapoint> datapoints) throws IOException {
        return create(datapoints, null);
    }

    /**
     * The head is written first, then the datapoints, all under the new id.
     */
    @GHMandatoryTransaction
    public String create(Set<TimeSeriesDatapoint> datapoints, @Nullable String owner) throws IOException {
        TimeSeriesHead head = new TimeSeriesHead();
        // The head DAO hands out the raw id, which is turned into a time series id before use.
        head.id = IdentifiersUtils.buildTimeSeriesId(timeSeriesHeadDAO.newId());
        head.owner = owner;
        timeSeriesHeadDAO.create(head);
        // Overwrites the series id of each given datapoint in place, so the caller's objects end
        // up carrying the new id.
        datapoints.forEach(datapoint -> datapoint.timeSeriesId = head.id);
        // Always upserts, whatever the push mode elsewhere.
        timeSeriesDAO.push(datapoints, true);
        return head.id;
    }

    @Override
    @GHMandatoryTransaction
    public void push(Set<TimeSeriesDatapoint> datapoints, boolean upsert) throws IOException {
        timeSeriesDAO.push(datapoints, upsert);
    }

    @Override
    @GHMandatoryTransaction
    public void delete(String timeSeriesId, @Nullable Long timestampMin, @Nullable Long timestampMax) throws IOException {
        timeSeriesDAO.delete(timeSeriesId, timestampMin, timestampMax);
    }
}
