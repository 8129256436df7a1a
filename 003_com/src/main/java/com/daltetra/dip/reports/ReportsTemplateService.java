/*
 * Spring service that lists and locates report templates stored under a "report-templates" area,
 * split into subfolders by lower-cased report type, with the lookup itself done by the inherited
 * template service. Listing passes the caller's type along as a "type" parameter, which
 * finalizeTemplate can copy into a description.
 */
package com.daltetra.dip.reports;

import com.daltetra.dip.plugins.model.ComputedPluginContent;
import com.daltetra.dip.util.AbstractTemplateService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class ReportsTemplateService extends AbstractTemplateService<ReportTemplateDesc> {

    @Override
    protected void finalizeTemplate(ReportTemplateDesc td, Map<String, String> params) {
        // Null descriptions or params are ignored, and without a "type" key the description keeps
        // its current type.
        if (td != null && params != null) {
            if (params.containsKey("type")) {
                td.type = params.get("type");
            }
        }
    }

    public TemplateDescs<ReportTemplateDesc> listOfType(String type) throws IOException {
        // Only the folder segment is lower-cased, while the stored type keeps the caller's casing:
        // "PDF" searches "pdf" but records "PDF".
        String typeToLower = type.toLowerCase();
        Map<String, String> params = new HashMap<>();
        params.put("type", type);
        return listTemplates(ReportTemplateDesc.class, params, "report-templates", typeToLower);
    }

    public File getTemplateDir(String type, ReportTemplateDesc desc) throws Exception {
        String typeToLower = type.toLowerCase();
        // Both type and desc must be non-null, since type is lower-cased and desc.id is read
        // directly.
        return getTemplateDirectory(desc, "report-templates", typeToLower, desc.id);
    }

    public List<ComputedPluginContent.ContributionWithId> listTemplatesInPluginOfType(String pluginId, File pluginDir, String type) {
        String typeToLower = type.toLowerCase();
        return listTemplatesInPlugin(pluginId, pluginDir, "report-templates", typeToLower);
    }

}
