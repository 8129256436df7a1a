/*
 * Server-side settings for a SQL query endpoint: one named connection and an ordered list of
 * queries, each with its input parameters and options.
 */
package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SQLQueryEndpointConfig extends LambdaEndpointConfig implements EndpointWithConnections {

    public String connection;

    @Override
    public List<String> getConnections() {
        // Always a one-element list, even when connection is null, since singletonList accepts a
        // null element.
        return Collections.singletonList(connection);
    }

    public static class SQLQueryEndpointParam {
        public String name;
    }

    public static class SQLQueryEndpointQuery {
        public List<SQLQueryEndpointParam> inputParameters = new ArrayList<>();
        public String query;
        public boolean postCommit;
        public int maxResults = -1;
    }

    public List<SQLQueryEndpointQuery> queries = new ArrayList<>();
}
