package com.daltetra.dip.dao.impl;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * Connections held in memory, filled in by the code that starts the process (e.g. a Spark driver)
 * instead of being read from the configuration.
 */
public class ManualConnectionsDAO extends ConnectionsDAO {
    public Map<String, DSSConnection> map = new HashMap<>();

    @Override
    protected synchronized ConnectionsFile read() {
        ConnectionsFile cf = new ConnectionsFile();
        cf.connections = new HashMap<>(map);
        return cf;
    }

    @Override
    protected synchronized ConnectionsFile readUnsafe() {
        ConnectionsFile cf = new ConnectionsFile();
        cf.connections = map;
        return cf;
    }

    @Override
    protected synchronized void write(ConnectionsFile cf) {
        map = new HashMap<>(cf.connections);
    }
}
