package com.daltetra.dip.server.controllers;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

import jakarta.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * What the call tracing aspects of the programs share: the mapping of the called method, the
 * audit context, the log lines of each call, its "allcalls" audit message, and the audit of
 * authentication failures.
 */
public abstract class CallTracingAspectBase {
    /**
     * Parameter names whose values are never written to logs or audit messages.
     */
    public static final Pattern SENSITIVE_FIELD = Pattern.compile("(?i)(password|passwd|secret|token|apikey|api_key|credential)");
    /**
     * Parameter names whose values are URLs, which may carry credentials.
     */
    public static final Pattern SENSITIVE_URL_FIELDS = Pattern.compile("(?i)url");

    /**
     * The class-level mapping followed by the method-level one, for example
     * "/api/projects/automation/list-bundles".
     */
    protected String getMapping(Method method) {
        StringBuilder sb = new StringBuilder();
        RequestMapping classMapping = method.getDeclaringClass().getAnnotation(RequestMapping.class);
        if (classMapping != null && classMapping.value().length > 0) {
            sb.append(classMapping.value()[0]);
        }
        RequestMapping methodMapping = method.getAnnotation(RequestMapping.class);
        if (methodMapping != null && methodMapping.value().length > 0) {
            sb.append(methodMapping.value()[0]);
        }
        return sb.toString();
    }

    protected void setAuditContext(String mapping) {
        AuditContextBase.setPath(mapping);
    }

    protected AllCallsLoggingContext buildAllCallsLoggingContext(ProceedingJoinPoint joinpoint, MethodSignature signature) {
        return new AllCallsLoggingContext(signature.getDeclaringType().getSimpleName() + "." + signature.getName());
    }

    /**
     * Unauthorized and unauthenticated calls go to the audit trail, where one is running.
     */
    protected void reportPossibleAuthenticationFailure(Throwable thrown) {
        if (!(thrown instanceof UnauthorizedException) && !(thrown instanceof NotAuthenticatedException)) {
            return;
        }
        AuditTrailService auditTrailService = SpringUtils.getBeanOrNull(AuditTrailService.class);
        if (auditTrailService == null) {
            return;
        }
        if (thrown instanceof UnauthorizedException ue) {
            auditTrailService.auditUnauthorizedException(ue);
        } else {
            auditTrailService.auditNotAuthenticatedException((NotAuthenticatedException) thrown);
        }
    }

    /**
     * The log lines and the audit message of one call.
     */
    public static class AllCallsLoggingContext {
        private final String handler;
        private String mapping;
        private String user;
        private Throwable thrown;

        public AllCallsLoggingContext(String handler) {
            this.handler = handler;
        }

        public void logStart(String mapping, String displayedUser, AuthCtx authCtx, HttpServletRequest request) {
            this.mapping = mapping;
            this.user = displayedUser;
            logger.debug("[CT] Start call " + mapping + " (" + handler + ") user=" + displayedUser + describe(request));
        }

        public void logDone(String mapping, String displayedUser, AuthCtx authCtx, long executeTime, Throwable thrown, HttpServletRequest request) {
            this.thrown = thrown;
            if (thrown == null) {
                logger.info("[CT] Done call " + mapping + " user=" + displayedUser + " time=" + executeTime + "ms" + describe(request));
            } else {
                logger.info("[CT] Failed call " + mapping + " user=" + displayedUser + " time=" + executeTime + "ms error=" + ExceptionUtils.getMessageWithCauses(thrown));
            }
        }

        /**
         * One message on the "allcalls" topic, where an audit trail is running.
         */
        public void emitAudit(long executeTime) {
            AuditTrailService auditTrailService = SpringUtils.getBeanOrNull(AuditTrailService.class);
            if (auditTrailService == null) {
                return;
            }
            AuditTrailService.EmittableAuditObj obj = auditTrailService.emittable("allcalls", null)
                    .with("msgType", "api-call")
                    .with("callPath", mapping)
                    .with("handler", handler)
                    .with("callTime", executeTime)
                    .with("success", thrown == null);
            if (user != null) {
                obj.with("user", user);
            }
            if (thrown != null) {
                obj.with("errorType", thrown.getClass().getSimpleName());
            }
            obj.emit();
        }

        private static String describe(HttpServletRequest request) {
            return request == null ? "" : " method=" + request.getMethod();
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.tracing");
}
