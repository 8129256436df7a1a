/*
 * Defers export runs: registerAndGetResolvedResult returns an Export result with no id yet and
 * queues it with its output, and executeExports later runs each queued export in registration
 * order, setting the id on that same result. A failed export becomes a warning in the shared
 * messages and a log entry, and the remaining exports still run. Exports must be registered before
 * executeExports is called, because it empties the queue.
 */
package com.daltetra.dip.docgen.resolver;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dataflow.export.FlowExportService;
import com.daltetra.dip.graphicsexport.BaseExportService;
import com.daltetra.dip.graphicsexport.model.BaseExport;
import com.daltetra.dip.graphicsexport.model.ExportResult;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the exports (pictures) that placeholders resolve to, once all placeholders are resolved.
 * Each export's result gets the id of the exported file; a failed export is reported as a warning
 * and its result keeps no id.
 */
public class ExportOutputExecutor {

    /**
     * Keeps the result object already handed to the caller, so executeExports can set the id on it
     * after the fact.
     */
    private static class PendingExport {
        final PlaceholderOutput.Export<?> output;
        final ResolvedResult.Export result;

        PendingExport(PlaceholderOutput.Export<?> output, ResolvedResult.Export result) {
            this.output = output;
            this.result = result;
        }
    }

    private final DSSAuthCtx user;
    private final InfoMessage.InfoMessages messages;
    private final List<PendingExport> pending = new ArrayList<>();

    public ExportOutputExecutor(DSSAuthCtx user, InfoMessage.InfoMessages messages) {
        this.user = user;
        this.messages = messages;
    }

    public ResolvedResult registerAndGetResolvedResult(PlaceholderOutput.Export<?> output, String name) {
        // An output whose service is a FlowExportService gets the FLOW type; any other service
        // gets DOM_ELEMENTS.
        ResolvedResult.Export.ExportType type = output.getExportService() instanceof FlowExportService
                ? ResolvedResult.Export.ExportType.FLOW : ResolvedResult.Export.ExportType.DOM_ELEMENTS;
        ResolvedResult.Export result = new ResolvedResult.Export(name, type);
        pending.add(new PendingExport(output, result));
        return result;
    }

    public void executeExports() {
        for (PendingExport p : pending) {
            try {
                // Only exportId is copied from the export result; when the run throws, the result
                // keeps no id.
                p.result.exportId = run(p.output).exportId;
            } catch (Exception e) {
                messages.addMessage(InfoMessage.warning(p.result.name + " couldn't be exported", "Cause: " + e.getMessage()));
                logger.warn("Export of placeholder " + p.result.name + " failed", e);
            }
        }
        // After this, a second call runs nothing unless new exports have been registered.
        pending.clear();
    }

    private <T extends BaseExport> ExportResult run(PlaceholderOutput.Export<T> output) throws Exception {
        BaseExportService<T, ?, ?> service = output.getExportService();
        return service.exportAndWait(user, output.prepareExport());
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.docgen.export");
}
