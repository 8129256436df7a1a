/*
 * Applies HDFS ACLs at two levels: on a connection's root directory, and on the HDFS storage
 * behind datasets and managed folders. Root setup resolves the connection root and builds a file
 * system from the global Hadoop settings plus the connection's extra conf. It then creates the
 * directory if needed and replaces its ACL. Item sync reads datasets and folders inside a read
 * transaction, then, outside it, hands each HDFS-backed item to an HDFSPermissionsHandler.
 * Failures are collected per item as fatal messages rather than stopping the run. The start
 * methods run these operations as background futures under the caller's auth context, each tagged
 * with a payload naming its target.
 */
package com.daltetra.dip.datasets.fs.hdfs;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.connections.ConnectionWithBasicCredential.CredentialResolutionContext;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.HDFSConnection;
import com.daltetra.dip.connections.HDFSConnection.RootAndExtraConf;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.datasets.fs.UploadedFilesDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FuturePayload.FuturePayloadTarget;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.AclEntry;
import org.springframework.beans.factory.annotation.Autowired;

public class HDFSPermissionsSynchronizer {

    @Autowired private ProjectsService projectsService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private FutureService futureService;
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private PasswordEncryptionService cryptoService;

    public HDFSPermissionsSynchronizer() {
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * The single message code attached to every per-item failure recorded in the returned
     * InfoMessages.
     */
    public static enum SyncCode implements InfoMessage.MessageCode {
        ERR_HDFSSYNC_ACL_SYNC_FAILED("HDFS ACL sync failed", InfoMessage.FixabilityCategory.UNKNOWN);

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        private SyncCode(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        /**
         * The code is the constant's name, so it stays ERR_HDFSSYNC_ACL_SYNC_FAILED.
         */
        public String getCode() {
            return name();
        }

        public String getCodeTitle() {
            return title;
        }

        public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }
    }

    // ***********************************************************************************
    // ********** First section:                                         *****************
    // ********** daltetra-managed connection root directory setup        *****************
    // ***********************************************************************************
    public void setConnectionRootACL(AuthCtx authCtx, HDFSConnection conn) throws IOException, InterruptedException, DKUSecurityException {
        // Credentials are resolved for the calling user, which yields both the root path and the
        // connection's own extra Hadoop conf.
        RootAndExtraConf rec = conn.getFullyResolvedCredentials_fsLike(new CredentialResolutionContext(authCtx, null), RootAndExtraConf.class);
        logger.info("Setting root ACL on connection: " + conn.name +  " at path: " + rec.root);
        String connectionRootPathURISchemeAndAuthority;
        try {
            URI connectionRootURI = new URI(StringUtils.defaultIfEmpty(rec.root, ""));
            if (connectionRootURI.getScheme() != null && connectionRootURI.getAuthority() != null)
                connectionRootPathURISchemeAndAuthority = connectionRootURI.getScheme() + "://" + connectionRootURI.getAuthority();
            else
                connectionRootPathURISchemeAndAuthority = null;
        }catch(URISyntaxException e){
            throw new IOException("Incorrect URI for connection root", e);
        }

        // Global cluster settings go in first and the connection's entries are appended after
        // them. Any failure to read the global settings, checked or not, is rethrown as
        // IllegalArgumentException.
        List<SimpleKeyValue> fsExtraConf = Lists.newArrayList();
        try {
            ClusterSelector clusterSelector = new ClusterSelector();
            HadoopSettings hadoopSettings = clusterSelector.selectGlobal(authCtx).getHadoopSettings();
            fsExtraConf.addAll(hadoopSettings.extraConf.getAsSimpleKeyValueList());
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to get Hadoop settings:", e);
        }

        fsExtraConf.addAll(rec.getExtraConfAsSimpleKeyValue());

        FileSystem niFS = HadoopLoader.getFS(connectionRootPathURISchemeAndAuthority, fsExtraConf);
        // Hadoop's Path rejects a null or empty string with IllegalArgumentException, so an empty
        // root fails here, after the file system has been obtained.
        Path rootPath = new Path(rec.root);
        if (!niFS.isDirectory(rootPath)) {
            niFS.mkdirs(rootPath);
        }

        HDFSPermissionsUtils utils = new HDFSPermissionsUtils();
        List<AclEntry> acls = utils.getConnectionLevelACL(authCtx);
        logger.info("Setting ACLs on connection root: " + rootPath + ": " + acls);
        // setAcl replaces the whole ACL of the root directory, so entries that are not in the
        // connection-level list are removed.
        niFS.setAcl(rootPath, acls);
    }

    // ***********************************************************************************
    // ********** Second section                                         *****************
    // **********  HDFS Permissions (ACL) synchronization                *****************
    // ***********************************************************************************

    private void maybeSetPermissionsOnDataset(AuthCtx authCtx, InfoMessages ret, String projectKey, SerializedDataset sd, HDFSConnection onlyOnConn) throws DKUSecurityException {
        // Only two kinds of dataset are handled: plain HDFS datasets, and uploaded-files datasets
        // stored on HDFS. Any other type is ignored silently. A null onlyOnConn means no
        // connection filter.
        if (sd.type.equals("HDFS")) {
            HDFSDatasetHandler.Config config = sd.getParamsAs(HDFSDatasetHandler.Config.class);
            if (onlyOnConn == null || onlyOnConn.name.equals(config.connection)) {  // <= skip datasets not on the desired connection
                logger.info("Need to sync perms for dataset: " + sd.name);
                Dataset dataset = Dataset.fromSerialized(projectKey + "." + sd.name, sd);
                // The handler is closed by try-with-resources, and an exception thrown while
                // closing is caught as well. The gateway ACL is set before the data ACL. Any
                // failure becomes a fatal message, so the caller's loop continues with the next
                // item.
                try (HDFSDatasetHandler handler = new HDFSDatasetHandler(authCtx, dataset, false)) {
                    HDFSPermissionsHandler permHandler = new HDFSPermissionsHandler(handler);
                    permHandler.setGatewayACLNoCreate(authCtx);
                    permHandler.setDataUsabilityAndDeletabilityACL(authCtx);
                } catch (Exception e) {
                    logger.error("Permissions sync failed for dataset: " + sd.projectKey + "." + sd.name, e);
                    ret.withFatal(SyncCode.ERR_HDFSSYNC_ACL_SYNC_FAILED, "dataset: " + sd.name + ": " + ExceptionUtils.getMessageWithCauses(e));
                }
            }
        } else if (DatasetInspector.isHDFSInsideUploaded(authCtx, sd, connectionsDAO)) {
            logger.info("UploadedFiles dataset on HDFS, sync underlying HDFS dataset");
            try {
                Dataset dataset = Dataset.fromSerialized(projectKey + "." + sd.name, sd);
                // A ClassCastException from this cast is caught below and reported like any other
                // failure.
                try (UploadedFilesDatasetHandler udh = (UploadedFilesDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)) {
                    Dataset realDataset = udh.getRealDataset();
                    // Recurses on the underlying dataset, so the HDFS branch above applies the
                    // connection filter and does the work. If the underlying dataset lives on
                    // another connection, it is skipped there.
                    maybeSetPermissionsOnDataset(authCtx, ret, projectKey, realDataset.serialize(), onlyOnConn);
                }
            } catch (Exception e) {
                logger.error("Failed to get real dataset of UploadedFiles dataset: " + sd.projectKey + "." + sd.name, e);
                ret.withFatal(SyncCode.ERR_HDFSSYNC_ACL_SYNC_FAILED, "dataset: " + sd.name + ": " + ExceptionUtils.getMessageWithCauses(e));
            }
        }
    }

    private void maybeSetPermissionsOnFolder(AuthCtx authCtx, InfoMessages ret, String projectKey, ManagedFolder folder, HDFSConnection onlyOnConn) throws IOException {
        // Unlike the dataset path, only failures while setting ACLs become messages here. An
        // exception from building or closing the handler leaves this method and stops the caller's
        // loop over the remaining items.
        if (folder.getType().equals("HDFS")) {
            HDFSDatasetHandler.Config config = folder.getParamsAs(HDFSDatasetHandler.Config.class);
            if (onlyOnConn == null || onlyOnConn.name.equals(config.connection)) {  // <= skip folders not on the desired connection
                logger.info("Need to sync perms for folder : " + folder.name + " " + folder.id);
                try (ManagedFolderHandler handler = (ManagedFolderHandler) folder.buildHandler(authCtx)) {
                    try {
                        HDFSPermissionsHandler permHandler = new HDFSPermissionsHandler(handler);
                        permHandler.setGatewayACLNoCreate(authCtx);
                        permHandler.setDataUsabilityAndDeletabilityACL(authCtx);
                    } catch (Exception e) {
                        logger.error("Permissions sync failed for folder: " + folder.projectKey + "." + folder.id, e);
                        ret.withFatal(SyncCode.ERR_HDFSSYNC_ACL_SYNC_FAILED, "folder: " + folder.id + ": " + ExceptionUtils.getMessageWithCauses(e));
                    }
                }
            }
        }
    }

    /**
     * The read transaction covers only the listing and is closed before any HDFS call. Datasets
     * are processed first, then folders. All HDFS items of the project are synced, whatever their
     * connection.
     */
    public InfoMessages setPermissionsOnProjectDatasets_NT(AuthCtx authCtx, String projectKey) throws Exception {
        InfoMessages ret = new InfoMessages();
        logger.info("Setting all dataset ACLs in project " + projectKey);
        List<SerializedDataset> datasets = null;
        List<ManagedFolder> folders = null;
        try (Transaction t = transactionService.beginRead()) {
            datasets = datasetsDAO.listUnsafe(projectKey);
            folders = managedFolderDAO.listUnsafe(projectKey);
        }
        for (SerializedDataset sd : datasets) {
            maybeSetPermissionsOnDataset(authCtx, ret, projectKey, sd, null);
        }
        for (ManagedFolder mf : folders) {
            maybeSetPermissionsOnFolder(authCtx, ret, projectKey, mf, null);
        }
        return ret;
    }

    /**
     * Syncs a single dataset with no connection filter. The result holds at most one failure
     * message, or none if the dataset is not HDFS-backed.
     */
    public InfoMessages setPermissionsOnDataset_NT(AuthCtx authCtx, String projectKey, SerializedDataset sd) throws Exception {
        InfoMessages ret = new InfoMessages();
        logger.info("Setting ACLs in project " + projectKey + " on dataset " + sd.name);
        maybeSetPermissionsOnDataset(authCtx, ret, projectKey, sd, null);
        return ret;
    }

    /**
     * Every project is listed inside a single read transaction, and all its items are copied out.
     * The connection filter is applied only afterwards, item by item, outside the transaction.
     */
    public InfoMessages setPermissionsOnConnectionDatasets_NT(AuthCtx authCtx, HDFSConnection conn) throws Exception {
        InfoMessages ret = new InfoMessages();
        logger.info("Setting all dataset ACLs: " + conn.name + " at path: " + conn.getUnresolvedRootForDisplayOnly());

        List<SerializedDataset> datasets = new ArrayList<>();
        List<ManagedFolder> folders = new ArrayList<>();
        try (Transaction t = transactionService.beginRead()) {
            for (String projectKey : projectsService.listKeys()) {
                logger.info("Syncing for project: " + projectKey);
                for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
                    datasets.add(sd);
                }
                for (ManagedFolder mf : managedFolderDAO.listUnsafe(projectKey)) {
                    folders.add(mf);
                }
            }
        }

        for (SerializedDataset sd : datasets) {
            // The project key is taken from each item, because the list spans all projects.
            maybeSetPermissionsOnDataset(authCtx,  ret, sd.projectKey, sd, conn);
        }
        for (ManagedFolder mf : folders) {
            maybeSetPermissionsOnFolder(authCtx,  ret, mf.projectKey, mf, conn);
        }

        return ret;
    }

