/*
 * Exposes internal HTTP endpoints for a Hugging Face model cache: looking up a cached model's
 * local path and base model key, starting model downloads, and reading model metadata. Each
 * endpoint first reads an auth context from the mandatory ticket on the request, closes that
 * ticket usage, and then calls ModelCacheService with the captured context. The two lookup
 * endpoints then record the model's last usage, while the two download endpoints hand the work to
 * FutureService as a future. Exceptions thrown by the service or client are turned by the local
 * handlers into JSON APIError bodies with a matching HTTP status.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.analysis.ml.hf.HuggingFaceClient;
import com.daltetra.dip.analysis.ml.hf.ModelCacheService;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ModelCacheIntercomController extends DIPInternalControllerBase {

    @Autowired private ModelCacheService modelCacheService;

    @Autowired private TicketAuthService authService;

    @Autowired private FutureService futureService;

    /**
     * Wraps the path so the response body is an object with a single modelPath field rather than a
     * bare string.
     */
    public static class LocalModelInfo {
        public final String modelPath;

        LocalModelInfo(String modelPath) {
            this.modelPath = modelPath;
        }
    }

    @AuditedCall({"msgType", "ml-hf-cache-model-local-path", "modelKey", "${modelKey}"})
    @RequestMapping(value = "api/tintercom/ml/hf/model/local-path", method = RequestMethod.GET)
    public @ResponseBody LocalModelInfo getModelLocalPath(HttpServletRequest req, @RequestParam String modelKey) throws Exception {
        final AuthCtx authCtx;
        // The try block only reads the auth context, so the ticket usage is closed before any
        // cache work starts; authCtx stays usable afterwards because it is captured in a local.
        try (APITicketService.TicketUsage ticket =   authService.getAndUseMandTicket(req)) {
            authCtx = ticket.getAuthCtx();
        }
        // The path is looked up before the usage update, so if getLocalModelPath throws (for
        // example BadModelKeyException, mapped to 400 below), no last-usage timestamp is written.
        LocalModelInfo resp = new LocalModelInfo(modelCacheService.getLocalModelPath(modelKey));
        modelCacheService.updateModelLastUsage(new ModelCacheService.ModelStorageDefinition(modelKey), authCtx);
        return resp;
    }

    @AuditedCall({"msgType", "ml-hf-cache-model-base-model-key", "modelKey", "${modelKey}"})
    @RequestMapping(value = "api/tintercom/ml/hf/model/base-model-key", method = RequestMethod.GET)
    public @ResponseBody String getBaseModelKey(HttpServletRequest req, @RequestParam String modelKey) throws Exception {
        final AuthCtx authCtx;
        try (APITicketService.TicketUsage ticket =   authService.getAndUseMandTicket(req)) {
            authCtx = ticket.getAuthCtx();
        }
        // Returned as a plain String body, unlike getModelLocalPath which wraps its result in
        // LocalModelInfo.
        String resp = modelCacheService.getBaseModelKey(modelKey);
        modelCacheService.updateModelLastUsage(new ModelCacheService.ModelStorageDefinition(modelKey), authCtx);
        return resp;
    }

    @AuditedCall({"msgType", "ml-hf-cache-model-download", "modelKey", "${modelKey}"})
    @RequestMapping(value="api/tintercom/ml/hf/download-model", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<Void> downloadModel(
            HttpServletRequest req,
            @RequestParam final String modelKey,
            @RequestParam(required = false) final String connectionName
            ) throws Exception {
        final DSSAuthCtx authCtx;
        try (APITicketService.TicketUsage ticket = authService.getAndUseMandTicket(req)) {
            // The cast assumes the ticket's context is a DSSAuthCtx, because SimpleFutureThread
            // and downloadModelIfNeeded take that type; any other AuthCtx subtype fails here with
            // ClassCastException.
            authCtx = (DSSAuthCtx) ticket.getAuthCtx();
        }
        // The download runs inside compute() of the submitted future, and getPayload supplies the
        // type tag and message that describe it. The Gson TypeToken carries the generic
        // FutureResponse<Void> type, which is erased at runtime.
        return futureService.runFuture(new SimpleFutureThread<>(authCtx) {
            @Override
            protected Void compute() throws Exception {
                modelCacheService.downloadModelIfNeeded(modelKey, authCtx, connectionName);
                return null;
            }
            @Override
            public FuturePayload getPayload() {
                // The message embeds the raw modelKey, e.g. key "org/m" gives "Downloading model
                // 'org/m' from Hugging Face".
                return FuturePayload.newSimple("download-hf-model", "Downloading model '" + modelKey + "' from Hugging Face");
            }
        }, 0, new TypeToken<FutureResponse<Void>>(){});
    }

    @AuditedCall({"msgType", "ml-hf-cache-model-download", "modelKey", "${modelKey}"})
    @RequestMapping(value="api/tintercom/ml/hf/download-enabled-model", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<Void> downloadEnabledModel(
            HttpServletRequest req,
            @RequestParam final String modelKey,
            @RequestParam(required = false) final String connectionName
            ) throws Exception {
        final DSSAuthCtx authCtx;
        try (APITicketService.TicketUsage ticket = authService.getAndUseMandTicket(req)) {
            authCtx = (DSSAuthCtx) ticket.getAuthCtx();
        }
        // Same future pattern as downloadModel, but compute() calls downloadEnabledModel and the
        // payload uses a different type tag.
        return futureService.runFuture(new SimpleFutureThread<>(authCtx) {
            @Override
            protected Void compute() throws Exception {
                modelCacheService.downloadEnabledModel(modelKey, authCtx, connectionName);
                return null;
            }
            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("download-enabled-hf-model", "Downloading model '" + modelKey + "' from Hugging Face");
            }
        }, 0, new TypeToken<FutureResponse<Void>>(){});
    }

    @AuditedCall({"msgType", "ml-hf-cache-model-metadata", "modelKey", "${modelKey}"})
    @RequestMapping(value = "api/tintercom/ml/hf/model/metadata", method = RequestMethod.GET)
    public @ResponseBody ModelCacheService.ModelMetadata getMetadata(HttpServletRequest req,
    		@RequestParam final String modelKey,
    		@RequestParam(required = false) String connectionName) throws Exception {
        final DSSAuthCtx authCtx;
        try (APITicketService.TicketUsage ticket =   authService.getAndUseMandTicket(req)) {
            authCtx = (DSSAuthCtx) ticket.getAuthCtx();
        }
        // Unlike the two lookup endpoints, no last-usage update follows this metadata read.
        // connectionName may be null when the parameter is omitted.
        return modelCacheService.getModelMetadata_Check(modelKey, authCtx, connectionName);
    }

    // ExceptionHandlers

    @ExceptionHandler(ModelCacheService.BadModelKeyException.class)
    public @ResponseBody ResponseEntity<?> handleBadModelKeyException(ModelCacheService.BadModelKeyException e) {
        return handleException(e, HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(UnauthorizedException.class)
    public @ResponseBody ResponseEntity<?> handleUnauthorizedException(UnauthorizedException e) {
        return handleException(e, HttpStatus.UNAUTHORIZED);
    }

    @ExceptionHandler(HuggingFaceClient.HuggingFaceResponseException.class)
    public @ResponseBody ResponseEntity<?> handleHuggingFaceResponseException(HuggingFaceClient.HuggingFaceResponseException e) {
        // Reuses the status code carried by the Hugging Face response, so an upstream 404 or 403
        // reaches the caller unchanged. This calls the int overload directly.
        return handleException(e, e.getStatusCode());
    }

    @ExceptionHandler(ModelCacheService.ModelNotFoundException.class)
    public @ResponseBody ResponseEntity<?> handleHuggingFaceResponseException(ModelCacheService.ModelNotFoundException e) {
        return handleException(e, HttpStatus.NOT_FOUND);
    }

    /**
     * Converts the enum to its numeric code, e.g. HttpStatus.NOT_FOUND becomes 404, and delegates
     * to the int overload.
     */
    private static ResponseEntity<?> handleException(final Exception e, final HttpStatus responseStatusCode) {
        return handleException(e, responseStatusCode.value());
    }

    private static ResponseEntity<?> handleException(final Exception e, final int responseStatusCode) {
        // The body is serialized to a JSON string up front and sent with an explicit
        // application/json content type, so the response does not depend on content negotiation.
        final String bodyJson = JSON.json(new APIError(e, false, false, false));

        return ResponseEntity.status(responseStatusCode)
                .contentType(MediaType.APPLICATION_JSON)
                .body(bodyJson);
    }

}
