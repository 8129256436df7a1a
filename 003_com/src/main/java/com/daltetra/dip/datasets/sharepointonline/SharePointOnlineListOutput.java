/*
 * Writes dataset rows into a SharePoint Online list through a client obtained from the dataset's
 * named connection. getWriter builds an inner writer whose constructor resolves the site and list
 * ids and opens the client. init must run before any emitRow: it re-resolves the list id by name,
 * clears or recreates the list in overwrite mode, loads the list's columns, records the read-only
 * ones and creates the columns the schema has but the list lacks. emitRow then turns each row into
 * one list item, lastRowEmitted flushes pending rows and closes the client, and cancel only closes
 * it.
 */
package com.daltetra.dip.datasets.sharepointonline;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SharePointOnlineConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.StorageTypeVerifier;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelibazure.com.google.gson.Gson;
import com.daltetra.dss.shadelibazure.com.google.gson.GsonBuilder;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.models.ColumnDefinition;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.models.FieldValueSet;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.models.ListItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharePointOnlineListOutput implements Output {
    private final Dataset dataset;
    private final Partition targetPartition;
    private final WarningsContext warnContext;
    private final AuthCtx authCtx;

    public SharePointOnlineListOutput(AuthCtx authCtx, Dataset dataset, Partition targetPartition,
            WarningsContext warningsContext) {
        this.dataset = dataset;
        this.targetPartition = targetPartition;
        this.warnContext = warningsContext;
        this.authCtx = authCtx;
    }

    @Override
    public OutputWriter getWriter(WriteMode writeMode)
            throws IOException, DKUSecurityException, InterruptedException, CodedException {
        logger.info("getWriter with writeMode=" + writeMode.toString());
        try {
            // Any failure while building the writer, including security and coded exceptions from
            // the connection lookup, reaches the caller wrapped in an IOException.
            return new SharePointOnlineListOutputWriter(ConnectionsDAO.get(), writeMode);
        } catch (Exception e) {
            throw new IOException("Failed to create writer", e);
        }
    }

    private class SharePointOnlineListOutputWriter extends OutputWriter {
        /**
         * Not final because init looks the id up again by list name, and an overwrite that
         * recreates the list replaces it with the new list's id.
         */
        private String listId;
        private final String siteId;
        private final StorageTypeVerifier.DataTypeMismatchBehavior readDataTypeMismatchBehavior;
        private final StorageTypeVerifier.DataTypeMismatchBehavior writeDataTypeMismatchBehavior;
        private ColumnFactory columnFactory;
        private List<SchemaColumn> schemaColumns;
        private WriteMode writeMode;
        SharePointOnlineConnection.SharePointOnlineClient client;
        private SharePointOnlineListDatasetHandler.Config datasetConfig;
        private SharePointOnlineListTypeConverter typeConverter = new SharePointOnlineListTypeConverter();
        private List<ColumnDefinition> allSharePointColumns;
        private List<String> readOnlyColumns = new ArrayList<>();
        private boolean useBatchWrite;
        private boolean truncateInsteadOfDelete;
        /**
         * Filled by computeMissingSharePointColumns, mapping a schema column name to the internal
         * name of the SharePoint column whose display name equals it; schema columns that had to
         * be created have no entry.
         */
        Map<String, String> columnDisplayNameToName = new HashMap<>();
        private String sharePointList;

        public SharePointOnlineListOutputWriter(ConnectionsDAO connectionsDAO, WriteMode writeMode)
                throws IOException, DKUSecurityException {
            this.writeMode = writeMode;
            SharePointOnlineListDatasetHandler.Config params = dataset.getParamsAs(SharePointOnlineListDatasetHandler.Config.class);
            String connectionName = params.connection;
            String sharePointSite = params.sharePointSite;
            this.sharePointList = params.sharePointList;
            String sharepointSiteId = params.siteId;
            String sharePointListId = params.listId;
            // These locals shadow the fields of the same name and are copied into the fields only
            // once both ids have resolved.
            boolean useBatchWrite = params.useBatchWrite;
            boolean truncateInsteadOfDelete = params.truncateInsteadOfDelete;
            logger.info("Connecting to database, connection=" + connectionName);
            SharePointOnlineConnection connection = connectionsDAO.getMandatoryConnectionAs(authCtx, connectionName,
                    SharePointOnlineConnection.class);
            ProxySettings proxySettings = connection.getProxySettings();
            this.client = connection.getSharePointOnlineClient(authCtx, proxySettings);

            // A non-blank id in the config wins; otherwise the site id is looked up by site name,
            // then the list id by list name inside that site, so the site must resolve first.
            try {
                this.siteId = sharepointSiteId != null && !sharepointSiteId.isBlank() ? sharepointSiteId
                        : client.getSiteId(sharePointSite);
                this.listId = sharePointListId != null && !sharePointListId.isBlank() ? sharePointListId
                        : client.getListId(siteId, sharePointList);

                logger.info("Targeted list: " + this.siteId + " / " + this.listId);
                this.datasetConfig = params;
                this.readDataTypeMismatchBehavior = datasetConfig.readDataTypeMismatchBehavior;
                this.writeDataTypeMismatchBehavior = datasetConfig.writeDataTypeMismatchBehavior;
                this.useBatchWrite = useBatchWrite;
                this.truncateInsteadOfDelete = truncateInsteadOfDelete;
                if (useBatchWrite) {
                    logger.info("Batch write mode activated");
                }
                if (truncateInsteadOfDelete) {
                    logger.info("Overwrite mode is : truncate");
                } else {
                    logger.info("Overwrite mode is : delete and recreate");
                }

            } catch (IOException | RuntimeException e) {
                // The client is closed and the error rethrown only for IOException or
                // RuntimeException; on success the client stays open until lastRowEmitted or
                // cancel closes it.
                client.close();
                throw e;
            }

        }

        /**
         * Linear scan returning the internal name of the first column whose display name equals
         * the given name, or null when none matches; needs allSharePointColumns, which init loads.
         */
        private String getSharePointColumnId(String columnName) {
            String sharePointColumnId = null;
            for (ColumnDefinition sharePointColumn : allSharePointColumns) {
                if (sharePointColumn.displayName.equals(columnName)) {
                    sharePointColumnId = sharePointColumn.name;
                    break;
                }
            }
            return sharePointColumnId;
        }

        /**
         * readOnlyColumns holds internal names, so the argument must be an internal name, not a
         * display name.
         */
        private boolean isColumnReadOnly(String columnName) {
            return readOnlyColumns.contains(columnName);
        }

        @Override
        public void emitRow(Row row) throws Exception {

            // Build the list item
            ListItem requestBody = new ListItem();
            requestBody.fields = new FieldValueSet();
            Gson gson = new GsonBuilder().create();

            // For each schema column the display name is mapped to its internal name, falling back
            // to the name itself when no mapping exists; read-only columns and null or empty cells
            // are skipped, so those fields are simply left out of the item.
            for (SchemaColumn schemaColumn : schemaColumns) {

                String columnDisplayName = schemaColumn.getName();
                String columnName = columnDisplayNameToName.get(columnDisplayName);
                if (columnName == null) {
                    columnName = columnDisplayName;
                }

                if (isColumnReadOnly(columnName))
                    continue;

                // The row is read by the schema (display) name, since that is the name the column
                // factory knows.
                String colValue = row.get(columnFactory.column(columnDisplayName));
                if (colValue == null || colValue.isEmpty())
                    continue;

                // truncate values that are too long
                if (colValue.length() > 255) {
                    logger.warn("Cell in column '" + columnName + "' truncated to 255 characters");
                    colValue = colValue.substring(0, 255);
                }

                Object object = typeConverter.toSharePointValue(colValue, schemaColumn, writeDataTypeMismatchBehavior,
                        warnContext);
                // The field key is the internal name found by display name; the value is non-null
                // here because empty cells were skipped and the converter returns its input, so
                // getClass cannot fail.
                requestBody.fields.additionalDataManager().put(getSharePointColumnId(columnDisplayName),
                        gson.toJsonTree(object, object.getClass()));
            }

            // Either path only adds the item; lastRowEmitted calls flushListRowsAndRetry before
            // the client is closed.
            if (useBatchWrite) {
                client.batchPutRow(this.siteId, this.listId, requestBody);
            } else {
                client.putRow(this.siteId, this.listId, requestBody);
            }

        }

        @Override
        public void lastRowEmitted() throws Exception {
            try {
                // The finally closes the client even when the flush throws.
                client.flushListRowsAndRetry();
            } finally {
                client.close();
            }
        }

        @Override
        public void cancel() throws Exception {
            client.close();
        }

        @Override
        public long writtenBytes() throws IOException {
            // Written size is not tracked, so this always reports 0.
            return 0;
        }

        ///// UTILS

        private List<SchemaColumn> computeMissingSharePointColumns(List<SchemaColumn> dssColumns,
                List<ColumnDefinition> sharePointColumns) {
            // For each schema column every SharePoint column is compared by display name; the loop
            // never breaks, so with duplicate display names the last match's internal name is
            // kept. For example, schema columns Title and Price against a list with only Title
            // returns Price as missing and maps Title to its internal name.
            List<SchemaColumn> missingColumns = new ArrayList<SchemaColumn>();
            for (SchemaColumn dssColumn : dssColumns) {
                String dssColumnName = dssColumn.getName();
                String foundColumnName = "";
                boolean columnFound = false;
                for (ColumnDefinition sharePointColumn : sharePointColumns) {
                    String sharePointColumnName = sharePointColumn.displayName;
                    if (sharePointColumnName.equals(dssColumnName)) {
                        columnFound = true;
                        foundColumnName = sharePointColumn.name;
                    }
                }
                if (columnFound) {
                    columnDisplayNameToName.put(dssColumnName, foundColumnName);
                    logger.info("Column " + dssColumnName + " found in the SharePoint list (" + foundColumnName
                            + "). No need to create it");
                } else {
                    logger.info("Column " + dssColumnName + " not found in the SharePoint list. Has to create it");
                    missingColumns.add(dssColumn);
                }
            }
            return missingColumns;
        }

        @Override
        public void init(ColumnFactory columnFactory) throws Exception {
            
            // Looked up by name even when the config held an explicit list id, so a list deleted
            // or renamed since setup fails here with the message below.
            this.listId = client.getListId(this.siteId, this.sharePointList);
            if (this.listId == null) {
                throw new Exception("The list ID could not be found. Check that the SharePoint list still exists. If it does, perform the site and list selection once again in the targeted dataset settings.");
            }
            
            // Overwrite either deletes all rows and keeps the list, or recreates the list and
            // continues with the id it returns; append leaves existing rows in place.
            if (writeMode == WriteMode.OVERWRITE) {
                logger.info("write mode : overwrite");
                if (dataset.isManaged()) {
                    logger.info("Dataset is managed");
                }
                if (truncateInsteadOfDelete) {
                    client.deleteAllRows(this.siteId, this.listId);
                } else {
                    this.listId = client.recreateList(this.siteId, this.listId);
                }

            } else {
                logger.info("write mode : append");
            }

            this.columnFactory = columnFactory;
            this.schemaColumns = dataset.getSchema().getColumns();
            this.allSharePointColumns = client.getAllListColumns(this.siteId, this.listId);

            // Read-only columns are excluded from writes, except LinkTitle, which is never added
            // to the list and stays writable.
            for (ColumnDefinition allSharePointColumn : allSharePointColumns) {
                if (allSharePointColumn.readOnly && allSharePointColumn.name.compareTo("LinkTitle") != 0) {
                    readOnlyColumns.add(allSharePointColumn.name);
                }
            }
            logger.info("Read only columns: " + readOnlyColumns.toString());

            // When columns are created the column list is read again so getSharePointColumnId can
            // find their internal names; columnDisplayNameToName is not updated for them, so
            // emitRow falls back to the display name for those.
            List<SchemaColumn> missingSharePointColumns = computeMissingSharePointColumns(schemaColumns,
                    allSharePointColumns);
            // Add Columns that could not be found in the SharePoint List
            if (missingSharePointColumns.size() > 0) {
                client.createMissingColumns(this.siteId, this.listId, missingSharePointColumns);
                this.allSharePointColumns = client.getAllListColumns(this.siteId, this.listId);
            }

        }

    }

    private static DKULogger logger = DKULogger.getLogger("dku.datasets.sharepointonlinelist");

}
