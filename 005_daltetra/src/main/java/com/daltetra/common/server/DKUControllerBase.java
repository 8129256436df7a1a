/*
 * Shared base for servlet controllers: it parses JSON request bodies, writes JSON, HTML, files and
 * streams to responses, and turns throwables into APIError JSON bodies with an HTTP status. Every
 * JSON and file writer first stamps the elapsed backend time header from the MDC start time, so
 * headers are set before the body is committed. Some writers go through getWriter and others
 * through getOutputStream; the servlet API lets one response use only one of the two, so a single
 * response should not mix these helpers. A final helper decides which exceptions deserve a stack
 * trace in logs.
 */
package com.daltetra.common.server;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.reports.IReflectedEventsService;
import com.daltetra.dip.security.MimeTypesSecurity;
import com.daltetra.dip.security.auth.NotLoggedInException;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StreamUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.servlet.HandlerMapping;

public abstract class DKUControllerBase {

    /**
     * Unchecked, so the body parsing helpers can throw it from handlers without declaring it; the
     * cause, when present, is the parser's failure.
     */
    public static class MalformedRequestException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public MalformedRequestException(String msg) {
            super(msg);
        }
        public MalformedRequestException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    private static String buildMalformedRequestExceptionMessage(String name) {
        return String.format("Could not parse a %s from request body", name);
    }

    /**
     * Stops at the first null or empty value; a whitespace-only string passes, and the exception
     * names a generic parameter, not which one failed.
     */
    public void checkNotEmpty(String... checked) throws MissingServletRequestParameterException {
        for (String value : checked) {
            if (value == null || value.length() == 0) {
                throw new MissingServletRequestParameterException("a param", "String");
            }
        }
    }

    /// Returns the part of the servlet path that is not matched by the best matching pattern,
    /// for servlets mapped with a wildcard pattern (for example "/myservlet/**")
    public static String extractPathFromRequest(HttpServletRequest req) {
        String fullPath = req.getServletPath();
        String bestMatchPattern = (String ) req.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
        AntPathMatcher apm = new AntPathMatcher();
        return apm.extractPathWithinPattern(bestMatchPattern, fullPath);
    }

    /**
     * Never returns null: a null from the lenient variant is turned into a
     * MalformedRequestException naming the expected class.
     */
    protected <T> T getRequestBodyAs(HttpServletRequest req, Class<T> clazz) throws IOException {
        T t = getRequestBodyAsOrNull(req, clazz);
        if (t == null) {
            throw new MalformedRequestException(buildMalformedRequestExceptionMessage(clazz.getSimpleName()));
        }
        return t;
    }

    protected <T> T getRequestBodyAs(HttpServletRequest req, TypeToken<T> clazz) {
        T t = getRequestBodyAsOrNull(req, clazz);
        if (t == null) {
            throw new MalformedRequestException(buildMalformedRequestExceptionMessage(clazz.getType().getTypeName()));
        }
        return t;
    }

    /**
     * Any failure, including an IOException while reading the stream, comes out as a
     * MalformedRequestException with the original as cause, so a null result only appears when the
     * parser itself returns null.
     */
    protected <T> T getRequestBodyAsOrNull(HttpServletRequest req, Class<T> clazz) throws IOException {
        try {
            return JSON.parse(req.getInputStream(), clazz);
        } catch (Exception e) {
            throw new MalformedRequestException(buildMalformedRequestExceptionMessage(clazz.getSimpleName()), e);
        }
    }

    protected <T> T getRequestBodyAsOrNull(HttpServletRequest req, TypeToken<T> clazz) {
        try {
            return JSON.parse(req.getInputStream(), clazz);
        } catch (Exception e) {
            throw new MalformedRequestException(buildMalformedRequestExceptionMessage(clazz.getType().getTypeName()), e);
        }
    }

