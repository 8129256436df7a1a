/*
 * Reranks datasets and indexed tables found by a search by asking the chat gateway model, through
 * the rerank flow of the base class. rerankResults wraps both lists into PreparedCandidates. The
 * base then calls candidateCount and systemPrompt, and either emptyUserPrompt or userPrompt. It
 * sends the JSON schema of LLMRerankedResults and hands the parsed answer entries to
 * mapRerankedResults. Each list is numbered from 0 on its own, so an answer's type picks the list
 * and its itemIdx picks the entry in it.
 */
package com.daltetra.dip.server.cobuild.tools.search;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.semanticsearch.ItemMetadata.DatasetColumn;
import com.daltetra.dip.semanticsearch.ItemMetadata.DatasetMetadata;
import com.daltetra.dip.semanticsearch.ItemMetadata.IndexedTableColumn;
import com.daltetra.dip.semanticsearch.ItemMetadata.IndexedTableMetadata;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Reranks the datasets and indexed tables found by the Cobuild AI search. Datasets and tables are
 * numbered separately, each from 0, and the model answers with the kind and index of each result.
 */
@Service
public class CobuildSearchResultRerankingService extends SearchResultRerankingCommonService<CobuildSearchResultRerankingService.PreparedCandidates, CobuildSearchResultRerankingService.RerankedResult> {

    /**
     * Counted in characters, applied to descriptions before the per-item token budget; the
     * truncated description sits in the header, so it still uses up that item's budget.
     */
    private static final int MAX_DESCRIPTION_LENGTH = 2000;

    private static final String RERANK_RESULTS_SYSTEM_PROMPT = """
            You are a ranking agent for a DSS data search engine. Your purpose is to rank datasets and tables by relevance to my query.
            You will receive my query, an array of dataset metadata and an array of table metadata.

            ### Your Process
            1. **Filter:** discard any candidates that are irrelevant to my query.
            2. **Select:** Choose the top most relevant results (maximum 5). Be tolerant to minor typos in my query.
            3. **Answer:** for each selected result, give its type (dataset or table) and its index in the array of that type.
            - When candidates are similarly relevant, prefer datasets that belong to more data collections.
            """;

    /**
     * The three placeholders take, in order, the query, the rendered datasets and the rendered
     * tables, each list joined by blank lines.
     */
    private static final String RERANK_RESULTS_USER_PROMPT = """
            ### Query
            %s

            ### Array of datasets metadata
            %s

            ### Array of tables metadata
            %s
            """;

    public RerankResultsResponse<RerankedResult> rerankResults(AuthCtx user, String projectKey, String userQuery,
                                                               List<DatasetMetadata> datasetsMetadata,
                                                               List<IndexedTableMetadata> indexedTablesMetadata,
                                                               String conversationId) {
        // Null lists become empty ones in PreparedCandidates, and rerank reports failures in the
        // response instead of throwing.
        return rerank(user, projectKey, conversationId, userQuery, new PreparedCandidates(datasetsMetadata, indexedTablesMetadata));
    }

    @Override
    protected int candidateCount(PreparedCandidates candidates) {
        // This total sets the per-item token budget in the base: 30 datasets and 10 tables give
        // 60000 / 40 = 1500 tokens each, while 100 candidates give 600; a total of 0 makes the
        // base send emptyUserPrompt.
        return candidates.datasets.size() + candidates.tables.size();
    }

    @Override
    protected String systemPrompt() {
        return RERANK_RESULTS_SYSTEM_PROMPT;
    }

    @Override
    protected String emptyUserPrompt(String userQuery) {
        // Both arrays are left empty, so the model sees the query with no candidates to pick.
        return String.format(RERANK_RESULTS_USER_PROMPT, userQuery, "", "");
    }

