/*
 * Turns a reranked semantic search response into a list of typed results for the UI. Each relevant
 * hit is joined with its project's display name, its indexed metadata and optional catalog
 * enrichment. All building goes through the constructor. It reads the debug property, builds the
 * results through buildResults, which picks a concrete Result subclass per index type, and then
 * calls enrich to copy authorizations, data collections and type-specific details onto
 * project-scoped results. Metadata and enrichments are looked up with the same
 * ItemMetadata.metadataKey, and ok and error come straight from the rerank response.
 */
package com.daltetra.dip.semanticsearch;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.aigenerations.AISemanticSearchResultExplanationService;
import com.daltetra.dip.aigenerations.AISemanticSearchResultRerankingService;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.datacatalog.UIDataCatalog;
import com.daltetra.dip.dataquality.DataQualityDailyStatus;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * DTO to hold the results to a/some semantic search(s).
 *
 * Aggregates the raw results from Lucene with the metadata, either the indexed metadata
 * or the richer metadata from enrichment.
 */
@UIModel
public class SemanticSearchResults {

    /**
     * Mirrors rerankResultsResponse.ok; the Lucene wrapper, projects and metadata inputs have no
     * say in it.
     */
    public final boolean ok;
    /**
     * Mirrors rerankResultsResponse.error unchanged, whatever ok is.
     */
    public final String error;

    /**
     * Assigned the constructor argument itself, with no filtering or copying.
     */
    public final List<AISemanticSearchResultExplanationService.ExplanationSection> explanationSections;

    /**
     * Holds only reranked entries flagged relevant, in rerank order, each as the Result subclass
     * for its index type; Stream.toList makes the list unmodifiable.
     */
    public final List<Result> results;

    /* Debug fields, only filled when dku.aiSearch.debug is enabled */

    public final @Nullable JsonElement luceneResults;
    /**
     * Is the very rerank response object given to the constructor when debug is on, otherwise
     * null; luceneResults above is likewise null when debug is off or no wrapper was passed.
     */
    public final AISemanticSearchResultRerankingService.@Nullable RerankResultsResponse rerankedResults;

    /**
     * rerankResultsResponse, projects and both maps are dereferenced while building, so they must
     * be non-null; luceneResults may be null and is only read in debug mode.
     */
    public SemanticSearchResults(
        @Nullable final LuceneResponseWrapper luceneResults,
        final AISemanticSearchResultRerankingService.RerankResultsResponse rerankResultsResponse,
        final List<SerializedProject> projects,
        final Map<String, UIDataCatalog.AbstractProjectTaggableItemDetails> assetEnrichments,
        final Map<String, ItemMetadata.AbstractItemMetadata> itemsMetadata,
        final List<AISemanticSearchResultExplanationService.ExplanationSection> explanationSections
    ) {
        // Boolean.parseBoolean is true only for the text true in any letter case, so a missing
        // property (default false) or values such as 1 or yes leave debug off.
        final boolean isDebug = Boolean.parseBoolean(DKUApp.getProperty("dku.aiSearch.debug", "false"));

        this.explanationSections = explanationSections;
        // buildResults reads only the rerank response, the projects and the two maps, never the
        // Lucene wrapper.
        this.results = buildResults(rerankResultsResponse, projects, assetEnrichments, itemsMetadata);

        // serializeHits yields a JSON string that Gson reparses into a JsonElement tree, so the
        // debug output nests the hits as structured JSON rather than as one string value.
        this.luceneResults = isDebug && luceneResults != null ? JsonParser.parseString(luceneResults.serializeHits()) : null;
        this.rerankedResults = isDebug ? rerankResultsResponse : null;

        this.ok = rerankResultsResponse.ok;
        this.error = rerankResultsResponse.error;
    }

    /**
     * Returns a fresh instance on each call, with ok set through withOk(true) and empty projects,
     * maps and sections; its results come only from whatever a new RerankResultsResponse starts
     * with, and in debug mode luceneResults holds the new wrapper's serialized hits.
     */
    public static SemanticSearchResults getEmpty() {
        return new SemanticSearchResults(
            new LuceneResponseWrapper(),
            new AISemanticSearchResultRerankingService.RerankResultsResponse().withOk(true),
            List.of(),
            Map.of(),
            Map.of(),
            List.of()
        );
    }

