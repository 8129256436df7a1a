/*
 * Runs a write transaction over a project directory: changes go to a journalized generation
 * mounted at the root and to in-memory layers for extra write mounts, and reach disk only on
 * commit. The constructor registers the transaction, but markStarted must follow before any
 * access, since it installs the lock handle that isAlive tests and builds the mount table every
 * call goes through. Commit builds journals, flushes earlier queued Git commits, upgrades the
 * shared lock, takes the filesystem lock, writes each journal atomically, refreshes the read cache
 * and then queues Git commits. Commit, rollback and close all end in close, which blacks out every
 * mount.
 */
package com.daltetra.dip.transactions.impl;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.DebugTransactionRegistry;
import com.daltetra.dip.transactions.TransactionCodes;
import com.daltetra.dip.transactions.TransactionDebugInfo;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.exceptions.TransactionBadlyFailedError;
import com.daltetra.dip.transactions.exceptions.TransactionFailedException;
import com.daltetra.dip.transactions.fs.AtomicWriter;
import com.daltetra.dip.transactions.fs.BlackHoleFS;
import com.daltetra.dip.transactions.fs.FileContentFactory;
import com.daltetra.dip.transactions.fs.InMemoryFS;
import com.daltetra.dip.transactions.fs.Journal;
import com.daltetra.dip.transactions.fs.MountedReadWriteFS;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.ProxiedReadOnlyFS;
import com.daltetra.dip.transactions.fs.ProxiedReadWriteFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.fs.ifaces.JournalizedFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileInputStream;
import com.daltetra.dip.transactions.fs.ifaces.RelFileOutputStream;
import com.daltetra.dip.transactions.fs.utils.FSLock;
import com.daltetra.dip.transactions.git.CommitDef;
import com.daltetra.dip.transactions.git.CommitQueuesManager;
import com.daltetra.dip.transactions.git.ICommitBehavior;
import com.daltetra.dip.transactions.git.TransactionGitException;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.UserEditable;
import com.daltetra.dip.transactions.utils.ReadWriteUpgradableLock;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.intellij.lang.annotations.PrintFormat;

