/*
 * Status of a query on the server: its id, the query, one of five states, an error message and an
 * idle timeout.
 */
package com.daltetra.hproxy.model.hive;

public class QueryStatus {
    public static enum HiveQueryState {
        READY_TO_EXECUTE,
        EXECUTING_QUERY,
        READY_TO_FETCH,
        DEAD,
        COMPLETE,
    }

    public String id;
    public ExecutionQuery query;
    public HiveQueryState state;
    public String errorMessage;

    public long idleTimeout;
}
