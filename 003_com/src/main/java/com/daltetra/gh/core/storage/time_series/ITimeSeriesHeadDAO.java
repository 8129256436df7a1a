/*
 * Declares the storage operations on time series heads: id creation, existence checks, creation,
 * lookup by id, streamed listing of several ids and removal of an owner.
 */
package com.daltetra.gh.core.storage.time_series;

import com.daltetra.gh.core.models.time_series.TimeSeriesHead;

import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

public interface ITimeSeriesHeadDAO {
    String newId() throws IOException;

    boolean exists(String id) throws IOException;

    void create(TimeSeriesHead timeSeriesHead) throws IOException;

    TimeSeriesHead get(String id) throws IOException;

    /**
     * Returns a Stream rather than a List for the heads of the given ids.
     */
    Stream<TimeSeriesHead> listTimeSeriesHeadStream(List<String> timeSeriesHeads) throws IOException;

    void deleteOwnersFromTimeSeriesHeads(String owner) throws IOException;
}
