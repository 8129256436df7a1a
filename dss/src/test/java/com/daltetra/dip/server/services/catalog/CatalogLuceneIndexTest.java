/*
 * Loads the page mappings once from a resource and builds page documents from them for in-memory
 * Lucene indexes. Two tests use a ByteBuffersDirectory. One checks that the buffered indexer
 * commits again after a later write, polling through committedDocs. The other indexes two pages
 * and runs a boosted multi-field prefix search. The remaining tests need no index: they cover
 * connection messages saved through a proxy DAO, the mapping from GenAI taggable types to indexed
 * kinds, the debounce executor after a throwing action, and the indexed kind of a GenAI evaluation
 * store reference.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.ConnectionMetadataDAO;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.server.services.ConnectionMetadataService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.IndexableTypeUtils;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.util.DebounceExecutor;
import com.daltetra.dss.shadelib.org.apache.lucene.index.DirectoryReader;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexWriter;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexWriterConfig;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TopDocs;
import com.daltetra.dss.shadelib.org.apache.lucene.store.ByteBuffersDirectory;
import com.daltetra.dss.shadelib.org.apache.lucene.store.Directory;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The catalog's Lucene index: buffered writes are committed, searches rank by field boosts, and a reindex keeps each connection's messages */
class CatalogLuceneIndexTest {
    /**
     * Shared by every test and set once in mappings before any test runs.
     */
    static LuceneMappingsAnalyzer pages;

    @BeforeAll
    static void mappings(@TempDir Path home) throws Exception {
        DKUApp.configureNoConfig(home.toString(), home.toString());
        // getResourceAsStream resolves the relative name against this class's package, so the
        // schema file sits next to this test.
        String schema = IOUtils.toString(CatalogLuceneIndexTest.class.getResourceAsStream("pages/index-schema-page.json"), StandardCharsets.UTF_8);
        pages = new LuceneMappingsAnalyzer("pageMappingsAnalyzer", schema, Set.of());
    }

    static LuceneDocBuilder page(String id, String name, String path) {
        // Each page carries an id plus name and path fields, which are the two fields the boost
        // test searches.
        return LuceneDocBuilder.from("page", pages, id).addString("name", name).addString("path", path);
    }

    /** Waits up to 3 s for the expected number of committed documents, and returns the last count */
    static int committedDocs(Directory directory, int expected) throws Exception {
        // Starts at 0 because no index exists before the first commit. If the expected count of 2
        // never arrives, the method returns after 30 polls, whatever count it last read.
        int n = 0;
        // Polls every 100 ms, at most 30 times, and stops as soon as the count equals the expected
        // one.
        for (int i = 0; i < 30 && n != expected; i++) {
            Thread.sleep(100);
            if (DirectoryReader.indexExists(directory)) {
                try (DirectoryReader reader = DirectoryReader.open(directory)) {
                    n = reader.numDocs();
                }
            }
        }
        return n;
    }

