/*
 * Implements a file-system provider that forwards most operations as form requests through an
 * intercom client to a remote service, tagging each request with the connection name, the
 * DKU_EXECUTION_ID environment value and a patched root path. Reads open a fresh client per stream
 * and close it when the returned stream is closed. Writes run on a separate thread: the caller
 * writes into a pipe, and the thread opens a write session and pushes the pipe's bytes through a
 * LaggableInputStream while an acks thread pulls acknowledged positions back. Acknowledged
 * positions free buffer space and set the resume point, so a failed push is retried from the last
 * acked byte. Closing the caller's output stream waits for the writer thread and rethrows any
 * error it recorded.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FsConnection;
import com.daltetra.dip.dataflow.cde.CDEProcessUtils;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.fs.PathToURIConverter;
import com.daltetra.dip.input.stream.AutoEnrichedInputStream;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FSProvider implementation running on the CDE side and proxying calls to the DSS instance that hosts most of the implementation.
 */
public class RemoteFSProvider extends FSLikeFSProvider implements ACLAware, PathToURIConverter {

    private static final Logger log = LoggerFactory.getLogger(RemoteFSProvider.class);

    private final FsConnection connection;
    /**
     * A blank or null connection name becomes the empty string before being sent with every
     * request.
     */
    private final String connectionName;
    /**
     * Read from the environment once per instance; it is null when the variable is unset, and it
     * is sent as is.
     */
    private final String executionId;
    /**
     * The patched form of the dataset path, sent as the rootPath parameter of every remote
     * request.
     */
    private final String rootPath;
    /**
     * Local chrooted root that makeFile resolves paths against; it is not sent to the remote side.
     */
    private final String root;

    /**
     * Shared client for the request/response calls and closed by close(); read and write streams
     * each create and close their own client instead.
     */
    private final TicketBasedIntercomAPIClient client;

    /**
     * Requires an FsConnection, since its params.root is read both here and in
     * getConnectionRootWithinURIAuthority.
     */
    public RemoteFSProvider(DSSConnection connection, String rootPath) throws IOException, DKUSecurityException {
        super();
        assert (connection instanceof FsConnection);
        this.connection = (FsConnection) connection;
        this.connectionName = StringUtils.defaultIfBlank(connection.name, "");
        this.executionId = System.getenv("DKU_EXECUTION_ID");
        this.rootPath = patchRootPath(rootPath);;
        this.root = buildRoot(this.connection.params.root, rootPath);
        this.client = CDEProcessUtils.newIntercomAPIClient();
    }

    /**
     * Paths equal to the DIP home or the pre-installed plugins folder, or under one of them, get
     * that prefix replaced by a placeholder token; any other path is returned unchanged. The check
     * adds "/" before comparing prefixes, so with a home of "/data/dip" the path "/data/dip2/x" is
     * not rewritten.
     */
    private String patchRootPath(String path) {
        var dipHome = ApplicationConfigurator.getFile().getAbsolutePath();
        var preinstalledPluginsDir = ApplicationConfigurator.getPreInstalledPluginsFolder().getAbsolutePath();

        if (path.equals(dipHome) || path.startsWith(dipHome + "/")) {
            return "${dip.home}/" + path.substring(dipHome.length());
        } else if (path.equals(preinstalledPluginsDir) || path.startsWith(preinstalledPluginsDir + "/")) {
            return "${dku.install.dir.plugins}/" + path.substring(preinstalledPluginsDir.length());
        } else {
            return path;
        }
    }

    /**
     * Joins the connection root and the dataset path through ChrootUtils, with the flag argument
     * passed as false.
     */
    private static String buildRoot(String connectionRoot, String path) {
        return ChrootUtils.getChrootedPath(connectionRoot, path, false);
    }

    /**
     * A null path maps to "/", and makeFile relies on the result starting with a character it can
     * drop.
     */
    private String makePath(String path) {
        if (path == null) {
            return "/";
        }
        return PathUtils.makeLeadingNoTrailing(PathUtils.canonical(path));
    }

    /**
     * Resolves a provider-relative path against root: "" or "/" yields root itself, otherwise the
     * first character of the normalized path is dropped and the rest joined under root. If
     * makePath yields "/a/b", the result is root joined with "a/b".
     */
    private String makeFile(String prefix) {
        String path = makePath(prefix);
        if (path.isEmpty() || "/".equals(path)) {
            return root;
        } else {
            return PathUtils.concatLNT(root, path.substring(1));
        }
    }

