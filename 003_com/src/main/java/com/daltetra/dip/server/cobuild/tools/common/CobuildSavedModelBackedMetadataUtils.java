/*
 * Static helpers that check whether a saved model is an agent, turn its type into strings for tool
 * output, and send a save to the service that matches its type. A null savedModelType counts as a
 * non-agent in both checks and in save.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.analysis.coreservices.flow.ISavedModelsCRUDService;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.savedmodels.SavedModelsAgentsService;
import com.daltetra.dip.savedmodels.SavedModelsRetrievalAugmentedLlmService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;

public final class CobuildSavedModelBackedMetadataUtils {
    private CobuildSavedModelBackedMetadataUtils() {
    }

    public static void ensureIsAgent(SavedModel savedModel, String savedModelId) {
        // A null type fails this check, the same as any non-agent type.
        if (savedModel.savedModelType != null && savedModel.savedModelType.isAgent()) {
            return;
        }
        throw new CobuildToolValidationException("Saved model '%s' is not an agent.".formatted(savedModelId));
    }

    /**
     * A null type passes this check.
     */
    public static void ensureNonAgent(SavedModel savedModel, String savedModelId) {
        if (savedModel.savedModelType != null && savedModel.savedModelType.isAgent()) {
                throw new CobuildToolValidationException(
                        "Saved model '%s' is an agent. Use the dedicated agent metadata tools instead.".formatted(savedModelId));
        }
    }

    public static String savedModelType(SavedModel savedModel) {
        // Returns an empty string when the type is null; otherwise it returns the enum constant
        // name.
        return savedModel.savedModelType != null ? savedModel.savedModelType.name() : "";
    }

    /**
     * Maps the three agent types to their tool-facing labels, and any other type gives its enum
     * name unchanged.
     */
    public static String agentType(SavedModel savedModel) {
        return switch (savedModel.savedModelType) {
            case TOOLS_USING_AGENT -> "SIMPLE_VISUAL_AGENT";
            case STRUCTURED_AGENT -> "STRUCTURED_VISUAL_AGENT";
            case PYTHON_AGENT -> "CODE_AGENT";
            default -> savedModel.savedModelType.name();
        };
    }

    public static void save(AuthCtx authCtx,
                            SavedModel savedModel,
                            ISavedModelsCRUDService savedModelsCRUDService,
                            SavedModelsAgentsService savedModelsAgentsService,
                            SavedModelsRetrievalAugmentedLlmService savedModelsRetrievalAugmentedLlmService) throws Exception {
        // Agents are tested first and RETRIEVAL_AUGMENTED_LLM second. Every other type, including
        // null, goes to the generic CRUD service with both flags false.
        if (savedModel.savedModelType != null && savedModel.savedModelType.isAgent()) {
            savedModelsAgentsService.save(authCtx, savedModel, null);
        } else if (savedModel.savedModelType == SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM) {
            savedModelsRetrievalAugmentedLlmService.save(authCtx, savedModel);
        } else {
            savedModelsCRUDService.save(savedModel, false, false);
        }
    }
}
