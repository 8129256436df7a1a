/*
 * Exposes a SharePoint Online list as a row-oriented dataset, reading it through a Microsoft Graph
 * client and handing writes to a separate output class. The constructor takes the connection name
 * and parameters from the dataset. Reading goes through one split whose push resolves the site and
 * list ids, fetches the column definitions once, then walks the list page by page and emits one
 * row per item. getRecords resolves the ids the same way and asks the client for the list length.
 * Partitioning and readiness are minimal: there is one partition with a null id, readiness is
 * reported without a hash, and the clear operations have empty bodies.
 */
package com.daltetra.dip.datasets.sharepointonline;

import com.daltetra.dip.dataflow.ComputableHashComputer;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SharePointOnlineConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.datasets.StorageTypeVerifier;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowOrientedDatasetHandler;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelibazure.com.google.gson.JsonElement;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.models.ColumnDefinition;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.models.ListItem;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.options.Option;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.options.QueryOption;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.GraphServiceClient;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.ListItemCollectionPage;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.ListItemCollectionRequest;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.ListItemCollectionRequestBuilder;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.serializer.AdditionalDataManager;
import com.daltetra.dss.shadelibazure.okhttp3.Request;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SharePointOnlineListDatasetHandler implements RowOrientedDatasetHandler {

    /** How a change of the list's content is detected; DEFAULT follows the connection's setting */
    public enum ContentChangeDetectionStrategy {
        DEFAULT, NONE, USE_LAST_MODIFIED
    }

    /**
     * Parameters stored on the dataset. This handler reads the connection, the site and list
     * names, and their ids; an empty siteId or listId is resolved from the matching name on each
     * read.
     */
    public static class Config implements DatasetHandler.DatasetParams {
        private static final long serialVersionUID = -1;
        public boolean includeMetadata;
        public ContentChangeDetectionStrategy contentChangeDetectionStrategy;
        public String connection;
        public String sharePointSite;
        public String sharePointList;
        public String siteId;
        public String listId;
        /** Search text for the sites offered when testing the dataset */
        public String siteSearch;
        public boolean notReadyIfEmpty;
        public boolean useBatchWrite;
        public boolean truncateInsteadOfDelete;
        public String path;
        public StorageTypeVerifier.DataTypeMismatchBehavior readDataTypeMismatchBehavior = StorageTypeVerifier.DataTypeMismatchBehavior.DISCARD_WARNING;
        public StorageTypeVerifier.DataTypeMismatchBehavior writeDataTypeMismatchBehavior = StorageTypeVerifier.DataTypeMismatchBehavior.DISCARD_WARNING;

        @Override
        public String getConnection() {
            return connection;
        }

        @Override
        public boolean isNotReadyIfEmpty() {
            return notReadyIfEmpty;
        }
    }
    
    /**
     * Shared descriptor returned by getMeta for every instance.
     */
    public static final DatasetHandler.DatasetMeta<SharePointOnlineListDatasetHandler, Config> META = new SharePointOnlineListDatasetMeta();
    /**
     * Internal SharePoint column names that push leaves out of the dataset. Matching uses the
     * internal name (ColumnDefinition.name), not the display name, and is case-sensitive because
     * the set is a HashSet of exact strings.
     */
    private static final Set<String> PRIVATE_COLUMNS = new HashSet<>(Arrays.asList("_ColorTag", "ComplianceAssetId", "ID", "ContentType", "Modified", "Created", "Author", "Editor", "_UIVersionString", "Attachments"
            ,"Edit", "LinkTitleNoMenu", "LinkTitle", "DocIcon", "ItemChildCount", "FolderChildCount", "_ComplianceFlags", "_ComplianceTag", "_ComplianceTagWrittenTime", "_ComplianceTagUserId", "_IsRecord", "AppAuthor", "AppEditor"));
   
    private final AuthCtx authCtx;
    private final Dataset dataset;
    /**
     * Cast from the dataset params at construction; push and getRecords instead call getParamsAs
     * each time they run.
     */
    protected final Config config;
    private final String connectionName;
    private static DKULogger logger = DKULogger.getLogger("dku.fsproviders.sharepointonlinelist");
     
    /**
     * The handler's only read split; getSingleSplit and getSampleSplit both build it with a null
     * filter.
     */
    class SharePointOnlineListDataSplit extends RowsInputSplit {

        protected InputFilter filter;

        SharePointOnlineListDataSplit(InputFilter filter) {
            this.filter = filter;
        }

        @Override
        public String getDesc() {
            return "SharePoint Online List";
        }

        /**
         * Opens the connection, resolves ids, loads column definitions, then pages through the
         * list items. For each item it builds a row keyed by column display name and emits it,
         * stopping at the extraction limit; returns the number of rows emitted.
         */
        @Override
        public long push(ProcessorOutput out, ColumnFactory cf, RowFactory rf, ExtractionLimit limit, InputSplitProgressListener listener,
                WarningsContext warningsContext) throws Exception {
            
            logger.info("Pushing from SharePoint List into DSS");
            SharePointOnlineConnection connection = null;
            // The checked lookup failures are rethrown as unchecked RuntimeExceptions, so callers
            // see the cause wrapped rather than an IOException or DKUSecurityException.
            ConnectionsDAO connectionsDAO = SpringUtils.getBean(ConnectionsDAO.class);
            try {
                connection = connectionsDAO.getMandatoryConnectionAs(authCtx, connectionName, SharePointOnlineConnection.class);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (DKUSecurityException e) {
                throw new RuntimeException(e);
            }
            // Zero means no limit. A null limit or a maxRecords of -1 gives 0; a maxRecords of 500
            // gives 500.
            long maxRecords = (limit == null || limit.maxRecords <= 0) ? 0 : limit.maxRecords;
            ProxySettings proxySettings = connection.getProxySettings();

            SharePointOnlineConnection.SharePointOnlineClient client = connection.getSharePointOnlineClient(authCtx, proxySettings);
            GraphServiceClient<Request> graphClient = client.getGraphClient();
            LinkedList<Option> requestOptions = null;
            
            String sharePointSite = SharePointOnlineListDatasetHandler.this.dataset.getParamsAs(Config.class).sharePointSite;
            String sharePointList = SharePointOnlineListDatasetHandler.this.dataset.getParamsAs(Config.class).sharePointList;
            String siteId = SharePointOnlineListDatasetHandler.this.dataset.getParamsAs(Config.class).siteId;
            String listId = SharePointOnlineListDatasetHandler.this.dataset.getParamsAs(Config.class).listId;
            // The site id must be resolved before the list id, because the list lookup on the next
            // check needs the site id.
            if(StringUtils.isEmpty(siteId)) {
                siteId = client.getSiteId(sharePointSite);
            }
            if(StringUtils.isEmpty(listId)) {
                listId = client.getListId(siteId, sharePointList);
            }
            // Fetched once and reused for every item on every page, so all rows share the same
            // column order.
            List<ColumnDefinition> columnsDefinitions = client.getAllListColumns(siteId, listId);
            requestOptions = new LinkedList<>();
            // Asks Graph to include each item's field values with the item; the loop below reads
            // every cell from listRow.fields.
            requestOptions.add(new QueryOption("expand", "fields"));
            ListItemCollectionPage listPage = graphClient.sites(siteId).lists(listId).items().buildRequest(requestOptions).get();
            List<ListItem> listRows = listPage.getCurrentPage();
            
            // The size logged here covers only the first page, not the whole list.
            logger.info("Rows to push to DSS: " + listRows.size());
            List<Column> cols = new ArrayList<Column>();
            // Columns are declared into cols only during the first item's pass, so each display
            // name is added once.
            Boolean isFirstRow = true;
            long rowsPushed = 0;
            while (listPage != null) {
                for (ListItem listRow : listRows) {
                    // Checked before an item is emitted. With maxRecords 100, the 101st item hits
                    // this check with rowsPushed at 100 and leaves the inner loop without emitting
                    // it.
                    if (maxRecords > 0 && rowsPushed >= maxRecords) {
                        logger.info("push limit would be exceeded, stopping");
                        break;
                    }
                    Row row = rf.row();
                    AdditionalDataManager columns = listRow.fields.additionalDataManager();
                    String columnDisplayName = null;
                    for(ColumnDefinition columnDefinition : columnsDefinitions) {
                        // isColumnOfInterest returns true for names in PRIVATE_COLUMNS, so those
                        // columns are skipped.
                        if(isColumnOfInterest(columnDefinition.name)) {
                            continue;
                        }
                        columnDisplayName = columnDefinition.displayName;
                        // A definition without a display name is skipped entirely. The display
                        // name names the output column, while the internal name keys the value
                        // lookup.
                        if(columnDisplayName != null) {
                            if (isFirstRow) {
                                cols.add(cf.column(columnDisplayName));
                            }
                            JsonElement value = (JsonElement) columns.get(columnDefinition.name);
                            // A field absent from the item leaves that cell unset in the row
                            // rather than writing an empty string.
                            if(value != null) {
                                String valueAsString;
                                // JSON objects and arrays are kept as their serialized JSON text;
                                // primitives are converted with getAsString, so a number arrives
                                // as its string form.
                                if(value.isJsonObject() || value.isJsonArray()) {
                                    valueAsString = value.toString();
                                } else {
                                    valueAsString = value.getAsString();
                                }
                                row.put(cf.column(columnDisplayName), valueAsString);
                            }
                            
                        }
                    }
                    isFirstRow = false;
                    out.emitRow(row);
                    rowsPushed++;
                }
                ListItemCollectionRequestBuilder nextPage = listPage.getNextPage();
                // Repeats the limit check because the break above leaves only the inner for loop.
                // Without this check the outer loop would go on fetching the next page.
                if (maxRecords > 0 && rowsPushed >= maxRecords) {
                    logger.info("push limit would be exceeded, stopping");
                    break;
                }
                if(nextPage == null) {
                    break;
                } else {
                    // Follows the next-page link from the previous response; the loop ends when
                    // Graph reports no further page.
                    listPage = nextPage.buildRequest().get();
                    listRows = listPage.getCurrentPage();
                }  
            }

            logger.info("Pushed " + rowsPushed + " SharePoint List rows into DSS");
            return rowsPushed;
        }
    }
    
    /**
     * Returns true for names listed in PRIVATE_COLUMNS and false for null or any other name; push
     * skips a column when this is true.
     */
    private boolean isColumnOfInterest(String columName) {
        if(columName == null)
            return false;
        return PRIVATE_COLUMNS.contains(columName);
    }
    
    /**
     * The dataset params must be a Config, or the cast throws ClassCastException. The connection
     * name is captured once here and used on every later connection lookup.
     */
    public SharePointOnlineListDatasetHandler(AuthCtx authCtx, Dataset dataset) {
        this.authCtx = authCtx;
        this.dataset = dataset;
        this.config = (Config) dataset.getParams();
        this.connectionName = dataset.getParams().getConnection();
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public Dataset getDataset() {
        return dataset;
    }

    @Override
    public boolean isManaged() {
        return dataset.isManaged();
    }

    @Override
    public DatasetHandler.DatasetMeta<?, ?> getMeta() {
        return META;
    }

    @Override
    public void checkConfiguration() throws IllegalArgumentException, IOException, CodedException, DKUSecurityException {
        
    }

    @Override
    public String suggestName() throws CodedException, DKUSecurityException {
        return config.sharePointList;
    }

    @Override
    public List<Partition> listPartitions() throws Exception {
        // The list is not partitioned, so a single partition with a null id stands for the whole
        // dataset.
        return Lists.newArrayList(new Partition(null));
    }

    /**
     * Resolves the site and list ids the same way push does, then returns the item count reported
     * by the client without reading any rows.
     */
    @Override
    public long getRecords() throws Exception {
        logger.info("getRecords");
        SharePointOnlineConnection connection = null;
        ConnectionsDAO connectionsDAO = SpringUtils.getBean(ConnectionsDAO.class);
        try {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, connectionName, SharePointOnlineConnection.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (DKUSecurityException e) {
            throw new RuntimeException(e);
        }
        ProxySettings proxySettings = connection.getProxySettings();
        SharePointOnlineConnection.SharePointOnlineClient client = connection.getSharePointOnlineClient(authCtx, proxySettings);
        String sharePointSite = this.dataset.getParamsAs(Config.class).sharePointSite;
        String sharePointList = this.dataset.getParamsAs(Config.class).sharePointList;
        String siteId = this.dataset.getParamsAs(Config.class).siteId;
        String listId = this.dataset.getParamsAs(Config.class).listId;
        if(StringUtils.isEmpty(siteId)) {
            siteId = client.getSiteId(sharePointSite);
        }
        if(StringUtils.isEmpty(listId)) {
            listId = client.getListId(siteId, sharePointList);
        }
        long listLength = client.getListLength(siteId, listId);
        return listLength;
    }

    @Override
    public long getPartitionRecords(Partition p) throws Exception {
        logger.info("getPartitionRecords for " + p.toString());
        // The partition argument is only logged; every partition reports the full list count.
        return getRecords();
    }

    /**
     * The hash comes from getReadiness, which passes null as the hash, so the result depends on
     * how getHashOrThrow treats a missing hash.
     */
    public String getContentHash(Partition p) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        return getReadiness(p, null).getHashOrThrow();
    }

    @Override
    public DatasetReadiness getReadiness(Partition p, ComputableHashComputer.ReadinessComputationSession session) {
        // Reports the dataset as ready on every call without contacting SharePoint, whatever
        // partition or session is passed.
        return DatasetReadiness.ready(null);
    }

    @Override
    public boolean partitionExists(Partition p) throws Exception {
        // Returns false for any partition, including the single one from listPartitions.
        return false;
    }

    @Override
    public boolean isParallelWritable() throws Exception {
        return false;
    }

    @Override
    public boolean executeFastPostCreateOperations() throws Exception {
        return false;
    }

    @Override
    public boolean executeSlowPostCreateOperations_NT() throws Exception {
        return false;
    }

    @Override
    public void executePreRenameOperations() throws IOException {
    }

    @Override
    public void createManaged() throws Exception {
    }

    @Override
    public void clearAllData() throws Exception {
    }

    @Override
    public void clearPartitions(List<Partition> partitions) throws Exception {
    }

    @Override
    public void clearAllDataAndStructure() throws Exception {
    }

    @Override
    public DatasetTestHandler buildTestHandler() throws IOException, DKUSecurityException, CodedException {
        // The test handler receives this handler, so it works with the same dataset parameters and
        // auth context.
        return new SharePointOnlineListDatasetTestHandler(authCtx, this);
    }

    @Override
    public InputSplit getPartitionSplit(Partition partition) throws Exception {
        return null;
    }

    @Override
    public FilterResultWithSplits getFilterSplits(InputFilter filter) throws Exception {
        return null;
    }

    @Override
    public Output buildOutput(Partition targetPartition, int targetSplit, int resplitFactor, WarningsContext warningsContext)
            throws Exception {
        // Runs the configuration check before any writer is built; that method has an empty body.
        checkConfiguration();
        // Writes go to a separate output class that takes the dataset itself, not this handler;
        // targetSplit and resplitFactor are not passed to it.
        return new SharePointOnlineListOutput(authCtx, dataset, targetPartition, warningsContext);
    }

    @Override
    public boolean outputHandlesClear() {
        // Tells callers that clearing is left to the output built by buildOutput, not to the clear
        // methods of this handler.
        return true;
    }

    @Override
    public RowsInputSplit getSingleSplit() throws Exception {
        // The null filter means the split receives no filter conditions.
        return new SharePointOnlineListDataSplit(null);
    }

    @Override
    public RowsInputSplit getSampleSplit() throws Exception {
        // Sampling uses the same full split; only the ExtractionLimit given to push bounds how
        // many rows are read.
        return getSingleSplit();
    }

    private void initInputHandler() {
    }

}
