/*
 * Declares the contract for reading, saving and deleting saved models in a project. It covers
 * listing (optionally narrowed to one SavedModel.SavedModelType), single lookups by project key
 * and id, and saves governed by admin and create-only flags. It also covers lookup of a recipe's
 * input model and a two-step deletion that first computes the impact and then performs it. Most
 * read operations come in pairs of plain and Unsafe variants with identical signatures.
 */
package com.daltetra.dip.analysis.coreservices.flow;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsService;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ISavedModelsCRUDService {
    List<SavedModel> list(String projectKey) throws IOException;
    List<SavedModel> listUnsafe(String projectKey) throws IOException;
    List<SavedModel> list(String projectKey, SavedModel.SavedModelType modelType) throws IOException;
    List<SavedModel> listUnsafe(String projectKey, SavedModel.SavedModelType modelType) throws IOException;
    SavedModel getOrNull(String projectKey, String savedModelId) throws IOException;
    SavedModel getOrNullUnsafe(String projectKey, String savedModelId) throws IOException;
    SavedModel getMandatory(String projectKey, String savedModelId) throws IOException;
    SavedModel getMandatoryUnsafe(String projectKey, String savedModelId) throws IOException;
    SavedModel save(SavedModel savedModel, boolean requireAdmin, boolean createOnly) throws Exception;
    /**
     * Overload of save that also carries a map of inline versions keyed by string.
     */
    SavedModel save(SavedModel savedModel, boolean requireAdmin, boolean createOnly,
            Map<String, SavedModel.SavedModelInlineVersion> inlineVersions) throws Exception;
    SavedModel getRecipeInput(SerializedRecipe recipe) throws IOException;
    /**
     * Shares its argument list with performDeletion below but returns a DeletionImpact instead of
     * acting.
     */
    TaggableObjectsDeletionService.DeletionImpact computeDeletionImpact(AuthCtx authCtx, String projectKey, String id, Set<TaggableObjectsService.TaggableObjectRef> refSet) throws Exception;
    void performDeletion(AuthCtx authCtx, String projectKey, String id, Set<TaggableObjectsService.TaggableObjectRef> refSet) throws Exception;
    void addDeployedSavedModelVersionSuffixAndUpdateLabel(SavedModel savedModel, String deployedSavedModelId) throws IOException ;
}
