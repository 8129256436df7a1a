/*
 * Turns a data lineage export request into a background export job. newFutureThread enriches the
 * request through the base class's privilege-aware checkAndEnrichExport, passing the project
 * READ_CONF privilege type, and wraps the result in a private future thread. The enrichment
 * override builds a lineage URL for one column of a dataset and validates the format against the
 * flow screen ranges. The thread supplies the base export thread with the shared flow script
 * runner, the lineage post-processor and a payload labelled data-lineage.
 */
package com.daltetra.dip.dataflow.export;

import com.daltetra.dip.dataflow.export.execution.DataLineageExportPostProcessor;
import com.daltetra.dip.dataflow.export.execution.FlowEnrichedExport;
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
public class DataLineageExportService extends BaseExportService<FlowExport, FlowExportFormat, FlowEnrichedExport> {

    @Override
    protected ExportFutureThread newFutureThread(AuthCtx user, FlowExport export) throws IOException, DKUSecurityException {
        return new DataLineageExportFutureThread(user, checkAndEnrichExport(user, export, Privileges.ProjectLevelPrivilegeType.READ_CONF));
    }

    @Override
    protected FlowEnrichedExport checkAndEnrichExport(FlowExport export, HrefContext hrefContext, boolean browserSandBoxing) {
        // The URL points the export script at the lineage view of a single dataset column in the
        // project, and the script runner later passes it on as flowUrl.
        String flowUrl = hrefContext.dataLineage(export.projectKey, export.datasetName, export.columnName);
        // The cast is needed because export.format is declared with a broader type; the width and
        // height bounds are the flow export's screen ranges.
        FlowExportFormat enrichExportFormat = checkAndEnrichExportFormat((FlowExportFormat) export.format, FlowExport.SCREEN_RANGE_W, FlowExport.SCREEN_RANGE_H);

        return new FlowEnrichedExport(export, enrichExportFormat, browserSandBoxing, flowUrl);
    }

    @Override
    public FlowExportFormat checkAndEnrichExportFormat(FlowExportFormat format, Range<Integer> widthRange, Range<Integer> heightRange) {
        // A negative tile scale throws IllegalArgumentException before any other check; zero is
        // allowed and, per the message, selects automatic scaling.
        Preconditions.checkArgument(format.tileScale >= 0, "Tile scale factor must be a positive number, or zero to set it to auto");
        FlowExportFormat result = super.checkAndEnrichExportFormat(format, widthRange, heightRange);
        // The tile scale and zone settings are copied from the request onto the format returned by
        // the base method; unlike the flow service, this lineage variant does not copy the search
        // query.
        result.tileScale = format.tileScale;
        result.drawZones = format.drawZones;
        result.collapsedZones = format.collapsedZones;
        return result;
    }

    @Override
    protected FlowExportFormat newExportFormat() {
        return new FlowExportFormat();
    }

    /** Future thread running the data lineage graph export. */
    private class DataLineageExportFutureThread extends ExportFutureThread {
        public DataLineageExportFutureThread(AuthCtx user, FlowEnrichedExport export) {
            super(user, export);
        }

        @Override
        protected String getTitle() {
            return "Exporting Data Lineage graph";
        }

        /** The number of export targets is left unspecified. */
        @Override
        protected int getExportTargetCount() {
            return -1;
        }

        @Override
        protected File postProcessGeneratedFiles(File rawExportDirectory, File postProcessDirectory, File finalExportDirectory) throws Exception {
            // export is held by the base thread under a wider type, so it is cast back to the
            // enriched flow export built by checkAndEnrichExport.
            return new DataLineageExportPostProcessor((FlowEnrichedExport) export, rawExportDirectory, postProcessDirectory, finalExportDirectory).execute();
        }

        @Override
        protected void executeScript(InternalAPIKeysService.APIKey key, File rawExportDirectory, final FutureProgressState progressState) throws IOException, InterruptedException {
            // The lineage export uses the same flow script runner as the flow export, writing into
            // the raw export directory with the given internal API key.
            new FlowExportScriptRunner((FlowEnrichedExport) export, rawExportDirectory, key).execute();
        }

        @Override
        protected FuturePayload buildExportFuturePayload() {
            // The payload is labelled data-lineage together with the name of the requested file
            // type.
            return buildExportFuturePayload("data-lineage", export.format.fileType.toString());
        }
    }
}
