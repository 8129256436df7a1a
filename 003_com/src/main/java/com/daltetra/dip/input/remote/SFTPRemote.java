/*
 * Implements remote file operations over SFTP on the SSH session inherited from SSHRemote. Nearly
 * every operation opens its own sftp channel on that shared session and disconnects it in a
 * finally block. The two stream getters instead pass the open channel to the stream wrapper they
 * return, and disconnect it only if opening fails. The bulk enumeration and the download report
 * progress to a TimeoutWatcher, while the single-directory listing can be stopped through a hook
 * registered with FutureAborter. SFTP timestamps are whole seconds, so they are multiplied by 1000
 * on the way in and divided by 1000 on the way out.
 */
package com.daltetra.dip.input.remote;

import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.util.DKUIOUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.base.Joiner;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.log4j.Logger;

public class SFTPRemote extends SSHRemote {

    public SFTPRemote(String host, String username, boolean usePublicKey,
                      String passphrase,
                      String passwd, int port, int timeout) throws IOException
    {
        super(host, username, usePublicKey, passphrase, passwd, port, timeout);
    }

    /**
     * The depth argument controls directories: with 0, a directory named in paths is reported as
     * an entry and not opened. With -1, directories are walked to any depth. With any other value,
     * each named directory is listed once and its subdirectories are reported as entries. Entries
     * that are neither regular files nor directories are dropped. An empty path list returns at
     * once without opening a channel.
     */
    @Override
    protected RemoteFileUtils.EnumerationResult enumeratePaths(List<String> paths, int depth) throws IOException {
        RemoteFileUtils.EnumerationResult result = new RemoteFileUtils.EnumerationResult();
        if (paths.isEmpty()) return result;
        try {
            logger.info("Opening SFTP channel");
            ChannelSftp channel = (ChannelSftp)session.openChannel("sftp");
            channel.connect();
            TimeoutWatcher watcher = new TimeoutWatcher(timeout);
            // This message is updated before each remote call, so the SftpException handler can
            // report which path or directory failed.
            String curErrMsg = "";
            try {
                Queue<String> dirs = new LinkedList<>();
                for (String path : paths) {
                    logger.debug("checking path: " + path);
                    curErrMsg = "SFTP error checking " + path;
                    SftpATTRS attrs = channel.stat(path);
                    watcher.progress();
                    if (attrs.isReg()) {
                        // getMTime gives seconds, and multiplying by 1000L widens to long before
                        // the product. For example, 1,700,000,000 s times 1000 would overflow an
                        // int.
                        result.files.add(new RemoteFileUtils.RemoteFile(path, attrs.getSize(), attrs.getMTime() * 1000L));
                    } else if (attrs.isDir()) {
                        if (depth == 0) {
                            result.files.add(new RemoteFileUtils.RemoteFile(path));
                        } else {
                            dirs.add(path);
                        }
                    }
                }
                // Directories are processed in FIFO order, so the walk is breadth-first. With
                // depth -1, each subdirectory found is appended to this queue.
                while (!dirs.isEmpty()) {
                    String dir = dirs.remove();
                    logger.debug("Enumerating directory: " + dir);
                    curErrMsg = "SFTP error enumerating " + dir;
                    for (Object o : channel.ls(dir)) {
                        watcher.progress();
                        ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry)o;
                        SftpATTRS attrs = entry.getAttrs();
                        String name = entry.getFilename();
                        // The slash is added only when missing: dir "/data" with name "a.csv"
                        // gives "/data/a.csv", and dir "/" gives "/a.csv".
                        String fullName = dir + (dir.endsWith("/") ? "" : "/") + name;
                        if (attrs.isReg()) {
                            result.files.add(new RemoteFileUtils.RemoteFile(fullName, attrs.getSize(), attrs.getMTime() * 1000L));
                        } else if (attrs.isDir()) {
                            // skip the "." and ".." entries
                            if (".".equals(name) || "..".equals(name)) {
                            } else if (depth == -1) {
                                dirs.add(fullName);
                            } else {
                                result.files.add(new RemoteFileUtils.RemoteFile(fullName));
                            }
                        }
                    }
                }
            } catch (SftpException e) {
                // The first SFTP failure ends the whole walk, but the entries collected so far are
                // still returned, with the error flag and message set. SSH-level failures instead
                // surface as IOException.
                logger.warn(curErrMsg, e);
                result.error = true;
                result.msg.add(curErrMsg + ": " + ExceptionUtils.getMessageWithCauses(e));
            } finally {
                channel.disconnect();
                watcher.done();
            }
        } catch(JSchException e) {
            logger.error("SSH error", e);
            throw new IOException("SSH error", e);
        }
        return result;
    }

    /**
     * The remote size is read with stat before the transfer and used both for progress reporting
     * and to check that the copy is complete. For example, if 800 of 1000 bytes arrive, an
     * IOException is thrown. localFile is closed only when the copy succeeds.
     */
    @Override
    protected void download(String remoteFile, OutputStream localFile) throws IOException {
        try {
            logger.debug("Downloading file " + remoteFile);

            ChannelSftp channel = (ChannelSftp)session.openChannel("sftp");
            channel.connect();
            TimeoutWatcher watcher = new TimeoutWatcher(timeout);
            try {
                SftpATTRS attrs = channel.stat(remoteFile);
                InputStream in = channel.get(remoteFile);

                long filesize = attrs.getSize();
                DKUIOUtils.CopyCallback update = new DownloadProgressCopyCallback(watcher, filesize);
                long n = DKUIOUtils.copyLarge(in, localFile, filesize, update);
                if (n != filesize) {
                    throw new IOException("unexpected end of input stream reading SFTP file contents : " + n + " should be " + filesize);
                }
                watcher.progress();
                localFile.close();
            } catch (SftpException e) {
                throw new IOException("SFTP error downloading " + remoteFile, e);
            } finally {
                channel.disconnect();
                watcher.done();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers further up the stack still see the
            // interruption after it is turned into an InterruptedIOException.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("timeout downloading file");
        } catch(JSchException e) {
            throw new IOException("SSH error", e);
        }
    }

    /**
     * Creates a single directory level; any SFTP refusal is rethrown as IOException.
     */
    public void mkdir(String path) throws IOException {
        logger.debug("Stats for remote file " + path);
        ChannelSftp channel = openSftpChannel();
        try {
            channel.mkdir(path);
        } catch (SftpException e) {
            throw new IOException("SFTP error", e);
        } finally {
            channel.disconnect();
        }
    }

    /**
     * Builds the path one component at a time, checking each prefix with get (which opens its own
     * channel) and creating only the missing ones. For example, "//a/b" gives init "/" and chunks
     * [a, b], so "/a" is checked and then "/a/b". A prefix that exists as a non-directory raises
     * IOException.
     */
    @Override
    public void mkdirs(String prefix) throws IOException {
        logger.debug("Stats for remote file " + prefix);
        ChannelSftp channel = openSftpChannel();
        try {
            String init = "";
            String path = prefix;
            while (path.startsWith("/")) {
                init = "/";
                path = path.substring(1);
            }
            // Splitting on runs of slashes turns "a//b" into two chunks, and String.split drops
            // the trailing empty string left by a final slash.
            List<String> chunks = Arrays.asList(path.split("/+"));
            for (int i = 0; i < chunks.size(); ++i) {
                String prefixPath = init + Joiner.on('/').join(chunks.subList(0, i + 1));
                RemoteFileUtils.RemoteFile stat = this.get(prefixPath);
                if (stat == null) {
                    channel.mkdir(prefixPath);
                }
                else {
                    if (!stat.isDirectory()) {
                        throw new IOException("File aready exists: " + prefixPath);
                    }
                }
            }
        } catch (SftpException e) {
            throw new IOException("SFTP error", e);
        } finally {
            channel.disconnect();
        }
    }

    /**
     * Returns null when the server reports no such file, so callers can test existence. Directory
     * entries carry no size or modification time.
     */
    @Override
    public RemoteFileUtils.RemoteFile get(String path) throws IOException {
        logger.debug("Stats for remote file '" + path + "'");
        ChannelSftp channel = openSftpChannel();
        try {
            SftpATTRS attrs = channel.stat(path);
            return attrs.isDir()
                    ? new RemoteFileUtils.RemoteFile(path)
                    : new RemoteFileUtils.RemoteFile(path, attrs.getSize(), attrs.getMTime() * 1000L);
        } catch (SftpException e) {
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                return null;
            } else {
                throw new IOException("SFTP error", e);
            }
        } finally {
            channel.disconnect();
        }
    }

    /**
     * Results hold bare entry names, not full paths. Entries accepted by skip are left out, and
     * symbolic links are not added. The abort flag is checked between entries, so an abort stops
     * processing after the current entry.
     */
    @Override
    public List<RemoteFileUtils.RemoteFile> list(String path) throws IOException {
        logger.debug("Listing '" + path + "'");
        ChannelSftp channel = openSftpChannel();
        List<RemoteFileUtils.RemoteFile> result = new ArrayList<>();
        EnumerationAbortHook abortHook = new EnumerationAbortHook();
        try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(abortHook)) {
            for (Object o : channel.ls(path)) {
                if (abortHook.marker) {
                    throw new InterruptedException();
                }
                ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry)o;
                if (skip(entry.getFilename())) {
                    continue;
                }
                if (entry.getAttrs().isDir()) {
                    result.add(new RemoteFileUtils.RemoteFile(entry.getFilename()));
                } else if (entry.getAttrs().isReg()) {
                    result.add(new RemoteFileUtils.RemoteFile(entry.getFilename(), entry.getAttrs().getSize(), entry.getAttrs().getMTime() * 1000L));
                } else if (entry.getAttrs().isLink()) {
                    // symbolic links are not listed
                }
            }
        } catch (SftpException e) {
            throw new IOException("SFTP error", e);
        } catch (Exception e) {
            throw new IOException("Failed to interrupt listing", e);
        } finally {
            channel.disconnect();
        }
        return result;
    }

    /**
     * Runnable handed to FutureAborter. Running it only sets the flag, which the listing loop
     * polls.
     */
    private static class EnumerationAbortHook implements Runnable {
        /**
         * Volatile so that a write made by the thread running the hook is seen by the listing
         * thread.
         */
        protected volatile boolean marker = false;

        @Override
        public void run() {
            marker = true;
        }
    }

    /**
     * lstat is used so that a symbolic link is removed itself rather than followed. A path that
     * does not exist is treated as already removed.
     */
    @Override
    public void forceRemove(String path) throws IOException {
        ChannelSftp channel = openSftpChannel();
        try {
            removeRecursive(channel, path, channel.lstat(path));
        } catch (SftpException e) {
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                // Nothing to remove
            } else {
                throw new IOException("SFTP error #" + e.id, e);
            }
        } finally {
            channel.disconnect();
        }
    }

    /**
     * Depth-first: the children of a directory are removed before rmdir, because rmdir needs an
     * empty directory. The "." and ".." entries are skipped so the recursion does not revisit the
     * directory itself or its parent.
     */
    @SuppressWarnings("unchecked")
    private void removeRecursive(ChannelSftp channel, String path, SftpATTRS attrs) throws SftpException {
        if (!attrs.isDir()) {
            channel.rm(path);
        } else {
            for (ChannelSftp.LsEntry entry : (List<ChannelSftp.LsEntry>)channel.ls(path)) {
                if (".".equals(entry.getFilename()) || "..".equals(entry.getFilename())) {
                } else {
                    removeRecursive(channel, path + "/" + entry.getFilename(), entry.getAttrs());
                }
            }
            channel.rmdir(path);
        }
    }

    @Override
    public void rename(String fromPath, String toPath) throws IOException {
        ChannelSftp channel = openSftpChannel();
        try {
            channel.rename(fromPath, toPath);
        } catch (SftpException e) {
            throw new IOException("SFTP error", e);
        } finally {
            channel.disconnect();
        }
    }

    /**
     * The channel stays open after a successful return because the wrapper receives it together
     * with the stream. It is disconnected here only if get fails.
     */
    @Override
    public InputStream getInputStream(String path) throws IOException {
        logger.debug("Opening stream for remote file " + path);

        ChannelSftp channel = openSftpChannel();
        try {
            return new FilterInputStreamClosingChannel(channel.get(path), channel);
        } catch (SftpException e) {
            channel.disconnect();
            throw new IOException("SFTP error", e);
        }
    }

    @Override
    public OutputStream getOutputStream(String path) throws IOException {
        logger.debug("Opening stream for remote file " + path);

        // As with getInputStream, the channel goes to the wrapper and is disconnected here only
        // when put fails.
        ChannelSftp channel = openSftpChannel();
        try {
            return new FilterOutputStreamClosingChannel(channel.put(path), channel);
        } catch (SftpException e) {
            channel.disconnect();
            throw new IOException("SFTP error", e);
        }
    }

    /**
     * Each call creates a new connected channel, and the caller becomes responsible for
     * disconnecting it.
     */
    private ChannelSftp openSftpChannel() throws IOException {
        ChannelSftp channel;
        try {
            channel = (ChannelSftp)session.openChannel("sftp");
            channel.connect();
        } catch (JSchException e) {
            throw new IOException("Couldn't open SFTP channel", e);
        }
        return channel;
    }

    @Override
    public void setLastModified(String path, long lastModified) throws IOException {
        logger.debug("setMtime for remote file " + path);
        ChannelSftp channel = openSftpChannel();
        try {
            // Milliseconds are truncated to whole seconds for SFTP: 1,500 ms becomes 1 s.
            channel.setMtime(path, (int)(lastModified / 1000L));
        } catch (SftpException e) {
            throw new IOException("SFTP error", e);
        } finally {
            channel.disconnect();
        }
    }

    /**
     * permissions are passed straight to the server as mode bits, for example octal 0644.
     */
    public void chmod(int permissions, String path) throws IOException {
        ChannelSftp channel = openSftpChannel();
        try {
            channel.chmod(permissions, path);
        } catch (SftpException e) {
            throw new IOException("SFTP error", e);
        } finally {
            channel.disconnect();
        }
    }

    /**
     * One static logger is shared by all instances under this category name.
     */
    private static Logger logger = Logger.getLogger("dku.remotefiles.sftp");
}
