/*
 * Holds the settings shared by embedding recipes: which columns carry the text, security tokens,
 * source ids and metadata, how documents are split into character chunks, and how the vector store
 * is updated. Subclasses supply the update method through getVectorStoreUpdateMethod, and its
 * flags then decide whether the store may be cleared.
 */
package com.daltetra.dip.recipes.nlp.common;

import com.daltetra.dip.recipes.RecipePayloadParams;

import java.util.ArrayList;
import java.util.List;

public abstract class EmbeddingRecipePayloadBaseParams extends RecipePayloadParams {
    public static class MetadataColumn {
        public String column;
        public String meaning;

        public MetadataColumn() {
        }

        public MetadataColumn(String column) {
            this.column = column;
        }
    }

    public enum DocumentSplittingMode {
        CHARACTERS_BASED,
        NONE
    }

    public enum VectorStoreUpdateMethod {
        /**
         * The first flag is isSmart and the second canDelete. Only APPEND has canDelete false, so
         * it is the only method that keeps existing records when previous version files are
         * unusable.
         */
        OVERWRITE(false, true),
        APPEND(false, false),
        SMART_OVERWRITE(true, true),
        SMART_APPEND(true, true);

        public final boolean isSmart;
        public final boolean canDelete;
        VectorStoreUpdateMethod(boolean isSmart, boolean canDelete) {
            this.isSmart = isSmart;
            this.canDelete = canDelete;
        }
    }

    public String knowledgeColumn;
    public String securityTokensColumn;
    public List<MetadataColumn> metadataColumns = new ArrayList<>();
    public Integer maxRecords = null;
    public Integer datasetBatchSize = null;

    public DocumentSplittingMode documentSplittingMode = DocumentSplittingMode.CHARACTERS_BASED;
    public int chunkSizeCharacters;
    public int chunkOverlapCharacters;
    public String sourceIdColumn;
    public boolean clearVectorStore;
    public boolean inferWithPandas;

    public abstract VectorStoreUpdateMethod getVectorStoreUpdateMethod();
}
