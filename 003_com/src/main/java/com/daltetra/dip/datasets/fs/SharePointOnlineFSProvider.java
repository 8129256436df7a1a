/*
 * Exposes a SharePoint Online drive inside a site as a file-system provider that can list, browse,
 * stat, read, write, move and delete paths beneath a configured root. Each operation joins the
 * caller's relative path to root with PathUtils.concatLNT and passes it, along with the site and
 * drive IDs, to a SharePointOnlineClient taken from the connection. SharePointClientProvider
 * builds the client once, on first use. The site and drive IDs are looked up by name on first use
 * unless the constructor received them, and both are then kept for the provider's lifetime. Write,
 * move and delete operations first check that the connection allows writes. Recursive enumeration
 * walks paged child listings and counts accepted files in the listSize field against the selection
 * rules and limits.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.SharePointOnlineConnection;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.fs.PathToURIConverter;
import com.daltetra.dip.input.stream.AutoEnrichedInputStream;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.models.DriveItem;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.options.Option;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.DriveItemCollectionPage;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.DriveItemCollectionRequest;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Paths handed to this provider are relative to root. Every client call rebuilds the full drive
 * path, so root is never stored inside results such as FSPath, FSBrowsePath or FSPathOrDirectory.
 */
public class SharePointOnlineFSProvider extends FSLikeFSProvider implements PathToURIConverter {
    private final SharePointOnlineConnection connection;
    private final AuthCtx authCtx;
    private final ProxySettings proxySettings;
    /**
     * Display names cached by getAccessInfo on its first call, with drive used the same way.
     * Nothing else in this class assigns them.
     */
    private String site;
    private String drive;
    private final String root;
    /**
     * Count of files accepted so far by enumerateFilesystem. It is shared by every level of the
     * recursion and reset only by enumerateRecursive, so concurrent enumerations on one provider
     * update the same counter.
     */
    private long listSize;
    /**
     * Ceiling on the number of entries a single browse or enumeration may collect before it aborts
     * with ERR_FSPROVIDER_TOO_MANY_FILES. It comes from the dku.fsproviders.enumerationLimit
     * parameter and defaults to 1000000.
     */
    private final int enumerationLimit = DKUApp.getParams().getIntParam("dku.fsproviders.enumerationLimit", 1000000);
    /**
     * Holds the single lazily built client that all operations of this provider share, including
     * the input streams returned by read.
     */
    private final SharePointClientProvider clientProvider;
    private String siteId; // ID of the site containing the drive holding the dataset files
    private final String siteName; // Name of the site containing the drive holding the dataset files
    private String driveId; // ID of the drive holding the dataset files
    private final String driveName; // Name of the drive holding the dataset files

    /**
     * Removes the whole item at root/path through the client's deleteFile call, rather than only
     * its contents. The writability check runs before the root check, and both run before any
     * remote call.
     */
    @Override
    public void makeEmpty(String path) throws IOException, DKUSecurityException {
        final String fullPath = PathUtils.concatLNT(root, path);

        logger.infoV("makeEmpty %s", fullPath);
        checkConnectionWritability();
        PathUtils.ensurePathStaysWithinRoot(fullPath);

        this.client().deleteFile(this.siteId(), this.driveId(), fullPath);
    }

    @Override
    public void ensureDirectory(String path) throws IOException, DKUSecurityException {
    }

    /**
     * Creates the Graph client lazily so that constructing a provider costs no network or
     * authentication work. Both methods synchronize on this holder, so concurrent first calls
     * build only one client.
     */
    private static class SharePointClientProvider {
        private SharePointOnlineConnection.SharePointOnlineClient client;
        private final SharePointOnlineConnection connection;
        private final AuthCtx authCtx;
        private final ProxySettings proxySettings;

        public SharePointClientProvider(SharePointOnlineConnection connection, AuthCtx authCtx, ProxySettings proxySettings) {
            this.connection = connection;
            this.authCtx = authCtx;
            this.proxySettings = proxySettings;
        }

