/*
 * Base for public API controllers: it puts the DSS-Version and DSS-API-Version headers on
 * responses, writes JSON, files and streams, checks request values, and turns any exception from a
 * handler into an HTTP status and body. Handler code reports bad input by throwing, through
 * require, the check helpers, getMandatory or parseEnumFromString. resolveException catches every
 * Throwable, logs it and hands it to sendError. sendError picks the status from the exception's
 * type and then publishes most failures as reflected events. The headers are set before each
 * handler by the model attribute, and again inside each write helper.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.reports.IReflectedEventsService;
import com.daltetra.dip.security.auth.UserAuthenticationException;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.intellij.lang.annotations.PrintFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.servlet.ModelAndView;

public class PublicAPIControllerBase extends DKUControllerBase {

    /**
     * Receives failures from sendError, except the client-side and security kinds that sendError
     * excludes.
     */
    @Autowired
    protected IReflectedEventsService reflectedEventsService;

    /**
     * Body for plain text replies; writeJSON wraps a bare String in it, so the client gets an
     * object with a msg field rather than a bare string.
     */
    public static class ResponseMessage {
        final public String msg;

        public ResponseMessage(String msg) {
            this.msg = msg;
        }
    }

    /**
     * Adds an id beside msg; unlike msg, id can still be changed after construction.
     */
    public static class ResponseMessageWithId extends ResponseMessage {
        public String id;

        public ResponseMessageWithId(String id, String msg) {
            super(msg);
            this.id = id;
        }
    }

    /**
     * Read once when the class loads, so every response from this process carries the same version
     * string.
     */
    final static String dssVersion = DKUApp.getDSSVersion().product_version;

    /**
     * Spring runs model attribute methods before each handler of the controller, so both headers
     * are on every handler response; the write helpers call it too, so the headers are also
     * present when the static writeJSON is used on its own.
     */
    @ModelAttribute
    public static void setHeader(HttpServletResponse resp) {
        resp.setHeader("DSS-Version", dssVersion);
        resp.setHeader("DSS-API-Version", "1");
    }

    /**
     * Formats with String.format before wrapping, e.g. writeMessage(resp, "%d rows", 3) sends a
     * message whose msg is "3 rows".
     */
    public void writeMessage(HttpServletResponse resp, @PrintFormat String format, Object... args) throws IOException {
        setHeader(resp);
        ResponseMessage rs = new ResponseMessage(String.format(format, args));
        DIPInternalControllerBase.writeJSON(resp, rs);
    }

    /**
     * A null result becomes 204 No Content with no body; a String is wrapped in ResponseMessage,
     * so writeJSON(resp, "ok") sends an object whose msg is "ok"; any other object is serialized
     * as it is.
     */
    public static void writeJSON(HttpServletResponse resp, Object data) throws IOException {
        setHeader(resp);
        if (data == null) {
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else {
            if (data instanceof String) {
                data = new ResponseMessage((String)data);
            }
            DIPInternalControllerBase.writeJSON(resp, data);
        }
    }

    /**
     * Copies the whole file to the response; only the file stream is closed here, and the response
     * stream is left open.
     */
    @Override
    protected void writeFile(HttpServletResponse resp, File file, String contentType) throws IOException {
        setHeader(resp);
        resp.setContentType(contentType);
        try (FileInputStream fis = new FileInputStream(file)) {
            IOUtils.copy(fis, resp.getOutputStream());
        }
    }

    /**
     * Same as writeFile, but streams the content that DKUFileUtils.readWithAutoDecompress returns
     * for the file.
     */
    protected void writeFileWithAutoDecompress(HttpServletResponse resp, File file, String contentType) throws IOException {
        setHeader(resp);
        resp.setContentType(contentType);
        try (InputStream is = DKUFileUtils.readWithAutoDecompress(file)) {
            IOUtils.copyLarge(is, resp.getOutputStream());
        }
    }

    /**
     * Only adds the version headers before delegating to the inherited stream writer.
     */
    @Override
    protected void writeStream(HttpServletResponse resp, InputStream is, String mimeType, String filename) throws IOException {
        setHeader(resp);
        super.writeStream(resp, is, mimeType, filename);
    }

    /**
     * A false test becomes MalformedRequestException, which sendError answers with 400 and no
     * stack.
     */
    protected void require(boolean test, String msg) {
        if (!test) {
            throw new DKUControllerBase.MalformedRequestException(msg);
        }
    }

    /**
     * Reads the whole body into memory. The servlet API does not allow getInputStream and
     * getReader on the same request, so this method and getRequestBody can't both be used on one
     * request.
     */
    protected byte[] getRequestBodyData(HttpServletRequest req) throws IOException {
        return IOUtils.toByteArray(req.getInputStream());
    }

    /**
     * Joins the body's lines with no separator, then parses the result as a JSON object whose
     * values are read as strings.
     */
    @Deprecated
    protected Map<String, String> getRequestBody(HttpServletRequest req) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line = null;
        BufferedReader reader = req.getReader();
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        String body = sb.toString();
        return JSON.parse(body, new TypeToken<HashMap<String, String>>() {
        });
    }

    /**
     * Blank means null, empty or whitespace only; a blank value throws
     * MissingServletRequestParameterException, which sendError maps to 400.
     */
    @Deprecated
    protected String getMandatory(Map<String, String> params, String name) throws MissingServletRequestParameterException {
        String param = params.get(name);
        if (StringUtils.isBlank(param)) {
            throw new MissingServletRequestParameterException(name, "String");
        }
        return param;
    }

    /**
     * Returns defaultValue for a missing or blank entry, e.g. an entry of "  " yields
     * defaultValue, not the spaces.
     */
    @Deprecated
    protected String getParam(Map<String, String> params, String name, String defaultValue) throws MissingServletRequestParameterException {
        String param = params.get(name);
        if (StringUtils.isBlank(param)) {
            return defaultValue;
        }
        return param;
    }

    /**
     * Parses the entry as JSON into clazz; any parse failure is rethrown as
     * MalformedRequestException naming the parameter, so the client gets 400 rather than 500.
     */
    @Deprecated
    protected <T> T getMandatoryAs(Map<String, String> params, String name, Class<T> clazz) throws MissingServletRequestParameterException {
        String param = params.get(name);
        if (StringUtils.isBlank(param)) {
            throw new MissingServletRequestParameterException(name, "String");
        }

        try {
            T ret = JSON.parse(param, clazz);
            return ret;
        } catch (Exception e) {
            throw new DKUControllerBase.MalformedRequestException("Invalid '" + name + "' parameter: " + e.getMessage(), e);
        }
    }

    /**
     * Catches every Throwable from this controller's handlers; an exception raised while writing
     * the error is logged and dropped, so this handler never throws.
     */
    @ExceptionHandler(Throwable.class)
    public ModelAndView resolveException(HttpServletRequest req, HttpServletResponse resp, Throwable e) {
        // Logs the full stack only when exceptionStackIsWorthPrintingInLogs says so; otherwise it
        // logs only the chained messages.
        if(exceptionStackIsWorthPrintingInLogs(e)) {
            logger.error("API call '" + req.getRequestURI() + "' failed", e);
        } else {
            logger.error("API call '" + req.getRequestURI() + "' failed: " + ExceptionUtils.getMessageWithCauses(e));
        }
        try {
            sendError(e, req, resp);
        } catch (Exception e2) {
            logger.error("Additional exception while sending error", e2);
        }
        return null;
    }

    private void sendError(Throwable e, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A committed response can no longer take a new status or body, so the method only logs
        // the error and stops.
        if (resp.isCommitted()) {
            logger.error("Response already committed, cannot send error", e);
            resp.sendError(-1);
            return;
        }
        // Clears whatever the handler had written before the error body is produced.
        resetResponseButKeepHeaders(resp);
        // Branch order decides the status, because the first matching type wins. Authentication
        // failures get 401 with a challenge that matches the scheme the client used:
        // "Authorization: Bearer abc" gets a Bearer challenge, and any other header or none gets
        // Basic.
        if (e instanceof NotAuthenticatedException || e instanceof UserAuthenticationException) {
            if (req.getHeader("authorization") != null && req.getHeader("authorization").startsWith("Bearer ") ) {
                resp.addHeader("WWW-Authenticate", "Bearer realm=\"DSS API\"");
            } else {
                resp.addHeader("WWW-Authenticate", "Basic realm=\"DSS API\"");
            }
            sendErrorFromThrowableNoStack(e, 401, resp);
        } else if (e instanceof SecurityException || e instanceof UnauthorizedException) {
            sendErrorFromThrowableNoStack(e, 403, resp);
        } else if (e instanceof MalformedRequestException) {
            sendErrorFromThrowableNoStack(e, 400, resp);
        } else if (e instanceof MissingServletRequestParameterException) {
            sendErrorFromThrowableNoStack(e, 400, resp);
        } else if (e instanceof HttpRequestMethodNotSupportedException) {
            sendErrorFromThrowableNoStack(e, 405, resp);
        } else if (e instanceof IllegalArgumentException) {
            // Argument and not-found errors put the stack in the body, unlike the 401, 403, 400
            // and 405 branches above.
            sendErrorFromThrowableWithStack(e, 400, resp);
        } else if (e instanceof NotFoundException) {
            sendErrorFromThrowableWithStack(e, 404, resp);
        } else if (e instanceof APIError.APIErrorException) {
            resp.setStatus(500);
            resp.setContentType("application/json");
            resp.getWriter().write(new Gson().toJson(((APIError.APIErrorException) e).error));
        } else if (e instanceof ApplicativeException) {
            resp.setStatus(400);
            resp.setContentType("application/json");
            APIError ae = new APIError("ApplicativeException", e.getMessage());
            ae.title = ((ApplicativeException) e).getTitle();
            ae.code = ((ApplicativeException) e).code;
            ae.payload = ((ApplicativeException) e).payload;
            resp.getWriter().write(JSON.json(ae));
        } else {
            sendErrorFromThrowableWithStack(e, 500, resp);
        }

        // Runs only after the response is written, so an IOException while writing skips
        // publishing and ends in resolveException's log. Security, malformed-request,
        // missing-parameter, unsupported-method and not-found failures, and the coded OAuth2
        // refresh-token failure, are kept out of reflected events; the rest are published with the
        // request URI.
        if (e instanceof DKUSecurityException || e instanceof SecurityException ||
                e instanceof MalformedRequestException || e instanceof MissingServletRequestParameterException ||
                e instanceof HttpRequestMethodNotSupportedException || e instanceof NotFoundException ||
                (e instanceof CodedException && "ERR_CONNECTION_OAUTH2_REFRESH_TOKEN_FLOW_FAIL".equals(((CodedException)e).code.getCode()))) {
            // show them in the logs but not in overall reflected events
        } else {
            IReflectedEventsService.ReflectedEvent re = new IReflectedEventsService.ReflectedEvent("Public API call failure: " + req.getRequestURI(), e);
            reflectedEventsService.publish(re);
        }
    }

    /**
     * Throws APIIllegalArgumentException with the given message code; the message is formatted
     * only when the check fails.
     */
    protected void checkArgument(boolean expression, InfoMessage.MessageCode code, @PrintFormat String message, Object... arguments) {
        if (!expression) {
            throw new APIIllegalArgumentException(code, String.format(message, arguments));
        }
    }

    /**
     * The null, empty and blank checks all report ERR_PUBLICAPI_EMPTY_PARAMETER.
     */
    protected void checkNotNull(Object o, @PrintFormat String message, Object... arguments) {
        checkArgument(o != null, PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER, message, arguments);
    }

    /**
     * Rejects null and the empty string, but accepts whitespace such as "  ".
     */
    protected void checkNotEmpty(String str, @PrintFormat String message, Object... arguments) {
        checkArgument(StringUtils.isNotEmpty(str), PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER, message, arguments);
    }

    /**
     * Also rejects strings made only of whitespace, so "  " fails here.
     */
    protected void checkNotBlank(String str, @PrintFormat String message, Object... arguments) {
        checkArgument(StringUtils.isNotBlank(str), PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER, message, arguments);
    }

    /**
     * Allows every constant of the enum.
     */
    protected final <E extends Enum<E>> E parseEnumFromString(String stringRequestParam, Class<E> enumClass) {
        return parseEnumFromString(stringRequestParam, enumClass, EnumSet.allOf(enumClass));
    }

    /**
     * Collects the listed constants into a set; if none are listed, every value is rejected.
     */
    @SafeVarargs
    protected final <E extends Enum<E>> E parseEnumFromString(String stringRequestParam, Class<E> enumClass, E... allowedEnums) {
        EnumSet<E> allowed = EnumSet.noneOf(enumClass);
        for (E allowedEnum : allowedEnums) {
            allowed.add(allowedEnum);
        }
        return parseEnumFromString(stringRequestParam, enumClass, allowed);
    }

    /**
     * Matching uses the exact constant name, so "read" does not match READ. An unknown name makes
     * Enum.valueOf throw IllegalArgumentException, and the catch also takes the one thrown for a
     * disallowed value, so both end with the same message. For example, "C" against {A, B} gives
     * "Bad parameter 'C', expected one of '[A, B]'".
     */
    protected <E extends Enum<E>> E parseEnumFromString(String stringRequestParam, Class<E> enumClass, Set<E> allowedEnums) {
        try {
            E value = Enum.valueOf(enumClass, stringRequestParam);
            if (!allowedEnums.contains(value)) {
                throw new IllegalArgumentException(String.format("Bad parameter '%s', expected one of '%s'", stringRequestParam, allowedEnums));
            } else {
                return value;
            }
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(String.format("Bad parameter '%s', expected one of '%s'", stringRequestParam, allowedEnums));
        }
    }

    /**
     * Shared by resolveException and sendError.
     */
    public static final DKULogger logger = DKULogger.getLogger("dip.publicapi");
}
