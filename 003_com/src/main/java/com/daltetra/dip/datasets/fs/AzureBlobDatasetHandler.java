package com.daltetra.dip.datasets.fs;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.exec.sync.FastpathUtils;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.MetastoreAwareDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.FSDatasetBrowseService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesUtils;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class AzureBlobDatasetHandler extends BlobLikeDatasetHandler<BuiltinFSDatasets.AzureBlobDatasetConfig> implements FSDatasetBrowseService.BrowsableHandler, MetastoreAwareDatasetHandler {
    
    /**
     * Taken from the Spring context each time a handler is built.
     */
    private final PasswordEncryptionService symetricCryptoService =   ((PasswordEncryptionService)SpringUtils.getBean(PasswordEncryptionService.class));
    
    /**
     * NONE means the data has no Hadoop filesystem path, and getFullyQualifiedRootPath returns
     * null for it.
     */
    public enum HDFSInterface {
        WASB, ABFS, NONE
    }
    
    /**
     * Copied from the connection once in the constructor; getFullyQualifiedRootPath falls back to
     * it when given null.
     */
    private final HDFSInterface hdfsInterface;
    
    public AzureBlobDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset) {
        super(authCtx, dataset);
        // Only resolvedConfig is expanded; the raw config keeps its unexpanded values, and
        // getUnresolvedHiveTableRef reads those.
        this.resolvedConfig.container = VariablesUtils.expand(dataset.getProjectKey(), this.resolvedConfig.container);
        this.resolvedConfig.metastoreDatabaseName = VariablesUtils.expand(dataset.getProjectKey(), this.resolvedConfig.metastoreDatabaseName);
        this.resolvedConfig.metastoreTableName = VariablesUtils.expand(dataset.getProjectKey(), this.resolvedConfig.metastoreTableName);
        logger.info("Building Azure handler config: " + JSON.log(this.resolvedConfig));
        
        AzureConnection conn;
        try {
            // A failed lookup becomes a CodedRuntimeException with the invalid-config code, so an
            // unusable connection stops construction at once.
            conn = getConnection();
        } catch (Exception e) {
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Failed to get Azure connection", e);
        }
        hdfsInterface = conn.params.hdfsInterface;
        // Rejecting null here keeps the later switch on this value from throwing
        // NullPointerException.
        if (hdfsInterface == null) {
            throw ErrorContext.iae("Invalid HDFS interface for Azure connection");
        }
    }
    
    @Override
    public String getDSSConnectionForHive() {
        throw new IllegalArgumentException("unreachable");
    }
    
    /**
     * The database comes from the expanded metastoreDatabaseName or, if that is blank, from the
     * connection's default; the table comes from metastoreTableName or the dataset name. For
     * example, with both fields blank, a connection default of "Analytics" and a dataset named
     * "Orders", the result is (null, "analytics", "orders"). If the database is not mandatory it
     * may stay null or blank.
     */
    @Override
    public SQLUtils.SQLTable getResolvedHiveTableRef(boolean databaseIsMandatory){
        String database = null;
        if(!StringUtils.isBlank(resolvedConfig.metastoreDatabaseName)) {
            database = this.resolvedConfig.metastoreDatabaseName;
            
        } else { 
            database = getConnection().params.defaultMetastoreDatabase;
        }
        if (databaseIsMandatory && StringUtils.isBlank(database)) {
            throw ErrorContext.iae("Could not determine metastore database for dataset " + this.dataset.getFullName() + ", please check config");
        }
        String table = null;
        if(!StringUtils.isBlank(resolvedConfig.metastoreTableName)) {
            table = this.resolvedConfig.metastoreTableName;
        } else {
            table = this.dataset.getName();
        }
        // Locale.ENGLISH keeps lowercasing independent of the JVM's default locale, where Turkish
        // rules would turn "I" into a dotless i.
        String schema = database == null ? null : database.toLowerCase(Locale.ENGLISH);
        String lowerTable = table == null ? null : table.toLowerCase(Locale.ENGLISH);
        return new SQLUtils.SQLTable(null, schema, lowerTable, true);  
    }
    
    /**
     * Uses the same fallbacks on the raw config, but it does not lowercase the names and never
     * throws for a missing database.
     */
    @Override
    public SQLUtils.SQLTable getUnresolvedHiveTableRef() {
        String database = null;
        BuiltinFSDatasets.AzureBlobDatasetConfig rawConfig = config;
        if(!StringUtils.isBlank(rawConfig.metastoreDatabaseName)) {
            database = rawConfig.metastoreDatabaseName;            
        } else { 
            database = getConnection().params.defaultMetastoreDatabase;
        }
        String table = null;
        if(!StringUtils.isBlank(rawConfig.metastoreTableName)) {
            table = rawConfig.metastoreTableName;
        } else {
            table = this.dataset.getName();
        }
        return new SQLUtils.SQLTable(null, database, table, true);  
    }
    
    @Override
    public AbstractFSDatasetHandler.FSProviderAndPath getProviderInternal(String path)  throws IOException, CodedException, DKUSecurityException {
        // A null path means the dataset's configured root path.
        String providerPath = path == null ? resolvedConfig.path : path;
        FSProvider provider = FSProviderFactory.getProvider("Azure", authCtx, dataset.getProjectKey(), resolvedConfig, providerPath, getConnection());
        return new AbstractFSDatasetHandler.FSProviderAndPath(provider, providerPath);
    }
    
    @Override
    public AzureConnection getConnection() {
        try {
            // The lookup runs on every call, and its checked exceptions are wrapped in an
            // unchecked RuntimeException.
            AzureConnection connection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, this.resolvedConfig.connection, AzureConnection.class);
            return connection;
        } catch(DKUSecurityException | IOException e) {
            throw new RuntimeException("Failed to get connection", e);
        }        
    }
    
    @Override
    public DSSConnection getHDFSAbleConnection() {
        return getConnection();
    }
    
    @Override
    public DatasetHandler.DatasetMeta<?,?> getMeta() {
        return BuiltinFSDatasets.AZURE_META;
    }
    
    @Override
    public void checkConfiguration() throws IOException, DKUSecurityException, CodedException {
        // The path and container are checked before the superclass checks; the container may be
        // supplied by the connection instead of the dataset.
        if (StringUtils.isBlank(resolvedConfig.path)) {
            throw new CodedException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Invalid Azure dataset configuration: no path specified");
        }
        if (StringUtils.isBlank(getContainer())) {
            throw new CodedException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Invalid Azure dataset configuration: no container specified");
        }
        super.checkConfiguration();
    }
    
    @Override
    public DatasetTestHandler buildTestHandler() throws IOException, DKUSecurityException, CodedException {
        return new AzureBlobDatasetTestHandler(authCtx, this, this, dataset);
    }
    
    @Override
    public String getInformationalRootPath() throws IOException,DKUSecurityException,CodedException {
        String providerRoot = "azure://" + getContainer() + PathUtils.makeLeadingNoTrailing(getTypedProvider().getRootWithinBucket());
        if (isSingleFile()) {
            return providerRoot + "/" + getSingleFile();
        } else {
            return providerRoot;
        }
    }
    
    /** The connection's container, if set, takes precedence over the dataset's own. */
    public String getContainer() {
        // A non-blank container on the connection wins over the dataset's; each getConnection call
        // here is a separate DAO lookup.
        if(StringUtils.isNotBlank(getConnection().params.chcontainer)) {
            return getConnection().params.chcontainer;
        } else {
            return resolvedConfig.container;
        }
    }
    
    @Override
    public String getFullyQualifiedRootPath() throws IOException,DKUSecurityException,CodedException {
        return getFullyQualifiedRootPath(hdfsInterface);
    }
    
    public String getFullyQualifiedRootPath(HDFSInterface hdfsInterface) throws IOException,DKUSecurityException,CodedException {
   
        // Null selects the interface captured from the connection at construction.
        if (hdfsInterface == null) {
            hdfsInterface = this.hdfsInterface;
        }
        AzureConnection conn = getConnection();
        switch (hdfsInterface) {
        case NONE:
            return null;
        case WASB:
        case ABFS:
            String location = conn.getHDFSLocation(authCtx);
            String scheme = conn.getHDFSScheme();
            String providerRoot =  String.format("%s://%s@%s.%s%s", scheme, getContainer(), conn.params.storageAccount, location, PathUtils.makeLeadingNoTrailing(getTypedProvider().getRootWithinBucket()));
            if (isSingleFile()) {
                return providerRoot + "/" + getSingleFile();
            } else {
                return providerRoot;
            }
            
        default:
            // All three enum constants are handled above, so this is reached only if new constants
            // are added.
            throw new Error("unreachable");
        }
    }
    
    @Override
    protected List<AbstractSQLConnection.CustomDatabaseProperty> getHDFSExtraConf() throws IOException, DKUSecurityException {
        // The connection's Azure access properties are copied into a new mutable list.
        List<AbstractSQLConnection.CustomDatabaseProperty> ret = Lists.newArrayList();
        AzureConnection conn = getConnection();
        ret.addAll(conn.getHadoopConfigForAzureAccess(authCtx));
        return ret;
    }
    
    public String getRootPathForSnowflakeFastPath() throws CodedException, IOException, DKUSecurityException{
        AzureConnection connection = getConnection();
        AzureConnection.AzureParam params = connection.params;
        String rootWithinBucket = PathUtils.makeLeadingNoTrailing(getTypedProvider().getRootWithinBucket());
        String providerRoot =  String.format("azure://%s.blob.core.windows.net/%s%s/", params.storageAccount, params.getDefaultManagedContainer(), rootWithinBucket);
        if (isSingleFile()) {
            providerRoot = providerRoot + getSingleFile();
        }
        // The stage is applied only when both its name and its path are set.
        if(StringUtils.isNotBlank(params.snowflakeExternalStageName) && StringUtils.isNotBlank(params.snowflakeExternalStagePath)) {
            // A stage path without scheme is taken as relative to the storage account
            String pathToReplace = PathUtils.makeNotLeadingNoTrailing(params.snowflakeExternalStagePath);
            if(!pathToReplace.startsWith("azure://")) {
                pathToReplace = String.format("azure://%s.blob.core.windows.net/%s", params.storageAccount, pathToReplace);
            }
            providerRoot = FastpathUtils.placeSnowflakeStageInRootPath(providerRoot, pathToReplace, params.snowflakeExternalStageName, connection.name);
        }
        return providerRoot;
    }
    
    private static DKULogger logger = DKULogger.getLogger("dku.datasets.azure");
}