        public synchronized SharePointOnlineConnection.SharePointOnlineClient getClient() {
            if (client == null) {
                this.client = connection.getSharePointOnlineClient(authCtx, proxySettings);
                logger.debug("Done creating SharePoint client via initializer");
            }
            return client;
        }

        /**
         * Closes the client only if one was ever created. A provider that was never used therefore
         * closes without contacting SharePoint.
         */
        public synchronized void close() {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Result of enumerateRecursive, built through one of three factories. It holds a path list, an
     * error, or nothing at all when the prefix is treated as non-existent.
     */
    static class SharePointOnlineEnumerationResult extends AbstractFSEnumerationResult {

        public SharePointOnlineEnumerationResult() {
        }

        public SharePointOnlineEnumerationResult(List<FSPath> paths) {
            super(paths);
        }

        public SharePointOnlineEnumerationResult(Throwable err) {
            super(err);
        }

        private static SharePointOnlineEnumerationResult fromError(Throwable err) {
            return new SharePointOnlineEnumerationResult(err);
        }

        private static SharePointOnlineEnumerationResult fromPaths(List<FSPath> paths) {
            return new SharePointOnlineEnumerationResult(paths);
        }

        private static SharePointOnlineEnumerationResult fromNonExistingPrefix() {
            return new SharePointOnlineEnumerationResult();
        }
    }

    /**
     * Input stream over one drive file. It keeps the resolved site and drive IDs plus root and the
     * relative path, so it can open the file later without calling back into the provider.
     */
    public static class SharePointOnlineEnrichedInputStream extends AutoEnrichedInputStream {
        private final String file;
        private final String root;
        private final String pathWithinProvider;
        private final String siteId;
        private final String driveId;
        private final SharePointOnlineConnection.SharePointOnlineClient client;

        public SharePointOnlineEnrichedInputStream(String siteId, String driveId, String root,
                String pathWithinProvider, FSPath filename, SharePointOnlineConnection.SharePointOnlineClient client,
                DriveItem driveItem) {
            // Size and last-modified time come from the DriveItem fetched by read. The stream
            // therefore reports file metadata without a second request. Sub-second precision is
            // dropped because toEpochSecond truncates.
            super(driveItem.size, pathWithinProvider, FilenameUtils.getName(filename.path()), filename.toString(),
                    // Convert date to milliseconds
                    () -> 1000L * driveItem.lastModifiedDateTime.toEpochSecond());
            this.file = filename.toString();
            this.siteId = siteId;
            this.driveId = driveId;
            this.pathWithinProvider = pathWithinProvider;
            this.client = client;
            this.root = root;
        }

        /**
         * The constructor accepts a null client without complaint. A missing client only fails
         * here, at the moment a stream is actually opened.
         */
        private static void checkClientInitialized(SharePointOnlineConnection.SharePointOnlineClient client) {
            if (client == null) {
                throw new IllegalStateException("SharePoint client not initialized");
            }
        }

        @Override
        protected InputStream getBasicInputStream()
                throws IOException, InterruptedException, CodedException, DKUSecurityException {
            checkClientInitialized(this.client);
            logger.debug("Getting basic input stream for " + getFilename() + " pathWithinProvider:"
                    + pathWithinProvider + " siteId:" + siteId + " driveId:" + driveId + " file:" + file + " root:"
                    + root);

            // Rebuilds the full drive path from root and the relative path. For example, root "/r"
            // and relative "/a.csv" both go through concatLNT.
            return this.client.getFileInputStream(siteId, driveId,
                    PathUtils.concatLNT(root, pathWithinProvider));
        }

        @Override
        protected InputStream getBasicHeadInputStream(long limit)
                throws IOException, InterruptedException, CodedException, DKUSecurityException {
            checkClientInitialized(this.client);

            logger.info("Getting basic head input stream");

            // Opens the same whole-file stream as getBasicInputStream. The limit argument is not
            // passed on to the client.
            return this.client.getFileInputStream(siteId, driveId,
                    PathUtils.concatLNT(root, pathWithinProvider));
        }
    }

    /**
     * Static so that the static nested helper classes can log through the same logger.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.fsproviders.sharepointonline");
    private static DKULogger actionsLogger = DKULogger.getLogger("dku.fs.sharepoint.actions");

    /**
     * Instantiate a new FSProvider object for a SharePoint site and a Drive name.
     * In order to improve performance, search a site and drive only if its
     * corresponding SharePoint ID is not provided
     * 
     * @param authCtx
     * @param connection
     * @param root
     * @param proxySettings
     * @param useCachedAccessToken
     * @param providedSiteId
     * @param siteName
     * @param providedDriveId
     * @param driveName
     * @throws IOException
     */

    public SharePointOnlineFSProvider(AuthCtx authCtx, DSSConnection connection, final String root,
            ProxySettings proxySettings, boolean useCachedAccessToken, final String providedSiteId,
            final String siteName, final String providedDriveId, final String driveName)
            throws IOException {
        // Only stores its arguments and makes no remote call. A wrong site or drive name therefore
        // surfaces on the first operation that needs an ID, not here.
        this.authCtx = authCtx;
        this.connection = (SharePointOnlineConnection) connection;
        this.proxySettings = proxySettings;
        this.root = root;

        // Blank IDs are allowed here. siteId() and driveId() then resolve them from siteName and
        // driveName when first needed.
        this.siteId = providedSiteId;
        this.siteName = siteName;
        this.driveId = providedDriveId;
        this.driveName = driveName;
        this.clientProvider = new SharePointClientProvider(this.connection, this.authCtx, this.proxySettings);
    }

    /**
     * Instantiate a new FSProvider object for a SharePoint site and a Drive name.
     * In order to improve performance, search a site and drive only if its
     * corresponding SharePoint ID is not provided
     * 
     * @param authCtx
     * @param connection
     * @param root
     * @param proxySettings
     * @param providedSiteId
     * @param siteName
     * @param providedDriveId
     * @param driveName
     * @throws IOException
     */

    public SharePointOnlineFSProvider(AuthCtx authCtx, DSSConnection connection, final String root,
            ProxySettings proxySettings, final String providedSiteId,
            final String siteName, final String providedDriveId, final String driveName)
            throws IOException {
        // Delegates with useCachedAccessToken set to true.
        this(authCtx, connection, root, proxySettings, true, providedSiteId, siteName, providedDriveId, driveName);
    }

    /**
     * Every remote call goes through this accessor, so the client is created on the first
     * operation and reused afterwards.
     */
    private SharePointOnlineConnection.SharePointOnlineClient client() {
        return this.clientProvider.getClient();
    }

    // Lazily load SharePoint site ID.
    private synchronized String siteId() throws IOException {
        // Blank counts as missing, so an empty or whitespace-only ID triggers a lookup by name.
        // The result is cached, so the lookup happens at most once per successful resolution.
        if (StringUtils.isBlank(this.siteId)) {
            if (StringUtils.isBlank(this.siteName)) {
                throw new IllegalArgumentException("Select a site or provide a site ID");
            }

            this.siteId = this.client().getSiteId(this.siteName);

            if (this.siteId == null) {
                throw new IllegalArgumentException("Site '" + this.siteName + "' does not exist");
            }
        }

        return this.siteId;
    }

    // Lazily load SharePoint drive ID.
    private synchronized String driveId() throws IOException {
        // Resolving the drive needs the site ID first, so this may trigger the site lookup as
        // well. Both methods lock the same provider object, and Java monitors are reentrant, so
        // the nested siteId() call does not block.
        if (StringUtils.isBlank(this.driveId)) {
            if (StringUtils.isBlank(this.driveName)) {
                throw new IllegalArgumentException("Select a drive or provide a drive ID");
            }

            this.driveId = this.client().getDriveId(this.siteId(), this.driveName);

            if (this.driveId == null) {
                throw new IllegalArgumentException("Drive '" + this.driveName + "' does not exist in site '"
                        + (StringUtils.isNotBlank(this.siteName) ? this.siteName : this.siteId()) + "'");
            }
        }

        return this.driveId;
    }

    /**
     * Throws IllegalArgumentException rather than a checked exception, so callers see it as an
     * unchecked failure before any remote change is attempted.
     */
    private void checkConnectionWritability() {
        if (!connection.allowWrite)
            throw new IllegalArgumentException("Cannot write on connection " + connection.name);
    }

    @Override
    public void close() throws IOException {
        // Closes the shared client, which any stream previously returned by read also uses.
        this.clientProvider.close();
    }

    /**
     * Fetches the item at the normalized path. A folder under DIRECTORY or FILE_OR_DIRECTORY is
     * listed page by page. Anything else under FILE or FILE_OR_DIRECTORY is described as a file. A
     * file browsed with DIRECTORY satisfies neither branch and is returned as built by makeRoot. A
     * missing item yields exists = false rather than an exception.
     */
    @Override
    public FSBrowsePath browse(String path, FSBrowseStrategy browseStrategy)
            throws IOException, DKUSecurityException, CodedException {
        // The path is canonicalized and slash-normalized before use, so it is this normalized form
        // that becomes the root of the returned tree.
        final String normalizedRelativePath = PathUtils.slashes(PathUtils.canonical(path), true, false, true, "/");
        FSBrowsePath ret = FSBrowsePath.makeRoot(normalizedRelativePath, false);
        DriveItemCollectionPage children = null;
        DriveItem driveItem = null;
        driveItem = this.client().getItem(this.siteId(), this.driveId(),
                PathUtils.concatLNT(this.root, normalizedRelativePath));

        if (driveItem == null) {
            ret.exists = false;
            return ret;
        }
        logger.infoV("Browsing Sharepoint %s with strategy %s", path, browseStrategy);

        if (driveItem.folder != null && (browseStrategy == FSBrowseStrategy.DIRECTORY
                || browseStrategy == FSBrowseStrategy.FILE_OR_DIRECTORY)) {
            ret.directory = true;
            children = this.client().getChildren(this.siteId(), this.driveId(),
                    PathUtils.concatLNT(this.root, normalizedRelativePath));
            // The current page is captured before the loop and refreshed after each next-page
            // request, so every page is visited exactly once.
            List<DriveItem> currentPage = children.getCurrentPage();
            logger.info("Begin browsing directory");
            while (children != null) {
                for (DriveItem childItem : currentPage) {
                    FSBrowsePath child = FSBrowsePath.makeChild(ret, childItem.name, childItem.folder != null,
                            childItem.size, 1000L * childItem.lastModifiedDateTime.toEpochSecond());

                    if (childItem.folder != null) { // folder
                        // For a folder child, size holds the number of children the folder
                        // reports, not a byte count.
                        child.size = childItem.folder.childCount;
                    }
                    ret.children.add(child);
                    // The check runs after adding the child. With the default limit of 1000000,
                    // the 1000001st child triggers the error and nothing is returned.
                    if (ret.children.size() > this.enumerationLimit) {
                        throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_TOO_MANY_FILES,
                                String.format(
                                        "There are too many files in this SharePoint drive (> %d). Enumeration aborted.",
                                        this.enumerationLimit));
                    }
                }
                logger.infoV("Added current page to result list. Stats: %s items", ret.size);
                DriveItemCollectionRequestBuilder nextPage = children.getNextPage();
                if (nextPage == null) {
                    break;
                }
                logger.info("Continue browsing next page");
                // The next page is a plain Graph request built from the link on the previous page,
                // and it uses the same client session.
                children = nextPage.buildRequest().get();
                currentPage = children.getCurrentPage();
            }
        } else if (browseStrategy == FSBrowseStrategy.FILE
                || browseStrategy == FSBrowseStrategy.FILE_OR_DIRECTORY) {
            ret.directory = false;
            // Timestamps are turned into milliseconds by multiplying whole epoch seconds by 1000.
            // For example, 1700000000 seconds becomes 1700000000000.
            ret.size = driveItem.size;
            ret.lastModified = 1000L * driveItem.lastModifiedDateTime.toEpochSecond();
        }
        logger.infoV("Finished browsing %s. Stats: %s items", path, ret.size);
        return ret;
    }