public class RWTransactionImpl extends ProxiedReadWriteFS
        implements RWTransaction, UserEditable {

    /**
     * Fixed at construction; when false, commit rolls back and throws instead of writing anything.
     */
    private final boolean committable;

    /**
     * One extra writable mount: changes under logicalPath are buffered in imfs and, on commit,
     * written atomically into physicalPath.
     */
    record WriteMount(RelFile logicalPath, File physicalPath, InMemoryFS imfs) {}
    /**
     * Kept in mount order; commit relies on entry i here matching entry i of its list of mount
     * journals. Set to null by close.
     */
    private List<WriteMount> writeMounts;

    public RWTransactionImpl(DebugTransactionRegistry registry, ICommitBehavior commitBehavior, JournalizedFS newGen,
            FileContentFactory fileContentFactory, TransactionDebugInfo debugInfo, boolean committable) {
        this.writeMounts = new ArrayList<>();
        this.commitBehavior = commitBehavior;
        this.registry = registry;
        this.newGen = newGen;
        this.fileContentFactory = fileContentFactory;
        this.debugInfo = debugInfo;
        this.committable = committable;
        // Registered before markStarted, so the registry can hold a transaction that is not yet
        // alive.
        this.registry.registerWrite(this);
    }

    /**
     * Marks the write transaction as started.
     * @param lh Write transaction lock.
     * @param atomicWriter AtomicWriter to atomically update the filesystem on commit.
     * @param commitQueuesManager Manager of the Git commit queues, may be null.
     * @param writeLock Lock to acquire during atomicWriter commit.
     * @param cachedFS Read cache, for flushing stale entries on commits
     * @param root Physical path of the project dir.
     */
    public void markStarted(ReadWriteUpgradableLock.LockHandle lh, AtomicWriter atomicWriter,
            CommitQueuesManager commitQueuesManager, FSLock writeLock, CachedReadFS cachedFS, File root) {
        this.lockHandle = lh;
        this.root = root;
        this.atomicWriter = atomicWriter;
        this.commitQueuesManager = commitQueuesManager;
        debugInfo.startedTime = System.currentTimeMillis();
        this.atomicWriter.checkState();
        this.writeLock = writeLock;
        this.cachedFS = cachedFS;

        mountedFS = new MountedReadWriteFS();
        // Mount 0 is the writable root over newGen; restrictWriteToMountedFolders toggles exactly
        // this index.
        mountedFS.mount(RelFile.root(), newGen, file -> file.resolve(root), true);
        this.debugInfo.state = TransactionProvider.TransactionState.RUNNING;
    }

    // === WRAPPING =======================================================================================================

    @Override
    protected ReadWriteFS getDelegateFS() {
        return mountedFS;
    }

    @Override
    protected RelFileInputStream wrapFSInputStream(RelFileInputStream stream) {
        // Each stream opened through this transaction is handed to the tracker, which close shuts
        // down with the transaction.
        return streamTracker.track(stream);
    }

    @Override
    protected RelFileOutputStream wrapFSOutputStream(RelFileOutputStream stream) {
        return streamTracker.track(stream);
    }

    @Override
    protected synchronized <T> T wrapFSAccess(ProxiedReadOnlyFS.WrappedMethodCall<T> r) throws IOException {
        // Every proxied filesystem call fails fast once the lock handle is gone and runs under
        // this object's monitor, so it is serialized with commit, rollback and close.
        checkAliveness();
        return r.call();
    }

    // === IMPL ======================================================================================

    private JournalizedFS newGen;
    private AtomicWriter atomicWriter;
    private FSLock writeLock;
    private ReadWriteUpgradableLock.LockHandle lockHandle;
    private CommitQueuesManager commitQueuesManager;
    private CachedReadFS cachedFS;
    private List<Runnable> postCommitTasks = new ArrayList<>();
    private FileContentFactory fileContentFactory;
    private final StreamTracker streamTracker = new StreamTracker(this);
    private File root;
    private AuthCtx user;

    private final TransactionDebugInfo debugInfo;

    private DebugTransactionRegistry registry;
    private ICommitBehavior commitBehavior;
    private MountedReadWriteFS mountedFS;


    // === TRANSACTIONS ================================================================================

    private synchronized void checkAliveness() {
        if (!isAlive())
            throw new RuntimeException("The transaction has been closed");
    }

    @Override
    public synchronized boolean isAlive() {
        // Alive only between markStarted and the release of the lock handle in commit or rollback.
        return lockHandle != null;
    }

    public boolean isCommittable() {
        return committable;
    }

    @Override
    public synchronized void mountRead(RelFile logicalPath, File physicalPath) throws IOException {
        checkAliveness();

        // Read mounts go straight to the native folder, bypassing the root cache, and are mounted
        // non-writable.
        mountedFS.mount(logicalPath, NativeFS.from(physicalPath).build(), file -> file.resolve(physicalPath), false);
    }

    @Override
    public synchronized void mountWrite(RelFile logicalPath, File physicalPath) throws IOException {
        checkAliveness();

        // Writes under this mount stay in memory on top of the native folder until commit writes
        // them out.
        InMemoryFS imfs = new InMemoryFS(NativeFS.from(physicalPath).build(), false, fileContentFactory);
        mountedFS.mount(logicalPath, imfs, file -> file.resolve(physicalPath), true);
        writeMounts.add(new WriteMount(logicalPath, physicalPath, imfs));
    }

    @Override
    public synchronized void restrictWriteToMountedFolders(boolean restrict) {
        // Making the root mount read-only leaves only mountWrite folders accepting changes;
        // passing false makes the root writable again.
        mountedFS.setMountWritability(0, ! restrict);
    }

    /**
     * Commits the transaction.
     * The associated FS global read lock is upgraded to a global write lock while the change is serialized (write) on disk.
     *
     * @param message Commit message
     */
    @Override
    public synchronized void commit(String message, long commitDelayMs, MinimalRWTransaction.TransactionGitCommitPolicy gitCommitPolicy)
        throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException {
        // Rejected before any lock work; close rolls back, so the caller gets an exception and a
        // dead transaction.
        if (! isCommittable()) {
            close();
            throw new TransactionFailedException("Cannot commit a non-committable write transaction");
        }
        // getUser checks aliveness, so a closed transaction fails here with a RuntimeException.
        if (getUser().isCobuild()) {
            message = withCobuildCommitPrefix(message);
        }
        commitBehavior.executeStartCommitTask();

        logger.debug("Begin commit");

        checkAliveness();

        debugInfo.commitStartedTime = System.currentTimeMillis();
        boolean shouldExecutePostCommitTasks = false;
        try {
            // Filled in the same order as writeMounts, one journal per write mount.
            final List<Journal> mountedJournals = new ArrayList<>(writeMounts.size());
            final Journal journal;
            try {
                journal = newGen.buildJournal();

                // The commit counts as empty only if the root journal and every mount journal are
                // empty.
                boolean noChangeToCommit = journal.isEmpty();
                for (WriteMount writeMount : writeMounts) {
                    final Journal mountedJournal = writeMount.imfs().buildJournal();
                    mountedJournals.add(mountedJournal);
                    noChangeToCommit &= mountedJournal.isEmpty();
                }
                // An empty commit still lets post-commit tasks run; the return passes through
                // finally, which releases locks and closes the transaction.
                if (noChangeToCommit) {
                    shouldExecutePostCommitTasks = true;
                    debugInfo.emptyCommit();
                    return;
                }
            } catch (IOException e) {
                throw new TransactionFailedException("Unable to build diff journal", e);
            }
            // Only the root journal's paths feed the Git commit list; write mount changes are
            // written to disk but not listed here.
            List<RelFile> changes = journal.toList();
            // gitCommits is mutable to set the git info (sha, etc.) in CommitDef
            List<? extends CommitDef> gitCommits = commitBehavior.getCommitList(root, user, message, gitCommitPolicy, changes);

            // Before committing this TX changes to FS, we need to commit (if any) all previously scheduled commits.
            // This ensures that TX1 finished execution before TX2, even if commit of TX2 happens before commit of TX1.
            try {
                if (commitQueuesManager != null) {
                    commitQueuesManager.flushPreviousCommits(gitCommits);
                }
            } catch(IOException e) {
                throw new TransactionFailedException("Failed to commit to Git a previously scheduled commit", e);
            }

            try {
                debugInfo.state = TransactionProvider.TransactionState.WAITING_UPGRADE;
                debugInfo.commitWaitStartTime = System.currentTimeMillis();
                // Upgrades to a write lock preventing any other read/write commit in PARALLEL with this commit
                ((ReadWriteUpgradableLock.UpgradableLock)lockHandle).upgrade();
                // Upgrades to a write lock FS wide
                writeLock.acquireLockWait();

                debugInfo.state = TransactionProvider.TransactionState.COMMITTING;
                debugInfo.commitWaitDoneTime = System.currentTimeMillis();

                // Write mounts are written first, each through its own AtomicWriter on its
                // physical folder, and the root journal last; a failure in any of them lands in
                // the catches below.
                for (int i = 0; i < writeMounts.size(); i++) {
                    final WriteMount writeMount = writeMounts.get(i);
                    try (AtomicWriter localWriter = new AtomicWriter(writeMount.physicalPath, new AtomicWriter.NiceInjector(), 1, false)) {
                        localWriter.executeAtomically(mountedJournals.get(i));
                    }
                }
                atomicWriter.executeAtomically(journal);
                // The read cache is refreshed with the root journal only after that journal has
                // been written to disk.
                cachedFS.updateCache(journal);
                // Set only once the disk write succeeded, so post-commit tasks are skipped for a
                // commit that failed while writing.
                shouldExecutePostCommitTasks = true;
            } catch (IOException e) {
                logger.error("Failed to commit transaction", e);
                TransactionFailedException tfe = new TransactionFailedException("Failed to commit transaction, it has been rollbacked", e);
                // Matched on the exact message text; any other IOException keeps the default code.
                // For example, a full disk reporting that message yields
                // ERR_TRANSACTION_FAILED_ENOSPC.
                if ("No space left on device".equals(e.getMessage())) {
                    tfe.withCode(TransactionCodes.ERR_TRANSACTION_FAILED_ENOSPC);
                }
                throw tfe;
            } catch(IOError e) {
                logger.error("Fatal error when committing transaction", e);
                throw new TransactionBadlyFailedError("Commit badly failed, unable to recover", e);
            }

            try {
                // Once the FS has been committed, schedule or run the Git commits
                if (commitQueuesManager != null && !gitCommits.isEmpty()) {
                    commitQueuesManager.scheduleOrExecCommit(gitCommits, commitDelayMs);
                }
            } catch(IOException e) {
                throw new TransactionGitException("Failed to commit to Git a previously scheduled commit", e);
            }

            long commitEndTime = System.currentTimeMillis();
            // Example: started at 1000, commit begun at 1400, waited from 1400 to 1450, finished
            // at 1500 logs exec=400ms commitWait=50ms commitExec=50ms.
            logger.infoV("Transaction committed [exec=%dms commitWait=%dms commitExec=%dms]",
                    debugInfo.commitStartedTime - debugInfo.startedTime,
                    debugInfo.commitWaitDoneTime - debugInfo.commitWaitStartTime,
                    commitEndTime - debugInfo.commitWaitDoneTime);

        } finally {
            // This cleanup runs on every exit from the try, including the empty-commit return and
            // every exception.
            try {
                writeLock.releaseLock();
            } catch (IOException e) {
                logger.error("Cannot release write FS lock");
            }
            // Nulling the handle before close makes the transaction dead, so close skips rollback
            // and only cleans up.
            lockHandle.close();
            lockHandle = null;
            debugInfo.endTime = System.currentTimeMillis();
            close();

            // Tasks run after the locks are released and the transaction is closed, in the order
            // they were registered.
            if (shouldExecutePostCommitTasks) {
                for (Runnable callback : postCommitTasks) {
                    callback.run();
                }
            }
            // Runs whatever the outcome, with the message after any Cobuild prefix was added.
            commitBehavior.executeEndCommitTask(user, message);
        }
    }

    @Override
    public void commit(String message) throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException {
        // Uses no commit delay and the IF_NOT_ALL_EXPLICIT Git policy.
        commit(message, 0l, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
    }

    // Same as commit, with a formatted message
    @Override
    public void commitV(@PrintFormat String message, Object... args) throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException {
        // The message is formatted before any commit step, so a bad format string throws while the
        // transaction is still alive.
        commit(String.format(message, args), 0l, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
    }

    @Override
    public synchronized void rollback() {
        // Unlike close, rollback throws on a dead transaction. Nothing is written: releasing the
        // lock and closing drop newGen and the in-memory mount layers without touching disk.
        checkAliveness();
        debugInfo.endTime = System.currentTimeMillis();
        lockHandle.close();
        lockHandle = null;
        close();
    }

    @Override
    public void onPostCommit(Runnable callback) {
        // Tasks run only after a commit that wrote to disk or found nothing to write; rollback and
        // failed commits never run them.
        postCommitTasks.add(callback);
    }

    @Override
    public synchronized void close() {
        // rollback calls back into close once the handle is null, so the cleanup below also runs
        // from that nested call before running here.
        if (isAlive())
            rollback();
        newGen = null;
        writeMounts = null;
        // Every mount, the root included, is swapped for a BlackHoleFS, dropping this
        // transaction's references to newGen and the in-memory layers.
        for (int i = 0; i < mountedFS.getMountCount(); i++) {
            mountedFS.setMountFS(i, new BlackHoleFS());
        }
        registry.unregister(this);
        streamTracker.close();
        fileContentFactory.close();
    }

    @Override
    public synchronized AuthCtx getUser() {
        checkAliveness();
        return user;
    }

    @Override
    public synchronized void setUser(AuthCtx u) {
        checkAliveness();
        this.user = u;
    }

    private static final String COBUILD_COMMIT_MSG_PREFIX = "Cobuild:";
    /**
     * Examples: null or blank gives "Cobuild:", "  fix " gives "Cobuild: fix", and "Cobuild:x" is
     * returned unchanged; the prefix test looks at the untrimmed message.
     */
    private static String withCobuildCommitPrefix(String message) {
        if (message != null && message.startsWith(COBUILD_COMMIT_MSG_PREFIX)) {
            return message;
        }
        String normalizedMessage = StringUtils.trimToEmpty(message);
        if (normalizedMessage.isEmpty()) {
            return COBUILD_COMMIT_MSG_PREFIX;
        }
        return COBUILD_COMMIT_MSG_PREFIX + " " + normalizedMessage;
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.transactions");

    @Override
    public synchronized File resolve(RelFile file) {
        // Maps a logical path through the mount table with each mount's resolver, such as
        // file.resolve(root) for the root mount.
        return mountedFS.resolve(file);
    }

    /**
     * Contents written through this transaction are built by its own factory, closed with it.
     */
    @Override
    public FileContentFactory getFileContentFactory() {
        return fileContentFactory;
    }

    @Override
    public TransactionDebugInfo getDebugInfo() {
        return debugInfo;
    }
}
