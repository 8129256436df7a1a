package com.daltetra.dip.dao.impl;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * Connections held in memory and set by hand for each thread; a thread sees only the connections
 * set on it, and none until then.
 */
public class ThreadLocalManualConnectionsDAO extends ConnectionsDAO {
    private final ThreadLocal<Map<String, DSSConnection>> connections = ThreadLocal.withInitial(HashMap::new);

    public void set(Map<String, DSSConnection> connections) {
        this.connections.set(connections);
    }

    @Override
    protected ConnectionsFile read() {
        ConnectionsFile cf = new ConnectionsFile();
        cf.connections = new HashMap<>(connections.get());
        return cf;
    }

    @Override
    protected ConnectionsFile readUnsafe() {
        ConnectionsFile cf = new ConnectionsFile();
        cf.connections = connections.get();
        return cf;
    }

    @Override
    protected void write(ConnectionsFile cf) {
        connections.set(new HashMap<>(cf.connections));
    }
}
