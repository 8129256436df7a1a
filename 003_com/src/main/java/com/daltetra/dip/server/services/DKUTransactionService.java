/*
 * Implements TransactionService on top of a TransactionProvider rooted at a config directory,
 * which by default is the application base folder's "config" subfolder. Read and write
 * transactions come from the provider. Each is attached to TransactionContext only after asserting
 * that no transaction is already attached. changeRoot swaps the provider for one rooted elsewhere,
 * and close() releases it, after which both begin methods throw. The HTTP-request write entry
 * points always throw NotImplementedException, so writes go through beginWriteAsLoggedInUser or
 * beginWriteAsDSS.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.git.DSSCommitDef;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.git.DSSTransactionProviderSettings;
import com.daltetra.dip.transactions.git.jgit.DSSSingleRepositoryGitManager;
import com.daltetra.dip.transactions.git.jgit.JGitManager;
import com.daltetra.dip.transactions.git.jgit.MultiRepositoryProjectsGitManager;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.UserEditable;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.annotations.VisibleForTesting;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;

import org.jspecify.annotations.Nullable;

public class DKUTransactionService implements AutoCloseable, TransactionService {

    /**
     * Root against which resolve() turns relative files into real paths. It changes together with
     * the provider in changeRoot.
     */
    private File configDir;
    private TransactionProvider provider;

    /**
     * The constructors differ only in which settings flag they vary. Judging by the later
     * constructors' parameters, the first position takes exclusive, the second forceCacheV1 and
     * the third gitSupport, so the default is non-exclusive with git support on.
     */
    public DKUTransactionService() throws IOException {
        configDir = new File(ApplicationConfigurator.getBaseFolderF(), "config");
        provider = new TransactionProvider(configDir, new DSSTransactionProviderSettings(false, true, true, false));
    }

    public DKUTransactionService(boolean gitSupport) throws IOException {
        configDir = new File(ApplicationConfigurator.getBaseFolderF(), "config");
        provider = new TransactionProvider(configDir, new DSSTransactionProviderSettings(false, true, gitSupport, false));
    }

    /**
     * Uses the given directory instead of the base folder's config, with git support always on.
     */
    public DKUTransactionService(File anotherRoot, boolean exclusive) throws IOException {
        configDir = anotherRoot;
        provider = new TransactionProvider(configDir, new DSSTransactionProviderSettings(exclusive, true, true, false));
    }

    @VisibleForTesting
    public DKUTransactionService(boolean gitSupport, boolean forceCacheV1) throws IOException {
        configDir = new File(ApplicationConfigurator.getBaseFolderF(), "config");
        provider = new TransactionProvider(configDir, new DSSTransactionProviderSettings(false, forceCacheV1, gitSupport, false));
    }

    /**
     * Requires no attached transaction on the calling thread. The old provider is closed before
     * the new one is created, and configDir moves with it.
     */
    public void changeRoot(File anotherRoot, boolean exclusive, boolean gitSupport) throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        provider.close();
        configDir = anotherRoot;
        provider = new TransactionProvider(anotherRoot, new DSSTransactionProviderSettings(exclusive, true, gitSupport, false));
    }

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

    /**
     * Order matters: check nothing is attached, check the provider is open, begin, set the user,
     * then attach. If setUser or attach throws, including a ClassCastException from the cast, the
     * new transaction is closed before rethrowing, so it is never left open and unattached. The
     * null assertion only runs when assertions are enabled.
     */
    @Override
    public RWTransaction beginWriteAsLoggedInUser(AuthCtx usr, boolean committable) {
        assert usr != null : "User cannot be null";
        TransactionContext.assertNoAttachedTransaction();
        if (provider == null) {
            throw new RuntimeException("The DKU transaction provider has been closed");
        }
        RWTransaction rw = provider.beginWrite(usr, committable);
        try {
            ((UserEditable)rw).setUser(usr);
            TransactionContext.attach(rw);
            return rw;
        } catch (Throwable t) {
            rw.close();
            throw t;
        }
    }

    /**
     * Opens the write as the no-user context from DSSAuthCtx.newNone().
     */
    public RWTransaction beginWriteAsDSS(boolean committable) {
        AuthCtx dss = DSSAuthCtx.newNone();
        return beginWriteAsLoggedInUser(dss, committable);
    }

    /**
     * Same guard and attach sequence as the write path; fakeStack may be null and is handed to the
     * provider unchanged.
     */
    @Override
    public Transaction beginRead(IsolationLevel isolationLevel, @Nullable String fakeStack) {
        TransactionContext.assertNoAttachedTransaction();
        if (provider == null) {
            throw new RuntimeException("The DKU transaction provider has been closed");
        }
        Transaction t = provider.beginRead(isolationLevel, fakeStack);
        TransactionContext.attach(t);
        return t;
    }

    @Override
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

    /**
     * Builds a new git manager on each call from the application's git mode and base folder. It
     * ignores the configDir field, even after changeRoot or the directory constructor. Exceptions
     * are rethrown as NotImplementedException without their cause. The unreachable Error is not an
     * Exception, so it escapes the catch block.
     */
    @Override
    public JGitManager getGitManager() {
        JGitManager gitManager = null;
        try {
            DSSGitModel.GitMode mode = ApplicationConfigurator.getGitMode();
            File configDir = new File(ApplicationConfigurator.getBaseFolderF(), "config");
            switch (mode) {
                case PROJECT:
                    gitManager = new MultiRepositoryProjectsGitManager(configDir); break;
                case GLOBAL:
                    gitManager = new DSSSingleRepositoryGitManager(configDir); break;
                default:
                    throw new Error("unreachable");
            }
            return gitManager;
        } catch (Exception ex) {
            throw new NotImplementedException("unable to setup jGitManager");
        }
    }


    @Override
    public void performDirectCommit(DSSCommitDef def) throws IOException {
        // This and the cache methods below delegate to whatever provider is current at the time of
        // the call.
        provider.performDirectCommit(def);
    }


    @Override
    public void flushPendingCommits(String projectKey) throws IOException {
        provider.flushPendingCommits(projectKey);
    }


    @Override
    public void clearCache() {
        provider.clearCache();
    }


    @Override
    public void invalidateCache(RelFile file) {
        provider.invalidateCache(file);
    }


    /**
     * Not part of TransactionService; exposes the current provider's read cache directly.
     */
    public CachedReadFS getCache() {
        return provider.getCache();
    }

}
