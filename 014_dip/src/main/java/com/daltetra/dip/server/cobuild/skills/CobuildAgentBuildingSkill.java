/*
 * Defines the agent-building skill. It supplies a fixed description, a skill body whose ${...}
 * placeholders are replaced with concrete tool and skill names, the project privilege it requires,
 * and the tool names it unlocks. content() reads the static markdown through the inherited
 * staticSkillMdContent() and passes it to renderReferenceContent(). As a result, the body and any
 * other text given to that method are rendered with one shared placeholder table. Every method
 * builds its result from constants and keeps no per-call state.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.security.Privileges;

import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;
import org.springframework.stereotype.Component;

@Component
public class CobuildAgentBuildingSkill extends CobuildSkill {
	public static final String SKILL_NAME = "building-agents";

	/**
	 * Keys are the names written inside ${...} in the skill markdown, and each maps to the tool or
	 * skill name the text should show: for example, ${listAgentSkillsTool} renders as
	 * list_agent_skills. Map.ofEntries makes an immutable map and throws IllegalArgumentException
	 * on a repeated key, so a duplicate fails when the class loads.
	 */
	private static final Map<String, String> PLACEHOLDERS = Map.ofEntries(
			Map.entry("ensureAgentInteractionLoggingTool", "ensure_agent_interaction_logging"),
			Map.entry("listAgentSkillsTool", "list_agent_skills"),
			Map.entry("getAgentSkillTool", "get_agent_skill"),
			Map.entry("textPatchingSkill", "text-patching"),
			Map.entry("patchAgentSkillTool", "patch_agent_skill"),
			Map.entry("createAgentSkillTool", "create_agent_skill"),
			Map.entry("agentToolTypeCatalogTool", "get_agent_tool_type_catalog"),
			Map.entry("createAgentToolTool", "create_agent_tool"),
			Map.entry("patchAgentToolSettingsTool", "patch_agent_tool_settings"),
			Map.entry("agentToolTypeDocumentationTool", "get_agent_tool_type_documentation"),
			Map.entry("listAgentToolsTool", "list_agent_tools"),
			Map.entry("getAgentToolSettingsTool", "get_agent_tool_settings"),
			Map.entry("createVisualAgentTool", "create_visual_agent"),
			Map.entry("getAgentVersionSettingsTool", "get_agent_version_settings"),
			Map.entry("patchAgentVersionSettingsTool", "patch_agent_version_settings")
	);

	public CobuildAgentBuildingSkill() {
		super(SKILL_NAME);
	}

	@Override
	public String description() {
		return "This skill explains how to build agents, Agent Skills, RAG LLMs, knowledge banks, embeddings, vector stores, and related tools. "
				+ "Always read this before creating agents, Agent Skills, knowledge banks, or retrieval-augmented LLM workflows. "
				+ "When a user asks to list, inspect, create, or modify skills in a DSS project, interpret them as Agent Skills and load this skill. "
				+ "Use this skill even when only part of the request is agentic or retrieval-related. "
				+ "Loading this skill unlocks tools to create and modify agents, Agent Skills, knowledge banks, and related components.";
	}

	@Override
	public String content() {
		return renderReferenceContent(staticSkillMdContent());
	}

	@Override
	public String renderReferenceContent(String content) {
		// Creates a new StringSubstitutor on each call, using the default ${ and } delimiters. A
		// placeholder whose key is missing from the map stays in the text as written, so every new
		// placeholder in the markdown needs a matching entry in PLACEHOLDERS.
		return new StringSubstitutor(PLACEHOLDERS).replace(content);
	}

	@Override
	public List<String> keywordsForAutoSelection() {
		return List.of("agent", "agentic", "ai_agent");
	}

	@Override
	public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
		return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
	}

	@Override
	public String consumerDescription() {
		return "This skill lets you inspect the administrator-configured default LLM ids used for agents, embeddings, and image generation.";
	}

	@Override
	public List<String> getToolNamesUnlockedByThisSkill() {
		// These are plain strings with no link to the placeholder table. Names that the skill body
		// refers to, such as patch_agent_skill, are spelled out again here, so renaming a tool
		// means editing both lists.
		return List.of(
				"agent_building_chat_control",
				"create_agent_skill",
				"create_agent_tool",
				"create_agent_version_copy",
				"create_knowledge_bank",
				"create_visual_agent",
				"get_agent_skill",
				"get_agent_tool_descriptor",
				"get_agent_tool_settings",
				"get_agent_tool_type_catalog",
				"get_agent_tool_type_documentation",
				"get_agent_version_settings",
				"get_default_llm_ids",
				"list_agent_skills",
				"list_agents",
				"list_agent_tools",
				"list_agent_versions",
				"patch_agent_skill",
				"patch_agent_tool_settings",
				"patch_agent_version_settings",
				"ensure_agent_interaction_logging",
				"search_knowledge_bank"
		);
	}
}
