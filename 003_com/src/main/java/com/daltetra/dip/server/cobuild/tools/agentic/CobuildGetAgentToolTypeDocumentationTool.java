/*
 * Exposes an assistant tool that returns the documentation of one agent tool type, which the
 * model-facing text describes as its parameter schema, defaults and plugin fields. The request
 * carries a single non-blank type string. execute hands that string unchanged to a new
 * AgentToolTypeDocumentationService and returns its Documentation as the result. Like the catalog
 * tool, it opens no transaction, does no permission check of its own beyond what META declares,
 * and emits no event.
 */
package com.daltetra.dip.server.cobuild.tools.agentic;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.function.Predicate;

public class CobuildGetAgentToolTypeDocumentationTool
        extends CobuildTool<CobuildGetAgentToolTypeDocumentationTool.Request, AgentToolTypeDocumentationService.Documentation> {
    /**
     * The schema doc tells the model to supply the exact value from get_agent_tool_type_catalog;
     * the string is passed on exactly as received.
     */
    public record Request(
            @JsonSchemaDoc("Exact agent tool type returned by get_agent_tool_type_catalog.")
            @NotBlank String agentToolType
    ) {
        @NotBlank
        public String agentToolType() {
            return agentToolType;
        }
    }

    public static final String TOOL_NAME = "get_agent_tool_type_documentation";

    public static CobuildToolMeta<Request, AgentToolTypeDocumentationService.Documentation> META =
            new CobuildToolMeta<>() {
                @Override
                public String toolName() {
                    return TOOL_NAME;
                }

                @Override
                public String description() {
                    // The instruction to call this before creating or patching an agent tool is
                    // addressed to the model only; nothing in this class enforces that order.
                    return "Return the valid parameter schema, defaults, and plugin fields for one agent tool type. Always call this before creating or patching an agent tool.";
                }

                @Override
                public Class<Request> requestClass() {
                    return Request.class;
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
                public CobuildTool<Request, AgentToolTypeDocumentationService.Documentation> buildHandler() {
                    return new CobuildGetAgentToolTypeDocumentationTool();
                }
            };

    @Override
    public CobuildWt1Event getWt1Event(
            ToolExecutionContext context,
            Request request,
            AgentToolTypeDocumentationService.Documentation result
    ) {
        // Documentation lookups record no analytics event.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public AgentToolTypeDocumentationService.Documentation execute(
            ToolExecutionContext context,
            Request request
    ) {
        // How an unknown or misspelled type is handled is decided inside document(), not in this
        // method.
        return new AgentToolTypeDocumentationService().document(request.agentToolType());
    }
}
