/*
 * Asks for rows of the query with the given id, with from defaulting to 0 and limit to
 * Long.MAX_VALUE.
 */
package com.daltetra.hproxy.model.hive;

public class FetchRequest {
    public String id = null;
    public long from = 0L;
    public long limit = Long.MAX_VALUE;
    
    public FetchRequest(String queryId) {
        this.id = queryId;
    }
    
    public FetchRequest(String queryId, long from, long limit) {
        this.id = queryId;
        this.from = from;
        this.limit = limit;
    }

    public FetchRequest() {
        
    }
}
