/*
 * Entry point for emitting audit messages: callers build an EmittableAuditObj through the factory
 * methods, add fields and call emit. Emitting adds context data and passes the object to an
 * optional hook loaded by class name. It then sends the object through the dispatcher and records
 * it in the in-memory buffer. init must run before emit or reconfigure, since it creates the
 * dispatcher.
 */
package com.daltetra.dip.security.audit;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.audit.model.AuditTrailSettings;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import jakarta.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuditTrailService {
    
    @Autowired private AuditTrailBufferService bufferService;
    @Autowired private AuditTrailSettingsProvider settingsProvider;
    
    private AuditLogHook loadedHook;
    private AuditDispatcher dispatcher;
    
    @PostConstruct
    public void init() throws Exception {
        // A blank parameter means there is no hook; a class that cannot be loaded or instantiated
        // makes init throw.
        String hookClazz = DKUApp.getParams().getParam("dku.security.hooks.auditLogHook");
        if (StringUtils.isNotBlank(hookClazz)) {
            logger.info("Loading audit service hook:" + hookClazz);
            Class<?> clazz = Class.forName(hookClazz);
            loadedHook = (AuditLogHook) clazz.newInstance();
            // The hook is created by reflection, so its dependencies are injected afterwards.
            SpringUtils.getInstance().autowire(loadedHook);
            logger.info("Loaded audit service hook: " + loadedHook);
        }
        AuditTrailSettings settings = settingsProvider.get();
        dispatcher = new AuditDispatcher(settings);
    }
    
    /**
     * Replaces the targets on the existing dispatcher rather than creating a new one.
     */
    public void reconfigure(AuditTrailSettings newSettings) throws IOException, DKUSecurityException {
        dispatcher.reconfigure(newSettings);
    }
    
    public void emit(AuditObj obj) {
        // Context fields go in first, so the hook, the targets and the buffer all see them.
        AuditContextBase.fillWithContext(obj.get());
        if (loadedHook != null) {
            // A hook failure is logged and does not stop the message from being dispatched.
            try {
                loadedHook.onAuditMessage(AuditContextBase.getContextData(), obj);
            } catch(Exception e) {
                logger.warn("Audit message enrichment failed", e);
            }
        }
        dispatcher.dispatch(obj);
        // The topic is stored as the buffer's supertype, so messages with topic "allcalls" are the
        // ones the buffer can hide.
        bufferService.add(obj.topic, obj.get());
    }
    
    public EmittableAuditObj emittable(String topic, String routingKey) {
        EmittableAuditObj ret = new EmittableAuditObj(topic);
        ret.routingKey = routingKey;
        return ret;
    }
    
    public EmittableAuditObj generic(String type) {
        return new EmittableAuditObj("generic").with("msgType", type);
    }
    
    private EmittableAuditObj authFail(String type) {
        return new EmittableAuditObj("authfail").with("msgType", type);
    }
    
    public EmittableAuditObj failure(String type, Throwable t) {
        // Example: an IOException gives errorType "java.io.IOException" and an errorMsg built from
        // its message and its causes.
        return new EmittableAuditObj("generic-failure")
                .with("msgType", type)
                .with("result", "failure")
                .with("errorType", t.getClass().getCanonicalName())
                .with("errorMsg", ExceptionUtils.getMessageWithCauses(t));                
    }
    
    /**
     * The class is inner, not static, so emit can reach the enclosing service; each with override
     * returns this subtype, so a chain can end in emit.
     */
    public class EmittableAuditObj extends AuditObj {
        
        public EmittableAuditObj(String topic) {
            super(topic);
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
        public EmittableAuditObj with(String key, JsonElement val) {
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

    public void auditUnauthorizedException(UnauthorizedException ee) {
        // The error type here is the simple class name, unlike failure, which uses the canonical
        // name; the exception's payload is added after the error fields.
        authFail(ee.getType())
            .with("errorType", ee.getClass().getSimpleName())
            .with("errorMsg", ExceptionUtils.getMessageWithCauses(ee))
            .withAll(ee.getPayload())
            .emit();
    }

    public void auditNotAuthenticatedException(NotAuthenticatedException ee) {
        authFail(ee.getType())
            .with("errorType", ee.getClass().getSimpleName())
            .with("errorMsg", ExceptionUtils.getMessageWithCauses(ee))
            .withAll(ee.getPayload())
            .emit();
    }    
    
    private static DKULogger logger = DKULogger.getLogger("dku.internal.audit.service");
}
