/*
 * Turns the web app templates known to WebAppsTemplatesService into
 * EnterpriseWebAppStarterCodeTemplate objects, optionally filtered by subtype and source.
 * listTemplates asks the service for one subtype's templates and maps each descriptor's origin to
 * a template source. It hands matching descriptors to toEnterpriseTemplate, which copies the
 * descriptor fields and, for standard templates, adds the libraries listed in meta.json. That
 * method then reads every content file configured for the subtype through readTemplateContent. A
 * template that fails to convert is logged and skipped, so one broken template does not fail the
 * whole listing.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.server.samples.SnippetOrigin;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebAppTemplateDesc;
import com.daltetra.dip.webapps.WebAppsTemplatesService;
import com.daltetra.dip.webapps.standard.StandardWebAppMeta;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WebAppStarterCodeTemplateConverter {
    private final static DKULogger logger = DKULogger.getLogger("dku.enterpriseassetlibrary.adapter");

    @Autowired
    private WebAppsTemplatesService webAppsTemplatesService;
    

    public List<EnterpriseWebAppStarterCodeTemplate> listTemplates(
        EnterpriseWebAppStarterCodeTemplate.@Nullable TemplateSubType requestedTemplateSubType,
        EnterpriseWebAppStarterCodeTemplate.@Nullable TemplateSource requestedTemplateSource) throws IOException {

        // A null subtype means every subtype: the method calls itself once per enum value with the
        // same source filter and concatenates the results in enum order.
        if (requestedTemplateSubType == null) {
            List<EnterpriseWebAppStarterCodeTemplate> templates = new ArrayList<>();
            for (EnterpriseWebAppStarterCodeTemplate.TemplateSubType templateSubType : EnterpriseWebAppStarterCodeTemplate.TemplateSubType.values()) {
                templates.addAll(listTemplates(templateSubType, requestedTemplateSource));
            }
            return templates;
        }

        List<EnterpriseWebAppStarterCodeTemplate> templates = new ArrayList<>();
        var templateList = webAppsTemplatesService.listOfType(requestedTemplateSubType.getName());
        for (WebAppTemplateDesc templateDesc : templateList.templates) {
            EnterpriseWebAppStarterCodeTemplate.TemplateSource templateSource = getTemplateSource(templateDesc.origin);
            // A null requested source keeps templates from every origin.
            if (requestedTemplateSource == null || requestedTemplateSource == templateSource) {
                try {
                    templates.add(toEnterpriseTemplate(templateDesc, requestedTemplateSubType, templateSource));
                } catch (IOException | RuntimeException e) {
                    logger.warn("Failed to load legacy web app template " + templateDesc.id, e);
                }
            }
        }
        return templates;
    }

    private EnterpriseWebAppStarterCodeTemplate toEnterpriseTemplate(
        WebAppTemplateDesc templateDesc,
        EnterpriseWebAppStarterCodeTemplate.TemplateSubType templateSubType,
        EnterpriseWebAppStarterCodeTemplate.TemplateSource templateSource) throws IOException {

        EnterpriseWebAppStarterCodeTemplate template = new EnterpriseWebAppStarterCodeTemplate();
        template.id = templateDesc.id;
        template.label = templateDesc.label;
        template.title = templateDesc.title;
        template.shortDesc = templateDesc.shortDesc;
        template.pluginId = templateDesc.pluginId;
        template.templateType = EnterpriseStarterCodeTemplate.TemplateType.WEB_APP;
        template.templateSubType = templateSubType;
        template.templateSource = templateSource;

        // Only built-in templates get a prefixed id. For example, a subtype whose name is "foo"
        // and a descriptor id of "bar" give "web-app-foo-bar"; custom and plugin templates keep
        // the descriptor id.
        if (templateSource == EnterpriseWebAppStarterCodeTemplate.TemplateSource.ENTERPRISE_ASSET_LIBRARY) {
            template.id = "web-app-" + templateSubType.getName() + "-" + templateDesc.id;
        }

        File templateDirectory = webAppsTemplatesService.getTemplateDir(templateSubType.getName(), templateDesc);

        // Only standard templates read meta.json, and its libraries are appended to the template's
        // list. Errors here propagate to listTemplates, which skips the template.
        if (templateSubType == EnterpriseWebAppStarterCodeTemplate.TemplateSubType.STANDARD) {
            StandardWebAppMeta.StandardWebAppTemplate metaJson = JSON.parseFile(
                DKUFileUtils.getWithin(templateDirectory, "meta.json"),
                StandardWebAppMeta.StandardWebAppTemplate.class);
            template.libraries.addAll(metaJson.libraries);
        }

        // Adds one data entry per content descriptor configured for the subtype, keyed by the
        // descriptor's key and holding that file's text.
        for (EnterpriseWebAppStarterCodeTemplate.WebAppContentDescriptor contentDescriptor :
            EnterpriseWebAppStarterCodeTemplate.CONTENT_DESCRIPTORS_BY_SUBTYPE.get(templateSubType)) {
            template.data.put(
                contentDescriptor.key(),
                readTemplateContent(templateDesc, templateSource, templateDirectory, contentDescriptor));
        }
        return template;
    }

    /**
     * Resolves the content file inside the template directory and returns its UTF-8 text.
     */
    private String readTemplateContent(
        WebAppTemplateDesc templateDesc,
        EnterpriseWebAppStarterCodeTemplate.TemplateSource templateSource,
        File templateDirectory,
        EnterpriseWebAppStarterCodeTemplate.WebAppContentDescriptor contentDescriptor) throws IOException {

        File contentFile = DKUFileUtils.getWithin(templateDirectory, contentDescriptor.fileName());
        // Only custom templates tolerate a missing file, which yields empty content. For the other
        // sources the read is attempted anyway, and its failure reaches the caller.
        if (templateSource == EnterpriseWebAppStarterCodeTemplate.TemplateSource.CUSTOM && !contentFile.isFile()) {
            logger.warn("Custom web app template " + templateDesc.id + " is missing file "
                + contentDescriptor.fileName() + "; using empty content");
            return "";
        }
        return DKUFileUtils.readFileToStringUTF8(contentFile);
    }

    /**
     * The switch expression has no default, so adding a SnippetOrigin constant stops compilation
     * until it is mapped here.
     */
    private static EnterpriseWebAppStarterCodeTemplate.TemplateSource getTemplateSource(SnippetOrigin snippetOrigin) {
        return switch (snippetOrigin) {
            case BUILTIN -> EnterpriseWebAppStarterCodeTemplate.TemplateSource.ENTERPRISE_ASSET_LIBRARY;
            case CUSTOM -> EnterpriseWebAppStarterCodeTemplate.TemplateSource.CUSTOM;
            case PLUGIN -> EnterpriseWebAppStarterCodeTemplate.TemplateSource.PLUGIN;
        };
    }
}
