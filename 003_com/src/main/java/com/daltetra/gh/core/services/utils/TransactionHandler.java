/*
 * Opens Spring transactions that request REQUIRES_NEW propagation and wraps each one in a scope
 * that callers commit and then close. For write scopes, the scope also swaps in a fresh
 * GovernActionContext with the same action type and auth context, records the transaction start
 * time, and collects queued executions that run only after a successful commit. close rolls back
 * anything not committed and reattaches the caller's context, so every opened scope must be
 * closed.
 */
package com.daltetra.gh.core.services.utils;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.context.QueuedExecutionRunner;
import com.daltetra.gh.core.context.QueuedExecutorContext;
import com.daltetra.gh.core.context.TransactionLogContext;

import java.time.OffsetDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Service
public class TransactionHandler implements ITransactionHandler {
	@Autowired
	private PlatformTransactionManager txManager;

    @Autowired
    private QueuedExecutionRunner queuedExecutionRunner;
    
    /**
     * Writes use READ_COMMITTED and a new context, so they never join the caller's transaction
     * state.
     */
    @Override
    public ITransactionScope openNewWriteTransaction() {
        DefaultTransactionDefinition td = new DefaultTransactionDefinition();
        td.setReadOnly(false);
        td.setIsolationLevel(Isolation.READ_COMMITTED.value());
        td.setPropagationBehavior(Propagation.REQUIRES_NEW.value());
    	return new TransactionScopeImpl(txManager, td, /*forceNewContext*/true);
    }

    /**
     * Read scopes skip all GovernActionContext handling in the constructor, so closing one never
     * runs queued work or swaps contexts.
     */
    @Override
    public ITransactionScope openNewReadTransaction() {
        DefaultTransactionDefinition td = new DefaultTransactionDefinition();
        td.setReadOnly(true);
        td.setIsolationLevel(Isolation.REPEATABLE_READ.value());
        td.setPropagationBehavior(Propagation.REQUIRES_NEW.value());
    	return new TransactionScopeImpl(txManager, td, /*forceNewContext*/true);
    }
    
    /**
     * newTransaction is true only for the scope that set transactionStart, and only that scope
     * later runs the queued executions and clears the start.
     */
    private class TransactionScopeImpl implements ITransactionScope {
        private final TransactionStatus status;
        private final PlatformTransactionManager txManager;
        private final boolean newTransaction;
        private final GovernActionContext.ContextContainer previousContextContainer;
        private final TransactionLogContext.TransactionLogContextContainer transactionLogContextContainer;
        
        private boolean committed = false;
        
    	public TransactionScopeImpl(PlatformTransactionManager txManager, TransactionDefinition transactionDefinition, boolean forceNewContext) {
        	boolean localNewTransaction = false;
        	GovernActionContext.ContextContainer localPreviousContextContainer = null;
        	if (!transactionDefinition.isReadOnly()) {
        		if (forceNewContext) {
        			// The caller's context is detached and kept so close can reattach it.
        			localPreviousContextContainer = GovernActionContext.removeContext();
        			GovernActionContext.attachNewContext(localPreviousContextContainer.actionType, localPreviousContextContainer.authCtx);
        		}
	        	GovernActionContext.ContextContainer context = GovernActionContext.getContext();
	            // A context that already has a start belongs to an outer scope, which stays
	            // responsible for it.
	            if (context.transactionStart == null) {
	            	localNewTransaction = true;
	            	context.transactionStart = OffsetDateTime.now();
	            	context.queuedExecutorContext = new QueuedExecutorContext();
	            }
        	}
        	this.newTransaction = localNewTransaction;
        	this.previousContextContainer = localPreviousContextContainer;
            this.txManager = txManager;
            try {
            	this.status = txManager.getTransaction(transactionDefinition);
            } catch (RuntimeException e) {
            	// No transaction was opened: put the caller's context back as close would.
            	if (localNewTransaction) GovernActionContext.getContext().transactionStart = null;
            	if (localPreviousContextContainer != null) {
            		GovernActionContext.getContext().close();
            		GovernActionContext.attachContext(localPreviousContextContainer);
            	}
            	throw e;
            }
            try {
	            // If this fails, close() rolls back the already opened transaction and restores
	            // the context. The log container is still null here, so close skips it.
	            this.transactionLogContextContainer = forceNewContext ? TransactionLogContext.newTransaction(transactionDefinition.isReadOnly())
	            											: TransactionLogContext.newTransactionOrKeepExisting(transactionDefinition.isReadOnly());
            } catch (Exception e) {
            	this.close();
            	throw e;
            }
        }
    	
    	@Override
    	public void commit() {
    		// If commit throws, committed stays false and close will not run the queued
    		// executions.
    		txManager.commit(status);
    		committed = true;
    	}
    	
    	@Override
        public void close() {
            // Closing the log context is done first, and its failures are only logged so the
            // rollback and context restore still happen.
            try {
            	if (transactionLogContextContainer != null) transactionLogContextContainer.close();
            } catch (Exception e) {
            	logger.error("Failed to close the transaction log context", e);
            }
            if (!status.isCompleted()) {
                // Rollback if not already done
            	txManager.rollback(status);
            }
            if (newTransaction && !status.isReadOnly()) {
            	GovernActionContext.ContextContainer context = GovernActionContext.getContext();
                try {
                    // Queued work runs only after a successful commit of the write transaction
                    // this scope started.
                    if (committed && !context.queuedExecutorContext.isEmpty()) {
                        queuedExecutionRunner.executeAll(context.queuedExecutorContext);
                    }
                } finally {
                	context.transactionStart = null;
                	if (previousContextContainer != null) {
                		context.close();
                		GovernActionContext.attachContext(previousContextContainer);
                	}
                }
            }
        }
    }
    
    /**
     * Used by close to log a failed log-context close without throwing.
     */
    private static DKULogger logger = DKULogger.getLogger("gh.services.db-transaction-handler");
}