    /**
     * Closes only the shared client; streams already returned by read or write keep their own
     * clients.
     */
    @Override
    public void close() throws IOException {
        client.close();
    }

    /**
     * The method declares no checked exceptions, so an IOException from the remote call is logged
     * and rethrown wrapped in a RuntimeException.
     */
    @Override
    public String convertPathToURI(String path) {
        try {
            return client.getForm("/tintercom/fsproviders/convert-to-uri", String.class,
                    "connectionName", connectionName,
                    "executionId", executionId,
                    "rootPath", rootPath,
                    "path", path);
        } catch (IOException e) {
            logger.error("Failed to get real URI path on remote FS", e);
            throw new RuntimeException("Failed to resolve URI", e);
        }
    }

    /**
     * Computed locally from the connection settings without a remote call; a null or empty root
     * gives "".
     */
    @Override
    public String getConnectionRootWithinURIAuthority() {
        return StringUtils.defaultIfEmpty(this.connection.params.root, "");
    }

    /**
     * Unlike the local root field, the value comes from the remote side, and a failed call is
     * wrapped like in convertPathToURI.
     */
    @Override
    public String getRoot() {
        try {
            return client.getForm("/tintercom/fsproviders/root", String.class,
                    "connectionName", connectionName,
                    "executionId", executionId,
                    "rootPath", rootPath);
        } catch (IOException e) {
            logger.error("Failed to get real absolute path on remote FS", e);
            throw new RuntimeException("Failed to resolve connection root", e);
        }
    }

    /**
     * The strategy travels as its JSON serialization in a single form parameter.
     */
    @Override
    public FSBrowsePath browse(String path, FSProvider.FSBrowseStrategy strategy) throws IOException, DKUSecurityException, CodedException {
        return client.getForm("/tintercom/fsproviders/browse", FSBrowsePath.class,
                "connectionName", connectionName,
                "executionId", executionId,
                "rootPath", rootPath,
                "path", path,
                "strategy", JSON.json(strategy));
    }

    /**
     * The reply is deserialized as the local provider's enumeration result type, and the settings
     * are sent as JSON.
     */
    @Override
    public FSEnumerationResult enumerateRecursive(String prefix, FSEnumerationSettings enumerationSettings) throws IOException, CodedException, DKUSecurityException {
        return client.getForm("/tintercom/fsproviders/enumerate", LocalFSProvider.LocalFSEnumerationResult.class,
                "connectionName", connectionName,
                "executionId", executionId,
                "rootPath", rootPath,
                "prefix", prefix,
                "enumerationSettings", JSON.json(enumerationSettings));
    }

    /**
     * read calls this first to obtain the size, resolved path and modification time of the file.
     */
    @Override
    public FSPathOrDirectory stat(String path) throws IOException, CodedException, DKUSecurityException {
        return client.getForm("/tintercom/fsproviders/stat", FSPathOrDirectory.class,
                "connectionName", connectionName,
                "executionId", executionId,
                "rootPath", rootPath,
                "path", path);
    }

    @Override
    public void setLastModified(String path, long lastModified) throws IOException, CodedException, DKUSecurityException {
        client.postFormToJSON("/tintercom/fsproviders/last-modified", Void.class,
                "connectionName", connectionName,
                "executionId", executionId,
                "rootPath", rootPath,
                "path", path,
                "lastModified", lastModified);
    }

    /**
     * Uses the client's DELETE request; the reply body is ignored as Void.
     */
    @Override
    public void deleteRecursive(String path) throws IOException, CodedException, DKUSecurityException {
        client.delete("/tintercom/fsproviders/delete", Void.class,
                "connectionName", connectionName,
                "executionId", executionId,
                "rootPath", rootPath,
                "path", path);
    }

    /**
     * Both paths are interpreted by the remote side under the same connection and rootPath.
     */
    @Override
    public void moveDirectory(String from, String to) throws IOException, CodedException, DKUSecurityException {
        client.postFormToJSON("/tintercom/fsproviders/move-directory", Void.class,
                "connectionName", connectionName,
                "executionId", executionId,
                "rootPath", rootPath,
                "from", from,
                "to", to);
    }

    @Override
    public void moveFile(String from, String to) throws IOException, CodedException, DKUSecurityException {
        client.postFormToJSON("/tintercom/fsproviders/move-file", Void.class,
                "connectionName", connectionName,
                "executionId", executionId,
                "rootPath", rootPath,
                "from", from,
                "to", to);
    }

