/*
 * Exposes a no-input assistant tool that returns three administrator-configured default LLM ids:
 * the general default, the embedding default and the image generation default. execute reads the
 * general settings through the DAO, extracts the agent-building section with
 * CobuildAgenticToolsUtils.getAgentBuildingSettings, and copies the three ids into the Result
 * record. The method opens no transaction block of its own and records no analytics event.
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
    /**
     * Each field holds whatever the settings object holds; no defaulting or validation happens
     * here.
     */
    public record Result(String defaultLLMId, String defaultEmbeddingLLMId, String defaultImageGenerationLLMId) {
    }

    public static final String TOOL_NAME = "get_default_llm_ids";

    public static CobuildToolMeta<NoInput, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // The three uses listed here (agents, knowledge banks, image generation tools) line up
            // with the three Result fields in the same order.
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
            return List.of(p -> p.mayReadProjectContent);
        }

        @Override
        public CobuildTool<NoInput, Result> buildHandler() {
            return new CobuildGetDefaultLLMIdsTool();
        }
    };

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, NoInput request, Result result) {
        // Reads of the default ids are not tracked.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, NoInput request) throws Exception {
        // Unlike the other tools in this package, no transactionService.beginRead() block
        // surrounds this read.
        var settings = CobuildAgenticToolsUtils.getAgentBuildingSettings(generalSettingsDAO.getUnsafeAutoTXN());

        return new Result(
                settings.defaultLLMId,
                settings.defaultEmbeddingLLMId,
                settings.defaultImageGenerationLLMId
        );
    }
}
