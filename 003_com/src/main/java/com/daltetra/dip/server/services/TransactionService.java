/*
 * Declares the contract for opening transactions over a file store: read-only Transaction objects,
 * and read-write RWTransaction objects opened from a UI request, an API or ticket request, a given
 * AuthCtx, or as DSS. It also maps a RelFile to a File, exposes the git manager and direct or
 * pending commits, and manages a CachedReadFS.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.git.DSSCommitDef;
import com.daltetra.dip.transactions.git.IGitManager;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.File;
import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;

public interface TransactionService {
    /**
     * The request-based begin methods declare IOException, and the API and ticket variants also
     * declare DKUSecurityException.
     */
    public RWTransaction beginWriteForUI(HttpServletRequest request, boolean auth) throws IOException;
    public RWTransaction beginWriteForUI(HttpServletRequest request) throws IOException;
    public RWTransaction beginWriteAsLoggedInUser(AuthCtx auth);
    public Transaction beginRead();
    public RWTransaction beginWriteAsDSS();

    public File resolve(RelFile file);
    public IGitManager getGitManager();

    public void performDirectCommit(DSSCommitDef commitDef);
    /**
     * Takes a project key naming the project whose pending commits are concerned.
     */
    public void flushPendingCommits(String concernedProjectKey) throws IOException;

    public RWTransaction beginWriteForAPI(HttpServletRequest httpRequest) throws IOException, DKUSecurityException;
    public RWTransaction beginWriteForTicket(HttpServletRequest httpRequest) throws IOException, DKUSecurityException;

    public void clearCache();
    public void invalidateCache(RelFile file);
    public CachedReadFS getCache();

    /**
     * TransactionServiceWithContext implements this by reusing a read already attached to the
     * TransactionContext, and begins a new read otherwise.
     */
    public Transaction retrieveOrBeginRead();
}
