/*
 * Produces Flow documentation through a background future and gives access to its templates and
 * output files. Callers pass an auth context, a project key and a template stream, and
 * `generateDocument` wraps them in a `FlowDocumentGenerationThread` run by the future service. The
 * waiting variants block until the final response and turn a fatal result into an `IOException`.
 * The rendered file is then found in the temporary export directory named after the response's
 * export id. Templates come either from the install folder's resources or from a project managed
 * folder opened under the caller's auth context.
 */
package com.daltetra.dip.graphicsexport;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.docgen.helpers.MDGFileUtil;
import com.daltetra.dip.analysis.docgen.helpers.UrlUtil;
import com.daltetra.dip.analysis.docgen.model.DocumentGenerationResponse;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.docgen.flow.FlowDocumentGenerationThread;
import com.daltetra.dip.docgen.flow.FlowDocumentUtils;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FlowDocumentGenerationService {

    /**
     * Starts the generation thread as a future and blocks on its final response.
     */
    @Autowired
    private FutureService futureService;
    /**
     * Supplies the read transactions that wrap the settings read and the managed folder lookup.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    @Autowired
    private ManagedFoldersService managedFoldersService;

    /**
     * Returns default Flow Docgen template
     */
    public File getDefaultTemplate() {
        String templateName = "flow_documentation_template.docx";
        // The template sits at `<install>/resources/docgen/flow_documentation_template.docx`,
        // resolved through `getWithin` under the resources folder.
        return DKUFileUtils.getWithin(new File(DKUApp.getInstallFolder(), "resources"), "docgen", templateName);
    }

    /**
     * Run the flow docgen thread and return the future response
     */
    public FutureResponse<DocumentGenerationResponse> generateDocument(DSSAuthCtx authCtx, String projectKey, InputStream inputStream) throws Exception {
        String rootUrl;
        // The root URL is read inside a short read transaction that closes before the thread
        // starts, so the long-running generation holds no transaction.
        try(Transaction t = transactionService.beginRead()) {
            rootUrl = UrlUtil.getDSSInternalRootUrl(generalSettingsDAO.read());
        }
        return generateDocument(authCtx, projectKey, inputStream, rootUrl);
    }

    /**
     * Run the flow docgen thread
     */
    public FutureResponse<DocumentGenerationResponse> generateDocument(DSSAuthCtx authCtx, String projectKey, InputStream inputStream, String rootUrl) throws Exception {
        FlowDocumentGenerationThread thread = new FlowDocumentGenerationThread(authCtx, projectKey, inputStream, rootUrl);
        // The anonymous `TypeToken` subclass keeps the full generic type
        // `FutureResponse<DocumentGenerationResponse>` at runtime, which erasure would otherwise
        // lose.
        return futureService.runFuture(thread, 0, new TypeToken<FutureResponse<DocumentGenerationResponse>>() {
        });
    }

    /**
     * Run the flow docgen thread and wait for the fdg to be generated
     */
    public FutureResponse<DocumentGenerationResponse> generateDocumentAndWaitResponse(DSSAuthCtx authCtx, String projectKey, InputStream inputStream) throws Exception {
        FutureResponse<DocumentGenerationResponse> future = generateDocument(authCtx, projectKey, inputStream);
        return futureService.waitForFinalResponse(future);
    }

    /**
     * Run the flow docgen thread and wait for the fdg's output file to be generated
     *
     * @return the output file
     */
    public File generateDocumentAndWaitFile(DSSAuthCtx authCtx, String projectKey, InputStream inputStream) throws Exception {
        FutureResponse<DocumentGenerationResponse> future = generateDocumentAndWaitResponse(authCtx, projectKey, inputStream);

        // A fatal generation raises an `IOException` carrying only the first fatal message, and no
        // file lookup is attempted.
        if (future.result.data.fatal) {
            throw new IOException("Generate document fatal error:" + future.result.data.firstFatal());
        }
        // The output is looked up under the temporary export directory keyed by the export id from
        // the finished response.
        File parentFolder = new File(MDGFileUtil.getTmpExportDirectory(future.result.exportId));
        return FlowDocumentUtils.getRenderedTemplateFile(parentFolder);
    }

    /**
     * Run the flow docgen thread and wait for the fdg's  response to be generated
     *
     * @return the fdg response
     */
    public DocumentGenerationResponse getFdgResponse(DSSAuthCtx authCtx, String projectKey, InputStream inputStream) throws Exception {
        FutureResponse<DocumentGenerationResponse> future = generateDocumentAndWaitResponse(authCtx, projectKey, inputStream);
        if (future.result.data.fatal) {
            throw new IOException("Generate document fatal error:" + future.result.data.firstFatal());
        }
        return future.result;
    }

    /**
     * Return the rendered template file from an upload id
     */
    public File getFdgFile(String templateUploadId) throws IOException {
        // The upload id is used directly as the export id, so this finds output only for a
        // generation whose export id equals that value.
        File parentFolder = new File(MDGFileUtil.getTmpExportDirectory(templateUploadId));
        return FlowDocumentUtils.getRenderedTemplateFile(parentFolder);
    }

    /**
     * Clean the parent directory of a file given
     */
    public void clean(File outputFile) throws IOException {
        // `cleanDirectory` deletes everything in the file's parent directory, including files
        // other than this output, but keeps the directory itself.
        FileUtils.cleanDirectory(outputFile.getParentFile());
    }

    /**
     * Return the template file either default one or one from managed folder
     */
    public File getTemplate(boolean defaultTemplate, String projectKey, String sourceFolderId, String templatePath, AuthCtx authCtx) throws IOException, DKUSecurityException, CodedException {
        if (defaultTemplate) {
            return getDefaultTemplate();
        } else {
            ManagedFolder source;
            try(Transaction t = transactionService.beginRead()) {
                // `getMandatory` resolves the folder by project and id inside a read transaction,
                // which closes before the folder's handler is built.
                source = managedFoldersService.getMandatory(projectKey, sourceFolderId);
            }
            try (ManagedFolderHandler handler = (ManagedFolderHandler) source.buildHandler(authCtx)) {
                // The handler is closed as soon as the absolute path is computed. The returned
                // `File` is only a path, and nothing here checks that the template exists.
                return new File(handler.getAbsolutePath(templatePath));
            }
        }
    }
}
