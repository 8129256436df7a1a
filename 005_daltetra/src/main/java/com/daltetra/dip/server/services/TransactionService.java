/*
 * Declares how callers open read and read-write transactions: from UI, API or ticket requests, as
 * a logged-in user, or as DSS, along with cache and git commit access. Default methods route the
 * convenience overloads to a few abstract ones: beginRead() becomes beginRead(ISOLATED), which
 * becomes beginRead(level, null), and write helpers without a flag pass committable true.
 * retrieveOrBeginRead reuses a transaction already attached to TransactionContext or else opens a
 * new read, and runInTransaction wraps a callback in that call.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.git.DSSCommitDef;
import com.daltetra.dip.transactions.git.IGitManager;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.impl.CloseShieldTransaction;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;

import org.jspecify.annotations.Nullable;

public interface TransactionService {

    public RWTransaction beginWriteForUI(HttpServletRequest req, boolean checkXSRF) throws IOException;

    public RWTransaction beginWriteForUI(HttpServletRequest req) throws IOException;

    /**
     * The plain overload opens a committable write, and beginNonCommittableWriteAsLoggedInUser is
     * the variant that passes false.
     */
    public default RWTransaction beginWriteAsLoggedInUser(AuthCtx usr) {
        return beginWriteAsLoggedInUser(usr, true);
    }
    RWTransaction beginWriteAsLoggedInUser(AuthCtx usr, boolean committable);

    Transaction beginRead(IsolationLevel isolationLevel, @Nullable String fakeStack);
    default Transaction beginRead(IsolationLevel isolationLevel) {
        return beginRead(isolationLevel, null);
    }

    public default Transaction beginRead() {
        return beginRead(IsolationLevel.ISOLATED);
    }

    public default RWTransaction beginWriteAsDSS() {
        return beginWriteAsDSS(true);
    }
    RWTransaction beginWriteAsDSS(boolean committable);

    public File resolve(RelFile file);

    public IGitManager getGitManager();

    public void performDirectCommit(DSSCommitDef def) throws IOException;

    public void flushPendingCommits(String projectKey) throws IOException;

    public RWTransaction beginWriteForAPI(HttpServletRequest req) throws IOException, DKUSecurityException;

    public RWTransaction beginWriteForTicket(HttpServletRequest req) throws IOException, DKUSecurityException;

    public void clearCache();

    public void invalidateCache(RelFile file);

    public CachedReadFS getCache();

    public default Transaction retrieveOrBeginRead() {
        return retrieveOrBeginRead(IsolationLevel.ISOLATED);
    }

    /**
     * When a transaction is attached, the same level-agnostic wrapper is returned whatever
     * isolationLevel is requested; the level only matters when a new read is started.
     */
    public default Transaction retrieveOrBeginRead(IsolationLevel isolationLevel) {
        if (!TransactionContext.hasAttachedTransaction()) {
            return beginRead(isolationLevel);
        } else {
            // Reuse the attached transaction behind a close shield
            return new CloseShieldTransaction(TransactionContext.retrieveRead(), false);
        }
    }

    /**
     * The callback gets no transaction argument and simply runs while one is open.
     * Try-with-resources closes whatever retrieveOrBeginRead returned, which for a reused
     * transaction is the shield wrapper and not the attached transaction. The callback's result is
     * returned, and its IOException propagates after the close.
     */
    public default <T> T runInTransaction(IOThrowingSupplier<T> callback) throws IOException {
        try (Transaction ignored = retrieveOrBeginRead()) {
            return callback.get();
        }
    }

    public default RWTransaction beginNonCommittableWriteAsDSS() {
        return beginWriteAsDSS(false);
    }

    public default RWTransaction beginNonCommittableWriteAsLoggedInUser(AuthCtx usr) {
        return beginWriteAsLoggedInUser(usr, false);
    }

    /**
     * java.util.function.Supplier cannot throw checked exceptions, so this variant lets callbacks
     * throw IOException straight through runInTransaction.
     */
    @FunctionalInterface
    public interface IOThrowingSupplier<T> {
        T get() throws IOException;
    }
}