    /**
     * Maps each relevant reranked entry to a Result in one pass, filling in the project name, the
     * metadata-derived fields and then the enrichment for project-scoped types. Each relevant
     * entry needs metadata of the subclass matching its type under metadataKey(type, projectKey,
     * id). A missing entry makes the field reads throw NullPointerException, and another subclass
     * makes the cast throw ClassCastException.
     */
    private static List<Result> buildResults(
        final AISemanticSearchResultRerankingService.RerankResultsResponse rerankResultsResponse,
        final List<SerializedProject> projects,
        final Map<String, UIDataCatalog.AbstractProjectTaggableItemDetails> assetEnrichments,
        final Map<String, ItemMetadata.AbstractItemMetadata> itemsMetadata
    ) {
        // Indexes projects by projectKey for the per-result lookup; Collectors.toMap throws
        // IllegalStateException if two projects share a key, so each key must appear once.
        final Map<String, SerializedProject> pMap = projects.stream().collect(Collectors.toMap(p -> p.projectKey, p -> p));

        // Entries with isRelevant false are dropped before any lookup, so they need no metadata;
        // the rest keep the order of the rerank response.
        return rerankResultsResponse.results.stream()
            .filter(r -> r.isRelevant)
            .map(r -> {
                final SerializedProject p = pMap.get(r.projectKey);
                // Unknown projects fall back to their key as display name
                final String projectName = p == null ? r.projectKey : p.getDisplayName();
                // Looked up once here; each case below rebuilds the identical key from the same
                // three values to fetch the enrichment.
                final ItemMetadata.AbstractItemMetadata metadata = itemsMetadata.get(ItemMetadata.metadataKey(r.type, r.projectKey, r.id));
                // The index type string becomes a SupportedTypes constant; each case casts
                // metadata to its own subclass and passes subclass fields positionally, so the
                // argument order must match each constructor.
                return switch (SemanticSearchService.SupportedTypes.fromIndexType(r.type)) {
                    case AGENT -> {
                        final var metadata_ = (ItemMetadata.AgentMetadata) metadata;
                        // agentSubtype comes from metadata; savedModelType stays null until enrich
                        // finds SavedModelDetails for this key.
                        final AgentResult result = new AgentResult(r.id, r.projectKey, projectName, r.relevance, r.summary, r.usage, r.hit, metadata_.tags, metadata_.agentSubtype, metadata_.isInDataCollection);
                        enrich(result, assetEnrichments.get(ItemMetadata.metadataKey(r.type, r.projectKey, r.id)));
                        yield result;
                    }
                    case AGENT_TOOL -> {
                        final var metadata_ = (ItemMetadata.AgentToolMetadata) metadata;
                        // toolType is passed from metadata as is; only the common enrichment
                        // fields apply to tools.
                        final AgentToolResult result = new AgentToolResult(r.id, r.projectKey, projectName, r.relevance, r.summary, r.usage, r.hit, metadata_.tags, metadata_.toolType, metadata_.isInDataCollection);
                        enrich(result, assetEnrichments.get(ItemMetadata.metadataKey(r.type, r.projectKey, r.id)));
                        yield result;
                    }
                    case DATASET -> {
                        final var metadata_ = (ItemMetadata.DatasetMetadata) metadata;
                        // DatasetResult takes its arguments in a different order and no hit, with
                        // partitioned, data steward and source type taken from metadata.
                        final DatasetResult result = new DatasetResult(r.id, r.projectKey, projectName, metadata_.isInDataCollection, metadata_.partitioned, metadata_.dataSteward, metadata_.sourceType, r.relevance, r.summary, r.usage, metadata_.tags);
                        enrich(result, assetEnrichments.get(ItemMetadata.metadataKey(r.type, r.projectKey, r.id)));
                        yield result;
                    }
                    case FINE_TUNED_MODEL -> {
                        final var metadata_ = (ItemMetadata.FineTunedModelMetadata) metadata;
                        // The null check keeps a missing savedModelHandlingType as null instead of
                        // calling toString on it; otherwise its text lands in
                        // fineTunedModelSubtype.
                        final FineTunedModelResult result = new FineTunedModelResult(r.id, r.projectKey, projectName, r.relevance, r.summary, r.usage, r.hit, metadata_.tags, metadata_.savedModelHandlingType == null ? null : metadata_.savedModelHandlingType.toString(), metadata_.isInDataCollection);
                        enrich(result, assetEnrichments.get(ItemMetadata.metadataKey(r.type, r.projectKey, r.id)));
                        yield result;
                    }
                    case KNOWLEDGE_BANK -> {
                        final var metadata_ = (ItemMetadata.KnowledgeBankMetadata) metadata;
                        // Same null-guarded toString, here turning retrieverType into
                        // knowledgeBankSubtype.
                        final KnowledgeBankResult result = new KnowledgeBankResult(r.id, r.projectKey, projectName, r.relevance, r.summary, r.usage, r.hit, metadata_.tags, metadata_.retrieverType == null ? null : metadata_.retrieverType.toString(), metadata_.isInDataCollection);
                        enrich(result, assetEnrichments.get(ItemMetadata.metadataKey(r.type, r.projectKey, r.id)));
                        yield result;
                    }
                    case MANAGED_FOLDER -> {
                        final var metadata_ = (ItemMetadata.ManagedFolderMetadata) metadata;
                        // folderType is passed straight from metadata, with no conversion.
                        final ManagedFolderResult result = new ManagedFolderResult(r.id, r.projectKey, projectName, r.relevance, r.summary, r.usage, r.hit, metadata_.tags, metadata_.folderType, metadata_.isInDataCollection);
                        enrich(result, assetEnrichments.get(ItemMetadata.metadataKey(r.type, r.projectKey, r.id)));
                        yield result;
                    }
                    case AGENT_SKILL -> {
                        final var metadata_ = (ItemMetadata.AgentSkillMetadata) metadata;
                        // Skill and semantic model results carry no subtype, only tags and the
                        // data collection flag.
                        final AgentSkillResult result = new AgentSkillResult(r.id, r.projectKey, projectName, r.relevance, r.summary, r.usage, r.hit, metadata_.tags, metadata_.isInDataCollection);
                        enrich(result, assetEnrichments.get(ItemMetadata.metadataKey(r.type, r.projectKey, r.id)));
                        yield result;
                    }
                    case SEMANTIC_MODEL -> {
                        final var metadata_ = (ItemMetadata.SemanticModelMetadata) metadata;
                        final SemanticModelResult result = new SemanticModelResult(r.id, r.projectKey, projectName, r.relevance, r.summary, r.usage, r.hit, metadata_.tags, metadata_.isInDataCollection);
                        enrich(result, assetEnrichments.get(ItemMetadata.metadataKey(r.type, r.projectKey, r.id)));
                        yield result;
                    }
                    case SAVED_MODEL -> {
                        final var metadata_ = (ItemMetadata.SavedModelMetadata) metadata;
                        // Here the handling type text fills savedModelSubtype; as with fine-tuned
                        // models, enrich may later set savedModelType.
                        final SavedModelResult result = new SavedModelResult(r.id, r.projectKey, projectName, r.relevance, r.summary, r.usage, r.hit, metadata_.tags, metadata_.savedModelHandlingType == null ? null : metadata_.savedModelHandlingType.toString(), metadata_.isInDataCollection);
                        enrich(result, assetEnrichments.get(ItemMetadata.metadataKey(r.type, r.projectKey, r.id)));
                        yield result;
                    }
                    case TABLE -> {
                        final var metadata_ = (ItemMetadata.IndexedTableMetadata) metadata;
                        // Tables are not project-scoped, so the project name computed above and
                        // any enrichment go unused. connectionType is read from the hit's _source
                        // under type_raw, so hit must be non-null and that value a String or
                        // absent, or the cast throws ClassCastException.
                        yield new TableResult(r.id, r.relevance, r.summary, r.usage, r.hit, metadata_.tags, (String) r.hit._source.get("type_raw"));
                    }
                    // Reached for SupportedTypes constants with no case above; the message quotes
                    // the raw index type string.
                    default -> throw new IllegalStateException("Unexpected value: " + r.type);
                };
            })
            .toList();
    }

