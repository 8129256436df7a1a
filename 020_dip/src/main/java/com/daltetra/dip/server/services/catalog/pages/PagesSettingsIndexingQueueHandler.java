/*
 * Rebuilds a Lucene index of page settings when certain backend queue events arrive. On
 * "lucene-init-index" it waits the search service's initial delay, reloads the settings file and
 * indexes every page. On "page-settings-force-index-all" it first clears the index and then does
 * the same. Other event names are ignored. Indexing adds one document per page setting, commits
 * once at the end, and only then sets the inherited initialized flag.
 */
package com.daltetra.dip.server.services.catalog.pages;

import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.services.PagesSettingsSearchService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.AbstractSearchService;
import com.daltetra.dip.server.services.catalog.LuceneDocBuilder;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class PagesSettingsIndexingQueueHandler extends AbstractIndexingQueueHandler {

    @Autowired
    private PagesSettingsSearchService pagesSettingsSearchService;

    @Autowired
    @Qualifier(value = "pageMappingsAnalyzer")
    private LuceneMappingsAnalyzer pageLuceneMappingsAnalyzer;

    @Autowired
    @Qualifier(value = "pageIndexManager")
    private LuceneIndexManager pageIndexManager;

    private static final DKULogger logger = DKULogger.getLogger(PagesSettingsIndexingQueueHandler.class.getName());

    public static final Set<String> FACETS = Set.of("scope");

    public PagesSettingsIndexingQueueHandler() {
        super("pages-settings-queue-handler");
    }

    @Override
    public void handleQueueEvent(BackendEvent event) throws Exception {
        String name = event.getName();

        if ("lucene-init-index".equals(name)) {
            // Waits AbstractSearchService.INITIAL_DELAY milliseconds before the first indexing. An
            // interrupt during the sleep propagates as InterruptedException, so nothing gets
            // indexed.
            TimeUnit.MILLISECONDS.sleep(AbstractSearchService.INITIAL_DELAY);

            // The settings are reloaded before indexAll, so list() is read from the refreshed file
            // rather than from earlier state.
            pagesSettingsSearchService.refreshSettingsFile();
            indexAll();
        }
        else if ("page-settings-force-index-all".equals(name)) {
            logger.info("Force a re-index of all plugins/pages");

            // addDocument only appends, so the index is cleared first. Without this, a forced
            // re-index would leave the previous documents next to the new copies.
            pageIndexManager.clearIndex();

            pagesSettingsSearchService.refreshSettingsFile();
            indexAll();
        }
    }

    private void indexAll() throws IOException, InterruptedException {
        for (PagesSettingsSearchService.PageSettings pageSetting : pagesSettingsSearchService.list()) {
            indexPage(pageSetting);
        }
        logger.debug("Complete reindexing done");
        // A single commit after every page has been added. The searcher is refreshed once, not per
        // document.
        pageIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
        // Set only after the commit succeeds. If an exception is thrown while indexing or
        // committing, the flag keeps its previous value.
        initialized = true;
    }

    private void indexPage(PagesSettingsSearchService.PageSettings pageSettings) throws InterruptedException {
        LuceneDocBuilder doc = LuceneDocBuilder.from(PagesSettingsCatalogService.TYPE, pageLuceneMappingsAnalyzer);

        doc.addString("url", pageSettings.url);
        doc.addString("name", pageSettings.label);
        doc.addString("path", pageSettings.path);
        doc.addString("scope", pageSettings.scope);

        // A missing permission is replaced by a fixed marker string. That way every document still
        // gets a permission field whose value can be matched.
        String permission = pageSettings.permission == null ? "__DKU__NULL__VALUE__" : pageSettings.permission;
        doc.addString("permission", permission);

        pageIndexManager.addDocument(doc);
    }
}
