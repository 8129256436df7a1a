/*
 * A query to run: the user query, its init queries and execution params that start with forceMr
 * false and no extra configuration.
 */
package com.daltetra.hproxy.model.hive;

public class ExecutionQuery {

    public String userQuery = "";
    public String[] initQueries = new String[0];
    public ExecutionQueryParams params = new ExecutionQueryParams();
    
    public ExecutionQuery(String userQuery, String[] initQueries) {
        this.userQuery = userQuery;
        this.initQueries = initQueries;
    }  
}
