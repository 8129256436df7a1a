/*
 * Opens a data directory and hands out transactions over it. The constructor can take an exclusive
 * main lock, builds the atomic writer and commit queues under a file write lock, picks a cached
 * read layer over the native filesystem, and starts a task that commits expired queues every
 * second. beginRead and beginWrite each pair a lock from one shared ReadWriteUpgradableLock with a
 * filesystem view: the cache for reads, and an in-memory journal over the cache for writes. close
 * stops the scheduler and nulls rwLock under its write lock, and after that the periodic task and
 * performDirectCommit skip their work.
 */
package com.daltetra.dip.transactions;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.fs.AtomicWriter;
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
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.UserEditable;
import com.daltetra.dip.transactions.impl.CheckAlivenessAndSync;
import com.daltetra.dip.transactions.impl.MinimalRWTransactionImpl;
import com.daltetra.dip.transactions.impl.MinimalTransactionImpl;
import com.daltetra.dip.transactions.utils.InterfaceCombiner;
import com.daltetra.dip.transactions.utils.ReadWriteUpgradableLock;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * Front-end for accessing a Daltetra directory.
 */
public class TransactionProvider implements AutoCloseable {
	/**
	 * Lock file names inside the root directory. The main lock is taken only when the settings ask
	 * for it, while the write lock is held around building and running commits.
	 */
	public static final String MAIN_FS_LOCK = ".mainlock";
	public static final String WRITE_FS_LOCK = ".wlock";

	private final AtomicWriter atomicFS;

	private final File root;
	private final ProtectedFiles protectedFiles = new ProtectedFiles();

	/**
	 * A single daemon thread, so the periodic commit task does not keep the JVM alive and its runs
	 * never overlap.
	 */
	private final ScheduledExecutorService sched = Executors.newSingleThreadScheduledExecutor(
			new ThreadFactoryBuilder().setNameFormat("TransactionProvider-%d").setDaemon(true).build());

	private final FSLock writeLock;

	private final CachedReadFS cachedReadFS;

	/**
	 * Set once from the dku.core.fs.diff property: "v2" makes each write transaction use
	 * InMemoryFS2 instead of InMemoryFS.
	 */
	@VisibleForTesting
	final boolean inMemoryFSv2;
	@VisibleForTesting
	final boolean cachedFSv2;

	/**
	 * Volatile because close sets it to null. Callers copy it, lock on the copy and then re-read
	 * the field, which tells them whether close ran while they waited.
	 */
	private volatile ReadWriteUpgradableLock rwLock;

	private CommitQueuesManager commitQueuesManager;

	private FSLock mainLock;

	private DebugTransactionRegistry debugRegistry;
	private TransactionProviderSettings settings;

	public DebugTransactionRegistry getDebugRegistry() {
		return debugRegistry;
	}

	public IGitManager getGitManager() {
		// Returns null after close, or when the manager provides no behavior.
		CommitQueuesManager.ICommitQueuesBehavior commitQueues = commitQueuesManager != null ? commitQueuesManager.getCommitQueuesBehavior() : null;
		return commitQueues != null ? commitQueues.getGitManager() : null;
	}

