/*
 * The join kinds that the join-like status and output role code checks against.
 */
package com.daltetra.dip.dataflow.exec.joinlike;

/**
 * Types of join.
 */
public enum JoinType {
    INNER,
    LEFT,
    RIGHT,
    FULL,
    CROSS,
    LEFT_ANTI,
    RIGHT_ANTI,
    ADVANCED
}
