/*
 * Asks for a row count of the query with the given id; limit is Long.MAX_VALUE unless one is
 * given.
 */
package com.daltetra.hproxy.model.hive;

public class CountRequest {
    public long limit = Long.MAX_VALUE;
    public String id = null;

    public CountRequest(String queryId) {
        this.id = queryId;
    }

    public CountRequest(String queryId, long limit) {
        this.limit = limit;
        this.id = queryId;
    }
    
    public CountRequest() {
        
    }
}
