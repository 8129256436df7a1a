/*
 * Exposes, as a tool that takes no input, the three default model ids (general, embedding and
 * image generation) stored in the agent-building settings. META gives the tool its name, its
 * description and its request class, requires READ_CONF and a profile that may read project
 * content, and builds a new handler object for each use. execute reads the general settings from
 * the DAO, narrows them to the agent-building part with CobuildAgenticToolsUtils, and copies the
 * three ids into Result unchanged. getWt1Event sends no tracking event for this read.
 */
package com.daltetra.dip.server.cobuild.tools.agentic;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.NoInput;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import java.util.List;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetDefaultLLMIdsTool extends CobuildTool<NoInput, CobuildGetDefaultLLMIdsTool.Result> {

    public static final String TOOL_NAME = "get_default_llm_ids";

    /**
     * Carries the three ids in the same order as execute copies them from the agent-building
     * settings, with no checks or defaults added.
     */
    public static record Result(
        String defaultLLMId,
        String defaultEmbeddingLLMId,
        String defaultImageGenerationLLMId) {
    }

    public static CobuildToolMeta<NoInput, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Returns the Cobuild building-agents default LLM ids configured by the administrator for agents, knowledge banks, and image generation tools.";
        }

        @Override
        public Class<NoInput> requestClass() {
            return NoInput.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // The profile must allow reading project content, even though the ids come from global
            // settings rather than from a project.
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public CobuildTool<NoInput, Result> buildHandler() {
            return new CobuildGetDefaultLLMIdsTool();
        }

        // False marks the tool as not tied to one project, which matches execute never reading the
        // project key from the context.
        @Override
        public boolean isProjectScopedTool() {
            return false;
        }
    };

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, NoInput request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, NoInput request) throws Exception {
        // The settings object comes from the DAO and is then narrowed by the helper, so execute
        // never reads the general settings directly.
        GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildAgentBuildingSettings settings =
            CobuildAgenticToolsUtils.getAgentBuildingSettings(generalSettingsDAO.getUnsafeAutoTXN());
        return new Result(
            settings.defaultLLMId,
            settings.defaultEmbeddingLLMId,
            settings.defaultImageGenerationLLMId);
    }
}
