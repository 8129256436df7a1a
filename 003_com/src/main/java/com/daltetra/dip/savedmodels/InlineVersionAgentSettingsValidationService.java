/*
 * Checks the agent settings of a saved model's inline version and throws IllegalArgumentException
 * on the first problem found. validate checks a section only when it holds at least one meaningful
 * value, so empty simple or structured settings pass untouched. For a structured agent,
 * collectValidBlockIds first gathers every block id, and each later check (starting block,
 * per-block LLM, tools and links) tests references against that set. LLM ids go through
 * LLMRefEnricherService, and tool refs are resolved against the given project key and looked up
 * through AgentToolsDAO.
 */
package com.daltetra.dip.savedmodels;

import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.llm.LLMRefEnricherService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.AnyLoc;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InlineVersionAgentSettingsValidationService {
    @Autowired private LLMRefEnricherService llmRefEnricherService;
    @Autowired private AgentToolsDAO agentToolsDAO;

    /**
     * A null inline version is accepted as is. One version can carry both kinds of settings, and
     * then both are checked, the simple one first.
     */
    public void validate(AuthCtx authCtx, String projectKey, SavedModel.SavedModelInlineVersion inlineVersion) throws Exception {
        if (inlineVersion == null) {
            return;
        }
        if (hasSimpleVisualAgentSettings(inlineVersion.toolsUsingAgentSettings)) {
            validateSimpleVisualAgent(authCtx, projectKey, inlineVersion.toolsUsingAgentSettings);
        }
        if (hasStructuredVisualAgentSettings(inlineVersion.structuredAgentSettings)) {
            validateStructuredVisualAgent(authCtx, projectKey, inlineVersion.structuredAgentSettings);
        }
    }

    /**
     * A settings object that exists but has a blank llmId and no tools counts as absent and is not
     * validated. An empty tools list with a non-blank llmId still triggers validation.
     */
    private boolean hasSimpleVisualAgentSettings(SavedModel.ToolsUsingAgentSettings settings) {
        return settings != null && (StringUtils.isNotBlank(settings.llmId) || (settings.tools != null && !settings.tools.isEmpty()));
    }

    /**
     * The structured settings count as present if any one of the four ids is non-blank or the
     * block list is non-empty.
     */
    private boolean hasStructuredVisualAgentSettings(SavedModel.StructuredAgentSettings settings) {
        return settings != null && (
            StringUtils.isNotBlank(settings.startingBlockId) ||
            StringUtils.isNotBlank(settings.nextTurnSmartModeLLMId) ||
            StringUtils.isNotBlank(settings.preChainHeadBlockId) ||
            StringUtils.isNotBlank(settings.postChainHeadBlockId) ||
            (settings.blocks != null && !settings.blocks.isEmpty())
        );
    }

    /**
     * Unlike validate, this method assumes settings is non-null. The LLM id is always required
     * here, even when tools are set. Null entries in the tools list are skipped, but a non-null
     * tool with a blank ref fails.
     */
    public void validateSimpleVisualAgent(AuthCtx authCtx, String projectKey, SavedModel.ToolsUsingAgentSettings settings) throws Exception {
        requireValidLlmId(authCtx, projectKey, settings.llmId, "Simple visual agent");

        if (settings.tools == null) {
            return;
        }

        for (SavedModel.UsedTool tool : settings.tools) {
            if (tool == null) continue;
            requireValidToolRef(projectKey, tool.toolRef, "Simple visual agent");
        }
    }

    /**
     * Block ids are collected before anything else, so duplicate or missing ids fail first and
     * links to blocks later in the list still resolve. With no blocks the set is empty, so a
     * non-blank startingBlockId then fails as unknown.
     */
    public void validateStructuredVisualAgent(AuthCtx authCtx, String projectKey, SavedModel.StructuredAgentSettings settings) throws Exception {
        var validBlockIds = collectValidBlockIds(settings.blocks);
        requireValidBlockId(settings.startingBlockId, validBlockIds, "Structured visual agent startingBlockId");
        
        // The smart-mode LLM id is required and checked only when next-turn behaviour is SMART. In
        // other modes it is not looked at, even if set.
        if (settings.nextTurnBehaviour == SavedModel.StructuredAgentSettings.NextTurnBehaviour.SMART) {
            requireValidLlmId(authCtx, projectKey, settings.nextTurnSmartModeLLMId, "Structured visual agent nextTurnSmartModeLLMId");
        }

        if (settings.blocks == null) {
            return;
        }

        for (SavedModel.BlocksGraphBlock block : settings.blocks) {
            if (block == null) continue;

            // A block may match several of these instanceof checks, and every matching check runs.
            // Link validation applies to every non-null block.
            if (block instanceof SavedModel.LLMBlock llmBlock) {
                requireValidLlmId(authCtx, projectKey, llmBlock.getLlmId(), "Structured visual agent block " + block.id);
            }

            if (block instanceof SavedModel.ToolUsingBlock toolUsingBlock) {
                validateStructuredBlockTools(projectKey, block.id, toolUsingBlock.getToolRefs());
            }

            validateStructuredBlockLinks(block, validBlockIds);
        }
    }

    /**
     * Null entries are skipped here and in the later loop, but a non-null block with a blank id
     * fails. For example, ids ["a","b","a"] fail on the third block because HashSet.add returns
     * false for the second "a".
     */
    private Set<String> collectValidBlockIds(List<SavedModel.BlocksGraphBlock> blocks) {
        var validBlockIds = new HashSet<String>();
        if (blocks == null) {
            return validBlockIds;
        }

        for (SavedModel.BlocksGraphBlock block : blocks) {
            if (block == null) continue;
            if (StringUtils.isBlank(block.id)) {
                throw new IllegalArgumentException("Structured visual agent contains a block without an id");
            }
            if (!validBlockIds.add(block.id)) {
                throw new IllegalArgumentException("Structured visual agent contains duplicate block id: " + block.id);
            }
        }

        return validBlockIds;
    }

    /**
     * Only EXPLICIT_TOOL entries name a tool by ref and are looked up. Entries of other types pass
     * without a lookup.
     */
    private void validateStructuredBlockTools(String projectKey, String blockId, List<? extends SavedModel.BlockGraphTool> toolRefs) throws IOException {
        if (toolRefs == null) {
            return;
        }

        for (SavedModel.BlockGraphTool toolRef : toolRefs) {
            if (toolRef == null) continue;
            if (toolRef.type == SavedModel.BlockGraphTool.Type.EXPLICIT_TOOL) {
                requireValidToolRef(projectKey, toolRef.toolRef, "Structured visual agent block " + blockId);
            }
        }
    }

    /**
     * Each next-block field is optional. A blank value means no successor and passes, while a
     * non-blank value must be one of the collected block ids.
     */
    private void validateStructuredBlockLinks(SavedModel.BlocksGraphBlock block, Set<String> validBlockIds) {
        if (block instanceof SavedModel.BasicLinearBlock linearBlock) {
            requireValidOptionalBlockId(linearBlock.getSingleNextBlock(), validBlockIds, "Structured visual agent block " + block.id + " nextBlock");
        }

        if (block instanceof SavedModel.CoreLoopBlock coreLoopBlock) {
            requireValidOptionalBlockId(coreLoopBlock.defaultNextBlock, validBlockIds, "Structured visual agent block " + block.id + " defaultNextBlock");
            for (SavedModel.CoreLoopBlockExitCondition exitCondition : coreLoopBlock.exitConditions) {
                if (exitCondition == null) continue;
                requireValidOptionalBlockId(exitCondition.nextBlock, validBlockIds, "Structured visual agent block " + block.id + " exitCondition.nextBlock");
            }
        }

        if (block instanceof SavedModel.RoutingBlock routingBlock) {
            requireValidOptionalBlockId(routingBlock.defaultNextBlock, validBlockIds, "Structured visual agent block " + block.id + " defaultNextBlockIfNoClauseMatch");
            for (SavedModel.RoutingClauseBasedDecision decision : routingBlock.clausesBasedDecisions) {
                if (decision == null) continue;
                requireValidOptionalBlockId(decision.nextBlock, validBlockIds, "Structured visual agent block " + block.id + " clausesBasedDecisions.nextBlock");
            }
        }

        if (block instanceof SavedModel.ReflectionBlock reflectionBlock) {
            requireValidOptionalBlockId(reflectionBlock.nextBlockIfPass, validBlockIds, "Structured visual agent block " + block.id + " nextBlockIfPass");
            requireValidOptionalBlockId(reflectionBlock.nextBlockIfFail, validBlockIds, "Structured visual agent block " + block.id + " nextBlockIfFail");
        }
    }

    /**
     * The returned reference is not used. Any exception raised by the enrichment lookup propagates
     * to the caller.
     */
    private void requireValidLlmId(AuthCtx authCtx, String projectKey, String llmId, String context) throws Exception {
        if (StringUtils.isBlank(llmId)) {
            throw new IllegalArgumentException(context + " has no LLM id");
        }
        llmRefEnricherService.getEnrichedLLMRef(llmId, authCtx, projectKey);
    }

    private void requireValidToolRef(String projectKey, String toolRef, String context) throws IOException {
        if (StringUtils.isBlank(toolRef)) {
            throw new IllegalArgumentException(context + " has no tool ref");
        }

        // The ref is resolved relative to projectKey before the lookup, and a null result from the
        // DAO becomes an unknown-tool error.
        var tool = agentToolsDAO.getOrNullUnsafe(AnyLoc.resolveSmart(projectKey, toolRef));
        if (tool == null) {
            throw new IllegalArgumentException(context + " references an unknown tool: " + toolRef);
        }
    }

    /**
     * Unlike the optional variant, a blank id is an error here. A non-blank id must still be a
     * known block.
     */
    private void requireValidBlockId(String blockId, Set<String> validBlockIds, String context) {
        if (StringUtils.isBlank(blockId)) {
            throw new IllegalArgumentException(context + " is not set");
        }
        requireValidOptionalBlockId(blockId, validBlockIds, context);
    }

    private void requireValidOptionalBlockId(String blockId, Set<String> validBlockIds, String context) {
        if (StringUtils.isBlank(blockId)) {
            return;
        }
        if (!validBlockIds.contains(blockId)) {
            throw new IllegalArgumentException(context + " references an unknown block: " + blockId);
        }
    }
}
