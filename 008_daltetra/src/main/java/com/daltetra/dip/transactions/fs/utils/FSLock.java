package com.daltetra.dip.transactions.fs.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock shared by the threads of this process and by the other processes working on the same
 * folder: a lock file in that folder, held with an OS file lock. The thread that acquires it
 * releases it.
 */
public class FSLock {
    private final File lockFile;
    private final ReentrantLock threadLock = new ReentrantLock();
    private FileChannel channel;
    private FileLock fileLock;

    public FSLock(File root, String name) {
        this.lockFile = new File(root, name);
    }

    /**
     * Waits until the lock is free.
     */
    public void acquireLockWait() throws IOException {
        threadLock.lock();
        if (threadLock.getHoldCount() > 1) {
            return;
        }
        try {
            FileChannel ch = openChannel();
            try {
                fileLock = ch.lock();
            } catch (IOException | RuntimeException e) {
                ch.close();
                throw e;
            }
            channel = ch;
        } catch (IOException | RuntimeException e) {
            threadLock.unlock();
            throw e;
        }
    }

    /**
     * Fails at once if another thread or process holds the lock.
     */
    public void acquireLockOfFail() throws IOException {
        if (!threadLock.tryLock()) {
            throw new IOException("Lock " + lockFile + " is held by another thread");
        }
        if (threadLock.getHoldCount() > 1) {
            return;
        }
        try {
            FileChannel ch = openChannel();
            FileLock lock;
            try {
                lock = ch.tryLock();
            } catch (IOException | RuntimeException e) {
                ch.close();
                throw e;
            }
            if (lock == null) {
                ch.close();
                throw new IOException("Lock " + lockFile + " is held by another process");
            }
            fileLock = lock;
            channel = ch;
        } catch (IOException | RuntimeException e) {
            threadLock.unlock();
            throw e;
        }
    }

    public void releaseLock() throws IOException {
        if (!threadLock.isHeldByCurrentThread()) {
            return;
        }
        try {
            if (threadLock.getHoldCount() == 1 && fileLock != null) {
                try {
                    fileLock.release();
                } finally {
                    channel.close();
                    fileLock = null;
                    channel = null;
                }
            }
        } finally {
            threadLock.unlock();
        }
    }

    private FileChannel openChannel() throws IOException {
        lockFile.getParentFile().mkdirs();
        return new RandomAccessFile(lockFile, "rw").getChannel();
    }
}
