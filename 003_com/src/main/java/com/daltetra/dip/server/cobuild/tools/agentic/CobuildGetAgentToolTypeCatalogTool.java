/*
 * Exposes a no-input assistant tool that lists the available agent tool types together with their
 * count. execute builds a new AgentToolTypeDocumentationService and wraps its listTypes output in
 * a Result. The method itself opens no transaction and makes no permission check; the only
 * requirements are the READ_CONF privilege and read-content capability declared in META. No
 * lifecycle activity is defined and no analytics event is emitted.
 */
package com.daltetra.dip.server.cobuild.tools.agentic;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.NoInput;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import java.util.List;
import java.util.function.Predicate;

public class CobuildGetAgentToolTypeCatalogTool extends CobuildTool<NoInput, CobuildGetAgentToolTypeCatalogTool.Result> {
    /**
     * count is types.size() taken at execution time, for example three listed types give count 3.
     */
    public record Result(List<AgentToolTypeDocumentationService.AgentToolTypeInfo> agentToolTypes, int count) {}

    public static final String TOOL_NAME = "get_agent_tool_type_catalog";

    public static CobuildToolMeta<NoInput, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // The description steers the model to pick an exact type from this list and pass it to
            // get_agent_tool_type_documentation next.
            return "List all agent tool types available on this DSS instance. Use it before choosing a type, then call get_agent_tool_type_documentation for that exact type.";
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
            return new CobuildGetAgentToolTypeCatalogTool();
        }
    };

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, NoInput request, Result result) {
        // Catalog reads are not tracked with any event.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, NoInput request) {
        // A fresh service instance is created on each call instead of being injected.
        var types = new AgentToolTypeDocumentationService().listTypes();
        return new Result(types, types.size());
    }
}