    /**
     * Never throws. Any exception from the walk, including the too-many-files error and client
     * failures, is wrapped into an error result. The selection filter in settings is applied once
     * more to the final list.
     */
    @Override
    public SharePointOnlineEnumerationResult enumerateRecursive(String prefix,
            FSEnumerationSettings settings) {
        final String normalizedRelativePath = PathUtils.slashes(PathUtils.canonical(prefix), true, false, true, "/");

        try {
            // Resets the shared counter so that limits apply to this enumeration alone. Later
            // nested calls add to it instead of resetting it.
            this.listSize = 0;
            List<FSPath> paths = this.enumerateFilesystem(normalizedRelativePath, settings);

            // A null result covers a missing prefix and also a folder with no matching files.
            // Both are reported as a non-existing prefix.
            if (paths == null) {
                return SharePointOnlineEnumerationResult.fromNonExistingPrefix();
            }
            return SharePointOnlineEnumerationResult.fromPaths(settings.filter(paths));
        } catch (Exception e) {
            return SharePointOnlineEnumerationResult.fromError(e);
        }

    }

    /**
     * Returns either a one-element list when prefix names a file, or the files found recursively
     * under a folder. It returns null when nothing is found, which covers a missing path, a failed
     * listing of a missing path, or a folder with no accepted files. Folders themselves are never
     * added, only files.
     */
    public List<FSPath> enumerateFilesystem(String prefix, FSEnumerationSettings settings)
            throws IOException, DKUSecurityException {
        List<FSPath> ret = Lists.newArrayList();
        DriveItemCollectionPage childrenCollectionPage = null;
        logger.infoV("Enumerating file system with prefix %s", prefix);
        DriveItem item = this.client().getItem(this.siteId(), this.driveId(),
                PathUtils.concatLNT(this.root, prefix));
        // A file prefix returns at once. It bypasses the selection rules and does not increase
        // listSize.
        if (item != null && item.file != null) {
            logger.info("Item exists, adding it to result");
            ret.add(new FSPath(prefix, item.size, item.lastModifiedDateTime.toEpochSecond() * 1000));
            return ret;
        }

        // A failure to list children of a missing item is logged and treated like a missing
        // folder, so the caller sees null. Other failures are thrown.
        try {
            logger.infoV("Getting children of %s", prefix);
            childrenCollectionPage = this.client().getChildren(this.siteId(), this.driveId(),
                    PathUtils.concatLNT(this.root, prefix));
        } catch (Exception e) {
            logger.error("Error while getting children of " + prefix + " : ", e);
            if (item != null) {
                throw new IOException("Error while getting children of " + prefix, e);
            }
        }
        // Reached with a null page when getChildren threw for an item that getItem did not find,
        // or when the client itself returned null.
        if (childrenCollectionPage == null) {
            logger.infoV("No children found for %s", prefix);
            return null;
        }
        List<DriveItem> childrenCurrentPage = new ArrayList<DriveItem>();
        // Uses do-while because the first page is already in hand. Each later page is fetched at
        // the bottom of the loop.
        do {
            try {
                logger.infoV("Getting current page for child of %s", prefix);
                childrenCurrentPage =  childrenCollectionPage.getCurrentPage();
            } catch (Exception e) {
                logger.error("Error while getting current page for child of " + prefix + " : ", e);
                // A failure while reading a page keeps whatever was collected in earlier pages and
                // returns it as a partial result. It returns null if nothing was collected, so the
                // caller cannot tell the difference from a complete listing.
                if (ret.isEmpty()) {
                    return null;
                }
                return ret;
            }

            for (DriveItem child : childrenCurrentPage) {
                String childPath = PathUtils.concatLNT(prefix, child.name);
                String normalizedChildPathNoLeadingSlash = PathUtils.slashes(childPath, false, false, true, "");
                if (child.folder != null) { // folder
                    // A folder whose path the rules exclude as a prefix is skipped whole, and its
                    // subtree is never requested.
                    if (settings.selectionRules.excludesPrefix(normalizedChildPathNoLeadingSlash)) {
                        continue;
                    }
                    logger.info("Detected folder. Recursively enumerating path.");
                    // The recursive call shares listSize and settings. A limit reached deep in the
                    // tree returns from that level only, and this level then goes on with its
                    // remaining children.
                    List<FSPath> fsPaths = enumerateFilesystem(childPath, settings);
                    if (fsPaths != null) {
                        ret.addAll(fsPaths);
                        // The recursive call has already added its own files to the shared
                        // listSize counter.
                    }
                } else {
                    // Files are matched against the include rules using the normalized path. A
                    // file that is not matched is neither listed nor counted.
                    if (!settings.selectionRules.includes(normalizedChildPathNoLeadingSlash)) {
                        continue;
                    }
                    ret.add(new FSPath(childPath, child.size,
                            child.lastModifiedDateTime.toEpochSecond() * 1000));
                    listSize++;
                    // With firstNonEmpty set, the first accepted file larger than zero bytes ends
                    // this level at once. Zero-byte files are kept in the list, and the scan goes
                    // on past them.
                    if (settings.firstNonEmpty && child.size > 0) {
                        logger.info("Returning first non empty item.");
                        return ret;
                    }
                }
                // totalSizeLimit is compared with the number of accepted files, not with bytes,
                // and a negative value disables the check. With a limit of 0, the check is true
                // right after the first child, even when that child is a skipped folder.
                if (settings.totalSizeLimit >= 0 && listSize >= settings.totalSizeLimit) {
                    logger.infoV("Reached totalSizeLimit (%s)", settings.totalSizeLimit);
                    return ret;
                }
                // Uses a strictly-greater comparison. With a limit of 1000000, the enumeration
                // aborts on the 1000001st accepted file.
                if (listSize > this.enumerationLimit) {
                    throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_TOO_MANY_FILES,
                            String.format(
                                    "There are too many files in this SharePoint drive (> %d). Enumeration aborted.",
                                    this.enumerationLimit));
                }
                if (listSize % 100 == 0) {
                    logger.infoV("Iterating on children of current page. Stats: found %s items so far", listSize);
                }
            }
            logger.infoV("All children from current page added. Stats: found %s items", listSize);
            DriveItemCollectionRequestBuilder nextPage = childrenCollectionPage.getNextPage();
            // A null next-page link ends the loop. Otherwise one more page request is made.
            childrenCollectionPage = nextPage == null ? null : nextPage.buildRequest().get();
        } while (childrenCollectionPage != null);
        logger.infoV("SharePoint enumeration done. Found %s items", listSize);
        // An empty list is turned into null, so a folder with no accepted files looks to
        // enumerateRecursive like a missing prefix.
        if (ret.isEmpty()) {
            return null;
        } else {
            return ret;
        }
    }

