/*
 * Implements the add_sources tool, which records a sources attachment made of a Markdown summary
 * and a source list for the current assistant message. Each buildHandler call on META returns a
 * new handler. execute hands the content to the runtime's static attachment registry and reports a
 * second attachment as an error instead of replacing the first. No telemetry event is produced for
 * this tool.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeService;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;

import jakarta.validation.constraints.NotBlank;

public class CobuildAddSourcesAttachmentTool
        extends CobuildTool<CobuildAddSourcesAttachmentTool.Request, VoidResult> {

    public static final String TOOL_NAME = "add_sources";

    public record Request(
            @NotBlank
            @JsonSchemaDoc(
                    "Markdown containing a short summary of the research followed by a complete bulleted list "
                            + "of the sources used. Use DSS object Markdown for DSS objects and do not start by "
                            + "'Summary'.") String content
    ) {}

    public static final CobuildToolMeta<Request, VoidResult> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Add the Sources banner shown after the final answer. Call this immediately before the final "
                    + "response whenever the answer presents data, findings, or insights from one or more DSS "
                    + "sources that were actually consulted. Include a short Markdown summary followed by a "
                    + "complete bulleted list of those sources.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public boolean isProjectScopedTool() {
            return false;
        }

        @Override
        public CobuildTool<Request, VoidResult> buildHandler() {
            return new CobuildAddSourcesAttachmentTool();
        }
    };

    @Override
    public VoidResult execute(ToolExecutionContext context, Request request) {
        // A false return from registerAttachment is treated as "sources already attached for this
        // assistant message". The tool then throws IllegalArgumentException, so only the first
        // successful add_sources call in a message is recorded.
        if (!CobuildRuntimeService.registerAttachment(CobuildConversationRecord.Attachment.sources(request.content()))) {
            throw new IllegalArgumentException("Sources are already attached for this assistant message");
        }
        return new VoidResult();
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, VoidResult result) {
        return CobuildWt1Event.NO_EVENT;
    }
}
