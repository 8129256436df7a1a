/*
 * Builds the "pages-settings" index, type "page", when Elasticsearch reports that it has started.
 * On that event it waits the base service's initial delay, creates the mappings from
 * "elasticsearch-schema.json", and indexes every page-settings entry listed by the search service.
 * Listing runs inside a read transaction, and documents go through the inherited bulk processor.
 * The index is then flushed and refreshed before initialized is set to true. Every other event is
 * ignored.
 */
package com.daltetra.dip.server.services.catalog.pages;

import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.services.PagesSettingsSearchService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.AbstractElasticsearchService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PagesSettingsIndexingQueueHandler extends AbstractIndexingQueueHandler {

	@Autowired
	private TransactionService transactionService;

	@Autowired
	private PagesSettingsSearchService pagesSettingsSearchService;

	private static final DKULogger logger = DKULogger.getLogger(PagesSettingsIndexingQueueHandler.class.getName());

	public PagesSettingsIndexingQueueHandler() {
		// The queue name is passed to the base handler.
		super("pages-settings-queue-handler");
	}

	/**
	 * The catalog search service uses these two constants to target the same index and type.
	 */
	public final static String INDEX_NAME = "pages-settings";
	public final static String TYPE = "page";

	@Override
	public void handleQueueEvent(BackendEvent event) throws Exception {
		switch (event.getName()) {
			case "elasticsearch-server-started":
				// Mappings are created only after this delay. An interrupt during the sleep
				// propagates as InterruptedException.
				TimeUnit.MILLISECONDS.sleep(AbstractElasticsearchService.INITIAL_DELAY);
				createMappings(INDEX_NAME, "elasticsearch-schema.json");
				indexAll();
				break;
			default:
				break;
		}
	}

	private void indexAll() throws IOException, ExecutionException, InterruptedException {
		List<PagesSettingsSearchService.PageSettings> pageSettings;
		// The transaction covers only the listing. Indexing runs after it closes.
		try (Transaction transaction = transactionService.beginRead()) {
			pageSettings = pagesSettingsSearchService.list();
		}
		for (PagesSettingsSearchService.PageSettings page : pageSettings) {
			indexPage(page);
		}
		logger.debug("Complete reindexing done: flushing");
		flushProcessorAndRefreshIndex(INDEX_NAME);
		// This is reached only when every page has been added and the index has been flushed and
		// refreshed. Any exception on the way leaves the flag unchanged.
		initialized = true;
	}

	private void indexPage(PagesSettingsSearchService.PageSettings page) throws IOException {
		XContentBuilder xcb = XContentFactory.jsonBuilder()
			.startObject()
			.field("url", page.url)
			.field("name", page.label)
			.field("path", page.path)
			.field("scope", page.scope)
			.field("permission", page.permission);

		// No document id is set, so Elasticsearch assigns one to each document. Requests are
		// queued on the bulk processor, not sent one by one.
		getBulkProcessor().add(getClient().prepareIndex(INDEX_NAME, TYPE).setSource(xcb.endObject()).request());
	}
}
