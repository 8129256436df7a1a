/*
 * Storage contract for streaming endpoints: the standard DAO operations, plus a list of the names
 * in use with one endpoint excluded by id.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;

import java.io.IOException;
import java.util.List;

public interface StreamingEndpointsDAO extends IStandardDAO<StreamingEndpoint> {
    List<String> listUsedNames(String excludeEndpointId) throws IOException;

    @Override
    void save(StreamingEndpoint streamingEndpoint) throws IOException;
}
