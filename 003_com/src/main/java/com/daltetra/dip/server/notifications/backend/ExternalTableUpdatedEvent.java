/*
 * Signals that a table reached through a connection was updated, identified by the connection and
 * the table's key. The updated column, description and remarks are each optional and null when not
 * given, so receivers must check them before use.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;

import org.jspecify.annotations.Nullable;

public class ExternalTableUpdatedEvent extends BackendEvent {

    public static final String NAME = "external-table-updated";
    public final DSSConnection connection;
    public final DatabaseObjectKey tableKey;
    public final @Nullable SchemaColumn updatedColumn;
    public final @Nullable String tableDescription;
    public final @Nullable String tableRemarks;

    public ExternalTableUpdatedEvent(DSSConnection connection, DatabaseObjectKey tableKey, @Nullable SchemaColumn updatedColumn,
                                   @Nullable String tableDescription, @Nullable String tableRemarks) {
        this.connection = connection;
        this.tableKey = tableKey;
        this.updatedColumn = updatedColumn;
        this.tableDescription = tableDescription;
        this.tableRemarks = tableRemarks;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
