package com.daltetra.dip.connections;

/**
 * Marker interface for connections which refer to a streaming source
 */
public interface StreamingConnection {
}