    /**
     * Returns null for a missing item and also for any lookup failure, since the exception is only
     * logged. Callers therefore cannot tell an error from absence. For a folder, the size is
     * whatever the drive item reports.
     */
    @Override
    public FSPathOrDirectory stat(String path) throws IOException, CodedException, DKUSecurityException {
        final String normalizedRelativePath = PathUtils.slashes(PathUtils.canonical(path), true, false, true, "/");
        DriveItem driveItem = null;

        try {
            logger.infoV("Stats: Sharepoint getting item at %s" ,path );
            driveItem = this.client().getItem(this.siteId(), this.driveId(),
                    PathUtils.concatLNT(this.root, normalizedRelativePath));
        } catch (Exception e) {
            logger.error("Error while getting item ", e);
        }
        if (driveItem == null) {
            logger.info("Item not found");
            return null;
        }

        // The returned path is the normalized relative path, not the full drive path that includes
        // root.
        return new FSPathOrDirectory(normalizedRelativePath, driveItem.size,
                1000L * driveItem.lastModifiedDateTime.toEpochSecond(),
                driveItem.folder != null);
    }

    /**
     * The root check runs on the raw path before normalization. The item is fetched first, so a
     * missing file fails here with an IOException instead of when the stream is read.
     */
    @Override
    public EnrichedInputStream read(String path) throws IOException, CodedException, DKUSecurityException {
        logger.infoV("Reading path %s", path);
        PathUtils.ensurePathStaysWithinRoot(path);
        final String normalizedRelativePath = PathUtils.slashes(PathUtils.canonical(path), true, false, true, "/");
        DriveItem driveItem = null;
        try {
            driveItem = this.client().getItem(siteId(), driveId(),
                    PathUtils.concatLNT(root, normalizedRelativePath));
        } catch (Exception e) {
            logger.error("Error while reading the file " + path, e);
            // Lookup failures are logged and rethrown unchanged, unlike stat, which swallows them.
            throw e;
        }

        if (driveItem == null) {
            throw new IOException("Cannot read " + path + " because the file doesn't exist");
        }
        // The IDs are resolved now and passed by value, so the stream does not depend on the
        // provider's lazy lookups. The client is shared rather than copied.
        return new SharePointOnlineEnrichedInputStream(siteId(), driveId(), this.root, normalizedRelativePath,
                new FSPath(normalizedRelativePath),
                this.client(), driveItem);
    }

