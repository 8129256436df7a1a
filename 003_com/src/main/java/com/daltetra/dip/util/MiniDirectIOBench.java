/*
 * Measures storage speed on one scratch file in a folder by running four phases in fixed order: a
 * sequential write that creates and fills the file, a sequential read of its start, then timed
 * random 4 KiB reads and random 4 KiB writes from a pool of worker threads. All file access goes
 * through JNA calls into the C library with the page cache bypassed (O_DIRECT on Linux, F_NOCACHE
 * on macOS). For that reason buffers come from posix_memalign and every offset and length stays a
 * multiple of 4 KiB. Each phase turns a byte or operation count and a nanosecond span into MiB/s
 * or IOPS. The file is deleted when run ends, whether it returns or throws.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.utils.DKULogger;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class MiniDirectIOBench {

    /**
     * Sequential phases move data in 256 KiB chunks; because file sizes are kept to 4 KiB
     * multiples, the last chunk may be shorter but is still aligned.
     */
    private static final int DEFAULT_SEQUENTIAL_IO_SIZE = 256 * 1024;
    private static final int DEFAULT_RANDOM_IO_SIZE = 4 * 1024;
    /**
     * Used both as the buffer alignment and as the granularity enforced on sizes, because direct
     * I/O needs aligned addresses, offsets and lengths.
     */
    private static final int DIRECT_ALIGNMENT = 4 * 1024;
    private static final int MODE_644 = 0644;

    private static final int O_RDONLY = 0;
    private static final int O_RDWR = 2;
    /**
     * open(2) flag bits differ between macOS and Linux, so they are picked by platform when the
     * class loads.
     */
    private static final int O_CREAT = Platform.isMac() ? 0x0200 : 0x0040;
    private static final int O_TRUNC = Platform.isMac() ? 0x0400 : 0x0200;
    /**
     * Outside Linux this is 0, so OR-ing it into the flags changes nothing and macOS relies on
     * F_NOCACHE set after open.
     */
    private static final int O_DIRECT = Platform.isLinux() ? (Platform.isARM() ? 0x10000 : 0x4000) : 0;
    private static final int F_NOCACHE = 48;

    private static final String BENCH_FILE_NAME = "bench_large.bin";

    private MiniDirectIOBench() {}

    /**
     * Phase order matters: only the sequential write creates the file (O_CREAT|O_TRUNC), and the
     * later phases open it without O_CREAT and touch blocks that must already exist. Random reads
     * run before random writes, so they see the zero bytes laid down by the sequential write.
     */
    public static Report run(Path testFolder, Parameters parameters) throws IOException {
        Objects.requireNonNull(testFolder, "testFolder cannot be null");
        Objects.requireNonNull(parameters, "parameters cannot be null");
        validateParameters(parameters);

        Files.createDirectories(testFolder);
        Path benchFile = testFolder.resolve(BENCH_FILE_NAME);
        try {
            ThroughputResult sequentialWrite = runSequentialWrite(benchFile, parameters.fileSizeBytes());
            ThroughputResult sequentialRead = runSequentialRead(benchFile, parameters.sequentialReadSizeBytes());
            IopsResult randomRead = runRandomIo(
                benchFile,
                parameters.fileSizeBytes(),
                parameters.threadCount(),
                parameters.randomReadDuration(),
                DEFAULT_RANDOM_IO_SIZE,
                false);
            IopsResult randomWrite = runRandomIo(
                benchFile,
                parameters.fileSizeBytes(),
                parameters.threadCount(),
                parameters.randomWriteDuration(),
                DEFAULT_RANDOM_IO_SIZE,
                true);

            return new Report(
                sequentialRead.mbPerSecond(),
                sequentialWrite.mbPerSecond(),
                randomRead.iops(),
                randomWrite.iops());
        } finally {
            // Runs even when a phase throws, so no scratch file of fileSizeBytes is left behind.
            Files.deleteIfExists(benchFile);
        }
    }

    /**
     * Rejects bad input before the folder or file is touched. Sizes must be 4 KiB multiples for
     * direct I/O, and the read size can't exceed what the write phase creates. The minimum file
     * size keeps the random-phase block count at least 1, since ThreadLocalRandom.nextLong(0)
     * throws.
     */
    private static void validateParameters(Parameters parameters) {
        requirePositive(parameters.fileSizeBytes(), "fileSizeBytes");
        requirePositive(parameters.sequentialReadSizeBytes(), "sequentialReadSizeBytes");
        requirePositive(parameters.threadCount(), "threadCount");
        requirePositiveDuration(parameters.randomReadDuration(), "randomReadDuration");
        requirePositiveDuration(parameters.randomWriteDuration(), "randomWriteDuration");
        requireAligned(parameters.fileSizeBytes(), "fileSizeBytes");
        requireAligned(parameters.sequentialReadSizeBytes(), "sequentialReadSizeBytes");
        if (parameters.sequentialReadSizeBytes() > parameters.fileSizeBytes()) {
            throw new IllegalArgumentException("sequentialReadSizeBytes must be <= fileSizeBytes");
        }
        if (parameters.fileSizeBytes() < DEFAULT_RANDOM_IO_SIZE) {
            throw new IllegalArgumentException("fileSizeBytes must be >= " + DEFAULT_RANDOM_IO_SIZE);
        }
    }

    private static void requirePositive(long value, String name) {
        if (value <= 0) {
            throw new IllegalArgumentException(name + " must be > 0");
        }
    }

    private static void requirePositiveDuration(Duration duration, String name) {
        // Null is rejected here too, so it fails with IllegalArgumentException rather than later
        // in duration.toNanos().
        if (duration == null || duration.isZero() || duration.isNegative()) {
            throw new IllegalArgumentException(name + " must be > 0");
        }
    }

    private static void requireAligned(long value, String name) {
        if (value % DIRECT_ALIGNMENT != 0) {
            throw new IllegalArgumentException(name + " must be a multiple of " + DIRECT_ALIGNMENT);
        }
    }

    private static ThroughputResult runSequentialWrite(Path benchFile, long fileSizeBytes) throws IOException {
        // The timer covers opening the file, allocating the buffer, the final fsync and the close,
        // not just the write calls.
        long startNs = System.nanoTime();
        try (
            NativeDirectFile file = NativeDirectFile.openForInitialWrite(benchFile);
            AlignedBuffer buffer = AlignedBuffer.allocate(DEFAULT_SEQUENTIAL_IO_SIZE, DIRECT_ALIGNMENT)
        ) {
            // posix_memalign memory is not zeroed, so the buffer is cleared and the file ends up
            // filled with zero bytes.
            buffer.clear();
            logger.infoV("Running sequential write benchmark: fileSize=%s bytes, ioSize=%s bytes", fileSizeBytes, buffer.size());
            for (long offset = 0; offset < fileSizeBytes; ) {
                long remaining = fileSizeBytes - offset;
                // Example: fileSizeBytes 614400 gives writes of 262144, 262144 and 90112 bytes;
                // the int cast holds because the value never exceeds buffer.size().
                int toWrite = (int) Math.min(buffer.size(), remaining);
                file.writeFully(offset, buffer.pointer(), toWrite);
                offset += toWrite;
            }
            // fsync runs before the clock stops, so the write rate includes flushing the file to
            // the device.
            file.flush();
            logger.infoV("Done");
        }
        return new ThroughputResult(fileSizeBytes, System.nanoTime() - startNs);
    }

    private static ThroughputResult runSequentialRead(Path benchFile, long sequentialReadSizeBytes) throws IOException {
        long startNs = System.nanoTime();
        try (
            NativeDirectFile file = NativeDirectFile.openForRead(benchFile);
            AlignedBuffer buffer = AlignedBuffer.allocate(DEFAULT_SEQUENTIAL_IO_SIZE, DIRECT_ALIGNMENT)
        ) {
            // Reads only the first sequentialReadSizeBytes, in the same 256 KiB steps; the data
            // read is not checked.
            for (long offset = 0; offset < sequentialReadSizeBytes; ) {
                long remaining = sequentialReadSizeBytes - offset;
                int toRead = (int) Math.min(buffer.size(), remaining);
                file.readFully(offset, buffer.pointer(), toRead);
                offset += toRead;
            }
        }
        return new ThroughputResult(sequentialReadSizeBytes, System.nanoTime() - startNs);
    }

    private static IopsResult runRandomIo(
        Path benchFile,
        long fileSizeBytes,
        int threadCount,
        Duration duration,
        int ioSize,
        boolean write
    ) throws IOException {
        // Example: a 1073741824-byte file with ioSize 4096 gives 262144 blocks; a random index
        // times ioSize always lands on an aligned offset that lies wholly inside the file.
        long blockCount = fileSizeBytes / ioSize;
        // The deadline is fixed before threads are created and files opened, so setup time counts
        // against the duration. startNs is taken after it, and the IOPS span also includes thread
        // startup and shutdown.
        long deadlineNs = System.nanoTime() + duration.toNanos();
        long startNs = System.nanoTime();
        AtomicLong operations = new AtomicLong();
        // Workers open their file and buffer first and then wait on this latch, so they start
        // issuing I/O together once every worker has been submitted.
        CountDownLatch startLatch = new CountDownLatch(1);
        ExecutorService executor = Executors.newFixedThreadPool(threadCount);
        List<Future<?>> futures = new ArrayList<>();
        try {
            for (int threadIndex = 0; threadIndex < threadCount; threadIndex++) {
                final int threadId = threadIndex;
                futures.add(executor.submit(() -> {
                    // Each worker owns its own descriptor and buffer; only the operations counter
                    // is shared, through AtomicLong.
                    try (
                        NativeDirectFile file = write
                            ? NativeDirectFile.openForRandomWrite(benchFile)
                            : NativeDirectFile.openForRead(benchFile);
                        AlignedBuffer buffer = AlignedBuffer.allocate(ioSize, DIRECT_ALIGNMENT)
                    ) {
                        if (write) {
                            // Write threads fill their buffer with a byte taken from their index,
                            // starting at 1, so each thread writes its own pattern.
                            buffer.fill((byte) (threadId + 1));
                        }
                        startLatch.await();
                        runRandomIoLoop(file, buffer, blockCount, ioSize, deadlineNs, operations, write);
                        return null;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }));
            }
            startLatch.countDown();
            waitForFutures(futures);
        } finally {
            // shutdownNow interrupts workers still waiting if an earlier future failed, and the
            // bounded wait stops a stuck worker from holding up run for more than 5 seconds.
            executor.shutdownNow();
            try {
                executor.awaitTermination(5L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return new IopsResult(operations.get(), System.nanoTime() - startNs);
    }

    private static void runRandomIoLoop(
        NativeDirectFile file,
        AlignedBuffer buffer,
        long blockCount,
        int ioSize,
        long deadlineNs,
        AtomicLong operations,
        boolean write
    ) throws IOException {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // The do-while issues at least one operation per thread even if the deadline passed during
        // setup. The clock is checked only after each operation, so a thread can overrun the
        // deadline by one I/O.
        do {
            long blockIndex = random.nextLong(blockCount);
            long offset = blockIndex * ioSize;
            if (write) {
                file.writeFully(offset, buffer.pointer(), ioSize);
            } else {
                file.readFully(offset, buffer.pointer(), ioSize);
            }
            // Counted only after the full ioSize has gone through, so failed operations are left
            // out.
            operations.incrementAndGet();
        } while (System.nanoTime() < deadlineNs);
        // Each write thread fsyncs its own descriptor before returning, inside the measured span.
        if (write) {
            file.flush();
        }
    }

    /**
     * Waits in submission order and rethrows the first failure it finds: an IOException cause is
     * thrown as is, and any other cause is wrapped. Futures after the failing one are not awaited
     * here; shutdownNow in runRandomIo interrupts them.
     */
    private static void waitForFutures(List<Future<?>> futures) throws IOException {
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for IO benchmark threads", e);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof IOException) {
                    throw (IOException) cause;
                }
                throw new IOException("IO benchmark worker failed", cause);
            }
        }
    }

    /**
     * Input to run; validateParameters requires positive sizes that are multiples of 4 KiB, with
     * sequentialReadSizeBytes at most fileSizeBytes, plus non-null positive durations and a
     * positive thread count.
     */
    public record Parameters(
        long fileSizeBytes,
        long sequentialReadSizeBytes,
        Duration randomReadDuration,
        Duration randomWriteDuration,
        int threadCount
    ) {
    }

    /**
     * Rates in MiB per second (1024*1024 bytes) for the two sequential phases and operations per
     * second for the two random phases.
     */
    public record Report(
        double sequentialReadMBPerSecond,
        double sequentialWriteMBPerSecond,
        double randomReadIOPS,
        double randomWriteIOPS
    ) {
    }

    private record ThroughputResult(long bytes, long elapsedNs) {
        double mbPerSecond() {
            // Example: 1073741824 bytes in 2000000000 ns gives 1024 MiB over 2 s, which is 512.0.
            return (bytes / 1024d / 1024d) / seconds(elapsedNs);
        }
    }

    private record IopsResult(long operations, long elapsedNs) {
        double iops() {
            // Example: 50000 operations, summed over all threads, in 10000000000 ns gives 5000.0
            // IOPS.
            return operations / seconds(elapsedNs);
        }
    }

    private static double seconds(long durationNs) {
        return durationNs / 1_000_000_000d;
    }

    /**
     * Wraps a raw C file descriptor; I/O goes through positional pread and pwrite, so no file
     * position is read or moved.
     */
    private static final class NativeDirectFile implements Closeable {
        private final int fd;

        private NativeDirectFile(int fd) {
            this.fd = fd;
        }

        static NativeDirectFile openForInitialWrite(Path path) throws IOException {
            return open(path, O_RDWR | O_CREAT | O_TRUNC | O_DIRECT);
        }

        static NativeDirectFile openForRandomWrite(Path path) throws IOException {
            return open(path, O_RDWR | O_DIRECT);
        }

        static NativeDirectFile openForRead(Path path) throws IOException {
            return open(path, O_RDONLY | O_DIRECT);
        }

        private static NativeDirectFile open(Path path, int flags) throws IOException {
            logger.info("Opening file " + path + " with flags " + flags);
            // Only the initial-write path passes O_CREAT, and only then is a mode argument given
            // to open.
            boolean creating = (flags & O_CREAT) != 0;
            int fd = creating
                ? LibC.INSTANCE.open(path.toAbsolutePath().toString(), flags, MODE_644)
                : LibC.INSTANCE.open(path.toAbsolutePath().toString(), flags);
            if (fd < 0) {
                throw lastError("Failed to open " + path);
            }

            // success stays false on every error path after open, so the finally block closes the
            // descriptor instead of leaking it.
            boolean success = false;
            try {
                if (creating) {
                    // The mode given to open is masked by the process umask, while fchmod sets
                    // 0644 exactly.
                    int chmodRc = LibC.INSTANCE.fchmod(fd, MODE_644);
                    if (chmodRc != 0) {
                        throw lastError("Failed to set mode on " + path);
                    }
                }
                // macOS has no O_DIRECT: bypass the page cache with F_NOCACHE instead
                if (Platform.isMac()) {
                    int rc = LibC.INSTANCE.fcntl(fd, F_NOCACHE, new Object[] {1});
                    if (rc != 0) {
                        throw lastError("Failed to enable F_NOCACHE on " + path);
                    }
                }
                success = true;
                return new NativeDirectFile(fd);
            } finally {
                if (!success) {
                    LibC.INSTANCE.close(fd);
                }
            }
        }

        void readFully(long offset, Pointer pointer, int size) throws IOException {
            long total = 0;
            while (total < size) {
                // share(total) points past the bytes already read, so after a short read the next
                // call resumes at the same place in both the buffer and the file.
                long read = LibC.INSTANCE.pread(fd, pointer.share(total), size - total, offset + total);
                if (read < 0) {
                    throw lastError("Direct read failed at offset " + (offset + total));
                }
                // A zero return means the file ended before size bytes were read; without this
                // check the loop would never end.
                if (read == 0) {
                    throw new IOException("Unexpected EOF at offset " + (offset + total));
                }
                total += read;
            }
        }

        void writeFully(long offset, Pointer pointer, int size) throws IOException {
            long total = 0;
            while (total < size) {
                // Short writes are resumed in the same way as short reads, advancing both the
                // buffer pointer and the file offset by the bytes already written.
                long written = LibC.INSTANCE.pwrite(fd, pointer.share(total), size - total, offset + total);
                if (written < 0) {
                    throw lastError("Direct write failed at offset " + (offset + total));
                }
                total += written;
            }
        }

        void flush() throws IOException {
            if (LibC.INSTANCE.fsync(fd) != 0) {
                throw lastError("Failed to fsync benchmark file");
            }
        }

        @Override
        public void close() throws IOException {
            // Close errors are thrown, so a failed close can surface from the try-with-resources
            // blocks in the benchmark phases.
            if (LibC.INSTANCE.close(fd) != 0) {
                throw lastError("Failed to close benchmark file");
            }
        }
    }

    /**
     * Native memory from posix_memalign sits outside the Java heap and is only released by close.
     */
    private static final class AlignedBuffer implements Closeable {
        private final Pointer basePointer;
        private final Pointer alignedPointer;
        private final int size;

        private AlignedBuffer(Pointer basePointer, Pointer alignedPointer, int size) {
            this.basePointer = basePointer;
            this.alignedPointer = alignedPointer;
            this.size = size;
        }

        static AlignedBuffer allocate(int size, int alignment) throws IOException {
            PointerByReference ref = new PointerByReference();
            // posix_memalign returns its error number instead of setting errno, which is why rc is
            // reported rather than lastError.
            int rc = LibC.INSTANCE.posix_memalign(ref, alignment, size);
            if (rc != 0) {
                throw new IOException("posix_memalign failed with code " + rc);
            }
            Pointer pointer = ref.getValue();
            // posix_memalign already returns an aligned address, so the base and aligned pointers
            // are the same; free must receive the base.
            return new AlignedBuffer(pointer, pointer, size);
        }

        Pointer pointer() {
            return alignedPointer;
        }

        int size() {
            return size;
        }

        void clear() {
            alignedPointer.clear(size);
        }

        void fill(byte value) {
            alignedPointer.setMemory(0, size, value);
        }

        @Override
        public void close() {
            LibC.INSTANCE.free(basePointer);
        }
    }

    private interface LibC extends Library {
        /**
         * Bound when first used to the platform C library through JNA; each method maps to the C
         * function of the same name.
         */
        LibC INSTANCE = Native.load(Platform.C_LIBRARY_NAME, LibC.class);

        int open(String path, int flags);

        int open(String path, int flags, int mode);

        long pread(int fd, Pointer buffer, long count, long offset);

        long pwrite(int fd, Pointer buffer, long count, long offset);

        int fsync(int fd);

        int close(int fd);

        int fchmod(int fd, int mode);

        int fcntl(int fd, int cmd, int arg);

        /**
         * The varargs form is the one open uses to set F_NOCACHE.
         */
        int fcntl(int fd, int cmd, Object... args);

        int posix_memalign(PointerByReference memptr, long alignment, long size);

        void free(Pointer memory);
    }

    private static IOException lastError(String prefix) {
        // Native.getLastError gives the errno JNA saved after the last native call on this thread,
        // so it has to be called right after the failing call.
        return new IOException(prefix + ": errno=" + Native.getLastError());
    }

    /**
     * As a static field it is set during class initialisation, before any method here can use it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.util.iobench");
}
