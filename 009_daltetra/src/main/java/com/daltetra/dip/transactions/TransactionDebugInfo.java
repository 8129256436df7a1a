/*
 * Records debugging data for one transaction: its creation time, the creating thread's name and
 * id, and a stack trace from construction. State and the later timestamps are public fields that
 * other code sets.
 */
package com.daltetra.dip.transactions;

public class TransactionDebugInfo {
	public volatile TransactionProvider.TransactionState state = TransactionProvider.TransactionState.WAITING_START;
	public long requestedTime = System.currentTimeMillis();
	public long startedTime;
	public long commitStartedTime;
	public long commitWaitStartTime;
	public long commitWaitDoneTime;
	public long endTime;
	public Exception startupStack;
	public String threadName;
	{
		// Throwing and catching keeps the stack of the code that created this object.
		try {
			throw new Exception();
		} catch (Exception e) {
			startupStack = e;
		}
	}
	public TransactionDebugInfo()
	{
		this.threadName = Thread.currentThread().getName() + " (" + Thread.currentThread().getId() + ")";
	}
}