    /**
     * The target is the project, tagged with the part "acls", and the action is "sync_acls".
     */
    public static FuturePayload buildProjectSyncFuturePayload(String projectKey) {
        FuturePayload fp = new FuturePayload();
        fp.action =  "sync_acls";
        fp.targets.add(new FuturePayloadTarget(projectKey, TaggableType.PROJECT.name()).withPart("acls"));
        fp.displayName = "Sync HDFS ACLs for " + projectKey;
        return fp;
    }

    /**
     * The root flag is stored as an extra value. It is the only thing that tells a root sync
     * payload apart from a dataset sync payload on the same connection target.
     */
    public static FuturePayload buildConnectionSyncFuturePayload(HDFSConnection connection, boolean root) {
        FuturePayload fp = new FuturePayload();
        fp.action =  "sync_acls";
        fp.targets.add(new FuturePayloadTarget(connection.name, "CONNECTION").withPart("acls"));
        fp.withExtra("root", root);
        fp.displayName = "Sync HDFS ACLs for connection " + connection.name;
        return fp;
    }

    /**
     * A background task that syncs one project's datasets and folders. Its payload is built once,
     * at construction, from the project key.
     */
    private class ProjectSyncThread extends SimpleFutureThread<InfoMessages> {
        final private String projectKey;
        final private FuturePayload futurePayload;

