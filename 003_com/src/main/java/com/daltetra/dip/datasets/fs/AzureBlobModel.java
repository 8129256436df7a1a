/*
 * Wraps the Azure Blob Storage SDK for the filesystem dataset code. ConnectionSettings holds an
 * endpoint, an optional HTTP proxy and one credential, and builds service, container and blob
 * clients from them. BlobServiceAccountHolder lists containers and issues user delegation keys.
 * BlobContainerHolder works inside one container: it checks, creates, lists and deletes blobs, and
 * signs container SAS strings from a delegation key. BlobHolder reads, writes, copies and deletes
 * a single blob. Each holder passes the same ConnectionSettings down, so every container or blob
 * reference builds its own SDK client instead of reusing the parent's.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.AzureSasCredential;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenCredential;
import com.daltetra.dss.shadelibazure.com.azure.core.http.ProxyOptions;
import com.daltetra.dss.shadelibazure.com.azure.core.http.rest.PagedIterable;
import com.daltetra.dss.shadelibazure.com.azure.core.http.rest.Response;
import com.daltetra.dss.shadelibazure.com.azure.core.util.Context;
import com.daltetra.dss.shadelibazure.com.azure.core.util.HttpClientOptions;
import com.daltetra.dss.shadelibazure.com.azure.core.util.polling.SyncPoller;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.BlobClient;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.BlobClientBuilder;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.BlobContainerClient;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.BlobContainerClientBuilder;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.BlobServiceClient;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.BlobServiceClientBuilder;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.models.BlobContainerItem;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.models.BlobCopyInfo;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.models.BlobItem;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.models.BlobListDetails;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.models.BlobProperties;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.models.ListBlobContainersOptions;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.models.ListBlobsOptions;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.models.UserDelegationKey;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.options.BlobInputStreamOptions;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.sas.BlobContainerSasPermission;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.sas.BlobServiceSasSignatureValues;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.specialized.BlobInputStream;
import com.daltetra.dss.shadelibazure.com.azure.storage.blob.specialized.BlobOutputStream;
import com.daltetra.dss.shadelibazure.com.azure.storage.common.StorageSharedKeyCredential;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Iterator;

public class AzureBlobModel {
    
    private AzureBlobModel() {}

    /**
     * Each constructor stores the credential it is given and sets the other two to null. The
     * client getters then choose a credential in a fixed order: shared key first, then SAS, then
     * token.
     */
    public static class ConnectionSettings {

        private final String url;
        private final ProxyOptions proxy;
        private final TokenCredential token;
        private final StorageSharedKeyCredential sharedKey;
        private final AzureSasCredential sasToken;

        public ConnectionSettings(String azureStorageUrl, ProxySettings proxySettings, StorageSharedKeyCredential credential) {
            this.url = azureStorageUrl;
            this.sharedKey = credential;
            this.token = null;
            this.sasToken = null;
            this.proxy = createProxyOptions(proxySettings);

        }

        public ConnectionSettings(String azureStorageUrl, ProxySettings proxySettings, TokenCredential credential) {
            this.url = azureStorageUrl;
            this.sharedKey = null;
            this.sasToken = null;
            this.token = credential;
            this.proxy = createProxyOptions(proxySettings);

        }

        public ConnectionSettings(String azureStorageUrl, ProxySettings proxySettings, AzureSasCredential sasKey) {
            this.url = azureStorageUrl;
            this.sharedKey = null;
            this.token = null;
            this.sasToken = sasKey;
            this.proxy = createProxyOptions(proxySettings);

        }

        /**
         * The proxySettings argument must not be null, because hasProxy is called on it. A null
         * result means no proxy, and the getters then keep the SDK's default HTTP options. The
         * proxy type is always HTTP, and a username and password are attached only when the
         * settings say authentication is configured.
         */
        private static ProxyOptions createProxyOptions(ProxySettings proxySettings) {
            if (proxySettings.hasProxy()) {
                ProxyOptions options = new ProxyOptions(ProxyOptions.Type.HTTP, new InetSocketAddress(proxySettings.host, proxySettings.port));
                if (proxySettings.hasAuthentication()) {
                    options.setCredentials(proxySettings.username, proxySettings.password);
                }
                return options;
            }
            return null;
        }

        /**
         * Builds a new client on every call. The proxy option and the credential order are the
         * same as in the container and blob getters below.
         */
        public BlobServiceClient getBlobServiceClient()  {
            BlobServiceClientBuilder builder = new BlobServiceClientBuilder();
            builder.endpoint(this.url);

            if (this.proxy != null) {
                builder.clientOptions(new HttpClientOptions().setProxyOptions(this.proxy));
            }

            if (this.sharedKey != null) {
                builder.credential(this.sharedKey);
            } else if (this.sasToken != null) {
                builder.credential(this.sasToken);
            } else {
                builder.credential(this.token);
            }
            return builder.buildClient();
        }

        /**
         * Uses the same endpoint as the service client, scoped by container name. No request is
         * sent until the client is used.
         */
        public BlobContainerClient getBlobContainerClient(String containerName)  {
            BlobContainerClientBuilder builder = new BlobContainerClientBuilder();
            builder.endpoint(this.url);
            builder.containerName(containerName);
            if (this.proxy != null) {
                builder.clientOptions(new HttpClientOptions().setProxyOptions(this.proxy));
            }

            if (this.sharedKey != null) {
                builder.credential(this.sharedKey);
            } else if (this.sasToken != null) {
                builder.credential(this.sasToken);
            } else {
                builder.credential(this.token);
            }
            return builder.buildClient();
        }

        /**
         * Scopes the client to one blob by container and blob name, with the same proxy and
         * credential handling as above.
         */
        public BlobClient getBlobClient(String containerName, String blobName)  {
            BlobClientBuilder builder = new BlobClientBuilder();
            builder.endpoint(this.url);
            builder.containerName(containerName);
            builder.blobName(blobName);
            if (this.proxy != null) {
                builder.clientOptions(new HttpClientOptions().setProxyOptions(this.proxy));
            }

            if (this.sharedKey != null) {
                builder.credential(this.sharedKey);
            } else if (this.sasToken != null) {
                builder.credential(this.sasToken);
            } else {
                builder.credential(this.token);
            }
            return builder.buildClient();
        }
    }

    /**
     * The service client is built once, in the constructor. Container references do not use it;
     * they build their own clients from the stored settings.
     */
    public static class BlobServiceAccountHolder {
        
        private final BlobServiceClient client;
        private final ConnectionSettings connectionSettings;

        public BlobServiceAccountHolder(ConnectionSettings connectionSettings) {
            this.client = connectionSettings.getBlobServiceClient();
            this.connectionSettings = connectionSettings;
        }

        public BlobContainerHolder getContainerReference(String containerName) {
            return new BlobContainerHolder(containerName, this.connectionSettings);
        }

        public PagedIterable<BlobContainerItem> listContainers() {
            ListBlobContainersOptions options = new ListBlobContainersOptions();
            // A null timeout means the call has no client-side limit. PagedIterable fetches pages
            // from the service lazily, while it is being iterated.
            return client.listBlobContainers(options, null);
        }

        /**
         * expiresOn is in epoch milliseconds and is turned into a UTC OffsetDateTime; the key is
         * valid from now. For example, 1000 becomes 1970-01-01T00:00:01Z. The service issues user
         * delegation keys only to token-based credentials.
         */
        public UserDelegationKey generateDelegationKey(long expiresOn) {
            return this.client.getUserDelegationKey(OffsetDateTime.now(), OffsetDateTime.ofInstant(Instant.ofEpochMilli(expiresOn), ZoneOffset.UTC));
        }
    }

    public static class BlobContainerHolder {
        
        private final BlobContainerClient container;
        private final String containerName;
        private final ConnectionSettings connectionSettings;

        public BlobContainerHolder(String containerName, ConnectionSettings connectionSettings) {
            this.connectionSettings = connectionSettings;
            this.containerName = containerName;
            container = connectionSettings.getBlobContainerClient(containerName);
        }

        /**
         * Grants read, write, create, list, add, move and delete on the whole container. The SAS
         * start and expiry are copied from the key, so the signature is valid only while the key
         * is.
         */
        public String generateSAS(UserDelegationKey delegationKey) {
            BlobServiceSasSignatureValues values = new BlobServiceSasSignatureValues();
            BlobContainerSasPermission sasPermission = new BlobContainerSasPermission()
                .setReadPermission(true)
                .setWritePermission(true)
                .setCreatePermission(true)
                .setListPermission(true)
                .setAddPermission(true)
                .setMovePermission(true)
                .setDeletePermission(true);
            
            values.setStartTime(delegationKey.getSignedStart())
                .setExpiryTime(delegationKey.getSignedExpiry())
                .setPermissions(sasPermission);
            
            return container.generateUserDelegationSas(values, delegationKey);
        }

        public boolean exists() {
            return container.exists();
        }

        /**
         * Uses createIfNotExists, so calling it on a container that already exists raises no
         * error.
         */
        public void create() {
            container.createIfNotExists();
        }

        /**
         * Flat listing: every blob whose name starts with the prefix is returned at every depth,
         * with no virtual-directory items.
         */
        public PagedIterable<BlobItem> listBlobs(String prefix, BlobListDetails listingDetails) {
            ListBlobsOptions options = new ListBlobsOptions();
            options.setPrefix(prefix);
            options.setDetails(listingDetails);
            return container.listBlobs(options, null);
        }

        public PagedIterable<BlobItem> listBlobsByHierarchy(String prefix) {
            return listBlobsByHierarchy(prefix, new BlobListDetails());
        }

        /**
         * With "/" as the delimiter, the result holds the blobs directly under the prefix, plus
         * one item with isPrefix() true for each deeper virtual directory. The prefix is matched
         * as raw text, so "a/b" also matches "a/bc"; pass "a/b/" to list inside a directory.
         */
        public PagedIterable<BlobItem> listBlobsByHierarchy(String prefix, BlobListDetails listingDetails) {
            ListBlobsOptions options = new ListBlobsOptions();
            options.setPrefix(prefix);
            options.setDetails(listingDetails);
            return container.listBlobsByHierarchy("/", options, null);
        }

        /**
         * Only builds a client; it does not check that the blob exists.
         */
        public BlobHolder getBlockBlobReference(String blob) {
            return new BlobHolder(this.containerName, blob, this.connectionSettings);
        }

        public BlobHolder getBlockBlobReference(BlobItem item) {
            return getBlockBlobReference(item.getName());
        }

        /**
         * Adds a leading slash to the item name, then removes root by its length alone; the
         * characters are not compared, so the item is assumed to lie under root. For example, item
         * "data/x.csv" with root "/data" gives "/data/x.csv", then "/x.csv" after substring(5),
         * which is then passed through PathUtils.makeLeadingNoTrailing. Any path no longer than
         * root, such as "data", returns "/".
         */
        public String getRelativeBlobItemName(BlobItem item, String root) {
            BlobHolder blob = getBlockBlobReference(item);
            String itemPath = blob.getName();
            if (!itemPath.startsWith("/")) {
                itemPath = "/" + itemPath;
            }
            return itemPath.length() <= root.length() ? "/" : PathUtils.makeLeadingNoTrailing(itemPath.substring(root.length()));
        }

        public String getName() {
            return container.getBlobContainerName();
        }
        /**
         * Virtual-directory items are normalised with PathUtils.makeLeadingNoTrailing before the
         * delete, while plain blobs keep their name unchanged. Because the delete uses
         * deleteIfExists, a blob that is already gone does not throw; its status code is only
         * logged.
         */
        public void deleteBlob(BlobItem item) {
            String name = item.isPrefix() ? PathUtils.makeLeadingNoTrailing(item.getName()) : item.getName();
            BlobHolder hdl = getBlockBlobReference(name);
            if (hdl != null) {
                int status = hdl.delete();
                logger.debugV("Deleting blob %s with status=%d", name, status);
            }
        }

        /**
         * Walks the tree depth first: it recurses into each sub-prefix and deletes each blob, then
         * deletes the item itself last. The recursion is as deep as the directory nesting.
         */
        public void deleteBlobsRecursive(BlobItem item) {
            PagedIterable<BlobItem> itemsList = listBlobsByHierarchy(item.getName(), new BlobListDetails());
            logger.infoV("Deleting blob %s", item.getName());
            Iterator<BlobItem> itemsIter = itemsList.iterator();
            while(itemsIter.hasNext()) {
                BlobItem sub = itemsIter.next();
                if (sub.isPrefix()) {
                    deleteBlobsRecursive(sub);
                } else {
                    deleteBlob(sub);
                }
            }
            deleteBlob(item);
        }
    }

    /**
     * Wraps one blob client; the container and blob name are fixed when the holder is built.
     */
    public static class BlobHolder {
        
        private final BlobClient block;

        public BlobHolder(String containerName, String blobName, ConnectionSettings connectionSettings) {
            this.block = connectionSettings.getBlobClient(containerName, blobName);
        }

        public String getUrl() {
            return this.block.getBlobUrl();
        }

        /**
         * Writes through the block-blob API. The data is committed when the stream is closed.
         */
        public BlobOutputStream getOutputStream() {
            return this.block.getBlockBlobClient().getBlobOutputStream();
        }

        /**
         * Passing true as the overwrite flag replaces any existing blob with the same name instead
         * of failing.
         */
        public void upload(InputStream data) {
            this.block.upload(data, true);
        }

        /**
         * Starts a copy on the server from the source URL, which the service itself must be able
         * to read. The null polling interval uses the SDK default. The caller waits on the
         * returned poller to see the copy finish.
         */
        public SyncPoller<BlobCopyInfo,Void> startCopy(String url) {
            return this.block.beginCopy(url, null);
        }

        /**
         * Returns the HTTP status code rather than the boolean, so callers can log it. The null
         * options, conditions and timeout all use the defaults.
         */
        public int delete() {
            Response<Boolean> bool = this.block.deleteIfExistsWithResponse(null, null, null, Context.NONE);
            return bool.getStatusCode();
        }

        public String getName() {
            return this.block.getBlobName();
        }

        public BlobProperties getProperties() {
            return this.block.getProperties();
        }

        /**
         * Default options: the blob is downloaded in chunks as the stream is read, not all at
         * once.
         */
        public BlobInputStream openInputStream() {
            BlobInputStreamOptions options = new BlobInputStreamOptions();
            return this.block.openInputStream(options);
        }
    }

    /**
     * Used by the nested holder classes. It is static, so it is initialised when the outer class
     * first loads, and its place at the end of the class does not matter.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.fsproviders.azure");
}
