/*
 * Resolves a connection id into the provider type that handles it, returned in a small holder. Ids
 * matching the virtual-connection pattern take their type from the pattern's first capture group
 * and are marked custom, with no lookup. Other ids are loaded through the injected DAO.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;
import java.util.regex.Matcher;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FSProviderService {
    @Autowired
    private ConnectionsDAO connectionsDAO;

    /**
     * Result holder; connection stays null whenever isCustom is true.
     */
    public static class FSProviderTypeProvider {
        public String connectionId;
        public String providerType;
        public DSSConnection connection;

        public boolean isCustom;
    }

    public FSProviderTypeProvider getFSProviderTypeProvider(AuthCtx authCtx, String connectionId)
            throws IOException, DKUSecurityException {
        FSProviderTypeProvider ret = new FSProviderTypeProvider();
        ret.connectionId = connectionId;
        Matcher matcher = ConnectionsDAO.virtualConnectionPattern.matcher(connectionId);
        if (matcher.matches()) {
            ret.providerType = matcher.group(1);
            ret.isCustom = true;
        } else {
            // Only ids that fail the pattern reach the DAO, which receives the caller's auth
            // context.
            DSSConnection c = connectionsDAO.getMandatoryConnection(authCtx, connectionId);
            ret.connection = c;
            ret.providerType = c.getMainManagedDatasetType();
            ret.isCustom = false;
        }
        return ret;
    }
}
