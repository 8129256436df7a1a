/*
 * Gives controllers shared helpers to read JSON request bodies, write JSON, HTML, files and
 * streams to the servlet response, and report errors as JSON. Body parsing wraps every failure,
 * and a null result, in MalformedRequestException. The error senders wrap a Throwable or an
 * explicit type and message in APIError and serialize it with Gson through
 * writeJsonToOutputStream, setting the status and content type before writing the body, since
 * headers cannot change once the response is committed.
 */
package com.daltetra.common.server;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.MimeTypesSecurity;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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

/**
 * Base controller with ability to send error messages in JSON (like API errors),
 * so that error formatting is handled in a single central place.
 */
public abstract  class DKUControllerBase {
    private static Logger logger = Logger.getLogger("dku.server.common");

    /**
     * Unchecked, so getRequestBodyAs can throw it without declaring it; the two-argument form
     * keeps the parse failure as cause.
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
     * Every value must be non-null and non-empty; the first that fails throws with the fixed name
     * "a param", so the message does not say which one. Calling with no arguments passes.
     */
    public void checkNotEmpty(String ... checked) throws MissingServletRequestParameterException {
        for(String value : checked) {
            if (value == null || value.length() == 0) {
                throw new MissingServletRequestParameterException("a param", "String");
            }
        }
    }

    public static String extractPathFromRequest(HttpServletRequest req) {
        // This subtracts part of the servlet-mapping prefix (like /api or / just from the pattern,
        // like /api/** or /** -> /**
        String fullPath = (String) req.getServletPath();
        String bestMatchPattern = (String ) req.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
        AntPathMatcher apm = new AntPathMatcher();
        return apm.extractPathWithinPattern(bestMatchPattern,  fullPath);
    }

    /**
     * Any exception from reading or parsing, including IOException from getInputStream, becomes
     * MalformedRequestException; a null result is rejected too, so callers always get a non-null
     * object. For a class Foo the message reads "Could not parse a Foo from request body".
     */
    protected <T> T getRequestBodyAs(HttpServletRequest req, Class<T> clazz) throws IOException {
        T t = null;
        try {
            t = JSON.parse(req.getInputStream(), clazz);
        } catch (Exception e) {
            throw new MalformedRequestException(buildMalformedRequestExceptionMessage(clazz.getSimpleName()), e);
        }

        if (t == null) {
            throw new MalformedRequestException(buildMalformedRequestExceptionMessage(clazz.getSimpleName()));
        }
        return t;
    }

    /**
     * Same rules as the Class form, but the message uses the full generic type name, such as
     * java.util.List<java.lang.String>; IOException needs no declaration because the catch takes
     * it.
     */
    protected <T> T getRequestBodyAs(HttpServletRequest req, TypeToken<T> clazz) {
        T t;
        try {
            t = JSON.parse(req.getInputStream(), clazz);
        } catch (Exception e) {
            throw new MalformedRequestException(buildMalformedRequestExceptionMessage(clazz.getType().getTypeName()), e);
        }

        if (t == null) {
            throw new MalformedRequestException(buildMalformedRequestExceptionMessage(clazz.getType().getTypeName()));
        }
        return t;
    }

    public static void writeJSONString(HttpServletResponse resp, String json) throws IOException {
        // The content type with charset is set before getWriter, since the servlet writer takes
        // its encoding from it at that point.
        resp.setContentType("application/json; charset=UTF-8");
        resp.getWriter().write(json);
    }

    public static void writeHTML(HttpServletResponse resp, String html) throws IOException {
        resp.setContentType("text/html; charset=UTF-8");
        resp.getWriter().write(html);
    }

    /**
     * JSON.json gives the compact form and JSON.pretty the indented one; both go through
     * writeJSONString and so get the same content type.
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
     * The JSON is encoded in UTF-8. The stream is flushed but not closed.
     */
    protected static void writeJsonToOutputStream(HttpServletResponse resp, Object o) throws IOException {
        // Writes through the byte stream, not getWriter, so on one response it cannot be mixed
        // with the writer-based helpers; the Gson here is a fresh default instance, not the JSON
        // helper.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), StandardCharsets.UTF_8));
        writer.write(new Gson().toJson(o));
        writer.flush();
    }

