/*
 * Builds enterprise notebook starter code templates from the legacy notebook templates served by
 * NotebooksTemplatesService. listTemplates picks which legacy type and language groups to scan for
 * a subtype, or walks every subtype when none is given. addTemplates applies the kind, source and
 * subtype filters, and toEnterpriseTemplate reads each template's notebook file and fills a new
 * template object. Built-in templates with a known subtype get a rewritten id, and templates that
 * fail to load are logged and left out rather than failing the whole list.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.notebooks.NotebookTemplateDesc;
import com.daltetra.dip.notebooks.NotebookTemplateDesc.NotebookTemplateType;
import com.daltetra.dip.notebooks.NotebooksTemplatesService;
import com.daltetra.dip.server.samples.SnippetOrigin;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.JupyterUtils.NotebookSafeForWritingNew;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NotebookStarterCodeTemplateConverter {
    private static final DKULogger logger = DKULogger.getLogger("dku.enterpriseassetlibrary.adapter");

    /**
     * Language value passed to the legacy service to list pre-built dataset templates; their
     * subtype is read later from the notebook's kernel instead.
     */
    private static final String PRE_BUILT_LANGUAGE = "pre-built";
    private static final String NOTEBOOK_FILE_NAME = "notebook.ipynb";
    /**
     * Matches ids such as "03-churn" that have a numeric order prefix, capturing what follows the
     * first dash.
     */
    private static final Pattern ORDERED_TEMPLATE_ID_PATTERN = Pattern.compile("^\\d+-(.+)$");

    @Autowired
    private NotebooksTemplatesService notebooksTemplatesService;

    public List<EnterpriseNotebookStarterCodeTemplate> listTemplates(
            EnterpriseNotebookStarterCodeTemplate.@Nullable TemplateSubType templateSubType,
            EnterpriseNotebookStarterCodeTemplate.@Nullable TemplateKind requestedTemplateKind,
            EnterpriseNotebookStarterCodeTemplate.@Nullable TemplateSource requestedTemplateSource)
            throws IOException {
        // Without a subtype, pre-built templates are listed alone when that kind is requested,
        // because their subtype comes from each notebook. Otherwise every subtype is listed in
        // turn and the results are concatenated.
        if (templateSubType == null) {
            if (requestedTemplateKind == EnterpriseNotebookStarterCodeTemplate.TemplateKind.PRE_BUILT) {
                final List<EnterpriseNotebookStarterCodeTemplate> templates = new ArrayList<>();
                // No subtype is requested, so addTemplates keeps every pre-built template whose
                // kernel language maps to some subtype.
                addTemplates(
                        templates,
                        NotebookTemplateType.DATASET,
                        PRE_BUILT_LANGUAGE,
                        EnterpriseNotebookStarterCodeTemplate.TemplateKind.PRE_BUILT,
                        null,
                        requestedTemplateKind,
                        requestedTemplateSource
                );
                return templates;
            }
            final List<EnterpriseNotebookStarterCodeTemplate> templates = new ArrayList<>();
            // Each recursive call has a non-null subtype, so each pre-built template appears at
            // most once, under the subtype its kernel language maps to.
            for (EnterpriseNotebookStarterCodeTemplate.TemplateSubType subtype : EnterpriseNotebookStarterCodeTemplate.TemplateSubType.values()) {
                templates.addAll(listTemplates(subtype, requestedTemplateKind, requestedTemplateSource));
            }
            return templates;
        }

        // Language string for this subtype, used to query the standalone, dataset and retrievable
        // knowledge groups; pre-built templates use PRE_BUILT_LANGUAGE instead.
        final String templateLanguage = EnterpriseNotebookStarterCodeTemplate.SUBTYPE_DESCRIPTOR.get(templateSubType);
        final List<EnterpriseNotebookStarterCodeTemplate> templates = new ArrayList<>();
        // Results come in a fixed order: standalone, dataset, retrievable knowledge, then
        // pre-built.
        addTemplates(
                templates,
                NotebookTemplateType.STANDALONE,
                templateLanguage,
                EnterpriseNotebookStarterCodeTemplate.TemplateKind.STANDALONE,
                templateSubType,
                requestedTemplateKind,
                requestedTemplateSource
        );
        addTemplates(
                templates,
                NotebookTemplateType.DATASET,
                templateLanguage,
                EnterpriseNotebookStarterCodeTemplate.TemplateKind.DATASET,
                templateSubType,
                requestedTemplateKind,
                requestedTemplateSource
        );
        addTemplates(
                templates,
                NotebookTemplateType.RETRIEVABLE_KNOWLEDGE,
                templateLanguage,
                EnterpriseNotebookStarterCodeTemplate.TemplateKind.RETRIEVABLE_KNOWLEDGE,
                templateSubType,
                requestedTemplateKind,
                requestedTemplateSource
        );
        // Pre-built templates are scanned for every subtype, but only those whose kernel language
        // maps to this subtype pass the filter in addTemplates.
        addTemplates(
                templates,
                NotebookTemplateType.DATASET,
                PRE_BUILT_LANGUAGE,
                EnterpriseNotebookStarterCodeTemplate.TemplateKind.PRE_BUILT,
                templateSubType,
                requestedTemplateKind,
                requestedTemplateSource
        );
        return templates;
    }

    private void addTemplates(
            List<EnterpriseNotebookStarterCodeTemplate> templates,
            NotebookTemplateType legacyType,
            String legacyLanguage,
            EnterpriseNotebookStarterCodeTemplate.TemplateKind templateKind,
            EnterpriseNotebookStarterCodeTemplate.@Nullable TemplateSubType requestedTemplateSubType,
            EnterpriseNotebookStarterCodeTemplate.@Nullable TemplateKind requestedTemplateKind,
            EnterpriseNotebookStarterCodeTemplate.@Nullable TemplateSource requestedTemplateSource
    ) throws IOException {
        // Skips the whole group when a different kind was requested, before listing anything from
        // the service.
        if (requestedTemplateKind != null && requestedTemplateKind != templateKind) {
            return;
        }
        // An IOException from the listing itself propagates; only failures for a single template
        // are caught below.
        for (NotebookTemplateDesc templateDesc : notebooksTemplatesService.listOfType(legacyType, legacyLanguage).templates) {
            final EnterpriseNotebookStarterCodeTemplate.TemplateSource templateSource = getTemplateSource(templateDesc.origin);
            // The source filter runs before the notebook file is loaded, so excluded templates
            // cost no file read.
            if (requestedTemplateSource != null && requestedTemplateSource != templateSource) {
                continue;
            }
            // The try keeps one unreadable or malformed template from aborting the listing; that
            // template is logged and skipped.
            try {
                final EnterpriseNotebookStarterCodeTemplate template = toEnterpriseTemplate(
                        templateDesc,
                        legacyType,
                        templateKind,
                        requestedTemplateSubType,
                        templateSource
                );
                // Drops templates with no subtype, such as pre-built ones whose kernel language is
                // unknown, and any whose subtype differs from a requested one.
                if (template.templateSubType != null && (requestedTemplateSubType == null || template.templateSubType == requestedTemplateSubType)) {
                    templates.add(template);
                }
            } catch (IOException | RuntimeException e) {
                logger.warn("Failed to load legacy notebook template " + templateDesc.id, e);
            }
        }
    }

    private static EnterpriseNotebookStarterCodeTemplate.TemplateSource getTemplateSource(SnippetOrigin snippetOrigin) {

        // Maps the legacy origin onto a template source; built-in templates are treated as coming
        // from the enterprise asset library.
        return switch (snippetOrigin) {
            case BUILTIN -> EnterpriseNotebookStarterCodeTemplate.TemplateSource.ENTERPRISE_ASSET_LIBRARY;
            case CUSTOM -> EnterpriseNotebookStarterCodeTemplate.TemplateSource.CUSTOM;
            case PLUGIN -> EnterpriseNotebookStarterCodeTemplate.TemplateSource.PLUGIN;
        };
    }

    private EnterpriseNotebookStarterCodeTemplate toEnterpriseTemplate(
            NotebookTemplateDesc templateDesc,
            NotebookTemplateType legacyType,
            EnterpriseNotebookStarterCodeTemplate.TemplateKind templateKind,
            EnterpriseNotebookStarterCodeTemplate.@Nullable TemplateSubType requestedTemplateSubType,
            EnterpriseNotebookStarterCodeTemplate.TemplateSource templateSource
    ) throws IOException {
        // The notebook is read from notebook.ipynb inside the template's directory, and its cells
        // are normalized before being stored on the template.
        final File templateDirectory = notebooksTemplatesService.getTemplateDirectory(templateDesc, legacyType);
        final File notebookFile = DKUFileUtils.getWithin(templateDirectory, NOTEBOOK_FILE_NAME);
        final NotebookSafeForWritingNew notebook = JSON.parseFile(notebookFile, NotebookSafeForWritingNew.class);
        JupyterUtils.normalizeNotebookCellsForStorage(notebook);

        final EnterpriseNotebookStarterCodeTemplate template = new EnterpriseNotebookStarterCodeTemplate();
        template.id = templateDesc.id;
        template.label = templateDesc.label;
        template.title = templateDesc.title;
        template.shortDesc = templateDesc.shortDesc;
        template.pluginId = templateDesc.pluginId;
        template.templateType = EnterpriseStarterCodeTemplate.TemplateType.NOTEBOOK;
        template.templateKind = templateKind;
        template.templateSource = templateSource;
        template.notebookData = notebook;
        // Templates that are not pre-built simply take the requested subtype, which may be null.
        template.templateSubType = requestedTemplateSubType;
        // Pre-built templates ignore the request and take the subtype matching the notebook's
        // kernel language; a missing kernel spec or an unknown language leaves it null.
        if (templateKind == EnterpriseNotebookStarterCodeTemplate.TemplateKind.PRE_BUILT) {
            final JupyterUtils.JupyterKernelSpecInNotebook kernelSpec = JupyterUtils.getKernelSpecInfo(notebook);
            template.templateSubType = EnterpriseNotebookStarterCodeTemplate.TemplateSubType.fromString(
                    kernelSpec == null ? null : kernelSpec.language
            );
        }
        // Only built-in templates with a subtype get a rewritten id. For example, id "02-eda" with
        // a subtype named "Python" becomes "notebook-python-eda". Custom and plugin templates keep
        // their legacy id.
        if (templateSource == EnterpriseNotebookStarterCodeTemplate.TemplateSource.ENTERPRISE_ASSET_LIBRARY &&
                template.templateSubType != null) {
            template.id = "notebook-"
                    + template.templateSubType.getName().toLowerCase(java.util.Locale.ROOT)
                    + "-"
                    + getLogicalTemplateId(templateDesc.id);
        }
        return template;
    }

    private static String getLogicalTemplateId(String templateId) {
        final java.util.regex.Matcher matcher = ORDERED_TEMPLATE_ID_PATTERN.matcher(templateId);
        // Strips a leading digits-and-dash prefix: "10-intro" gives "intro", while "intro" and
        // "10-" do not match and are returned unchanged.
        return matcher.matches() ? matcher.group(1) : templateId;
    }
}
