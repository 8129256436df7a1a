/*
 * Wraps each Spring method annotated with RequestMapping so that it is timed, tagged with the
 * caller's identity and logged. doCall names a metric timer after the mapping, briefly opens a
 * read transaction to resolve the auth context from the current servlet request, then fills the
 * log4j MDC before proceeding. Its finally block stops the timer, logs completion with any thrown
 * error, emits audit, closes the auth usage and clears per-thread state, so the next request on
 * this thread starts empty.
 */
package com.daltetra.dip.server.controllers;

import com.codahale.metrics.Timer;
import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.lang.reflect.Method;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.log4j.MDC;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
@Order(1) // Must be the first to be called (i.e. it'll be the outermost)
public class CallTracingAspect extends CallTracingAspectBase {
    
    @Pointcut("@annotation(org.springframework.web.bind.annotation.RequestMapping)")
    public void traceRequestMapping() {}
    
    @Around("traceRequestMapping()")
    public Object doCall(ProceedingJoinPoint joinpoint) throws Throwable {
        MethodSignature signature = (MethodSignature) joinpoint.getSignature();
        Method method = signature.getMethod();
        String mapping = getMapping(method);
        
        setAuditContext(mapping);
        
        Timer t = DSSMetrics.registry().timer("dku.api.internal.calltime" + mapping.replace('/', '.').replace('*', '_'));
        Timer.Context timerCtx = t.time();
        
        long startTime = System.currentTimeMillis();

        AuthCtx ai = null;
        AuthCtxUsage authCtxUsage = null;
        String displayedUserStr = null;
        HttpServletRequest request = null;
        
        // The transaction only covers identity lookup and closes before the call proceeds; any
        // failure here leaves ai and displayedUserStr null, and request too if the attributes cast
        // fails.
        try(Transaction to = transactionService.beginRead(IsolationLevel.YOLO)) {
            request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
            AuditContextBase.setIPInfo(request);
            authCtxUsage = authService.getWithContextFromAnyOrNullNoXSRF(request);
            ai = authCtxUsage == null ? null : authCtxUsage.getAuthCtx();
            if (ai != null) {
                AuditContextBase.setAuthContext(ai);
                displayedUserStr = ai.getIdentifier();
            }
        } catch (Exception e) {
            // Failing to gather call info must not prevent the call itself
            logger.info("Failed to trace call info: ", e);
        }
        
        // The user key is only set when an identity was resolved, so anonymous calls log without
        // it.
        if (displayedUserStr != null) {
            MDC.put("user", displayedUserStr);
        }
        MDC.put("apiCall", mapping);
        MDC.put("_apiCallStartTime", startTime);
                
        CallTracingAspectBase.AllCallsLoggingContext aclc = buildAllCallsLoggingContext(joinpoint, signature);
        aclc.logStart(mapping, displayedUserStr, ai, request);
        
        // Stays null on success; the finally block passes it to logging and authentication-failure
        // reporting.
        Throwable thrown = null;
        
        try {
            return joinpoint.proceed();
        } catch (Throwable t2) {
            thrown = t2;
            throw t2;
        } finally {
            // Wall-clock milliseconds measured independently of the metric timer, used for the
            // done log and the audit.
            long endTime = System.currentTimeMillis();
            long executeTime = endTime - startTime;
            timerCtx.stop();
            
            aclc.logDone(mapping, displayedUserStr, ai, executeTime, thrown, request);
            
            aclc.emitAudit(executeTime);
            reportPossibleAuthenticationFailure(thrown);
             
            // Null when the lookup failed or found no auth context.
            if (authCtxUsage != null) {
                authCtxUsage.close();
            }
            DKULogger.endCurrentCall();
            // MDC and audit context are thread-bound, so they are cleared last, after every log
            // and audit call that reads them.
            MDC.clear();
            AuditContextBase.reset();
        }
    }
    
    @Autowired private MetaAuthService authService;
    @Autowired private TransactionService transactionService;
    
    /**
     * In the code shown, used only to report failures while gathering call info.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.tracing");
}
