package com.daltetra.dip.transactions.ifaces;

/**
 * Something that is usable only until it is closed, committed or rolled back.
 */
public interface AlivenessCheckable {
    public boolean isAlive();
}
