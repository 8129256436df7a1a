/*
 * Interceptor hook that runs each intercepted call while holding the transaction's monitor, and
 * only while the transaction is still alive; otherwise it throws RuntimeException.
 */
package com.daltetra.dip.transactions.impl;

import com.daltetra.dip.transactions.ifaces.MinimalTransaction;
import com.daltetra.dip.transactions.utils.InterfaceCombiner;

public class CheckAlivenessAndSync extends InterfaceCombiner.Hook {

	private final MinimalTransaction transaction;
	public CheckAlivenessAndSync(MinimalTransaction transaction) {
		this.transaction = transaction;
	}

	@Override
	public void hook(InterfaceCombiner.Hook.HookedCall callMe) throws Throwable {
		// Locking the transaction object shares its monitor with the transaction's own
		// synchronized methods, so the aliveness check and the call cannot interleave with commit
		// or close.
		synchronized(transaction) {
			if (!transaction.isAlive()) {
				throw new RuntimeException("The transaction has been closed");
			} else {
				callMe.doCall();
			}
		}

	}

}
