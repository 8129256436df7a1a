/*
 * Specializes the generic document generation for a project's flow. It loads the project inside a
 * read transaction at construction, wraps it in a FlowDocumentContext shared by every placeholder,
 * and supplies a flow placeholder store. The future payload targets the project, and the output
 * file name comes from FlowDocumentUtils applied to the context. After rendering, onPost rebuilds
 * the output path and passes the file to the flow documentation export hook.
 */
package com.daltetra.dip.docgen.flow;

import com.daltetra.dip.analysis.docgen.helpers.MDGFileUtil;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.docgen.GenericDocumentGenerationThread;
import com.daltetra.dip.export.hooks.FileExportPostprocessingHookHandler;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FlowDocumentGenerationThread extends GenericDocumentGenerationThread<FlowDocumentContext> {
    private final FlowDocumentContext flowDocumentContext;

    private final FlowDocumentPlaceholderStore placeholderStore;

    public FlowDocumentGenerationThread(
            DSSAuthCtx user,
            String projectKey,
            InputStream templateInputStream,
            String rootUrl
    ) throws IOException {
        // The payload is needed before super runs, so a static method builds it from the project
        // key alone.
        super(user, projectKey, templateInputStream, rootUrl, buildFuturePayload(projectKey));

        SerializedProject serializedProject;

        // The project is loaded before the context is created, because the context needs it.
        try (Transaction ignored = SpringUtils.getBean(TransactionService.class).beginRead()) {
            serializedProject = SpringUtils.getBean(ProjectsDAO.class).getMandatoryUnsafe(projectKey);
        }

        this.flowDocumentContext = new FlowDocumentContext(serializedProject, user);
        this.placeholderStore = new FlowDocumentPlaceholderStore();
    }

    @Override
    protected String getDocumentGenerationId() {
        // The project key identifies this generation, so it is the same for every run on one
        // project.
        return this.projectKey;
    }

    @Override
    protected String getDocumentGenerationType() {
        return "flow";
    }

    @Override
    public FlowDocumentContext getDocumentGenerationContext() {
        return this.flowDocumentContext;
    }

    @Override
    public FlowDocumentPlaceholderStore getPlaceholderStore() {
        return this.placeholderStore;
    }

    @Override
    public String getOutputFileName() {
        return FlowDocumentUtils.getDocumentFilename(this.flowDocumentContext);
    }


    private static FuturePayload buildFuturePayload(String projectKey) {
        FuturePayload fp = new FuturePayload();
        fp.action = "flow-document-generation";
        FuturePayload.FuturePayloadTarget projectTarget = new FuturePayload.FuturePayloadTarget(projectKey, ITaggingService.TaggableType.PROJECT.name())
                .withPart("flow-document-generation");
        fp.targets.add(projectTarget);
        fp.displayName = "Flow document generation";
        return fp;
    }

    @Override
    public void onPost() throws Exception {
        // Must point to the file that render wrote, in the same export directory for the upload id
        // and under the same name; getOutputFileName is called again here, so it must return the
        // value it gave during render.
        File outputFile = new File(MDGFileUtil.getTmpExportDirectory(this.templateUploadId), this.getOutputFileName());
        FileExportPostprocessingHookHandler.onPostFlowDocumentationExport(this.flowDocumentContext.user, outputFile, this.flowDocumentContext.projectKey);
    }
}
