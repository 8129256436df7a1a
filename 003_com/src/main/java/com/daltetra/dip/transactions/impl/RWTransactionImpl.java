/*
 * Read-write transaction that writes through a journalized file system and, on commit, applies the
 * accumulated journal atomically to disk and then hands it to Git. The constructor registers the
 * transaction and sets the journal layer. markStarted must then supply the lock handle, atomic
 * writer, write lock, cache and root, because liveness is defined by a non-null lock handle.
 * Commit builds the journal, flushes earlier Git commits for the same files, upgrades to exclusive
 * locking, writes atomically, updates the read cache and schedules the Git commit. Whatever the
 * outcome, the finally block releases the locks, closes the transaction and runs the end-of-commit
 * hook.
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
import com.daltetra.dip.transactions.fs.FileContentFactory;
import com.daltetra.dip.transactions.fs.Journal;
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

/**
 * A read-write transaction whose changes are journalized and written atomically on commit
 */
public class RWTransactionImpl extends ProxiedReadWriteFS implements RWTransaction, UserEditable {

    /**
     * Non-null exactly while the transaction is alive. Only an UpgradableLock handle allows
     * commit.
     */
    private ReadWriteUpgradableLock.LockHandle lockHandle;
    /**
     * Layer that records writes and builds the journal; close sets it to null.
     */
    private JournalizedFS newGen;
    private AtomicWriter atomicWriter;
    private FSLock writeLock;
    private CommitQueuesManager commitQueuesManager;
    private CachedReadFS cachedFS;
    /**
     * Run after a commit that wrote data or found nothing to write. They are not run after a
     * failed disk write, a rollback or a plain close.
     */
    private List<Runnable> postCommitTasks = new ArrayList<>();
    private FileContentFactory fileContentFactory;

    /** Tracks streams opened by the transaction, automatically closing them on close() */
    private final StreamTracker streamTracker = new StreamTracker(this);

    private File root;
    private AuthCtx user;
    private TransactionDebugInfo debugInfo = new TransactionDebugInfo();
    private DebugTransactionRegistry registry;
    private ICommitBehavior commitBehavior;

    public RWTransactionImpl(DebugTransactionRegistry registry, ICommitBehavior commitBehavior, JournalizedFS newGen,
            FileContentFactory fileContentFactory) {
        this.commitBehavior = commitBehavior;
        this.registry = registry;
        // The transaction is registered at construction, before markStarted; close unregisters it.
        this.registry.registerWrite(this);
        this.newGen = newGen;
        this.fileContentFactory = fileContentFactory;
    }

    @Override
    protected ReadWriteFS getDelegateFS() {
        return newGen;
    }

    @Override
    protected RelFileInputStream wrapFSInputStream(RelFileInputStream stream) {
        return streamTracker.track(stream);
    }

    @Override
    protected RelFileOutputStream wrapFSOutputStream(RelFileOutputStream stream) {
        return streamTracker.track(stream);
    }

    @Override
    synchronized protected <T> T wrapFSAccess(ProxiedReadOnlyFS.WrappedMethodCall<T> r) throws IOException {
        // Every proxied file access is refused once the lock handle is gone.
        if (!isAlive())
            throw new RuntimeException("The transaction has been closed");
        return r.call();
    }

    public void markStarted(ReadWriteUpgradableLock.LockHandle lh, AtomicWriter atomicWriter,
            CommitQueuesManager commitQueuesManager, FSLock writeLock, CachedReadFS cachedFS, File root) {
        this.lockHandle = lh;
        this.root = root;
        this.atomicWriter = atomicWriter;
        this.commitQueuesManager = commitQueuesManager;
        debugInfo.startedTime = System.currentTimeMillis();
        atomicWriter.checkState();
        this.writeLock = writeLock;
        this.cachedFS = cachedFS;
        debugInfo.state = TransactionProvider.TransactionState.RUNNING;
    }

    synchronized private void checkAliveness() {
        if (!isAlive()) {
            throw new RuntimeException("The transaction has been closed");
        }
    }

    @Override
    synchronized public boolean isAlive() {
        return lockHandle != null;
    }

    /**
     * A transaction holding a handle of another kind can still read and write through the journal,
     * but commit rejects it.
     */
    public boolean isCommittable() {
        return lockHandle instanceof ReadWriteUpgradableLock.UpgradableLock;
    }

