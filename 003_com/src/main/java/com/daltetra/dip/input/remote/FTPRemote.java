/*
 * Wraps a commons-net FTPClient to list, glob, walk, read, write, create, rename and delete paths
 * on one FTP server. The constructor picks a plain, HTTP-proxied or socket-proxied client, then
 * connects, logs in, sets binary mode and timeouts. close() disconnects and nulls the client.
 * Single-path lookups go through ParentInfo, which lists the parent directory and matches the last
 * segment. Every listing entry passes getUsableName and toRemoteFile, and rejected entries are
 * logged. The stream wrappers finish each transfer with completePendingCommand when they are
 * closed.
 */
package com.daltetra.dip.input.remote;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.Globbing;
import com.daltetra.dip.input.remote.RemoteFileUtils.RemoteFile;
import com.daltetra.dip.io.OutputStreamWrapper;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.PathUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.jspecify.annotations.Nullable;

public class FTPRemote implements AutoCloseable {

    /**
     * Also used on raw subdirectory and file names in rmdirs, so self and parent entries are never
     * deleted.
     */
    public static boolean skip(String n) {
        return StringUtils.isBlank(n) || ".".equals(n) || "..".equals(n);
    }

    /**
     * Lists one directory level. Each kept entry's path is built from the listed path and the
     * entry name, so listing "/data" with an entry "a.csv" gives "/data/a.csv". Entries that are
     * neither a file nor a directory are left out, and so are files without a timestamp.
     */
    public List<RemoteFile> list(String path) throws IOException {
        ArrayList<RemoteFile> result = new ArrayList<>();
        logger.debug("Listing: " + path);
        for (FTPFile f : ftp.listFiles(path)) {
            String name = getUsableName(path, f);
            if (name != null) {
                RemoteFile remoteFile = toRemoteFile(makeChildPath(path, name), path, f);
                if (remoteFile != null) {
                    result.add(remoteFile);
                }
            }
        }
        return result;
    }