    /**
     * Mutates an already built result in place. Authorizations and data collections are copied
     * from any enrichment kind. Dataset quality details need both a DatasetResult and
     * DatasetDetails. savedModelType is set only for SavedModelDetails on an agent, fine-tuned
     * model or saved model result.
     */
    private static void enrich(
        final ProjectScopedResult result,
        final UIDataCatalog.@Nullable AbstractProjectTaggableItemDetails enrichment) {
        // With no enrichment for the key, objectAuthorizations, dataCollections and the
        // type-specific fields stay null as the constructors left them.
        if (enrichment == null) return;

        result.objectAuthorizations = enrichment.objectAuthorizations;
        result.dataCollections = enrichment.dataCollections;
        // A DatasetResult paired with another enrichment kind falls to the next branch, where no
        // result check matches, so it keeps only the two common fields.
        if (result instanceof DatasetResult datasetResult && enrichment instanceof UIDataCatalog.DatasetDetails datasetDetails) {
            datasetResult.dataQualityStatus = datasetDetails.dataQualityStatus;
            datasetResult.lastBuiltOn = datasetDetails.lastBuiltOn;
        } else if (enrichment instanceof UIDataCatalog.SavedModelDetails savedModelDetails) {
            if (result instanceof AgentResult agentResult) {
                // The three branches copy the same field, since AgentResult, FineTunedModelResult
                // and SavedModelResult each declare their own savedModelType rather than sharing
                // one.
                agentResult.savedModelType = savedModelDetails.savedModelType;
            } else if (result instanceof FineTunedModelResult fineTunedModelResult) {
                fineTunedModelResult.savedModelType = savedModelDetails.savedModelType;
            } else if (result instanceof SavedModelResult savedModelResult) {
                savedModelResult.savedModelType = savedModelDetails.savedModelType;
            }
        }
    }

