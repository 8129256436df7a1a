/*
 * Binds at most one live transaction to each thread through a ThreadLocal, so code deeper in a
 * call chain can reach it without passing it along. attach stores it, detach clears it, and with
 * wraps both in an AutoCloseable scope for try-with-resources. retrieveRead and retrieveWrite
 * return the bound transaction or throw TransactionContextError, and the write variant also
 * requires an RWTransactionRef. The has, assert and warn helpers check the same state without
 * returning it, and a closed transaction still in the slot counts as absent.
 */
package com.daltetra.dip.transactions;

import com.daltetra.dip.transactions.exceptions.TransactionContextError;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKULogger;

public class TransactionContext {

	/**
	 * Holds one reference per thread. A transaction that was closed but not detached stays here,
	 * which is why every reader also checks isAlive.
	 */
	private static ThreadLocal<TransactionRef> currentTransaction = new ThreadLocal<>();

	public static TransactionRef retrieveRead() throws TransactionContextError
	{
		TransactionRef current = currentTransaction.get();
		if (current == null)
			throw new TransactionContextError("The current thread has no associated transaction");

		if (!current.isAlive())
			throw new TransactionContextError("The current thread has no associated transaction, or it has been closed");

		return current;
	}

	public static RWTransactionRef retrieveWrite() throws TransactionContextError
	{
		TransactionRef current = currentTransaction.get();
		if (current == null)
			throw new TransactionContextError("The current thread has no associated transaction");

		// The type is checked before liveness, so a closed read-only transaction is reported as
		// read-only rather than closed.
		if (!(current instanceof RWTransactionRef))
			throw new TransactionContextError("The transaction associated to the current thread is read-only");

		if (!current.isAlive())
			throw new TransactionContextError("The transaction associated to the current thread has been closed");

		return (RWTransactionRef) current;
	}

	public static boolean hasAttachedTransaction()
	{
		TransactionRef current = currentTransaction.get();
		if (current != null && current.isAlive())
			return true;
		else
			return false;
	}

	public static boolean hasAttachedRWTransaction()
	{
		TransactionRef current = currentTransaction.get();
		if (current != null && current.isAlive() && (current instanceof RWTransactionRef))
			return true;
		else
			return false;
	}

	public static void assertNoAttachedTransaction()
	{
		if (hasAttachedTransaction()) {
			// retrieveRead is called only to put the attached transaction into the message.
			throw new TransactionContextError("Another alive transaction is already attached to the current thread: " + retrieveRead());
		}
	}

	public static void assertAttachedTransaction()
	{
		if (!hasAttachedTransaction()) {
			throw new TransactionContextError("Expected to have an active transaction");
		}
	}

	public static void assertAttachedRWTransaction()
	{
		if (!hasAttachedRWTransaction()) {
			throw new TransactionContextError("Expected to have an active RW transaction");
		}
	}

	public static void warnAttachedTransaction()
	{
		if (hasAttachedTransaction()) {
			TransactionRef current = currentTransaction.get();
			// The new Exception is passed only so that the log carries the caller's stack trace.
			logger.warn("Expected a no-transaction context but had a " + ((current instanceof RWTransactionRef)?"WRITE":"READ") + " transaction", new Exception());
		}
	}

	public static void attach(TransactionRef t) throws TransactionContextError
	{
		if (t == null || !t.isAlive()) {
			throw new IllegalArgumentException("Invalid transaction, trying to attach: " + t);
		}

		TransactionRef current = currentTransaction.get();
		// Attaching the transaction that is already bound is a no-op, so nested attach calls with
		// one transaction succeed. The first detach still clears the slot for all of them.
		if (current == t) {
			return;
		}

		// A dead transaction left in the slot does not count here, so it is replaced without
		// error.
		if (hasAttachedTransaction()) {
			throw new TransactionContextError("Another alive transaction is already attached to the current thread");
		}

		currentTransaction.set(t);
	}

	public static void detach(TransactionRef t) throws TransactionContextError
	{
		if (t == null) {
			throw new IllegalArgumentException("Invalid transaction");
		}

		TransactionRef existing = currentTransaction.get();
		// Identity comparison: detaching a different transaction, or detaching when nothing is
		// bound, throws and leaves the slot unchanged.
		if (t != existing) {
			throw new TransactionContextError("The transaction was not attached to the current thread");
		}

		currentTransaction.set(null);
	}

	public interface TransactionScope extends com.daltetra.dip.transactions.ifaces.TransactionScope {
		@Override
		void close();
	}

	/**
	 * attach runs before the scope exists, so if it throws there is nothing to close. Closing the
	 * scope detaches the same transaction.
	 */
	public static TransactionScope with(TransactionRef t)
	{
		attach(t);
		return new TransactionScope() {
			@Override
			public void close() {
				detach(t);
			}
		};
	}

	private static DKULogger logger = DKULogger.getLogger("dku.transactions.context");

}
