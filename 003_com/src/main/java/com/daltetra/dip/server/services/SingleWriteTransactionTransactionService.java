/*
 * Provides a transaction service built around one shared read-write transaction object instead of
 * real transactions. Each begin method first checks that no transaction is attached to the current
 * context, then attaches the same FakeTransaction and returns it. The two root-setting begin
 * methods replace the shared state first: an InMemoryFS over either a native config folder or a
 * zip archive directory, plus the acting user. FakeTransaction holds no files of its own and reads
 * imfs, user and the root fields of the service at each call, so switching roots changes what
 * every holder of it sees. Commits, rollbacks, git operations and the UI or API begin methods
 * throw NotImplementedException.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.TransactionDebugInfo;
import com.daltetra.dip.transactions.exceptions.TransactionBadlyFailedError;
import com.daltetra.dip.transactions.exceptions.TransactionFailedException;
import com.daltetra.dip.transactions.fs.InMemoryFS;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.ProxiedReadWriteFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ZipReadFS;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.git.DSSCommitDef;
import com.daltetra.dip.transactions.git.TransactionGitException;
import com.daltetra.dip.transactions.git.jgit.JGitManager;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.UserEditable;
import com.daltetra.dip.utils.NotImplementedException;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.intellij.lang.annotations.PrintFormat;
import org.jspecify.annotations.Nullable;

public class SingleWriteTransactionTransactionService implements TransactionService {
	/**
	 * The same instance is returned by every begin method and is the one attached to and detached
	 * from TransactionContext.
	 */
	private final FakeTransaction theSingleTransaction = new FakeTransaction();
	/**
	 * Swapped on each root change and nulled by closeResources, so FakeTransaction sees the
	 * current root.
	 */
	private InMemoryFS imfs;
	private ZipReadFS localConfigArchiveFs;
	private AuthCtx user;
	private NativeFS localConfigFolderFs;
	/**
	 * When non-null, resolve builds paths under this archive file rather than the config folder.
	 */
	private File zipArchive;

	/**
	 * Opens on the config folder under the base folder with no user, then detaches it, so building
	 * the service leaves no transaction attached to the calling thread.
	 */
	public SingleWriteTransactionTransactionService() throws IOException {
		AuthCtx user = null;
		File configFolder = new File(ApplicationConfigurator.getBaseFolderF(), "config");

		RWTransaction t = beginTheSingleTransactionOnDirectory(configFolder, user);
		TransactionContext.detach(t);
	}
	
	/**
	 * The previous root is released first, which closes any zip opened by an earlier call; only
	 * the chosen directory inside the archive is exposed.
	 */
	public synchronized RWTransaction beginTheSingleTransactionOnArchive(File zipArchive, String rootDirectoryInArchive, AuthCtx usr) throws IOException {
		logger.info("New config root archive: " + zipArchive);
		TransactionContext.assertNoAttachedTransaction();
		closeResources();
		localConfigArchiveFs = new ZipReadFS(zipArchive);
		this.zipArchive = zipArchive;
		imfs = new InMemoryFS(localConfigArchiveFs.directoryView(rootDirectoryInArchive), false);
		this.user = usr;
		TransactionContext.attach(theSingleTransaction);
		return theSingleTransaction;
	}
	
	public synchronized RWTransaction beginTheSingleTransactionOnDirectory(File rootDirectory, AuthCtx usr) throws IOException {
		logger.info("New config root directory: " + rootDirectory);
		TransactionContext.assertNoAttachedTransaction();
		closeResources();
		this.localConfigFolderFs = NativeFS.from(rootDirectory).build();
		imfs = new InMemoryFS(localConfigFolderFs, true);
		this.user = usr;
		TransactionContext.attach(theSingleTransaction);
		return theSingleTransaction;
	}

	/**
	 * Only the zip file system holds something that needs closing; the other fields are just
	 * dropped.
	 */
	private synchronized void closeResources() throws IOException {
		localConfigFolderFs = null;
		imfs = null;
		user = null;
		zipArchive = null;
		if (localConfigArchiveFs != null) {
			localConfigArchiveFs.close();
			localConfigArchiveFs = null;
		}
	}	
	
	/**
	 * Stash requires an attached transaction and unstash requires none, so the pair can detach the
	 * single transaction from the current context and put it back later.
	 */
	public void stashTheSingleTransaction() {
		TransactionContext.assertAttachedTransaction();
		TransactionContext.detach(theSingleTransaction);
	}

	public void unstashTheSingleTransaction() {
		TransactionContext.assertNoAttachedTransaction();
		TransactionContext.attach(theSingleTransaction);
	}
	
	public interface DetransactionalizedCallable<T> {
		public T call_NT() throws Exception;
	}


	@Override public RWTransaction beginWriteForUI(HttpServletRequest req, boolean checkXSRF) throws IOException {
		throw new NotImplementedException();
	}

	@Override
	public RWTransaction beginWriteForUI(HttpServletRequest req) throws IOException {
		throw new NotImplementedException();
	}

	@Override
	public RWTransaction beginWriteAsLoggedInUser(AuthCtx usr, boolean commitable) {
		throw new NotImplementedException();
	}	
	
	@Override
	public RWTransaction beginWriteForAPI(HttpServletRequest req) throws IOException, DKUSecurityException {
		throw new NotImplementedException();
	}

	public RWTransaction beginWriteForTicket(HttpServletRequest req) throws IOException, DKUSecurityException {
		throw new NotImplementedException();
	}

	/**
	 * invalidateCache has an empty body here, so clearing the cache has no effect.
	 */
	@Override
	public void clearCache() {
		invalidateCache(RelFile.root());
	}
	
	@Override
	public void invalidateCache(RelFile files) {
	}
	
	public CachedReadFS getCache() {
		throw new NotImplementedException();
	}

	/**
	 * The committable flag plays no part in the result; the caller gets the shared transaction
	 * attached.
	 */
	public RWTransaction beginWriteAsDSS(boolean committable) {
		TransactionContext.assertNoAttachedTransaction();
		TransactionContext.attach(theSingleTransaction);
		return theSingleTransaction;
	}

	/**
	 * The isolation level and fakeStack are not used: reads get the same read-write object as
	 * writes.
	 */
	@Override
	public synchronized Transaction beginRead(IsolationLevel isolationLevel,
			@Nullable String fakeStack) {
		TransactionContext.assertNoAttachedTransaction();
		TransactionContext.attach(theSingleTransaction);
		return theSingleTransaction;
	}
	
	/**
	 * An archive root takes precedence over a folder root; with neither set it throws. For
	 * example, with zipArchive at /tmp/c.zip and a file whose full path is projects/P, the result
	 * is /tmp/c.zip/projects/P.
	 */
	@Override
	public synchronized File resolve(RelFile file) {
		if (zipArchive != null) {
			return new File(zipArchive, file.getFullPath());
		} else if (localConfigFolderFs != null) {
			return localConfigFolderFs.resolve(file);
		} else {
			throw new RuntimeException("No folder nor archive");
		}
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
	 * Always reports itself as alive and drops post-commit callbacks without running them; its
	 * file access goes through getDelegateFS to whatever imfs currently holds.
	 */
	private class FakeTransaction extends ProxiedReadWriteFS implements RWTransaction, UserEditable {

		public boolean isAlive() { return true; }

		@Override public void onPostCommit(Runnable callback) {
		}

		@Override
		public void commit(String message, long gitCommitDelay, MinimalRWTransaction.TransactionGitCommitPolicy gitCommitPolicy) throws TransactionBadlyFailedError, TransactionFailedException,
				TransactionGitException {
			throw new NotImplementedException();			
		}
		
		@Override
		public void commit(String message) throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException {
			throw new NotImplementedException();
		}

		@Override
		public void commitV(@PrintFormat String message, Object... args) throws TransactionBadlyFailedError, TransactionFailedException,
				TransactionGitException {
			throw new NotImplementedException();			
		}

		@Override public void rollback() {
			throw new NotImplementedException();			
		}

		public void mountRead(RelFile logicalPath, File physicalPath) throws IOException {
			throw new NotImplementedException();			
		}

		@Override
		public File resolve(RelFile file) {
			return SingleWriteTransactionTransactionService.this.resolve(file);
		}

		/**
		 * Null after construction, since the constructor opens the folder root with no user.
		 */
		@Override public AuthCtx getUser() {
			return SingleWriteTransactionTransactionService.this.user;
		}

		@Override 
		public void setUser(AuthCtx user) {
			throw new NotImplementedException();			
		}

		@Override
		protected ReadWriteFS getDelegateFS() {
			return SingleWriteTransactionTransactionService.this.imfs;
		}

		/**
		 * Detaches only when some transaction is attached, so closing twice, or closing after a
		 * stash, does not fail on that check.
		 */
		@Override 
		public void close() {
			if (TransactionContext.hasAttachedTransaction()) {
				TransactionContext.detach(this);
			}
		}

		public TransactionDebugInfo getDebugInfo() {
			return new TransactionDebugInfo(null);
		}

		public void mountWrite(RelFile logicalPath, File physicalPath) throws IOException {
			throw new NotImplementedException();			
		}

		/**
		 * Has an empty body, so calling it has no effect on writes.
		 */
		public void restrictWriteToMountedFolders(boolean flag) {
		}
	}
	
	private static Logger logger = Logger.getLogger("dku.transactions.single");
}