    /**
     * Pairs each concrete Result class with its TYPE string for polymorphic JSON; each of these
     * subclasses also stores that same string in its own type field.
     */
    @PolyJSON({
        @Mapping(value = DatasetResult.class, type = DatasetResult.TYPE),
        @Mapping(value = TableResult.class, type = TableResult.TYPE),
        @Mapping(value = AgentResult.class, type = AgentResult.TYPE),
        @Mapping(value = AgentToolResult.class, type = AgentToolResult.TYPE),
        @Mapping(value = SemanticModelResult.class, type = SemanticModelResult.TYPE),
        @Mapping(value = SavedModelResult.class, type = SavedModelResult.TYPE),
        @Mapping(value = FineTunedModelResult.class, type = FineTunedModelResult.TYPE),
        @Mapping(value = ManagedFolderResult.class, type = ManagedFolderResult.TYPE),
        @Mapping(value = AgentSkillResult.class, type = AgentSkillResult.TYPE),
        @Mapping(value = KnowledgeBankResult.class, type = KnowledgeBankResult.TYPE)
    })
    public abstract static class Result {
        public String id;
        // Kept as the string the rerank entry gave, not parsed into a number.
        public String relevance;
        public String summary;
        public String usage;

        // Null for every DatasetResult, whose constructor passes null upward; otherwise the rerank
        // entry's hit.
        public LuceneResponseWrapper.@Nullable Hit hit;

        // Taken from the item's metadata tags in buildResults.
        public @Nullable
        List<String> tags;

        protected Result(final String id,
                         final String relevance,
                         final String summary,
                         final String usage,
                         final LuceneResponseWrapper.@Nullable Hit hit,
                         @Nullable final List<String> tags
        ) {
            this.id = id;
            this.relevance = relevance;
            this.summary = summary;
            this.usage = usage;

            this.hit = hit;
            this.tags = tags;
        }

        // Leaves every field null; subclass no-argument constructors reach it through their
        // implicit super call.
        protected Result() {}
    }

    /**
     * Adds the project and catalog fields used by every result type except tables.
     */
    public static abstract class ProjectScopedResult extends Result {
        public String projectKey;
        public String projectName;

        /**
         * Neither field is set by a constructor; only enrich fills them, so both stay null when no
         * enrichment exists for the item.
         */
        public @Nullable
        List<TaggableObjectsService.TaggableObjectRefWithName> dataCollections;
        public ExposedObjectsService.@Nullable ObjectAuthorizations objectAuthorizations;

        protected ProjectScopedResult(final String id,
                                      final String projectKey,
                                      final String projectName,
                                      final String relevance,
                                      final String summary, final String usage,
                                      final LuceneResponseWrapper.@Nullable Hit hit, @Nullable final List<String> tags
        ) {
            super(id, relevance, summary, usage, hit, tags);

            this.projectKey = projectKey;
            this.projectName = projectName;
        }

        protected ProjectScopedResult() {}
    }