    /**
     * Returns the client's upload stream for root/path without checking whether the target exists
     * or whether its parent folder exists.
     */
    @Override
    public OutputStream write(String path) throws IOException, CodedException, DKUSecurityException {
        logger.infoV("Checking Sharepoint connection write permission on path %s", path);
        checkConnectionWritability();
        PathUtils.ensurePathStaysWithinRoot(path);
        OutputStream outputStream = this.client().getOutputStream(this.siteId(), this.driveId(),
                PathUtils.concatLNT(this.root, path));
        logger.infoV("Obtained writing stream on path %s", path);
        return outputStream;
    }

    /**
     * Always throws UnsupportedOperationException after logging, so callers must not depend on
     * preserving modification times on this provider.
     */
    @Override
    public void setLastModified(String path, long lastModified)
            throws IOException, CodedException, DKUSecurityException {
        logger.infoV("Set lastModified %s", path);
        throw new UnsupportedOperationException("Set last modified on SharePoint Online is not supported");
    }

    /**
     * Recursively deletes everything under a path relative to the
     * connection root.
     *
     * @param path path of the directory to be deleted.
     */
    @Override
    public void deleteRecursive(final String path)
            throws IOException, CodedException, DKUSecurityException {
        logger.infoV("Deleting recursively %s", path);
        checkConnectionWritability();
        // Delegates to deleteDirectory, which deletes the item at the path in a single client call
        // instead of walking its contents. The writability check is repeated there.
        deleteDirectory(path);
    }

