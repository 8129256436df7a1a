/*
 * Models a Google Cloud Storage connection. Params holds the project, credential, bucket, root,
 * HDFS and metastore settings. The methods turn those settings into a storage client, a
 * serializable credential bundle, Hadoop and Spark properties, and an HDFS root URI. Variable
 * expansion at DAO level rewrites several Params fields in place, so reads made after it see
 * resolved values. credentialsMode selects the credential path in getClient,
 * getFullyResolvedCredentials_internal and getHadoopConfigForGCSAccess. getSparkConfigForGCSAccess
 * reuses the Hadoop list and only renames its entries.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AbstractSQLConnection.CustomDatabaseProperty;
import com.daltetra.dip.connections.ConnectionWithBasicCredential.CredentialResolutionContext;
import com.daltetra.dip.connections.FSProviderizableConnection.MetastoreAwareFilesBasedDatasetNamingRule;
import com.daltetra.dip.connections.HDFSConnection.HiveSynchronizationMode;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datasets.fs.GCSclient;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.connections.ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Base64;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GCSConnection extends AbstractCloudStorageConnection {
    /**
     * GS exposes the connection to Hadoop under the gs scheme, and NONE makes getHDFSScheme and
     * getResolvedHDFSRoot return null.
     */
    public enum HDFSInterface {
        GS, NONE
    }

    /**
     * KEYPAIR reads key material from appSecretContent, while ENVIRONMENT leaves it unread in the
     * credential bundle and in the Hadoop properties.
     */
    public enum GCSCredentialMode {
        KEYPAIR, ENVIRONMENT
    }

    public static class Params extends DSSConnection.DkuConnectionParams {
        public GCSCredentialMode credentialsMode = GCSCredentialMode.KEYPAIR;
        public String projectId;
        /**
         * Holds either an inline JSON key or a server path to a .json or .p12 key file, and the
         * credential code tells these apart by content and extension.
         */
        public String appSecretContent;
        /**
         * Required for .p12 keys, which carry no account id of their own, and optional for JSON
         * keys.
         */
        public String serviceAccountEmail;
        /** Private Service Connect endpoint through which Cloud Storage is reached, if any */
        public String pscEndpointId;

        public String bucket;
        public String defaultManagedBucket;
        public String defaultManagedPath;
        /**
         * When non-blank, chbucket overrides defaultManagedBucket in both getDefaultManagedBucket
         * and getResolvedHDFSRoot, and chroot is appended under that bucket.
         */
        public String chbucket;
        public String chroot;

        public HDFSInterface hdfsInterface = HDFSInterface.NONE;
        public String snowflakeStorageIntegration;
        public String snowflakeExternalStageName;
        public String snowflakeExternalStagePath;

        public HiveSynchronizationMode metastoreSynchronizationMode = HiveSynchronizationMode.NO_SYNC;
        public String defaultMetastoreDatabase;

        public MetastoreAwareFilesBasedDatasetNamingRule namingRule = new MetastoreAwareFilesBasedDatasetNamingRule();

        public List<CustomDatabaseProperty> dkuProperties = new ArrayList<>();

        /**
         * Example: chbucket "a" and defaultManagedBucket "b" give "a", while a null or
         * whitespace-only chbucket gives "b".
         */
        public String getDefaultManagedBucket() {
            return StringUtils.isNotBlank(chbucket) ? chbucket : defaultManagedBucket;
        }
    }

    public static final String connectionType = "GCS";

    public Params params = new Params();

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
        // Overwrites these seven fields with values resolved from the global context, and every
        // other Params field is used as stored.
        params.bucket = vc.expand(params.bucket);
        params.appSecretContent = vc.expand(params.appSecretContent);
        params.projectId = vc.expand(params.projectId);
        params.defaultManagedBucket = vc.expand(params.defaultManagedBucket);
        params.defaultManagedPath = vc.expand(params.defaultManagedPath);
        params.chbucket = vc.expand(params.chbucket);
        params.chroot = vc.expand(params.chroot);
    }

    @Override
    public String getMainManagedDatasetType() {
        return "GCS";
    }

    @Override
    public boolean isFSLike() {
        return true;
    }

    @Override
    public boolean isFS() {
        return true;
    }

    @Override
    public List<String> getProviderTypes() {
        return Lists.newArrayList(connectionType);
    }

    @Override
    public boolean allowManagedFolders() {
        return allowManagedFolders;
    }

    @Override
    protected List<CustomDatabaseProperty> getDkuPropertiesInternal() {
        return params.dkuProperties;
    }

    /**
     * Always throws UnsupportedOperationException, whatever the context, so callers cannot rely on
     * full resolution for this kind.
     */
    public void fullyResolve(CredentialResolutionContext resolutionContext) throws DKUSecurityException, IOException {
        throw new UnsupportedOperationException("Full-resolution not supported on this connection kind");
    }

    public GCSclient getClient(AuthCtx authCtx, String userAgent) throws DKUSecurityException, IOException {
        // ENVIRONMENT mode sets useADC, so appSecretContent may be blank then. KEYPAIR mode
        // requires it. A plain new connection stands in for the auth options this kind lacks
        // (no impersonation, no WIF exchange), as VertexAIUtils does.
        ProxySettings proxySettings = getProxySettings();
        GoogleCredentials credentials = new GoogleCredentialsBuilder().buildNewGoogleCredentials(ProxyUtils.getNetHttpTransport(proxySettings),
                params.appSecretContent, params.serviceAccountEmail, params.credentialsMode == GCSCredentialMode.ENVIRONMENT,
                new CredentialResolutionContext(authCtx, null), new VertexAIModelDeploymentConnection());
        // Through a Private Service Connect endpoint, Cloud Storage is reached at storage-<id>.p.googleapis.com
        String endpointBase = StringUtils.isBlank(params.pscEndpointId) ? null : "https://storage-" + params.pscEndpointId.trim() + ".p.googleapis.com/";
        return new GCSclient(params.projectId, credentials, proxySettings, userAgent, endpointBase);
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // This connection kind stores no encrypted field.
    }

    @Override
    protected void decryptLocalFields(CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // This connection kind stores no encrypted field.
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException {
        // Checked only when assertions are enabled, and the cast at each return throws
        // ClassCastException if clazz cannot hold the bundle.
        assert clazz.isAssignableFrom(SerializableGoogleAuthCredentials.class);
        SerializableGoogleAuthCredentials creds = new SerializableGoogleAuthCredentials();
        // An ENVIRONMENT bundle carries only authType, with no email, key path or key data.
        if (params.credentialsMode == GCSCredentialMode.ENVIRONMENT) {
            creds.authType = ConnectionWithGoogleAuthCredentials.AuthType.ENVIRONMENT;
            return clazz.cast(creds);
        }
        creds.authType = ConnectionWithGoogleAuthCredentials.AuthType.KEYPAIR;
        creds.keyEmail = params.serviceAccountEmail;
        // A null secret becomes an empty string, so trim cannot throw, and the empty string is
        // then treated as a path that does not exist.
        String secretPathOrContent = StringUtils.defaultString(params.appSecretContent).trim();
        if (GoogleCredentialsBuilder.isJson(secretPathOrContent)) {
            creds.keyJsonData = secretPathOrContent;
        } else {
            File keyFile = new File(secretPathOrContent);
            // Text that is not JSON must name a readable file, otherwise FileNotFoundException is
            // raised before any key data is filled in.
            if (!keyFile.exists() || !keyFile.canRead()) {
                throw new FileNotFoundException("Cannot read private key file, make sure you defined either the full path on the DSS server to the key file (.json or .p12), or the key as a JSON formatted string");
            }
            creds.keyPath = secretPathOrContent;
            creds.keyLastModified = keyFile.lastModified();
            // JSON key files are stored as text and .p12 files as Base64 bytes, while a readable
            // file with any other extension keeps only keyPath and keyLastModified.
            if (ConnectionWithGoogleAuthCredentials.JSON_PRIVATE_KEY_FILE_PATTERN.matcher(secretPathOrContent).matches()) {
                creds.keyJsonData = ConnectionUtils.getStringContentsAndCheckKeyFile(keyFile, isPersonal(), "private key");
            } else if (ConnectionWithGoogleAuthCredentials.P12_PRIVATE_KEY_FILE_PATTERN.matcher(secretPathOrContent).matches()) {
                creds.keyBase64Data = Base64.getEncoder().encodeToString(ConnectionUtils.getByteContentsAndCheckKeyFile(keyFile, isPersonal(), "private key"));
            }
        }
        return clazz.cast(creds);
    }

    /**
     * Properties are added in this order: project id (only if non-blank), credential entries, then
     * cache disabling driven by dkuProperties. In ENVIRONMENT mode no credential entry is added,
     * so the environment's default credentials apply.
     */
    public List<CustomDatabaseProperty> getHadoopConfigForGCSAccess(AuthCtx authCtx) {
        List<CustomDatabaseProperty> ret = Lists.newArrayList();
        if (StringUtils.isNotBlank(params.projectId)) {
            ret.add(new CustomDatabaseProperty("fs.gs.project.id", params.projectId, false));
        }
        if (params.credentialsMode != GCSCredentialMode.ENVIRONMENT) {
            // Example: projectId "p1" in KEYPAIR mode with a .json path yields fs.gs.project.id,
            // fs.gs.auth.service.account.enable, the email entry if one is set, and then
            // fs.gs.auth.service.account.json.keyfile.
            ret.addAll(new GoogleCredentialBuilder().buildHadoopExtraConf(params.appSecretContent, params.serviceAccountEmail));
        }
        addDisableCacheIfNeeded(ret, params.dkuProperties);
        return ret;
    }

    public List<CustomDatabaseProperty> getSparkConfigForGCSAccess(AuthCtx authCtx) throws IOException, DKUSecurityException {
        List<CustomDatabaseProperty> ret = getHadoopConfigForGCSAccess(authCtx);
        // Renames the entries of the freshly built list in place, so fs.gs.project.id becomes
        // spark.hadoop.fs.gs.project.id. Each call rebuilds the list, so prefixes never stack.
        for (CustomDatabaseProperty cdp : ret) {
            cdp.name = "spark.hadoop." + cdp.name;
        }
        return ret;
    }

    @Override
    public String getHDFSScheme() {
        // An unexpected enum value also yields null here, whereas getResolvedHDFSRoot throws an
        // Error for it.
        switch (params.hdfsInterface) {
        case GS:
            return "gs";
        case NONE:
            return null;
        default:
            return null;
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean allowManagedDatasets() {
        return allowManagedDatasets;
    }

    @Override
    public String getResolvedHDFSRoot(AuthCtx authCtx, String projectKey) {
        // Uses the same bucket choice as Params.getDefaultManagedBucket.
        final String bucket = StringUtils.isNotBlank(params.chbucket)
            ? params.chbucket
            : params.defaultManagedBucket;
        switch (params.hdfsInterface) {
        case GS:
            // A blank chroot is replaced by an empty string, then normalised by PathUtils and
            // appended directly after the bucket name.
            return "gs://" + bucket + PathUtils.makeLeadingNoTrailing(StringUtils.defaultIfBlank(params.chroot, ""));
        case NONE:
            return null;
        default:
            throw new Error("unreachable");
        }
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testGCS(this, authCtx);
    }
}
