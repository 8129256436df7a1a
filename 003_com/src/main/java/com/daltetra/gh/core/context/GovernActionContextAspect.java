/*
 * Wraps each method annotated with RequestMapping in a GovernActionContext. The action type comes
 * from a GovernAction annotation on the same method, or is UNKNOWN without one. The caller's auth
 * context is looked up from the current HTTP request inside a read transaction. The context stays
 * attached for the whole call and is closed when the handler returns or throws.
 */
package com.daltetra.gh.core.context;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.security.auth.MetaAuthService;

import jakarta.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
@Order(1)
public class GovernActionContextAspect {
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private TransactionService transactionService;

    private static final DKULogger logger = DKULogger.getLogger("gh.internal.history.aspect");

    @Around(value = "execution(* *(..)) && @annotation(requestMapping)", argNames = "pjp,requestMapping")
    public Object onRequestMapping(ProceedingJoinPoint pjp, RequestMapping requestMapping) throws Throwable {
        final MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
        final GovernAction governAction = methodSignature.getMethod().getAnnotation(GovernAction.class);
        // A handler without GovernAction is still wrapped, with UNKNOWN as its action type.
        final ActionType actionType = governAction != null ? governAction.value() : ActionType.UNKNOWN;

        AuthCtx authCtx = null;
        // The read transaction covers only the lookup and is closed before the handler runs. Any
        // failure, including no current request, is logged and swallowed so the handler still
        // runs; authCtx stays null unless the failure came only when closing the transaction.
        try (Transaction t = transactionService.beginRead()) {
            final HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
            AuthCtxUsage authCtxUsage = authService.getWithContextFromAnyOrNullNoXSRF(request);
            authCtx = authCtxUsage == null ? null : authCtxUsage.getAuthCtx();
        } catch (Exception e) {
            logger.error("Failed to trace Govern action info: ", e);
        }

        // attachNewContext throws IllegalStateException if the thread already holds a context, so
        // the handler must be entered with none attached.
        try (GovernActionContext.ContextContainer context = GovernActionContext.attachNewContext(actionType, authCtx)) {
            return pjp.proceed();
        }
    }
}
