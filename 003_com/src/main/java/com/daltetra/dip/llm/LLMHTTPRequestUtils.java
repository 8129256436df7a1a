/*
 * Copies details of an incoming HTTP request into the JSON context that travels with an LLM query.
 * The entry point is enrichContextWithRequestInfo: it adds the client IP and the user agent when
 * their boolean parameters are on (both default to false), then always considers the caller
 * ticket, then copies the request headers under a dedicated key. The quick-chat overload creates
 * the context first when it is absent.
 */
package com.daltetra.dip.llm;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.services.LLMQuickChatService;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.hsqldb.lib.StringUtil;

public class LLMHTTPRequestUtils {

    /**
     * The copied headers sit as a nested JSON object under this key, not as top-level context
     * properties.
     */
    private static final String HTTP_HEADERS_CONTEXT_KEY = "dkuLLMMeshOriginalRequestHeaders";

    /**
     * Comma-separated default for the header deny list. Both sides are lowercased before matching,
     * so matching ignores case.
     */
    private static final String DEFAULT_FORBIDDEN_HTTP_HEADERS = "Authorization,Cookie,Set-Cookie,X-DKU-APITicket,X-DKU-APIKey,X-DKU-IPythonSharedSecret,X-XSRF-TOKEN";

    private static final String CALLER_TICKET_CONTEXT_KEY = "dkuCallerTicket";

    public static void addHTTPHeadersAsDedicatedContextKey(HttpServletRequest req, JsonObject context) {
        // A null context is a silent no-op, so the request is never read.
        if(context == null) {
            return;
        }
        final Params params = DKUApp.getParams();
        if(params.getBoolParam("dku.llmMesh.passOriginalRequestHeadersInContext", false)) {
            JsonElement headersElement = context.get(HTTP_HEADERS_CONTEXT_KEY);
            // An existing object under the key is kept and merged into, and a header with the same
            // name overwrites the old entry. A non-object value under the key is replaced by a new
            // empty object.
            if(headersElement == null || !headersElement.isJsonObject()){
                headersElement = new JsonObject();
                context.add(HTTP_HEADERS_CONTEXT_KEY, headersElement);
            }

            final JsonObject headersJson = headersElement.getAsJsonObject();
            // Locale.ENGLISH keeps lowercasing independent of the server locale; for example, a
            // Turkish locale would map "I" to a dotless i and break matching.
            final Set<String> forbiddenHeaders = params.getCSVParamAsList("dku.llmMesh.forbiddenHTTPHeadersInContext",
                    DEFAULT_FORBIDDEN_HTTP_HEADERS)
                .stream()
                .map(name -> name.toLowerCase(Locale.ENGLISH))
                .collect(Collectors.toSet());
            req.getHeaderNames().asIterator().forEachRemaining(headerName -> {
                if(!forbiddenHeaders.contains(headerName.toLowerCase(Locale.ENGLISH))) {
                    // getHeader returns only the first value of a multi-valued header. Missing or
                    // empty values are skipped.
                    final String headerValue = req.getHeader(headerName);
                    if(!Strings.isNullOrEmpty(headerValue)) {
                        headersJson.addProperty(headerName, headerValue);
                    }
                }
            });
        }
    }

    /**
     * Assigns the new context back to chatInput so the caller's object carries the additions.
     */
    public static void enrichContextWithRequestInfo(HttpServletRequest req, LLMQuickChatService.LLMQuickChatInput chatInput, String callerTicket) {
        if(chatInput.context == null) {
            chatInput.context = new JsonObject();
        }
        enrichContextWithRequestInfo(req, chatInput.context, callerTicket);
    }
    /**
     * Context must be non-null: unlike addHTTPHeadersAsDedicatedContextKey, this path calls
     * methods on it directly.
     */
    public static void enrichContextWithRequestInfo(HttpServletRequest req, JsonObject context, String callerTicket) {
        final Params params = DKUApp.getParams();
        if(params.getBoolParam("dku.llmMesh.addClientIPToContext", false)) {
            AuditContextBase.AuditContextData data = AuditContextBase.getContextData();
            // With no audit data or no original IP, the IP property is simply omitted.
            if(data != null && data.originalIP != null) {
                context.addProperty("dkuOnBehalfOfClientIP", data.originalIP);
            }
        }
        if(params.getBoolParam("dku.llmMesh.addUserAgentToContext", false)) {
            String ua = req.getHeader("user-agent");
            if(ua != null) {
                context.addProperty("dkuOnBehalfOfUserAgent", ua);
            }
        }
        // The ticket step is not gated by any parameter.
        addDkuCallerTicketToContext(context, callerTicket);
        addHTTPHeadersAsDedicatedContextKey(req, context);
    }

    private static void addDkuCallerTicketToContext(JsonObject context, String callerTicket) {
        final JsonElement ticketEl = context.get(CALLER_TICKET_CONTEXT_KEY);
        final String contextTicket = ticketEl == null || ticketEl.isJsonNull() ? null : ticketEl.getAsString();
        // A real ticket already in the context wins. A "REDACTED" placeholder counts as absent, so
        // context "REDACTED" with callerTicket "abc" becomes "abc", while context "xyz" stays
        // "xyz".
        if(!Strings.isNullOrEmpty(contextTicket) && !"REDACTED".equals(contextTicket)) {
            return;
        }
        // An empty or null callerTicket leaves the existing value, including "REDACTED",
        // untouched.
        if(!StringUtil.isEmpty(callerTicket)) {
            context.addProperty(CALLER_TICKET_CONTEXT_KEY, callerTicket);
        }
    }
}
