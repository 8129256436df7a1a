/*
 * Runs a catalog keyword search and turns its hits into dataset and indexed-table metadata. The
 * keywords become a Lucene query through the semantic search service, and that query runs against
 * the internal catalog with a clamped result limit. Dataset hits are loaded inside one read
 * transaction, together with the data collections listing and each dataset's steward display name.
 * Table hits are mapped straight from their hit records. Both lists are returned in a
 * SearchResponse that can be serialized to JSON.
 */
package com.daltetra.dip.aigenerations;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datacollections.DataCollectionsByItem;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.semanticsearch.ItemMetadata;
import com.daltetra.dip.semanticsearch.SemanticSearchService;
import com.daltetra.dip.server.datasets.DataStewardService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.server.services.catalog.internal.IInternalDataCatalogService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.lucene.search.MatchNoDocsQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildLuceneSearchService {
    @Autowired
    private IInternalDataCatalogService internalDataCatalogService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private DataCollectionsService dataCollectionsService;
    @Autowired
    private UsersService usersService;
    @Autowired
    private SemanticSearchService semanticSearchService;

    /**
     * Used when the caller passes no limit, or a limit of zero or less.
     */
    public static final int DEFAULT_LIMIT = 50;
    /**
     * Upper bound on hits requested from the catalog, applied even to explicit limits.
     */
    public static final int MAX_LIMIT = 200;

    public SearchResponse search(
            AuthCtx authCtx,
            Integer limit,
            AISemanticSearchQueryAugmentationService.KeywordExtractionResponse keywords
    ) throws Exception {
        // Keywords are required; a null value is rejected before any query is built.
        if (keywords == null) {
            throw new IllegalArgumentException("Missing keywords");
        }

        // Use existing service logic to build Lucene query
        Query luceneQuery = semanticSearchService.buildLuceneQuery(keywords);
        // A query that can match nothing returns an empty, successful response at once, skipping
        // the catalog search and the transaction.
        if (luceneQuery instanceof MatchNoDocsQuery) {
            return new SearchResponse(true, List.of(), List.of(), null);
        }

        // For example, null, 0 or -5 give 50, 30 stays 30, and 500 is capped to 200.
        int normalizedLimit = DEFAULT_LIMIT;
        if (limit != null && limit > 0) {
            normalizedLimit = limit;
        }
        normalizedLimit = Math.min(normalizedLimit, MAX_LIMIT);

        // The search runs without highlighting and is given the caller's auth context.
        LuceneResponseWrapper luceneResults = internalDataCatalogService.searchNoHighlight(
                luceneQuery,
                Collections.emptyMap(),
                authCtx,
                new IInternalDataCatalogService.Options(normalizedLimit, true, false, false)
        );

        // Fetch datasets referenced in search hits
        List<SerializedDataset> datasets = new ArrayList<>();
        DataCollectionsByItem dataCollectionsByItem;
        Map<String, String> dataStewardByDataset = new HashMap<>();

        // Dataset loads and the collections listing share one read transaction, which
        // try-with-resources closes before the metadata is built.
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            dataCollectionsByItem = dataCollectionsService.listByItemNoThrowsUnsafe();

            // Only hits of the dataset index type are kept, and each is located by the projectKey
            // and name fields of its source.
            luceneResults.hits.stream()
                    .filter(h -> IndexableType.DATASET.index().equals(h._type))
                    .map(h -> new DatasetLocUtils.DatasetLoc((String) h._source.get("projectKey"), (String) h._source.get("name")))
                    .forEach(dl -> {
                        // A failure for one dataset is swallowed so the others still return. If
                        // the failure comes after the dataset is added, it stays listed but gets
                        // no steward entry.
                        try {
                            var serializedDataset = datasetsDAO.getMandatoryUnsafe(dl);
                            datasets.add(serializedDataset);
                            String dataStewardLogin = DataStewardService.getDataStewardLoginOrDefault(serializedDataset);
                            // No steward login means no user lookup and a null display name.
                            PublicUser dataStewardUser = dataStewardLogin == null ? null : usersService.getPublicUser(dataStewardLogin);
                            // The display name falls back from displayName to login to email. For
                            // example, a blank displayName and a login of "jdoe" give "jdoe".
                            String dataStewardDisplayName = dataStewardUser == null ? null
                                    : StringUtils.defaultIfBlank(
                                            dataStewardUser.displayName,
                                            StringUtils.defaultIfBlank(dataStewardUser.login, dataStewardUser.email)
                                    );
                            // Keyed by dataset full name. A missing or blank name is stored as an
                            // empty string rather than null.
                            dataStewardByDataset.put(serializedDataset.getFullName(), StringUtils.defaultIfBlank(dataStewardDisplayName, ""));
                        } catch (Exception e) {
                            // ignore datasets that cannot be loaded
                        }
                    });
        }

        List<ItemMetadata.DatasetMetadata> datasetsMetadata = ItemMetadata.DatasetMetadata.from(datasets, dataCollectionsByItem, dataStewardByDataset);
        // Table hits need no loading; their metadata is built from the hit records alone.
        List<ItemMetadata.IndexedTableMetadata> indexedTableMetadata = ItemMetadata.IndexedTableMetadata.from(
                luceneResults.hits.stream()
                        .filter(h -> IndexableType.TABLE.index().equals(h._type))
                        .toList()
        );

        // In this method, every response has ok set to true and a null error.
        return new SearchResponse(true, datasetsMetadata, indexedTableMetadata, null);
    }

    /**
     * Immutable result holder whose public fields become the JSON properties.
     */
    public static class SearchResponse {
        public final boolean ok;
        public final List<ItemMetadata.DatasetMetadata> datasetsMetadata;
        public final List<ItemMetadata.IndexedTableMetadata> indexedTableMetadata;
        @Nullable
        public final String error;

        public SearchResponse(boolean ok,
                              List<ItemMetadata.DatasetMetadata> datasetsMetadata,
                              List<ItemMetadata.IndexedTableMetadata> indexedTableMetadata,
                              @Nullable String error) {
            this.ok = ok;
            this.datasetsMetadata = datasetsMetadata;
            this.indexedTableMetadata = indexedTableMetadata;
            this.error = error;
        }

        /**
         * Serializes this object through the project's JSON helper and returns the result as a
         * JSON object.
         */
        public JsonObject toJsonObject() {
            return JSON.toJsonElement(this).getAsJsonObject();
        }
    }
}
