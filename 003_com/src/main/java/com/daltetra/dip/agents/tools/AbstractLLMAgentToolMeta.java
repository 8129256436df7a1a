package com.daltetra.dip.agents.tools;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.exceptions.ForbiddenObjectException;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.projects.importexport.LLMRemappingUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Base for tool types that hold one LLM id. Subclasses supply only the getter and setter for that
 * id. The final methods derive saved-model dependencies, access checks, connection names and
 * remapping from that id, so subclasses cannot change how it is interpreted.
 */
public abstract class AbstractLLMAgentToolMeta extends AgentToolMeta {
    private static final DKULogger logger = DKULogger.getLogger("dku.agents.tools.llm");

    protected AbstractLLMAgentToolMeta(boolean supportsLoadSampleQuery) {
        super(supportsLoadSampleQuery);
    }

    protected abstract String getLLMId(AgentTool tool);
    protected abstract void setLLMId(AgentTool tool, String llmId);

    @Override
    public final List<SavedModel.AgentDependency> getDependencies(AgentTool tool) {
        String llmId = getLLMId(tool);
        if (StringUtils.isNotBlank(llmId)) {
            var llmStructuredRef = LLMStructuredRef.safeDecodeId(llmId).orElse(null);
            if (llmStructuredRef != null && llmStructuredRef.savedModelSmartId != null) {
                return Lists.newArrayList(new SavedModel.AgentDependency(ITaggingService.TaggableType.SAVED_MODEL, llmStructuredRef.savedModelSmartId));
            }
        }
        return new ArrayList<>();
    }

    @Override
    public final void checkAccessDependency(AuthCtx authCtx, AgentTool tool) throws IOException, ForbiddenObjectException {
        String llmId = getLLMId(tool);
        if (StringUtils.isBlank(llmId)) {
            logger.warn("No LLM selected. Skipping access check to dependency.");
            return;
        }

        // Only saved-model references are checked for availability in the tool's project. Other
        // ids, or ids that fail to decode, pass without any check.
        var llmRef = LLMStructuredRef.safeDecodeId(llmId).orElse(null);
        if (llmRef != null && llmRef.savedModelSmartId != null) {
            AnyLoc llmLoc = AnyLoc.resolveSmart(tool.projectKey, llmRef.savedModelSmartId);
            SpringUtils.getBean(ProjectsService.class).failIfLocNotAvailableInProject(ITaggingService.TaggableType.SAVED_MODEL, llmLoc, tool.projectKey);
        }
    }

    @Override
    public final Set<String> listConnectionNames(AgentTool tool) {
        // Gives a one-element set when a connection name can be extracted, and otherwise an empty
        // mutable `HashSet`.
        return LLMRemappingUtils.getConnectionName(getLLMId(tool)).map(Set::of).orElseGet(HashSet::new);
    }

    @Override
    public final Set<String> listLLMIds(AgentTool tool) {
        String llmId = getLLMId(tool);
        return StringUtils.isBlank(llmId) ? Set.of() : Set.of(llmId);
    }

    @Override
    public final boolean remapConnections(AgentTool tool, Map<String, String> replacements) {
        Optional<String> newLlmId = LLMRemappingUtils.getNewLLMId(getLLMId(tool), replacements);
        newLlmId.ifPresent(llmId -> setLLMId(tool, llmId));
        return newLlmId.isPresent();
    }

}
