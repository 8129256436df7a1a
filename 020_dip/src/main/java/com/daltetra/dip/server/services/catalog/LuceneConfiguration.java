/*
 * Builds the Spring beans for the catalog's Lucene search: one mappings analyzer per JSON schema,
 * one single-index manager per on-disk index, and a multi-index manager that searches the internal
 * and external indexes under one alias. Each analyzer gets its schema text from a classpath
 * resource read by getSchema. Each manager gets its own directory under DIP_HOME. At startup
 * initIndex wipes the catalog data directory and subscribes to backend-started, on which it
 * publishes LuceneInitIndexEvent so indexing starts again from empty.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.notifications.backend.LuceneInitIndexEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.catalog.docportal.PythonDocPortalIndexingQueueHandler;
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

    /**
     * Read once when the class loads, defaulting to true.
     */
    public static boolean IS_CATALOG_ENABLED = DKUApp.getParams().getBoolParam("dku.catalog.enabled", true);

	@Autowired
	private PubSubService pubSubService;

    private static final String DOC_PORTAL_SCHEMA_FILE = "docportal/index-schema-docportal.json";
    private static final String DOC_PORTAL_INDEX_NAME = "docportal";
    private static final String EXTERNAL_SCHEMA_FILE = "external/index-schema-external.json";
    private static final String INTERNAL_SCHEMA_FILE = "internal/index-schema-internal.json";
    private static final String COLUMN_SCHEMA_FILE = "internal/index-schema-column.json";
    private static final String PAGE_SCHEMA_FILE = "pages/index-schema-page.json";
    /**
     * Lies inside the data-catalog/data directory that initIndex deletes, so each index directory
     * below is emptied on every startup.
     */
    private static final String ROOT_INDEX_DIRECTORY = "/data-catalog/data/lucene/index/";
    private static final String EXTERNAL_INDEX_NAME = "external-connection-objects";
    private static final String INTERNAL_INDEX_NAME = "dss";
    private static final String COLUMN_INDEX_NAME = "dss-columns";
    private static final String PAGE_INDEX_NAME = "pages-settings";
    public static final String ALIAS_NAME = "catalog-index-alias";

    @PostConstruct
    public void initIndex() throws IOException {
        // The clause limit is a static Lucene setting, so this value, default 4096, applies to
        // every IndexSearcher in the JVM.
        IndexSearcher.setMaxClauseCount(DKUApp.getParams().getIntParam("dku.catalog.maxClauseCount", 4096));

        // Indexes are rebuilt from scratch once the backend has started
        File dataDir = new File(System.getProperty("DIP_HOME") + "/data-catalog/data");
        // Runs during bean initialization, ahead of the backend-started event; with DIP_HOME unset
        // the path begins with the text null.
        DKUFileUtils.deleteDirectory(dataDir);
        // When the catalog is disabled nothing is published, so the indexes deleted above stay
        // empty.
        pubSubService.subscribe("backend-started", backendStartedEvent -> {
            if (IS_CATALOG_ENABLED) {
                pubSubService.publish(new LuceneInitIndexEvent());
            } else {
                logger.warn("Indexing is disabled with [dku.catalog.enabled] and search results will be empty");
            }
        });
    }

    @Bean("externalMappingsAnalyzer")
    public LuceneMappingsAnalyzer externalMappingsAnalyzer() {
        return new LuceneMappingsAnalyzer("externalMappingsAnalyzer",
                                getSchema(EXTERNAL_SCHEMA_FILE),
                                ExternalCatalogIndexingQueueHandler.FACETS,
                                ExternalCatalogIndexingQueueHandler.MULTIVALUED_FIELDS,
                                ExternalCatalogIndexingQueueHandler.JSON_FIELDS
        );
    }

    @Bean("internalMappingsAnalyzer")
    public LuceneMappingsAnalyzer internalMappingsAnalyzer() {
        return new LuceneMappingsAnalyzer("internalMappingsAnalyzer",
                                getSchema(INTERNAL_SCHEMA_FILE),
                                InternalCatalogIndexingQueueHandler.FACETS,
                                InternalCatalogIndexingQueueHandler.MULTIVALUED_FIELDS,
                                InternalCatalogIndexingQueueHandler.JSON_FIELDS
        );
    }

    @Bean("columnMappingsAnalyzer")
    public LuceneMappingsAnalyzer columnMappingsAnalyzer() {
        return new LuceneMappingsAnalyzer("columnMappingsAnalyzer",
                                getSchema(COLUMN_SCHEMA_FILE),
                                InternalCatalogIndexingQueueHandler.FACETS_COLUMNS,
                                InternalCatalogIndexingQueueHandler.MULTIVALUED_FIELDS_COLUMNS,
                                InternalCatalogIndexingQueueHandler.JSON_FIELDS_COLUMNS
        );
    }

    @Bean("pageMappingsAnalyzer")
    public LuceneMappingsAnalyzer pageMappingsAnalyzer() {
        // The page and doc-portal analyzers pass only a facet list, with no multivalued or JSON
        // field lists.
        return new LuceneMappingsAnalyzer("pageMappingsAnalyzer",
                                getSchema(PAGE_SCHEMA_FILE),
                                PagesSettingsIndexingQueueHandler.FACETS
        );
    }

    @Bean("pythonDocPortalMappingsAnalyzer")
    public LuceneMappingsAnalyzer pythonDocPortalMappingsAnalyzer() {
        return new LuceneMappingsAnalyzer("pythonDocPortalMappingsAnalyzer",
                                getSchema(DOC_PORTAL_SCHEMA_FILE),
                                PythonDocPortalIndexingQueueHandler.FACETS
        );
    }

    @Bean("internalAndExternalMultiMappingsAnalyzer")
    public LuceneMultiMappingsAnalyzer internalAndExternalMultiMappingsAnalyzer() {
        // Inside a @Configuration class these calls return the container's singleton analyzers, so
        // the multi analyzer shares the instances used by the single index managers.
        return new LuceneMultiMappingsAnalyzer("internalAndExternalMultiMappingsAnalyzer",
                new LuceneMappingsAnalyzer[] {internalMappingsAnalyzer(), externalMappingsAnalyzer()});
    }

    // Single index manager for external catalog search
    @Bean("externalIndexManager")
    public LuceneSingleIndexManager externalIndexManager() throws IOException {
        return new LuceneSingleIndexManager(
            EXTERNAL_INDEX_NAME,
            Paths.get(System.getProperty("DIP_HOME")+ROOT_INDEX_DIRECTORY+EXTERNAL_INDEX_NAME),
            externalMappingsAnalyzer()
        );
    }

    // Single index manager for internal catalog search
    @Bean("internalIndexManager")
    public LuceneSingleIndexManager internalIndexManager() throws IOException {
        return new LuceneSingleIndexManager(
            INTERNAL_INDEX_NAME,
            Paths.get(System.getProperty("DIP_HOME")+ROOT_INDEX_DIRECTORY+INTERNAL_INDEX_NAME),
            internalMappingsAnalyzer()
        );
    }

    // Single index manager for column internal objects
    @Bean("columnIndexManager")
    public LuceneSingleIndexManager columnIndexManager() throws IOException {
        return new LuceneSingleIndexManager(
                COLUMN_INDEX_NAME,
                Paths.get(System.getProperty("DIP_HOME")+ROOT_INDEX_DIRECTORY+COLUMN_INDEX_NAME),
                columnMappingsAnalyzer()
        );
    }

    // Single index manager for pages settings
    @Bean("pageIndexManager")
    public LuceneSingleIndexManager pageIndexManager() throws IOException {
        return new LuceneSingleIndexManager(
                PAGE_INDEX_NAME,
                Paths.get(System.getProperty("DIP_HOME")+ROOT_INDEX_DIRECTORY+PAGE_INDEX_NAME),
                pageMappingsAnalyzer()
        );
    }

    // Single index manager for Python documentation portal
    @Bean("pythonDocPortalIndexManager")
    public LuceneSingleIndexManager pythonDocPortalIndexManager() throws IOException {
        return new LuceneSingleIndexManager(
                DOC_PORTAL_INDEX_NAME,
                Paths.get(System.getProperty("DIP_HOME") + ROOT_INDEX_DIRECTORY + DOC_PORTAL_INDEX_NAME),
                pythonDocPortalMappingsAnalyzer()
        );
    }

    // Multi index manager for unified search on internal and external catalogs
    @Bean("internalAndExternalMultiIndexManager")
    public LuceneMultiIndexManager internalAndExternalMultiIndexManager() throws IOException {
        // Receives the same internal and external manager singletons and multi analyzer bean
        // defined above, not new instances.
        return new LuceneMultiIndexManager(
            ALIAS_NAME,
            internalAndExternalMultiMappingsAnalyzer(),
            internalIndexManager(),
            externalIndexManager()
        );
    }

    /**
     * A relative path resolves against this class's package, so
     * docportal/index-schema-docportal.json is read from
     * com/daltetra/dip/server/services/catalog/docportal/. A missing resource or a read error
     * throws IllegalArgumentException, which fails creation of the analyzer bean.
     */
    private static String getSchema(String relativePath) {
        try (InputStream schemaInputStream = LuceneConfiguration.class.getResourceAsStream(relativePath)) {
            if (schemaInputStream == null) {
                throw new IllegalArgumentException("No resource found at " + relativePath);
            }
            return IOUtils.toString(schemaInputStream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid path " + relativePath, e);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger(LuceneConfiguration.class.getCanonicalName());
}
