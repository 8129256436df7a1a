/*
 * The three write modes; WRITE_TRUNCATE is the load options' default.
 */
package com.daltetra.dip.sql.bigquery;

public enum WriteDisposition {
    WRITE_TRUNCATE,
    WRITE_APPEND,
    WRITE_EMPTY,
}
