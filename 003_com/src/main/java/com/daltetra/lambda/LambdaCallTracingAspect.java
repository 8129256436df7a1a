/*
 * Spring AOP around advice for every method carrying @RequestMapping. Each call is timed in a
 * metrics timer named after its mapping template. The advice records the caller IP in the audit
 * context and puts the mapping into the log MDC. For mappings not in the ignored set, it logs the
 * start and end of the call and emits an audit record. The finally block always stops the timer
 * and resets the per-thread MDC, call logger and audit state, whether the call returns or throws.
 */
package com.daltetra.lambda;

import com.codahale.metrics.Timer;
import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.server.controllers.CallTracingAspectBase;
import com.daltetra.dip.utils.DKULogger;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.log4j.MDC;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.annotation.Order;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Order(1)
public class LambdaCallTracingAspect extends CallTracingAspectBase {
    
    /**
     * Holds mapping templates compared exactly with getMapping's result. Listed calls are still
     * timed and put in the MDC, but get no start or done log and no audit. isAliveSimple is always
     * listed.
     */
    final static Set<String> ignoredForLoggingAndAudit = new HashSet<>();
    
    static {
        ignoredForLoggingAndAudit.add("/monitoring/api/{serviceId}/isAliveSimple");
    }
    
    /**
     * Affects only calls made after it runs; repeated calls change nothing because the entries go
     * into a set.
     */
    public static void setIgnoredQueryCalls() {
        ignoredForLoggingAndAudit.add("/public/api/v1/{serviceId}/{endpointId}/predict");
        ignoredForLoggingAndAudit.add("/public/api/v1/{serviceId}/{endpointId}/predict-simple");
        ignoredForLoggingAndAudit.add("/public/api/v1/{serviceId}/{endpointId}/predict-multi");
    }
    
    private static DKULogger logger = DKULogger.getLogger("dku.tracing");
    
    @Around("traceRequestMapping()")
    public Object doCall(ProceedingJoinPoint joinpoint) throws Throwable {
        MethodSignature signature = (MethodSignature) joinpoint.getSignature();
        Method method = signature.getMethod();
        
        String mapping = getMapping(method);
        
        setAuditContext(mapping);
        
        // Example: "/public/api/v1/{serviceId}/{endpointId}/predict" becomes timer
        // "dku.api.internal.calltime.public.api.v1.{serviceId}.{endpointId}.predict", so there is
        // one timer per template, not per service.
        Timer timer = DSSMetrics.registry().timer("dku.api.internal.calltime" + mapping.replace('/', '.'));
        Timer.Context timerCtx = timer.time();
        long startTime = System.currentTimeMillis();
        HttpServletRequest request = null;
        try {
            // When no request is bound, getRequestAttributes returns null and the cast result
            // fails on use; the catch only logs, request stays null, and null is passed to
            // logStart and logDone.
            ServletRequestAttributes rat = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            request = rat.getRequest();
            
            // Record the caller IP in the audit context
            AuditContextBase.setIPInfo(request);
        } catch (Exception e) {
            logger.info("Failed to trace call info: " + e.getMessage());
        }
        MDC.put("apiCall", mapping);
        
        AllCallsLoggingContext aclc = null;
        if (!ignoredForLoggingAndAudit.contains(mapping)) {
            // The returned context can be null, which skips logging and audit as for ignored
            // mappings.
            aclc = buildAllCallsLoggingContext(joinpoint, signature);
        }
        if (aclc != null) {
            aclc.logStart(mapping, null, null, request);
        }
        
        Throwable thrown = null;
        try {
            return joinpoint.proceed();
        } catch (Throwable t) {
            // Kept so the finally block can pass it to logDone and
            // reportPossibleAuthenticationFailure; it is rethrown unchanged.
            thrown = t;
            throw t;
        } finally {
            long endTime = System.currentTimeMillis();
            long executeTime = endTime - startTime;
            timerCtx.stop();
            if (aclc != null) {
                aclc.logDone(mapping, null, null, executeTime, thrown, request);
                aclc.emitAudit(executeTime);
            }
            reportPossibleAuthenticationFailure(thrown);
            // Clearing the thread-bound state here stops a pooled request thread from carrying
            // this call's data into its next request.
            DKULogger.endCurrentCall();
            MDC.clear();
            AuditContextBase.reset();
        }
    }

    @Pointcut("@annotation(org.springframework.web.bind.annotation.RequestMapping)")
    public void traceRequestMapping() {}
}
