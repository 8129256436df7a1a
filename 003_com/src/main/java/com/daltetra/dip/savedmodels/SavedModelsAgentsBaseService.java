/*
 * Provides helpers for agent saved models: picking which inline version to use, and listing what
 * an agent depends on and what depends on it. getDependencies first selects the active or latest
 * inline version. Then, based on the saved model type, it gathers dependencies from that version's
 * settings, looking up each referenced tool through AgentToolsDAO and asking the meta registered
 * for the tool's type for its dependencies. LLM ids that decode to a saved model id become
 * SAVED_MODEL dependencies, as do sub-agent tools. getDependents delegates entirely to the LLM
 * interaction log processor settings service.
 */
package com.daltetra.dip.savedmodels;

import com.daltetra.dip.agents.external.ExternalAgentsRegistry;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.agents.tools.AgentToolsRegistry;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.SavedModelDependent;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.logging.LLMInteractionLogProcessorSettingsService;
import com.daltetra.dip.savedmodels.agents.AgentTypesRegistry;
import com.daltetra.dip.savedmodels.agents.CustomAgentDependenciesCollector;
import com.daltetra.dip.savedmodels.agents.CustomAgentMeta;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SavedModelsAgentsBaseService {

    @Autowired private AgentToolsDAO agentToolsDAO;
    @Autowired private LLMInteractionLogProcessorSettingsService llmInteractionLogProcessorSettingsService;

    /**
     * Returns null when there are no inline versions. When activeVersion is null or getVersion
     * yields nothing, the version with the highest versionId is used instead.
     */
    public static SavedModel.SavedModelInlineVersion getActiveOrLatestInlineVersion(SavedModel sm) {
        if (sm.inlineVersions == null || sm.inlineVersions.size() == 0) {
            return null;
        }

        Optional<SavedModel.SavedModelInlineVersion> ret = Optional.empty();
        if (sm.activeVersion != null) {
            ret = sm.getVersion(sm.activeVersion);
        }

        if (ret.isPresent()) {
            return ret.get();
        } else {
            // Reversed comparator: picks the version with the highest versionId
            ret = sm.inlineVersions.stream().min((o1, o2) -> -o1.versionId.compareTo(o2.versionId));
            return ret.orElse(null);
        }
    }

    /**
     * An unset model type or a missing inline version yields an empty list, and so does any type
     * not handled by the switch.
     */
    public List<SavedModel.AgentDependency> getDependencies(SavedModel sm) throws IOException {
        List<SavedModel.AgentDependency> ret = new ArrayList<>();
        if (sm.savedModelType == null) {
            return ret;
        }

        SavedModel.SavedModelInlineVersion smiv = getActiveOrLatestInlineVersion(sm);
        if (smiv == null) {
            return ret;
        }

        switch (sm.savedModelType) {
            case PYTHON_AGENT:
                // The result here is the python settings' own dependencies list, assigned rather
                // than copied, and it is returned as is.
                ret = smiv.pythonAgentSettings.dependencies;
                break;
            case PLUGIN_AGENT:
                CustomAgentMeta meta = AgentTypesRegistry.getMeta(smiv.pluginAgentType);
                ret.addAll(CustomAgentDependenciesCollector.collect(meta.getAgentDesc().params, smiv.pluginAgentConfig));
                break;
            case TOOLS_USING_AGENT:
                // Tool refs that are null, resolve to no tool, or have a type with no registered
                // meta are skipped silently rather than failing, unlike in the validation service.
                if (smiv.toolsUsingAgentSettings.tools == null) break;
                for (SavedModel.UsedTool ut : smiv.toolsUsingAgentSettings.tools) {
                    if (ut == null || ut.toolRef == null) continue;
                    AgentTool at = agentToolsDAO.getOrNullUnsafe(AnyLoc.resolveSmart(sm.projectKey, ut.toolRef));
                    if (at == null) continue;
                    AgentToolMeta atm = AgentToolsRegistry.getMeta(at.type);
                    if (atm == null) continue;
                    ret.addAll(atm.getDependencies(at));
                }
                break;
            case STRUCTURED_AGENT:
                // In SMART mode the next-turn LLM id is decoded. Only ids that point to a saved
                // model add a dependency; other LLM ids add nothing.
                if (smiv.structuredAgentSettings.nextTurnBehaviour == SavedModel.StructuredAgentSettings.NextTurnBehaviour.SMART) {
                    LLMStructuredRef llmStructuredRef = LLMStructuredRef.decodeId(smiv.structuredAgentSettings.nextTurnSmartModeLLMId);
                    if (llmStructuredRef != null && llmStructuredRef.savedModelSmartId != null) {
                        ret.add(new SavedModel.AgentDependency(ITaggingService.TaggableType.SAVED_MODEL, llmStructuredRef.savedModelSmartId));
                    }
                }
                for (SavedModel.BlocksGraphBlock block : smiv.structuredAgentSettings.blocks) {
                    if (block instanceof SavedModel.ToolUsingBlock toolUsingBlock) {
                        for (var tr : toolUsingBlock.getToolRefs()) {
                            if (tr.type == SavedModel.BlockGraphTool.Type.EXPLICIT_TOOL) {
                                if (tr.toolRef == null) continue;
                                AgentTool at = agentToolsDAO.getOrNullUnsafe(AnyLoc.resolveSmart(sm.projectKey, tr.toolRef));
                                if (at == null) continue;
                                AgentToolMeta atm = AgentToolsRegistry.getMeta(at.type);
                                if (atm == null) continue;
                                ret.addAll(atm.getDependencies(at));
                            } else if (tr.type == SavedModel.BlockGraphTool.Type.SUB_AGENT) {
                                if (tr instanceof SavedModel.BlockGraphReactTool bgrt && bgrt.agentId != null) {
                                    ret.add(new SavedModel.AgentDependency(ITaggingService.TaggableType.SAVED_MODEL, bgrt.agentId));
                                }
                            }
                        }
                    }
                    if (block instanceof SavedModel.LLMBlock llmBlock && StringUtils.isNotBlank(llmBlock.getLlmId())) {
                        LLMStructuredRef llmStructuredRef = LLMStructuredRef.decodeId(llmBlock.getLlmId());
                        if (llmStructuredRef != null && llmStructuredRef.savedModelSmartId != null) {
                            ret.add(new SavedModel.AgentDependency(ITaggingService.TaggableType.SAVED_MODEL, llmStructuredRef.savedModelSmartId));
                        }
                    }
                }
                // Dependencies listed explicitly in the structured settings are appended after
                // those derived from blocks, and nothing removes duplicates between the two.
                ret.addAll(smiv.structuredAgentSettings.dependencies);
                break;
            case EXTERNAL_AGENT:
                // The meta registered for the external agent type lists the dependencies, given
                // the whole model and the chosen version.
                ret.addAll(ExternalAgentsRegistry.getMeta(smiv.externalAgentSettings.externalAgentType).listDependencies(sm, smiv));
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * The optional single dependent becomes a list of zero or one element. The raw List cast lets
     * that list be returned as List<SavedModelDependent>.
     */
    public List<SavedModelDependent> getDependents(SavedModel sm) {
        return (List) llmInteractionLogProcessorSettingsService.getDependent(sm).map(List::of).orElse(List.of());
    }

    static DKULogger logger = DKULogger.getLogger("dku.genai.agents.service");
}