    @Override
    public synchronized void commit(String commitMsg, long millis,
            MinimalRWTransaction.TransactionGitCommitPolicy gitCommitPolicy)
            throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException {
        // A non-committable transaction is closed, which rolls it back and releases its lock,
        // before the exception is thrown. Neither commit hook runs in this case.
        if (!isCommittable()) {
            this.close();
            throw new TransactionFailedException("Cannot commit a non-committable write transaction");
        }
        this.commitBehavior.executeStartCommitTask();

        logger.debug("Begin commit");
        checkAliveness();
        debugInfo.commitStartedTime = System.currentTimeMillis();

        boolean shouldExecutePostCommitTasks = false;

        try {
            Journal journal;
            try {
                journal = newGen.buildJournal();
            } catch (IOException e) {
                throw new TransactionFailedException("Unable to build diff journal", e);
            }
            // An empty journal skips both Git and the disk write, but the finally block still
            // runs: locks are released, post-commit tasks run, and the end hook runs.
            if (journal.isEmpty()) {
                shouldExecutePostCommitTasks = true;
                debugInfo.emptyCommit();
                return;
            }

            List<RelFile> changes = journal.toList();
            // The commit behavior turns the changed paths, user, message and policy into the Git
            // commit definitions for this commit.
            List<? extends CommitDef> gitCommits = this.commitBehavior.getCommitList(root, user, commitMsg,
                    gitCommitPolicy, changes);

            // First, flush the pending git commit for files touched by this commit
            try {
                // Without a commit queue manager, both Git steps are skipped.
                if (commitQueuesManager != null)
                    commitQueuesManager.flushPreviousCommits(gitCommits);
            } catch (IOException e) {
                throw new TransactionFailedException("Failed to commit to Git a previously scheduled commit", e);
            }

            // Commit in FS
            try {
                // The shared lock is first upgraded to exclusive, then the file-system write lock
                // is taken. Both waits fall between commitWaitStartTime and commitWaitDoneTime.
                debugInfo.state = TransactionProvider.TransactionState.WAITING_UPGRADE;
                debugInfo.commitWaitStartTime = System.currentTimeMillis();

                ((ReadWriteUpgradableLock.UpgradableLock) lockHandle).upgrade();
                writeLock.acquireLockWait();

                debugInfo.state = TransactionProvider.TransactionState.COMMITTING;
                debugInfo.commitWaitDoneTime = System.currentTimeMillis();
                // The disk write comes before the cache update, so the cache reflects only a
                // journal that was applied.
                atomicWriter.executeAtomically(journal);
                cachedFS.updateCache(journal);
                shouldExecutePostCommitTasks = true;
            } catch (IOException e) {
                logger.error("Failed to commit transaction", e);
                TransactionFailedException tfe = new TransactionFailedException(
                        "Failed to commit transaction, it has been rollbacked", e);
                // Only an exact match of this message adds the out-of-space code; other IO
                // failures carry no code.
                if ("No space left on device".equals(e.getMessage())) {
                    tfe.withCode(TransactionCodes.ERR_TRANSACTION_FAILED_ENOSPC);
                }
                throw tfe;
            } catch (IOError e) {
                logger.error("Fatal error when committing transaction", e);
                throw new TransactionBadlyFailedError("Commit badly failed, unable to recover", e);
            }

            // Schedule a deferred git commit if needed
            try {
                // A failure here comes after the disk commit succeeded, so the data stays written
                // and TransactionGitException is thrown instead of TransactionFailedException.
                if (commitQueuesManager != null)
                    commitQueuesManager.scheduleOrExecCommit(gitCommits, millis);
            } catch (IOException e) {
                throw new TransactionGitException("Failed to commit to Git a previously scheduled commit", e);
            }
        } finally {
            try {
                this.writeLock.releaseLock();
            } catch (IOException e) {
                logger.error("Cannot release write FS lock");
            }
            // lockHandle is cleared before close(), so close sees a dead transaction and does not
            // roll back.
            lockHandle.close();
            lockHandle = null;
            debugInfo.endTime = System.currentTimeMillis();

            // Example: started at 1000, commit at 1300, wait from 1300 to 1350, end at 1500 logs
            // exec=300ms commitWait=50ms commitExec=150ms.
            logger.infoV("Transaction committed [exec=%dms commitWait=%dms commitExec=%dms]",
                    debugInfo.commitStartedTime - debugInfo.startedTime,
                    debugInfo.commitWaitDoneTime - debugInfo.commitWaitStartTime,
                    debugInfo.endTime - debugInfo.commitWaitDoneTime);

            close();

            if (shouldExecutePostCommitTasks) {
                for (Runnable callback : postCommitTasks) {
                    callback.run();
                }
            }

            // The end hook runs on success and failure alike, after the post-commit tasks.
            this.commitBehavior.executeEndCommitTask(user, commitMsg);
        }
    }

    @Override
    public void commit(String commitMsg) throws TransactionBadlyFailedError, TransactionFailedException,
            TransactionGitException {
        this.commit(commitMsg, 0, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
    }

    @Override
    public void commitV(String commitMsg, Object... args) throws TransactionBadlyFailedError, TransactionFailedException,
            TransactionGitException {
        this.commit(String.format(commitMsg, args), 0, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
    }

    @Override
    synchronized public void rollback() {
        // Rolling back an already closed transaction throws. Otherwise the lock is released and
        // close drops the journal layer, so nothing reaches disk.
        checkAliveness();
        debugInfo.endTime = System.currentTimeMillis();
        lockHandle.close();
        lockHandle = null;
        close();
    }

    @Override
    public void onPostCommit(Runnable callback) {
        postCommitTasks.add(callback);
    }

    @Override
    synchronized public void close() {
        // A live transaction is rolled back first, which releases its lock handle before the
        // resources below are closed.
        if (isAlive()) {
            rollback();
        }

        newGen = null;
        registry.unregister(this);
        streamTracker.close();
        fileContentFactory.close();
    }

    @Override
    synchronized public AuthCtx getUser() {
        checkAliveness();
        return user;
    }

    @Override
    synchronized public void setUser(AuthCtx user) {
        checkAliveness();
        this.user = user;
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.transactions");

    @Override
    public File resolve(RelFile file) {
        // Paths resolve against the root given to markStarted, which is null before that call.
        return file.resolve(root);
    }

    public TransactionDebugInfo getDebugInfo() {
        return debugInfo;
    }
}
