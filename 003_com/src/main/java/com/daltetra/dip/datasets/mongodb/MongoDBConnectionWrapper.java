/*
 * Opens a MongoDB client and a database handle for a named connection, built either from a
 * connection URI or from host, port and database fields. The static get looks the connection up
 * for the caller's auth context and passes it to the constructor. The constructor resolves the
 * basic credential, builds the client and then selects the database. In URI mode, separately given
 * credentials are spliced URL-encoded into the URI; in host mode they become a MongoCredential.
 * The wrapper owns the client, so callers must close it.
 */
package com.daltetra.dip.datasets.mongodb;

import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.MongoDBConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.annotations.VisibleForTesting;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;
import org.bson.BsonDocument;
import org.bson.BsonInt32;

public class MongoDBConnectionWrapper implements Closeable {

    /**
     * The constructor sets all three fields; db belongs to client and cannot be used once close
     * has run.
     */
    public MongoClient client;
    public MongoDatabase db;
    public MongoDBConnection connection;

    /**
     * Fetches the connection definition as seen by authCtx from the Spring-managed ConnectionsDAO,
     * requiring a MongoDBConnection, and opens a new wrapper, so each call creates a new client.
     */
    public static MongoDBConnectionWrapper get(AuthCtx authCtx, String connectionName) throws IOException, DKUSecurityException {
        ConnectionsDAO connectionsDAO = SpringUtils.getBean(ConnectionsDAO.class);
        MongoDBConnection conn = connectionsDAO.getMandatoryConnectionAs(authCtx, connectionName, MongoDBConnection.class);
        return new MongoDBConnectionWrapper(authCtx, conn);
    }

    @VisibleForTesting
    static ConnectionString buildConnectionString(String uri, ICredentialsService.BasicCredential credential) {
        ConnectionString connectionString;
        if (credential == null || (StringUtils.isBlank(credential.user) && StringUtils.isBlank(credential.password))) {
            connectionString = new ConnectionString(uri);
        } else {
            try {
                if (new URI(uri).getUserInfo() != null) {
                    throw ErrorContext.iaef("If you are providing a username and password separately, make sure to remove them from the connection URI: %s",
                               uri);
                }
                StringBuilder uriStringBuilder = new StringBuilder(uri);
                // Because user can be any string, we URL encode them to be sure the uri is valid
                String user = credential.user == null ? "" : URLEncoder.encode(credential.user, StandardCharsets.UTF_8);
                String password = credential.password == null ? "" : URLEncoder.encode(credential.password, StandardCharsets.UTF_8);
                uriStringBuilder.insert(uri.indexOf("//") + 2, user + ":" + password + "@");
                connectionString = new ConnectionString(uriStringBuilder.toString());
            } catch (URISyntaxException e) {
                throw ErrorContext.iaef("Invalid URI: %s", uri);
            }
        }
        return connectionString;
    }

    private void checkNotBlank(String str, String err, String arg) {
        if (StringUtils.isBlank(str)) throw ErrorContext.iaef(err, arg);
    }

    /**
     * Resolves the credential once, then picks URI mode or host mode from conn.params.useURI; both
     * modes throw an illegal-argument error before any client exists if the database name is
     * blank.
     */
    public MongoDBConnectionWrapper(AuthCtx authCtx, MongoDBConnection conn) throws IOException, DKUSecurityException {
        connection = conn;

        ICredentialsService.BasicCredential cred = conn.getFullyResolvedCredentials_fsLike(
                new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), ICredentialsService.BasicCredential.class);

        String dbName;
        if(conn.params.useURI) {
            String uri = conn.params.uri;

            checkNotBlank(uri, "missing connection URI for MongoDB connection %s", conn.name);
            ConnectionString connectionString = buildConnectionString(uri, cred);
            // The database must come from the URI path; a URI without one gives null, mapped to an
            // empty string so the blank check below fails with a clear message.
            dbName = connectionString.getDatabase() != null ? connectionString.getDatabase() : "";
            checkNotBlank(dbName, "missing database in MongoDB connection URI for connection %s", conn.name);

            client = MongoClients.create(connectionString);
        } else {
            String host = conn.params.host;
            dbName = conn.params.db;

            checkNotBlank(host, "missing host for MongoDB connection %s", conn.name);
            checkNotBlank(dbName, "missing database for MongoDB connection %s", conn.name);
            
            ServerAddress addr;
            // A port of zero or below falls back to the driver's default MongoDB port, 27017.
            if(conn.params.port > 0) {
                addr = new ServerAddress(host, conn.params.port);
            } else {
                addr = new ServerAddress(host);
            }

            MongoClientSettings.Builder mongoClientSettingsBuilder = MongoClientSettings.builder();
            // The address is rendered as host:port and wrapped in a connection string so the
            // settings builder takes its cluster settings from it.
            ConnectionString connectionString = new ConnectionString("mongodb://" + addr);
            mongoClientSettingsBuilder.applyConnectionString(connectionString);

            // Credentials are attached only when a user is present, and the configured database
            // name doubles as the authentication database.
            if (cred != null && StringUtils.isNotBlank(cred.user)) {
                // A missing password is passed as an empty one
                char[] pwd;
                if (cred.password != null) {
                    pwd = cred.password.toCharArray();
                } else {
                    pwd = new char[0];
                }
                mongoClientSettingsBuilder.credential(MongoCredential.createCredential(cred.user, dbName, pwd));
            }

            MongoClientSettings mongoClientSettings = mongoClientSettingsBuilder.build();
            client = MongoClients.create(mongoClientSettings);
        }

        // If selecting the database throws, the client created above is closed before rethrowing
        // so it does not leak.
        try {
            db = client.getDatabase(dbName);
        } catch (Throwable t) {
            client.close();
            throw t;
        }
    }

    @Override
    public void close() throws IOException {
        client.close();
    }

    /**
     * Sends a ping command to the selected database; a failure surfaces as the driver's exception.
     */
    public void test() {
        db.runCommand(new BsonDocument("ping", new BsonInt32(1)));
    }
}