    protected void writeFileForDownload(HttpServletResponse resp, File file, String mimeType, String filename)
            throws IOException {
        writeFile(resp, file, mimeType, filename);
    }

    protected void writeFile(HttpServletResponse resp, File file, String mimeType) throws IOException {
        writeFile(resp, file, mimeType, null);
    }

    /**
     * A missing file throws before any header or status is set, so the caller can still send an
     * error. A blank MIME type falls back to text/plain, and Content-Disposition is only added for
     * a non-blank filename. Only the file stream is closed; the response stream is flushed and
     * left open.
     */
    private void writeFile(HttpServletResponse resp, File file, String mimeType, String filename)
            throws IOException {
        if (!file.exists()) {
            logger.error("File does not exist: " + file.getAbsolutePath());
            throw ErrorContext.iae("File does not exist");
        }
        resp.setContentType(StringUtils.isNotBlank(mimeType) ? mimeType : "text/plain");
        if (StringUtils.isNotBlank(filename)) {
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
        }
        resp.setStatus(HttpServletResponse.SC_OK);

        try (FileInputStream fis = new FileInputStream(file)) {
            BufferedOutputStream bos = new BufferedOutputStream(resp.getOutputStream());
            IOUtils.copy(fis, bos);
            bos.flush();
        }
    }

    /**
     * Unlike writeFile, the disposition is always set, chosen by MimeTypesSecurity: inline for
     * types it accepts, attachment otherwise. The response stream is closed when copying ends,
     * while the input stream is left for the caller to close.
     */
    protected void writeStream(HttpServletResponse resp, InputStream is, String mimeType, String filename) throws IOException {
        resp.setContentType(mimeType);
        String contentDisposition = MimeTypesSecurity.isSafeForInlineContentDisposition(mimeType) ? "inline" : "attachment";
        resp.setHeader("Content-Disposition", contentDisposition + "; filename=\"" + filename + "\"");
        resp.setStatus(HttpServletResponse.SC_OK);
        try (BufferedOutputStream bos = new BufferedOutputStream(resp.getOutputStream())) {
            IOUtils.copy(is, bos);
            bos.flush();
        }
    }

    /**
     * Send a throwable of the side of the caller
     */
    public static void sendErrorFromThrowableWithStack(Throwable e, int httpCode, HttpServletResponse resp) throws IOException {
        // The stack is included unless DKUApp.hideErrorStacks() is true; status and content type
        // are set before the body is written.
        APIError apiErr = new APIError(e, !DKUApp.hideErrorStacks());
        apiErr.unicizeStack();

        resp.setStatus(httpCode);
        resp.setContentType("application/json");
        DKUControllerBase.writeJsonToOutputStream(resp, apiErr);
    }

    /**
     * Send a throwable of the side of the caller, and do NOT generate any stack trace
     * @throws IOException
     */
    public static void sendErrorFromThrowableNoStack(Throwable e, int httpCode, HttpServletResponse resp) throws IOException {
        // Passes false, so the stack is left out whatever hideErrorStacks returns.
        APIError apiErr = new APIError(e, false);
        resp.setStatus(httpCode);
        resp.setContentType("application/json");
        DKUControllerBase.writeJsonToOutputStream(resp, apiErr);
    }

    public static void sendErrorExplicit(int httpCode, String errorType, String message, HttpServletResponse resp) throws IOException {
        // No Throwable here: the error type and message are sent as given.
        APIError apiErr = new APIError(errorType, message);
        resp.setStatus(httpCode);
        resp.setContentType("application/json");
        DKUControllerBase.writeJsonToOutputStream(resp, apiErr);
    }

    public static void send404(String message, HttpServletResponse resp) throws IOException {
        // Same as sendErrorExplicit with status 404 and type NotFoundException.
        APIError apiErr = new APIError("NotFoundException", message);
        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        resp.setContentType("application/json");
        DKUControllerBase.writeJsonToOutputStream(resp, apiErr);
    }

}