    public static class DatasetResult extends ProjectScopedResult {
        public static final String TYPE = "dataset";
        /**
         * An instance initializer, so objects made through the no-argument constructor also report
         * dataset as their type.
         */
        public String type = TYPE;
        public boolean isInDataCollection;
        public boolean partitioned;
        public @Nullable
        String dataSteward;
        public @Nullable
        String sourceType;
        /**
         * dataQualityStatus and lastBuiltOn are filled only by enrich, and only from
         * DatasetDetails.
         */
        public @Nullable
        DataQualityDailyStatus dataQualityStatus;
        public @Nullable Long lastBuiltOn;

        /**
         * Takes no hit and always passes null upward, so dataset results never carry the Lucene
         * hit.
         */
        public DatasetResult(final String id, final String projectKey, final @Nullable String projectName,
                             final boolean isInDataCollection,
                             final boolean partitioned,
                             final @Nullable String dataSteward, final @Nullable String sourceType,
                             final String relevance, final String summary, final String usage, final List<String> tags
        ) {
            super(id, projectKey, projectName, relevance, summary, usage, null, tags);

            this.isInDataCollection = isInDataCollection;
            this.partitioned = partitioned;
            this.dataSteward = dataSteward;
            this.sourceType = sourceType;
        }

        public DatasetResult() {}
    }

    public static class TableResult extends Result {
        public static final String TYPE = "table";
        public String type = TYPE;
        /**
         * Read from the hit's type_raw source field in buildResults; null when that field is
         * absent.
         */
        public @Nullable String connectionType;

        public TableResult(final String id,
                           final String relevance, final String summary, final String usage,
                           final LuceneResponseWrapper.Hit hit,
                           final List<String> tags,
                           final String connectionType) {
            super(id, relevance, summary, usage, hit, tags);

            this.connectionType = connectionType;
        }

        public TableResult() {}
    }

    public static class AgentResult extends ProjectScopedResult {
        public static final String TYPE = "agent";
        public String type = TYPE;
        public @Nullable
        String agentSubtype;
        /**
         * Set only by enrich from SavedModelDetails; the constructor leaves it null.
         */
        public SavedModel.@Nullable SavedModelType savedModelType;
        public boolean isInDataCollection;

        public AgentResult(final String id,
                           final String projectKey, final @Nullable String projectName,
                           final String relevance, final String summary, final String usage,
                           final LuceneResponseWrapper.Hit hit,
                           final List<String> tags,
                           final String agentSubtype,
                           final boolean isInDataCollection
        ) {
            super(id, projectKey, projectName, relevance, summary, usage, hit, tags);

            this.agentSubtype = agentSubtype;
            this.isInDataCollection = isInDataCollection;
        }

        public AgentResult() {}
    }

    /**
     * Carries toolType from metadata; enrich adds only the common project-scoped fields.
     */
    public static class AgentToolResult extends ProjectScopedResult {
        public static final String TYPE = "agent_tool";
        public String type = TYPE;
        public @Nullable
        String toolType;
        public boolean isInDataCollection;

        public AgentToolResult(final String id,
                               final String projectKey, final @Nullable String projectName,
                               final String relevance, final String summary, final String usage,
                               final LuceneResponseWrapper.Hit hit,
                               final List<String> tags,
                               final String toolType,
                               final boolean isInDataCollection
        ) {
            super(id, projectKey, projectName, relevance, summary, usage, hit, tags);

            this.toolType = toolType;
            this.isInDataCollection = isInDataCollection;
        }

        public AgentToolResult() {}
    }

    /**
     * Has no subtype; enrich adds only the common project-scoped fields.
     */
    public static class SemanticModelResult extends ProjectScopedResult {
        public static final String TYPE = "semantic_model";
        public String type = TYPE;
        public boolean isInDataCollection;

        public SemanticModelResult(final String id, final String projectKey, final @Nullable String projectName,
                                   final String relevance, final String summary, final String usage,
                                   final LuceneResponseWrapper.Hit hit,
                                   final List<String> tags,
                                   final boolean isInDataCollection
        ) {
            super(id, projectKey, projectName, relevance, summary, usage, hit, tags);

            this.isInDataCollection = isInDataCollection;
        }

        public SemanticModelResult() {
        }
    }