    /**
     * The anonymous TypeToken subclass keeps the Map<String, String> generic type for
     * deserialization.
     */
    @Override
    public Map<String, String> getAccessInfo(boolean withSensitiveInfo) throws IOException, CodedException, DKUSecurityException {
        return client.getForm("/tintercom/fsproviders/access-info", new TypeToken<Map<String, String>>() {},
                "connectionName", connectionName,
                "executionId", executionId,
                "rootPath", rootPath,
                "withSensitiveInfo", withSensitiveInfo);
    }

    @Override
    public void makeEmpty(String path) throws IOException, DKUSecurityException {
        client.postFormToJSON("/tintercom/fsproviders/empty", Void.class,
                "connectionName", connectionName,
                "executionId", executionId,
                "rootPath", rootPath,
                "path", path);
    }

    @Override
    public void ensureDirectory(String path) throws IOException, DKUSecurityException {
        client.postFormToJSON("/tintercom/fsproviders/ensure-directory", Void.class,
                "connectionName", connectionName,
                "executionId", executionId,
                "rootPath", rootPath,
                "path", path);
    }

    /**
     * The authCtx argument is not forwarded; only the project key travels with the usual
     * connection parameters.
     */
    @Override
    public void grantFullACLs(AuthCtx authCtx, String projectKey) throws IOException, InterruptedException, DKUSecurityException {
        client.postFormToJSON("/tintercom/fsproviders/grant-full-acls", Void.class,
                "connectionName", connectionName,
                "executionId", executionId,
                "rootPath", rootPath,
                "projectKey", projectKey);
    }

    @Override
    public void grantReadACLs(AuthCtx authCtx, String projectKey) throws DKUSecurityException, IOException, InterruptedException {
        client.postFormToJSON("/tintercom/fsproviders/grant-read-acls", Void.class,
                "connectionName", connectionName,
                "executionId", executionId,
                "rootPath", rootPath,
                "projectKey", projectKey);
    }

    /**
     * Sends only the connection parameters; authCtx is not forwarded.
     */
    @Override
    public void tightenAccess(AuthCtx authCtx) throws IOException, InterruptedException {
        client.postFormToJSON("/tintercom/fsproviders/tighten", Void.class,
                "connectionName", connectionName,
                "executionId", executionId,
                "rootPath", rootPath);
    }

    /**
     * Inner class so its requests reuse the outer provider's connection name, execution id and
     * rootPath; the modification time is fixed at construction and returned by a constant
     * supplier.
     */
    public class RemoteFSEnrichedInputStream extends AutoEnrichedInputStream {
        public RemoteFSEnrichedInputStream(long size, String pathWithinProvider, String filename, String desc, long lastModified) {
            super(size, pathWithinProvider, filename, desc, () -> lastModified);
        }

