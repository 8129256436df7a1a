/*
 * Implements TransactionService so that every operation fails at once by throwing GandalfException
 * instead of doing any work: beginning read or write transactions, touching the cache, resolving
 * files, the git manager, and commits. No state is kept and call order does not matter, since each
 * method throws before reading its arguments.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.exceptions.GandalfException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.git.DSSCommitDef;
import com.daltetra.dip.transactions.git.jgit.JGitManager;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.File;
import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;

/**
 * GandalfException must be unchecked, because methods such as clearCache throw it without
 * declaring it; callers get a runtime failure even where only IOException is declared.
 */
public class YouShallNotTransactionService implements TransactionService {
    @Override
    public RWTransaction beginWriteForUI(HttpServletRequest req, boolean realRequest) throws IOException {
        // The realRequest flag is never read, so both UI overloads fail the same way.
        throw new GandalfException();
    }

    @Override
    public RWTransaction beginWriteForUI(HttpServletRequest req) throws IOException {
        throw new GandalfException();
    }

    @Override
    public RWTransaction beginWriteForAPI(HttpServletRequest req) throws IOException {
        throw new GandalfException();
    }

    public RWTransaction beginWriteForTicket(HttpServletRequest req) throws IOException {
        throw new GandalfException();
    }

    public void clearCache() {
        throw new GandalfException();
    }

    @Override
    public void invalidateCache(RelFile file) {
        throw new GandalfException();
    }

    public CachedReadFS getCache() {
        throw new GandalfException();
    }

    public RWTransaction beginWriteAsLoggedInUser(AuthCtx usr, boolean interactive) {
        throw new GandalfException();
    }

    @Override
    public Transaction beginRead(IsolationLevel isolationLevel, String fakeStack) {
        throw new GandalfException();
    }

    public RWTransaction beginWriteAsDSS(boolean interactive) {
        throw new GandalfException();
    }

    @Override
    public File resolve(RelFile file) {
        throw new GandalfException();
    }

    @Override
    public JGitManager getGitManager() {
        throw new GandalfException();
    }

    @Override
    public void performDirectCommit(DSSCommitDef commitDef) {
        throw new GandalfException();
    }

    @Override
    public void flushPendingCommits(String symbolicName) {
        throw new GandalfException();
    }

}
