/*
 * Builds a connection from a host, port and database only, with an empty resolved-credentials
 * object and no user. It then checks that the client the wrapper opens lists exactly that one
 * server address.
 */
package com.daltetra.dip.datasets.mongodb;

import com.daltetra.dip.connections.MongoDBConnection;
import com.google.gson.JsonObject;
import com.mongodb.ServerAddress;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The client that a MongoDB connection opens for its datasets. */
class MongoDBConnectionWrapperTest {

    @Test
    void aConnectionByHostAndPortWithNoUserOpensItsClientOnThatHostAndPort() throws Exception {
        MongoDBConnection conn = new MongoDBConnection();
        conn.name = "mongo";
        conn.params.host = "localhost";
        // 27099 is not MongoDB's default port 27017, so a match shows that the configured port is
        // used and not a default.
        conn.params.port = 27099;
        conn.params.db = "sales";
        conn.forceResolvedCredentials_forTests = new JsonObject();
        try (MongoDBConnectionWrapper wrapper = new MongoDBConnectionWrapper(null, conn)) {
            // The host list is read from the client's cluster settings, which hold the addresses
            // it was configured with.
            assertEquals(List.of(new ServerAddress("localhost", 27099)), wrapper.client.getClusterDescription().getClusterSettings().getHosts());
        }
    }
}
