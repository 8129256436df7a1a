/*
 * Opens a directory as a transactional store and hands out read and write transactions over it.
 * Construction takes the file locks, builds the atomic writer and, with git support, the commit
 * queues, then layers a cache over the native file system. Every transaction shares that cache and
 * one upgradable read-write lock: reads take the read side, while each write transaction journals
 * its changes in memory over the cache and holds an upgradable lock from its start. With git
 * support, a background thread and performDirectCommit run git commits under the write side of
 * that lock and the write file lock. close() clears rwLock while holding its write side, so later
 * commit attempts do nothing.
 */
package com.daltetra.dip.transactions;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.fs.AtomicWriter;
import com.daltetra.dip.transactions.fs.FileContentCompressor;
import com.daltetra.dip.transactions.fs.FileContentFactory;
import com.daltetra.dip.transactions.fs.InMemoryFS;
import com.daltetra.dip.transactions.fs.InMemoryFS2;
import com.daltetra.dip.transactions.fs.LegacyCache;
import com.daltetra.dip.transactions.fs.MonitoredReadFS;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.ProtectedFiles;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.fs.ifaces.JournalizedFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.imfs.InMemoryCache;
import com.daltetra.dip.transactions.fs.utils.FSLock;
import com.daltetra.dip.transactions.git.CommitDef;
import com.daltetra.dip.transactions.git.CommitQueuesManager;
import com.daltetra.dip.transactions.git.ICommitBehavior;
import com.daltetra.dip.transactions.git.IGitManager;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.impl.CloseShieldTransaction;
import com.daltetra.dip.transactions.impl.RWTransactionImpl;
import com.daltetra.dip.transactions.impl.TransactionImpl;
import com.daltetra.dip.transactions.impl.YOLOTransactionImpl;
import com.daltetra.dip.transactions.utils.ReadWriteUpgradableLock;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.jspecify.annotations.Nullable;

public class TransactionProvider implements AutoCloseable {
    private static final DKULogger logger = DKULogger.getLogger("dip.transactions");

    /**
     * Lock file held for the provider's whole life when the settings ask for an exclusive lock; it
     * is taken with acquireLockOfFail at construction and released in close.
     */
    public static final String MAIN_FS_LOCK = ".mainlock";
    /**
     * Lock file taken, waiting if needed, only around steps that write under root: building the
     * writer and commit queues, and each git commit run here. It is also passed to every write
     * transaction.
     */
    public static final String WRITE_FS_LOCK = ".wlock";

    /**
     * Handed to each write transaction when it starts, and closed last in close.
     */
    private final AtomicWriter atomicFS;
    private final File root;
    /**
     * A single instance set on the journal of every write transaction.
     */
    private final ProtectedFiles protectedFiles = new ProtectedFiles();

