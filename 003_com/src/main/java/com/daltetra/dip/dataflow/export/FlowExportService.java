/*
 * Turns a flow graph export request into a background export job. newFutureThread enriches the
 * request through the base class's privilege-aware checkAndEnrichExport, passing the project
 * READ_CONF privilege type, and wraps the result in a private future thread. The enrichment
 * override builds the project's flow URL and validates the format against the flow screen ranges,
 * copying the flow-only settings including the search query. The thread supplies the base export
 * thread with the flow script runner, the flow post-processor and a payload labelled flow.
 */
package com.daltetra.dip.dataflow.export;

import com.daltetra.dip.dataflow.export.execution.FlowEnrichedExport;
import com.daltetra.dip.dataflow.export.execution.FlowExportPostProcessor;
import com.daltetra.dip.dataflow.export.execution.FlowExportScriptRunner;
import com.daltetra.dip.dataflow.export.model.FlowExport;
import com.daltetra.dip.dataflow.export.model.FlowExportFormat;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.graphicsexport.BaseExportService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.notifications.HrefContext;
import com.daltetra.dip.server.services.InternalAPIKeysService;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.Range;
import org.springframework.stereotype.Service;

@Service
public class FlowExportService extends BaseExportService<FlowExport, FlowExportFormat, FlowEnrichedExport> {

    @Override
    protected ExportFutureThread newFutureThread(AuthCtx user, FlowExport export) throws IOException, DKUSecurityException {
        return new FlowExportFutureThread(user, checkAndEnrichExport(user, export, Privileges.ProjectLevelPrivilegeType.READ_CONF));
    }

    @Override
    protected FlowEnrichedExport checkAndEnrichExport(FlowExport export, HrefContext hrefContext, boolean browserSandBoxing) {
        // Only the project key is needed, since the flow view covers the whole project.
        String flowUrl = hrefContext.flow(export.projectKey);
        // The cast is needed because export.format is declared with a broader type; width and
        // height are checked against the flow export's screen ranges.
        FlowExportFormat enrichExportFormat = checkAndEnrichExportFormat((FlowExportFormat) export.format, FlowExport.SCREEN_RANGE_W, FlowExport.SCREEN_RANGE_H);

        return new FlowEnrichedExport(export, enrichExportFormat, browserSandBoxing, flowUrl);
    }

    @Override
    public FlowExportFormat checkAndEnrichExportFormat(FlowExportFormat format, Range<Integer> widthRange, Range<Integer> heightRange) {
        // Negative tile scales throw IllegalArgumentException before the base checks run; zero is
        // accepted and, per the message, means automatic scaling.
        Preconditions.checkArgument(format.tileScale >= 0, "Tile scale factor must be a positive number, or zero to set it to auto");
        FlowExportFormat result = super.checkAndEnrichExportFormat(format, widthRange, heightRange);
        // The flow-only fields are copied from the request onto the base result so that
        // FlowExportScriptRunner can forward them to the script, including the search query.
        result.tileScale = format.tileScale;
        result.drawZones = format.drawZones;
        result.collapsedZones = format.collapsedZones;
        result.searchQuery = format.searchQuery;
        return result;
    }

    @Override
    protected FlowExportFormat newExportFormat() {
        return new FlowExportFormat();
    }

    /** Future thread running the flow graph export. */
    private class FlowExportFutureThread extends ExportFutureThread {
        public FlowExportFutureThread(AuthCtx user, FlowEnrichedExport export) {
            super(user, export);
        }

        @Override
        protected String getTitle() {
            return "Exporting Flow graph";
        }

        /** The number of export targets is left unspecified. */
        @Override
        protected int getExportTargetCount() {
            return -1;
        }

        @Override
        protected File postProcessGeneratedFiles(File rawExportDirectory, File postProcessDirectory, File finalExportDirectory) throws Exception {
            // export is held under a wider type by the base thread, so it is cast back to the
            // enriched flow export built by checkAndEnrichExport.
            return new FlowExportPostProcessor((FlowEnrichedExport) export, rawExportDirectory, postProcessDirectory, finalExportDirectory).execute();
        }

        @Override
        protected void executeScript(InternalAPIKeysService.APIKey key, File rawExportDirectory, final FutureProgressState progressState) throws IOException, InterruptedException {
            // The script writes its raw output files into rawExportDirectory, which the
            // post-processor then scans using its filename pattern.
            new FlowExportScriptRunner((FlowEnrichedExport) export, rawExportDirectory, key).execute();
        }

        @Override
        protected FuturePayload buildExportFuturePayload() {
            // The payload is labelled flow together with the name of the requested file type.
            return buildExportFuturePayload("flow", export.format.fileType.toString());
        }
    }
}
