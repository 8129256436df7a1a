/*
 * Pushes table and column descriptions into SQL databases, either for any table addressed by a
 * DatabaseObjectKey or for a dataset through its dataset handler. The external-table methods open
 * their own connection and check that the table exists before writing. They log every failure,
 * including thrown exceptions, and add it to the caller's InfoMessages as an error instead of
 * throwing. The dataset-based methods do nothing unless the dataset is SQL and its config mode is
 * "table". getColumnsWithEditedComments works out which columns of an updated schema need their
 * comment written, matching names case-insensitively.
 */
package com.daltetra.dip.server.datasets;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.SQLCodes;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.utils.DKULogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class SQLCommentService {

    private final static DKULogger logger = DKULogger.getLogger("dku.datasets.sql.comments");

    /**
     * Add the comment to the specified Table in the external database.
     * If the table does not exists, an error message is generated
     */
    public void addCommentToExternalTable(AuthCtx authCtx, DatabaseObjectKey tableKey, String comment, InfoMessage.InfoMessages messages) {
        // The connection is looked up by the key's connection name and opened as authCtx;
        // try-with-resources closes it on every path, including the error branch.
        try (SQLConnectionProvider.SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(tableKey.connectionName, authCtx, null)) {
            SQLDialect dialect = conn.getDialect();

            // Checking existence first turns a missing table into a specific error message naming
            // catalog.schema.name, rather than a database failure.
            if (dialect.tableExists(authCtx, conn.getConnectionData(), conn, tableKey.catalog, tableKey.schema, tableKey.name)) {
                // The dialect truncates the comment before it is sent, so long descriptions may be
                // stored shortened.
                dialect.tryAddCommentToTable(conn, tableKey, dialect.truncateDescription(comment, tableKey.name, true), messages);
            } else {
                String errorMessage = "The Table " + tableKey.catalog + "." + tableKey.schema + "." + tableKey.name + " does not exist";
                logger.error(errorMessage);
                messages.addMessage(InfoMessage.error(SQLCodes.ERR_SQL_CANNOT_SYNC_TABLE_DESC, errorMessage));
            }
        } catch (Exception e) {
            // Any exception, including failure to open the connection, ends here, so this method
            // never throws checked exceptions; e.getMessage() may be null and is passed on as is.
            logger.error("Failed to add comment to external table", e);
            messages.addMessage(InfoMessage.error(SQLCodes.ERR_SQL_CANNOT_SYNC_TABLE_DESC, e.getMessage()));
        }
    }

    public void addCommentToTable(SerializedDataset dataset, String comment, AuthCtx authCtx)
            throws SQLException, DKUSecurityException, InterruptedException {

        // Messages go into a fresh InfoMessages that is then dropped, so callers of this overload
        // only see failures that are thrown.
        addCommentToTable(dataset, comment, authCtx, new InfoMessage.InfoMessages());
    }

    public void addCommentToTable(SerializedDataset dataset, String comment, AuthCtx authCtx, InfoMessage.InfoMessages messages)
            throws SQLException, DKUSecurityException, InterruptedException {
        if(DatasetInspector.isSQL(dataset)) {
            // The cast relies on isSQL meaning the params are an AbstractSQLConfig; mode must be
            // non-null for the equals call below.
            AbstractSQLDatasetHandler.AbstractSQLConfig config = (AbstractSQLDatasetHandler.AbstractSQLConfig) dataset.getParams();
            if(config.mode.equals("table")) {
                // Table mode is expected to yield a table handler; the handler is closed when the
                // block exits, even if writing the comment throws.
                try(AbstractSQLTableDatasetHandler handler = (AbstractSQLTableDatasetHandler)DatasetHandlerFactory.build(authCtx, Dataset.fromSerialized(dataset))) {
                    handler.tryAddCommentToTable(comment, messages);
                }
            }
        }
    }

    public void writeColumnCommentToExternalTable(AuthCtx authCtx, DatabaseObjectKey tableKey, SchemaColumn column, InfoMessage.InfoMessages messages) {
        try (SQLConnectionProvider.SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(tableKey.connectionName, authCtx, null)) {
            SQLDialect dialect = conn.getDialect();

            if (dialect.tableExists(authCtx, conn.getConnectionData(), conn, tableKey.catalog, tableKey.schema, tableKey.name)) {
                // The single column is wrapped in a one-element list so the dialect's batch
                // column-comment call can be reused.
                dialect.tryWriteColumnComments(authCtx, conn, tableKey, List.of(column), null, false, messages);
            } else {
                String errorMessage = "The Table " + tableKey.catalog + "." + tableKey.schema + "." + tableKey.name + " does not exist";
                logger.error(errorMessage);
                messages.addMessage(InfoMessage.error(SQLCodes.ERR_SQL_CANNOT_SYNC_COLUMN_DESC, errorMessage));
            }
        } catch (Exception e) {
            logger.error("Failed to add comment to column", e);
            messages.addMessage(InfoMessage.error(SQLCodes.ERR_SQL_CANNOT_SYNC_COLUMN_DESC, e.getMessage()));
        }
    }

    public void writeColumnsCommentsToTable(AuthCtx authCtx, Dataset dataset, List<SchemaColumn> columns, InfoMessage.InfoMessages messages) {
        // An empty column list returns before any handler is built, so no connection is opened for
        // nothing.
        if (!columns.isEmpty() && DatasetInspector.isSQL(dataset)) {
            AbstractSQLDatasetHandler.AbstractSQLConfig config = (AbstractSQLDatasetHandler.AbstractSQLConfig) dataset.getParams();
            if(config.mode.equals("table")) {
                try(AbstractSQLTableDatasetHandler handler = (AbstractSQLTableDatasetHandler)DatasetHandlerFactory.build(authCtx, dataset)) {
                    handler.tryWriteColumnComments(authCtx, dataset.getProjectKey(), columns, messages);
                }
            }
        }
    }

    /**
     * Null lists count as empty and columns with null names are skipped on both sides. Example:
     * original [Id("a"), Name(null)], updated [ID("b"), name(null), Extra("x")] returns [the
     * original Id object, now with comment "b", and Extra]. If original holds two columns whose
     * names differ only by case, the later one wins.
     */
    public static List<SchemaColumn> getColumnsWithEditedComments(@Nullable List<SchemaColumn> original, @Nullable List<SchemaColumn> updated) {

        original = Objects.requireNonNullElse(original, new ArrayList<>());
        updated = Objects.requireNonNullElse(updated, new ArrayList<>());

        Map<String, SchemaColumn> originalColumnsMap = new HashMap<>();
        for (SchemaColumn sc : original) {
            if (sc.getName() != null) {
                originalColumnsMap.put(sc.getName().toLowerCase(), sc);
            }
        }

        List<SchemaColumn> editedSchemaColumns = new ArrayList<>();

        for (SchemaColumn sc : updated) {
            if (sc.getName() == null)
                continue;
            String lowercaseColumnName = sc.getName().toLowerCase();

            SchemaColumn originalCol = originalColumnsMap.get(lowercaseColumnName);

            // Objects.equals treats two null comments as equal, so a column with no comment on
            // either side is not reported.
            if (originalCol == null || !Objects.equals(sc.comment, originalCol.comment)) {
                if (originalCol != null) {
                    // Need to update the comment field with the new one
                    originalCol.comment = sc.comment;
                    // The original column object is returned after its comment is overwritten, so
                    // the caller's original list is changed too and its name casing and other
                    // fields are kept.
                    editedSchemaColumns.add(originalCol);
                } else {
                    // this is a new column
                    editedSchemaColumns.add(sc);
                }
            }
        }
        return editedSchemaColumns;
    }

}
