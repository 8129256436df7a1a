/*
 * Backend implementation of TransactionService built on one TransactionProvider rooted at the
 * config folder. Each begin method requires that no transaction is attached to the current
 * context, then opens a read or write transaction and attaches it. Write transactions also get a
 * user, taken from the UI request, an API ticket or key, a ticket alone, or a given context; if
 * anything throws after the transaction is opened, it is closed and the exception rethrown. Cache,
 * git and commit operations are passed to the provider. A slow-code handler reports the attached
 * transaction unless it is a YOLO one.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.DebugTransactionRegistry;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.git.DSSCommitDef;
import com.daltetra.dip.transactions.git.DSSTransactionProviderSettings;
import com.daltetra.dip.transactions.git.IGitManager;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.transactions.ifaces.UserEditable;
import com.daltetra.dip.transactions.impl.YOLOTransactionImpl;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dip.utils.SlowCodeReporter;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackendTransactionService implements TransactionService {

	// Injected only, never read
	@Autowired private SpringUtils unused;
	@Autowired private UIAuthService authService;
	@Autowired private TicketAuthService ticketAuthService;
	@Autowired private MetaAuthService metaAuthService;

	/**
	 * Created once in the constructor; every transaction, cache and git call goes through it.
	 */
	private TransactionProvider provider;
	private final File configDir;

	public BackendTransactionService() throws IOException {
		logger.info("Instantiating backend transaction service");
		// resolve uses this same directory, so RelFile paths handed to the provider and to resolve
		// map under one root.
		configDir = new File(ApplicationConfigurator.getBaseFolderF(), "config");
		provider = new TransactionProvider(
			configDir,
			new DSSTransactionProviderSettings(true, false, true, false));
		provider.registerMetrics("dku.transactions.fs.cache", DSSMetrics.registry());
		logger.info("Backend transaction service created");

		// The handler only sees the transaction attached where the slow code is flagged; slow code
		// with no attached transaction is not reported.
		PerfUtils.registerSlowCodeHandler(() -> {
			if (!TransactionContext.hasAttachedTransaction()) {
				return;
			}

			TransactionRef t = TransactionContext.retrieveRead();
			if (t instanceof YOLOTransactionImpl) {
				// YOLO transactions are not reported
				return;
			}

			// slowCodeReporter is initialised at its declaration, and field initialisers run
			// before the constructor body, so it is already set when this handler is registered.
			SlowBackendCodeContext context = SlowBackendCodeContext.capture(t);
			slowCodeReporter.report(context);
		});
	}

	/**
	 * Runs after injection: registers the provider's debug registry as a Spring singleton and
	 * finishes git manager initialisation.
	 */
	@PostConstruct
	public void postConstruct() {
		logger.info("Init backend transaction service");
		// These asserts are checked only when assertions are enabled.
		assert SpringUtils.getInstance() != null;
		assert provider != null;
		SpringUtils.getInstance().registerSingletonBean(DebugTransactionRegistry.class, provider.getDebugRegistry());
		provider.getGitManager().postInit();
		logger.info("Done init backend transaction service");
	}

	@Override
	public RWTransaction beginWriteForUI(HttpServletRequest req, boolean checkXSRF) throws IOException {
		TransactionContext.assertNoAttachedTransaction();
		// Opened with a null user because the request has not been authenticated yet; the user is
		// set afterwards through UserEditable.
		RWTransaction rw = provider.beginWrite(null);
		try {
			// Attached before authentication, so if authentication throws, the catch closes rw and
			// rethrows the same exception.
			TransactionContext.attach(rw);
			AuthCtx usr;
			// Only callers passing false skip the XSRF check; the one-argument overload always
			// passes true.
			if (checkXSRF) {
				usr = authService.getMandatoryUser(req);
			} else {
				usr = authService.getMandatoryUserNoXSRF(req);
			}
			((UserEditable)rw).setUser(usr);
			return rw;
		} catch(Throwable t) {
			rw.close();
			throw t;
		}
	}

	@Override
	public RWTransaction beginWriteForUI(HttpServletRequest req) throws IOException {
		return beginWriteForUI(req, true);
	}

	@Override
	public RWTransaction beginWriteAsLoggedInUser(AuthCtx usr, boolean committable) {
		assert usr != null : "User cannot be null";
		TransactionContext.assertNoAttachedTransaction();
		// The provider receives the user and committable up front, and the user is set before the
		// transaction is attached.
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

	/**
	 * Runs under a DSSAuthCtx.newNone context rather than a logged-in user's.
	 */
	public RWTransaction beginWriteAsDSS(boolean committable) {
		AuthCtx dss = DSSAuthCtx.newNone();
		return beginWriteAsLoggedInUser(dss, committable);
	}

	@Override
	public RWTransaction beginWriteForAPI(HttpServletRequest req) throws IOException, DKUSecurityException {
		TransactionContext.assertNoAttachedTransaction();
		RWTransaction rw = provider.beginWrite(null);
		try {
			TransactionContext.attach(rw);
			// Accepts either a ticket or an API key, whereas beginWriteForTicket accepts only a
			// ticket.
			AuthCtx authCtx = metaAuthService.getTicketOrKey(req);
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
			AuthCtx authCtx = ticketAuthService.getMandTicketAuthCtx(req);
			assert authCtx != null;
			((UserEditable)rw).setUser(authCtx);
			return rw;
		} catch(Throwable t) {
			rw.close();
			throw t;
		}
	}

	@Override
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
	 * Read transactions get no user; fakeStack may be null.
	 */
	@Override
	public Transaction beginRead(IsolationLevel level, @Nullable String fakeStack) {
		TransactionContext.assertNoAttachedTransaction();
		Transaction t = provider.beginRead(level, fakeStack);
		TransactionContext.attach(t);
		return t;
	}

	@Override
	public File resolve(RelFile file) {
		return file.resolve(configDir);
	}

	@Override
	public IGitManager getGitManager() {
		return provider.getGitManager();
	}

	@Override
	public void performDirectCommit(DSSCommitDef def) throws IOException {
		provider.performDirectCommit(def);
	}

	@Override
	public void flushPendingCommits(String projectKey) throws IOException {
		provider.flushPendingCommits(projectKey);
	}

	private static DKULogger logger = DKULogger.getLogger("dku.transactions.service");

	public static final String[] DKU_CONFIG_COMMON_FILES = {
		"public-apikeys.json",
		"personal-apikeys.json",
		"users.json",
		"connections.json",
		"general-settings.json",
		"users.json",
		"internal-apikeys.json",
		"configkey.json",
	};

	/**
	 * Built with event logging enabled; it receives every context captured by the slow-code
	 * handler.
	 */
	private final SlowCodeReporter slowCodeReporter = new SlowCodeReporter().withEventLogging();
}
