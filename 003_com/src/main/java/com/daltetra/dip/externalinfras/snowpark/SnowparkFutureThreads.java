/*
 * Runs Snowpark endpoint listing as a background future. EndpointsListing opens a Snowflake SQL
 * connection on the given database and schema, using the deployer's infrastructure timeouts. It
 * lists the endpoints through SnowparkUtils and holds them for getResult.
 */
package com.daltetra.dip.externalinfras.snowpark;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.externalinfras.ExternalInfraEndpoint;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.security.DSSAuthCtx;

import java.util.List;

import org.jspecify.annotations.NonNull;

public class SnowparkFutureThreads {
    /**
     * Holds nested future classes only and cannot be instantiated from outside.
     */
    private SnowparkFutureThreads() {}

    public static class EndpointsListing extends FutureThread<List<ExternalInfraEndpoint>> {
        private final @NonNull DSSAuthCtx user;
        private final @NonNull SnowflakeConnection connection;
        private final @NonNull String database;
        private final @NonNull String schema;

        public EndpointsListing(@NonNull DSSAuthCtx user, @NonNull SnowflakeConnection connection, @NonNull String database, @NonNull String schema) {
            super(user);

            this.user = user;
            this.connection = connection;
            this.database = database;
            this.schema = schema;
        }

        /**
         * Stays null until execute completes; a listing that throws leaves it null.
         */
        private List<ExternalInfraEndpoint> result;
        private final FuturePayload futurePayload = new FuturePayload();

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        @Override
        public List<ExternalInfraEndpoint> getResult() {
            return result;
        }

        public void execute() throws Exception {
            // Try-with-resources closes the SQL wrapper once listing returns or throws, and any
            // exception then propagates out of execute.
            try (SQLConnectionProvider.SQLConnectionWrapper sqlConnectionWrapper = SnowparkUtils.createSQLWrapper_NT(connection, user, null, null, database, schema, DeployerUtils.getInfraConnectTimeout(), DeployerUtils.getInfraSocketTimeout())) {
                result = SnowparkUtils.listEndpoints_NT(sqlConnectionWrapper);
            }
        }
    }
}
