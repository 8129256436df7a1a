/*
 * Runs a keyword-driven catalog search for AI generations and turns raw index hits into typed
 * metadata for datasets, indexed tables and semantic models. search asks SemanticSearchService for
 * a Lucene query and returns early when that query matches nothing. Otherwise it runs the query
 * through the internal data catalog with a clamped result limit. Inside one read transaction it
 * then reloads each dataset hit from the DAO and builds each semantic model hit's metadata.
 * Dataset metadata is assembled afterwards from the loaded datasets plus steward and
 * collection-count maps keyed by full name, table hits are converted directly, and everything is
 * wrapped in SearchResponse.
 */
package com.daltetra.dip.aigenerations;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datacollections.DataCollectionsByItem;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.semanticsearch.ItemMetadata;
import com.daltetra.dip.semanticsearch.ItemMetadataService;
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
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Helper service containing the search-related logic for ai generations
 */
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

    @Autowired
    private ItemMetadataService itemMetadataService;

    // 50 default limit, 200 max limit
    public static final int DEFAULT_LIMIT = 50;
    public static final int MAX_LIMIT = 200;

    /**
     * Every path that returns gives ok=true with a null error. A null keywords argument throws
     * IllegalArgumentException. Exceptions from query building, the catalog search and table
     * conversion propagate, while failures on a single dataset or semantic model hit are swallowed
     * and that hit is dropped.
     */
    public SearchResponse search(
        AuthCtx authCtx,
        Integer limit,
        AISemanticSearchQueryAugmentationService.KeywordExtractionResponse keywords,
        Set<String> indexTypes
    ) throws Exception {
        if (keywords == null) {
            throw new IllegalArgumentException("Missing keywords");
        }

        Query luceneQuery = semanticSearchService.buildLuceneQuery(keywords, indexTypes);
        // A MatchNoDocsQuery means there is nothing to look for, so the catalog is not queried at
        // all and an empty ok response is returned.
        if (luceneQuery instanceof MatchNoDocsQuery) {
            return new SearchResponse(true, List.of(), List.of(), List.of(), null);
        }

        // Null, zero or negative limits fall back to DEFAULT_LIMIT, and larger values are capped
        // at MAX_LIMIT. For example, 0 becomes 50, 120 stays 120, and 500 becomes 200.
        int normalizedLimit = DEFAULT_LIMIT;
        if (limit != null && limit > 0) {
            normalizedLimit = limit;
        }
        normalizedLimit = Math.min(normalizedLimit, MAX_LIMIT);

        // Only the normalised limit varies here; the empty map and the three boolean flags in
        // Options are passed as fixed values.
        LuceneResponseWrapper luceneResults = internalDataCatalogService.searchNoHighlight(
            luceneQuery,
            Collections.emptyMap(),
            authCtx,
            new IInternalDataCatalogService.Options(normalizedLimit, true, false, false)
        );

        // These containers are filled from inside the forEach lambdas below, so they are created
        // up front and never reassigned. Both maps are keyed by SerializedDataset.getFullName().
        List<SerializedDataset> datasets = new ArrayList<>();
        List<ItemMetadata.SemanticModelMetadata> semanticModelsMetadata = new ArrayList<>();
        Map<String, String> dataStewardByDataset = new HashMap<>();
        Map<String, Integer> numDataCollectionsByDataset = new HashMap<>();
        // Declared outside the try block so the dataset metadata step that runs after the
        // transaction can still query it.
        DataCollectionsByItem dataCollectionsByItem;
        // One read transaction covers the data collection listing, the dataset DAO lookups and the
        // semantic model metadata builds.
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            dataCollectionsByItem = dataCollectionsService.listByItemNoThrowsUnsafe();
            luceneResults.hits.stream()
                .filter(h -> IndexableType.DATASET.index().equals(h._type))
                .forEach(hit -> {
                    try {
                        // The dataset is located from the hit's projectKey and name source fields.
                        // It is added to the list before the count and steward steps, so an
                        // exception in a later step keeps the dataset but leaves its map entries
                        // missing. In that case the dataset later gets a null steward and a
                        // collection count of 0.
                        DatasetLocUtils.DatasetLoc dl = new DatasetLocUtils.DatasetLoc((String) hit._source.get("projectKey"), (String) hit._source.get("name"));
                        SerializedDataset serializedDataset = datasetsDAO.getMandatoryUnsafe(dl);
                        datasets.add(serializedDataset);
                        Object numDataCollections = hit._source.get("numDataCollections");
                        // A numDataCollections source value that is absent or not a Number is
                        // recorded as 0.
                        numDataCollectionsByDataset.put(
                            serializedDataset.getFullName(),
                            numDataCollections instanceof Number count ? count.intValue() : 0
                        );
                        // The display name falls back from displayName to login to email, skipping
                        // blank values. A null login, a null user, or all-blank fields end up as
                        // an empty string in the map.
                        String dataStewardLogin = DataStewardService.getDataStewardLoginOrDefault(serializedDataset);
                        PublicUser dataStewardUser = dataStewardLogin == null ? null : usersService.getPublicUser(dataStewardLogin);
                        String dataStewardDisplayName = dataStewardUser == null
                            ? null
                            : StringUtils.defaultIfBlank(
                                dataStewardUser.displayName,
                                StringUtils.defaultIfBlank(dataStewardUser.login, dataStewardUser.email)
                            );
                        dataStewardByDataset.put(
                            serializedDataset.getFullName(),
                            StringUtils.defaultIfBlank(dataStewardDisplayName, "")
                        );
                    } catch (Exception ignoredDataset) {
                    }
                });

            // Semantic model hits are built by ItemMetadataService from the shared collection
            // listing with two empty maps. The result is cast to SemanticModelMetadata, and any
            // exception, including a failed cast, drops only that hit.
            luceneResults.hits.stream()
                .filter(h -> IndexableType.SEMANTIC_MODEL.index().equals(h._type))
                .forEach(hit -> {
                    try {
                        semanticModelsMetadata.add((ItemMetadata.SemanticModelMetadata) itemMetadataService.build(
                            authCtx,
                            hit,
                            Map.of(),
                            dataCollectionsByItem,
                            Map.of()
                        ));
                    } catch (Exception ignoredSemanticModel) {
                    }
                });
        }

        // This runs after the transaction and uses only the loaded datasets, the two maps and
        // dataCollectionsByItem. The order follows the hits whose datasets loaded successfully.
        List<ItemMetadata.DatasetMetadata> datasetsMetadata = datasets.stream().map(dataset -> (ItemMetadata.DatasetMetadata) ItemMetadata.fromDataset(
            dataset,
            dataStewardByDataset.get(dataset.getFullName()),
            dataCollectionsByItem.isItemInAnyDataCollection(IndexableType.DATASET, dataset.projectKey, dataset.name),
            numDataCollectionsByDataset.getOrDefault(dataset.getFullName(), 0)
        )).toList();

        // Table hits need no DAO lookup and are converted straight from the hit with an empty
        // list. There is no per-hit catch here, so a failure propagates out of search.
        List<ItemMetadata.IndexedTableMetadata> indexedTableMetadata = luceneResults.hits.stream()
            .filter(h -> IndexableType.TABLE.index().equals(h._type))
            .map(h -> (ItemMetadata.IndexedTableMetadata) ItemMetadata.fromTable(h, List.of()))
            .toList();

        return new SearchResponse(true, datasetsMetadata, indexedTableMetadata, semanticModelsMetadata, null);
    }

    /**
     * Result carrier with public final fields, which toJsonObject serialises. search always
     * returns ok=true with a null error, so the error field is only filled by other code.
     */
    public static class SearchResponse {
        public final boolean ok;
        public final List<ItemMetadata.DatasetMetadata> datasetsMetadata;
        public final List<ItemMetadata.IndexedTableMetadata> indexedTableMetadata;
        public final List<ItemMetadata.SemanticModelMetadata> semanticModelsMetadata;
        public final @Nullable String error;

        public SearchResponse(
            boolean ok,
            List<ItemMetadata.DatasetMetadata> datasetsMetadata,
            List<ItemMetadata.IndexedTableMetadata> indexedTableMetadata,
            List<ItemMetadata.SemanticModelMetadata> semanticModelsMetadata,
            @Nullable String error
        ) {
            this.ok = ok;
            this.datasetsMetadata = datasetsMetadata;
            this.indexedTableMetadata = indexedTableMetadata;
            this.semanticModelsMetadata = semanticModelsMetadata;
            this.error = error;
        }

        /**
         * getAsJsonObject requires the serialised form to be a JSON object, so each field above
         * becomes a top-level key.
         */
        public JsonObject toJsonObject() {
            return JSON.toJsonElement(this).getAsJsonObject();
        }
    }
}
