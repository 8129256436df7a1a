/*
 * Receives OpenTelemetry trace exports over HTTP for a named receiver infrastructure and answers
 * in the OTLP/HTTP protobuf style. Each request is first authorized: the agent-management mode
 * check, an authenticated caller, an infra of the OpenTelemetry receiver type, and the send
 * permission. Then the Content-Type and Content-Encoding are checked, the body is read under a
 * size cap with optional gzip decoding, and the bytes are parsed into traces. Parsing reports
 * service observations that can trigger a dispatcher config reload; ready traces are then
 * dispatched and an empty 200 protobuf response is written. Rejections get a protobuf status body
 * pairing an HTTP status with an RPC code.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraLogsService;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverMiraInfra;
import com.daltetra.dip.mira.opentelemetry.OpenTelemetryAgentDiscoveryService;
import com.daltetra.dip.mira.opentelemetry.OpenTelemetryToDSSTraceConversionService;
import com.daltetra.dip.mira.opentelemetry.OpenTelemetryTraceDispatcher;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadeliba2a.com.google.protobuf.CodedOutputStream;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class OtlpHttpReceiverController extends DIPInternalControllerBase {
    /**
     * Read on every request, so a changed value applies without restart; the default is 10 * 1024
     * * 1024 = 10,485,760 bytes.
     */
    static final String MAX_REQUEST_SIZE_PROPERTY = "dku.mira.otlp.maxRequestSizeBytes";
    static final long DEFAULT_MAX_REQUEST_SIZE_BYTES = 10 * 1024 * 1024;
    static final String PROTOBUF_CONTENT_TYPE = "application/x-protobuf";
    private static final int HTTP_STATUS_PAYLOAD_TOO_LARGE = 413;
    private static final int HTTP_STATUS_UNSUPPORTED_MEDIA_TYPE = 415;
    /**
     * These are gRPC status codes (INVALID_ARGUMENT, NOT_FOUND, RESOURCE_EXHAUSTED) written as
     * field 1 of the error body.
     */
    private static final int RPC_CODE_INVALID_ARGUMENT = 3;
    private static final int RPC_CODE_NOT_FOUND = 5;
    private static final int RPC_CODE_RESOURCE_EXHAUSTED = 8;
    private static final DKULogger logger = DKULogger.getLogger("otlp.receiver");

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private MiraInfrasDAO infrasDAO;

    @Autowired
    private MiraLogsService miraLogsService;

    @Autowired
    private MiraPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private OpenTelemetryTraceDispatcher openTelemetryTraceDispatcher;

    @Autowired
    private OpenTelemetryAgentDiscoveryService openTelemetryAgentDiscoveryService;

    @Autowired
    private OpenTelemetryToDSSTraceConversionService traceConversionService;

    @AuditNotNeeded
    @RequestMapping(value = "/api/otlp/{infraName}/v1/traces", method = RequestMethod.POST)
    public void receiveTraces(@PathVariable String infraName, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Authorization runs before the log context is attached, so its exceptions propagate
        // without passing through the error logging below.
        authorizeTraceReception(req, infraName);
        // The log context for infraName stays attached for the whole request and is closed by
        // try-with-resources even when processing throws.
        try (MiraLogsService.AttachedLogContext ignored = miraLogsService.appendCurrentThreadLogs(infraName)) {
            try {
                receiveAuthorizedTraces(infraName, req, resp);
            } catch (Exception e) {
                // Logged and rethrown, so the failure still reaches the servlet layer's own error
                // handling.
                logger.errorV(e, "Failed to process OTLP trace export request");
                throw e;
            }
        }
    }

    /**
     * Catch-all for every other path or method under the infra prefix; Spring prefers the more
     * specific POST /v1/traces mapping, so only unmatched requests, such as GET /v1/traces, land
     * here.
     */
    @AuditNotNeeded
    @RequestMapping("/api/otlp/{infraName}/**")
    public void rejectUnsupportedEndpoint(@PathVariable String infraName, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Authorized before answering, so a caller without access gets an authentication or
        // permission error rather than this 404.
        authorizeTraceReception(req, infraName);
        try (MiraLogsService.AttachedLogContext ignored = miraLogsService.appendCurrentThreadLogs(infraName)) {
            logger.warnV("Rejected OTLP request: %s %s is not supported; this receiver accepts POST /v1/traces only",
                    req.getMethod(), req.getRequestURI());
            writeOtlpError(resp, HttpServletResponse.SC_NOT_FOUND, RPC_CODE_NOT_FOUND, "Unsupported OTLP endpoint; this receiver accepts POST /v1/traces only");
        }
    }

    private void authorizeTraceReception(HttpServletRequest req, String infraName) throws Exception {
        // The mode check comes first, so nothing is looked up when the feature is unavailable.
        AgentManagementUtils.failIfNotAgentManagement();
        // The read transaction spans only the authentication, infra and permission lookups and is
        // closed before the body is read, so it is not held during upload or parsing.
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getFromAnyNoXSRF(req);
            if (authCtx == null) {
                throw new NotAuthenticatedException("Authentication not provided", "no-authentication");
            }

            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            // An existing infra of any other type is answered as not found, like a missing one.
            if (!(infra instanceof OpenTelemetryReceiverMiraInfra)) {
                throw new NotFoundException("OpenTelemetry receiver infrastructure does not exist: " + infraName);
            }
            permissionsService.checkInfraSendOtlpTraces(authCtx, infra);
        }
    }

    private void receiveAuthorizedTraces(String infraName, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Checked before the body is read; for example "application/x-protobuf; charset=x" passes,
        // while "application/json" gets 415 with code 3.
        if (!isProtobufContentType(req.getContentType())) {
            logger.warnV("Rejected OTLP trace export request with unsupported Content-Type: %s", req.getContentType());
            writeOtlpError(resp, HTTP_STATUS_UNSUPPORTED_MEDIA_TYPE, RPC_CODE_INVALID_ARGUMENT, "Content-Type must be application/x-protobuf");
            return;
        }
        if (!isSupportedContentEncoding(req.getHeader("Content-Encoding"))) {
            logger.warnV("Rejected OTLP trace export request with unsupported Content-Encoding: %s", req.getHeader("Content-Encoding"));
            writeOtlpError(resp, HTTP_STATUS_UNSUPPORTED_MEDIA_TYPE, RPC_CODE_INVALID_ARGUMENT, "Content-Encoding must be gzip or identity");
            return;
        }

        // Math.max keeps the limit at least 1 byte; a configured 0 or -5 becomes 1.
        long maxRequestSize = Math.max(1, DKUApp.getParams().getLongParam(MAX_REQUEST_SIZE_PROPERTY, DEFAULT_MAX_REQUEST_SIZE_BYTES));
        byte[] body;
        try {
            body = readPossiblyGzippedBody(req, maxRequestSize);
        } catch (PayloadTooLargeException e) {
            logger.info("Rejected oversized OTLP trace export request");
            writeOtlpError(resp, HTTP_STATUS_PAYLOAD_TOO_LARGE, RPC_CODE_RESOURCE_EXHAUSTED, e.getMessage());
            return;
        } catch (IOException e) {
            logger.info("Rejected malformed OTLP trace export request body");
            writeOtlpError(resp, HttpServletResponse.SC_BAD_REQUEST, RPC_CODE_INVALID_ARGUMENT, "Malformed OTLP request body");
            return;
        }
        logger.infoV("Received OTLP trace export request with %s bytes", body.length);

        try {
            // The callback receives observations during parsing; the dispatcher reloads its config
            // only when discovery returns true.
            traceConversionService.parseExportTraceServiceRequestWithObservations(infraName, body, serviceObservations -> {
                if (openTelemetryAgentDiscoveryService.observeServiceObservations(infraName, serviceObservations)) {
                    openTelemetryTraceDispatcher.reloadConfig();
                }
            });
        } catch (IOException e) {
            logger.info("Rejected malformed OTLP protobuf trace export request");
            writeOtlpError(resp, HttpServletResponse.SC_BAD_REQUEST, RPC_CODE_INVALID_ARGUMENT, "Malformed OTLP protobuf payload");
            return;
        }

        // Reached only after a successful parse, so a malformed payload dispatches nothing.
        openTelemetryTraceDispatcher.dispatchReadyTraces();

        // A successful export answers with an empty protobuf body of length 0.
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType(PROTOBUF_CONTENT_TYPE);
        resp.setContentLength(0);
    }

    private byte[] readPossiblyGzippedBody(HttpServletRequest req, long maxRequestSize) throws IOException {
        // getContentLengthLong returns -1 when the length is unknown, which passes here and leaves
        // the cap to readLimited.
        if (req.getContentLengthLong() > maxRequestSize) {
            throw new PayloadTooLargeException(maxRequestSize);
        }

        String contentEncoding = req.getHeader("Content-Encoding");
        InputStream body = req.getInputStream();
        // For gzip the cap applies to the decompressed bytes, so a small compressed body that
        // expands past the limit is still rejected.
        if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.trim())) {
            // Closing the GZIPInputStream also closes the request stream it wraps.
            try (InputStream decoded = new GZIPInputStream(body)) {
                return readLimited(decoded, maxRequestSize);
            }
        }
        return readLimited(body, maxRequestSize);
    }

    /**
     * Reads 8 KiB chunks and throws as soon as the running total would pass maxSize; with maxSize
     * 10, total 7 and read 3 passes (7 > 7 is false, ending at exactly 10), while total 8 and read
     * 3 throws (8 > 7).
     */
    private byte[] readLimited(InputStream input, long maxSize) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Compared this way round to avoid overflowing total + read
            if (total > maxSize - read) {
                throw new PayloadTooLargeException(maxSize);
            }
            output.write(buffer, 0, read);
            total += read;
        }
        return output.toByteArray();
    }

    private static boolean isProtobufContentType(String contentType) {
        if (contentType == null) {
            return false;
        }
        // Parameters after the first ';' are dropped and the media type is trimmed and compared
        // ignoring case.
        int parametersStart = contentType.indexOf(';');
        String mediaType = parametersStart < 0 ? contentType : contentType.substring(0, parametersStart);
        return PROTOBUF_CONTENT_TYPE.equalsIgnoreCase(mediaType.trim());
    }

    private static boolean isSupportedContentEncoding(String contentEncoding) {
        // A missing or blank header means identity; values are trimmed and compared ignoring case,
        // so a list such as "gzip, identity" is rejected.
        return contentEncoding == null
                || contentEncoding.isBlank()
                || "identity".equalsIgnoreCase(contentEncoding.trim())
                || "gzip".equalsIgnoreCase(contentEncoding.trim());
    }

    /**
     * The body is built completely before any header is set, so the Content-Length written matches
     * the bytes sent.
     */
    private static void writeOtlpError(HttpServletResponse resp, int httpStatus, int rpcCode, String message) throws IOException {
        // Protobuf-encoded status: field 1 is the RPC code, field 2 the message
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream protobuf = CodedOutputStream.newInstance(bytes);
        protobuf.writeInt32(1, rpcCode);
        protobuf.writeString(2, message);
        // CodedOutputStream buffers internally; without flush, toByteArray could return an empty
        // or truncated body.
        protobuf.flush();
        byte[] body = bytes.toByteArray();
        resp.setStatus(httpStatus);
        resp.setContentType(PROTOBUF_CONTENT_TYPE);
        resp.setContentLength(body.length);
        resp.getOutputStream().write(body);
    }

    /**
     * Extending IOException keeps the readers' throws clauses unchanged; the message becomes the
     * error body text, for example "OTLP trace export request exceeds the 10485760 byte limit".
     */
    private static class PayloadTooLargeException extends IOException {
        private static final long serialVersionUID = 1L;

        private PayloadTooLargeException(long maxSize) {
            super("OTLP trace export request exceeds the " + maxSize + " byte limit");
        }
    }
}