    @Override
    public String getConnectionRootWithinURIAuthority() {
        return null;
    }

    @Override
    public String getRoot() {
        return root;
    }

    /**
     * Returns whatever the client's deleteFile reports. The root check runs on the relative path
     * before it is joined to root.
     */
    @Override
    public boolean deleteFile(String path) throws IOException, CodedException, DKUSecurityException {
        PathUtils.ensurePathStaysWithinRoot(path);
        final String fullPath = PathUtils.concatLNT(root, path);

        logger.infoV("Deleting file %s", fullPath);
        checkConnectionWritability();

        return this.client().deleteFile(this.siteId(), this.driveId(), fullPath);
    }

    /**
     * Uses the same client delete call as deleteFile. Removing the folder item removes what it
     * contains, so no per-child deletion happens here.
     */
    @Override
    public boolean deleteDirectory(String path) throws IOException, CodedException, DKUSecurityException {
        PathUtils.ensurePathStaysWithinRoot(path);
        final String fullPath = PathUtils.concatLNT(root, path);

        logger.infoV("Deleting directory %s", fullPath);
        checkConnectionWritability();

        return this.client().deleteFile(this.siteId(), this.driveId(), fullPath);
    }

    @Override
    public void moveDirectory(String from, String to) throws IOException, CodedException, DKUSecurityException {
        logger.infoV("Moving directory %s to %s", from, to);
        // Because moveFile resolves both items by path and moves by ID, it works unchanged for
        // folders.
        moveFile(from, to); // In SharePoint, directories and files can be moved with the same method
    }

