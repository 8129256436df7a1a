/*
 * Spring service that opens read and write transactions on the config folder under the application
 * base folder, all through one TransactionProvider built in the constructor. The write begins
 * differ in how they find the auth context they set on the transaction: from the UI request with
 * or without the XSRF check, from an API ticket or key, from a ticket alone, from a given user, or
 * from DSSAuthCtx.newNone(). Each begin first asserts through TransactionContext that no
 * transaction is attached, then attaches the new one, which the caller owns and closes.
 * postConstruct finishes setup after injection, and the cache, git and commit calls delegate to
 * the provider.
 */
package com.daltetra.gh.server.services;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.DebugTransactionRegistry;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.git.DSSCommitDef;
import com.daltetra.dip.transactions.git.IGitManager;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.UserEditable;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.daltetra.gh.security.auth.UIAuthService;
import com.daltetra.gh.transactions.git.GHTransactionProviderSettings;

import java.io.File;
import java.io.IOException;

import javax.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackendTransactionService implements TransactionService {
	@Autowired private SpringUtils unused;
	@Autowired private UIAuthService authService;
	@Autowired private TicketAuthService ticketAuthService;
	@Autowired private MetaAuthService metaAuthService;
	/**
	 * The single provider behind every begin, cache and git method; the constructor creates it
	 * over configDir.
	 */
	private TransactionProvider provider;
	private final File configDir;

	public static final String[] DKU_CONFIG_COMMON_FILES = new String[] {
        "public-apikeys.json",
        "users.json",
        "general-settings.json",
        "users.json",
        "internal-apikeys.json",
        "configkey.json"
    };

	/**
	 * Field injection happens after this constructor runs, so the provider is built without the
	 * auth services, which only the begin methods use.
	 */
	public BackendTransactionService() throws IOException {
		logger.info("Instantiating backend transaction service");
		this.configDir = new File(ApplicationConfigurator.getBaseFolderF(), "config");

		provider = new TransactionProvider(configDir, new GHTransactionProviderSettings(true, false, true));

		logger.info("Backend transaction service created");
	}

	/**
	 * Runs once Spring has finished injection. It publishes the provider's debug registry as a
	 * singleton bean and then calls postInit on the git manager, so any git use before this point
	 * sees a manager that has not had postInit.
	 */
	@PostConstruct
	public void postConstruct() {
		logger.info("Init backend transaction service");
		assert SpringUtils.getInstance() != null;
		assert provider != null;
		SpringUtils.getInstance().registerSingletonBean(DebugTransactionRegistry.class, provider.getDebugRegistry());
		provider.getGitManager().postInit();
		logger.info("Done init backend transaction service");
	}

	public RWTransaction beginWriteForUI(HttpServletRequest req, boolean checkXSRF) throws IOException {
		TransactionContext.assertNoAttachedTransaction();
		RWTransaction rw = provider.beginWrite(null);
		// From here on any failure, checked or not, closes rw before rethrowing; Java's precise
		// rethrow lets throw t compile with only IOException declared.
		try {
			TransactionContext.attach(rw);

			// The user is resolved after the transaction is attached, so an auth failure still
			// goes through the catch and closes rw; checkXSRF=false resolves the user through
			// getMandatoryUserNoXSRF instead.
			final AuthCtx usr;
			if (checkXSRF)
				usr = authService.getMandatoryUser(req);
			else
				usr = authService.getMandatoryUserNoXSRF(req);

			((UserEditable)rw).setUser(usr);
			return rw;
		} catch(Throwable t) {
			rw.close();
			throw t;
		}
	}

	/**
	 * Defaults to checkXSRF=true.
	 */
	public RWTransaction beginWriteForUI(HttpServletRequest req) throws IOException {
		return beginWriteForUI(req, true);
	}

	public RWTransaction beginWriteAsLoggedInUser(AuthCtx usr, boolean committable) {
		assert usr != null : "User cannot be null";
		TransactionContext.assertNoAttachedTransaction();
		// Unlike the request-based begins, this one passes the user to the provider and sets it on
		// the transaction before attaching.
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
		// Runs the write as DSSAuthCtx.newNone() instead of a request user.
		AuthCtx dss=DSSAuthCtx.newNone();
		return beginWriteAsLoggedInUser(dss, committable);
	}

	public RWTransaction beginWriteForAPI(HttpServletRequest req) throws IOException, DKUSecurityException {
		TransactionContext.assertNoAttachedTransaction();
		RWTransaction rw = provider.beginWrite(null);
		try {
			TransactionContext.attach(rw);

			// Accepts either a ticket or a key through metaAuthService, while beginWriteForTicket
			// below accepts only a ticket.
			AuthCtx    authCtx=metaAuthService.getTicketOrKey(req);

			assert authCtx != null;

			((UserEditable)rw).setUser(authCtx);
			return rw;
		} catch(Throwable t) {
			rw.close();
			throw t;
		}
	}

	public RWTransaction beginWriteForTicket(HttpServletRequest req) throws IOException, DKUSecurityException {
		TransactionContext.assertNoAttachedTransaction();
		RWTransaction rw = provider.beginWrite(null);
		try {
			TransactionContext.attach(rw);

			AuthCtx    authCtx=ticketAuthService.getMandTicketAuthCtx(req);

			assert authCtx != null;

			((UserEditable)rw).setUser(authCtx);
			return rw;
		} catch(Throwable t) {
			rw.close();
			throw t;
		}
	}

	public void clearCache() {
		provider.clearCache();
	}

	@Override
	public void invalidateCache(RelFile file) {
		provider.invalidateCache(file);
	}

	public CachedReadFS getCache() {
		return provider.getCache();
	}

	/**
	 * isolationLevel and fakeStack go unchanged to the provider, and fakeStack may be null.
	 */
	public Transaction beginRead(IsolationLevel isolationLevel, @Nullable String fakeStack) {
		TransactionContext.assertNoAttachedTransaction();
		Transaction t = provider.beginRead(isolationLevel, fakeStack);
		TransactionContext.attach(t);
		return t;
	}

	/**
	 * Maps a config-relative path onto the config folder, which is the same root the provider
	 * works on.
	 */
	public File resolve(RelFile file) {
		return file.resolve(configDir);
	}

	@Override
	public IGitManager getGitManager() {
		return provider.getGitManager();
	}

	public void performDirectCommit(DSSCommitDef def) {
		provider.performDirectCommit(def);
	}

	public void flushPendingCommits(String projectKey) throws IOException {
		provider.flushPendingCommits(projectKey);
	}

	private static DKULogger logger = DKULogger.getLogger("dku.transactions.service");


}