    @Test
    void timedCommitRunsAgainForLaterWrites() throws Exception {
        try (Directory directory = new ByteBuffersDirectory();
             IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(pages.getPerFieldAnalyzerWrapper()));
             LuceneBufferedIndexer indexer = new LuceneBufferedIndexer(writer, pages, "pages", 1000, 1, 100)) {
            // Each add is followed by a wait for its commit, so the later count of 2 shows that
            // another commit ran after the first one had finished.
            indexer.add(page("a", "Sales", "/home"));
            assertEquals(1, committedDocs(directory, 1));
            indexer.add(page("b", "Costs", "/home"));
            assertEquals(2, committedDocs(directory, 2));
        }
    }

    @Test
    void prefixSearchAppliesFieldBoosts() throws Exception {
        try (Directory directory = new ByteBuffersDirectory()) {
            try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(pages.getPerFieldAnalyzerWrapper()))) {
                // The page inPath has the prefix only in its path, and inName has it only in its
                // name.
                pages.addDocument(writer, page("inPath", "Home", "/reports"));
                pages.addDocument(writer, page("inName", "Reports", "/home"));
            }
            Map<String, Float> boosts = Map.of("name", 4f, "path", 1f);
            CustomMultiFieldQueryParser parser = new CustomMultiFieldQueryParser(boosts.keySet().toArray(new String[]{}),
                    pages.getPerFieldAnalyzerWrapper(), boosts, Map.of(), new CustomMultiFieldQueryParser.ParserOptions(false, false));
            // The prefix query matches both pages, one through its name and the other through its
            // path.
            Query query = parser.parse("rep*");
            try (DirectoryReader reader = DirectoryReader.open(directory)) {
                IndexSearcher searcher = new IndexSearcher(reader);
                TopDocs top = searcher.search(query, 10);
                assertEquals(2, top.scoreDocs.length);
                // The name match ranks first with a strictly higher score, so the boost decides
                // the order and not a tie.
                assertEquals("inName", searcher.storedFields().document(top.scoreDocs[0].doc).get(LuceneMappingsAnalyzer.FIELD_ID));
                assertTrue(top.scoreDocs[0].score > top.scoreDocs[1].score);
            }
        }
    }

    @Test
    void reindexMessagesOfAConnectionWithoutMetadataAreSaved() throws Exception {
        List<ConnectionMetadataDAO.ConnectionMetadata> saved = new ArrayList<>();
        ConnectionMetadataDAO dao = (ConnectionMetadataDAO) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ConnectionMetadataDAO.class}, (p, m, a) -> {
            switch (m.getName()) {
                // getAll answers an empty map, so pg has no stored metadata before its messages
                // are saved.
                case "getAll": return new HashMap<String, ConnectionMetadataDAO.ConnectionMetadata>();
                case "save":
                    // save receives a collection, and every entry in it is recorded for the
                    // assertions.
                    for (Object cm : (Collection<?>) a[0]) {
                        saved.add((ConnectionMetadataDAO.ConnectionMetadata) cm);
                    }
                    return null;
                default: throw new UnsupportedOperationException(m.getName());
            }
        });
        ConnectionMetadataService service = new ConnectionMetadataService();
        Field daoField = ConnectionMetadataService.class.getDeclaredField("connectionMetadataDAO");
        daoField.setAccessible(true);
        daoField.set(service, dao);

        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        messages.addMessage(InfoMessage.warning("Table skipped", "orders"));
        service.saveMessages(Map.of("pg", messages));
        assertEquals(1, saved.size());
        assertEquals("pg", saved.get(0).dssConnectionName);
        // The service creates a metadata entry for pg that holds the very same messages object,
        // not a copy.
        assertSame(messages, saved.get(0).messages);
    }

    /** The GenAI taggable types that the reverse mapping gives back are searched under both of their indexed kinds */
    @Test
    void genAiTaggableTypesHaveTheirIndexedKinds() {
        // List equality checks order as well as content: the model kind comes first, then the
        // GenAI kind.
        assertEquals(List.of(IndexableType.MODEL_EVALUATION_STORE, IndexableType.GENAI_EVALUATION_STORE),
                IndexableTypeUtils.getPossibleIndexableTypes(TaggableType.GENAI_EVALUATION_STORE));
        assertEquals(List.of(IndexableType.MODEL_COMPARISON, IndexableType.GENAI_COMPARISON),
                IndexableTypeUtils.getPossibleIndexableTypes(TaggableType.GENAI_COMPARISON));
    }

    /** The indexing queue's debounce runner survives an action that throws: the next action still runs */
    @Test
    void debounceRunnerGoesOnAfterAFailingAction() {
        DebounceExecutor executor = new DebounceExecutor("test", 60_000);
        AtomicInteger runs = new AtomicInteger();
        // assertTimeoutPreemptively fails after 5 seconds, so a runner stuck after the failure
        // ends the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            executor.addAction("failing", () -> { throw new IllegalStateException("index failed"); });
            executor.executePending();
            executor.addAction("later", runs::incrementAndGet);
            executor.close();
        });
        // runs is 1 only if the action added after the failure ran by the time close returned.
        assertEquals(1, runs.get());
    }

    /** A reference to a GenAI evaluation store (a discussion's object, say) takes the indexed kind of the store that it names */
    @Test
    void genAiEvaluationStoreRefTakesTheIndexedKindOfItsStore() throws Exception {
        ModelEvaluationStore store = new ModelEvaluationStore();
        store.mesFlavor = ModelEvaluationStore.ModelEvaluationStoreFlavor.LLM;
        // The anonymous subclass returns the LLM-flavoured store for any project key and id, so
        // the reference's kind can only come from that store's flavour.
        ModelEvaluationStoresCRUDService stores = new ModelEvaluationStoresCRUDService() {
            @Override
            public ModelEvaluationStore getMandatory(String projectKey, String id) {
                return store;
            }
        };
        assertEquals(IndexableType.GENAI_EVALUATION_STORE, IndexableTypeUtils.getIndexableTypeFromTaggableObjectRef(
                new TaggableObjectsService.TaggableObjectRef("P1", TaggableType.GENAI_EVALUATION_STORE, "s1"), null, stores, null));
    }
}