    /**
     * Daemon thread, so it never keeps the JVM alive; it runs only the expired-commit task and is
     * shut down in close.
     */
    private final ScheduledExecutorService sched = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("TransactionProvider-%d").setDaemon(true).build());
    private final FSLock writeLock;

    /**
     * Shared by all transactions and used as the base of every write journal; clearCache and
     * invalidateCache drop entries from it.
     */
    private final CachedReadFS cachedReadFS;

    /**
     * Read once from dku.core.fs.diff at construction; "v2" makes write journals use InMemoryFS2,
     * any other value InMemoryFS.
     */
    @VisibleForTesting
    final boolean inMemoryFSv2;
    /**
     * True only when the settings do not force v1 and dku.core.fs.cache is "v2"; picks
     * InMemoryCache over LegacyCache and is what registerMetrics reports.
     */
    @VisibleForTesting
    final boolean cachedFSv2;

    public DebugTransactionRegistry getDebugRegistry() {
        return debugRegistry;
    }

    /**
     * Volatile and set to null by close; callers copy it to a local before locking and check the
     * field again once the lock is held.
     */
    private volatile ReadWriteUpgradableLock rwLock;
    /**
     * Stays null without git support, and is set back to null by close.
     */
    private CommitQueuesManager commitQueuesManager;
    private FSLock mainLock;
    private DebugTransactionRegistry debugRegistry;
    private TransactionProviderSettings settings;

    public enum TransactionState {
        WAITING_START, RUNNING, WAITING_UPGRADE, COMMITTING
    }

    /**
     * Returns null without git support, after close, or when the manager reports no queue
     * behavior.
     */
    public IGitManager getGitManager() {
        CommitQueuesManager.ICommitQueuesBehavior commitQueues = commitQueuesManager != null ? commitQueuesManager.getCommitQueuesBehavior() : null;
        return commitQueues != null ? commitQueues.getGitManager() : null;
    }

    public TransactionProvider(File rootDirectory, TransactionProviderSettings settings) throws IOException {
        this.settings = settings;

        try {
            this.root = rootDirectory;

            // The main lock is taken first, so a stale git index.lock is deleted only by the
            // process that holds the root exclusively.
            if (settings.isUsingMainExclusiveLock()) {
                mainLock = new FSLock(root, MAIN_FS_LOCK);
                mainLock.acquireLockOfFail();

                File gitIndexLock = new File(new File(root, ".git"), "index.lock");
                if (gitIndexLock.isFile()) {
                    logger.warn("Found a git index.lock file. Assuming improper stop");
                    FileUtils.forceDelete(gitIndexLock);
                }
            }

            // The write file lock covers only these two builds and is released in the finally, so
            // the catch below has no need to release it.
            writeLock = new FSLock(root, WRITE_FS_LOCK);
            writeLock.acquireLockWait();
            try {
                this.atomicFS = new AtomicWriter(root, new AtomicWriter.NiceInjector(), settings.nbWriteThreads, settings.enableCRC32Check);
                if (settings.gitSupport) {
                    commitQueuesManager = settings.buildCommitQueuesManager(root);
                }
            } finally {
                writeLock.releaseLock();
            }

            // Contents read from disk share the compressor of the settings; nothing is spilled.
            ReadOnlyFS nativeReadFS = new NativeFS(root, new FileContentFactory(null, settings.compressor));
            // Reads from disk can be wrapped for monitoring; the cache is then built over the
            // wrapped file system.
            if (DKUApp.getParams().getBoolParam("dku.core.fs.monitor", false)) {
                nativeReadFS = MonitoredReadFS.build(nativeReadFS, DKULogger.getLogger("FSMonitor"));
            }

            cachedFSv2 = !settings.isForcingCacheV1() && "v2".equals(DKUApp.getProperty("dku.core.fs.cache", "v1"));
            if (cachedFSv2) {
                // Notebooks are also written by the kernels, outside transactions.
                cachedReadFS = new InMemoryCache(nativeReadFS, new RelFile("ipython_notebooks"));
            } else {
                cachedReadFS = new LegacyCache(nativeReadFS);
            }

            rwLock = new ReadWriteUpgradableLock();
            inMemoryFSv2 = "v2".equals(DKUApp.getProperty("dku.core.fs.diff", "v1"));
            debugRegistry = new DebugTransactionRegistry(settings.isUsingMainExclusiveLock(), settings.isUsingMainExclusiveLock());
            if (settings.gitSupport) {
                // First run after 100 ms, then every 1000 ms. hasExpired is checked without any
                // lock; the write side of rwLock is then taken, and the field is checked again so
                // a commit does not run once close has cleared it. IOException is logged rather
                // than thrown, so one failed commit does not cancel later runs.
                sched.scheduleAtFixedRate((new Runnable() {
                    @Override
                    public void run() {
                        if (commitQueuesManager.hasExpired()) {
                            ReadWriteUpgradableLock rwLockCopy = rwLock;
                            if (rwLockCopy != null) {
                                try (ReadWriteUpgradableLock.LockHandle lh = rwLockCopy.acquireWriteLock();) {
                                    if (rwLock != null) {
                                        try {
                                            try {
                                                writeLock.acquireLockWait();
                                                commitQueuesManager.commitExpired();
                                            } finally {
                                                writeLock.releaseLock();
                                            }
                                        } catch (IOException e) {
                                            logger.error("Unable to asynchronously commit changes to the Git repository", e);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }), 100, 1000, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            // mainLock is still null if the failure came before it was built; the lock is released
            // and the queues closed before the exception is rethrown.
            logger.error("Unable to initialize the transaction provider", e);
            if (mainLock != null) {
                try {
                    mainLock.releaseLock();
                } catch (IOException e1) {
                    logger.error("Cannot release exclusive FS lock", e1);
                }
            }
            if (commitQueuesManager != null) {
                commitQueuesManager.close();
            }
            throw e;
        }
    }

    /**
     * Subclasses supply the git commit queues and the commit behavior given to each write
     * transaction.
     */
    public static abstract class TransactionProviderSettings {
        private final boolean useMainExclusiveLock;
        private final boolean forceCacheV1;
        private final boolean gitSupport;
        private final FileContentCompressor compressor;
        /**
         * Where write transactions spill large written contents; null keeps them all in memory.
         */
        @Nullable private final File largeFileTempDir;
        /**
         * Threads writing the files of a commit, and whether each written file is read back and
         * checked: set by subclasses, one thread and no check otherwise.
         */
        protected int nbWriteThreads = 1;
        protected boolean enableCRC32Check = false;

        public TransactionProviderSettings(boolean useMainExclusiveLock, boolean forceCacheV1, boolean gitSupport,
                FileContentCompressor compressor, @Nullable File largeFileTempDir) {
            this.useMainExclusiveLock = useMainExclusiveLock;
            this.forceCacheV1 = forceCacheV1;
            this.gitSupport = gitSupport;
            this.compressor = compressor;
            this.largeFileTempDir = largeFileTempDir;
        }

        public boolean isUsingMainExclusiveLock() {
            return useMainExclusiveLock;
        }

        public boolean isForcingCacheV1() {
            return forceCacheV1;
        }

        /**
         * Called once, at construction, while the write file lock is held, and only when
         * gitSupport is set.
         */
        public abstract CommitQueuesManager buildCommitQueuesManager(File root) throws IOException;

        /**
         * Called once for each write transaction that beginWrite opens.
         */
        public abstract ICommitBehavior buildCommitBehavior();
    }

    public void performDirectCommit(CommitDef def) {
        // Takes the locks in the same order as the scheduled task: the write side of rwLock, then
        // the write file lock. If the provider is closed, the commit is dropped without notice.
        ReadWriteUpgradableLock rwLockCopy = rwLock;
        if (rwLockCopy != null) {
            try (ReadWriteUpgradableLock.LockHandle lh = rwLockCopy.acquireWriteLock();) {
                if (rwLock != null) {
                    try {
                        try {
                            writeLock.acquireLockWait();
                            commitQueuesManager.scheduleOrExecCommit(Lists.newArrayList(def), 0);
                        } finally {
                            writeLock.releaseLock();
                        }
                    } catch (IOException e) {
                        logger.error("Unable to asynchronously commit changes to the Git repository", e);
                    }
                }
            }
        }
    }

    /**
     * Does nothing without git support or after close.
     */
    public void flushPendingCommits(String projectKey) throws IOException {
        CommitQueuesManager.ICommitQueuesBehavior commitQueuesBehavior = (commitQueuesManager != null) ? commitQueuesManager.getCommitQueuesBehavior() : null;
        if (commitQueuesBehavior != null) {
            commitQueuesBehavior.flushPendingCommits(projectKey);
        }
    }

    public Transaction beginRead() {
        return beginRead(IsolationLevel.ISOLATED);
    }

    public Transaction beginRead(IsolationLevel isolationLevel) {
        return beginRead(isolationLevel, null);
    }

    /**
     * An ISOLATED read holds the read lock until it is closed; a YOLO read takes it for each call.
     * fakeStack, when given, stands for the starting stack in debug reports.
     */
    public Transaction beginRead(IsolationLevel isolationLevel, @Nullable String fakeStack) {
        // The debug info records the calling thread and stack at this call, unless fakeStack is
        // given.
        TransactionDebugInfo debugInfo = new TransactionDebugInfo(fakeStack);
        if (isolationLevel == IsolationLevel.YOLO) {
            return new YOLOTransactionImpl(root, debugRegistry, cachedReadFS, rwLock, debugInfo);
        }
        return new TransactionImpl(root, debugRegistry, cachedReadFS, rwLock, debugInfo);
    }

    /**
     * The read transaction of this provider that the current thread opened last through
     * retrieveOrBeginRead; stale once closed.
     */
    private final ThreadLocal<Transaction> threadRead = new ThreadLocal<>();

    public Transaction retrieveOrBeginRead() {
        return retrieveOrBeginRead(IsolationLevel.ISOLATED);
    }

    /**
     * Reuses the read transaction of this provider still open on this thread, behind a close
     * shield, rather than taking the lock a second time; otherwise begins a new one.
     */
    public Transaction retrieveOrBeginRead(IsolationLevel isolationLevel) {
        // A transaction left in threadRead may already be closed, so it is reused only while
        // isAlive holds. When one is reused, the isolationLevel argument is ignored.
        Transaction current = threadRead.get();
        if (current != null && current.isAlive()) {
            // Closing the returned shield leaves the outer transaction open, so the caller that
            // began it still owns it.
            return new CloseShieldTransaction(current, false);
        }
        Transaction t = beginRead(isolationLevel);
        // Stored whatever its isolation level, replacing any closed transaction kept for this
        // thread.
        threadRead.set(t);
        return t;
    }

    public RWTransaction beginWrite(AuthCtx usr) {
        return beginWrite(usr, true);
    }

    /**
     * A non-committable write transaction can read and write, but its commit fails and drops the
     * changes.
     */
    public RWTransaction beginWrite(AuthCtx usr, boolean committable) {
        // Each write transaction spills its large contents to its own directory, deleted when the
        // transaction closes its factory.
        AutoDelete storageDirectory = settings.largeFileTempDir == null ? null
                : new AutoDelete(new File(settings.largeFileTempDir, "txn-" + UUID.randomUUID()));
        FileContentFactory fileContentFactory = new FileContentFactory(storageDirectory, settings.compressor);

        // The journal reads through the shared cache and spills through the same factory that is
        // handed to the transaction.
        JournalizedFS newGen = inMemoryFSv2 ? new InMemoryFS2(cachedReadFS, true, fileContentFactory) : new InMemoryFS(cachedReadFS, true, fileContentFactory);
        newGen.setProtectedFiles(protectedFiles);

        RWTransactionImpl transaction = new RWTransactionImpl(debugRegistry, settings.buildCommitBehavior(), newGen,
                fileContentFactory, new TransactionDebugInfo(), committable);

        // start grabbing the lock
        ReadWriteUpgradableLock.UpgradableLock lh = rwLock.acquireUpgradableLock();
        // The upgradable lock is taken only after the journal is built; markStarted hands it over
        // together with the writer, queues, write file lock, cache and root. Since rwLock is used
        // here without a null check, this must be called before close.
        transaction.markStarted(lh, atomicFS, commitQueuesManager, writeLock, cachedReadFS, root);
        transaction.setUser(usr);
        return transaction;
    }

    /**
     * Publishes under prefix which cache version this provider reads through.
     */
    public void registerMetrics(String prefix, MetricRegistry registry) {
        // The name is checked first because MetricRegistry.register throws on a name already
        // registered, as happens when two providers share a prefix.
        String name = prefix + ".version";
        if (!registry.getNames().contains(name)) {
            registry.register(name, (Gauge<String>) () -> cachedFSv2 ? "v2" : "v1");
        }
    }

    public File getRoot() {
        return root;
    }

    public void clearCache() {
        logger.info("Clearing transaction provider cache");
        // Invalidating the root path drops the whole cache.
        cachedReadFS.invalidate(RelFile.root());
    }

    public void invalidateCache(RelFile file) {
        logger.info("Invalidate transaction provider cache for path: " + file);
        cachedReadFS.invalidate(file);
    }

    public CachedReadFS getCache() {
        return cachedReadFS;
    }

    @Override
    public void close() throws IOException {
        // shutdown does not interrupt a task already running; that task then waits here for the
        // write lock, or finds rwLock null and does nothing.
        sched.shutdown();
        // close must run only once: a second call finds rwLock null. Clearing the field under the
        // write lock means any thread waiting for that lock sees the provider as closed.
        try (ReadWriteUpgradableLock.LockHandle lh = rwLock.acquireWriteLock();) {
            rwLock = null;
            if (mainLock != null) {
                mainLock.releaseLock();
                mainLock = null;
            }
            if (commitQueuesManager != null) {
                commitQueuesManager.close();
                commitQueuesManager = null;
            }
            atomicFS.close();
        }
    }
}
