/*
 * Accepts OTLP/HTTP trace export POSTs, inflates the body when it is gzip-encoded, and hands the
 * bytes to the conversion service to parse. It then asks that service for completed traces,
 * reconstructs each one and passes it to the dispatcher. Parsing returns nothing, so spans wait in
 * the conversion service between the parse and flush steps.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.MiraFeatureFlag;
import com.daltetra.dip.mira.opentelemetry.OpenTelemetryToDSSTraceConversionService;
import com.daltetra.dip.mira.opentelemetry.OpenTelemetryTraceDispatcher;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * <p>Receives OTLP traces over HTTP and flushes completed ones.</p>
 *
 * <p>POST /v1/traces, /api/otlp/v1/traces  &mdash; OTLP/HTTP traces endpoint.</p>
 *
 * <p>
 * Dispatches to {@link OpenTelemetryTraceDispatcher}.
 */
@Controller
public class OtlpHttpReceiverController extends DIPInternalControllerBase {

    private static final DKULogger logger = DKULogger.getLogger("otlp.receiver");

    @Autowired
    private OpenTelemetryTraceDispatcher openTelemetryTraceDispatcher;

    @Autowired
    private OpenTelemetryToDSSTraceConversionService traceConversionService;

    /**
     * Receives OTLP trace export requests.
     *
     * <p>
     * Parses the request body (optionally gzip-compressed) and dispatches any completed traces.
     * </p>
     */
    @AuditNotNeeded
    @RequestMapping(value = {"/v1/traces", "/api/otlp/v1/traces"}, method = RequestMethod.POST)
    public void receiveTraces(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The check runs before the body is read, so if it aborts the request nothing reaches the
        // conversion service.
        MiraFeatureFlag.failIfDisabled();

        byte[] body = readPossiblyGzippedBody(req);

        traceConversionService.parseExportTraceServiceRequest(body);

        // The flush runs on every request, so completed traces are drained here whichever request
        // finished them.
        this.flushCompletedTraces();
    }

    /**
     * The whole body is read into memory. Only a Content-Encoding of exactly gzip, ignoring case
     * and surrounding spaces, is inflated. For example, " GZIP " is inflated, while "gzip, br" or
     * a missing header returns the raw bytes.
     */
    private byte[] readPossiblyGzippedBody(HttpServletRequest req) throws Exception {
        byte[] raw = req.getInputStream().readAllBytes();

        String contentEncoding = req.getHeader("Content-Encoding");
        if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.trim())) {
            try (InputStream gis = new GZIPInputStream(new ByteArrayInputStream(raw))) {
                return gis.readAllBytes();
            }
        }
        return raw;
    }

    private void flushCompletedTraces() {
        // When no traces are complete, the list is empty and nothing is dispatched.
        List<OpenTelemetryToDSSTraceConversionService.TraceAccumulator> completedTraces = traceConversionService.getAndRemoveCompletedTraces();
        for (OpenTelemetryToDSSTraceConversionService.TraceAccumulator pending : completedTraces) {
            // The conversion to the dispatchable form happens here, once per completed trace, not
            // during parsing.
            OpenTelemetryToDSSTraceConversionService.ReconstructedTrace reconstructed = OpenTelemetryToDSSTraceConversionService.toReconstructedTrace(pending);

            openTelemetryTraceDispatcher.dispatchTrace(reconstructed);
        }

    }
}
