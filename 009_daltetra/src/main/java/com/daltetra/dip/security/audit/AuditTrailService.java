/*
 * Central emitter for audit messages. Each emit path fills the JSON with the current audit context
 * and passes it to an optional hook whose failures are only logged. It then writes the message to
 * a logger picked by message kind and appends it to the in-memory buffer under a matching type
 * label. Callers build messages with the fluent builders returned by generic, failure, emittable
 * and the exception helpers, then call emit. Topic-based AuditObj messages go instead to a
 * dispatcher that loadHook creates from the current settings, so emit and reconfigure need
 * loadHook to have run first.
 */
package com.daltetra.dip.security.audit;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.audit.model.AuditTrailSettings;
import java.io.IOException;

@Service
public class AuditTrailService {
    /**
     * Each message kind goes to its own named logger.
     */
    private static final DKULogger genericAuditLogger = DKULogger.getLogger("dku.audit.generic");
    private static final DKULogger allCallsAuditLogger = DKULogger.getLogger("dku.audit.allcalls");
    private static final DKULogger authAuditLogger = DKULogger.getLogger("dku.audit.authfail");

    @Autowired private AuditTrailBufferService bufferService;
    @Autowired private AuditTrailSettingsProvider settingsProvider;

    /**
     * Null when no hook class is configured; every emit method checks this before calling it.
     */
    private AuditLogHook loadedHook;

    /**
     * Runs once after injection. The configured class is instantiated by reflection through its
     * no-arg constructor and then autowired. A missing or incompatible class makes the exception
     * propagate out of bean initialization.
     */
    @PostConstruct
    public void loadHook() throws Exception {
        String hookClazz = DKUApp.getParams().getParam("dku.security.hooks.auditLogHook");
        if (StringUtils.isNotBlank(hookClazz)) {
            logger.info("Loading audit service hook:" + hookClazz);
            Class<?> clazz = Class.forName(hookClazz);
            loadedHook = (AuditLogHook) clazz.newInstance();
            SpringUtils.getInstance().autowire(loadedHook);
            logger.info("Loaded audit service hook: " + loadedHook);
        }
        // The dispatcher is built here even when no hook is configured.
        dispatcher = new AuditDispatcher(settingsProvider.get());
    }

    // Raw audit log
    public void emitGeneric(JsonObject object) {
        // Context is added before the hook runs, so the hook sees the filled object, and the
        // hook's changes appear in both the log and the buffer.
        AuditContextBase.fillWithContext(object);
        if (loadedHook != null) {
            try {
                loadedHook.onGenericMessage(AuditContextBase.getContextData(), object);
            } catch (Exception e) {
                logger.warn("Audit message enrichment failed", e);
            }
        }
        genericAuditLogger.info(JSON.json(object));
        bufferService.add("generic", object);
    }

    public void emitGenericFailure(JsonObject object) {
        AuditContextBase.fillWithContext(object);
        if (loadedHook != null) {
            try {
                loadedHook.onGenericError(AuditContextBase.getContextData(), object);
            } catch (Exception e) {
                logger.warn("Audit message enrichment failed", e);
            }
        }

        // Failures share the generic logger but use error level, and they are buffered as
        // generic-failure so they can be told apart from plain generic messages.
        genericAuditLogger.error(JSON.json(object));
        bufferService.add("generic-failure", object);
    }

    private void emitAuthFail(JsonObject object) {
        AuditContextBase.fillWithContext(object);
        if (loadedHook != null) {
            try {
                loadedHook.onAuthFailure(AuditContextBase.getContextData(), object);
            } catch (Exception e) {
                logger.warn("Audit message enrichment failed", e);
            }
        }
        // Auth failures use their own logger, at error level.
        authAuditLogger.error(JSON.json(object));
        bufferService.add("authfail", object);
    }

    public void emitAllCalls(JsonObject object) {
        AuditContextBase.fillWithContext(object);
        if (loadedHook != null) {
            try {
                loadedHook.onAllCallsMessage(AuditContextBase.getContextData(), object);
            } catch (Exception e) {
                logger.warn("Audit message enrichment failed", e);
            }
        }
        allCallsAuditLogger.info(JSON.json(object));
        // Buffered as allcalls, the label that the buffer's get can filter out.
        bufferService.add("allcalls", object);
    }