    @Override
    protected String userPrompt(String userQuery, PreparedCandidates candidates, int maxTokensPerItem) {
        List<String> datasets = new ArrayList<>();
        // The rendered Idx is the list position, which mapRerankedResults reads back; the
        // candidate lists must keep the same order between rendering and mapping.
        for (int idx = 0; idx < candidates.datasets.size(); idx++) {
            datasets.add(renderDataset(idx, candidates.datasets.get(idx), maxTokensPerItem));
        }
        List<String> tables = new ArrayList<>();
        for (int idx = 0; idx < candidates.tables.size(); idx++) {
            tables.add(renderTable(idx, candidates.tables.get(idx), maxTokensPerItem));
        }
        return String.format(RERANK_RESULTS_USER_PROMPT, userQuery, String.join("\n\n", datasets), String.join("\n\n", tables));
    }

    @Override
    protected Class<?> responseSchema() {
        // The schema shows type as an enum, but the base parses the answer into RawRerankedResult,
        // where type is a plain string compared against the enum names.
        return LLMRerankedResults.class;
    }

    /**
     * Answers with an unknown type or an index out of range are dropped.
     */
    @Override
    protected List<RerankedResult> mapRerankedResults(List<RawRerankedResult> rawResults, PreparedCandidates candidates) {
        List<RerankedResult> results = new ArrayList<>();
        for (RawRerankedResult raw : rawResults) {
            // Null entries and missing or negative indexes are skipped before any list lookup.
            if (raw == null || raw.itemIdx == null || raw.itemIdx < 0) {
                continue;
            }
            // The upper bound is checked against the list of the answer's own type. A dataset maps
            // to its project key and its id, and the id becomes datasetName.
            if (LLMRerankedResultType.dataset.name().equals(raw.type) && raw.itemIdx < candidates.datasets.size()) {
                DatasetMetadata dataset = candidates.datasets.get(raw.itemIdx);
                RerankedDatasetResult mapped = new RerankedDatasetResult();
                fillBaseFields(mapped, raw);
                mapped.projectKey = dataset.projectKey;
                mapped.datasetName = dataset.id;
                results.add(mapped);
            } else if (LLMRerankedResultType.table.name().equals(raw.type) && raw.itemIdx < candidates.tables.size()) {
                RerankedTableResult mapped = new RerankedTableResult();
                fillBaseFields(mapped, raw);
                mapped.tableId = candidates.tables.get(raw.itemIdx).id;
                results.add(mapped);
            }
        }
        return results;
    }

    private static String renderDataset(int idx, DatasetMetadata dataset, int maxTokensPerItem) {
        // The header is always kept whole; only the column list that follows it is cut to fit the
        // budget.
        String header =
                "- Idx: " + idx +
                "\n  Name: " + defaultString(dataset.name, dataset.id) +
                "\n  Project key: " + defaultString(dataset.projectKey, "-") +
                "\n  Description: " + defaultString(sanitizeAndTruncate(dataset.userDescription, MAX_DESCRIPTION_LENGTH), "-") +
                "\n  Tags: " + (dataset.tags == null || dataset.tags.isEmpty() ? "-" : String.join(", ", dataset.tags)) +
                "\n  Source type: " + defaultString(dataset.sourceType, "-") +
                "\n  Data collections containing this dataset: " + dataset.numDataCollections +
                "\n  Columns: ";
        // A null column list renders as "-", while an empty one renders as an empty string.
        String columns = dataset.columns == null ? "-" : dataset.columns.stream()
                .map(CobuildSearchResultRerankingService::renderColumn)
                .collect(Collectors.joining(", "));
        // Columns get what is left of the budget after the header. With 600 tokens and a
        // 400-character header (100 tokens), 500 tokens remain, which is 2000 characters of
        // columns. A header over budget leaves a negative count, which maxCharactersForTokens
        // clamps to 0, so no columns are shown.
        return header + truncateForTokens(sanitize(columns), maxTokensPerItem - approximateTokenCount(header));
    }

