/*
 * Fetches and prepares the stored connection that a file-system provider type needs. Provider
 * types whose name starts with fsprovider_ get no connection at all.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class FSProviderConnectionFactory {
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private PasswordEncryptionService symetricCryptoService;

    /**
     * Fills the two autowired fields through SpringUtils in the constructor, so instances work
     * when created with new.
     */
    public FSProviderConnectionFactory() {
        SpringUtils.getInstance().autowire(this);
    }

    public DSSConnection getConnectionForProvider(String providerType, AuthCtx authCtx, AbstractFSDatasetHandler.AbstractFSConfig params,
                                                  String description) throws IOException, DKUSecurityException {
        return getConnectionForProvider(providerType, authCtx, params.connection, description);
    }

    /**
     * For fsprovider_ types this returns null without reading connectionName. Every other type
     * needs a non-blank connection name, or IllegalArgumentException quoting description is
     * thrown; the fetched connection is then prepared before it is returned.
     */
    public DSSConnection getConnectionForProvider(String providerType, AuthCtx authCtx, String connectionName,
            String description) throws IOException, DKUSecurityException {
        DSSConnection connection;
        if (providerType.startsWith("fsprovider_")) {
            connection = null;
        } else {
            if (StringUtils.isBlank(connectionName)) {
                throw new IllegalArgumentException("No connection set for " + description);
            }
            connection = connectionsDAO.getMandatoryConnection(authCtx, connectionName);
            prepareConnectionForProvider(providerType, authCtx, connection);
        }
        return connection;
    }

    /**
     * providerType and authCtx are not used; the call only delegates to the connection's own
     * preparation.
     */
    public void prepareConnectionForProvider(String providerType, AuthCtx authCtx, DSSConnection connection) throws IOException {
        connection.prepareConnectionForProvider();
    }

    private static final Logger logger = Logger.getLogger("dip.provider.connection.prepare");
}
