package com.daltetra.dip.server.services.flowfilter;

import com.daltetra.dip.server.services.filtering.FlowFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public interface FlowFiltersDAO {
        
    /**
     * Wraps the list stored under "filters" in the JSON files. The no-arg form starts empty; the
     * other stores the given collection as is, without copying.
     */
    static class FlowFilterConfiguration {
        Collection<FlowFilter> filters;

        public FlowFilterConfiguration() {
            this.filters = new ArrayList<FlowFilter>();
        }

        public FlowFilterConfiguration(Collection<FlowFilter> filters) {
            super();
            this.filters = filters;
        }
    }
    
    void insert(FlowFilter filter, String projectKey, String user) throws IOException;

    FlowFilter getFilterById(String id, String projectKey) throws IOException;
    
    /**
     * @param user
     * @return active {@link FlowFilter} for the user if exists, null if user has no active filter.
     * @throws IOException 
     */
    FlowFilter getActiveFilterByUserUnsafe(String projectKey, String user) throws IOException;

    /**
     * @param user
     * @return <code>null</code> if there's no dirty filter for given user and projectKey.
     * @throws IOException 
     */
    FlowFilter getDirtyFilterByUserUnsafe(String projectKey, String user) throws IOException;

    /**
     * @param projectKey
     * @param user
     * @return filters that belongs to given projectKey and user
     * @throws IOException 
     */
    Collection<FlowFilter> getByUserAndProjectUnsafe(String projectKey, String user) throws IOException;

    /**
     * The file-based implementation ignores user and rewrites the file even if the id is absent.
     */
    void delete(String id, String projectKey, String user) throws IOException;

    void update(FlowFilter filter, String projectKey) throws IOException;
    
    /**
     * Delete every 'dirty' element for the specified user and projectKey 
     * @param projectKey
     * @param user
     * @throws IOException 
     */
    void deleteDirtyFiltersIfExist(String projectKey, String user) throws IOException;
}
