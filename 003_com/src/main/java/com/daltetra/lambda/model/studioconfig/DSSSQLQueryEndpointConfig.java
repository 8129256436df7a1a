/*
 * Design-side config for a SQL query endpoint: one connection, the queries it runs and test
 * queries. Implementing ParamsWithSelectableConnection lets LambdaService.collectConnectionUsers
 * find it and read or change the connection through getConnection and setConnection, while
 * collectConnectionUsage reports it.
 */
package com.daltetra.lambda.model.studioconfig;

import com.daltetra.dip.datasets.DatasetConnectionUtils;
import com.daltetra.dip.recipes.ParamsWithSelectableConnection;
import com.daltetra.dip.server.services.TaggableObjectsService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DSSSQLQueryEndpointConfig extends DSSLambdaEndpointConfig implements ParamsWithSelectableConnection {

    public String connection;

    @Override
    public String getConnection() {
        return connection;
    }

    @Override
    public void setConnection(String connection) {
        this.connection = connection;
    }

    @Override
    public DatasetConnectionUtils.UsedConnection collectConnectionUsage(TaggableObjectsService.TaggableObject object) {
        // Null, empty or whitespace-only connections count as no usage and return null; otherwise
        // one usage naming this connection, with null as the second argument. The object argument
        // is not consulted.
        if (StringUtils.isNotBlank(connection)) {
            return new DatasetConnectionUtils.UsedConnection(connection, null);
        } else {
            return null;
        }
    }


    public static class DSSSQLQueryEndpointParam {
        public String name;
    }

    /**
     * Same fields as SQLQueryEndpointConfig.SQLQueryEndpointQuery, including the maxResults
     * default of -1.
     */
    public static class DSSSQLQueryEndpointQuery {
        public List<DSSSQLQueryEndpointParam> inputParameters = new ArrayList<>();
        public String query;
        public boolean postCommit;
        public int maxResults = -1;
    }

    public List<DSSSQLQueryEndpointQuery> queries = new ArrayList<>();
    public List<ApiEndpointQuery> testQueries = new ArrayList<>();
}
