/*
 * Carries a conversation PDF export request into rendering. It adds the conversation and summary
 * ids to the export id, project, format and browser sandboxing flag.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.graphicsexport.model.EnrichedExport;

class CoaskConversationEnrichedExport extends EnrichedExport {

    final String conversationId;
    final String summaryId;

    CoaskConversationEnrichedExport(
            CoaskConversationExport export,
            boolean browserSandBoxing
    ) {
        super(export.exportId, export.projectKey, export.format, browserSandBoxing);
        this.conversationId = export.conversationId;
        this.summaryId = export.summaryId;
    }
}
