/*
 * Turns the raw bytes a Python macro kernel sends back into a typed result item on a
 * DSSRunnableResult. waitEnd drives the kernel's progress loop, in which an error message fills
 * the result's failure and log tail, while a result message reads the whole payload into memory
 * and hands it to fillResult. fillResult picks a representation from the runnable descriptor's
 * result type. Large or file-like outputs are written as "out.*" files in the context directory
 * and referenced by file name, and small ones are kept inline.
 */
package com.daltetra.dip.scheduler.runnables;

import com.daltetra.dip.io.AbstractImpersonableSecretProtectedPythonKernel;
import com.daltetra.dip.io.BasicKernelLink;
import com.daltetra.dip.io.SecretProtectedKernelLink;
import com.daltetra.dip.io.SocketBlockLinkIOException;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DSSRunnableUtils {
    private static final DKULogger logger = DKULogger.getLogger("dku.runnables");

    /**
     * The result type and label always come from the descriptor, not from the data, so a null
     * descriptor type leaves data unset whatever bytes arrived.
     */
    static void fillResult(String projectKey, LoadedRunnable<?> loaded, File contextDir, DSSRunnableResult commandResult, byte[] data) throws IOException {
        commandResult.type = loaded.desc.resultType;
        commandResult.label = loaded.desc.resultLabel;

        if (commandResult.type != null) {
            logger.info("Prepare " + data.length + " bytes of data as the runnable's output");
            switch (commandResult.type) {
                case URL:
                    commandResult.data = new ReportTargetItem.UrlItem(new String(data, StandardCharsets.UTF_8));
                    break;
                case JSON_OBJECT:
                    commandResult.data = new ReportTargetItem.JsonObjectItem(JSON.parse(data, JsonObject.class));
                    break;
                case HTML:
                    byte[] htmlContent = data;
                    // HTML under 1024 bytes stays inline; a 2000-byte page is written to
                    // contextDir/out.html and the item records only the name "out.html" and the
                    // type name HTML.
                    if (htmlContent.length < 1024) {
                        commandResult.data = new ReportTargetItem.InlineHtmlItem(new String(htmlContent, StandardCharsets.UTF_8));
                    } else {
                        File htmlFile = new File(contextDir, "out.html");
                        DKUFileUtils.mkdirsParent(htmlFile);
                        FileUtils.writeByteArrayToFile(htmlFile, htmlContent);
                        commandResult.data = new ReportTargetItem.KeptFileItem(commandResult.type.name(), htmlFile.getName(), "application/html");
                    }
                    break;
                case FILE:
                    byte[] fileContent = data;
                    // A blank descriptor extension falls back to "txt", so the file becomes
                    // out.txt; a repeated run in the same context directory overwrites the
                    // previous output file.
                    String extension = StringUtils.isNotBlank(loaded.desc.extension) ? loaded.desc.extension : "txt";
                    File file = new File(contextDir, "out." + extension);
                    DKUFileUtils.mkdirsParent(file);
                    FileUtils.writeByteArrayToFile(file, fileContent);

                    // A declared MIME type wins; otherwise it is probed from the file just
                    // written, which is why the write happens first.
                    String mimeType = StringUtils.isNotBlank(loaded.desc.mimeType) ? loaded.desc.mimeType : DKUtils.probeContentTypeWithFallback(file);
                    commandResult.data = new ReportTargetItem.KeptFileItem(commandResult.type.name(), file.getName(), mimeType);
                    break;
                case FOLDER_FILE:
                    List<String> pair = JSON.parse(new String(data, StandardCharsets.UTF_8), new TypeToken<List<String>>() {
                    });
                    // The payload must be a JSON array of exactly two strings, the folder id then
                    // the path inside it; with another count, ErrorContext.iaef is called with
                    // that count.
                    if (pair.size() != 2) {
                        ErrorContext.iaef("FILE result should be a pair of (folderId, path in folder), got %d values instead", pair.size());
                    }
                    commandResult.data = new ReportTargetItem.ManagedFolderFileItem(projectKey, pair.get(0), pair.get(1));
                    break;
                case RESULT_TABLE:
                    // Same 1024-byte threshold as HTML: small tables are parsed inline, larger
                    // ones are written as out.json without being parsed here.
                    if (data.length < 1024) {
                        commandResult.data = new ReportTargetItem.InlineResultTableItem(JSON.parse(new ByteArrayInputStream(data), JsonObject.class));
                    } else {
                        File htmlFile = new File(contextDir, "out.json");
                        DKUFileUtils.mkdirsParent(htmlFile);
                        FileUtils.writeByteArrayToFile(htmlFile, data);
                        commandResult.data = new ReportTargetItem.KeptFileItem(commandResult.type.name(), htmlFile.getName(), "application/vnd.daltetra.resulttable");
                    }

                    break;
                default:
                    // nothing
            }
        } else {
            logger.info("Runnable doesn't expect output");
        }
    }

    public static void waitEnd(String projectKey, LoadedRunnable<?> loaded, final DSSRunnableResult commandResult, AbstractImpersonableSecretProtectedPythonKernel<?> kernel, BasicKernelLink link, final File contextDir) throws IOException, InterruptedException {
        AbstractImpersonableSecretProtectedPythonKernel.LoopWithProgress<Void> loop = new AbstractImpersonableSecretProtectedPythonKernel.LoopWithProgress<Void>() {
            // Kept on the loop object so getError can return the last error the kernel sent.
            AbstractImpersonableSecretProtectedPythonKernel.PythonError error = null;

            @Override
            protected void handleError(SecretProtectedKernelLink link, DSSKernelBase kernel) throws IOException {
                error = link.receiveJsonResponse(AbstractImpersonableSecretProtectedPythonKernel.PythonError.class);
                commandResult.failure = error.getSerializedThrowable();
                commandResult.logTail = kernel.getLogTail();
                // The Python stack is appended after a blank separator line, one log line per
                // newline-split frame, creating a log tail when the kernel gave none.
                if (commandResult.failure != null && commandResult.failure.stack.length() > 0) {
                    if (commandResult.logTail == null) commandResult.logTail = new SmartLogTail();
                    commandResult.logTail.lines.add("");
                    for (String elt : commandResult.failure.stack.split("\n")) {
                        commandResult.logTail.lines.add(elt);
                    }
                }
            }

            @Override
            protected void handleResult(SecretProtectedKernelLink link, DSSKernelBase kernel) throws IOException {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    // The whole result is buffered in memory before fillResult runs; any receive
                    // failure is rethrown as a SocketBlockLinkIOException.
                    link.receiveStream(baos, 1024 * 1024);
                } catch (IOException e) {
                    throw new SocketBlockLinkIOException("Failed to receive result", e);
                }
                byte[] data = baos.toByteArray();
                fillResult(projectKey, loaded, contextDir, commandResult, data);
            }

            @Override
            public Void getResult() {
                return null;
            }

            @Override
            public AbstractImpersonableSecretProtectedPythonKernel.PythonError getError() {
                return error;
            }
        };

        loop.runUntilDone("runnable", link, kernel);
    }
}