        public ProjectSyncThread(AuthCtx owner, String projectKey) {
            super(owner);
            this.projectKey = projectKey;
            this.futurePayload = buildProjectSyncFuturePayload(projectKey);
        }

        @Override
        protected InfoMessages compute() throws Exception {
            // Runs with the auth context of the thread's owner, which the start method passes in
            // as the caller's.
            return setPermissionsOnProjectDatasets_NT(owner, projectKey);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }
    }

    /**
     * A background task that syncs every dataset and folder on one connection across all projects.
     * Its payload is built with root set to false.
     */
    private class ConnectionSyncThread extends SimpleFutureThread<InfoMessages> {
        final private HDFSConnection connection;
        final private FuturePayload futurePayload;

        public ConnectionSyncThread(AuthCtx owner, HDFSConnection connection) {
            super(owner);
            this.connection = connection;
            this.futurePayload = buildConnectionSyncFuturePayload(connection, false);
        }

        @Override
        protected InfoMessages compute() throws Exception {
            return setPermissionsOnConnectionDatasets_NT(owner, connection);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }
    }

    /**
     * A background task that sets the ACL on a connection's root directory. It returns no
     * messages, so failures come out as exceptions from compute().
     */
    private class ConnectionRootSyncThread extends SimpleFutureThread<Void> {
        final private HDFSConnection connection;
        final private FuturePayload futurePayload;

