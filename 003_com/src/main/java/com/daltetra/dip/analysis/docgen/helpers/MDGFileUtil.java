/*
 * Manages the files used in model document generation. Uploaded templates are stored under a
 * random upload id in a temporary folder, and that folder also holds scratch files and exports.
 * Other methods name the output document, find the rendered result in an output folder, check a
 * stream's leading bytes against a fixed signature, and stream the finished document into an HTTP
 * response. The template path comes only from the upload id, so handleFileUpload and
 * getUploadedFile meet only when given the same id. The rendered-file lookup by prefix depends on
 * the filename builders keeping their fixed prefix.
 */
package com.daltetra.dip.analysis.docgen.helpers;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.analysis.docgen.extractor.AlgorithmNameExtractor;
import com.daltetra.dip.analysis.docgen.model.ModelDocumentFormat;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.files.MimeTypeUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.base.Preconditions;
import com.jayway.jsonpath.DocumentContext;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class MDGFileUtil {

    /**
     * Folder name under tmp shared by uploads, scratch files and export folders.
     */
    public static final String TMP_RENDERED_DOCUMENT = "docgen";

    private MDGFileUtil() {
    }

    /**
     * Both lookups share one try, so if the algorithm extraction fails, the task name is never
     * read and stays "". Example: task "T", analysis "A", algorithm "X" give "Daltetra Model
     * Documentation - T on A - X" followed by a dot and the DOCX extension.
     */
    public static String getDocumentFilename(FullModelId fmi, String analysisName, DocumentContext documentContext,
        ModelDetailsBase model) {
        String algorithmName = "";
        String mlTaskName = "";
        try {
            algorithmName = new AlgorithmNameExtractor("$.modeling.algorithm").extract(documentContext, model);
            mlTaskName = fmi.getHeadMLTask().name;
        } catch (IOException e) {
            logger.warn(e);
        }
        // The name must keep the "Daltetra Model Documentation" prefix, because
        // getRenderedTemplateFile finds the rendered output by that prefix.
        return "Daltetra Model Documentation - " + mlTaskName + " on " + analysisName + " - " + algorithmName + "."
            + ModelDocumentFormat.DOCX.getExtension();
    }

    /**
     * Variant without analysis or algorithm; it keeps the same prefix, so the default prefix
     * lookup still finds it.
     */
    public static String getDocumentFilename(FullModelId fmi) {
        String mlTaskName = "";
        try {
            mlTaskName = fmi.getHeadMLTask().name;
        } catch (IOException e) {
            logger.warn(e);
        }
        return "Daltetra Model Documentation - " + mlTaskName + "." + ModelDocumentFormat.DOCX.getExtension();
    }

    /**
     * The id must not be blank; the path is tmp, the docgen folder, the upload id, and then a file
     * named template with the DOCX extension.
     */
    public static File getUploadedFile(String uploadId) {
        Preconditions.checkArgument(StringUtils.isNoneBlank(uploadId), "Upload id not specified");
        return DKUApp.getFile("tmp", TMP_RENDERED_DOCUMENT, uploadId,
            "template." + ModelDocumentFormat.DOCX.getExtension());
    }

    /**
     * Writes pretty-printed JSON to a new, uniquely named resolved_ file inside the upload's
     * folder.
     */
    public static File writeOnTemporaryFile(Object data, String uploadId) throws IOException {
        File resolvedResultFile = createTemporaryFile(uploadId, "resolved_", "json");
        JSON.prettyToFile(data, resolvedResultFile);
        return resolvedResultFile;
    }

    /**
     * Creates the upload's folder when needed and reports a failure with its own message.
     * File.createTempFile inserts a random part between prefix and suffix and creates the empty
     * file, so repeated calls never clash.
     */
    public static File createTemporaryFile(String uploadId, String prefix, String extension) throws IOException {
        String path = TMP_RENDERED_DOCUMENT + "/" + uploadId;
        File subpath = DKUApp.getFile("tmp", path);
        try {
            DKUFileUtils.mkdirs(subpath);
        } catch (IOException e) {
            throw new IOException("Failed to create temporary directory", e);
        }
        return File.createTempFile(prefix, "." + extension, subpath);
    }

    public static String getTmpExportDirectory(String exportId) throws IOException {
        return DSSTempUtils.getTempFolderWithSpecificName(TMP_RENDERED_DOCUMENT, exportId).getAbsolutePath();
    }

    /**
     * Returns the first listed file whose name starts with the prefix. File.listFiles guarantees
     * no order, so which file is returned when several match is not defined. A null folder, an
     * unreadable folder or no match logs an error and returns null, so callers must check for
     * null.
     */
    public static File getRenderedTemplateFile(File templateFolder, final String targetedPrefix) {
        if (templateFolder != null) {
            File[] files = templateFolder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().startsWith(targetedPrefix)) {
                        logger.debug("[Document generation] Output file name: " + file.getName());
                        return file;
                    } else {
                        logger.debug("[Document generation] Discarding technical file: " + file.getName());
                    }
                }
            }
        }
        logger.error("[Document generation] No file found.");
        return null;
    }

    public static File getRenderedTemplateFile(File templateFolder) {
        // The default prefix must stay equal to the start of the names built by
        // getDocumentFilename.
        return getRenderedTemplateFile(templateFolder, "Daltetra Model Documentation");
    }

    /**
     * The random id is the only way to find the upload again. File.mkdirs returns false when the
     * directory already exists, so an id whose folder exists is rejected even before the file
     * check. The input stream is not closed here; the caller owns it.
     */
    public static String handleFileUpload(final InputStream is) throws IOException {
        String uploadId = SecretKeyGenerator.generate(16);
        File outFile = getUploadedFile(uploadId);
        // The uploadId (secretKey) should be enough to avoid collision
        if (!outFile.getParentFile().mkdirs()) {
            throw new IllegalArgumentException("Unable to create directory: " + outFile.getParentFile());
        }

        if (!outFile.createNewFile()) {
            throw new IllegalArgumentException("Uploaded file already exists");
        }

        try (OutputStream os = new FileOutputStream(outFile)) {
            IOUtils.copy(is, os);
        }

        return uploadId;
    }

    /**
     * Bytes an accepted template must start with; compared byte for byte by checkSignature.
     */
    private final static byte[] DOCX_FILE_SIGNATURE = new byte[] { 0x50, 0x4B, 0x03, 0x04 };

    /**
     * The stream must support mark so that it can be rewound; a BufferedInputStream, for example,
     * does. Example: a stream holding only 2 bytes ends the loop on -1 with len 2, so the result
     * is false.
     */
    public static boolean checkSignature(InputStream inputStream) throws IOException {
        if (!inputStream.markSupported()) {
            throw new IllegalArgumentException("This method requires an input stream where mark is supported");
        }

        inputStream.mark(DOCX_FILE_SIGNATURE.length);

        try {
            byte[] data = new byte[DOCX_FILE_SIGNATURE.length];
            int off = 0;
            int len = data.length;

            int r;
            // A single read may return fewer bytes than asked, so the loop repeats until the
            // buffer is full or end of stream is reached.
            do {
                r = inputStream.read(data, off, len);
                if (r > 0) {
                    len -= r;
                    off += r;
                }
            } while (len > 0 && r != -1);

            if (len > 0) {
                // End of stream reached before the byte array could be filled
                return false;
            }

            return Arrays.equals(data, DOCX_FILE_SIGNATURE);
        } finally {
            // Reset runs on every exit, including false results and exceptions, so the caller can
            // read the stream again from its start.
            inputStream.reset();
        }
    }

    /**
     * Sets status, MIME type, file name and length before copying the file into the response. The
     * response's output stream is left open; only the file stream is closed.
     */
    public static void sendDocxDownload(File f, HttpServletResponse resp) throws IOException {
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType(MimeTypeUtils.fromExtension("docx").mimeType);
        resp.setHeader("Content-Disposition", "attachement; filename=\"" + f.getName() + "\"");
        resp.setHeader("Content-Length", f.length() + "");
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f))) {
            IOUtils.copy(bis, resp.getOutputStream());
        }
    }

    private static Logger logger = Logger.getLogger("dku.analysis.docgen");
}
