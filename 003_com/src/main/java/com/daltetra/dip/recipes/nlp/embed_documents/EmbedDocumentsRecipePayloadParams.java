/*
 * Payload for embed-documents runs: the vector store update method, defaulting to SMART_OVERWRITE,
 * an optional file path metadata column and the user-defined metadata columns that the metadata
 * warning helper compares with the knowledge bank's schema.
 */
package com.daltetra.dip.recipes.nlp.embed_documents;

import com.daltetra.dip.recipes.nlp.common.EmbeddingRecipePayloadBaseParams;

import java.util.ArrayList;
import java.util.List;

public class EmbedDocumentsRecipePayloadParams extends EmbeddingRecipePayloadBaseParams {
    public static final String FILE_PATH_METADATA_COLUMN = "dku_file_path";

    public EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod vectorStoreUpdateMethod = EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod.SMART_OVERWRITE;
    public String filePathMetadataColumn;
    /**
     * Starts empty; the warning helper also treats a null list, as may come from parsed JSON, as
     * no requested columns.
     */
    public List<EmbeddingRecipePayloadBaseParams.MetadataColumn> userDefinedMetadataColumns = new ArrayList<>();

    @Override
    public EmbeddingRecipePayloadBaseParams.VectorStoreUpdateMethod getVectorStoreUpdateMethod() {
        return vectorStoreUpdateMethod;
    }
}