    List<RemoteFile> resolveGlob(String glob) throws IOException {
        logger.info("FTP remote: expanding glob : " + glob);
        boolean isAbsolute = glob.length() > 0 && glob.charAt(0) == '/';
        // A limit of -1 keeps trailing empty segments, so "dir/" splits into "dir" and "", which
        // adds a round with prefix "dir/".
        String[] segments = (isAbsolute ? glob.substring(1) : glob).split("/", -1);
        String prefix = null;
        ArrayList<String> dirs = new ArrayList<>();
        // Round 1 lists "/" for an absolute glob and the empty path for a relative one.
        dirs.add(isAbsolute ? "/" : "");
        logger.info("Glob segments : " + StringUtils.join(segments, "--"));
        logger.info("Glob prefix=" + prefix + " isAbs=" + isAbsolute);
        ArrayList<RemoteFile> remoteFiles = new ArrayList<>();
        ArrayList<RemoteFile> result = new ArrayList<>();
        for (String s : segments) {
            if (prefix == null) {
                prefix = (isAbsolute ? "/" : "") + s;
            } else {
                prefix += "/" + s;
            }
            // Cleared every round, so only the matches of the last segment are returned.
            result.clear();
            // No directory matched the previous segment, so nothing deeper can match, and the
            // empty result is returned at once.
            if (dirs.isEmpty()) {
                logger.info("End");
                return result;
            }
            logger.info("Segment " + s + " prefix " + prefix);
            logger.info("-> Dirs " + StringUtils.join(dirs, "--"));
            remoteFiles.clear();
            for (String d : dirs) {
                remoteFiles.addAll(list(d));
            }
            dirs.clear();
            for (RemoteFile rf : remoteFiles) {
                if (Globbing.matchPath(prefix, rf.name, "/")) {
                    if (rf.type == 'f') {
                        result.add(rf);
                    } else {
                        result.add(rf);
                        dirs.add(rf.name);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Collects every file below dir, one level per round. Each round lists all current
     * directories, keeps the files and queues the subdirectories for the next round. There is no
     * depth limit; the loop ends when a round finds no subdirectory.
     */
    List<RemoteFile> enumerate(RemoteFile dir) throws IOException {
        assert (dir.type == 'd');
        List<RemoteFile> result = new ArrayList<>();
        List<RemoteFile> dirs = new ArrayList<>();
        dirs.add(dir);
        while (!dirs.isEmpty()) {
            List<RemoteFile> newDirs = new ArrayList<>();
            for (RemoteFile d : dirs) {
                for (RemoteFile rf : list(d.name)) {
                    if (rf.type == 'f') {
                        result.add(rf);
                    } else {
                        newDirs.add(rf);
                    }
                }
            }
            dirs = newDirs;
        }
        return result;
    }

    // Get rid of trailing slashes to normalize the path
    private static String rtrim(String path) {
        // Loops so that several trailing slashes are all removed. "/" becomes "", which callers
        // treat as the root.
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Each instance costs one LIST of the parent directory. For "/a/b/" the path is trimmed to
     * "/a/b", parent becomes "/a/" and childName "b". child stays null when no usable entry has
     * that name.
     */
    private class ParentInfo {
        final String path;
        final String parent;
        final String childName;
        final FTPFile child;

        ParentInfo(String path) throws IOException {
            path = rtrim(path);
            this.path = path;
            int sep = path.lastIndexOf('/');
            // Parent keeps its trailing slash. A path without any slash gets parent "" and is
            // itself the child name.
            parent = sep < 0 ? "" : path.substring(0, sep + 1);
            childName = sep < 0 ? path : path.substring(sep + 1);
            FTPFile candidateChild = null;
            for (FTPFile file : ftp.listFiles(parent)) {
                String name = getUsableName(parent, file);
                if (childName.equals(name)) {
                    candidateChild = file;
                    break;
                }
            }
            child = candidateChild;
        }

        RemoteFile asRemoteFile() {
            if (child != null)
                return toRemoteFile(path, parent, child);
            else
                return null;
        }
    }

    /**
     * Returns info of the file/directory.
     * 
     * @param path the path of the file/directory.
     * @return the {@link RemoteFile} if it exists, null otherwise.
     */
    public RemoteFile get(String path) throws IOException {
        // "" and "/" both trim to the root, which gets a directory entry without any server call.
        path = rtrim(path);
        if (path.isEmpty()) {
            // root
            return new RemoteFile("");
        } else {
            return new ParentInfo(path).asRemoteFile();
        }
    }

    public boolean exists(String path) throws IOException {
        return get(path) != null;
    }

    public boolean isDirectory(String path) throws IOException {
        path = rtrim(path);
        if (path.isEmpty()) {
            // root
            return true;
        } else {
            ParentInfo pi = new ParentInfo(path);
            return pi.child != null && pi.child.isDirectory();
        }
    }

    public boolean isFile(String path) throws IOException {
        path = rtrim(path);
        if (path.isEmpty()) {
            // root is not a file
            return false;
        } else {
            ParentInfo pi = new ParentInfo(path);
            return pi.child != null && pi.child.isFile();
        }
    }

    /**
     * Acts only when the path exists. The time is sent as yyyyMMddHHmmss in UTC, so 0 ms becomes
     * "19700101000000". A refusal is logged, not thrown. setTimestamp changes only the local
     * FTPFile object.
     */
    public void setLastModified(String path, long lastModified) throws IOException {
        ParentInfo pi = new ParentInfo(path);
        if (pi.child != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lastModified);
            pi.child.setTimestamp(cal);
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (!ftp.setModificationTime(pi.path, fmt.format(cal.getTime()))) {
                logger.warn("Cannot set modification time of " + pi.path + " : " + ftp.getReplyString());
            }
        }
    }

    /**
     * Creates missing ancestors first. For "/a/b" when only "/a" exists, mkdirs("/a/") finds the
     * existing directory and returns true, then makeDirectory("/a/b") runs. Returns false when an
     * existing entry on the path is a file.
     */
    public boolean mkdirs(String path) throws IOException {
        path = rtrim(path);
        if (path.isEmpty()) {
            // root exists
            return true;
        } else {
            ParentInfo pi = new ParentInfo(path);
            if (pi.child != null) {
                return pi.child.isDirectory();
            } else {
                return mkdirs(pi.parent) && ftp.makeDirectory(path);
            }
        }
    }

    /**
     * A missing path, or a file when inclusive is false, counts as success and is left untouched.
     * A directory keeps itself unless inclusive is true, and a file is deleted only when inclusive
     * is true.
     */
    public boolean forceRemove(String path, boolean inclusive) throws IOException {
        path = rtrim(path);
        if (path.isEmpty()) {
            // root is never removed
            return true;
        } else {
            ParentInfo pi = new ParentInfo(path);
            if (pi.child == null || (pi.child.isFile() && !inclusive)) {
                return true;
            } else if (pi.child.isDirectory()) {
                return rmdirs(path, inclusive);
            } else {
                return ftp.deleteFile(path);
            }
        }
    }

    /**
     * Removes depth-first: subdirectories are removed entirely first, then the remaining entries
     * are deleted. The first refusal returns false, and earlier deletions are kept. A missing path
     * or a file counts as success.
     */
    public boolean rmdirs(String path, boolean inclusive) throws IOException {
        path = rtrim(path);
        if (!isDirectory(path)) {
            return true;
        }
        FTPFile[] subs = ftp.listDirectories(path);
        for (FTPFile sub : subs) {
            if (!skip(sub.getName())) {
                if (!rmdirs(path + "/" + sub.getName(), true)) {
                    return false;
                }
            }
        }
        // Listed after the subdirectories were removed, so the entries deleted here are the ones
        // left in the directory.
        subs = ftp.listFiles(path);
        for (FTPFile sub : subs) {
            if (!skip(sub.getName())) {
                if (!ftp.deleteFile(path + "/" + sub.getName())) {
                    return false;
                }
            }
        }
        
        if (inclusive) {
            return ftp.removeDirectory(path);
        }
        
        return true;
    }

    public boolean rename(String fromPath, String toPath) throws IOException {
        fromPath = rtrim(fromPath);
        toPath = rtrim(toPath);
        // Empty after trimming means the root, which is never renamed or used as a target.
        if (fromPath.isEmpty()) {
            return false;
        }
        if (toPath.isEmpty()) {
            return false;
        }
        return ftp.rename(fromPath, toPath);
    }

    /**
     * Depth starts at 0 for both searches. prefixLength is used only by the first-non-empty
     * search.
     */
    public List<RemoteFile> enumerate(String prefix, int maxDepth, FSEnumerationSettings settings, int prefixLength)
            throws IOException {
        if (settings.firstNonEmpty) {
            return getFirstNonEmpty(prefix, maxDepth, 0, settings, prefixLength);
        } else {
            return enumerate(prefix, maxDepth, 0, settings.totalSizeLimit);
        }
    }

    /**
     * Walks depth-first. A missing prefix throws, a file prefix returns itself at any depth, and a
     * directory deeper than maxDepth yields nothing. Direct files come first, then each
     * subdirectory gets the remaining budget. With limit 100 and direct files of 30 and 40 bytes,
     * the first subdirectory gets 30. A negative limit means no limit. Returns as soon as
     * currentSize reaches the limit, so the last file added can take the total past it.
     */
    private List<RemoteFile> enumerate(String prefix, int maxDepth, int depth, long totalSizeLimit) throws IOException {
        RemoteFile rf = get(prefix);
        if (rf == null) {
            throw new FileNotFoundException("Non-existing prefix: " + prefix);
        } else if(!rf.isDirectory()) {
            return Lists.newArrayList(rf);
        } else if(depth > maxDepth) {
            return new ArrayList<>(0);
        } else {
            List<RemoteFile> files = list(rtrim(prefix));
            List<RemoteFile> subs = new ArrayList<>();
            long currentSize = 0;
            // First only take direct files
            for (RemoteFile f: files) {
                if (!f.isDirectory()) {
                    subs.add(f);
                    currentSize += f.size;
                }
                // Checked after every entry, directories included, so the walk stops as soon as
                // the direct files alone reach the limit.
                if(totalSizeLimit >= 0 && currentSize >= totalSizeLimit) {
                    return subs;
                }
            }
            // Then descend into subdirectories until the total size is reached
            for (RemoteFile f: files) {
                if (f.isDirectory()) {
                    List<RemoteFile> subSubs = enumerate(
                            f.path(),
                            maxDepth,
                            depth + 1,
                            totalSizeLimit < 0 ? totalSizeLimit : Math.max(0, totalSizeLimit - currentSize));
                    for(RemoteFile subF: subSubs) {
                        currentSize += subF.size;
                    }
                    subs.addAll(subSubs);
                    if (totalSizeLimit >= 0 && currentSize >= totalSizeLimit) {
                        return subs;
                    }
                }
            }
            return subs;
        }
    }

    /**
     * Returns the first file with a size above zero whose normalized path passes
     * settings.isValidPath once its first prefixLength characters are removed. For example,
     * "/in/x.csv" with prefixLength 3 is checked as "/x.csv". Direct files are tried before
     * subdirectories, depth-first. The result holds one file or none.
     */
    private List<RemoteFile> getFirstNonEmpty(String prefix, int maxDepth, int depth, FSEnumerationSettings settings,
            int prefixLength) throws IOException {
        RemoteFile rf = get(prefix);
        if (rf == null) {
            throw new FileNotFoundException("Non-existing prefix: " + prefix);
        } else if (!rf.isDirectory()) {
            return Lists.newArrayList(rf);
        } else if (depth > maxDepth) {
            return new ArrayList<>(0);
        } else {
            List<RemoteFile> files = list(rtrim(prefix));

            // First only take direct files
            for (RemoteFile f : files) {
                if (!f.isDirectory() && f.size() > 0 && settings.isValidPath(
                        PathUtils.makeLeadingNoTrailing(f.path()).substring(prefixLength))) {
                    return Collections.singletonList(f);
                }
            }
            // Then descend into subdirectories until a file is found
            for (RemoteFile f : files) {
                if (f.isDirectory()) {
                    List<RemoteFile> subs = getFirstNonEmpty(f.path(), maxDepth, depth + 1, settings, prefixLength);
                    if (!subs.isEmpty()) {
                        return subs;
                    }
                }
            }
            return new ArrayList<>(0);
        }
    }

    /**
     * The flag is set only on success, so a failed attempt is retried on the next stream request.
     * The constructor sets binary mode without touching the flag, so the first stream request
     * sends it again.
     */
    protected void setBinaryFileType() throws IOException {
        if (!binTypeSet) {
            binTypeSet = ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
            if (!binTypeSet) {
                logger.warn("Cannot set binary file type");
            }
        }
    }

    /**
     * The closed flag turns repeated close calls into no-ops, so completePendingCommand runs only
     * once per transfer.
     */
    class FTPRemoteInputStream extends FilterInputStream {
        protected boolean closed = false;
        FTPRemoteInputStream(InputStream in) {
            super(in);
        }
        
        @Override
        public void close() throws IOException {
            if (closed) {
                return;
            }
            closed = true;
            super.close();
            in.close();
            // Reads the server's final transfer reply. Its result is not checked here, unlike in
            // the output stream.
            ftp.completePendingCommand();
        }
    }
    
    public InputStream getInputStream(String path) throws IOException {
        setBinaryFileType();

        InputStream inputStream = ftp.retrieveFileStream(path);
        if (inputStream == null) {
            // FTPClient returns null instead of throwing when the transfer cannot be started
            throw ErrorContext.ioef("Cannot get input stream for `%s`.\nServer replied %d - `%s`", path, ftp.getReplyCode(), ftp.getReplyString());
        }
        return new FTPRemoteInputStream(inputStream);
    }

    /**
     * Closing sends the written data, then requires a positive completion reply. Otherwise the
     * server's code and message are thrown as an IOException.
     */
    class FTPRemoteOutputStream extends OutputStreamWrapper {
        protected boolean closed = false;
        FTPRemoteOutputStream(OutputStream out) {
            super(out);
        }
        
        @Override
        public void close() throws IOException {
            if(closed) {
                return;
            }
            closed = true;
            super.close();
            if (!ftp.completePendingCommand()) {
                throw ErrorContext.ioef("Write failed. Server replied %d - `%s`", ftp.getReplyCode(), ftp.getReplyString());
            }
        }
    }

    public OutputStream getOutputStream(String path) throws IOException {
        setBinaryFileType();

        OutputStream outputStream = ftp.storeFileStream(path);
        if (outputStream == null) {
            throw ErrorContext.ioef("Cannot get output stream for `%s`.\nServer replied %d - `%s`", path, ftp.getReplyCode(), ftp.getReplyString());
        }
        return new FTPRemoteOutputStream(outputStream);
    }

    /**
     * Keeps the FTP server host so that passive data connections through the HTTP proxy can fall
     * back to it.
     */
    protected static class EnhancedFTPHTTPClient extends FTPHTTPClient {
        final String passiveHost;
        public EnhancedFTPHTTPClient(String host, String proxyHost, int proxyPort, String proxyUser, String proxyPass) {
            super(proxyHost, proxyPort, proxyUser, proxyPass);
            this.passiveHost = host;
        }
        public EnhancedFTPHTTPClient(String host, String proxyHost, int proxyPort) {
            super(proxyHost, proxyPort);
            this.passiveHost = host;
        }

        /**
         * Returns the passive transfer host, falling back to the FTP server host when the server
         * reports the wildcard address 0.0.0.0.
         *
         * @return The passive transfer host.
         */
        @Override
        public String getPassiveHost() {
            String host = super.getPassiveHost();
            if ("0.0.0.0".equals(host)) {
                return passiveHost;
            } else {
                return host;
            }
        }
    }

    /**
     * Does no connecting or login, so user and password stay null.
     */
    private FTPRemote(FTPClient ftp) {
        this.ftp = ftp;
    }

    /**
     * Applies the same listing configuration as the public constructor, but the injected client
     * must already be connected by the caller.
     */
    @VisibleForTesting
    static FTPRemote fromInjectedClient(FTPClient ftp) {
        final FTPClient configuredFTP = Objects.requireNonNull(ftp, "ftp");
        configureFTPClient(configuredFTP);

        return new FTPRemote(configuredFTP);
    }

    /**
     * Proxy choice: an HTTP proxy uses the enhanced client, with credentials when it has
     * authentication. Any other proxy sets a java.net proxy on a plain client, and no proxy uses a
     * plain client. Any failure inside the try closes the client and is wrapped in one IOException
     * naming the host.
     */
    public FTPRemote(String host, int port, String user, String password, boolean passive, @Nullable ProxySettings proxy, int timeout)
            throws IOException {

        if (proxy != null && proxy.hasProxy()) {
            if (proxy.isHTTP()) {
                if (proxy.hasAuthentication()) {
                    ftp = new EnhancedFTPHTTPClient(host, proxy.host, proxy.port, proxy.username, proxy.password);
                } else {
                    ftp = new EnhancedFTPHTTPClient(host, proxy.host, proxy.port);
                }
            } else {
                ftp = new FTPClient();
                ftp.setProxy(proxy.getProxy());
            }
        } else {
            ftp = new FTPClient();
        }

        configureFTPClient(ftp);

        try {
            logger.info("Connecting to " + host);
            // commons-net takes this timeout in milliseconds, and it applies only to opening the
            // control connection.
            ftp.setConnectTimeout(timeout);
            ftp.connect(host, port);
            int reply = ftp.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                throw new IOException("FTP connection failed : " + ftp.getReplyString());
            }
            for (String s : ftp.getReplyStrings()) {
                logger.info(s);
            }
            // A null or empty user logs in anonymously with "anonymous" as password. A null
            // password is sent as an empty string.
            if (user == null || user.isEmpty()) {
                this.user = "anonymous";
                this.password = "anonymous";
            } else if (password == null) {
                this.user = user;
                this.password = "";
            } else {
                this.user = user;
                this.password = password;
            }
            if (!ftp.login(this.user, this.password)) {
                throw new IOException("FTP login failed : " + ftp.getReplyString());
            }
            for (String s : ftp.getReplyStrings()) {
                logger.info(s);
            }
            if (!ftp.setFileType(FTPClient.BINARY_FILE_TYPE)) {
                logger.warn("Error setting FTP binary mode : " + ftp.getReplyString());
            }

            // Passive mode applies to the data connections opened after this call.
            if (passive) {
                logger.info("Using passive mode");
                ftp.enterLocalPassiveMode();
            }
            // Sends keep-alives on the control connection every 30 seconds during transfers, and
            // gives data sockets a 30-second read timeout.
            ftp.setControlKeepAliveTimeout(30000L);
            ftp.setDataTimeout(30000);
        } catch (Exception e) {
            // Disconnects so that a failed setup does not leave the control socket open.
            close();
            throw new IOException("error connecting to FTP server " + host, e);
        }
    }

    /**
     * Unparseable listing lines are kept as invalid FTPFile entries instead of being dropped, so
     * getUsableName can log and skip them.
     */
    private static void configureFTPClient(FTPClient ftp) {
        FTPClientConfig config = new FTPClientConfig("");
        config.setUnparseableEntries(true);
        ftp.configure(config);
    }

    /**
     * Errors from disconnect are ignored, so close never throws, and isClosed reports true
     * afterwards.
     */
    @Override
    public void close() {
        if (ftp != null && ftp.isConnected()) {
            try {
                ftp.disconnect();
            } catch (IOException e) {
            }
        }
        ftp = null;
    }

    public boolean isClosed() {
        return ftp == null || !ftp.isConnected();
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Only files and directories are converted; other entry types, such as symbolic links, give
     * null. A file without a parsed timestamp is logged and dropped, because its RemoteFile needs
     * a modification time.
     */
    private @Nullable RemoteFile toRemoteFile(String path, String listingPath, FTPFile ftpFile) {
        if (ftpFile.isFile()) {
            Calendar timestamp = ftpFile.getTimestamp();
            if (timestamp == null) {
                logDroppedEntry(listingPath, path, "missing or invalid timestamp", ftpFile);
                return null;
            }
            return new RemoteFile(path, ftpFile.getSize(), timestamp.getTimeInMillis());
        } 
        if (ftpFile.isDirectory()) {
            return new RemoteFile(path);
        }
        return null;
    }

    /**
     * Invalid or nameless entries are logged as corrupted. "." and ".." are dropped without
     * logging.
     */
    private @Nullable String getUsableName(String listingPath, FTPFile ftpFile) {
        if (ftpFile == null || !ftpFile.isValid()) {
            logDroppedEntry(listingPath, null, "unparseable listing entry", ftpFile);
            return null;
        }

        String name = ftpFile.getName();
        if (StringUtils.isBlank(name)) {
            logDroppedEntry(listingPath, null, "missing name", ftpFile);
            return null;
        }

        return skip(name) ? null : name;
    }

    /**
     * Avoids doubled slashes: ("", "a") gives "a", ("/", "a") gives "/a", ("/d/", "a") gives
     * "/d/a" and ("/d", "a") gives "/d/a".
     */
    private static String makeChildPath(String parentPath, String childName) {
        if (parentPath.isEmpty() || "/".equals(parentPath) || parentPath.endsWith("/")) {
            return parentPath + childName;
        }
        return parentPath + "/" + childName;
    }

    /**
     * A null listing path becomes "", and a null or empty path becomes "<unknown>".
     */
    private void logDroppedEntry(String listingPath, @Nullable String path, String reason, FTPFile ftpFile) {
        logger.warnV(
                "Dropping corrupted FTP entry while listing path='%s', dssPath='%s', reason='%s', rawListLine='%s'",
                StringUtils.defaultString(listingPath, ""), StringUtils.defaultIfEmpty(path, "<unknown>"), reason,
                getRawListing(ftpFile));
    }

    private static String getRawListing(FTPFile ftpFile) {
        return StringUtils.defaultIfEmpty(ftpFile.getRawListing(), "<unavailable>");
    }

    /**
     * Package-visible and set to null by close(). isClosed treats null as closed.
     */
    FTPClient ftp;
    /**
     * Tracks whether binary mode has been confirmed for stream transfers.
     */
    protected boolean binTypeSet = false;
    /**
     * Credentials actually sent at login, after the anonymous and empty-password defaults.
     */
    private String user;
    private String password;

    private final static DKULogger logger = DKULogger.getLogger("dku.remotefiles.ftp");
}
