/*
 * Groups server-side endpoint settings into pool and SQL connection parts, each created with its
 * defaults so neither is null on a new instance.
 */
package com.daltetra.lambda.model.serverconfig;

public class EndpointServerSideConfig {
    public EndpointPoolConfig pool = new EndpointPoolConfig();
    public SQLEndpointServerSideConfig sql = new SQLEndpointServerSideConfig();

    public static class SQLEndpointServerSideConfig {
        /*
         * Times are in milliseconds
         */
        public long connectionsEvictionTimeMS = 60000;
        /**
         * At the defaults, this 30000 ms interval is half the 60000 ms eviction time.
         */
        public long evictionIntervalMS = 30000;
        public int maxPooledConnections = 10;
    }
}
