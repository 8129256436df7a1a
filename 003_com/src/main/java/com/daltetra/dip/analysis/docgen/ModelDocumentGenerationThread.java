/*
 * Model-specific document generation. renderOutputDocument validates the model ids and then runs
 * three Python steps in order through executePython. The first extracts conditional placeholders,
 * drops those that removePuppeteerPlaceholders filters out, resolves the rest and writes them to a
 * temporary file. The second extracts regular placeholders using that file and writes its own
 * resolved file, and the third renders the output from the template and both files. The rendered
 * file then goes to the post-export hook, and resolution messages accumulate in the shared
 * response data.
 */
package com.daltetra.dip.analysis.docgen;

import com.daltetra.dip.analysis.docgen.handler.DocxConditionalExtractHandler;
import com.daltetra.dip.analysis.docgen.handler.DocxRegularExtractHandler;
import com.daltetra.dip.analysis.docgen.handler.DocxRenderHandler;
import com.daltetra.dip.analysis.docgen.helpers.MDGFileUtil;
import com.daltetra.dip.analysis.docgen.model.PlaceholderNames;
import com.daltetra.dip.analysis.docgen.model.PythonConditionalExtractionCommand;
import com.daltetra.dip.analysis.docgen.model.PythonRegularExtractionCommand;
import com.daltetra.dip.analysis.docgen.model.PythonRenderingCommand;
import com.daltetra.dip.analysis.docgen.model.ResolvedResult;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.hooks.FileExportPostprocessingHookHandler;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.security.DSSAuthCtx;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ModelDocumentGenerationThread extends DocumentGenerationThread {

    private final FullModelId modelId;

    public ModelDocumentGenerationThread(DSSAuthCtx user, String projectKey, FullModelId modelId, InputStream inputStream, String rootUrl) throws IOException {
        // The payload comes from a static helper because the super call must come first and cannot
        // use instance fields.
        super(user, projectKey, inputStream, rootUrl, buildFuturePayload(modelId));
        this.modelId = modelId;
    }

    @Override
    protected String getDocumentGenerationId() {
        // Used as the lock key, so generations for the same model id run one at a time.
        return modelId.toString();
    }

    @Override
    protected String getDocumentGenerationType() {
        return "model";
    }

    private static FuturePayload buildFuturePayload(FullModelId modelId) {
        FuturePayload fp = new FuturePayload();
        fp.action = "model-document-generation";
        // The future's target is the model, qualified with a model-document-generation part.
        fp.targets.add(DSSFuturePayloadUtils.forFMI(modelId).withPart("model-document-generation"));
        fp.displayName = "Model document generation";
        return fp;
    }

    protected File extractConditionalPlaceholders() throws Exception {
        PythonConditionalExtractionCommand command = new PythonConditionalExtractionCommand("extract conditional placeholders", templateFile.getAbsolutePath());
        DocxConditionalExtractHandler extractConditionalHandler = new DocxConditionalExtractHandler(owner, modelId, command, apiTicketService);
        PlaceholderNames conditionalNames = executePython(extractConditionalHandler);

        // The response data is passed in as well, so any messages the filtering adds reach the
        // caller with the resolution messages.
        PlaceholderNames filteredNames = placeholderResolverService.removePuppeteerPlaceholders(conditionalNames, documentGenerationResponse.data);

        ResolvedResult conditionalResolvedResult = placeholderResolverService.resolve(filteredNames, rootUrl, modelId, owner, documentGenerationResponse.data);
        return MDGFileUtil.writeOnTemporaryFile(conditionalResolvedResult, templateUploadId);
    }

    protected File extractRegularPlaceholders(File resolvedResultFile) throws Exception {
        // Regular extraction receives the conditional result file, which is why the conditional
        // placeholders must be resolved first.
        PythonRegularExtractionCommand extractRegularCommand = new PythonRegularExtractionCommand("extract", templateFile.getAbsolutePath(), resolvedResultFile.getAbsolutePath());
        DocxRegularExtractHandler extractHandler = new DocxRegularExtractHandler(owner, modelId, extractRegularCommand, apiTicketService);
        PlaceholderNames regularNames = executePython(extractHandler);

        ResolvedResult resolvedResult = placeholderResolverService.resolve(regularNames, rootUrl, modelId, owner, documentGenerationResponse.data);
        return MDGFileUtil.writeOnTemporaryFile(resolvedResult, templateUploadId);
    }

    protected PythonRenderingCommand createPythonRenderingCommand(File resolvedResultFile, File conditionalResolvedResultFile, String absoluteOutputFilepath) {
        return new PythonRenderingCommand("export", templateFile.getAbsolutePath(), resolvedResultFile.getAbsolutePath(),
            conditionalResolvedResultFile.getAbsolutePath(), absoluteOutputFilepath, projectKey);
    }

    private String computeOutputFileAbsolutePath() throws DKUSecurityException, IOException {
        // This check uses the model's own project key, whereas renderOutputDocument checks against
        // the thread's projectKey.
        modelId.checkIdsValidity(modelId.getProjectKey());
        String outputFilename = placeholderResolverService.getOutputFileName(modelId);
        // The output goes into the export directory of the upload id, which is where the service
        // looks it up through exportId.
        return MDGFileUtil.getTmpExportDirectory(templateUploadId) + '/' + outputFilename;
    }

    @Override
    protected void renderOutputDocument() throws Exception {
        // This check runs before any Python step, so an invalid id fails before extraction starts.
        modelId.checkIdsValidity(projectKey);
        File conditionalResolvedResultFile = extractConditionalPlaceholders();
        File resolvedResultFile = extractRegularPlaceholders(conditionalResolvedResultFile);

        String outputFilepath = computeOutputFileAbsolutePath();
        PythonRenderingCommand renderCommand = createPythonRenderingCommand(resolvedResultFile, conditionalResolvedResultFile, outputFilepath);
        DocxRenderHandler renderHandler = new DocxRenderHandler(owner, modelId, renderCommand, apiTicketService);
        executePython(renderHandler);

        // The hook runs only after rendering has returned normally.
        FileExportPostprocessingHookHandler.onPostModelDocumentationExport(owner, new File(outputFilepath), modelId);
    }
}
