package com.daltetra.dip.transactions.ifaces;

/**
 * Accepts callbacks that run once the changes are committed.
 */
public interface Hookable {
    public void onPostCommit(Runnable callback);
}