	public TransactionProvider(File rootDirectory, TransactionProviderSettings settings) throws IOException
	{
		this.settings = settings;
		try {
			this.root = rootDirectory;

			if (settings.isUsingMainExclusiveLock()) {
				mainLock = new FSLock(root, MAIN_FS_LOCK);
				mainLock.acquireLockOfFail();

				// if another app was improperly stopped, a git index.lock file may be leftover here in the ".git" directory
				File gitIndexLock = new File(new File(root, ".git"), "index.lock");
				// This clean-up runs only on the branch that has just acquired the main lock.
				if (gitIndexLock.isFile()) {
					logger.warn("Found a git index.lock file. Assuming improper stop");
					FileUtils.forceDelete(gitIndexLock);
				}
			}

			this.writeLock = new FSLock(root, WRITE_FS_LOCK);
			// The writer and commit queues are built while the file write lock is held, and the
			// finally block releases it even if building throws.
			this.writeLock.acquireLockWait();
			try {
				atomicFS = new AtomicWriter(root);

				commitQueuesManager = settings.buildCommitQueuesManager(root);

			} finally {
				this.writeLock.releaseLock();
			}

			ReadOnlyFS nativeReadFS = new NativeFS(root);
			if (DKUApp.getParams().getBoolParam("dku.core.fs.monitor", false)) {
				nativeReadFS = MonitoredReadFS.build(nativeReadFS, DKULogger.getLogger("FSMonitor"));
			}

			// With forceCacheV1 false and the property set to "v2", InMemoryCache is used. Any
			// other value, or the default "v1", selects LegacyCache.
			cachedFSv2 = !settings.isForcingCacheV1() && "v2".equals(DKUApp.getProperty("dku.core.fs.cache", "v1"));

			if (cachedFSv2) {
				cachedReadFS = new InMemoryCache(nativeReadFS, new RelFile("ipython_notebooks"));
			} else {
				cachedReadFS = new LegacyCache(nativeReadFS);
			}

			rwLock = new ReadWriteUpgradableLock();


			inMemoryFSv2 = "v2".equals(DKUApp.getProperty("dku.core.fs.diff", "v1"));

			// Both registry flags receive the same setting value.
			debugRegistry = new DebugTransactionRegistry(settings.isUsingMainExclusiveLock(), settings.isUsingMainExclusiveLock());

			// Starts 100 ms after construction and runs every 1000 ms. A run does nothing unless
			// some queue has expired; if one has, it takes the rwLock write lock and then the file
			// write lock before committing.
			sched.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run()
				{
					if (commitQueuesManager.hasExpired()) {
						ReadWriteUpgradableLock rwLockCopy = rwLock;
						if (rwLockCopy != null) {
							try (ReadWriteUpgradableLock.LockHandle lh = rwLockCopy.acquireWriteLock()) {
								// Re-checked after acquiring: if close nulled rwLock while this
								// thread waited, nothing is committed.
								if (rwLock != null) {
									try {
										try {
											writeLock.acquireLockWait();
											commitQueuesManager.commitExpired();
										} finally {
											writeLock.releaseLock();
										}
									} catch (IOException e) {
										// The IOException is only logged, because an exception
										// escaping run would cancel all later runs of
										// scheduleAtFixedRate.
										logger.error("Unable to asynchronously commit changes to the Git repository", e);
									}
								}
							}
						}
					}
				}
			}, 100, 1000, TimeUnit.MILLISECONDS);

		} catch (Exception e) {
			logger.error("Unable to initialize the transaction provider", e);
			// Releases the main lock and closes the commit queues only if they were created before
			// the failure, then rethrows.
			if (mainLock != null) {
				try {
					mainLock.releaseLock();
				} catch (IOException ee) {
					logger.error("Cannot release exclusive FS lock", ee);
				}
			}
			if (commitQueuesManager != null) {
				commitQueuesManager.close();
			}
			throw e;
		}
	}

	public void performDirectCommit(CommitDef def)
	{
		// Uses the same lock sequence as the periodic task, but hands the manager one commit
		// definition with 0 as the second argument. It does nothing once close has nulled rwLock,
		// and it logs an IOException instead of throwing it.
		ReadWriteUpgradableLock rwLockCopy = rwLock;
		if (rwLockCopy != null) {
			try (ReadWriteUpgradableLock.LockHandle lh = rwLockCopy.acquireWriteLock()) {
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

	public void flushPendingCommits(String projectKey) throws IOException
	{
		// A no-op when the manager is gone or has no behavior.
		CommitQueuesManager.ICommitQueuesBehavior commitQueuesBehavior = commitQueuesManager != null ? commitQueuesManager.getCommitQueuesBehavior() : null;
		if (commitQueuesBehavior != null) {
			commitQueuesBehavior.flushPendingCommits(projectKey);
		}
	}

	public enum TransactionState {WAITING_START, RUNNING, WAITING_UPGRADE, COMMITTING};

	/** Start a read-only transaction. Should always get closed, probably by putting it into a try-with-resources block. */
	public Transaction beginRead()
	{
		// Takes a read lock and marks the transaction started with it. The returned proxy joins
		// the transaction's own methods with cachedReadFS, which is paired with a
		// CheckAlivenessAndSync for this transaction.
		MinimalTransactionImpl transaction = new MinimalTransactionImpl(root, debugRegistry);
		ReadWriteUpgradableLock.LockHandle lh = rwLock.acquireReadLock();
		transaction.markStart(lh);

		InterfaceCombiner combiner = new InterfaceCombiner();
		combiner.add(transaction);
		combiner.add(cachedReadFS, new CheckAlivenessAndSync(transaction));

		return combiner.as(Transaction.class);
	}

	private interface FullRWTransaction extends RWTransaction, UserEditable {}

	/** Start a read-write transaction. Should always get closed, probably by putting it into a try-with-resources block. */
	public RWTransaction beginWrite(AuthCtx usr)
	{
		// Takes an upgradable lock, not the write lock. Each write transaction gets a fresh
		// journal over the shared cache, with the shared protectedFiles set, plus the writer,
		// queues, file lock, cache and root it needs to commit. The FullRWTransaction type makes
		// the proxy expose UserEditable as well.
		MinimalRWTransactionImpl transaction = new MinimalRWTransactionImpl(debugRegistry, settings.buildCommitBehavior());
		ReadWriteUpgradableLock.UpgradableLock lh = rwLock.acquireUpgradableLock();

		JournalizedFS newGen = inMemoryFSv2 ? new InMemoryFS2(cachedReadFS, true) : new InMemoryFS(cachedReadFS, true);
		newGen.setProtectedFiles(protectedFiles);
		transaction.markStarted(lh, newGen, atomicFS, commitQueuesManager, writeLock, cachedReadFS, root);
		transaction.setUser(usr);

		InterfaceCombiner combiner = new InterfaceCombiner();
		combiner.add(transaction);
		combiner.add(newGen, new CheckAlivenessAndSync(transaction));

		return combiner.as(FullRWTransaction.class);
	}

	/**
	 * Subclasses decide how commits are built. buildCommitQueuesManager is called once, in the
	 * constructor under the file write lock, and buildCommitBehavior is called once per
	 * beginWrite.
	 */
	public abstract static class TransactionProviderSettings {
		private final boolean useMainExclusiveLock;
		private final boolean forceCacheV1;

		public TransactionProviderSettings(boolean useMainExclusiveLock, boolean forceCacheV1) {
			this.useMainExclusiveLock = useMainExclusiveLock;
			this.forceCacheV1 = forceCacheV1;
		}

		public boolean isUsingMainExclusiveLock() {
			return useMainExclusiveLock;
		}

		public boolean isForcingCacheV1() {
			return forceCacheV1;
		}

		public abstract CommitQueuesManager buildCommitQueuesManager(File rootDir) throws IOException;

		public abstract ICommitBehavior buildCommitBehavior();
	}

	public File getRoot()
	{
		return root;
	}

	public void clearCache()
	{
		logger.info("Clearing transaction provider cache");
		// Clears the cache by invalidating from the root path.
		this.cachedReadFS.invalidate(RelFile.root());
	}

	public void invalidateCache(RelFile file)
	{
		logger.info("Invalidate transaction provider cache for path: " + file);
		this.cachedReadFS.invalidate(file);
	}

	@Override
	public void close() throws IOException
	{
		// The scheduler is shut down first so that no new periodic runs start. A run already
		// waiting for the write lock sees rwLock null after this block and skips. The handle comes
		// from the old lock object, so it is released correctly even though the field is nulled
		// inside the block.
		sched.shutdown();
		try (ReadWriteUpgradableLock.LockHandle lh = rwLock.acquireWriteLock()) {
			rwLock = null;
			if (mainLock != null) {
				mainLock.releaseLock();
				mainLock = null;
			}
			if (commitQueuesManager != null) {
				commitQueuesManager.close();
				commitQueuesManager = null;
			}
		}
	}

	private static final DKULogger logger = DKULogger.getLogger("dip.transactions");
}
