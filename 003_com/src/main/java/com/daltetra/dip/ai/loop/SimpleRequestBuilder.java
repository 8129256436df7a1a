/*
 * Builds the chat request for one agent iteration. System messages come first: the base prompt
 * with a language rule, an optional custom prompt, the active skills, then the skills not yet
 * loaded. The conversation history follows, and the request also lists every tool with its name,
 * description and a parameter schema derived from its request class. Tool definitions are sorted
 * by name and their schema strings are cached per request class, so repeated requests list the
 * same tools in the same order.
 */
package com.daltetra.dip.ai.loop;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.CobuildLanguage;
import com.daltetra.dip.server.cobuild.runtime.CobuildGatewayRequestBuilder;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.skills.CobuildSkill;
import com.daltetra.dip.server.cobuild.tools.CobuildToolIO;
import com.daltetra.dss.shadelib.com.google.common.cache.CacheBuilder;
import com.daltetra.dss.shadelib.com.google.common.cache.CacheLoader;
import com.daltetra.dss.shadelib.com.google.common.cache.LoadingCache;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class SimpleRequestBuilder {
    /**
     * Unbounded and keyed by request class; each class's schema string is computed once by
     * CobuildToolIO.schema and then reused by every later request.
     */
    private static final LoadingCache<Class<?>, String> PARAMETERS_SCHEMA_CACHE = CacheBuilder.newBuilder().build(new CacheLoader<>() {
        @Override
        public String load(Class<?> key) {
            return CobuildToolIO.schema(key);
        }
    });

    private SimpleRequestBuilder() {
    }

    public static CobuildGatewayChatRequest buildRequest(
            AuthCtx authCtx,
            String conversationId,
            String runId,
            List<CobuildGatewayChatRequest.Message> conversationMessages,
            String baseSystemPrompt,
            String customSystemPrompt,
            List<CobuildSkill> activeSkills,
            List<CobuildSkill> allSkills,
            Collection<SimpleTool<?, ?>> tools,
            CobuildLanguage conversationLanguage
    ) {
        var req = CobuildGatewayChatRequest.of(authCtx, CobuildGatewayChatRequest.UsagePurpose.MAIN, "cobuild-chat");
        req.conversationId = conversationId;
        req.runId = runId;
        // The language rule is appended to the base prompt after a newline, so both go out as one
        // system message.
        req.messages.add(CobuildGatewayRequestBuilder.systemMessage(baseSystemPrompt + "\n" + buildLanguageInstruction(conversationLanguage)));
        if (StringUtils.isNotBlank(customSystemPrompt)) {
            req.messages.add(CobuildGatewayRequestBuilder.systemMessage(customSystemPrompt));
        }
        if (activeSkills != null && !activeSkills.isEmpty()) {
            req.messages.add(CobuildGatewayRequestBuilder.systemMessage(CobuildGatewayRequestBuilder.getActiveSkillsMessage(activeSkills)));
        }
        // Skills are compared by skillName, so any skill not in activeSkills is offered as
        // available; for example, with all skills A, B and C and only B active, A and C are
        // listed.
        var nonLoadedSkills = getNonLoadedSkills(allSkills, activeSkills);
        if (!nonLoadedSkills.isEmpty()) {
            req.messages.add(CobuildGatewayRequestBuilder.systemMessage(CobuildGatewayRequestBuilder.getAvailableSkillsMessage(nonLoadedSkills)));
        }
        // The history comes after all system messages; a null list simply sends no history.
        if (conversationMessages != null) {
            req.messages.addAll(conversationMessages);
        }
        if (tools != null) {
            req.tools.addAll(buildVisibleTools(tools));
        }
        return req;
    }

    /**
     * Null or autodetect tells the model to mirror the user's language; any other value names a
     * fixed reply language via promptLanguageName.
     */
    static String buildLanguageInstruction(CobuildLanguage conversationLanguage) {
        if (conversationLanguage == null || conversationLanguage.isAutodetect()) {
            return "- Always respond in the exact same language as the user's message. Do not infer response language from locale, UI context, dataset values, or technical terms.";
        }
        return "- Always reply in %s regardless of the language of the user's message, the data, or other context."
                .formatted(conversationLanguage.promptLanguageName());
    }

    static List<CobuildGatewayChatRequest.ToolDefinition> buildVisibleTools(Collection<SimpleTool<?, ?>> tools) {
        return tools.stream().map(tool -> {
            var definition = new CobuildGatewayChatRequest.ToolDefinition();
            definition.name = tool.toolName();
            definition.description = tool.description();
            definition.parametersSchema = getParametersSchema(tool);
            return definition;
        }).sorted(Comparator.comparing(tool -> tool.name)).toList();
    }

    /**
     * Each definition gets a fresh JsonObject parsed from the cached string, so changing one
     * definition's schema does not affect later requests.
     */
    private static JsonObject getParametersSchema(SimpleTool<?, ?> tool) {
        try {
            return parseJsonObject(PARAMETERS_SCHEMA_CACHE.get(tool.requestClass()));
        } catch (ExecutionException e) {
            throw new IllegalStateException("Could not serialize tool schema for " + tool.requestClass().getName(), e);
        }
    }

    private static JsonObject parseJsonObject(String json) {
        var parsed = JsonParser.parseString(json);
        // A schema that parses as an array or primitive is rejected, since parametersSchema must
        // be an object.
        if (!parsed.isJsonObject()) {
            throw new IllegalStateException("Tool schema is not a JSON object");
        }
        return parsed.getAsJsonObject();
    }

    private static List<CobuildSkill> getNonLoadedSkills(List<CobuildSkill> allSkills, List<CobuildSkill> activeSkills) {
        if (allSkills == null || allSkills.isEmpty()) {
            return List.of();
        }
        Set<String> activeSkillNames = activeSkills == null
                ? Set.of()
                : activeSkills.stream().map(CobuildSkill::skillName).collect(java.util.stream.Collectors.toSet());
        return allSkills.stream()
                .filter(skill -> !activeSkillNames.contains(skill.skillName()))
                .toList();
    }
}
