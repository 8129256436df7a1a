/*
 * Transaction contract combining file resolution, auto-closing and an aliveness check.
 */
package com.daltetra.dip.transactions.ifaces;

public interface MinimalTransaction extends RelFileResolver, AutoCloseable, AlivenessCheckable {

	/**
	 * Redeclared without a throws clause, so callers need no checked-exception handling.
	 */
	@Override
	public void close();
}