    // High level objects getters

    public GenericEmittableObj generic(String type) {
        // Example: generic("login").with("user", "a").emit() logs {"msgType":"login","user":"a"}
        // plus the context fields through emitGeneric.
        return new GenericEmittableObj(false).with("msgType", type);
    }

    /**
     * Private, so only the two exception helpers below produce auth-failure messages.
     */
    private AuthFailEmittableObj authFail(String type) {
        return new AuthFailEmittableObj().with("msgType", type);
    }

    /**
     * Sets result to failure and records the exception's canonical class name and message chain;
     * the builder's emit goes through emitGenericFailure. t must be non-null because getClass is
     * called on it.
     */
    public GenericEmittableObj failure(String type, Throwable t) {
        return new GenericEmittableObj(true).with("msgType", type).with("result", "failure")
                .with("errorType", t.getClass().getCanonicalName()).with("errorMsg", ExceptionUtils.getMessageWithCauses(t));
    }

    // High level objects

    /**
     * Wrapper around Json Object
     */
    public static class AuditObj {
        /**
         * Each AuditObj owns its own JSON object, and get returns that live instance rather than a
         * snapshot.
         */
        private JsonObject o = new JsonObject();
        /**
         * Used as the buffer type label in emit; the AuditObj constructors themselves never set
         * it, so a plain AuditObj is buffered with a null label.
         */
        public String topic;
        public String routingKey;
        public AuditObj() {
        }

        /**
         * EmittableAuditObj passes its topic here, so its msgType equals its topic.
         */
        public AuditObj(String msgType) {
            with("msgType", msgType);
        }

        /**
         * Adding a key that already exists replaces its value, as JsonObject does.
         */
        public AuditObj with(String key, String val) {
            o.addProperty(key, val);
            return this;
        }

        public AuditObj with(String key, Number val) {
            o.addProperty(key, val);
            return this;
        }

        public AuditObj with(String key, boolean val) {
            o.addProperty(key, val);
            return this;
        }

        public AuditObj with(String key, JsonObject val) {
            o.add(key, val);
            return this;
        }

        /**
         * Copies each entry of other into this object, replacing values for keys that are already
         * present.
         */
        public AuditObj withAll(JsonObject other) {
            for (Map.Entry<String, JsonElement> e : other.entrySet()) {
                o.add(e.getKey(), e.getValue());
            }
            return this;
        }

        public AuditObj without(String ... keys) {
            for (String key : keys) {
                o.remove(key);
            }
            return this;
        }

        /**
         * True only if every given key is present; called with no keys, it returns true.
         */
        public boolean has(String ... keys) {
            for (String key : keys) {
                if (!o.has(key)) return false;
            }
            return true;
        }

        public JsonObject get() {
            return o;
        }
    }

    /**
     * Non-static inner class so that emit can call the owning service's emit methods.
     */
    public class GenericEmittableObj {
        /**
         * Decides at emit time between emitGenericFailure and emitGeneric.
         */
        private boolean isFailure;
        public GenericEmittableObj(boolean isFailure) {
            this.isFailure = isFailure;
        }

        /**
         * Starts empty; msgType and the other fields come from the with calls that the factory
         * methods chain on.
         */
        JsonObject o = new JsonObject();

        public GenericEmittableObj with(String key, String val) {
            o.addProperty(key, val);
            return this;
        }

        public GenericEmittableObj with(String key, Number val) {
            o.addProperty(key, val);
            return this;
        }

        public GenericEmittableObj with(String key, boolean val) {
            o.addProperty(key, val);
            return this;
        }

        public GenericEmittableObj with(String key, JsonObject val) {
            o.add(key, val);
            return this;
        }

        public void emit() {
            if (isFailure)
                emitGenericFailure(o);
            else
                emitGeneric(o);
        }
    }

    /**
     * Inner builder whose emit always goes to emitAuthFail; unlike GenericEmittableObj, it has no
     * JsonObject-valued with.
     */
    public class AuthFailEmittableObj {
        JsonObject o = new JsonObject();