    private static String renderTable(int idx, IndexedTableMetadata table, int maxTokensPerItem) {
        String header =
                "- Idx: " + idx +
                "\n  Name: " + defaultString(table.name, table.id) +
                "\n  Connection: " + defaultString(table.connection, "-") + " (" + defaultString(table.connectionType, "-") + ")" +
                "\n  Catalog: " + defaultString(table.catalog, "-") +
                "\n  Schema: " + defaultString(table.schema, "-") +
                "\n  Description: " + defaultString(sanitizeAndTruncate(table.userDescription, MAX_DESCRIPTION_LENGTH), "-") +
                "\n  Tags: " + (table.tags == null || table.tags.isEmpty() ? "-" : String.join(", ", table.tags)) +
                "\n  Columns: ";
        // Uses the same layout as renderColumn, but table columns carry remarks where dataset
        // columns carry comment.
        String columns = table.columns == null ? "-" : table.columns.stream()
                .map(column -> column.name + " (" + defaultString(column.type, "?") + ")" + (column.remarks == null ? "" : ": " + column.remarks))
                .collect(Collectors.joining(", "));
        return header + truncateForTokens(sanitize(columns), maxTokensPerItem - approximateTokenCount(header));
    }

    private static String renderColumn(DatasetColumn column) {
        return column.name + " (" + defaultString(column.type, "?") + ")" + (column.comment == null ? "" : ": " + column.comment);
    }

    /**
     * Cuts at a character count, so the last column can be cut partway through its name or type.
     */
    private static String truncateForTokens(String text, int tokens) {
        return text.substring(0, Math.min(text.length(), maxCharactersForTokens(tokens)));
    }

    /**
     * Holds the two candidate lists in the order they were rendered, never null, so indexes from
     * the answer can be looked up directly.
     */
    static final class PreparedCandidates {
        final List<DatasetMetadata> datasets;
        final List<IndexedTableMetadata> tables;

        PreparedCandidates(List<DatasetMetadata> datasets, List<IndexedTableMetadata> tables) {
            this.datasets = datasets == null ? List.of() : datasets;
            this.tables = tables == null ? List.of() : tables;
        }
    }

    /**
     * The constant names are the exact strings mapRerankedResults compares with the answer's type,
     * and they equal the TYPE values of the two result subclasses.
     */
    public enum LLMRerankedResultType {
        dataset, table
    }

    public static class LLMRerankedResult {
        @JsonSchemaDoc("Result type: dataset or table.")
        public LLMRerankedResultType type;

        /**
         * A boxed Integer, so an answer without an index parses to null and is dropped rather than
         * read as 0.
         */
        @JsonSchemaDoc("Index of the search result candidate in the array of its type, starting at 0.")
        public Integer itemIdx;

        @JsonSchemaDoc("New rank of the search result starting at 0.")
        public int newRank;

        @JsonSchemaDoc("Original rank of the search result starting at 0.")
        public int oldRank;

        @JsonSchemaDoc("Whether the search result is relevant to the query.")
        public boolean isRelevant;

        @JsonSchemaDoc("Relevance score between 0 and 1.")
        public float relevanceScore;
    }

    public static class LLMRerankedResults {
        public List<LLMRerankedResult> results = new ArrayList<>();
    }

    /**
     * Ties each concrete result class to its TYPE string, the same strings the model answers with.
     */
    @PolyJSON(
            {
                    @Mapping(value = RerankedDatasetResult.class, type = RerankedDatasetResult.TYPE),
                    @Mapping(value = RerankedTableResult.class, type = RerankedTableResult.TYPE)
            }
    )
    public abstract static class RerankedResult extends SearchResultRerankingCommonService.RerankedResult {
    }

    /**
     * Identifies a dataset by project key and dataset id.
     */
    public static class RerankedDatasetResult extends RerankedResult {
        public static final String TYPE = "dataset";

        public String projectKey;
        public String datasetName;
    }

    /**
     * Identifies an indexed table by its id only.
     */
    public static class RerankedTableResult extends RerankedResult {
        public static final String TYPE = "table";

        public String tableId;
    }
}
