/*
 * Defines the catalog's Spring beans: one mappings analyzer per JSON schema resource, one index
 * manager each for the external, internal, column and page indexes, and a multi-index manager over
 * the internal and external ones, named ALIAS_NAME. Each single index manager is paired with the
 * analyzer built from the same schema. After injection, initIndex sets Lucene's global clause
 * limit, deletes the catalog data folder under DIP_HOME and subscribes to "backend-started". When
 * that event arrives, it publishes a LuceneInitIndexEvent if the catalog is enabled.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.notifications.backend.LuceneInitIndexEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.catalog.external.ExternalCatalogIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.internal.InternalCatalogIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.pages.PagesSettingsIndexingQueueHandler;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LuceneConfiguration {

    @Autowired
    private PubSubService pubSubService;

    /**
     * Read once when the class loads; defaults to true when the parameter is unset.
     */
    public static final boolean IS_CATALOG_ENABLED = DKUApp.getParams().getBoolParam("dku.catalog.enabled", true);

    // Schema path elements
    private static final String EXTERNAL_SCHEMA_FILE = "external/index-schema-external.json";
    private static final String INTERNAL_SCHEMA_FILE = "internal/index-schema-internal.json";
    private static final String COLUMN_SCHEMA_FILE = "internal/index-schema-column.json";
    private static final String PAGE_SCHEMA_FILE = "pages/index-schema-page.json";

    // Root index directory
    private static final String ROOT_INDEX_DIRECTORY = "/data-catalog/data/lucene/index/";

    // Index names
    private static final String EXTERNAL_INDEX_NAME = "external-connection-objects";
    private static final String INTERNAL_INDEX_NAME = "dss";
    private static final String COLUMN_INDEX_NAME = "dss-columns";
    private static final String PAGE_INDEX_NAME = "pages-settings";

    // Alias
    public static final String ALIAS_NAME = "catalog-index-alias";

    @PostConstruct
    public void initIndex() throws IOException {
        // A static setting, so the limit applies to every IndexSearcher in the JVM; it is 4096
        // unless dku.catalog.maxClauseCount is set.
        IndexSearcher.setMaxClauseCount(DKUApp.getParams().getIntParam("dku.catalog.maxClauseCount", 4096));

        File catalogFolder = new File(System.getProperty("DIP_HOME") + "/data-catalog/data");
        // Deletes the catalog data folder under DIP_HOME, which contains ROOT_INDEX_DIRECTORY and
        // so every index path used below.
        DKUFileUtils.deleteDirectory(catalogFolder);

        // The init event is published only after the backend reports it has started; with the
        // catalog disabled, no init event is published and only a warning is logged.
        pubSubService.subscribe("backend-started", backendStartedEvent -> {
            if (IS_CATALOG_ENABLED) {
                pubSubService.publish(new LuceneInitIndexEvent());
            } else {
                logger.warn("Indexing is disabled with [dku.catalog.enabled] and search results will be empty");
            }
        });
    }

    // MAPPINGS ANALYZERS

    @Bean("externalMappingsAnalyzer")
    public LuceneMappingsAnalyzer externalMappingsAnalyzer(){
        // Builds the analyzer from the external schema resource plus the facet, multivalued and
        // JSON field sets declared by the external handler.
        return new LuceneMappingsAnalyzer(
                "externalMappingsAnalyzer",
                getSchema(EXTERNAL_SCHEMA_FILE),
                ExternalCatalogIndexingQueueHandler.FACETS,
                ExternalCatalogIndexingQueueHandler.MULTIVALUED_FIELDS,
                ExternalCatalogIndexingQueueHandler.JSON_FIELDS
        );
    }

    @Bean("internalMappingsAnalyzer")
    public LuceneMappingsAnalyzer internalMappingsAnalyzer(){
        return new LuceneMappingsAnalyzer(
                "internalMappingsAnalyzer",
                getSchema(INTERNAL_SCHEMA_FILE),
                InternalCatalogIndexingQueueHandler.FACETS,
                InternalCatalogIndexingQueueHandler.MULTIVALUED_FIELDS,
                InternalCatalogIndexingQueueHandler.JSON_FIELDS
        );
    }

    @Bean("columnMappingsAnalyzer")
    public LuceneMappingsAnalyzer columnMappingsAnalyzer(){
        return new LuceneMappingsAnalyzer(
                "columnMappingsAnalyzer",
                getSchema(COLUMN_SCHEMA_FILE),
                InternalCatalogIndexingQueueHandler.FACETS_COLUMNS,
                InternalCatalogIndexingQueueHandler.MULTIVALUED_FIELDS_COLUMNS,
                InternalCatalogIndexingQueueHandler.JSON_FIELDS_COLUMNS
        );
    }

    @Bean("pageMappingsAnalyzer")
    public LuceneMappingsAnalyzer pageMappingsAnalyzer(){
        // Unlike the other analyzers, only a facet set is passed here, with no multivalued or JSON
        // field sets.
        return new LuceneMappingsAnalyzer(
                "pageMappingsAnalyzer",
                getSchema(PAGE_SCHEMA_FILE),
                PagesSettingsIndexingQueueHandler.FACETS
        );
    }


    @Bean("internalAndExternalMultiMappingsAnalyzer")
    public LuceneMultiMappingsAnalyzer internalAndExternalMultiMappingsAnalyzer(){
        // Lists internal before external, the same order as the managers given to the multi-index
        // manager below.
        return new LuceneMultiMappingsAnalyzer(
                "internalAndExternalMultiMappingsAnalyzer",
                new LuceneMappingsAnalyzer[]{internalMappingsAnalyzer(),externalMappingsAnalyzer()}
        );
    }

    // INDEX MANAGERS

    // External index
    @Bean("externalIndexManager")
    public LuceneSingleIndexManager externalIndexManager() throws IOException {
        // The index folder is DIP_HOME, then ROOT_INDEX_DIRECTORY, then the index name; e.g.
        // DIP_HOME /srv/dip gives
        // /srv/dip/data-catalog/data/lucene/index/external-connection-objects.
        return new LuceneSingleIndexManager(
                EXTERNAL_INDEX_NAME,
                Paths.get(System.getProperty("DIP_HOME") + ROOT_INDEX_DIRECTORY + EXTERNAL_INDEX_NAME),
                externalMappingsAnalyzer()
        );
    }

    // Internal index
    @Bean("internalIndexManager")
    public LuceneSingleIndexManager internalIndexManager() throws IOException {
        return new LuceneSingleIndexManager(
                INTERNAL_INDEX_NAME,
                Paths.get(System.getProperty("DIP_HOME") + ROOT_INDEX_DIRECTORY + INTERNAL_INDEX_NAME),
                internalMappingsAnalyzer()
        );
    }

    // Column index
    @Bean("columnIndexManager")
    public LuceneSingleIndexManager columnIndexManager() throws IOException {
        return new LuceneSingleIndexManager(
                COLUMN_INDEX_NAME,
                Paths.get(System.getProperty("DIP_HOME") + ROOT_INDEX_DIRECTORY + COLUMN_INDEX_NAME),
                columnMappingsAnalyzer()
        );
    }

    // Page index
    @Bean("pageIndexManager")
    public LuceneSingleIndexManager pageIndexManager() throws IOException {
        return new LuceneSingleIndexManager(
                PAGE_INDEX_NAME,
                Paths.get(System.getProperty("DIP_HOME") + ROOT_INDEX_DIRECTORY + PAGE_INDEX_NAME),
                pageMappingsAnalyzer()
        );
    }

    // Multi index
    @Bean("internalAndExternalMultiIndexManager")
    public LuceneMultiIndexManager internalAndExternalMultiIndexManager() throws IOException {
        // Under Spring's default proxying of @Configuration classes, calls to other @Bean methods
        // return the container's singletons, so these managers are the same instances as the named
        // beans.
        return new LuceneMultiIndexManager(
                ALIAS_NAME,
                internalAndExternalMultiMappingsAnalyzer(),
                internalIndexManager(),
                externalIndexManager()
        );
    }

    // Utils

    /**
     * Get the schema from path and returns it as String
     */
    private static String getSchema(String relativePath) {
        // A path without a leading slash resolves against this class's package. For example,
        // "internal/index-schema-internal.json" is read from
        // com/daltetra/dip/server/services/catalog/internal/.
        try (InputStream schemaInputStream = LuceneConfiguration.class.getResourceAsStream(relativePath)) {
            // getResourceAsStream returns null for a missing resource instead of throwing, so that
            // case is checked here; both failures surface as unchecked exceptions from the bean
            // method.
            if (schemaInputStream == null) {
                throw new IllegalArgumentException("No resource found at " + relativePath);
            }
            return IOUtils.toString(schemaInputStream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid path " + relativePath, e);
        }
    }

    /**
     * Static and declared last, it is set during class initialization, before the subscription
     * lambda above can use it.
     */
    private static final DKULogger logger = DKULogger.getLogger(LuceneConfiguration.class.getCanonicalName());
}