    /**
     * Moves by Graph IDs. It looks up the source item and the destination's parent folder, then
     * asks the client to move the source under that folder with the last path segment as its new
     * name. For example, moving to "/out/b.csv" resolves "/out" and uses the name "b.csv".
     */
    @Override
    public void moveFile(String from, String to) throws IOException, CodedException, DKUSecurityException {
        logger.infoV("Moving file from %s to %s", from, to);
        checkConnectionWritability();

        PathUtils.ensurePathStaysWithinRoot(from);
        PathUtils.ensurePathStaysWithinRoot(to);

        // Both lookups happen before the move, so a missing source or destination parent fails
        // with an IOException and nothing is moved.
        DriveItem itemFrom = this.client().getItem(this.siteId(), this.driveId(),
                PathUtils.concatLNT(this.root, from));
        if (itemFrom == null) {
            throw new IOException("Could not move the file at " + from + " because it no longer exists");
        }
        String itemFromId = itemFrom.id;
        String destFolderPath = PathUtils.getParent(to);
        DriveItem destFolderItem = this.client().getItem(this.siteId(), this.driveId(),
                PathUtils.concatLNT(this.root, destFolderPath));
        if (destFolderItem == null) {
            throw new IOException(
                    "Could not move a file to " + destFolderPath + " because this destination no longer exists");
        }
        String destFolderId = destFolderItem.id;
        this.client().moveFile(this.siteId(), this.driveId(), itemFromId, destFolderId,
                PathUtils.getLastPathSegment(to));
    }

