/*
 * Base for Spring MVC controllers, with helpers to check parameters, read the path under a
 * wildcard mapping, parse JSON request bodies, write JSON, HTML or file responses, and send JSON
 * error bodies built as APIError objects. The text helpers go through the response writer, while
 * the file and error helpers write to the output stream. A servlet response allows only one of the
 * two, so a handler must not mix them on one response.
 */
package com.daltetra.common.server;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.servlet.HandlerMapping;

public abstract class DKUControllerBase {

    /**
     * Unchecked, so handlers can let it propagate. It marks a request body that could not be read
     * as the expected type.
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

    /**
     * Null and "" both count as empty, while whitespace passes. The exception always reports the
     * placeholder name "a param" of type String, whichever argument failed.
     */
    public void checkNotEmpty(String... checked) throws MissingServletRequestParameterException {
        for (String value : checked) {
            if (value == null || value.length() == 0) {
                throw new MissingServletRequestParameterException("a param", "String");
            }
        }
    }

    public static String extractPathFromRequest(final HttpServletRequest req) {
        String fullPath = req.getServletPath();
        String bestMatchPattern = (String) req.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);

        AntPathMatcher apm = new AntPathMatcher();
        return apm.extractPathWithinPattern(bestMatchPattern, fullPath);
    }

    /**
     * Two failures end in the same MalformedRequestException: a parse error, kept as its cause,
     * and a null result, which has none. A value returned from here is never null.
     */
    protected <T> T getRequestBodyAs(HttpServletRequest req, Class<T> clazz) throws IOException {
        T t = null;
        try {
            t = (T) JSON.parse(req.getInputStream(), clazz);
        } catch (Exception e) {
            throw new MalformedRequestException("Could not parse a " + clazz.getSimpleName() + " from request body", e);
        }
        if (t == null) {
            throw new MalformedRequestException("Could not parse a " + clazz.getSimpleName() + " from request body");
        }
        return t;
    }

    /**
     * The charset is set with the content type before getWriter, so the writer encodes UTF-8. This
     * cannot follow a helper that already took the output stream of the same response.
     */
    public static void writeJSONString(HttpServletResponse resp, String json) throws IOException {
        resp.setContentType("application/json; charset=UTF-8");
        resp.getWriter().write(json);
    }

    public static void writeHTML(HttpServletResponse resp, String html) throws IOException {
        resp.setContentType("text/html; charset=UTF-8");
        resp.getWriter().write(html);
    }

    /**
     * JSON.json gives compact output, while writeJSONPretty uses JSON.pretty. Both then go through
     * writeJSONString.
     */
    public static void writeJSON(HttpServletResponse resp, Object o) throws IOException {
        String json = JSON.json(o);
        writeJSONString(resp, json);
    }

    public static void writeJSONPretty(HttpServletResponse resp, Object o) throws IOException {
        String json = JSON.pretty(o);
        writeJSONString(resp, json);
    }

    public static void writeEmptyJSONObj(HttpServletResponse resp) throws IOException {
        writeJSONString(resp, "{}");
    }

    /**
     * Uses the output stream, not the writer. It encodes in UTF-8 and flushes without closing.
     */
    protected static void writeJsonToOutputStream(HttpServletResponse resp, Object o) throws IOException {
        // Serializes with a new default Gson rather than the JSON helper that writeJSON uses.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), StandardCharsets.UTF_8));
        writer.write(new Gson().toJson(o));
        writer.flush();
    }

    protected void writeFileForDownload(HttpServletResponse resp, File file, String mimeType, String filename) throws IOException {
        writeFile(resp, file, mimeType, filename);
    }

    protected void writeFile(HttpServletResponse resp, File file, String mimeType) throws IOException {
        writeFile(resp, file, mimeType, null);
    }

    /**
     * A missing file is logged with its absolute path, but the thrown exception holds only a
     * generic message. The content type falls back to text/plain when mimeType is blank.
     * Content-Disposition is set only for a non-blank filename, so only writeFileForDownload sends
     * it.
     */
    private void writeFile(HttpServletResponse resp, File file, String mimeType, String filename) throws IOException {
        if (!file.exists()) {
            logger.error("File does not exist: " + file.getAbsolutePath());
            throw ErrorContext.iae("File does not exist");
        }
        resp.setContentType(StringUtils.isNotBlank(mimeType) ? mimeType : "text/plain");
        if (StringUtils.isNotBlank(filename)) {
            resp.setHeader("Content-Disposition", "attachement; filename=\"" + filename + "\"");
        }
        // Status and headers are set before the first byte is copied. Once the buffered stream
        // flushes, the response is committed and they can no longer change.
        resp.setStatus(HttpServletResponse.SC_OK);

        // Only the file is closed; the response stream is left open
        try (FileInputStream input = new FileInputStream(file)) {
            BufferedOutputStream bos = new BufferedOutputStream(resp.getOutputStream());
            IOUtils.copy(input, bos);
            bos.flush();
        }
    }

    /**
     * The stack is included unless DKUApp.hideErrorStacks() is true. Status and content type are
     * set before writeJsonToOutputStream writes the body.
     */
    public static void sendErrorFromThrowableWithStack(Throwable e, int httpCode, HttpServletResponse resp) throws IOException {
        APIError apiErr = new APIError(e, !DKUApp.hideErrorStacks());
        apiErr.unicizeStack();
        resp.setStatus(httpCode);
        resp.setContentType("application/json");
        writeJsonToOutputStream(resp, apiErr);
    }

    /**
     * Same as the stack variant, but the stack is always left out.
     */
    public static void sendErrorFromThrowableNoStack(Throwable e, int httpCode, HttpServletResponse resp) throws IOException {
        APIError apiErr = new APIError(e, false);
        resp.setStatus(httpCode);
        resp.setContentType("application/json");
        writeJsonToOutputStream(resp, apiErr);
    }

    public static void sendErrorExplicit(int httpCode, String errorType, String message, HttpServletResponse resp) throws IOException {
        APIError apiErr = new APIError(errorType, message);
        resp.setStatus(httpCode);
        resp.setContentType("application/json");
        writeJsonToOutputStream(resp, apiErr);
    }

    /**
     * Fixed status 404 with error type NotFoundException, otherwise built like sendErrorExplicit.
     */
    public static void send404(String message, HttpServletResponse resp) throws IOException {
        APIError apiErr = new APIError("NotFoundException", message);
        resp.setStatus(404);
        resp.setContentType("application/json");
        writeJsonToOutputStream(resp, apiErr);
    }

    private static Logger logger = Logger.getLogger("dku.server.common");

}
