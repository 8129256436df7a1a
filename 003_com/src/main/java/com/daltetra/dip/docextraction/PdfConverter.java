package com.daltetra.dip.docextraction;

import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.File;

/**
 * Conversion of documents to PDF with LibreOffice: the request of the public API, its answer, and
 * the outcome of one LibreOffice run.
 */
public class PdfConverter {

    public static class PDFConverterRequest {
        public PDFConverterInputs inputs = new PDFConverterInputs();
        // Where the converted file is written; the path defaults to the input's name with a .pdf
        // extension.
        public String outputManagedFolderRef;
        public String outputFilePath;
    }

    public static class PDFConverterInputs {
        public InputRefs.DocumentRef document;
    }

    public static class PDFConverterResponseOrError {
        public boolean ok;
        public InputRefs.DocumentRef outputDocument;
        public String errorMessage;
        public transient Throwable throwable;

        public static PDFConverterResponseOrError fromSuccess(InputRefs.DocumentRef outputDocument) {
            PDFConverterResponseOrError resp = new PDFConverterResponseOrError();
            resp.ok = true;
            resp.outputDocument = outputDocument;
            return resp;
        }

        public static PDFConverterResponseOrError fromError(Throwable e) {
            PDFConverterResponseOrError resp = new PDFConverterResponseOrError();
            resp.ok = false;
            resp.throwable = e;
            resp.errorMessage = ExceptionUtils.getMessageWithCauses(e);
            return resp;
        }
    }

    /**
     * The outcome of one LibreOffice run: the converted file when ok, else the error. The process
     * results are kept when the process ran.
     */
    public static class LibreOfficeExecutionResults {
        public boolean ok;
        public File outputFile;
        public Throwable error;
        public DKUtils.ExecutionResults executionResults;

        public static LibreOfficeExecutionResults fromSuccess(File outputFile, DKUtils.ExecutionResults executionResults) {
            LibreOfficeExecutionResults res = new LibreOfficeExecutionResults();
            res.ok = true;
            res.outputFile = outputFile;
            res.executionResults = executionResults;
            return res;
        }

        public static LibreOfficeExecutionResults fromError(Throwable e) {
            LibreOfficeExecutionResults res = new LibreOfficeExecutionResults();
            res.ok = false;
            res.error = e;
            return res;
        }

        /**
         * The process ran without error but left no PDF.
         */
        public static LibreOfficeExecutionResults fromMissingOutputFile(DKUtils.ExecutionResults executionResults, String message) {
            LibreOfficeExecutionResults res = fromError(new IllegalStateException(message));
            res.executionResults = executionResults;
            return res;
        }
    }
}