        /**
         * Each call opens a new client and a new remote read. If opening fails, the client is
         * closed before rethrowing; on success the client's lifetime passes to the returned
         * wrapper, whose close shuts the remote stream and then, even if that throws, the client.
         */
        @Override
        protected InputStream getBasicInputStream() throws IOException {
            var readClient = CDEProcessUtils.newIntercomAPIClient();
            InputStream remoteIn;
            try {
                remoteIn = readClient.getFormToInputStream("/tintercom/fsproviders/read",
                        "connectionName", connectionName,
                        "executionId", executionId,
                        "rootPath", rootPath,
                        "path", this.getPathWithinProvider());
            } catch (IOException | RuntimeException e) {
                readClient.close();
                throw e;
            }
            return new FilterInputStream(remoteIn) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        readClient.close();
                    }
                }
            };
        }

        /**
         * The size argument is ignored; a head read opens the full remote stream like a normal
         * read.
         */
        @Override
        protected InputStream getBasicHeadInputStream(long size) throws IOException {
            return getBasicInputStream();
        }
    }

    /**
     * Only stat runs in this method; the file name and description come from the path stat
     * returns, not from the requested one.
     */
    @Override
    public EnrichedInputStream read(String path) throws IOException, CodedException, DKUSecurityException {
        FSPathOrDirectory file = stat(path);
        return new RemoteFSEnrichedInputStream(file.getSize(), path, PathUtils.getLastPathSegment(file.path()), file.path(), file.getLastModified());
    }

    /**
     * The writer thread starts before the stream is returned, and the caller must close that
     * stream to wait for the upload to finish and see its errors. writePath serves only to extract
     * the file name; the thread is given the original relative path.
     */
    @Override
    public OutputStream write(String path) throws IOException, CodedException, DKUSecurityException {
        TicketBasedIntercomAPIClient writeClient = CDEProcessUtils.newIntercomAPIClient();
        String writePath = makeFile(path);
        String fileName = PathUtils.getLastPathSegment(writePath);
        RemoteFSWriteThread writerThread = new RemoteFSWriteThread(writeClient, path, fileName);
        writerThread.start();
        return writerThread.getOutputStream();
    }

    /**
     * This class ensures that an input stream can be read faster than data is pushed to the consumer.
     * It lets the input stream read ahead of what has been read by the consumer within a bounded buffer upper limit.
     * The consumer explicitly flag the data as consumed by notifying the position reached with the ack() method.
     * The read pointer can be set arbitrarily back within the buffer and forward within the range already read.
     * It is based on a controlled low-level byte array (no buffered streams or readers).
     */
    public static class LaggableInputStream extends InputStream implements InternalAPIClient.DataDestinationNotifier {
        /**
         * Reading end of the writer's pipe; only closeReally closes it.
         */
        private final InputStream in;
        /**
         * buf[0] holds the stream byte at offset streamBufStart, and only the first bufRead bytes
         * are filled.
         */
        private final byte[] buf;
        /**
         * Absolute position of the next byte to hand out. The methods keep streamBufStart <=
         * streamPos <= streamBufStart + bufRead.
         */
        private long streamPos;
        private long streamBufStart;
        private int bufRead;
        /**
         * Set once the underlying stream returns -1 and never cleared.
         */
        private boolean eos = false;
        /**
         * Output stream supplied through accept; a long wait in read flushes it.
         */
        private OutputStream writingTo;
        /**
         * Push attempt number set by seek; a waiting read fails if this attempt is marked dead.
         */
        private int currentRetry = 0;
        /**
         * Push attempts reported as failed by the acks side, keyed by attempt number.
         */
        private Map<Integer, String> deadTries = new ConcurrentHashMap<>();
        /**
         * Fatal failure from the acks side; once set, every read throws it.
         */
        private IOException ackFailure;

        /**
         * bufSize should be big enough to store many pushes
         */
        LaggableInputStream(InputStream in, int bufSize) {
            this.in = in;
            this.buf = new byte[bufSize];
            this.streamPos = 0;
            this.streamBufStart = 0;
            this.bufRead = 0;
        }

        /**
         * Left empty so that closing the stream after one push attempt does not end it for the
         * next attempt; closeReally performs the real close.
         */
        @Override
        public void close() throws IOException {
        }

        public void closeReally() throws IOException {
            in.close();
        }

        @Override
        public synchronized void accept(OutputStream outputStream) {
            this.writingTo = outputStream;
        }

        /**
         * True only once the source is exhausted and the read position has passed every filled
         * byte, which is what stops the writer's retry loop.
         */
        public synchronized boolean isDone() {
            int bufPos = (int) (streamPos - streamBufStart);
            return eos && bufPos >= bufRead;
        }

        /**
         * Masking keeps the byte in 0..255 so a 0xFF byte is not mistaken for the -1 end marker.
         */
        @Override
        public synchronized int read() throws IOException {
            byte[] b = new byte[1];
            int r = read(b, 0, 1);
            if (r < 0) {
                return -1;
            } else {
                return b[0] & 0xff;
            }
        }

        @Override
        public synchronized int read(byte @NonNull [] b) throws IOException {
            return read(b, 0, b.length);
        }

        /**
         * First fills the buffer from the pipe until it is full or the source ends; this runs
         * under the object's lock, so ack and seek wait while it blocks. With nothing past
         * streamPos it returns -1 at end of stream, otherwise it waits for ack, seek or
         * noticeDeath to notify. Example: with an 8-byte buffer, streamBufStart 100, bufRead 8 and
         * streamPos 108, nothing is available; ack(104) shifts 4 bytes out, the next fill adds up
         * to 4 new bytes, and reading resumes at buffer index 4.
         */
        @Override
        public synchronized int read(byte @NonNull [] b, int off, int len) throws IOException {

            if (ackFailure != null) {
                throw ackFailure;
            }

            int bufPos = (int) (streamPos - streamBufStart);
            int bufAvail = 0;

            while (bufAvail == 0) {
                // Fill the buffer until it is full or we hit EOS
                while (!eos && bufRead < buf.length) {
                    int r = in.read(buf, bufRead, buf.length - bufRead);
                    if (r < 0) {
                        eos = true;
                    } else {
                        bufRead += r;
                    }
                }
                bufPos = (int) (streamPos - streamBufStart);
                bufAvail = bufRead - bufPos;

                if (bufAvail == 0 && eos) {
                    return -1;
                } else if (bufAvail == 0) {
                    // Wait for an ACK to free some space in the buffer
                    logger.trace(() -> "Wait at " + streamPos + " because buffer is " + streamBufStart + " + " + bufRead);
                    try {
                        long startWait = System.currentTimeMillis();
                        // wait releases the lock so the acks thread can call ack; the 30 second
                        // timeout lets the failure checks below run even without a notify.
                        wait(30000);
                        if (ackFailure != null) {
                            throw ackFailure;
                        }
                        if (deadTries.containsKey(currentRetry)) {
                            throw new IOException("Stream detected dead on read end");
                        }
                        // Flushes only after more than 20 of the up to 30 seconds passed, that is
                        // when the wait likely timed out rather than being notified.
                        if (writingTo != null && System.currentTimeMillis() - startWait > 20000) {
                            // Maybe the stream is bust, flush it to see if it's ok
                            logger.trace(() -> "Check on the output stream");
                            writingTo.flush();
                        }
                    } catch (InterruptedException e) {
                        throw new IOException("Interrupted while waiting for stream consumption", e);
                    }
                }
            }

            // We have some garanteed available bytes
            int copy = Math.min(bufAvail, len);
            if (copy > 0) {
                System.arraycopy(buf, bufPos, b, off, copy);
                streamPos += copy;
            }
            return copy;
        }

        /**
         * Discards every byte before pos by shifting the rest to the front of the buffer. Example:
         * with streamBufStart 100 and pos 130, the shift is 30, buf[30..] moves to buf[0..],
         * streamBufStart becomes 130 and bufRead drops by 30; notifyAll then wakes a read waiting
         * for space.
         */
        public synchronized void ack(long pos) throws IOException {
            if (pos < streamBufStart) {
                throw new IOException("Can't ack before buffer: " + pos + " < " + streamBufStart);
            }
            if (pos > streamPos) {
                throw new IOException("Can't ack after last read : " + pos + " > " + streamPos);
            }

            int shift = (int) (pos - streamBufStart);
            System.arraycopy(buf, shift, buf, 0, buf.length - shift);
            streamBufStart += shift;
            bufRead -= shift;
            notifyAll();
        }

        /**
         * Moves the read position anywhere between the buffer start and the last filled byte, so
         * bytes sent but not yet acked can be sent again. Recording the attempt number ties later
         * dead-attempt checks in read to this push.
         */
        public synchronized void seek(long pos, int retryCount) throws IOException {
            if (pos < streamBufStart) {
                throw new IOException("Can't seek before buffer: " + pos + " < " + streamBufStart);
            }
            long streamBufEnd = streamBufStart + bufRead;
            if (pos > streamBufEnd) {
                throw new IOException("Can't seek after last read : " + pos + " > " + streamBufEnd);
            }
            streamPos = pos;
            currentRetry = retryCount;
            notifyAll();
        }

        /**
         * Marks one attempt as dead and wakes waiting reads, which then throw and end that push
         * attempt.
         */
        public synchronized void noticeDeath(int retryCount) {
            deadTries.put(retryCount, "dead");
            notifyAll();
        }

        /**
         * Records a permanent failure; the notify makes a waiting read throw it at once instead of
         * waiting out its timeout.
         */
        public synchronized void noticeDeath(IOException failure) {
            ackFailure = failure;
            notifyAll();
        }
    }

    /**
     * Owns a connected pipe and a dedicated client: the caller writes into the pipe's output end
     * and run reads the input end. With the JDK piped streams, the caller blocks once the pipe's
     * internal buffer is full until run consumes data.
     */
    public class RemoteFSWriteThread extends Thread {
        private final TicketBasedIntercomAPIClient writeClient;
        private final String path;
        private final String fileName;
        private final PipedInputStream pin;
        private final PipedOutputStream pos;
        /**
         * Error recorded by run and read by the output stream's close after join, so the join
         * makes the value visible to the closing thread.
         */
        private Throwable thrown;

        public RemoteFSWriteThread(TicketBasedIntercomAPIClient writeClient, String path, String fileName) throws IOException {
            this.writeClient = writeClient;
            this.path = path;
            this.fileName = fileName;
            this.pin = new PipedInputStream();
            this.pos = new PipedOutputStream();
            this.pos.connect(pin);
        }

        /**
         * On close the pipe is closed first, giving the reader its end of stream, then the thread
         * is joined and the client closed, and only then is a recorded error rethrown.
         */
        public OutputStream getOutputStream() {
            return new FilterOutputStream(pos) {
                @Override
                public void close() throws IOException {
                    logger.info("Close stream to remote");
                    try {
                        super.close();
                    } finally {
                        try {
                            join();
                        } catch (Exception e) {
                            throw new IOException("Error while waiting for writer thread", e);
                        } finally {
                            writeClient.close();
                        }
                    }
                    if (thrown != null) {
                        throw new IOException("Error in writer thread", thrown);
                    }
                }

                // Write the whole chunk at once instead of byte by byte
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }
            };
        }

        /**
         * Reads a line-based stream from the remote side: blank lines keep the connection alive,
         * "ack:N" frees buffer space and advances the resume point, "hb" records a heartbeat,
         * "exc:N" marks push attempt N dead, and a line starting with "{" or any other text is
         * treated as a failure. A normal end of stream stops the thread; a failure reconnects, up
         * to maxRetries attempts.
         */
        private class AcksThread extends Thread {

            private final String sessionId;
            private final LaggableInputStream lis;
            private final AtomicLong lastAck;
            private final int hbDelay;
            private final int maxRetries;

            public AcksThread(String sessionId, LaggableInputStream lis, AtomicLong lastAck, int hbDelay, int maxRetries) {
                this.sessionId = sessionId;
                this.lis = lis;
                this.lastAck = lastAck;
                this.hbDelay = hbDelay;
                this.maxRetries = maxRetries;
            }

            @Override
            public void run() {
                int retryCount = 0;
                while (retryCount < maxRetries) {

                    long lastHeartbeat = System.currentTimeMillis();

                    // Wait for acks as long as the stream is not done
                    try {
                        logger.info("Start getting acks of session " + sessionId);
                        // The request timeout is three heartbeat delays, so several missed
                        // heartbeats end this attempt with an IOException.
                        var acksStream = writeClient.postFormToStreamWithTimeout("/tintercom/fsproviders/pull-write-acks", 3 * hbDelay, "sessionId", sessionId);
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(acksStream.getContent()))) {
                            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                                if (line.isBlank()) {
                                    // Keep alive of the stream
                                    continue;
                                }
                                line = line.trim();
                                if (line.startsWith("ack:")) {
                                    long ack = Long.parseLong(line.substring("ack:".length()));
                                    logger.trace(() -> " < ack " + ack + " from reader end");
                                    // The buffer is shifted before lastAck is published, and
                                    // lastAck is the position the push loop seeks to before each
                                    // attempt.
                                    lis.ack(ack);
                                    lastAck.set(ack);
                                } else if (line.startsWith("{")) {
                                    throw new IOException("Error from ack side");
                                } else if (line.startsWith("hb")) {
                                    lastHeartbeat = System.currentTimeMillis();
                                } else if (line.startsWith("exc:")) {
                                    final int pushRetryCount = Integer.parseInt(line.substring("exc:".length()));
                                    logger.trace(() -> " < exception on push try " + pushRetryCount);
                                    lis.noticeDeath(pushRetryCount);
                                } else {
                                    throw new IOException("Unexpected ack line : " + line);
                                }
                            }
                        }
                        logger.info("Done getting acks of session " + sessionId);
                        break;
                    } catch (IOException|JsonSyntaxException e) {
                        logger.error("Failed to get acks on try " + (retryCount + 1) + ", last heartbeat on " + DKUDateUtils.isoFormatLocal(lastHeartbeat), e);
                        retryCount++;
                    }
                }
                // Only reached as true when every attempt failed; the permanent failure makes the
                // next read on the stream throw instead of waiting.
                if (retryCount >= maxRetries) {
                    lis.noticeDeath(new IOException("Exited acks thread because number of retries reached " + maxRetries));
                }

            }
        }

        /**
         * Starts a remote write session whose reply gives the session id, a buffer size and the
         * heartbeat delay, then pushes the piped data, retrying from the last acked position. A
         * reply with a non-blank errorType is recorded and ends the loop without retry; an
         * IOException triggers another attempt. The finally block closes the pipe's reading end,
         * finishes the session and stops the acks thread, recording a cleanup error only when no
         * earlier error exists.
         */
        @Override
        public void run() {
            String sessionId = null;
            int bufSize = 0;
            int hbDelay = 0;
            Thread acksThread = null;
            int maxRetries = 5;
            Exception exception = null;
            LaggableInputStream lisToClose = null;
            try {
                JsonObject sessionInfo = writeClient.postFormToJSON("/tintercom/fsproviders/start-write", JsonObject.class,
                        "connectionName", connectionName,
                        "executionId", executionId,
                        "rootPath", rootPath,
                        "path", path);
                sessionId = sessionInfo.get("id").getAsString();
                bufSize = sessionInfo.get("bufSize").getAsInt();
                hbDelay = sessionInfo.get("hbDelay").getAsInt();

                // The local buffer holds four times the size the session reports, which leaves
                // room to re-send unacked bytes after a failed push.
                final LaggableInputStream lis = new LaggableInputStream(pin, 4 * bufSize);
                lisToClose = lis;
                AtomicLong lastAck = new AtomicLong(0L);
                acksThread = new AcksThread(sessionId, lis, lastAck, hbDelay, maxRetries);
                // A daemon thread, so a hung acks connection does not keep the JVM alive; run
                // still interrupts and joins it in the finally block.
                acksThread.setDaemon(true);
                acksThread.start();

                int retryCount = 0;
                // Retry the push on failure until the stream is done
                while (!lis.isDone() && retryCount < maxRetries) {
                    long readFrom = lastAck.get();
                    lis.seek(readFrom, retryCount);
                    logger.info("Push data from " + readFrom);
                    try {
                        SerializedError writeError = writeClient.postFormAndStreamToJSON(
                                "/tintercom/fsproviders/push-write-data", SerializedError.class,
                                lis, // Pass the stream as a single formdata parameter, which causes implicit push of
                                     // file
                                "sessionId", sessionId,
                                "sessionStartAck", readFrom,
                                "attempt", retryCount);
                        if (writeError != null && StringUtils.isNotBlank(writeError.errorType)) {
                            logger.error("Error while writing data on write end: " + writeError.getLoggable());
                            thrown = new APIError.SerializedErrorException(writeError);
                        } else {
                            logger.info("Done pushing data");
                            // Clears an earlier attempt's error: if attempt 0 fails and attempt 1
                            // succeeds, finish-write is sent an empty exception message.
                            exception = null;
                        }
                        break;
                    } catch (IOException e) {
                        logger.warn("Push failed on try " + (retryCount + 1), e);
                        retryCount++;
                        exception = e;
                    }
                }
                // After five failed attempts the last IOException becomes the error rethrown by
                // close.
                if (retryCount >= maxRetries) {
                    logger.warn("Exited push thread because number of retries reached " + maxRetries);
                    thrown = exception;
                }
            } catch (Throwable e) {
                logger.error("Failed to write data", e);
                thrown = e;
            } finally {
                if (lisToClose != null) {
                    try {
                        lisToClose.closeReally();
                    } catch (IOException e) {
                        logger.warn("Unable to close the input stream", e);
                        if (thrown == null) {
                            thrown = e;
                        }
                    }
                }
                if (sessionId != null) {
                    try {
                        // Tells the remote side the outcome: the message with its causes of the
                        // last push IOException, or an empty string.
                        writeClient.postFormToStringV("/tintercom/fsproviders/finish-write",
                                "sessionId", sessionId,
                                "exception", exception != null ? ExceptionUtils.getMessageWithCauses(exception) : "");
                    } catch (IOException e) {
                        logger.warn("Unable to finish write session " + sessionId, e);
                        if (thrown == null) {
                            thrown = e;
                        }
                    }
                }
                if (acksThread != null) {
                    acksThread.interrupt();
                    try {
                        acksThread.join();
                    } catch (InterruptedException e) {
                        logger.warn("Unable to wait for acks threads of session " + sessionId, e);
                        if (thrown == null) {
                            thrown = e;
                        }
                    }
                }
            }
        }
    }

    /**
     * Static logger used by the outer class and both nested classes, initialized with the class's
     * other static fields before any instance exists.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.fs.remote");

}
