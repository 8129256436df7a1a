/*
 * Provides transactions through a TransactionProvider rooted at a config directory, which is the
 * "config" folder under the application's base folder unless a caller supplies another root. Read
 * and write transactions come from the provider and are attached to the current thread through
 * TransactionContext. Both refuse to start while a transaction is already attached. Closing the
 * service closes the provider and sets it to null, after which beginRead and
 * beginWriteAsLoggedInUser throw. changeRoot swaps in a new provider and requires that no
 * transaction be attached to the thread.
 */
package com.daltetra.fm.server.services;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.git.DSSCommitDef;
import com.daltetra.dip.transactions.git.jgit.JGitManager;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.UserEditable;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.transactions.git.FMTransactionProviderSettings;

import java.io.File;
import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;

public class FMMainTransactionService extends AbstractTransactionService implements AutoCloseable {

    /*
     * Default implementation based on local FS
     */

    private File configDir;

    /*
     * All the actual changes are delegated to the provider - null once closed
     */
    private TransactionProvider provider;

    /**
     * All three FMTransactionProviderSettings flags here are false, true, true, and the other
     * constructors change only the first (exclusive) or the third (git support) argument.
     */
    public FMMainTransactionService() throws IOException {
        configDir = new File(FMApp.getBaseFolderF(), "config");
        provider = new TransactionProvider(configDir, new FMTransactionProviderSettings(false, true, true));
    }

    public FMMainTransactionService(boolean gitSupport) throws IOException {
        configDir = new File(FMApp.getBaseFolderF(), "config");
        provider = new TransactionProvider(configDir, new FMTransactionProviderSettings(false, true, gitSupport));
    }

    public FMMainTransactionService(File anotherRoot, boolean exclusive) throws IOException {
        configDir = anotherRoot;
        provider = new TransactionProvider(configDir, new FMTransactionProviderSettings(exclusive, true, true));
    }

    /**
     * The old provider is closed before its replacement is built, and configDir is updated as well
     * so that resolve follows the new root.
     */
    public void changeRoot(File anotherRoot, boolean exclusive) throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        provider.close();
        configDir = anotherRoot;
        provider = new TransactionProvider(anotherRoot, new FMTransactionProviderSettings(exclusive, true, true));
    }

    public RWTransaction beginWriteForUI(HttpServletRequest req, boolean checkXSRF) throws IOException {
        throw new NotImplementedException();
    }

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
    public RWTransaction beginWriteAsLoggedInUser(AuthCtx usr, boolean committable) {
        assert usr != null : "User cannot be null";
        TransactionContext.assertNoAttachedTransaction();
        if (provider == null) {
            throw new RuntimeException("The DKU transaction provider has been closed");
        }
        // The provider opens the transaction, then the user is set on it and it is attached to the
        // thread.
        RWTransaction rw = provider.beginWrite(usr, committable);
        try {
            ((UserEditable) rw).setUser(usr);
            TransactionContext.attach(rw);
            return rw;
        } catch (Throwable t) { // NOSONAR: Catch any exception, close transaction then re-throw
            rw.close();
            throw t;
        }
    }

    public RWTransaction beginWriteAsDSS(boolean committable) {
        // Opens the write under the context from FMAuthCtx.newNone() rather than under a request's
        // user.
        AuthCtx dss = FMAuthCtx.newNone();
        return beginWriteAsLoggedInUser(dss, committable);
    }

    @Override
    public Transaction beginRead(IsolationLevel isolationLevel, @Nullable String fakeStack) {
        // fakeStack goes to the provider unchanged and may be null.
        TransactionContext.assertNoAttachedTransaction();
        if (provider == null) {
            throw new RuntimeException("The DKU transaction provider has been closed");
        }
        Transaction t = provider.beginRead(isolationLevel, fakeStack);
        TransactionContext.attach(t);
        return t;
    }

    /**
     * Relative files resolve against the current configDir, which changeRoot can replace.
     */
    public File resolve(RelFile file) {
        return file.resolve(configDir);
    }

    @Override
    public synchronized void close() throws Exception {
        if (provider != null) {
            provider.close();
            provider = null;
        }
    }

    @Override
    public JGitManager getGitManager() {
        throw new NotImplementedException();
    }

    public void performDirectCommit(DSSCommitDef def) {
        throw new NotImplementedException();
    }

    public void flushPendingCommits(String projectKey) {
        throw new NotImplementedException();
    }

    /**
     * The cache methods delegate straight to the current provider.
     */
    public void clearCache() {
        provider.clearCache();
    }

    public void invalidateCache(RelFile file) {
      provider.invalidateCache(file);
    }

    public CachedReadFS getCache() {
      return provider.getCache();
    }

}
