package com.daltetra.dip.transactions.ifaces;

/**
 * How a read transaction is isolated from commits made while it runs.
 */
public enum IsolationLevel {
    /** Holds a read lock for its whole life: no commit lands while it is open. */
    ISOLATED,
    /** Locks each read on its own: a commit may land between two reads. */
    YOLO
}
