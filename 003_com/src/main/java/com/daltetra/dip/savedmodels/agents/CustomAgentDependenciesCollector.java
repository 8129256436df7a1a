/*
 * Reads a plugin agent's configuration JSON against its parameter descriptors to find what the
 * agent depends on. collectLlmDependencies maps each LLM-typed parameter name to its decoded LLM
 * reference. collect turns parameters flagged as agent dependencies into AgentDependency entries,
 * using the saved model id of an LLM reference or the static type mapping for other types. Both
 * return empty results for null params or config, and skip null descriptors and missing or blank
 * values.
 */
package com.daltetra.dip.savedmodels.agents;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.util.JsonUtils;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CustomAgentDependenciesCollector {

    /**
     * Parameter types not listed here produce no dependency in collect, even when flagged, while
     * DATASET and DATASETS both map to a dataset dependency.
     */
    private static final Map<ParamDesc.Type, TaggableType> DEFAULT_DEPENDENCIES_MAPPING = ImmutableMap.of(
            ParamDesc.Type.DATASET, TaggableType.DATASET,
            ParamDesc.Type.DATASETS, TaggableType.DATASET,
            ParamDesc.Type.MANAGED_FOLDER, TaggableType.MANAGED_FOLDER,
            ParamDesc.Type.SAVED_MODEL, TaggableType.SAVED_MODEL,
            ParamDesc.Type.KNOWLEDGE_BANK, TaggableType.RETRIEVABLE_KNOWLEDGE);

    public static Map<String, LLMStructuredRef> collectLlmDependencies(List<ParamDesc> params, JsonObject pluginConfig) {
        Map<String, LLMStructuredRef> ret = new HashMap<>();
        if (params != null && pluginConfig != null) {
            for (ParamDesc param : params) {
                // Only LLM-typed parameters are considered here, whether or not they are flagged
                // as agent dependencies.
                if (param == null || param.type != ParamDesc.Type.LLM) {
                    continue;
                }
                JsonElement llmJsonParam = JsonUtils.getOrNull(pluginConfig, param.name);
                if (llmJsonParam == null) {
                    continue;
                }
                LLMStructuredRef llmRef = parseLLMRefOrNull(llmJsonParam);
                if (llmRef == null) {
                    continue;
                }
                ret.put(param.name, llmRef);
            }
        }
        return ret;
    }

    public static List<SavedModel.AgentDependency> collect(List<ParamDesc> params, JsonObject pluginConfig) {
        List<SavedModel.AgentDependency> ret = new ArrayList<>();
        if (params != null && pluginConfig != null) {
            for (ParamDesc param : params) {
                // agentDependency is a Boolean, so null and false both mean the parameter is not a
                // dependency.
                if (param == null || param.agentDependency == null || !param.agentDependency) {
                    continue;
                }
                JsonElement jsonParam = JsonUtils.getOrNull(pluginConfig, param.name);
                if (jsonParam == null) {
                    continue;
                }
                if (param.type == ParamDesc.Type.LLM) {
                    LLMStructuredRef llmRef = parseLLMRefOrNull(jsonParam);
                    // Only LLM references that carry a saved model id produce a dependency,
                    // recorded as a saved model dependency on that id.
                    if (llmRef != null && llmRef.savedModelSmartId != null) {
                        ret.add(new SavedModel.AgentDependency(TaggableType.SAVED_MODEL, llmRef.savedModelSmartId));
                    }
                } else {
                    // Other param types : try to infer dependency based on param type
                    List<String> values = parseParamValues(jsonParam);
                    if (!values.isEmpty()) {
                        TaggableType taggableType = DEFAULT_DEPENDENCIES_MAPPING.get(param.type);
                        if (taggableType != null) {
                            // A DATASETS value such as ["a", "b"] yields two dataset dependencies,
                            // one per non-blank entry.
                            for (String value : values) {
                                ret.add(new SavedModel.AgentDependency(taggableType, value));
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    private static LLMStructuredRef parseLLMRefOrNull(JsonElement jsonElement) {
        String llmId = jsonElement.getAsString();
        // Blank or whitespace-only ids return null, so both collectors skip the parameter.
        if (StringUtils.isNotBlank(llmId)) {
            return LLMStructuredRef.decodeId(llmId);
        }
        return null;
    }

    private static List<String> parseParamValues(JsonElement jsonParam) {
        List<String> values = new ArrayList<>();
        // Arrays contribute each non-blank element, and any other value is read as a single
        // string.
        if (jsonParam.isJsonArray()) {
            for (JsonElement jsonElement : jsonParam.getAsJsonArray()) {
                addValueAsStringIfNotBlank(values, jsonElement);
            }
        } else {
            addValueAsStringIfNotBlank(values, jsonParam);
        }
        return values;
    }

    private static void addValueAsStringIfNotBlank(List<String> values, JsonElement jsonElement) {
        String valueAsString = jsonElement.getAsString();
        if (StringUtils.isNotBlank(valueAsString)) {
            values.add(valueAsString);
        }
    }

}
