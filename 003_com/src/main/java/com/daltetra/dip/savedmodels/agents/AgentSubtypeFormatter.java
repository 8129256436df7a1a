/*
 * Builds a display subtype for a saved model. A plugin agent with exactly one inline version,
 * whose type is registered, gets the prefix plus its plugin label. Every other non-null model with
 * a type falls back to its handling type as text.
 */
package com.daltetra.dip.savedmodels.agents;

import com.daltetra.dip.coremodel.DkuComponentMetadataWithCategory;
import com.daltetra.dip.dao.SavedModel;

import org.jspecify.annotations.Nullable;

public final class AgentSubtypeFormatter {

    static final String PLUGIN_AGENT_LABEL_PREFIX = "Plugin Agent: ";

    private AgentSubtypeFormatter() {}

    /**
     * Format the subtype of an agent depending on its plugin
     */
    public static @Nullable String formatAgentSubtype(@Nullable SavedModel savedModel) {
        if (savedModel == null || savedModel.savedModelType == null) {
            return null;
        }

        // Only a single inline version is examined, so models with zero or several versions get
        // the handling type.
        if (savedModel.savedModelType.isPluginAgent() && savedModel.inlineVersions.size() == 1) {
            String pluginAgentType = savedModel.inlineVersions.get(0).pluginAgentType;
            if (AgentTypesRegistry.hasParamsClass(pluginAgentType)) {
                DkuComponentMetadataWithCategory pluginMeta = AgentTypesRegistry.getMeta(pluginAgentType).getAgentDesc().meta;
                String pluginLabel = pluginMeta.label;
                if (pluginLabel != null && !pluginLabel.isEmpty()) {
                    return PLUGIN_AGENT_LABEL_PREFIX + pluginLabel;
                }
            }
        }

        // String.valueOf turns a null handling type into the text "null" rather than failing.
        return String.valueOf(savedModel.savedModelType.savedModelHandlingType);
    }
}
