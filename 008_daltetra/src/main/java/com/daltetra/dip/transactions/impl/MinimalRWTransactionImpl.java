/*
 * Write transaction that collects file changes in a journalized generation and, on commit, writes
 * them atomically to disk and hands derived Git commits to a queue manager. The constructor
 * registers the instance with a debug registry, and markStarted must then supply the lock handle,
 * journalized FS, writer, FS lock, read cache and root before any commit or user call. The
 * transaction is alive exactly while the lock handle is non-null. Commit flushes earlier queued
 * Git commits, upgrades its lock, takes the FS write lock, writes the journal, refreshes the read
 * cache and then schedules its own Git commits. Once past the liveness check, every commit path
 * releases the locks, closes and unregisters; rollback and close share that teardown.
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
     * Non-null only between markStarted and the end of commit or rollback; isAlive reads it and
     * both teardowns close it and set it to null.
     */
    private ReadWriteUpgradableLock.UpgradableLock lockHandle;
    /**
     * Source of the diff journal that commit writes; close drops it.
     */
    private JournalizedFS newGen;
    private AtomicWriter atomicWriter;
    private FSLock writeLock;
    private CommitQueuesManager commitQueuesManager;
    /**
     * Callbacks run in registration order, only after a commit that wrote its files or had nothing
     * to write; rollback and failed file writes skip them.
     */
    private List<Runnable> postCommitTasks = new ArrayList<>();
    private CachedReadFS cachedFS;
    private File root;
    private AuthCtx user;
    /**
     * Holds the timestamps and state exposed by getDebugInfo; commit's final log line computes its
     * durations from these fields.
     */
    private TransactionDebugInfo debugInfo = new TransactionDebugInfo();
    private DebugTransactionRegistry registry;
    
    private ICommitBehavior commitBehavior;
    
    /**
     * Registration happens here, before markStarted, so the registry sees the instance while it is
     * not yet alive; close is what unregisters it.
     */
    public MinimalRWTransactionImpl(DebugTransactionRegistry registry, ICommitBehavior commitBehavior) {
        this.commitBehavior = commitBehavior;
        this.registry = registry;
        registry.registerWrite(this);
    }
    
    public void markStarted(ReadWriteUpgradableLock.UpgradableLock lh, JournalizedFS gen, AtomicWriter atomicWriter, CommitQueuesManager commitQueuesManager, FSLock writeLock, CachedReadFS inFS, File root) {
        this.lockHandle = lh;
        this.root = root;
        this.newGen = gen;
        this.atomicWriter = atomicWriter;
        this.commitQueuesManager = commitQueuesManager;
        debugInfo.startedTime = System.currentTimeMillis();
        // The writer is checked before the FS lock and cache are stored, so a failing check leaves
        // those two fields unset.
        atomicWriter.checkState();
        this.writeLock = writeLock;
        this.cachedFS = inFS;
        debugInfo.state = TransactionProvider.TransactionState.RUNNING;
    }
    
    /**
     * Shared guard for commit, rollback, getUser and setUser; it throws an unchecked exception
     * rather than a transaction exception.
     */
    private synchronized void checkAliveness() {
        if (!isAlive()) {
            throw new RuntimeException("The transaction has been closed");
        }
    }
    
    public synchronized boolean isAlive() {
        return lockHandle != null;
    }
    
    public synchronized void commit(String message, long plannedGitCommitTs, TransactionGitCommitPolicy gitCommitPolicy) throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException {
        // Runs before the liveness check, so it also runs for an already closed transaction that
        // then throws without reaching the teardown in finally.
        commitBehavior.executeStartCommitTask();
        
        logger.debug("Begin commit");
        
        checkAliveness();
        debugInfo.commitStartedTime = System.currentTimeMillis();
        
        // Set only for an empty journal or after the files and cache are updated, so a later Git
        // scheduling failure still runs the post-commit callbacks.
        boolean shouldExecutePostCommitTasks = false;
        
        try {
            Journal journal;
            try {
                journal = newGen.buildJournal();
            } catch (IOException e) {
                throw new TransactionFailedException("Unable to build diff journal", e);
            }
            
            // No locks are upgraded on this path, but the finally block still releases the FS
            // lock, closes and runs the callbacks.
            if (journal.isEmpty()) {
                shouldExecutePostCommitTasks = true;
                debugInfo.emptyCommit();  // still need to exec post-commit tasks
                return;
            }
            
            List<RelFile> changes = journal.toList();
            
            // Git commits are derived before any lock is upgraded, from the changed relative paths
            // plus user, message and policy.
            List<? extends CommitDef> gitCommits = commitBehavior.getCommitList(root, user, message, gitCommitPolicy, changes); 

            try {
                // Runs before the lock upgrade, so a failure here leaves the disk untouched.
                commitQueuesManager.flushPreviousCommits(gitCommits);
            } catch (IOException e) { // flushing previous commits failed => transaction fails, no commit
                throw new TransactionFailedException("Failed to commit to Git a previously scheduled commit", e);
            } 
                        
            /* Commit the file changes */
            try {
                debugInfo.state = TransactionProvider.TransactionState.WAITING_UPGRADE;
                debugInfo.commitWaitStartTime = System.currentTimeMillis();
                // The transaction lock is upgraded first, then the FS write lock is awaited; both
                // must be held before the journal is written.
                lockHandle.upgrade();
                writeLock.acquireLockWait();
                debugInfo.state = TransactionProvider.TransactionState.COMMITTING;
                debugInfo.commitWaitDoneTime = System.currentTimeMillis();
                
                atomicWriter.executeAtomically(journal);
                
                // Updating the read cache after the disk write keeps cached reads consistent with
                // the new files.
                cachedFS.updateCache(journal);
                
                shouldExecutePostCommitTasks = true;
                
            } catch (IOException e) { // file commit failed => keep Git unaffected and get out
                logger.error("Failed to commit transaction", e);
                TransactionFailedException tfe = new TransactionFailedException("Failed to commit transaction, it has been rollbacked", e);
                // Disk-full is recognised only by this exact exception message and then tagged
                // with its own code.
                if ("No space left on device".equals(e.getMessage())) {
                    tfe.withCode(TransactionCodes.ERR_TRANSACTION_FAILED_ENOSPC);
                }
                throw tfe;
            } catch (IOError e) { // file commit irrecoverable failure => transaction lost! Throw no exception, but commit-must-fail error
                logger.error("Fatal error when committing transaction", e);
                throw new TransactionBadlyFailedError("Commit badly failed, unable to recover", e);
            } 

            /* At this point the file system has been committed upgraded */
            
            // Only pushing commit to git matters after this point transaction-wise, so if push fails, throw Git failed error
            try {
                // Files are already on disk here, so a Git failure surfaces as a Git exception
                // while the file changes stay.
                commitQueuesManager.scheduleOrExecCommit(gitCommits, plannedGitCommitTs);
            } catch (IOException e) {
                throw new TransactionGitException("Failed to commit to Git a previously scheduled commit", e);
            }
            
        } finally {
            try {
                // Released on every path, even when the lock was never acquired; a release failure
                // is only logged.
                writeLock.releaseLock();
            } catch (IOException e) {
                logger.error("Cannot release write FS lock");
            }
            lockHandle.close();
            // Cleared before close so close sees a dead transaction and does not call rollback.
            lockHandle = null;
            debugInfo.endTime = System.currentTimeMillis();
            logger.infoV("Transaction committed [exec=%dms commitWait=%dms commitExec=%dms]", 
                    debugInfo.commitStartedTime - debugInfo.startedTime, 
                    debugInfo.commitWaitDoneTime - debugInfo.commitWaitStartTime, 
                    debugInfo.endTime - debugInfo.commitWaitDoneTime);
            
            close();
            
            if (shouldExecutePostCommitTasks) {
                for (Runnable callback: postCommitTasks) {
                    callback.run();
                }
            }
            
            // Runs from finally, so it executes after failures as well as after success.
            commitBehavior.executeEndCommitTask(user, message);
        }
    }
    
    public void commit(String message) throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException {
        // A planned timestamp of 0 and IF_NOT_ALL_EXPLICIT are the defaults for the short forms.
        commit(message, 0, TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
    }

    public void commitV(String message, Object...objects) throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException {
    	commit(String.format(message, objects), 0, TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
    }
    
    @Override
    public synchronized void rollback() {
        checkAliveness();
        debugInfo.endTime = System.currentTimeMillis();
        lockHandle.close();
        lockHandle = null;
        close();
    }

	/**
	 * Not synchronized, unlike the other mutators; callbacks fire only on a successful or empty
	 * commit.
	 */
	public void onPostCommit(Runnable callback) {
		postCommitTasks.add(callback);
	}

    @Override
    synchronized public void close() {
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
    
    private static final DKULogger logger = DKULogger.getLogger("dip.transactions");

    @Override
    public File resolve(RelFile file) {
        return file.resolve(root);
    }
    
    /*****************************************************
     ******************** DEBUG **************************
     *****************************************************/

    public TransactionDebugInfo getDebugInfo() {
        return debugInfo;
    }
    
    
}
