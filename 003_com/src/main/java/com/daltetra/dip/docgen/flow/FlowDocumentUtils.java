package com.daltetra.dip.docgen.flow;

import com.daltetra.dip.analysis.docgen.helpers.MDGFileUtil;
import com.daltetra.dip.analysis.docgen.model.ModelDocumentFormat;

import java.io.File;

public class FlowDocumentUtils {

    private FlowDocumentUtils() {
        // Hide constructor, utility method
    }

    public static String getDocumentFilename(FlowDocumentContext context) {
        // For project key P1 this gives "Daltetra Flow Documentation - P1." followed by the DOCX
        // extension.
        return "Daltetra Flow Documentation - " + context.projectKey + "." + ModelDocumentFormat.DOCX.getExtension();
    }

    public static File getRenderedTemplateFile(File templateFolder) {
        // Uses the same base name as getDocumentFilename.
        return MDGFileUtil.getRenderedTemplateFile(templateFolder, "Daltetra Flow Documentation");
    }

}
