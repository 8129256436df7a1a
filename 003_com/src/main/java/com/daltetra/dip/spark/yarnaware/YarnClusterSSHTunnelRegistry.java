/*
 * Keeps one shared SSH tunnel per connection name and counts how many callers hold it.
 * setLocalPort must be called first with a non-negative port, because both getOrCreate overloads
 * throw IllegalStateException while the port is still -1. getOrCreate returns the tunnel already
 * stored for the name, or builds one bound to the single shared local port, and raises its count.
 * give lowers the count and, once it reaches zero, removes the tunnel from the map and closes it.
 * The map is read and changed only inside methods synchronized on the class, so lookup, creation
 * and counting happen as one step.
 */
package com.daltetra.dip.spark.yarnaware;

import com.daltetra.dip.connections.SSHConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Maps;
import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class YarnClusterSSHTunnelRegistry {
    /**
     * Map key compared by connection name alone, so two keys built from the same name find the
     * same tunnel.
     */
    public static class Key {
        public final String connectionName;

        public Key(String host) {
            this.connectionName = host;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Null-safe: a null name contributes 0, giving 31 * 1 + 0 = 31.
            result = prime * result + ((connectionName == null) ? 0 : connectionName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Key other = (Key) obj;
            // StringUtils.equals treats two null names as equal, matching the hashCode of 31 for
            // both.
            return StringUtils.equals(connectionName, other.connectionName);
        }
        
    }
    /**
     * Plain HashMap, relying on the class-level synchronization of give and getOrCreate.
     */
    private static Map<Key, YarnClusterSSHTunnel> tunnels = Maps.newHashMap();
    
    /**
     * -1 marks the port as not yet set.
     */
    private static int localPort = -1;

    @SuppressWarnings("unusable-by-js")
    public static void setLocalPort(int port) {
        localPort = port;
    }

    @SuppressWarnings("unusable-by-js")
    public static synchronized void give(YarnClusterSSHTunnel tunnel) {
        // Counts down first, so a tunnel obtained twice stays open after the first give and is
        // closed only on the second.
        tunnel.refCount --;
        if (tunnel.refCount <= 0) {
            String connectionName = tunnel.getConnectionName();
            logger.info("Remove tunnel on connection " + connectionName + " for port " + localPort);
            // A fresh Key works for removal because equality depends only on the name.
            tunnels.remove(new Key(connectionName));
            // Removed before closing, so a later getOrCreate for this name builds a new tunnel
            // instead of returning the closed one.
            tunnel.close();
        }
    }

    @SuppressWarnings("unusable-by-js")
    public static synchronized YarnClusterSSHTunnel getOrCreate(AuthCtx authCtx, String connectionName, String bindAddress) throws IOException, DKUSecurityException, JSchException {
        if (localPort < 0) {
            throw new IllegalStateException("Port not initialized");
        }
        Key key = new Key(connectionName);
        YarnClusterSSHTunnel tunnel = tunnels.get(key);
        if (tunnel == null) {
            logger.info("Create tunnel on connection " + connectionName + " for host " + bindAddress + " port " + localPort);
            // If the constructor throws, nothing is stored and no count is changed.
            tunnel = new YarnClusterSSHTunnel(authCtx, connectionName, bindAddress, localPort);
            tunnels.put(key, tunnel);
        }
        tunnel.refCount ++;
        return tunnel;
    }

    @SuppressWarnings("unusable-by-js")
    public static synchronized YarnClusterSSHTunnel getOrCreate(AuthCtx authCtx, SSHConnection connection, String bindAddress) throws IOException, DKUSecurityException, JSchException {
        if (localPort < 0) {
            throw new IllegalStateException("Port not initialized");
        }
        // Keyed by connection.name, so this overload shares map entries with the String overload
        // for the same name.
        Key key = new Key(connection.name);
        YarnClusterSSHTunnel tunnel = tunnels.get(key);
        if (tunnel == null) {
            logger.info("Create tunnel on connection " + connection.name + " for host " + bindAddress + " port " + localPort);
            tunnel = new YarnClusterSSHTunnel(authCtx, connection, bindAddress, localPort);
            tunnels.put(key, tunnel);
        }
        tunnel.refCount ++;
        return tunnel;
    }
    private static Logger logger = Logger.getLogger("dku.spark.yarn-cluster.tunnels");
}
