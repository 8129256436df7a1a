/*
 * A TransactionService that can only read: its overridden read entry points each return a new
 * FakeTransaction, whose reads go to an empty black-hole filesystem. Every write, cache, git,
 * commit and resolve method overridden here throws NotImplementedException, and so do the
 * interface's default write helpers, because they delegate to these. Closing the service does
 * nothing, and no state is kept between calls.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionDebugInfo;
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

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;

import org.jspecify.annotations.Nullable;

public class NoopTransactionService implements AutoCloseable, TransactionService {

    public RWTransaction beginWriteForUI(HttpServletRequest req, boolean checkXSRF) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public RWTransaction beginWriteForUI(HttpServletRequest req) throws IOException {
        throw new NotImplementedException();
    }

    public RWTransaction beginWriteForAPI(HttpServletRequest req) throws IOException {
        throw new NotImplementedException();
    }

    public RWTransaction beginWriteForTicket(HttpServletRequest req) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public void clearCache() {
        throw new NotImplementedException();

    }

    @Override
    public void invalidateCache(RelFile file) {
        throw new NotImplementedException();

    }

    @Override
    public CachedReadFS getCache() {
        throw new NotImplementedException();
    }

    /**
     * The interface's beginWriteAsLoggedInUser(usr) and beginNonCommittableWriteAsLoggedInUser
     * route here, so they throw too.
     */
    @Override
    public RWTransaction beginWriteAsLoggedInUser(AuthCtx usr, boolean committable) {
        throw new NotImplementedException();
    }

    /**
     * Both the isolation level and fakeStack are ignored, because no isolation applies to a
     * filesystem that holds nothing.
     */
    @Override
    public Transaction beginRead(IsolationLevel isolationLevel, @Nullable String fakeStack) {
        return new FakeTransaction();
    }

    /**
     * beginWriteAsDSS() and beginNonCommittableWriteAsDSS() from the interface end here, so they
     * throw as well.
     */
    @Override
    public RWTransaction beginWriteAsDSS(boolean committable) {
        throw new NotImplementedException();
    }

    /** Read transaction that is always alive and reads through an empty black-hole filesystem. */
    public static class FakeTransaction extends ProxiedReadOnlyFS implements Transaction {

        /**
         * There is nothing to release, so closing leaves the transaction usable and isAlive still
         * returns true.
         */
        @Override
        public void close() {
        }

        @Override
        public File resolve(RelFile file) {
            throw new NotImplementedException();
        }

        @Override
        public boolean isAlive() {
            return true;
        }

        @Override
        public void mountRead(RelFile logicalPath, File physicalPath) throws IOException {
            throw new NotImplementedException();
        }

        /**
         * A new BlackHoleFS instance is built on every call rather than kept in a field.
         */
        @Override
        protected ReadOnlyFS getDelegateFS() {
            return new BlackHoleFS();
        }

        @Override
        public TransactionDebugInfo getDebugInfo() {
            // No debug details exist for this transaction, so the info is built from null.
            return new TransactionDebugInfo(null);
        }
    }

    /**
     * This override replaces the interface default, so a transaction attached to
     * TransactionContext is never reused and each call gets a new FakeTransaction.
     */
    @Override
    public Transaction retrieveOrBeginRead() {
        return new FakeTransaction();
    }

    @Override
    public Transaction beginRead() {
        return new FakeTransaction();
    }

    @Override
    public File resolve(RelFile file) {
        throw new NotImplementedException();
    }

    /**
     * The body is empty, since the service holds no resources; synchronized has nothing to guard
     * here.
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
}
