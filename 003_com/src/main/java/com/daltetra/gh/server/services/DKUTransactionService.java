/*
 * A standalone transaction service, not declared as a Spring bean, over a TransactionProvider
 * rooted at the config folder or at a folder the caller picks. It supports reads, writes as a
 * given user or as DSSAuthCtx.newNone(), and the cache calls. The request-based write begins and
 * the git and commit methods throw NotImplementedException. close() releases the provider and
 * nulls it, after which the begin methods throw RuntimeException, and changeRoot swaps the
 * provider for one on another folder.
 */
package com.daltetra.gh.server.services;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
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
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.gh.transactions.git.GHTransactionProviderSettings;

import java.io.File;
import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;

public class DKUTransactionService implements TransactionService, AutoCloseable{
	private File configDir;
	private TransactionProvider provider;

	public DKUTransactionService() throws IOException {
		configDir = new File(ApplicationConfigurator.getBaseFolderF(), "config");
		// Passes false, true, true to the provider settings where the backend service passes true,
		// false, true; the one-argument constructor below differs only in letting the caller
		// choose the third flag.
		provider = new TransactionProvider(configDir, new GHTransactionProviderSettings(false, true, true));
	}

	public DKUTransactionService(boolean gitSupport) throws IOException {
		configDir = new File(ApplicationConfigurator.getBaseFolderF(), "config");
		provider = new TransactionProvider(configDir, new GHTransactionProviderSettings(false, true, gitSupport));
	}


	/** Version where the DKUTransactionService doesn't use the config/ but some other folder */
	public DKUTransactionService(File anotherRoot, boolean exclusive) throws IOException {
		// exclusive fills the first settings flag, which the other constructors fix at false.
		configDir = anotherRoot;
		provider = new TransactionProvider(configDir, new GHTransactionProviderSettings(exclusive, true, true));
	}

	/**
	 * Must be called with no transaction attached. The old provider is closed before the new one
	 * is built, and configDir moves along with it, so resolve() follows the new root.
	 */
	public void changeRoot(File anotherRoot, boolean exclusive) throws IOException {
		TransactionContext.assertNoAttachedTransaction();
		provider.close();
		configDir = anotherRoot;
		provider = new TransactionProvider(anotherRoot, new GHTransactionProviderSettings(exclusive, true, true));
	}

	@Override
	public RWTransaction beginWriteForUI(HttpServletRequest req, boolean checkXSRF)
			throws IOException {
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

	public RWTransaction beginWriteAsLoggedInUser(AuthCtx usr, boolean committable) {
		assert usr != null : "User cannot be null";
		TransactionContext.assertNoAttachedTransaction();
		// provider is null only after close(), so this turns use after close into an explicit
		// error.
		if(provider == null)
			throw new RuntimeException("The DKU transaction provider has been closed");

		RWTransaction rw = provider.beginWrite(usr, committable);
		try {
			((UserEditable)rw).setUser(usr);
			TransactionContext.attach(rw);
			return rw;
		} catch(Throwable t) {
			rw.close();
			throw t;
		}
	}

	public RWTransaction beginWriteAsDSS(boolean committable) {
		AuthCtx dss=DSSAuthCtx.newNone();
		return beginWriteAsLoggedInUser(dss, committable);
	}

	public Transaction beginRead(IsolationLevel isolationLevel, @Nullable String fakeStack) {
		TransactionContext.assertNoAttachedTransaction();
		if(provider == null)
			throw new RuntimeException("The DKU transaction provider has been closed");

		Transaction t = provider.beginRead(isolationLevel, fakeStack);
		TransactionContext.attach(t);
		return t;
	}

	/**
	 * Resolves against whichever root is current, so results change after changeRoot.
	 */
	public File resolve(RelFile file) {
		return file.resolve(configDir);
	}

	/**
	 * synchronized together with the null check makes a second close a no-op, and nulling provider
	 * lets the begin methods detect the closed state.
	 */
	@Override
	synchronized public void close() throws Exception {
		if(provider != null) {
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

	public void clearCache() {
		provider.clearCache();
	}

	@Override
	public void invalidateCache(RelFile file) {
		provider.invalidateCache(file);
	}

	@Override
	public CachedReadFS getCache() {
		return provider.getCache();
	}
}
