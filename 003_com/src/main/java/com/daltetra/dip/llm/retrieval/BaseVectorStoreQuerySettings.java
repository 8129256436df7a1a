/*
 * Holds the settings for one vector store query: search mode and limits, metadata filtering,
 * reranking, how sources are shown, and the strategy used when augmentation cannot proceed
 * normally. Every field is public, mutable and given a default, so a new instance is already a
 * complete similarity search returning up to DEFAULT_MAX_DOCUMENTS results. The copy constructor
 * copies scalar values, builds a new RAGRerankingSettings, and shares filter, columnsDescriptions,
 * retrievalColumns and sourcesSettings by reference with the source object.
 */
package com.daltetra.dip.llm.retrieval;

import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.j2py.annotations.PyModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@PyModel
public abstract class BaseVectorStoreQuerySettings {

	public static final String DKU_TEXT_EMBEDDING_COLUMN = "DKU_TEXT_EMBEDDING_COLUMN";
	public static final String DKU_MULTIMODAL_CONTENT = "DKU_MULTIMODAL_CONTENT";

	public boolean enforceDocumentLevelSecurity = false;

	public boolean performFiltering = false;

	public boolean allowAgentInferredFiltering = false;

	public FilterDesc filter = new FilterDesc();

	public static class ColumnDescription {
		public String name;
		public String description;
	}

	public List<ColumnDescription> columnsDescriptions = new ArrayList<>();

	/**
	 * Defaults to a one-element list built with List.of, which cannot be modified, so callers must
	 * assign a new list instead of adding to it; the annotation allows null here.
	 */
	public @Nullable List<String> retrievalColumns = List.of(DKU_TEXT_EMBEDDING_COLUMN);

	public SearchType searchType = SearchType.SIMILARITY;
	public double similarityThreshold = 0.5;

	public static final int DEFAULT_MAX_DOCUMENTS = 10;
	public int maxDocuments = DEFAULT_MAX_DOCUMENTS;
	public int mmrK = 20;
	public double mmrDiversity = 0.25;

	public boolean useAdvancedReranking = false;
	public int rrfRankConstant = 60;
	public int rrfRankWindowSize = 4;

	public boolean includeScore = false;
	public boolean allowEmptyQuery = false;

	public int maxResultSizeMB = -1;

	public RAGRerankingSettings reranking = new RAGRerankingSettings();

	public SourcesSettings sourcesSettings = new SourcesSettings();

	public AugmentationFallbackStrategy augmentationFallbackStrategy = AugmentationFallbackStrategy.USE_EMBEDDING;

	@PyModel
	public enum SearchType {
		SIMILARITY,
		SIMILARITY_THRESHOLD,
		MMR,
		HYBRID
	}

	@PyModel
	public enum AugmentationFallbackStrategy {
		SKIP,
		FAIL,
		USE_EMBEDDING
	}

	@PyModel
	public enum SnippetFormat {
		TEXT,
		MARKDOWN,
		HTML,
		JSON,
	}

	@PyModel
	public static class SourcesSettings {
		public String titleMetadata;
		public String urlMetadata;
		public String thumbnailURLMetadata;

		public String snippetMetadata;
		public SnippetFormat snippetFormat = SnippetFormat.TEXT;

		public List<String> metadataInSources = new ArrayList<>();
	}

	@PyModel
	public static class RAGRerankingSettings {
		public boolean enabled;

		public @Nullable String llmId;

		public int maxDocuments = 5;

    	public RAGRerankingSettings() {}
		/**
		 * Copies all three fields, so changing the copy's enabled or maxDocuments never affects
		 * the original.
		 */
		public RAGRerankingSettings(RAGRerankingSettings other) {
			this.enabled = other.enabled;
			this.llmId = other.llmId;
			this.maxDocuments = other.maxDocuments;
		}
	}

	public BaseVectorStoreQuerySettings() {}

	public BaseVectorStoreQuerySettings(BaseVectorStoreQuerySettings other) {
		this.enforceDocumentLevelSecurity = other.enforceDocumentLevelSecurity;

		this.performFiltering = other.performFiltering;
		this.allowAgentInferredFiltering = other.allowAgentInferredFiltering;
		this.filter = other.filter;

		this.columnsDescriptions = other.columnsDescriptions;

		this.retrievalColumns = other.retrievalColumns;

		this.searchType = other.searchType;
		this.similarityThreshold = other.similarityThreshold;

		this.maxDocuments = other.maxDocuments;
		this.mmrK = other.mmrK;
		this.mmrDiversity = other.mmrDiversity;
		this.useAdvancedReranking = other.useAdvancedReranking;
		this.rrfRankConstant = other.rrfRankConstant;
		this.rrfRankWindowSize = other.rrfRankWindowSize;

		this.includeScore = other.includeScore;
		this.allowEmptyQuery = other.allowEmptyQuery;

		this.maxResultSizeMB = other.maxResultSizeMB;

		// Reranking settings are the only nested object given a fresh instance here. Mutating
		// filter, columnsDescriptions, retrievalColumns or sourcesSettings through the copy also
		// changes the object it was copied from.
		this.reranking = new RAGRerankingSettings(other.reranking);

		this.sourcesSettings = other.sourcesSettings;

		this.augmentationFallbackStrategy = other.augmentationFallbackStrategy;
	}
}
