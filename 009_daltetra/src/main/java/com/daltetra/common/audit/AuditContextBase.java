/*
 * Keeps per-thread audit details (request path, client and original IP, forwarded header, caller
 * auth context and free-form custom properties) in a ThreadLocal and copies them into JSON audit
 * objects. Request handling fills the data through setIPInfo, setAuthContext, setPath and
 * addCustom, each of which creates the thread's data on first use. fillWithContext later writes
 * whatever is set into a JsonObject. Data stays on the thread until reset clears it.
 * getContextData and setContextData hand the same mutable object from one thread to another, so
 * both threads then see each other's changes.
 */
package com.daltetra.common.audit;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeRequest;
import com.daltetra.dss.shadelib.org.eclipse.jetty.websocket.api.UpgradeRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.function.Function;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.Validate;

public class AuditContextBase {

    /**
     * Mutable holder of one thread's audit values. Fields stay null until a setter fills them, and
     * custom starts empty so addCustom can add to it at once.
     */
    public static class AuditContextData {
        public String path;
        public String clientIP;
        public String originalIP;
        public String xForwardedFor;
        public AuthCtx authCtx;
        public JsonObject custom = new JsonObject();
    }

    /**
     * Returns the live object, not a copy, or null when nothing has set or created data on this
     * thread. Changes made through it show in later fillWithContext calls.
     */
    public static AuditContextData getContextData() {
        return tl.get();
    }

    /**
     * Puts the given data, or none when null, on this thread, for example to carry a parent
     * thread's context into a worker.
     */
    public static void setContextData(AuditContextData data) {
        tl.set(data);
    }

    /**
     * Does nothing when the thread has no data. Null fields are skipped, so only set values
     * appear, and authVia is written only for a non-empty via list.
     */
    public static void fillWithContext(JsonObject obj) {
        AuditContextData ctx = tl.get();
        if (ctx == null) return;

        if (ctx.clientIP != null) {
            obj.addProperty("clientIP", ctx.clientIP);
        }

        if (ctx.originalIP != null) {
            obj.addProperty("originalIP", ctx.originalIP);
        }

        if (ctx.authCtx!=null) {
            obj.addProperty("authUser", ctx.authCtx.getIdentifier());
            obj.addProperty("authSource", ctx.authCtx.getAuthSource().toString());
            if (ctx.authCtx.getVia().size() > 0) {
                JsonArray arr = new JsonArray();
                for (String via : ctx.authCtx.getVia()) {
                    arr.add(new JsonPrimitive(via));
                }
                obj.add("authVia", arr);
            }
        }

        if (ctx.path != null) {
            obj.addProperty("callPath", ctx.path);
        }

        // Custom entries go last, and JsonObject.add replaces an existing member, so a custom key
        // such as clientIP overrides the standard value written above.
        for (Map.Entry<String, JsonElement> elt : ctx.custom.entrySet()) {
            obj.add(elt.getKey(), elt.getValue());
        }
    }

    /**
     * Writes the caller identity of the given auth context, as fillWithContext does for the
     * context of this thread.
     */
    public static void fillAuthCtx(AuthCtx authCtx, JsonObject obj) {
        obj.addProperty("authUser", authCtx.getIdentifier());
        obj.addProperty("authSource", authCtx.getAuthSource().toString());
        if (authCtx.getVia().size() > 0) {
            JsonArray arr = new JsonArray();
            for (String via : authCtx.getVia()) {
                arr.add(new JsonPrimitive(via));
            }
            obj.add("authVia", arr);
        }
    }

    /**
     * Without this, a later task on the same thread would see the previous caller's path, IPs and
     * auth context.
     */
    public static void reset() {
        tl.set(null);
    }

    public static void setIPInfo(HttpServletRequest request) {
        setIPInfo(request.getRemoteAddr(), request::getHeader);
    }

    /**
     * For a websocket upgrade: the client address is only known when the server hands the
     * request of a servlet container.
     */
    public static void setIPInfo(UpgradeRequest request) {
        String clientIP = null;
        // Only a Jetty server request exposes the socket address. For an unresolved
        // InetSocketAddress getAddress is null, so the host string is used instead.
        if (request instanceof JettyServerUpgradeRequest serverRequest && serverRequest.getRemoteSocketAddress() instanceof InetSocketAddress address) {
            clientIP = address.getAddress() != null ? address.getAddress().getHostAddress() : address.getHostString();
        }
        setIPInfo(clientIP, request::getHeader);
    }

    private static void setIPInfo(String clientIP, Function<String, String> headers) {
        if (tl.get() == null) {
            tl.set(new AuditContextData());

        }
        AuditContextData ctx = tl.get();
        ctx.clientIP = clientIP;
        ctx.xForwardedFor = headers.apply("X-Forwarded-For");
        if (headers.apply("X-Real-IP") != null) {
            ctx.originalIP = headers.apply("X-Real-IP");
        } else if (ctx.xForwardedFor != null) {
            ctx.originalIP = ctx.xForwardedFor;
        }
    }

    public static void setAuthContext(AuthCtx authCtx) {
        if (tl.get() == null) {
            tl.set(new AuditContextData());
        }
        AuditContextData ctx = tl.get();
        // The thread's data is created before this check, so a null authCtx throws
        // IllegalArgumentException yet leaves an empty context on the thread.
        Validate.notNull(authCtx);
        ctx.authCtx = authCtx;
    }

    /**
     * Creates empty data on the thread as a side effect, so getContextData returns non-null
     * afterwards. The result stays null until setAuthContext runs.
     */
    public static AuthCtx getAuthContext() {
        if (tl.get() == null) {
            tl.set(new AuditContextData());
        }
        AuditContextData ctx = tl.get();
        return ctx.authCtx;
    }

    public static void setPath(String path) {
        if (tl.get() == null) {
            tl.set(new AuditContextData());
        }
        tl.get().path = path;
    }

    public static void addCustom(String key, String value) {
        if (tl.get() == null) {
            tl.set(new AuditContextData());
        }
        tl.get().custom.addProperty(key, value);
    }

    public static JsonObject getCustom(String key) {
        if (tl.get() == null) {
            tl.set(new AuditContextData());
        }
        return tl.get().custom;
    }

    /**
     * One slot per thread. It starts empty and is filled only by setContextData or by the lazy
     * creation in setIPInfo, setAuthContext, getAuthContext, setPath, addCustom and getCustom.
     */
    private static ThreadLocal<AuditContextData> tl = new ThreadLocal<>();
}
