/*
 * Fills the page settings Lucene index from the page list that PagesSettingsSearchService gives
 * after it refreshes its settings file, running in response to queue events. The init event waits
 * a fixed delay and then indexes everything into the index as it stands, while the force event
 * clears the index first. Each page becomes one document whose fields are the ones
 * PagesSettingsCatalogService searches, filters and scores on. The writer is committed once after
 * the last page, and only then is initialized set.
 */
package com.daltetra.dip.server.services.catalog.pages;

import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.services.PagesSettingsSearchService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.AbstractSearchService;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.lucene.document.Document;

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
    @Qualifier("pageMappingsAnalyzer")
    private LuceneMappingsAnalyzer pageLuceneMappingsAnalyzer;
    @Autowired
    @Qualifier("pageIndexManager")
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
            // Waits INITIAL_DELAY milliseconds before the first indexing.
            TimeUnit.MILLISECONDS.sleep(AbstractSearchService.INITIAL_DELAY);
            // The settings file is refreshed before indexAll lists the pages, so the list matches
            // the file.
            pagesSettingsSearchService.refreshSettingsFile();
            indexAll();
        } else if ("page-settings-force-index-all".equals(name)) {
            logger.info("Force a re-index of all plugins/pages");
            // Clearing before rebuilding keeps removed pages from staying in the index; the init
            // path does not clear.
            pageIndexManager.clearIndex();
            pagesSettingsSearchService.refreshSettingsFile();
            indexAll();
        }
    }

    private void indexAll() throws IOException {
        for (PagesSettingsSearchService.PageSettings page : pagesSettingsSearchService.list()) {
            indexPage(page);
        }

        logger.debug("Complete reindexing done");
        // The commit happens once for the whole batch, and initialized is set only after it
        // returns. An exception from any page or from the commit leaves initialized unchanged.
        pageIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
        initialized = true;
    }

    private void indexPage(PagesSettingsSearchService.PageSettings page) throws IOException {
        Document doc = new Document();
        pageLuceneMappingsAnalyzer.indexStringField(doc,"url", page.url, PagesSettingsCatalogService.TYPE);
        pageLuceneMappingsAnalyzer.indexStringField(doc,"name", page.label, PagesSettingsCatalogService.TYPE);
        pageLuceneMappingsAnalyzer.indexStringField(doc,"path", page.path, PagesSettingsCatalogService.TYPE);
        pageLuceneMappingsAnalyzer.indexStringField(doc,"scope", page.scope, PagesSettingsCatalogService.TYPE);
        // A null permission is stored as the marker that getSecurityQuery always accepts, which
        // makes the page visible to everyone.
        pageLuceneMappingsAnalyzer.indexStringField(doc,"permission", page.permission == null ? "__DKU__NULL__VALUE__" : page.permission, PagesSettingsCatalogService.TYPE);
        // Tags each document with PagesSettingsCatalogService.TYPE.
        pageLuceneMappingsAnalyzer.indexStringField(doc,"_type", PagesSettingsCatalogService.TYPE,  PagesSettingsCatalogService.TYPE);
        pageIndexManager.addDocument(doc);
    }

    public static final String INDEX_NAME = "pages-settings";
    public static final String TYPE = "page";
}
