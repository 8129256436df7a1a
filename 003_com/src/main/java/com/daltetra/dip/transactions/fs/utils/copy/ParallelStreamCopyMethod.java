/*
 * Copies files by handing each copy to a fixed-size thread pool, so copyFile returns before that
 * copy finishes. Each worker thread reuses its own buffer. The first failure from any worker is
 * kept in shared state and rethrown by later copyFile calls and by close, which waits for all
 * queued copies to end.
 */
package com.daltetra.dip.transactions.fs.utils.copy;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

public class ParallelStreamCopyMethod implements CopyMethod {

    private final ThreadLocal<byte[]> perThreadBuffer;
    private final ExecutorService executorService;
    private IOException firstException = null;

    public ParallelStreamCopyMethod(int nbThreads, int queueSize, int bufferSize) {
        perThreadBuffer = ThreadLocal.withInitial(() -> new byte[bufferSize]);
        // When the bounded queue is full, CallerRunsPolicy runs the copy in the calling thread,
        // which slows the caller instead of rejecting the task.
        executorService = new ThreadPoolExecutor(nbThreads, nbThreads,
                Long.MAX_VALUE, TimeUnit.NANOSECONDS,
                new LinkedBlockingQueue<>(queueSize),
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    @Override
    public void copyFile(ReadOnlyFS srcFS, RelFile srcFile, ReadWriteFS dstFS, RelFile dstFile) throws IOException {
        checkError();
        executorService.execute(() -> {
            try {
                // Skips this copy if another task has already failed.
                checkError();
                try (
                    InputStream in = srcFS.readStream(srcFile);
                    OutputStream out = dstFS.writeStream(dstFile);
                ) {
                    IOUtils.copyLarge(in, out, perThreadBuffer.get());
                }
            } catch (Exception e) {
                // Catches any Exception, so runtime errors from either file system also reach the
                // caller.
                setError(new IOException("Error while copying \"" + srcFile + "\" to \"" + dstFile + "\" (" + e.getMessage() + ")", e));
            }
        });
    }

    /**
     * Only the first error is kept; later ones are dropped.
     */
    private synchronized void setError(IOException e) {
        if (firstException == null) {
            firstException = e;
        }
    }

    private synchronized void checkError() throws IOException {
        if (firstException != null) {
            throw firstException;
        }
    }

    @Override
    public void close() throws IOException {
        executorService.shutdown();
        try {
            // Wait until every queued copy has finished
            while (!executorService.awaitTermination(1, TimeUnit.MINUTES)) {}
        } catch (InterruptedException e) {
            // Stops running copies, restores the interrupt flag, and lets a recorded copy error
            // win over the interruption error.
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
            checkError();
            throw new IOException("Interrupted while copying files", e);
        }
        // Copy failures surface only after every task has ended.
        checkError();
    }

}
