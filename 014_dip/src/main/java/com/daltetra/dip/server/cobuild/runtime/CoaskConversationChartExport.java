/*
 * Describes a request to export one chart from one conversation message. Every instance gets a
 * fresh PNG format with custom paper size at 1280 by 900, the same size the script runner uses for
 * its viewport.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.graphicsexport.model.BaseExport;
import com.daltetra.dip.graphicsexport.model.ExportFormat;

class CoaskConversationChartExport extends BaseExport {

    final String conversationId;
    final String messageId;

    CoaskConversationChartExport(String projectKey, String conversationId, String messageId) {
        super(projectKey, pngFormat());
        this.conversationId = conversationId;
        this.messageId = messageId;
    }

    private static ExportFormat pngFormat() {
        ExportFormat format = new ExportFormat();
        format.paperSize = ExportFormat.PaperSize.CUSTOM;
        format.fileType = ExportFormat.FileType.PNG;
        format.width = 1_280;
        format.height = 900;
        return format;
    }
}