    public static class SavedModelResult extends ProjectScopedResult {
        public static final String TYPE = "saved_model";
        public String type = TYPE;
        /**
         * Holds the toString text of the metadata's savedModelHandlingType, or null when that type
         * is missing.
         */
        public @Nullable
        String savedModelSubtype;
        public SavedModel.@Nullable SavedModelType savedModelType;
        public boolean isInDataCollection;

        public SavedModelResult(final String id,
                                final String projectKey, final @Nullable String projectName,
                                final String relevance, final String summary, final String usage,
                                final LuceneResponseWrapper.Hit hit,
                                final List<String> tags,
                                final String savedModelSubtype,
                                final boolean isInDataCollection
        ) {
            super(id, projectKey, projectName, relevance, summary, usage, hit, tags);

            this.savedModelSubtype = savedModelSubtype;
            this.isInDataCollection = isInDataCollection;
        }

        public SavedModelResult() {}
    }

    public static class FineTunedModelResult extends ProjectScopedResult {
        public static final String TYPE = "fine_tuned_model";
        public String type = TYPE;
        /**
         * Holds the toString text of savedModelHandlingType from fine-tuned model metadata, or
         * null.
         */
        public @Nullable
        String fineTunedModelSubtype;
        public SavedModel.@Nullable SavedModelType savedModelType;
        public boolean isInDataCollection;

        public FineTunedModelResult(final String id,
                                    final String projectKey, final @Nullable String projectName,
                                    final String relevance, final String summary, final String usage,
                                    final LuceneResponseWrapper.Hit hit,
                                    final List<String> tags,
                                    final @Nullable String fineTunedModelSubtype,
                                    final boolean isInDataCollection
        ) {
            super(id, projectKey, projectName, relevance, summary, usage, hit, tags);

            this.fineTunedModelSubtype = fineTunedModelSubtype;
            this.isInDataCollection = isInDataCollection;
        }

        public FineTunedModelResult() {}
    }

    public static class ManagedFolderResult extends ProjectScopedResult {
        public static final String TYPE = "managed_folder";
        public String type = TYPE;
        /**
         * Copied unchanged from the managed folder metadata.
         */
        public @Nullable
        String folderType;
        public boolean isInDataCollection;

        public ManagedFolderResult(final String id,
                                   final String projectKey, final @Nullable String projectName,
                                   final String relevance, final String summary, final String usage,
                                   final LuceneResponseWrapper.Hit hit,
                                   final List<String> tags,
                                   final String folderType,
                                   final boolean isInDataCollection
        ) {
            super(id, projectKey, projectName, relevance, summary, usage, hit, tags);

            this.folderType = folderType;
            this.isInDataCollection = isInDataCollection;
        }

        public ManagedFolderResult() {}
    }

    /**
     * Carries only the common project fields plus isInDataCollection; enrich sets nothing
     * type-specific for it.
     */
    public static class AgentSkillResult extends ProjectScopedResult {
        public static final String TYPE = "agent_skill";
        public String type = TYPE;
        public boolean isInDataCollection;

        public AgentSkillResult(final String id,
                                final String projectKey, final @Nullable String projectName,
                                final String relevance, final String summary, final String usage,
                                final LuceneResponseWrapper.Hit hit,
                                final List<String> tags,
                                final boolean isInDataCollection
        ) {
            super(id, projectKey, projectName, relevance, summary, usage, hit, tags);

            this.isInDataCollection = isInDataCollection;
        }

        public AgentSkillResult() {}
    }

    public static class KnowledgeBankResult extends ProjectScopedResult {
        public static final String TYPE = "knowledge_bank";
        public String type = TYPE;
        /**
         * Holds the toString text of the metadata's retrieverType, or null when it is missing.
         */
        public @Nullable
        String knowledgeBankSubtype;
        public boolean isInDataCollection;

        public KnowledgeBankResult(final String id,
                                   final String projectKey, final @Nullable String projectName,
                                   final String relevance, final String summary, final String usage,
                                   final LuceneResponseWrapper.Hit hit,
                                   final List<String> tags,
                                   final String knowledgeBankSubtype,
                                   final boolean isInDataCollection
        ) {
            super(id, projectKey, projectName, relevance, summary, usage, hit, tags);

            this.knowledgeBankSubtype = knowledgeBankSubtype;
            this.isInDataCollection = isInDataCollection;
        }

        public KnowledgeBankResult() {}
    }
}