    protected static void resetResponseButKeepHeaders(HttpServletResponse resp) {
        // Headers are copied out before reset() because reset clears headers, status and buffered
        // body; per the servlet API it throws IllegalStateException once the response is
        // committed.
        Map<String, List<String>> headers = new HashMap<>();
        for (String headerKey : resp.getHeaderNames()) {
            // Each header keeps all of its values, so multi-valued headers come back through
            // addHeader in full; the status is not restored.
            headers.computeIfAbsent(headerKey, key -> new ArrayList<>()).addAll(resp.getHeaders(headerKey));
        }
        resp.reset();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String headerKey = entry.getKey();
            for (String headerValue : entry.getValue()) {
                resp.addHeader(headerKey, headerValue);
            }
        }
    }

    public static void writeJSONString(HttpServletResponse resp, String json) throws IOException {
        // The headers must be set before the first write, since once the writer flushes and
        // commits the response, later header changes are ignored.
        setBackendTimeHeader(resp);
        setJsonContentType(resp);
        resp.getWriter().write(json);
    }

    private static void setBackendTimeHeader(HttpServletResponse resp) {
        Long startTime = (Long) MDC.get("_apiCallStartTime");
        if (startTime != null) {
            // Elapsed milliseconds since the start time stored in the MDC; for a start of 1000 and
            // a current time of 1250 the header is "250". With no start time stored, the header is
            // skipped.
            resp.setHeader("DKU-Call-BackendTime", Long.toString(System.currentTimeMillis() - startTime));
        }
    }

    private static void setJsonContentType(HttpServletResponse resp) {
        resp.setContentType("application/json; charset=UTF-8");
    }

    public static void writeHTML(HttpServletResponse resp, String html) throws IOException {
        setBackendTimeHeader(resp);
        resp.setContentType("text/html; charset=UTF-8");
        resp.getWriter().write(html);
    }

    public static void writeJSON(HttpServletResponse resp, Object o) throws IOException {
        setBackendTimeHeader(resp);
        setJsonContentType(resp);
        try {
            JSON.json(o, resp.getWriter());
        } catch (IllegalArgumentException e) {
            // A serializer IllegalArgumentException is published as a reflected event, then
            // rethrown so the caller still sees the failure.
            IReflectedEventsService.ReflectedEvent event = new IReflectedEventsService.ReflectedEvent(e.getMessage(), e);
            SpringUtils.getBean(IReflectedEventsService.class).publish(event);
            throw e;
        }
    }

    public static void writeJSONPretty(HttpServletResponse resp, Object o) throws IOException {
        // The whole pretty-printed text is built in memory before any of it is written.
        String json = JSON.pretty(o);
        writeJSONString(resp, json);
    }

    public static void writeJSONNoNaN(HttpServletResponse resp, Object o) throws IOException {
        setBackendTimeHeader(resp);
        setJsonContentType(resp);
        JSON.jsonNoNaN(o, resp.getWriter());
    }

    public static void writeJSONWithNoNaNAndNull(HttpServletResponse resp, Object o) throws IOException {
        setBackendTimeHeader(resp);
        setJsonContentType(resp);
        JSON.jsonWithNoNaNAndNull(o, resp.getWriter());
    }

    public static void writeEmptyJSONObj(HttpServletResponse resp) throws IOException {
        writeJSONString(resp, "{}");
    }

    protected static void writeJsonToOutputStream(HttpServletResponse resp, Object o) throws IOException {
        setBackendTimeHeader(resp);
        // Goes through the output stream, not the writer, and encodes UTF-8 itself; it sets no
        // content type, so the error senders below set one first.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), StandardCharsets.UTF_8));
        writer.write(new Gson().toJson(o));
        // Flushed but not closed, leaving the stream to the container.
        writer.flush();
    }

    /**
     * Same as writeFile but with a filename, so the response gets an attachment
     * Content-Disposition.
     */
    protected void writeFileForDownload(HttpServletResponse resp, File f, String mimeType, String filename) throws IOException {
        writeFile(resp, f, mimeType, filename);
    }

    protected void writeFile(HttpServletResponse resp, File f, String mimeType) throws IOException {
        writeFile(resp, f, mimeType, null);
    }

    private void writeFile(HttpServletResponse resp, File f, String mimeType, String filename) throws IOException {
        // The log line holds the absolute path while the thrown message does not.
        if (!f.exists()) {
            logger.error("File does not exist: " + f.getAbsolutePath());
            throw ErrorContext.iae("File does not exist");
        }
        // A blank or null MIME type falls back to text/plain; a blank filename sends no
        // Content-Disposition.
        resp.setContentType(StringUtils.isNotBlank(mimeType) ? mimeType : "text/plain");
        if (StringUtils.isNotBlank(filename)) {
            ServletUtils.setContentDispositionHeader(resp, ServletUtils.ContentDispositionType.ATTACHMENT, filename);
        }
        setBackendTimeHeader(resp);
        resp.setStatus(HttpServletResponse.SC_OK);
        // Only the file stream is closed by try-with-resources; the response stream is flushed and
        // left open.
        try (FileInputStream input = new FileInputStream(f)) {
            BufferedOutputStream bos = new BufferedOutputStream(resp.getOutputStream());
            IOUtils.copy(input, bos);
            bos.flush();
        }
    }

    protected void writeStream(HttpServletResponse resp, InputStream is, String mimeType, String filename) throws IOException {
        resp.setContentType(mimeType);
        ServletUtils.ContentDispositionType contentDisposition;
        // Inline display is used only for MIME types MimeTypesSecurity accepts; any other type is
        // sent as an attachment.
        if (MimeTypesSecurity.isSafeForInlineContentDisposition(mimeType)) {
            contentDisposition = ServletUtils.ContentDispositionType.INLINE;
        } else {
            contentDisposition = ServletUtils.ContentDispositionType.ATTACHMENT;
        }
        ServletUtils.setContentDispositionHeader(resp, contentDisposition, filename);
        resp.setStatus(HttpServletResponse.SC_OK);
        // Closing the buffered stream closes the response output stream; the input stream is not
        // closed here and stays with the caller.
        try (BufferedOutputStream bos = new BufferedOutputStream(resp.getOutputStream())) {
            IOUtils.copy(is, bos);
            bos.flush();
        }
    }

    protected ResponseEntity<Resource> buildStreamedResponseEntity(File theFile, MediaType mediaType) throws IOException {
        int httpStatus = HttpStatus.OK.value();
        // The file is opened now but read later, when Spring writes the body; Content-Length is
        // taken from the file size at this moment.
        InputStreamResource resource = new InputStreamResource(new FileInputStream(theFile));
        return ResponseEntity.status(httpStatus)
                .contentLength(theFile.length())
                .contentType(mediaType)
                .header("X-Last-Modified", Long.toString(theFile.lastModified()))
                .header("Content-Disposition", "attachment; filename=\"" + theFile.getName() + "\"")
                .body(resource);
    }

    public static <T> void streamJSONArray(HttpServletResponse resp, Flux<T> flux) throws IOException {
        setBackendTimeHeader(resp);
        setJsonContentType(resp);
        // Elements are written as the Flux emits them, through the response output stream rather
        // than its writer.
        StreamUtils.streamJSONArray(resp.getOutputStream(), flux);
    }

    public static void sendErrorFromThrowableWithStack(Throwable e, int httpCode, HttpServletResponse resp) throws IOException {
        // Own and foreign stacks are kept unless hideErrorStacks is set, and the log tail unless
        // hideLogTails is set; the stack is unicized before it is written.
        APIError apiErr = new APIError(e, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(), !DKUApp.hideLogTails());
        apiErr.unicizeStack();
        resp.setStatus(httpCode);
        // The content type names no charset, while writeJsonToOutputStream encodes the body as
        // UTF-8.
        resp.setContentType("application/json");
        writeJsonToOutputStream(resp, apiErr);
    }

    public static void sendErrorFromThrowableNoStack(Throwable e, int httpCode, HttpServletResponse resp) throws IOException {
        // The throwable's own stack is never stored here, while a foreign stack and log tail still
        // follow the app settings.
        APIError apiErr = new APIError(e, false, !DKUApp.hideErrorStacks(), !DKUApp.hideLogTails());
        resp.setStatus(httpCode);
        resp.setContentType("application/json");
        writeJsonToOutputStream(resp, apiErr);
    }

    public static void sendErrorExplicit(int httpCode, String errorType, String message, HttpServletResponse resp) throws IOException {
        // The given message becomes both message and detailedMessage of the body.
        APIError apiErr = new APIError(errorType, message);
        resp.setStatus(httpCode);
        resp.setContentType("application/json");
        writeJsonToOutputStream(resp, apiErr);
    }

    public static void send404(String message, HttpServletResponse resp) throws IOException {
        // Sends a fixed error type with status 404 and no stack.
        APIError apiErr = new APIError("NotFoundException", message);
        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        resp.setContentType("application/json");
        writeJsonToOutputStream(resp, apiErr);
    }

    /**
     * Tells whether the stack of the given throwable is worth printing in logs.
     */
    public static boolean exceptionStackIsWorthPrintingInLogs(Throwable t) {
        // Authentication errors are user related, their stack does not help debugging
        if (t instanceof NotAuthenticatedException || t instanceof NotLoggedInException) {
            // Returning false only keeps the stack out of the log; the caller still reports the
            // error.
            return false;
        }

        // If the reason is that the browser could not write response, there is no use in printing a really long error in logs
        if (t instanceof CountingProxyWriter.PrintWriterUncheckedException) {
            // Raised by CountingProxyWriter when the client write fails, so a long stack would add
            // nothing.
            return false;
        }

        // A coded exception whose code maps to 422 Unprocessable Entity is treated as a user error
        // and logged without a stack.
        if (t instanceof ICodedException) {
            InfoMessage.MessageCode code = ((ICodedException) t).getCode();
            if (code != null && code.getHttpStatus() == HttpStatus.UNPROCESSABLE_ENTITY) {
                return false;
            }
        }

        // Only the top-level message is checked for this text; causes are not.
        String msg = t.getMessage();
        if (msg != null && msg.contains("Ticket not given or unrecognized")) {
            return false;
        }

        // This check runs over the whole cause chain.
        if (ExceptionUtils.hasCauseWithMessage(t, "Project does not exist")) {
            return false;
        }
        return true;
    }

    /**
     * One logger shared by every controller built on this base.
     */
    private static Logger logger = Logger.getLogger("dku.server.common");
}
