/*
 * Runs a scoring export as a background future. The constructor builds a payload naming the
 * project and the file that the exporter's writer will produce, and compute later calls the
 * exporter and wraps the returned export id in a response.
 */
package com.daltetra.dip.scoring.exports;

import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.DSSAuthCtx;

import java.io.IOException;

public class ScoringModelExportThread extends SimpleFutureThread<ScoringModelExportThread.ScoringExportResponse> {

    ScoringExporter exporter;
    FuturePayload futurePayload;

    public ScoringModelExportThread(DSSAuthCtx user, String projectKey, ScoringExporter exporter) throws IOException {
        super(user);
        this.exporter = exporter;
        this.futurePayload = buildFuturePayload(projectKey, exporter);
    }

    /**
     * The file name is computed here, before compute runs, so the payload's target and display
     * name can name the file from the start.
     */
    private static FuturePayload buildFuturePayload(String projectKey, ScoringExporter exporter) throws IOException {
        FuturePayload fp = new FuturePayload();
        fp.action = "ml-scoring-export";
        String fileName = exporter.writer.makeFileName();
        fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, fileName));
        fp.displayName = "Export scoring from " + projectKey + " to " + fileName;
        return fp;
    }

    @Override
    public FuturePayload getPayload() {
        return futurePayload;
    }

    @Override
    protected ScoringExportResponse compute() throws Exception {
        ScoringExportResponse response = new ScoringExportResponse();
        // Any exception from export propagates out of compute, as its throws clause allows.
        response.exportId = exporter.export();
        return response;
    }

    public static class ScoringExportResponse {
        public String exportId;
    }
}
