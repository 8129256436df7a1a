/*
 * Entry point for template rendering and variable extraction, called with an auth context and a
 * project key. render rejects unsupported pairs of template type and output format, sends
 * DOCX_JINJA to PDF requests down a two-step path, and sends every other request to a pooled
 * templating kernel. The two-step path renders DOCX inline, writes it to a temporary folder and
 * converts it to PDF. It then writes the PDF to a managed folder or returns it as base64. Both
 * kernel calls resolve the internal templating code env and a container config before borrowing an
 * API object from the pool.
 */
package com.daltetra.dip.documenttemplating;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.code.DSSInternalCodeEnvsService;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.WorkloadType;
import com.daltetra.dip.docextraction.PDFConverterService;
import com.daltetra.dip.docextraction.PdfConverter;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DocumentTemplatingService {

    @Autowired
    private DocumentTemplatingServerPool serverPool;

    @Autowired
    private PDFConverterService pdfConversionService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ManagedFoldersService managedFoldersService;

    public DocumentTemplatingOutput render(AuthCtx authCtx, String projectKey,
                                           DocumentTemplatingInput input) throws Exception {
        logger.infoV("Processing document templating request, templateType=%s, outputFormat=%s",
            input.templateType, input.outputFormat);

        // CEL_EXPANSION or JINJA cannot produce DOCX, and DOCX_JINJA cannot produce TEXT; both
        // pairs throw NotImplementedException.
        if ((input.templateType == DocumentTemplatingInput.TemplateType.CEL_EXPANSION || input.templateType == DocumentTemplatingInput.TemplateType.JINJA) &&
                input.outputFormat == DocumentTemplatingInput.OutputFormat.DOCX) {
            throw new NotImplementedException();
        }
        if (input.templateType == DocumentTemplatingInput.TemplateType.DOCX_JINJA && input.outputFormat == DocumentTemplatingInput.OutputFormat.TEXT) {
            throw new NotImplementedException();
        }
        if (input.templateType == DocumentTemplatingInput.TemplateType.DOCX_JINJA && input.outputFormat == DocumentTemplatingInput.OutputFormat.PDF) {
            // PDF format requires rendering DOCX first then converting to PDF
            return renderDocxToPdf(authCtx, projectKey, input);
        }

        // The remaining pairs, such as JINJA to TEXT or DOCX_JINJA to DOCX, go to the kernel
        // unchanged. So do requests whose type or format is null, because no check here rejects
        // them.
        return renderUsingServer(authCtx, projectKey, input);
    }

    public DocumentTemplatingVariableExtractionOutput extractTemplateVariables(
            AuthCtx authCtx,
            String projectKey,
            DocumentTemplatingVariableExtractionInput extractionInput
    ) throws Exception {
        // These checks run before any env or kernel is looked up, so a missing field fails fast
        // with the field's name.
        if (extractionInput == null) {
            throw new IllegalArgumentException("Field 'extractionInput' is required");
        }
        if (extractionInput.templateType == null) {
            throw new IllegalArgumentException("Field 'templateType' is required");
        }
        if (extractionInput.templateRef == null) {
            throw new IllegalArgumentException("Field 'templateRef' is required");
        }

        return extractTemplateVariablesUsingServer(authCtx, projectKey, extractionInput);
    }

    private DocumentTemplatingOutput renderUsingServer(AuthCtx authCtx, String projectKey,
                                                       DocumentTemplatingInput input) throws Exception {
        // The env is the internal templating code env, not one chosen by the project.
        final String envName = DSSInternalCodeEnvsService.getCodeEnvName(
            DSSInternalCodeEnvsService.DSSInternalCodeEnvType.DOCUMENT_TEMPLATING_CODE_ENV
        );
        final String containerConfName = new ContainerExecConfigSelector()
            .selectName_autoTXN(projectKey, null, WorkloadType.USER_CODE);

        // Closing the API object does nothing; the pool keeps the kernel.
        try (DocumentTemplatingServerAPI serverAPI = serverPool.getServerAPI(
                (DSSAuthCtx) authCtx, projectKey, envName, containerConfName)) {
            logger.info("Rendering document template");
            // Waits for the kernel's future to complete and returns its output.
            DocumentTemplatingOutput output = DKUCompletableFuture.collectResponse(serverAPI.renderAsync(input));
            logger.info("Document template rendered successfully");
            return output;
        }
    }

    private DocumentTemplatingVariableExtractionOutput extractTemplateVariablesUsingServer(
            AuthCtx authCtx,
            String projectKey,
            DocumentTemplatingVariableExtractionInput input
    ) throws Exception {
        final String envName = DSSInternalCodeEnvsService.getCodeEnvName(
            DSSInternalCodeEnvsService.DSSInternalCodeEnvType.DOCUMENT_TEMPLATING_CODE_ENV
        );
        final String containerConfName = new ContainerExecConfigSelector()
            .selectName_autoTXN(projectKey, null, WorkloadType.USER_CODE);

        try (DocumentTemplatingServerAPI serverAPI = serverPool.getServerAPI(
                (DSSAuthCtx) authCtx, projectKey, envName, containerConfName)) {
            logger.infoV("Extracting template variables, templateType=%s", input.templateType);
            DocumentTemplatingVariableExtractionOutput output = DKUCompletableFuture.collectResponse(
                serverAPI.extractTemplateVariablesAsync(input));
            logger.info("Template variables extracted successfully");
            return output;
        }
    }

    private DocumentTemplatingOutput renderDocxToPdf(AuthCtx authCtx, String projectKey,
                                                     DocumentTemplatingInput input) throws Exception {
        // The input is deep copied below, so the caller's object keeps PDF as its format and its
        // original destinationRef. The last step reads that destinationRef to choose where the PDF
        // goes.
        logger.info("Rendering DOCX_JINJA to PDF by first rendering to DOCX then converting to PDF");

        // First render to DOCX
        DocumentTemplatingInput inputWithDocxOutput = JSON.deepCopy(input);
        inputWithDocxOutput.outputFormat = DocumentTemplatingInput.OutputFormat.DOCX;
        // Force INLINE destination so we get the docx content back as base64
        inputWithDocxOutput.destinationRef = new InputRefs.InlineDocumentRef();

        DocumentTemplatingOutput docxOutput = renderUsingServer(authCtx, projectKey, inputWithDocxOutput);

        if (docxOutput == null || docxOutput.documentRef == null) {
            throw new Exception("Document templating output is empty for DOCX_JINJA render");
        }

        // Extract DOCX content from the inline reference (base64 encoded)
        assert docxOutput.documentRef instanceof InputRefs.InlineDocumentRef;
        // The cast assumes the reply is inline, as requested. Its content is decoded back into the
        // raw DOCX bytes.
        byte[] docxBytes = Base64.getDecoder().decode(((InputRefs.InlineDocumentRef) docxOutput.documentRef).content);

        // Now convert DOCX to PDF
        try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("document-templating", "render", true)) {
            // tmpDir is deleted when the enclosing try block exits. It is also the output
            // directory given to the converter, so the PDF is copied or encoded before the method
            // returns.
            File docxFile = new File(tmpDir, "rendered.docx");
            Files.write(docxFile.toPath(), docxBytes);

            // Convert DOCX to PDF using LibreOffice
            PdfConverter.LibreOfficeExecutionResults executionResults = pdfConversionService.convertFileToPDFWithLibreOffice(
                docxFile.getAbsolutePath(),
                tmpDir.getAbsolutePath(),
                docxFile.getName(),
                authCtx,
                projectKey
            );

            if (!executionResults.ok) {
                // A failed conversion that reports no error of its own still gets a generic cause,
                // so the thrown exception always has a cause.
                Throwable error = executionResults.error != null ? executionResults.error : new Exception("LibreOffice conversion failed");
                throw new Exception("Failed to convert DOCX to PDF", error);
            }

            // The converter reports where the PDF is; its path is not built here.
            Path outputPDFLocalPath = executionResults.outputFile.toPath();

            // Handle the destination based on destinationRef type
            DocumentTemplatingOutput output = new DocumentTemplatingOutput();

            if (input.destinationRef instanceof InputRefs.ManagedFolderDocumentRef) {
                // Write PDF to managed folder
                InputRefs.ManagedFolderDocumentRef mfDestinationRef = (InputRefs.ManagedFolderDocumentRef) input.destinationRef;

                ManagedFolder mf;
                // The read transaction covers only resolving the folder and is closed before any
                // bytes are written.
                try (Transaction t = transactionService.beginRead()) {
                    // The folder ref is resolved with the current project key as context. The
                    // resolved location's project key and id then look up the folder.
                    AnyLoc managedFolderLoc = AnyLoc.resolveSmart(projectKey, mfDestinationRef.managedFolderRef);
                    mf = managedFoldersService.getMandatoryUnsafe(managedFolderLoc.getProjectKey(), managedFolderLoc.getId());
                }
                try (ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(authCtx)) {
                    handler.getProvider();
                    try (InputStream in = Files.newInputStream(outputPDFLocalPath);
                         OutputStream out = handler.getOutputStream(mfDestinationRef.filePath)) {
                        // The PDF is streamed from the local file to filePath in the folder. Both
                        // streams close before the handler does.
                        ByteStreams.copy(in, out);
                    }
                }

                // Update the documentRef with the destination
                output.documentRef = input.destinationRef;
            } else if (input.destinationRef instanceof InputRefs.InlineDocumentRef) {
                // Return PDF as base64-encoded inline content
                try (InputStream in = Files.newInputStream(outputPDFLocalPath);
                     ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    // The encoder is closed in its own block before baos is read, so the final
                    // base64 padding is written. Base64 output is ASCII, so decoding it as UTF-8
                    // gives the exact text.
                    try (OutputStream base64Out = Base64.getEncoder().wrap(baos)) {
                        ByteStreams.copy(in, base64Out);
                    }
                    String encodedPdf = baos.toString(StandardCharsets.UTF_8);
                    output.documentRef = new InputRefs.InlineDocumentRef(encodedPdf, InputRefs.InlineDocumentRef.ContentType.BASE64_BYTES);
                }
            }

            // Set documentRef mimeType to PDF
            if (output.documentRef != null) {
                // For a managed folder destination, output shares the caller's destinationRef
                // object, so this also sets mimeType on the caller's input.
                output.documentRef.mimeType = "application/pdf";
                // If destinationRef is neither a managed folder ref nor an inline ref, documentRef
                // stays null, ok stays false and no error is set.
                output.ok = true;
            }

            return output;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.documenttemplating");
}