        public ConnectionRootSyncThread(AuthCtx owner, HDFSConnection connection) {
            super(owner);
            this.connection = connection;
            this.futurePayload =  buildConnectionSyncFuturePayload(connection, true);
        }

        @Override
        protected Void compute() throws Exception {
            setConnectionRootACL(owner, connection);
            return null;
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }
    }

    /**
     * The anonymous TypeToken subclass keeps the generic type FutureResponse<InfoMessages>, which
     * a plain class literal would lose.
     */
    public FutureResponse<InfoMessages> startSetPermissionsOnProjectDatasets_NT(AuthCtx authCtx, String projectKey) throws Exception {
        return futureService.runFuture(new ProjectSyncThread(authCtx,projectKey), 0, new TypeToken<FutureResponse<InfoMessages>>(){});
    }

    public FutureResponse<InfoMessages> startSetPermissionsOnConnectionDatasets(AuthCtx authCtx, String connectionName) throws Exception {
        // The connection is looked up before the future starts, so a lookup failure is thrown
        // straight to the caller rather than inside the background task.
        HDFSConnection conn = connectionsDAO.getMandatoryConnectionAs(authCtx, connectionName, HDFSConnection.class);
        logger.info("Resyncing ACLs on connection " + conn.name);
        return futureService.runFuture(new ConnectionSyncThread(authCtx, conn), 0, new TypeToken<FutureResponse<InfoMessages>>(){});
    }

    /**
     * Same lookup as the dataset sync, but it runs the root ACL task, whose future carries no
     * result value.
     */
    public FutureResponse<Void> startSetPermissionsOnConnectionRoot(AuthCtx authCtx, String connectionName) throws Exception {
        HDFSConnection conn = connectionsDAO.getMandatoryConnectionAs(authCtx, connectionName, HDFSConnection.class);
        logger.info("Resyncing ACLs on connection " + conn.name);
        return futureService.runFuture(new ConnectionRootSyncThread(authCtx, conn), 0, new TypeToken<FutureResponse<Void>>(){});
    }

    /**
     * Static fields are initialized when the class loads, whatever their position in the source.
     * This logger is therefore ready for every method above, including those of the inner thread
     * classes.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.datasets.hdfs.permissions");
}
