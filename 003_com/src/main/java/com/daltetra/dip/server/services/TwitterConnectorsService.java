/*
 * Keeps the set of datasets being streamed from Twitter, and the chosen connection name, in a
 * global twitter.json file. It drives a single TwitterStreamManager that streams for all
 * registered datasets at once. At startup, init reloads that file, re-registers the datasets that
 * still open and starts one stream, while starting or stopping a dataset changes the manager first
 * and then rewrites the file. The config is read and written through TransactionContext, so
 * callers other than init must already run inside a transaction, and a write transaction for
 * anything that saves.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.twitter.TwitterDatasetHandler;
import com.daltetra.dip.datasets.twitter.TwitterStreamManager;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.DatasetLocUtils;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Manages Twitter streaming datasets and the stored Twitter connection
 */
@Service
public class TwitterConnectorsService {
	/**
	 * running holds dataset full names as passed to startStreaming; connection is a connection
	 * name, or an empty string once cleared.
	 */
	public static class Config {
		public Set<String> running = new HashSet<String>();
		public String connection;
	}

	public static final RelFile configFile = RelFile.global("twitter.json");

	private TwitterStreamManager manager = new TwitterStreamManager();

	@PostConstruct
	void init() throws IOException, DKUSecurityException {
		logger.debug("Init Twitter service");
		// With the NO_TWITTER flag on, nothing is restored and the manager is never configured.
		if (FeatureFlags.isEnabled("NO_TWITTER")) {
			logger.info("disabled");
			return;
		}
		// init opens its own write transaction as DSS, because getConfig and writeConfig only use
		// the transaction already bound to the context.
		try (RWTransaction t = transactionService.beginWriteAsDSS()) {
			Config config = getConfig();
			if (StringUtils.isNotBlank(config.connection)) {
				manager.setConnection(config.connection);
			}
			boolean added = false;
			Set<String> stillRunning = new HashSet<String>();
			// Datasets that no longer open are dropped from the saved list. With running {"p.a",
			// "p.b"} and p.b failing to load, only p.a is registered, and the file is rewritten
			// with just p.a.
			for (String datasetFullName : config.running) {
				Dataset ds = getDataset(datasetFullName);
				if (ds == null) {
					continue;
				}
				stillRunning.add(datasetFullName);
				manager.registerDataset(ds);
				added = true;
			}
			config.running = stillRunning;
			// A single stream is started after every dataset is registered, and none is started
			// when nothing was restored.
			if (added) {
				manager.startStreaming();
			}
			writeConfig(config);
		}
		logger.debug("Done init Twitter service");
	}

	private synchronized void writeConfig(Config config) {
		try {
			RWTransactionRef t = TransactionContext.retrieveWrite();
			t.writeObject(configFile, config);
		} catch (IOException e) {
			logger.error("Failed to write twitter config to " + configFile, e);
		}
	}

	public synchronized boolean isStarted(String name) {
		Config config = getConfig();
		// Answers from the saved file, not from the manager's live state.
		if (config.running.contains(name)) {
			return true;
		}
		return false;
	}

	public Dataset getDataset(String fullName) {
		Dataset dataset = null;
		try {
			dataset = datasetAccessService.getMandatory(DatasetLocUtils.resolveFull(fullName));
		} catch (Exception e) {
			logger.error("Could not open dataset " + fullName, e);
			return null;
		}
		return dataset;
	}

	public boolean hasData(String fullName) throws Exception {
		final Dataset dataset = getDataset(fullName);
		if (dataset == null) {
			return false;
		}
		try (DatasetHandler dh = DatasetHandlerFactory.build(DSSAuthCtx.newNone(), dataset)) {
			// The cast assumes a Twitter dataset, and any other kind fails with
			// ClassCastException. Setting notReadyIfEmpty on the underlying dataset's params makes
			// an empty store report as not ready, and readiness is checked for the unpartitioned
			// partition.
			TwitterDatasetHandler twdh = (TwitterDatasetHandler) dh;
			DatasetHandler.DatasetParams params = twdh.getRealDataset().getParams();
			((AbstractFSDatasetHandler.AbstractFSConfig) params).notReadyIfEmpty = true;
			return dh.getReadiness(Partition.newNP(), null).isReady();
		}
	}

	public synchronized void stopStreaming(String fullName) {
		if (isStarted(fullName)) {
			logger.info("Stop twitter streaming " + fullName);
			// The manager streams all datasets together, so the stream is stopped, this dataset is
			// removed, and streaming resumes only if other filters remain.
			manager.stopStreaming();
			manager.removeDataset(fullName);
			if (manager.hasFilters()) {
				manager.startStreaming();
			}

			Config config = getConfig();
			config.running.remove(fullName);
			writeConfig(config);
		} else {
			logger.warn("Nothing to stop : " + fullName + " is not running");
		}
	}

	public synchronized void startStreaming(String fullName) {
		if (isStarted(fullName)) {
			logger.error("Already streaming twitter dataset " + fullName);
			return;
		}
		final Dataset dataset = getDataset(fullName);
		if (dataset == null) {
			// getDataset has already logged the reason, and nothing is registered or saved.
			return;
		}

		logger.info("Start twitter streaming " + fullName);
		// A running stream is stopped first so that the restart includes the new dataset's
		// registration.
		if (manager.isStreaming()) {
			manager.stopStreaming();
		}
		manager.registerDataset(dataset);
		manager.startStreaming();

		Config config = getConfig();
		config.running.add(fullName);
		writeConfig(config);
	}

	public synchronized Config getConfig() {
		try {
			TransactionRef t = TransactionContext.retrieveRead();
			if (t.exists(configFile)) {
				return t.readObject(configFile, Config.class);
			}
		} catch (IOException e) {
			logger.error("Failed to read Twitter configuration", e);
		}
		// A missing file and a read error both give an empty Config with no running datasets and a
		// null connection.
		return new Config();
	}

	public synchronized void setActiveConnection(String name) throws DKUSecurityException, IOException {
		Config config = getConfig();
		// A null name is saved as an empty string, which init treats as no connection; only a
		// non-null name is passed to the manager.
		if (name == null) {
			config.connection = "";
		} else {
			config.connection = name;
			manager.setConnection(config.connection);
		}
		writeConfig(config);
	}

	@Autowired
	private ConnectionsDAO connectionsDAOUnused;

	@Autowired
	private SpringUtils springUtilsUnused;
	@Autowired
	private DatasetAccessService datasetAccessService;
	@Autowired
	private TransactionService transactionService;
	@Autowired
	private PasswordEncryptionService symetricCryptoService;
	private static Logger logger = Logger.getLogger("dip.twitter");
}