    /**
     * Reports the site and drive by both name and ID. The names are fetched once and cached in the
     * site and drive fields. Tenant and app IDs and the proxy settings are added only when
     * withSensitiveInfo is true and the connection lets this auth context read its details.
     */
    @Override
    public Map<String, String> getAccessInfo(boolean withSensitiveInfo)
            throws IOException, CodedException, DKUSecurityException {
        final Map<String, String> ret = Maps.newHashMap();
        // Name lookups also force ID resolution, so this method makes remote calls on its first
        // use even for a provider built with both IDs.
        if (StringUtils.isEmpty(this.site)) {
            this.site = this.client().getSiteName(this.siteId());
        }
        if (StringUtils.isEmpty(this.drive)) {
            this.drive = this.client().getDriveName(this.siteId(), this.driveId());
        }
        ret.put("site", this.site);
        ret.put("siteId", this.siteId());
        ret.put("drive", this.drive);
        ret.put("driveId", this.driveId());
        ret.put("root", root);
        if (withSensitiveInfo && connection.detailsReadableBy(authCtx)) {
            ret.put("tenantId", connection.params.tenantId);
            ret.put("appId", connection.params.appId);

            // Proxy settings are written into the same map as the other entries.
            ProxyUtils.applyProxySettings(proxySettings, ret);
        }
        return ret;
    }

    @Override
    public String convertPathToURI(String path) {
        return null;
    }
}