        public AuthFailEmittableObj with(String key, String val) {
            o.addProperty(key, val);
            return this;
        }

        public AuthFailEmittableObj with(String key, Number val) {
            o.addProperty(key, val);
            return this;
        }

        public AuthFailEmittableObj with(String key, boolean val) {
            o.addProperty(key, val);
            return this;
        }

        /**
         * Payload entries overwrite fields set earlier, so an errorType key in the payload
         * replaces the one the exception helpers set before calling this.
         */
        public AuthFailEmittableObj withAll(JsonObject other) {
            for (Map.Entry<String, JsonElement> e : other.entrySet()) {
                o.add(e.getKey(), e.getValue());
            }
            return this;
        }

        public void emit() {
            emitAuthFail(o);
        }
    }

    /**
     * Forward an UnauthorizedException to the auth failure audit service
     */
    public void auditUnauthorizedException(UnauthorizedException ee) {
        // msgType comes from the exception's type, and errorType uses the simple class name,
        // unlike failure, which uses the canonical name. The payload is merged last, so its keys
        // win on clashes.
        authFail(ee.getType()).with("errorType", ee.getClass().getSimpleName())
                    .with("errorMsg", ExceptionUtils.getMessageWithCauses(ee))
                    .withAll(ee.getPayload()).emit();
    }

    /**
     * Forward a NotAuthenticatedException to the auth failure audit service
     */
    public void auditNotAuthenticatedException(NotAuthenticatedException ee) {
        // Same message layout as auditUnauthorizedException.
        authFail(ee.getType()).with("errorType", ee.getClass().getSimpleName())
                    .with("errorMsg", ExceptionUtils.getMessageWithCauses(ee))
                    .withAll(ee.getPayload()).emit();
    }

    /**
     * Logger for the service's own diagnostics, such as hook loading and hook failures, kept apart
     * from the audit loggers.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.internal.audit.service");

    
    /**
     * Passes the new settings to the dispatcher that loadHook created, so loadHook must have run
     * first.
     */
    public void reconfigure(AuditTrailSettings newSettings) throws IOException, DKUSecurityException {
        dispatcher.reconfigure(newSettings);
    }
    
    /**
     * Unlike the emit methods above, this sends the message to the dispatcher instead of a fixed
     * logger and buffers it under obj.topic.
     */
    public void emit(AuditObj obj) {
        AuditContextBase.fillWithContext(obj.get());
        if (loadedHook != null) {
            try {
                // The hook gets the AuditObj itself, so it can also read topic and routingKey.
                loadedHook.onAuditMessage(AuditContextBase.getContextData(), obj);
            } catch(Exception e) {
                logger.warn("Audit message enrichment failed", e);
            }
        }
        dispatcher.dispatch(obj);
        bufferService.add(obj.topic, obj.get());
    }
    
    /**
     * Example: emittable("x", "r") yields an object with topic x, msgType x and routingKey r.
     */
    public EmittableAuditObj emittable(String topic, String routingKey) {
        EmittableAuditObj ret = new EmittableAuditObj(topic);
        ret.routingKey = routingKey;
        return ret;
    }
    
    /**
     * The overrides narrow the return type, so chained calls keep access to emit.
     */
    public class EmittableAuditObj extends AuditObj {
        
        public EmittableAuditObj(String topic) {
            super(topic);
            this.topic = topic;
        }
        
        @Override
        public EmittableAuditObj with(String key, String val) {
            super.with(key, val);
            return this;
        }
        @Override
        public EmittableAuditObj with(String key, Number val) {
            super.with(key, val);
            return this;
        }

        @Override
        public EmittableAuditObj with(String key, boolean val) {
            super.with(key, val);
            return this;
        }
        
        @Override
        public EmittableAuditObj with(String key, JsonObject val) {
            super.with(key, val);
            return this;
        }
        
        @Override
        public EmittableAuditObj withAll(JsonObject other) {
            super.withAll(other);
            return this;
        }
        
        public void emit() {
            AuditTrailService.this.emit(this);
        }
    }
    /**
     * Set in loadHook and read by emit and reconfigure.
     */
    private AuditDispatcher dispatcher;
}
