/*
 * Serves a fixed ExecutionResults through the IQueryHandler operations without touching any Hive
 * connection. Every fetch returns the same results object whatever offset and limit are asked, the
 * count comes from its row list, and the state is always READY_TO_FETCH, so callers waiting for a
 * state change return at once. Lifecycle, timing and log methods do nothing or return constants,
 * and each future handed out is already complete.
 */
package com.daltetra.hproxy.server.hive.executor;

import com.daltetra.hproxy.model.hive.ColumnSchema;
import com.daltetra.hproxy.model.hive.ExecutionQuery;
import com.daltetra.hproxy.model.hive.ExecutionResults;
import com.daltetra.hproxy.model.hive.QueryStatus;
import com.daltetra.hproxy.model.hive.ResultCount;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Special IQueryHandler which does not actually execute anything on the Hive connection. 
 */
public class DebugQueryHandler implements IQueryHandler {

    private final ExecutionResults results;

    private final String identifier;
    
    private final ExecutionQuery query;
    
    
    /**
     * Create a debug query which will return the given ExecutionResults
     */
    public DebugQueryHandler(String identifier, ExecutionQuery query, ExecutionResults results) {
        this.identifier = identifier;
        this.query = query;
        this.results = results;
    }
    
    /**
     * Create a debug query which will return
     * a column called "column" containing the given strings
     */
    public DebugQueryHandler(String identifier, ExecutionQuery query, String... strings) {
        this(identifier, query, makeSimpleResults(strings));
    }
    
    /**
     * Builds a one-column string result with one row per argument, starting at offset 0; for "a"
     * and "b" the rows are {"a"} and {"b"}, and no arguments gives an empty row list.
     */
    private static ExecutionResults makeSimpleResults(String... strings) {
        ExecutionResults results = new ExecutionResults();
        
        results.columns = Lists.newArrayList(new ColumnSchema().withName("column").withType("string"));
        results.rows = Lists.newArrayList();
        results.firstRowOffset = 0;
        for (String string: strings) {
            results.rows.add(new String[] { string });
        }
        
        return results;
    }
    
    
    @Override
    public void startExecution() {        
    }
    
    @Override
    public List<ColumnSchema> getSchema() {
        // The schema comes straight from the supplied results, so it is null whenever their
        // columns are.
        return results.columns;
    }
    
    @Override
    public Future<Long> getLowerBoundOnCount() {
        // Fixed lower bound of 1000, whatever number of rows the results hold.
        return new FakeFuture<Long>(new Long(1000L));
    }
    
    @Override
    public Future<ExecutionResults> fetchResult(long from, long limit) {
        // Both from and limit are ignored, so the full result comes back on every call.
        return new FakeFuture<ExecutionResults>(results);
    }

    @Override
    public Future<ResultCount> countResults(long limit) {
        // Counts every row held and ignores limit, so results.rows must not be null here.
        return new FakeFuture<ResultCount>(new ResultCount(results.rows.size()));
    }
    

    @Override
    public void kill() { } 

    @Override
    public void release() { } 

    @Override
    public String getDeathReason() { return "can't die"; }

    
    @Override
    public String getIdentifier() { return identifier; }

    @Override
    public String getLogTail() { return ""; } 
    
    @Override
    public void setMaxIdleTime(long maxIdleTime) { } 

    @Override
    public long getMaxIdleTime() { return 0; } 
    
    @Override
    public void updateLastUsedTime() { } 
    
    @Override
    public long getStartTime() { return 0; } 

    @Override
    public long getLastUsedTime() { return 0; } 
    
    @Override
    public long getFinishTime() { return 0; }

    @Override
    public QueryStatus.HiveQueryState getState() {
        return QueryStatus.HiveQueryState.READY_TO_FETCH;
    } 
    
    @Override
    public ExecutionQuery getQuery() { return query; }
    
    @Override
    public void injectLogMessage(String message) { } 

    @Override
    public QueryStatus.HiveQueryState waitForNextState(long timeout) throws InterruptedException {
        // Returns at once with the fixed state and ignores the timeout, because the state never
        // changes.
        return getState();
    }

    @Override
    public void update() { } 

    @Override
    public boolean isFetching() { return false; } 

    
    /**
     * Future wrapping a value that already exists: it always reports done, is never cancelled, and
     * get returns the value at once whatever timeout is given.
     */
    private class FakeFuture<T> implements Future<T> {
        private final T result;
        
        public FakeFuture(T result)  {
            this.result = result;
        }
        
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancelling never succeeds because the value is already present.
            return false;
        }

        @Override
        public T get() throws InterruptedException, ExecutionException {
            return result;
        }

        @Override
        public T get(long timeout, TimeUnit unit) throws InterruptedException,
                ExecutionException, TimeoutException {
            return result;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }
    };
}
