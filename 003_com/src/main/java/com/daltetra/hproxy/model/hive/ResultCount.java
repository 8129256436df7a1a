/*
 * A row count plus a hasMore flag; the defaults are 0 and false, and the one-argument constructor
 * leaves hasMore false.
 */
package com.daltetra.hproxy.model.hive;

public class ResultCount {
    public long count = 0L;
    public boolean hasMore = false;
    
    public ResultCount(long count) {
        this.count = count;
    }
    
    public ResultCount(long count, boolean hasMore) {
        this.hasMore = hasMore;
        this.count = count;
    }

    public ResultCount() {
        
    }
}
