/*
 * Turns a role's accepts flags into the object type names shown in the validation error built by
 * checkObjectsExist. Names follow a fixed order, and flags that are off contribute nothing.
 */
package com.daltetra.dip.server.cobuild.plugins;

import com.daltetra.dip.recipes.RecipeDesc.IORoleDef;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;

import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

public final class CobuildPluginRecipeUtils {
    /**
     * Promptable models get their own name here because no TaggableType constant is used for them.
     */
    private static final String PROMPTABLE_MODEL_OBJECT_TYPE = "PROMPTABLE_MODEL";

    private CobuildPluginRecipeUtils() {
    }

    /**
     * SAVED_MODEL is reported when either acceptsSavedModel or acceptsMLModel is set. The
     * isNotBlank filter drops the nulls left by flags that are off, so a role accepting nothing
     * yields an empty list.
     */
    public static List<String> acceptedObjectTypes(IORoleDef role) {
        return Stream.of(
                        role.acceptsDataset ? TaggableType.DATASET.name() : null,
                        role.acceptsManagedFolder ? TaggableType.MANAGED_FOLDER.name() : null,
                        role.acceptsSavedModel || role.acceptsMLModel ? TaggableType.SAVED_MODEL.name() : null,
                        role.acceptsPromptableModel ? PROMPTABLE_MODEL_OBJECT_TYPE : null,
                        role.acceptsStreamingEndpoint ? TaggableType.STREAMING_ENDPOINT.name() : null,
                        role.acceptsRetrievableKnowledge ? TaggableType.RETRIEVABLE_KNOWLEDGE.name() : null,
                        role.acceptsEvaluationStore() ? TaggableType.MODEL_EVALUATION_STORE.name() : null)
                .filter(StringUtils::isNotBlank)
                .toList();
    }
}
