/*
 * Holds the default payload created by RAGEmbeddingRecipeCreator.createDefaultPayload. It
 * overwrites the vector store unless the payload says otherwise, and the base class reads this
 * setting through the overridden getter.
 */
package com.daltetra.dip.recipes.nlp.rag_embedding;

import com.daltetra.dip.recipes.nlp.common.EmbeddingRecipePayloadBaseParams;

public class RAGEmbeddingRecipePayloadParams extends EmbeddingRecipePayloadBaseParams {
    public EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod vectorStoreUpdateMethod = EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod.OVERWRITE;

    @Override
    public EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod getVectorStoreUpdateMethod() { return vectorStoreUpdateMethod; }
}
