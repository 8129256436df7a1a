/*
 * Frames messages over a socket as blocks, each a 4-byte big-endian length followed by that many
 * bytes, with a 0 length acting as a null command or end marker. Requests and replies are UTF-8
 * JSON or plain strings in one block, while byte streams go as a run of non-empty blocks closed by
 * a 0 block, in both directions. setSocket must run before any send or receive, and sends are
 * buffered in the socket stream until flush. AsyncJavaLink queues whole request/answer exchanges
 * on one background thread over this same link, so answers stay matched to their requests.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import com.daltetra.dss.shadelib.reactor.core.Exceptions;
import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class JavaBlockLink implements AutoCloseable {
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Kept apart from writeIntBuffer so a length being read and a length being written never share
     * position or limit.
     */
    private ByteBuffer readIntBuffer = ByteBuffer.allocate(4);
    private ByteBuffer writeIntBuffer;
    private ReadableByteChannel inputChannel;
    private WritableByteChannel outputChannel;

    /**
     * Both length buffers are big-endian, so a length of 300 goes on the wire as the bytes 00 00
     * 01 2C.
     */
    public JavaBlockLink() throws IOException {
        readIntBuffer.order(ByteOrder.BIG_ENDIAN);

        writeIntBuffer = ByteBuffer.allocate(4);
        writeIntBuffer.order(ByteOrder.BIG_ENDIAN);
    }

    /**
     * Both channels wrap the same socket streams that sendBytes and receiveBytes use, so lengths
     * and payloads written through either path arrive in call order.
     */
    public void setSocket(Socket socket) throws IOException {
        this.socket = socket;
        this.inputStream = socket.getInputStream();
        this.outputStream = socket.getOutputStream();
        this.inputChannel = Channels.newChannel(inputStream);
        this.outputChannel = Channels.newChannel(outputStream);
    }

    public boolean hasSocket() {
        return socket != null;
    }

    public void flush() throws IOException {
        outputStream.flush();
    }

    /**
     * The length sent is the UTF-8 byte count, not the character count, so "é" counts as 2.
     * Nothing is flushed here; the caller must call flush before waiting for a reply.
     */
    public void sendRequest(Object command) throws IOException {
        if (socket == null) {
            throw new IllegalStateException("The connection has not been established");
        }
        String commandData = JSON.json(command);
        byte[] commandBytes = commandData.getBytes(StandardCharsets.UTF_8);
        sendInt(commandBytes.length);
        sendBytes(commandBytes);

        if (logger.isTraceEnabled()) {
            logger.trace("Sent\n" + commandData);
        }
    }

    public void sendStringRequest(String commandData) throws IOException {
        if (socket == null) {
            throw new IllegalStateException("The connection has not been established");
        }
        byte[] commandBytes = commandData.getBytes(StandardCharsets.UTF_8);
        sendInt(commandBytes.length);
        sendBytes(commandBytes);
        
        if (logger.isTraceEnabled()) {
        	logger.trace("Sent\n" + commandData);
        }
    }

    /**
     * Sends only the four zero bytes of a length, with no payload.
     */
    public void sendNullCommand() throws IOException {
        if (socket == null) {
            throw new IllegalStateException("The connection has not been established");
        }
        sendInt(0);
        
        if (logger.isTraceEnabled()) {
        	logger.trace("Sent null command");
        }
    }

    /**
     * The peer must answer with a 0-length block; any other length is rejected without its payload
     * being read.
     */
    public void receiveNullCommand() throws IOException {
        if (socket == null) {
            throw new IllegalStateException("The connection has not been established");
        }
        int blockLength = receiveInt();
        if (blockLength == 0) {
            if (logger.isTraceEnabled())
                logger.trace("Got null command");
        } else {
            throw new IllegalStateException("Got a non-null command");
        }
    }

    /**
     * An empty block reaches the parser as an empty string, unlike receiveJsonResponse, which
     * returns null for it.
     */
    public <TResp> TResp receiveResponse(Class<? extends TResp> clazz) throws IOException {
        return JSON.parse(receiveStringResponse(), clazz);
    }
    
    public String receiveStringResponse() throws IOException {
        if (socket == null) {
            throw new IllegalStateException("The connection has not been established");
        }
        int blockLength = receiveInt();
        if (logger.isTraceEnabled()) {
        	logger.trace("Received " + blockLength + " bytes");
        }
        byte[] blockData = receiveBytes(blockLength);
        
        String blockString = new String(blockData, StandardCharsets.UTF_8);
        if (logger.isTraceEnabled()) {
        	logger.trace("Received\n" + blockString);
        }
        return blockString;
    }
    
    public <TResp> TResp receiveJsonResponse(Class<? extends TResp> clazz) throws IOException {
        if (socket == null) {
            throw new IllegalStateException("The connection has not been established");
        }
        int blockLength = receiveInt();
        if (logger.isTraceEnabled()) {
            logger.trace("Received " + blockLength + " bytes");
        }
        // A 0-length block means "no value", which callers such as asyncStreamRequest use as the
        // end of a list of items.
        if (blockLength == 0) {
            return null;
        }
        byte[] blockData = receiveBytes(blockLength);

        if (logger.isTraceEnabled()) {
            logger.trace("Received json:\n" + new String(blockData, StandardCharsets.UTF_8));
        }
        return JSON.parse(new ByteArrayInputStream(blockData), clazz);
    }

    /**
     * Same framing as the Class overload, for generic types, but the received JSON is not written
     * to the trace log.
     */
    public <TResp> TResp receiveJsonResponse(TypeToken<? extends TResp> clazz) throws IOException {
        if (socket == null) {
            throw new IllegalStateException("The connection has not been established");
        }
        int blockLength = receiveInt();
        if (logger.isTraceEnabled()) {
            logger.trace("Received " + blockLength + " bytes");
        }
        if (blockLength == 0) {
            return null;
        }
        byte[] blockData = receiveBytes(blockLength);

        return JSON.parse(new ByteArrayInputStream(blockData), clazz);
    }
	
    /**
     * Each read of the source becomes one block of at most maxChunkSize bytes. A read of 0 bytes
     * is skipped, because sending it would be taken as the end marker. Once the source hits end of
     * stream, the trailing 0 block is written and flushed.
     */
    public void sendStream(InputStream stream,  int maxChunkSize) throws IOException {
        byte[] block = new byte[maxChunkSize];
        for (int read= stream.read(block); read >= 0; read= stream.read(block)) {
			if (read == 0) {
				logger.info("Empty read from stream");
            } else {
                if (logger.isTraceEnabled()) {
                	logger.trace("Sending " + read + " bytes");
                }

                sendInt(read);
                sendBytes(block, read);
            }
        }
        sendInt(0);
        flush();
    }

    /**
     * Returns a stream who can be used to send a stream to the child process asynchronously.
     * Calling close is required
     */
    public WrappedSocketBlockLinkOutputStream sendStreamAsync(int maxChunkSize) {
        return new WrappedSocketBlockLinkOutputStream(this, maxChunkSize);
    }

    /**
     * Helper to send a stream to the child process. 
     * A stream sent this way is terminated. Calling close is required
     *
     */
    public static class WrappedSocketBlockLinkOutputStream extends OutputStream {

        private final JavaBlockLink link;
        private boolean sentClose;
        private boolean gotErrorOnSend;
        private final int maxChunkSize;

        WrappedSocketBlockLinkOutputStream(JavaBlockLink link, int maxChunkSize) {
            this.link = link;
            this.maxChunkSize = maxChunkSize;
            sentClose = false;
            gotErrorOnSend = false;
        }

        public void write(int b) throws IOException {
            write(new byte[]{(byte) (b & 0xFF)}, 0, 1);
        }

        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            // Splits the buffer into blocks of at most maxChunkSize: for len 10 and size 4, p runs
            // 0, 4, 8 and sends blocks of 4, 4 and 2. A len of 0 sends nothing, which avoids a 0
            // block that the peer would read as the end.
            for (int p = 0; p < len; p += maxChunkSize) {
                int s = p;
                int e = Math.min(len, p + this.maxChunkSize);
                int l = e - s;
                try {
                    link.sendInt(l);
                    // The three-argument sendBytes takes the length before the offset.
                    link.sendBytes(b, l, off + s);
                } catch (IOException ex) {
                    // Recorded so that close does not then send an end marker into a frame that
                    // was cut off part way.
                    gotErrorOnSend = true;
                    throw ex;
                }
            }
        }

        public void flush() throws IOException {
            link.flush();
        }

        /**
         * The end marker is written at most once however many times close is called.
         */
        public void close() throws IOException {
            if (!sentClose && !gotErrorOnSend) {
                sentClose = true;
                link.sendInt(0);
                link.flush();
            }

            // gotErrorOnSend: don't propagate a close command after an error on the send otherwise the stream is no longer valid
        }
    }

    /**
     * Reads blocks until the 0 block and copies each one into stream through a buffer of at most
     * maxChunkSize bytes. A 10-byte block with size 4 is copied as reads of up to 4, 4 and 2
     * bytes.
     */
    public void receiveStream(OutputStream stream, int maxChunkSize) throws IOException {
        int blockLength = 0;
        do {
            blockLength = receiveInt();
			if (logger.isTraceEnabled()) {
				logger.trace("Received " + blockLength + " bytes");
			}

			// For the final 0 block this makes an empty buffer and the inner loop is skipped, so
			// nothing is written for the end marker.
			int chunkLength = Math.min(blockLength, maxChunkSize);
			byte[] blockData = new byte[chunkLength];

            int read = 0;
            while (read < blockLength) {
                int chunkRead;
                try {
                    // Never asks for more than the rest of the current block, so the next block's
                    // length is left in the socket stream.
                    chunkRead= inputStream.read(blockData, 0, Math.min(chunkLength, blockLength - read));
                } catch (IOException e) {
                    // Socket failures and destination failures get separate exception types, so a
                    // caller can tell which side broke.
                    throw new ReceiveFromSocketIOException("Failed to read from socket block link", e);
                }
                if (chunkRead < 0)
                    throw new EOFException("Unexpected end of stream while reading block (" + read + " read)");

                try {
                    stream.write(blockData, 0, chunkRead);
                    read += chunkRead;
                } catch (IOException e) {
                    throw new ReceiveToStreamIOException("Failed to write", e);
                }
            }
        } while (blockLength > 0);
    }

    /**
     * Returns the stream that the peer sends next, read block by block until the 0-length block.
     * Closing it reads and drops what is left of the stream, so that the link stays in step.
     */
    public InputStream receiveStream() {
        // Reads are lazy: a block length is fetched only when the previous block is used up, so
        // nothing is read from the socket until the caller asks for data.
        return new InputStream() {
            private int remaining;
            private boolean ended;

            private boolean nextBlock() throws IOException {
                // Once the 0 block has been seen, ended stays true and no more lengths are read,
                // so the bytes after the stream belong to the next message.
                if (!ended && remaining == 0) {
                    remaining = receiveInt();
                    ended = remaining == 0;
                }
                return !ended;
            }

            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) {
                    return 0;
                }
                if (!nextBlock()) {
                    return -1;
                }
                // Capped at remaining so one read never crosses into the next block's length
                // field. With blocks 3 then 0, a read of 10 returns 3, and the next read gets -1.
                int read = inputStream.read(b, off, Math.min(len, remaining));
                if (read < 0) {
                    throw new EOFException("Unexpected end of stream while reading block");
                }
                remaining -= read;
                return read;
            }

            @Override
            public void close() throws IOException {
                // Skips every remaining block up to and including the 0 block, leaving the link at
                // the start of the next message.
                while (nextBlock()) {
                    IOUtils.skipFully(inputStream, remaining);
                    remaining = 0;
                }
            }
        };
    }

    private AsyncJavaLink asyncLink;

    /** The asynchronous side of this link, made on first use. */
    public synchronized AsyncJavaLink getAsyncLink() {
        if (asyncLink == null) {
            asyncLink = new AsyncJavaLink(this);
        }
        return asyncLink;
    }

    /** The error that the kernel reported for a request; pythonExceptionPath is its error type. */
    public static class RequestFailedException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final String pythonExceptionPath;

        /**
         * The message comes from the kernel error, and the full error is kept in the wrapped
         * cause.
         */
        public RequestFailedException(SocketBlockLinkInteraction.SocketBlockLinkKernelError error) {
            super(error.message, new SocketBlockLinkKernelException("Kernel request failed", error));
            this.pythonExceptionPath = error.errorType;
        }
    }

    /**
     * Requests run in the background over the same link, one exchange at a time and in the order
     * they were made. A request is answered by JSON blocks, one per item, then a null block, then
     * either another null block (success) or the kernel's error.
     */
    public static class AsyncJavaLink {
        public interface ThrowingFunction<T, R> {
            R apply(T t) throws Exception;
        }

        public interface ThrowingConsumer<T> {
            void accept(T t) throws Exception;
        }

        public interface ThrowingRunnable {
            void run() throws Exception;
        }

        private final JavaBlockLink link;
        /**
         * One thread runs every queued exchange to its end before starting the next, so the blocks
         * of two requests never interleave. The thread is a daemon, so it does not keep the JVM
         * running.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "java-block-link-async");
            t.setDaemon(true);
            return t;
        });

        AsyncJavaLink(JavaBlockLink link) {
            this.link = link;
        }

        /**
         * Sends the request when subscribed to, and emits each item of the answer. Items that
         * arrive after a cancel are still read, and dropped.
         */
        public <T> Flux<T> asyncStreamRequest(Object command, Class<T> clazz) {
            // Nothing is sent until a subscriber arrives, and each subscription queues and sends
            // the request again.
            return Flux.create(sink -> executor.execute(() -> {
                try {
                    link.sendRequest(command);
                    link.flush();
                    // The loop reads until the null block even after a cancel, because leaving
                    // items unread would leave the link out of step for the next exchange.
                    for (T item = link.receiveJsonResponse(clazz); item != null; item = link.receiveJsonResponse(clazz)) {
                        if (!sink.isCancelled()) {
                            sink.next(item);
                        }
                    }
                    // After the items comes one more block: a null block means success, anything
                    // else is parsed as the kernel error.
                    SocketBlockLinkInteraction.SocketBlockLinkKernelError error =
                            link.receiveJsonResponse(SocketBlockLinkInteraction.SocketBlockLinkKernelError.class);
                    if (error == null) {
                        sink.complete();
                    } else {
                        sink.error(new RequestFailedException(error));
                    }
                } catch (Throwable e) {
                    sink.error(e);
                }
            }));
        }

        /**
         * Streams the answer to the callbacks; the future gives the number of items once
         * onComplete has run, or the first failure of the request or of a callback.
         */
        public <T> CompletableFuture<Integer> asyncStreamRequest(Object command, Class<T> clazz, ThrowingRunnable onStart,
                                                                 ThrowingConsumer<? super T> onItem, ThrowingRunnable onComplete) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            AtomicInteger nItems = new AtomicInteger();
            // onStart runs on subscription and onItem for each item. propagate wraps their checked
            // exceptions, and Exceptions.unwrap removes that wrapping, so the future holds the
            // callback's own exception.
            asyncStreamRequest(command, clazz)
                    .doOnSubscribe(sub -> propagate(onStart))
                    .subscribe(item -> {
                        propagate(() -> onItem.accept(item));
                        // Counted only after onItem returns normally, so the total covers only
                        // items that were handled.
                        nItems.incrementAndGet();
                    }, e -> future.completeExceptionally(Exceptions.unwrap(e)), () -> {
                        try {
                            onComplete.run();
                            // The count is reported only if onComplete succeeds; if it throws, the
                            // future fails even though every item arrived.
                            future.complete(nItems.get());
                        } catch (Throwable e) {
                            future.completeExceptionally(e);
                        }
                    });
            return future;
        }

        /** Waits for the answer and returns its last item. */
        public <T> T request(Object command, Class<T> clazz) {
            // Blocks the calling thread. An answer with no items makes last() fail instead of
            // returning null.
            return asyncStreamRequest(command, clazz).last().block();
        }

        /** The last item of the answer, passed through mapper. */
        public <T, R> CompletableFuture<R> asyncSendRequest(Object command, Class<T> clazz, ThrowingFunction<? super T, ? extends R> mapper) {
            return asyncStreamRequest(command, clazz).last().toFuture().thenApply(resp -> {
                try {
                    return mapper.apply(resp);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            });
        }

        /** The last item of the answer; a failure is replaced by what errorMapper makes of it. */
        public <T> CompletableFuture<T> asyncSendRequest(Object command, Class<T> clazz, Function<Throwable, Throwable> errorMapper) {
            CompletableFuture<T> ret = new CompletableFuture<>();
            asyncStreamRequest(command, clazz).last().toFuture().whenComplete((resp, e) -> {
                if (e == null) {
                    ret.complete(resp);
                } else {
                    // A CompletionException that has a cause is unwrapped first, so errorMapper
                    // receives the underlying failure.
                    ret.completeExceptionally(errorMapper.apply(e instanceof CompletionException && e.getCause() != null ? e.getCause() : e));
                }
            });
            return ret;
        }

        /**
         * Lets lambdas that throw checked exceptions run inside Reactor callbacks, which accept
         * only unchecked exceptions.
         */
        private static void propagate(ThrowingRunnable r) {
            try {
                r.run();
            } catch (Exception e) {
                throw Exceptions.propagate(e);
            }
        }
    }

    public static class ReceiveFromSocketIOException extends IOException {
        private static final long serialVersionUID = 1L;

        public ReceiveFromSocketIOException(String message, IOException e) {
            super(message, e);
        }
    }

    public static class ReceiveToStreamIOException extends IOException {
        private static final long serialVersionUID = 1L;

        public ReceiveToStreamIOException(String message, IOException e) {
            super(message, e);
        }
    }

    @Override
    public void close() throws IOException {
        // The worker is shut down before the socket closes. shutdown takes no new exchanges but
        // still runs those already queued, which then fail once the socket is closed.
        if (asyncLink != null) {
            asyncLink.executor.shutdown();
        }
        if (socket != null) {
            try {
                socket.close();
                logger.info("Closed socket");
            } catch (IOException e) {
                logger.warn("Failed to close socket", e);
                // The failure is logged and then rethrown to the caller.
                throw e;
            }
        }
    }

    /**
     * Reuses the single writeIntBuffer, so two threads must not send on the same link at once. The
     * loop repeats until all 4 bytes have gone, since one channel write may take only part of
     * them.
     */
    private void sendInt(int x) throws IOException {
        writeIntBuffer.clear();
        writeIntBuffer.putInt(x);
        writeIntBuffer.flip();

        while (writeIntBuffer.hasRemaining()) {
            outputChannel.write(writeIntBuffer);
        }
    }

    private void sendBytes(byte[] x) throws IOException {
        sendBytes(x, x.length);
    }

    private void sendBytes(byte[] x, int length) throws IOException {
        outputStream.write(x, 0, length);
    }

    private void sendBytes(byte[] x, int length, int offset) throws IOException {
        outputStream.write(x, offset, length);
    }

    /**
     * Loops because a channel read may return fewer than 4 bytes. End of stream before the fourth
     * byte throws EOFException instead of returning a partial length.
     */
    private int receiveInt() throws IOException {
        readIntBuffer.clear();
        while (readIntBuffer.hasRemaining()) {
            if (logger.isTraceEnabled()) {
                logger.trace("Read an int");
            }
            int read = inputChannel.read(readIntBuffer);
            if (read < 0)
                throw new EOFException();
        }
        readIntBuffer.flip();
        return readIntBuffer.getInt();
    }

    private byte[] receiveBytes(int length) throws IOException {
        byte[] x = new byte[length];
        // IOUtils.readFully throws EOFException if the socket ends before length bytes arrive, so
        // a short payload is never returned.
        IOUtils.readFully(inputStream, x);
        return x;
    }

    /**
     * Each call makes a new interaction bound to this link.
     */
    protected <TResp> SocketBlockLinkInteraction<TResp> newInteraction() {
        return new SocketBlockLinkInteraction<>(this);
    }

    private static Logger logger = Logger.getLogger("dku.block.link");
}
