/*
 * Builds the "enterprise-asset-library-usage-summary" usage report, which counts asset collections
 * together with the projects and prompts they hold. The no-arg constructor autowires its services
 * through SpringUtils, so the class can be created with new. buildReport delegates to build, which
 * lists the collections inside a read transaction and sums the size of each collection's project
 * list and prompt list. A failed lookup for one collection only leaves that collection's number
 * out, and a transaction failure returns whatever was counted before it.
 */
package com.daltetra.dip.reports;

import com.daltetra.dip.enterpriseassetlibrary.EnterpriseAssetCollection;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;

public class EnterpriseAssetLibraryReportBuilder {

	@Autowired
	private TransactionService transactionService;
	
	@Autowired
	private EnterpriseAssetLibraryService enterpriseAssetLibraryService;
	
	public EnterpriseAssetLibraryReportBuilder() {
		// The two service fields stay null until this call, so the Spring context must already be
		// available when the builder is created.
		SpringUtils.getInstance().autowire(this);
	}

	public ReportsManagementService.ReadyReport buildReport() {

		EnterpriseAssetLibraryReport o = build();

		return new ReportsManagementService.ReadyReport(
				"enterprise-asset-library-usage-summary", 
				JSON.toJsonObject(o));
	}
	
	@NotNull
	private EnterpriseAssetLibraryReport build() {

		int projectsCount = 0;
		int promptsCount = 0;
		int collectionsCount = 0;
		try (Transaction tr = transactionService.beginRead()) {
			List<EnterpriseAssetCollection> collections = enterpriseAssetLibraryService.listCollections();

			for (EnterpriseAssetCollection collection : collections) {
				// The DALTETRA collection is left out of all three counts.
				if (collection.getId().equals("DALTETRA")) {
					continue;
				}

				// The collection counts even if its project or prompt lookup fails below.
				collectionsCount++;

				try {
					// Sums list sizes: two collections with 3 and 1 projects give projectsCount 4.
					projectsCount += enterpriseAssetLibraryService.getProjects(collection.getId()).size();
				} catch (Exception e) {
					logger.error("Failed to get projects on collection " + collection.getId());
				}

				try {
					promptsCount += enterpriseAssetLibraryService.getPrompts(collection.getId()).size();
				} catch (Exception e) {
					logger.error("Failed to get prompts on collection " + collection.getId());
				}
			}
		} catch (IOException e) {
			// The partial counts reached so far are still returned as the report.
			logger.error("Failed to build enterprise asset library report", e);
		}

		return new EnterpriseAssetLibraryReport(projectsCount, promptsCount, collectionsCount);
	}

	/**
	 * Holds the three totals that buildReport turns into the report's JSON body.
	 */
	private static class EnterpriseAssetLibraryReport {
		public int projectsCount;
		public int promptsCount;
		public int collectionsCount;

		public EnterpriseAssetLibraryReport(int projectsCount, int promptsCount, int collectionsCount) {
			this.projectsCount = projectsCount;
			this.promptsCount = promptsCount;
			this.collectionsCount = collectionsCount;
		}
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.usage.enterpriseassetlibrary");
}
