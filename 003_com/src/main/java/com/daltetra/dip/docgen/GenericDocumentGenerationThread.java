/*
 * Runs a template-based document generation in stages driven by renderOutputDocument. A Python
 * command extracts the placeholders from the template, then a PlaceholderResolver fills them using
 * the subclass's context and placeholder store, and a second Python command renders the output
 * from the template and the resolved values. The resolved values pass from resolution to rendering
 * through a temporary file, and the output is written into the temporary export directory for the
 * template upload id, under the subclass's output file name. Subclasses supply the context, the
 * store and the file name, and may override onPost to act on the finished file.
 */
package com.daltetra.dip.docgen;

import com.daltetra.dip.analysis.docgen.DocumentGenerationThread;
import com.daltetra.dip.analysis.docgen.helpers.MDGFileUtil;
import com.daltetra.dip.docgen.handler.DocxTreeExtractorHandler;
import com.daltetra.dip.docgen.handler.DocxTreeRenderHandler;
import com.daltetra.dip.docgen.handler.PythonPlaceholderExtractionCommand;
import com.daltetra.dip.docgen.handler.PythonRenderingCommand;
import com.daltetra.dip.docgen.resolver.ExportOutputExecutor;
import com.daltetra.dip.docgen.resolver.PlaceholderResolver;
import com.daltetra.dip.docgen.resolver.PlaceholderStore;
import com.daltetra.dip.docgen.resolver.ResolvedResult;
import com.daltetra.dip.docgen.resolver.UnresolvedPlaceholder;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.security.DSSAuthCtx;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public abstract class GenericDocumentGenerationThread<DocGenContext> extends DocumentGenerationThread {
    public GenericDocumentGenerationThread(
            DSSAuthCtx user,
            String projectKey,
            InputStream templateInputStream,
            String rootUrl,
            FuturePayload futurePayload
    ) throws IOException {
        super(user, projectKey, templateInputStream, rootUrl, futurePayload);
    }

    public abstract DocGenContext getDocumentGenerationContext();

    public abstract PlaceholderStore<DocGenContext> getPlaceholderStore();

    public abstract String getOutputFileName();

    /**
     * Called after rendering; it does nothing by default.
     */
    public void onPost() throws Exception {}

    protected UnresolvedPlaceholder.AsImportedFromPython extractPlaceholders() throws Exception {
        // Each stage pushes a progress state before its work and pops it afterward, then advances
        // the percentage progress by one step.
        FutureProgress.pushState("Parsing template for placeholders");
        PythonPlaceholderExtractionCommand command = new PythonPlaceholderExtractionCommand("extract placeholders", templateFile.getAbsolutePath());
        DocxTreeExtractorHandler extractHandler = new DocxTreeExtractorHandler(this.owner, this.projectKey, command, this.apiTicketService);
        UnresolvedPlaceholder.AsImportedFromPython res = this.executePython(extractHandler);
        FutureProgress.popState();
        percentageProgressState.increment(1);
        return res;
    }

    protected File resolvePlaceholders(List<UnresolvedPlaceholder> placeholders) throws Exception {
        // The executor shares the response data with the resolver and is handed to it before
        // resolve runs.
        ExportOutputExecutor exportOutputExecutor = new ExportOutputExecutor(this.owner, this.documentGenerationResponse.data);
        PlaceholderResolver<DocGenContext> resolver = new PlaceholderResolver<>(this.getDocumentGenerationContext(), this.getPlaceholderStore(), this.documentGenerationResponse.data, exportOutputExecutor);
        FutureProgress.pushState("Resolving placeholders found in template");
        List<ResolvedResult> resolvedResult = resolver.resolve(placeholders);
        FutureProgress.popState();
        percentageProgressState.increment(1);

        // Exports run only after every placeholder has been resolved, and they count as their own
        // progress step.
        exportOutputExecutor.executeExports();
        percentageProgressState.increment(1);

        // The resolved results go to a temporary file, because rendering reads them by file path.
        return MDGFileUtil.writeOnTemporaryFile(resolvedResult, this.templateUploadId);
    }

    protected void render(File resolvedResultFile) throws Exception {
        String outputFilename = this.getOutputFileName();
        // onPost in FlowDocumentGenerationThread rebuilds this same path from the upload id and
        // the output file name, so both must stay in step.
        String absoluteOutputFilepath = new File(MDGFileUtil.getTmpExportDirectory(this.templateUploadId), outputFilename).toString();
        PythonRenderingCommand command = new PythonRenderingCommand("export", this.templateFile.getAbsolutePath(), resolvedResultFile.getAbsolutePath(), absoluteOutputFilepath, this.projectKey);
        DocxTreeRenderHandler renderHandler = new DocxTreeRenderHandler(this.owner, this.projectKey, command, this.apiTicketService);
        FutureProgress.pushState("Rendering output document");
        this.executePython(renderHandler);
        FutureProgress.popState();
        percentageProgressState.increment(1);
    }

    @Override
    protected void renderOutputDocument() throws Exception {
        // The target of 4 matches the four increment calls made below: extraction, resolution,
        // exports and rendering.
        this.percentageProgressState.setTarget(4);
        UnresolvedPlaceholder.AsImportedFromPython placeholders = this.extractPlaceholders();
        File resolvedResultFile = this.resolvePlaceholders(placeholders.placeholders);
        this.render(resolvedResultFile);
        this.onPost();
    }
}
