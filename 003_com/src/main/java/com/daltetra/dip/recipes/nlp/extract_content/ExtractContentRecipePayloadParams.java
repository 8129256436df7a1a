/*
 * Payload settings for the recipe, covering how the indexer updates previous results and which
 * kinds of extracted asset are stored.
 */
package com.daltetra.dip.recipes.nlp.extract_content;

import com.daltetra.dip.recipes.RecipePayloadParams;
import com.daltetra.dip.recipes.nlp.common.EmbeddingRecipePayloadBaseParams;

public class ExtractContentRecipePayloadParams extends RecipePayloadParams {

    /**
     * The default is SMART_OVERWRITE. With any value other than OVERWRITE, the runner removes
     * outdated chunks of documents it already knows.
     */
    public EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod vectorStoreUpdateMethod =
            EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod.SMART_OVERWRITE;

    public EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod getVectorStoreUpdateMethod() {
        return vectorStoreUpdateMethod;
    }

    /**
     * All three flags default to false. The runner passes them straight to
     * ExtractContentRuleApplier.
     */
    public boolean storeTables = false;
    public boolean storeImages = false;
    public boolean storeScreenshots = false;
}
