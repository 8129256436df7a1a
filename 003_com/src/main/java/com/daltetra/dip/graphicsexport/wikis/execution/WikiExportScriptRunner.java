/*
 * Configures the export script that ExportScriptRunner launches for wiki exports. The constructor
 * subscribes to the script's output so that lines carrying the progress marker report an exported
 * article count into progressState. getScriptConfig serializes the wiki home URL, the paper
 * format, the timeout, the output directory and the article tree. Each article entry holds only
 * its id and its children, nested like the export targets.
 */
package com.daltetra.dip.graphicsexport.wikis.execution;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.graphicsexport.execution.ExportScriptRunner;
import com.daltetra.dip.graphicsexport.model.EnrichedExport;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.graphicsexport.wikis.model.WikiEnrichedExport;
import com.daltetra.dip.graphicsexport.wikis.model.WikiExportTarget;
import com.daltetra.dip.server.services.InternalAPIKeysService;
import com.daltetra.dip.utils.DKUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WikiExportScriptRunner extends ExportScriptRunner {
    /**
     * The observer forwards the exported count to progressState unchanged.
     */
    public WikiExportScriptRunner(EnrichedExport export, File exportDirectory, InternalAPIKeysService.APIKey apiKey, final FutureProgressState progressState) {
        super(export, exportDirectory, apiKey);

        ExportScriptRunner.ExportProgressObserver progressObserver = new ExportScriptRunner.ExportProgressObserver() {
            @Override
            public void update(int exportedCount) throws InterruptedException {
                progressState.set(exportedCount);
            }
        };
        // The subscription is built from the same marker string returned by getLogProgressMarker.
        DKUtils.ExecSubscription progressSubscription = new ProgressSubscription(progressObserver, getLogProgressMarker());
        outputSubscriptions.add(progressSubscription);
    }

    @Override
    protected String getScriptFileName() {
        return "export-wiki.js";
    }

    @Override
    protected String getLogProgressMarker() {
        // Output lines containing this text are counted as exported articles by the progress
        // subscription.
        return "Successfully exported wiki article";
    }

    @Override
    protected ScriptConfig getScriptConfig() {
        // Assumes the export passed to the constructor is a WikiEnrichedExport; any other type
        // fails this cast.
        WikiEnrichedExport wikiExport = (WikiEnrichedExport)export;

        Config result = new Config();
        result.urlsRequiringAuthentication = getUrlsRequiringAuthentication();
        result.browserSandBoxing = export.browserSandBoxing;
        // Defaults to 0 when the property is not set.
        result.pageDefaultTimeout = ApplicationConfigurator.getProperty("dku.exports.puppeteer.pageDefaultTimeout", 0);
        result.outputDirectory = exportDirectory.getAbsolutePath();
        result.wikiHomeURL = wikiExport.wikiHomeURL;
        // Only four paper sizes map to format names; any other size throws
        // IllegalArgumentException.
        result.format = getFormatString(export.format.paperSize);
        result.articles = new ArrayList<>();
        for (WikiExportTarget article : wikiExport.articles) {
            result.articles.add(new Article(article.article.id, getChildrenRecursively(article)));
        }
        return result;
    }

    private String getFormatString(ExportFormat.PaperSize paperSize) {
        switch (paperSize) {
            case US_LETTER:
                return "Letter";
            case LEDGER:
                return "Ledger";
            case A4:
                return "A4";
            case A3:
                return "A3";
            default:
                throw new IllegalArgumentException("Paper size " + paperSize.toString() + " is not supported for Wiki Export");
        }
    }

    /**
     * Builds the nested id tree depth-first; a target with no children yields an empty list rather
     * than null.
     */
    private List<Article> getChildrenRecursively(WikiExportTarget target) {
        List<Article> children = new ArrayList<>();
        for (WikiExportTarget child : target.children) {
            children.add(new Article(child.article.id, getChildrenRecursively(child)));
        }
        return children;
    }

    private static class Config extends ScriptConfig {
        public String wikiHomeURL;
        public String format;
        public List<Article> articles;
    }

    /**
     * Script-side article entry; this code sets id and children, while url is never assigned here.
     */
    private static class Article {
        public String id;
        public String url;
        public List<Article> children;

        Article(String id, List<Article> children) {
            this.id = id;
            this.children = children;
        }
    }
}
