/*
 * Base for a background future that renders a document from an uploaded template. The constructor
 * stores the template stream as an upload whose id later doubles as the export id. execute
 * serialises runs per generation id with a named lock, checks the template's signature and hands
 * the real work to the subclass's renderOutputDocument. Subclasses run Python steps through
 * executePython, so aborting the future aborts the running handler. Messages and the export id are
 * collected in one DocumentGenerationResponse, which getResult returns.
 */
package com.daltetra.dip.analysis.docgen;

import com.daltetra.dip.analysis.docgen.handler.AbstractPythonHandler;
import com.daltetra.dip.analysis.docgen.helpers.MDGFileUtil;
import com.daltetra.dip.analysis.docgen.model.DocumentGenerationResponse;
import com.daltetra.dip.analysis.docgen.transform.PlaceholderResolverService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.NamedLock;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public abstract class DocumentGenerationThread extends FutureThread<DocumentGenerationResponse> {

    protected final APITicketService apiTicketService = SpringUtils.getBean(APITicketService.class);
    protected final PlaceholderResolverService placeholderResolverService = SpringUtils.getBean(PlaceholderResolverService.class);

    protected final DocumentGenerationResponse documentGenerationResponse;
    protected final String rootUrl;

    private final FuturePayload futurePayload;

    protected final String projectKey;
    /**
     * Id of the stored upload; it also becomes exportId and is used by subclasses to name
     * temporary and export locations.
     */
    protected String templateUploadId;
    protected File templateFile;
    /**
     * Set by execute to the open generation progress state; it is only meaningful while
     * renderOutputDocument runs, because the state is closed right after.
     */
    protected FutureProgress.AutocloseableFutureProgressState percentageProgressState;

    public DocumentGenerationThread(DSSAuthCtx user, String projectKey, InputStream templateInputStream, String rootUrl, FuturePayload futurePayload) throws IOException {
        super(user);
        this.projectKey = projectKey;
        this.futurePayload = futurePayload;
        // The template is written to an upload at construction time, before execute runs.
        this.templateUploadId = MDGFileUtil.handleFileUpload(templateInputStream);
        this.templateFile = MDGFileUtil.getUploadedFile(templateUploadId);
        this.rootUrl = rootUrl;
        this.documentGenerationResponse = new DocumentGenerationResponse();
    }

    @Override
    public FuturePayload getPayload() {
        return futurePayload;
    }

    @Override
    public double getDangerosity() {
        return 0;
    }

    @Override
    public DocumentGenerationResponse getResult() {
        return documentGenerationResponse;
    }

    protected abstract String getDocumentGenerationId();

    protected abstract String getDocumentGenerationType();

    protected abstract void renderOutputDocument() throws Exception;

    public void execute() throws Exception {
        AutoCloseableLock lock = null;
        boolean generationSucceeded = false;
        try {
            // The waiting state is shown only while blocking on the lock; leaving this block pops
            // it before the generation state is pushed.
            try (FutureProgress.AutocloseableFutureProgressState waiting = FutureProgress.pushAutoCloseableState("Waiting completion of other document generation")) {
                // Runs with the same generation id share this lock name and so run one after
                // another; the id is appended directly, with no separator.
                String lockName = "document.generation" + getDocumentGenerationId();
                lock = NamedLock.acquireInterruptibly(lockName);
            }

            try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Generating the " + getDocumentGenerationType() + " documentation", 0, FutureProgressState.StateUnit.NONE)) {
                percentageProgressState = state;
                try (BufferedInputStream bufferedTemplateInputStream = new BufferedInputStream(new FileInputStream(templateFile))) {
                    // A failed signature check adds a fatal message instead of throwing, so
                    // execute returns normally with the failure recorded in the response.
                    boolean isFileCompatible = MDGFileUtil.checkSignature(bufferedTemplateInputStream);
                    if(isFileCompatible) {
                        // exportId is set before rendering; callers later locate the rendered
                        // output through this same upload id.
                        this.documentGenerationResponse.exportId = this.templateUploadId;
                        renderOutputDocument();
                        generationSucceeded = true;
                    } else {
                        String errorTitle = "The uploaded file is not compatible";
                        String errorDetails = "Only .docx files are allowed to generate a " + getDocumentGenerationType() + " documentation.";
                        InfoMessage errorMessage = InfoMessage.fatal(errorTitle, errorDetails);
                        this.documentGenerationResponse.data.addMessage(errorMessage);
                        logger.error(errorMessage.toString());
                    }
                }
            }
        } finally {
            // lock stays null if acquisition was interrupted, so it is released only when it was
            // obtained.
            if (lock != null) {
                lock.close();
            }
            // On any failure, whether an incompatible file or an exception from rendering, the
            // directory holding the uploaded template is deleted; on success it is kept.
            if (!generationSucceeded) {
                try {
                    DKUFileUtils.deleteDirectory(templateFile.getParentFile());
                } catch (IOException e) {
                    logger.warn("Failed to clean temporary files after unsuccessful document generation", e);
                }
            }
        }
    }

    public <T> T executePython(final AbstractPythonHandler<T> handler) throws Exception {
        // The abort hook lives only while compute runs; an abort calls handler.abort, and any
        // error there is logged rather than propagated.
        try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(() -> {
            try {
                handler.abort();
            } catch (Exception e) {
                logger.warn("Error white aborting the " + handler.getPhaseName() + " phase.", e);
            }
        })) {
            return handler.compute();
        }
    }

    private static final Logger logger = Logger.getLogger("dku.document.generation");
}
