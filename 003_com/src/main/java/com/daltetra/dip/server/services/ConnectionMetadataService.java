/*
 * Stores per-connection informational messages inside connection metadata records and passes other
 * metadata reads and writes straight to the DAO. saveMessages loads every record keyed by
 * connection name. It merges each non-empty message set into the matching record, creating a
 * record when none exists, then writes the whole set back in a single save call.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.ConnectionMetadataDAO;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConnectionMetadataService {

    @Autowired
    private ConnectionMetadataDAO connectionMetadataDAO;

    /**
     * Save all connections messages at once.
     */
    public void saveMessages(Map<String, InfoMessage.InfoMessages> messagesPerConnection) throws IOException {
        // The merge works on this complete map, so records of connections missing from the input
        // are written back along with the changed ones.
        Map<String, ConnectionMetadataDAO.ConnectionMetadata> metadataPerConnection = connectionMetadataDAO.getAll();

        /*
         * Save messages as metadata.
         * If some metadata does not exist for a connection, create a new ConnectionMetadata object.
         */
        for (Map.Entry<String, InfoMessage.InfoMessages> connectionAndMessages : messagesPerConnection.entrySet()) {
            // Skipping here means a record's earlier messages stay in place rather than being
            // cleared by an empty set.
            if (connectionAndMessages.getValue().messages.isEmpty()) {
                /*
                 * Don't attach empty messages. Better to leave it unset.
                 */
                continue;
            }
            ConnectionMetadataDAO.ConnectionMetadata connectionMetadata = metadataPerConnection.get(connectionAndMessages.getKey());
            if (connectionMetadata == null) {
                connectionMetadata = new ConnectionMetadataDAO.ConnectionMetadata();
                connectionMetadata.dssConnectionName = connectionAndMessages.getKey();
                // Adding the new record to the map is what includes it in the final save of the
                // map's values.
                metadataPerConnection.put(connectionAndMessages.getKey(), connectionMetadata);
            }
            // The record takes the incoming message set itself, replacing any messages it held
            // before.
            connectionMetadata.messages = connectionAndMessages.getValue();
        }

        connectionMetadataDAO.save(metadataPerConnection.values());
    }

    public ConnectionMetadataDAO.ConnectionMetadata getConnectionMetadata(String connectionName) throws IOException {
        // Loads every record and picks one by name, giving null for a name with no record.
        return connectionMetadataDAO.getAll().get(connectionName);
    }

    public Map<String, ConnectionMetadataDAO.ConnectionMetadata> getAllConnectionsMetadata() throws IOException {
        return connectionMetadataDAO.getAll();
    }

    public void save(Collection<ConnectionMetadataDAO.ConnectionMetadata> metadata) throws IOException {
        connectionMetadataDAO.save(metadata);
    }

    public void save(ConnectionMetadataDAO.ConnectionMetadata mc) throws IOException {
        connectionMetadataDAO.save(mc);
    }
}
