/*
 * Keeps all PostgreSQL connection behaviour and changes only the reported type, to "AlloyDB".
 */
package com.daltetra.dip.connections;

public class AlloyDBConnection extends PostgreSQLConnection {
    public static final String connectionType = "AlloyDB";

    @Override
    public String getType() {
        return connectionType;
    }
}
