/*
 * Maintains the "pages-settings" Elasticsearch index that PagesSettingsCatalogService searches. On
 * an Elasticsearch start event, or a force re-index event, it recreates the index mappings and
 * pushes every PageSettings from PagesSettingsSearchService through the bulk processor. Indexing
 * ends with a flush and refresh before the handler is marked initialized.
 */
package com.daltetra.dip.server.services.catalog.pages;

import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.services.PagesSettingsSearchService;
import com.daltetra.dip.server.services.catalog.AbstractElasticsearchService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PagesSettingsIndexingQueueHandler extends AbstractIndexingQueueHandler {

    private static final DKULogger logger = DKULogger.getLogger(PagesSettingsIndexingQueueHandler.class.getName());

    @Autowired
    private PagesSettingsSearchService pagesSettingsSearchService;

    public static final String INDEX_NAME = "pages-settings";
    /**
     * This type name is used both to index documents here and to search them in
     * PagesSettingsCatalogService.
     */
    public static final String TYPE = "page";

    public PagesSettingsIndexingQueueHandler() {
        super("pages-settings-queue-handler");
    }

    @Override
    public void handleQueueEvent(BackendEvent event) throws Exception {
        String name = event.getName();
        // Mappings are created before indexAll so that documents are indexed against the schema
        // from elasticsearch-schema.json.
        if ("elasticsearch-server-started".equals(name)) {
            // Server has just started: wait the initial delay, then create the index
            TimeUnit.MILLISECONDS.sleep(AbstractElasticsearchService.INITIAL_DELAY);
            createMappings(INDEX_NAME, "elasticsearch-schema.json");
            pagesSettingsSearchService.refreshSettingsFile();
            indexAll();
        } else if ("page-settings-force-index-all".equals(name)) {
            logger.info("Force a re-index of all plugins/pages");
            // The delete is sent asynchronously, and the settings file is refreshed while it runs.
            // The wait then allows up to 5 seconds for the delete before the mappings are
            // recreated; a slower delete throws a TimeoutException out of this handler.
            ActionFuture<DeleteIndexResponse> future = getClient().admin().indices().delete(new DeleteIndexRequest(INDEX_NAME));
            pagesSettingsSearchService.refreshSettingsFile();
            future.get(5, TimeUnit.SECONDS);
            createMappings(INDEX_NAME, "elasticsearch-schema.json");
            indexAll();
        }
    }

    /**
     * Documents are only queued in the bulk processor, so the flush and refresh are needed before
     * they can be searched. initialized is set only after that step succeeds.
     */
    private void indexAll() throws IOException, InterruptedException {
        List<PagesSettingsSearchService.PageSettings> pageSettings = pagesSettingsSearchService.list();
        for(PagesSettingsSearchService.PageSettings page : pageSettings) {
            indexPage(page);
        }

        logger.debug("Complete reindexing done: flushing");
        flushProcessorAndRefreshIndex(INDEX_NAME);
        initialized = true;
    }

    private void indexPage(PagesSettingsSearchService.PageSettings page) throws IOException {
        // The page label is stored as "name", which is the field the search boosts. The "scope"
        // value feeds the scope facet and post filter.
        XContentBuilder xcb = XContentFactory.jsonBuilder()
            .startObject()
            .field("url", page.url)
            .field("name", page.label)
            .field("path", page.path)
            .field("scope", page.scope)
            .field("permission", page.permission);

        addToBulkProcessor(getClient().prepareIndex(INDEX_NAME, TYPE).setSource(xcb.endObject()).request());
    }

}
