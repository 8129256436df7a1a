/*
 * Keeps a single MIRA risk taxonomy in one configuration file and uses a JSON resource bundled
 * with the class as the default. get and getUnsafe fall back to that default when the file is
 * absent, and differ only in readObject versus readObjectUnsafe. When the application starts in
 * agent-management mode, the default is written to the file if none exists, using a separate write
 * transaction opened as DSS.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.dip.mira.datamodel.MiraRiskTaxonomy;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedMiraRiskTaxonomyDAO implements MiraRiskTaxonomyDAO, ApplicationListener<DSSStartedEvent> {
	private static final String DEFAULT_TAXONOMY_RESOURCE = "default-risk-taxonomy.json";

	@Autowired
	private TransactionService transactionService;

	@Override
	public void onApplicationEvent(DSSStartedEvent event) {
		if (!ApplicationConfigurator.isAgentManagement()) {
			return;
		}
		initializeDefaultTaxonomyIfMissing();
	}

	@Override
	public MiraRiskTaxonomy getUnsafe() throws IOException {
		TransactionRef tr = TransactionContext.retrieveRead();
		// A missing file yields a freshly parsed default on each call.
		if (!tr.isFile(MiraFilesAndDirectories.RISK_TAXONOMY_CONFIGURATION_FILE)) {
			return this.getDefaults();
		}
		return tr.readObjectUnsafe(MiraFilesAndDirectories.RISK_TAXONOMY_CONFIGURATION_FILE, MiraRiskTaxonomy.class);
	}

	@Override
	public MiraRiskTaxonomy get() throws IOException {
		TransactionRef tr = TransactionContext.retrieveRead();
		if (!tr.isFile(MiraFilesAndDirectories.RISK_TAXONOMY_CONFIGURATION_FILE)) {
			return this.getDefaults();
		}
		return tr.readObject(MiraFilesAndDirectories.RISK_TAXONOMY_CONFIGURATION_FILE, MiraRiskTaxonomy.class);
	}

	@Override
	public void save(MiraRiskTaxonomy taxonomy) throws IOException {
		RWTransactionRef tr = TransactionContext.retrieveWrite();
		tr.writeObject(MiraFilesAndDirectories.RISK_TAXONOMY_CONFIGURATION_FILE, taxonomy);
	}

	/**
	 * The resource is parsed again on every call, so each caller gets its own object.
	 */
	@Override
	public MiraRiskTaxonomy getDefaults() {
		return this.readDefaultTaxonomy();
	}

	private MiraRiskTaxonomy readDefaultTaxonomy() {
		// The name has no leading slash, so Class.getResourceAsStream resolves it relative to this
		// class's package.
		try (InputStream inputStream = FilesBasedMiraRiskTaxonomyDAO.class.getResourceAsStream(DEFAULT_TAXONOMY_RESOURCE)) {
			if (inputStream == null) {
				throw new IllegalStateException("Missing MIRA default risk taxonomy resource: " + DEFAULT_TAXONOMY_RESOURCE);
			}
			return JSON.parse(inputStream, MiraRiskTaxonomy.class);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to load MIRA default risk taxonomy", e);
		}
	}

	private void initializeDefaultTaxonomyIfMissing() {
		// Uses its own write transaction instead of TransactionContext. It commits only when the
		// file was missing, so an existing taxonomy is never overwritten.
		try (RWTransaction transaction = transactionService.beginWriteAsDSS()) {
			if (!transaction.isFile(MiraFilesAndDirectories.RISK_TAXONOMY_CONFIGURATION_FILE)) {
				transaction.writeObject(MiraFilesAndDirectories.RISK_TAXONOMY_CONFIGURATION_FILE, this.readDefaultTaxonomy());
				transaction.commit("Initialize default MIRA risk taxonomy");
			}
		} catch (IOException e) {
			throw new IllegalStateException("Unable to initialize default MIRA risk taxonomy", e);
		}
	}
}
