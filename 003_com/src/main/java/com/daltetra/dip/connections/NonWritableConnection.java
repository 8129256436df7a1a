package com.daltetra.dip.connections;

/**
 * Interface on connections that cannot be written to
 */
public interface NonWritableConnection {
}
