/*
 * Serves read transactions while refusing everything else. Each of the three read entry points
 * returns a new FakeTransaction whose reads are passed on to a fresh BlackHoleFS. The write,
 * cache, git and commit entry points throw NotImplementedException. Both resolve methods throw an
 * Error. The service keeps no fields, so no state is shared between calls and closing it releases
 * nothing.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.fs.BlackHoleFS;
import com.daltetra.dip.transactions.fs.ProxiedReadOnlyFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.git.DSSCommitDef;
import com.daltetra.dip.transactions.git.jgit.JGitManager;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.NotImplementedException;

import java.io.File;
import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;

public class NoopTransactionService implements AutoCloseable, TransactionService {

    @Override
    public RWTransaction beginWriteForUI(HttpServletRequest req, boolean checkXSRF) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public RWTransaction beginWriteForUI(HttpServletRequest req) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public RWTransaction beginWriteForAPI(HttpServletRequest req) throws IOException {
        throw new NotImplementedException();
    }

    public RWTransaction beginWriteForTicket(HttpServletRequest req) throws IOException {
        throw new NotImplementedException();
    }

    public void clearCache() {
        throw new NotImplementedException();
    }

    @Override
    public void invalidateCache(RelFile file) {
        throw new NotImplementedException();
    }

    public CachedReadFS getCache() {
        throw new NotImplementedException();
    }

    public RWTransaction beginWriteAsLoggedInUser(AuthCtx usr, boolean committable) {
        throw new NotImplementedException();
    }

    /**
     * The isolation level is ignored. Each call builds a new FakeTransaction, so two reads never
     * share a transaction.
     */
    @Override
    public Transaction beginRead(IsolationLevel isolationLevel) {
        return new FakeTransaction();
    }

    public RWTransaction beginWriteAsDSS(boolean committable) {
        throw new NotImplementedException();
    }

    /**
     * Nothing is looked up or reused: like beginRead, this creates a new FakeTransaction on every
     * call.
     */
    @Override
    public Transaction retrieveOrBeginRead() {
        return new FakeTransaction();
    }

    @Override
    public Transaction beginRead() {
        return new FakeTransaction();
    }

    /**
     * An Error is thrown here rather than NotImplementedException, so callers that catch only
     * Exception will not intercept it.
     */
    @Override
    public File resolve(RelFile file) {
        throw new Error("unimplemented");
    }

    /**
     * There are no held resources, so there is nothing to release.
     */
    @Override
    public synchronized void close() throws Exception {

    }

    @Override
    public JGitManager getGitManager() {
        throw new NotImplementedException();
    }

    @Override
    public void performDirectCommit(DSSCommitDef def) {
        throw new NotImplementedException();
    }

    @Override
    public void flushPendingCommits(String projectKey) {
        throw new NotImplementedException();
    }

    /**
     * A read-only transaction whose file reads are proxied to a BlackHoleFS. Closing it does
     * nothing and it always reports itself alive.
     */
    static class FakeTransaction extends ProxiedReadOnlyFS implements Transaction {

        @Override
        public void close() {

        }

        @Override
        public File resolve(RelFile file) {
            throw new Error("unimplemented");
        }

        public boolean isAlive() {
            return true;
        }

        /**
         * A new BlackHoleFS is returned on each call, so the transaction keeps no delegate
         * instance of its own.
         */
        protected ReadOnlyFS getDelegateFS() {
            return new BlackHoleFS();
        }
    }


}
