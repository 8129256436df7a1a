/*
 * Read-write transaction that collects changes in a journalized filesystem and applies them during
 * commit under an upgraded lock. The constructor registers it with the debug registry, and
 * markStarted then supplies the lock handle, journal source, writer, commit queues and caches;
 * until then isAlive is false. commit builds the journal, flushes earlier Git commits, upgrades
 * the lock and takes the filesystem write lock, writes the journal atomically, refreshes the read
 * cache, then schedules or runs its own Git commits. Whatever happens, the finally block releases
 * the locks, closes the transaction and runs the end-commit hook. Post-commit callbacks run once
 * the journal is written or when it was empty.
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
import com.daltetra.dip.transactions.fs.Journal;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.fs.ifaces.JournalizedFS;
import com.daltetra.dip.transactions.fs.utils.FSLock;
import com.daltetra.dip.transactions.git.CommitDef;
import com.daltetra.dip.transactions.git.CommitQueuesManager;
import com.daltetra.dip.transactions.git.ICommitBehavior;
import com.daltetra.dip.transactions.git.TransactionGitException;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.UserEditable;
import com.daltetra.dip.transactions.utils.ReadWriteUpgradableLock;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MinimalRWTransactionImpl implements MinimalRWTransaction, UserEditable {

    /**
     * A non-null handle is the sole aliveness marker; commit and rollback set it to null.
     */
    private ReadWriteUpgradableLock.UpgradableLock lockHandle;
    private JournalizedFS newGen;
    private AtomicWriter atomicWriter;
    private FSLock writeLock;
    private CommitQueuesManager commitQueuesManager;
    private CachedReadFS cachedFS;
    /**
     * Callbacks run in registration order after a commit that wrote its journal or had nothing to
     * write.
     */
    private List<Runnable> postCommitTasks = new ArrayList<>();
    private File root;
    private AuthCtx user;
    private TransactionDebugInfo debugInfo = new TransactionDebugInfo();
    private DebugTransactionRegistry registry;
    private ICommitBehavior commitBehavior;

    /**
     * Registration happens at construction, and close is the place that unregisters.
     */
    public MinimalRWTransactionImpl(DebugTransactionRegistry registry, ICommitBehavior commitBehavior) {
        this.commitBehavior = commitBehavior;
        this.registry = registry;
        this.registry.registerWrite(this);
    }

    /**
     * Must run before commit, rollback, getUser or setUser; otherwise lockHandle is null and they
     * throw "The transaction has been closed".
     */
    public void markStarted(ReadWriteUpgradableLock.UpgradableLock lh, JournalizedFS newGen,
            AtomicWriter atomicWriter, CommitQueuesManager commitQueuesManager, FSLock writeLock, CachedReadFS cachedFS,
            File root) {
        this.lockHandle = lh;
        this.root = root;
        this.newGen = newGen;
        this.atomicWriter = atomicWriter;
        this.commitQueuesManager = commitQueuesManager;
        this.debugInfo.startedTime = System.currentTimeMillis();
        this.atomicWriter.checkState();
        this.writeLock = writeLock;
        this.cachedFS = cachedFS;
        // The state is set to RUNNING only after the writer's state check has not thrown.
        this.debugInfo.state = TransactionProvider.TransactionState.RUNNING;
    }

    /**
     * Synchronized like isAlive, so the check sees the latest lockHandle.
     */
    private synchronized void checkAliveness() {
        if (!isAlive()) {
            throw new RuntimeException("The transaction has been closed");
        }
    }

    @Override
    public synchronized boolean isAlive() {
        return lockHandle != null;
    }

    @Override
    public synchronized void commit(
            String summary, long transactionProgressVisibilityDelay,
            TransactionGitCommitPolicy gitCommitPolicy)
            throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException {

    	// The start hook runs before the aliveness check, so it also runs when commit then throws
    	// for a closed transaction.
    	commitBehavior.executeStartCommitTask();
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

            // An empty journal skips Git and locking work, but the finally cleanup still runs.
            if (!journal.isEmpty()) {

                List<RelFile> changes = journal.toList();

                // ===============================
                // Flush the previously scheduled Git commits
                // ===============================

                List<? extends CommitDef> gitCommits = commitBehavior.getCommitList(root,  user,  summary, gitCommitPolicy, changes);
                
                try {
                    // Earlier scheduled commits are flushed first, so Git history keeps
                    // transaction order.
                    commitQueuesManager.flushPreviousCommits(gitCommits);
                } catch (IOException e) {
                    throw new TransactionFailedException("Failed to commit to Git a previously scheduled commit", e);
                }

                // ===============================
                // Execute the current read-write transaction
                // ===============================

                try {
                    debugInfo.state = TransactionProvider.TransactionState.WAITING_UPGRADE;
                    debugInfo.commitWaitStartTime = System.currentTimeMillis();
                    // The read lock is upgraded before the filesystem write lock is taken;
                    // debugInfo records the waiting time in between.
                    lockHandle.upgrade();
                    writeLock.acquireLockWait();

                    debugInfo.state = TransactionProvider.TransactionState.COMMITTING;
                    debugInfo.commitWaitDoneTime = System.currentTimeMillis();
                    atomicWriter.executeAtomically(journal);
                    // The read cache is refreshed only after the atomic write succeeded, so
                    // readers never see unwritten changes.
                    cachedFS.updateCache(journal);
                    // Set before the Git step, so callbacks still run if scheduling Git commits
                    // later fails.
                    shouldExecutePostCommitTasks = true;
                } catch (IOException e) {
                    logger.error("Failed to commit transaction", e);
                    TransactionFailedException tfe = new TransactionFailedException("Failed to commit transaction, it has been rollbacked", e);
                    // An IOException whose message is exactly "No space left on device" gets the
                    // ENOSPC code; any other message keeps the generic failure.
                    if ("No space left on device".equals(e.getMessage())) {
                        tfe.withCode(TransactionCodes.ERR_TRANSACTION_FAILED_ENOSPC);
                    }
                    throw tfe;
                } catch (IOError e) {
                    logger.error("Fatal error when committing transaction", e);
                    // An IOError is treated as unrecoverable and reported as
                    // TransactionBadlyFailedError rather than a rollback.
                    throw new TransactionBadlyFailedError("Commit badly failed, unable to recover", e);
                }

                // ===============================
                // Schedule or execute the Git commits of the current transaction
                // ===============================

                try {
                    commitQueuesManager.scheduleOrExecCommit(
                            gitCommits,
                            transactionProgressVisibilityDelay);
                } catch (IOException e) {
                    throw new TransactionGitException("Failed to commit to Git a previously scheduled commit", e);
                }
            } else {
                // Nothing to write, post-commit tasks still run
                shouldExecutePostCommitTasks = true;
            }
        } finally {
            // The transaction is done
            try {
                // Release failures are only logged, so the rest of the cleanup still runs.
                writeLock.releaseLock();
            } catch (IOException e) {
                logger.error("Cannot release write FS lock");
            }
            lockHandle.close();
            // Clearing the handle makes isAlive false, so the close call below unregisters without
            // rolling back.
            lockHandle = null;
            debugInfo.endTime = System.currentTimeMillis();
            // Timings: exec covers from start to commit, commitWait covers the lock upgrade, and
            // commitExec covers from lock acquisition to the end.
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
            // Runs on success and failure alike, because it sits in the finally block.
            commitBehavior.executeEndCommitTask(user, summary);
        }
    }

    @Override
    public void commit(String summary) throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException {
        // Default commit: visibility delay 0 and the IF_NOT_ALL_EXPLICIT Git policy.
        commit(summary, 0, TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
    }

    @Override
    public void commitV(String summary, Object... params)
            throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException {
        // The summary is formatted first: for example, commitV("Saved %s", "x") commits with
        // summary "Saved x".
        commit(String.format(summary, params), 0, TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
    }

    @Override
    public synchronized void rollback() {
        // Rolling back a closed transaction throws; the journal is simply never written.
        checkAliveness();
        debugInfo.endTime = System.currentTimeMillis();
        lockHandle.close();
        lockHandle = null;
        close();
    }

    @Override
    public void onPostCommit(Runnable callback) {
        // Not synchronized and not checked for aliveness; callbacks added after commit are never
        // run.
        postCommitTasks.add(callback);
    }


    @Override
    public synchronized void close() {
        // Safe to call repeatedly: it rolls back only while alive, and each call clears newGen and
        // unregisters.
        if (isAlive()) {
            rollback();
        }
        newGen = null;
        registry.unregister(this);
    }


    @Override
    public synchronized AuthCtx getUser() {
        checkAliveness();
        return this.user;
    }

    @Override
    public synchronized void setUser(AuthCtx user) {
        checkAliveness();
        this.user = user;
    }
    private final static DKULogger logger = DKULogger.getLogger("dip.transactions");


	@Override
	public File resolve(RelFile file) {
		// Resolution uses root directly, with no aliveness check.
		return file.resolve(root);
	}

    public TransactionDebugInfo getDebugInfo() {
        return debugInfo;
    }
}
