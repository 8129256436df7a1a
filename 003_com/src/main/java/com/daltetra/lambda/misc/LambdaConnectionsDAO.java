package com.daltetra.lambda.misc;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.dataload.DataLoadManager;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Connections of the API node: the remapped connections of its server.json, plus its bundled-data
 * connection under the name DataLoadManager.BUNDLED_CONNECTION. They are managed from the design
 * node, so the API node never writes them.
 */
public class LambdaConnectionsDAO extends ConnectionsDAO {
    @Autowired private LambdaContext lambdaContext;

    @Override
    protected ConnectionsFile read() throws IOException {
        ConnectionsFile cf = new ConnectionsFile();
        LambdaServerConfig config = lambdaContext.getConfigOrNull();
        if (config != null) {
            cf.connections.putAll(config.remappedConnections);
            if (config.bundledConnection != null) {
                cf.connections.put(DataLoadManager.BUNDLED_CONNECTION, config.bundledConnection);
            }
        }
        return cf;
    }

    @Override
    protected ConnectionsFile readUnsafe() throws IOException {
        return read();
    }

    @Override
    protected void write(ConnectionsFile connectionsFile) throws IOException {
        throw new UnsupportedOperationException("The connections of the API node are read-only");
    }
}
