/*
 * Lists the web app templates of one supported type, so a later create_web_app_from_template call
 * can use one of them. The request carries a SupportedWebAppType whose enum name is passed as a
 * string to WebAppsTemplatesService.listOfType, and that service's result is returned unchanged.
 * META puts the tool in the CODE category and, unlike the create tool, declares no privilege,
 * profile or availability overrides. getWt1Event reports nothing for this read-only call.
 */
package com.daltetra.dip.server.cobuild.tools.webapps;

import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.util.AbstractTemplateService;
import com.daltetra.dip.webapps.WebAppTemplateDesc;
import com.daltetra.dip.webapps.WebAppsTemplatesService;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildListWebAppTemplatesTool extends CobuildTool<CobuildListWebAppTemplatesTool.Request, AbstractTemplateService.TemplateDescs<WebAppTemplateDesc>> {

    public static final String TOOL_NAME = "list_web_app_templates";

    /**
     * No permission group or project privileges are overridden here, unlike the create and patch
     * tools in this package.
     */
    public static CobuildToolMeta<Request, AbstractTemplateService.TemplateDescs<WebAppTemplateDesc>> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Allows listing available WebApp templates to create a new WebApp from.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.CODE);
        }

        @Override
        public CobuildTool<Request, AbstractTemplateService.TemplateDescs<WebAppTemplateDesc>> buildHandler() {
            return new CobuildListWebAppTemplatesTool();
        }
    };

    /**
     * The constant names are used as type strings by listOfType here and by WebAppRegistry.getMeta
     * in the create tool; the create tool also picks the required package set from them.
     */
    public enum SupportedWebAppType {
        DASH,
        STANDARD
    }

    public record Request(
            @JsonSchemaDoc("Web app template type to list")
            SupportedWebAppType type
    ) {}

    @Autowired
    private WebAppsTemplatesService templatesService;

    @Override
    public String activityDescription(ToolExecutionContext context, Request request) throws Exception {
        return translate(
                context,
                "COBUILD.ACTIVITY.LIST_WEB_APP_TEMPLATES",
                "Listing available WebApp templates of type %s".formatted(request.type),
                "type",
                request.type
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, AbstractTemplateService.TemplateDescs<WebAppTemplateDesc> result) {
        // Listing changes nothing, so no event is recorded.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public AbstractTemplateService.TemplateDescs<WebAppTemplateDesc> execute(ToolExecutionContext context, Request request) throws Exception {
        // request.type.name() throws NullPointerException when the request has no type.
        return templatesService.listOfType(request.type.name());
    }
}
