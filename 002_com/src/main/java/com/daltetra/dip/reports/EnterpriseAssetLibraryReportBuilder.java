/*
 * Builds a usage summary of the enterprise asset library. Inside a single read transaction it
 * counts projects, prompts and prompt templates in every collection, plus the number of
 * collections that are not "my assets" collections. Each asset type is an AssetCounter. Its lambda
 * queries the service, and its AssetCounts instance is the same object later placed in the report,
 * so counting writes straight into the report. Failures are logged rather than thrown: a failed
 * count for one collection skips only that count, and an IOException stops the loop but still
 * returns whatever was counted so far.
 */
package com.daltetra.dip.reports;

import com.daltetra.dip.enterpriseassetlibrary.CollectionKey;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;

public class EnterpriseAssetLibraryReportBuilder {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private EnterpriseAssetLibraryService enterpriseAssetLibraryService;

    public EnterpriseAssetLibraryReportBuilder() {
        // Fields are injected here during construction, so both services are set before
        // buildReport runs.
        SpringUtils.getInstance().autowire(this);
    }

    public ReportsManagementService.ReadyReport buildReport() {
        EnterpriseAssetLibraryReport report = build();
        // The report object is converted to JSON under a fixed report name.
        return new ReportsManagementService.ReadyReport("enterprise-asset-library-usage-summary", JSON.toJsonObject(report));
    }

    @NotNull
    private EnterpriseAssetLibraryReport build() {
        int collectionsCount = 0;

        AssetCounts projectsCounts = new AssetCounts();
        AssetCounts promptsCounts = new AssetCounts();
        AssetCounts promptTemplatesCounts = new AssetCounts();

        List<AssetCounter> assetCounters = new ArrayList<>();
        // The transaction stays open while the keys are listed and every count is taken;
        // try-with-resources closes it when the block ends.
        try (Transaction ignored = transactionService.beginRead()) {
            List<CollectionKey> collectionKeys = enterpriseAssetLibraryService.listAllCollectionKeys();

            // When projects are not allowed, no project counter is added and both project counts
            // stay zero in the report.
            if (enterpriseAssetLibraryService.isEnterpriseProjectsAllowed()) {
                assetCounters.add(new AssetCounter("projects", projectsCounts, key -> enterpriseAssetLibraryService.getProjects(key).size()));
            }
            assetCounters.add(new AssetCounter("prompts", promptsCounts, key -> enterpriseAssetLibraryService.getPrompts(key).size()));
            assetCounters.add(new AssetCounter("prompt templates", promptTemplatesCounts, key -> enterpriseAssetLibraryService.getPromptTemplates(key).size()));
            for(CollectionKey collectionKey : collectionKeys) {
                // For example, keys [my assets, A, B] give collectionsCount 2, while the assets in
                // all three are still counted.
                boolean isMyAssetsCollection = collectionKey.isMyAssetsCollection();
                if (!isMyAssetsCollection) {
                    collectionsCount++;
                }
                for (AssetCounter assetCounter : assetCounters) {
                    countAssets(collectionKey, isMyAssetsCollection, assetCounter);
                }
            }
        } catch (IOException e) {
            logger.error("Failed to build enterprise asset library report", e);
        }

        return new EnterpriseAssetLibraryReport(projectsCounts, promptsCounts, promptTemplatesCounts, collectionsCount);
    }

    private void countAssets(CollectionKey collectionKey, boolean isMyAssetsCollection, AssetCounter assetCounter) {
        try {
            // Exceptions are caught per collection and asset type, so one failing lookup does not
            // stop the counts for the others.
            int count = assetCounter.countByCollectionKey.apply(collectionKey);
            if (isMyAssetsCollection) {
                assetCounter.counts.myAssetsCount += count;
            } else {
                assetCounter.counts.customCount += count;
            }
        } catch (Exception e) {
            logger.error("Failed to get " + assetCounter.assetName + " on collection " + collectionKey, e);
        }
    }

    /**
     * Its public fields are what JSON.toJsonObject turns into the report payload.
     */
    private static class EnterpriseAssetLibraryReport {
        public int collectionsCount;
        public AssetCounts projects;
        public AssetCounts prompts;
        public AssetCounts promptTemplates;

        public EnterpriseAssetLibraryReport(AssetCounts projectsCounts, AssetCounts promptsCounts, AssetCounts promptTemplatesCounts, int collectionsCount) {
            this.collectionsCount = collectionsCount;
            this.projects = projectsCounts;
            this.prompts = promptsCounts;
            this.promptTemplates = promptTemplatesCounts;
        }
    }
    private static class AssetCounts {
        public int customCount;
        public int myAssetsCount;
    }

    /**
     * Lets the counting lambdas throw checked exceptions, which java.util.function.Function does
     * not allow.
     */
    private interface CollectionAssetCounter<T> {
        int apply(T key) throws Exception;
    }

    private static class AssetCounter {
        public final String assetName;
        public final AssetCounts counts;
        /**
         * Returns the number of assets of this type in the given collection; countAssets adds the
         * result to either myAssetsCount or customCount.
         */
        public final CollectionAssetCounter<CollectionKey> countByCollectionKey;

        private AssetCounter(String assetName, AssetCounts counts, CollectionAssetCounter<CollectionKey> countByCollectionKey) {
            this.assetName = assetName;
            this.counts = counts;
            this.countByCollectionKey = countByCollectionKey;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.usage.enterpriseassetlibrary");
}
