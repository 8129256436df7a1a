/*
 * Lists and resolves web app templates of a given type by combining built-ins from a resource
 * directory with templates under "web-app-templates", through the base template service. Directory
 * lookups use the lowercased type. The type as given goes in the "type" parameter, and
 * finalizeTemplate copies it onto each loaded description.
 */
package com.daltetra.dip.webapps;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.plugins.model.ComputedPluginContent;
import com.daltetra.dip.server.samples.SnippetOrigin;
import com.daltetra.dip.util.AbstractTemplateService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class WebAppsTemplatesService extends AbstractTemplateService<WebAppTemplateDesc> {

    /**
     * Resource path of the built-in templates; below it sit a directory per lowercased type and
     * then per template id.
     */
    private static final String BUILTIN_WEB_APP_TEMPLATES_PATH = "enterprise-asset-library/builtin-starter-code-templates/web_app";

    @Override
    protected void finalizeTemplate(WebAppTemplateDesc td, Map<String, String> params) {
        // Null template or params, or params without "type", leave the description unchanged.
        if (td != null && params != null && params.containsKey("type")) {
            td.type = params.get("type");
        }
    }

    public AbstractTemplateService.TemplateDescs<WebAppTemplateDesc> listOfType(String type) throws IOException {
        String typeToLower = type.toLowerCase(Locale.ROOT);
        Map<String, String> params = templateParams(type);
        // Built-ins come from the type's resource directory, the rest from the "web-app-templates"
        // area for the same lowercased type.
        return listTemplates(WebAppTemplateDesc.class, params, getBuiltinTemplatesDirectory(typeToLower), "web-app-templates", typeToLower);
    }

    public WebAppTemplateDesc getTemplateOfType(String type, String templateId) throws IOException {
        String typeToLower = type.toLowerCase(Locale.ROOT);
        Map<String, String> params = templateParams(type);
        WebAppTemplateDesc template = readTemplate(getBuiltinTemplatesDirectory(typeToLower, templateId), WebAppTemplateDesc.class, params, SnippetOrigin.BUILTIN);
        // A missing template gives a null read, turned here into an IllegalArgumentException
        // naming the id and type.
        Preconditions.checkArgument(template != null, "Could not find template '%s' for type '%s'".formatted(templateId, type));
        return template;
    }

    public WebAppTemplateDesc getTemplate(String type, String templateId, SnippetOrigin origin, @Nullable String pluginId) throws IOException {
        // Id, origin and plugin id must all match; Objects.equals makes a null pluginId match only
        // templates with no plugin id.
        return listOfType(type).templates.stream()
                .filter(template -> Objects.equals(template.id, templateId))
                .filter(template -> template.origin == origin)
                .filter(template -> Objects.equals(template.pluginId, pluginId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Web app template " + templateId + " was not found"));
    }

    private static Map<String, String> templateParams(String type) {
        return Map.of("type", type);
    }

    public File getTemplateDir(String type, WebAppTemplateDesc desc) {
        String typeToLower = type.toLowerCase(Locale.ROOT);
        // Built-in templates resolve in the resource tree; other origins go through the base class
        // lookup.
        if (desc.origin == SnippetOrigin.BUILTIN) {
            return getBuiltinTemplatesDirectory(typeToLower, desc.id);
        } else {
            return getTemplateDirectory(desc, "web-app-templates", typeToLower, desc.id);
        }
    }

    public List<ComputedPluginContent.ContributionWithId> listTemplatesInPluginOfType(String pluginId, File pluginDir, String type) {
        String typeToLower = type.toLowerCase(Locale.ROOT);
        return listTemplatesInPlugin(pluginId, pluginDir, "web-app-templates", typeToLower);
    }

    private static File getBuiltinTemplatesDirectory(String... path) {
        // Resolves the given path segments within the built-in templates resource directory.
        return DKUFileUtils.getWithin(DKUApp.getResourceFile(BUILTIN_WEB_APP_TEMPLATES_PATH), path);
    }
}
