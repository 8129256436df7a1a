/*
 * Describes a request to export the conversation identified by conversationId, together with a
 * summaryId. Every instance gets a fresh A4 portrait PDF format. The ids are public, so code
 * outside this package can read them from the request.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.graphicsexport.model.BaseExport;
import com.daltetra.dip.graphicsexport.model.ExportFormat;

public class CoaskConversationExport extends BaseExport {

    public final String conversationId;
    public final String summaryId;

    public CoaskConversationExport(String projectKey, String conversationId, String summaryId) {
        super(projectKey, pdfFormat());
        this.conversationId = conversationId;
        this.summaryId = summaryId;
    }

    private static ExportFormat pdfFormat() {
        ExportFormat format = new ExportFormat();
        format.paperSize = ExportFormat.PaperSize.A4;
        format.orientation = ExportFormat.Orientation.PORTRAIT;
        format.fileType = ExportFormat.FileType.PDF;
        return format;
    }
}
