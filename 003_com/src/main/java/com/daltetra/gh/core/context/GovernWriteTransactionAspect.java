/*
 * Lets the outermost method annotated with GHWriteTransaction own a queue of deferred work on the
 * current action context. Nested annotated calls on the same thread see transactionStart already
 * set and just proceed. Only the outermost call runs the queued processors, after its body returns
 * normally. It also resets both fields even when the body throws.
 */
package com.daltetra.gh.core.context;

import com.daltetra.gh.core.services.utils.GHWriteTransaction;

import java.time.OffsetDateTime;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Aspect
@Component
@Order(1)
public class GovernWriteTransactionAspect  {
    @Autowired
    private QueuedExecutionRunner queuedExecutionRunner;

    @Around(value = "execution(* *(..)) && @annotation(ghWriteTransaction)", argNames = "pjp,ghWriteTransaction")
    public Object onWriteTransaction(ProceedingJoinPoint pjp, GHWriteTransaction ghWriteTransaction) throws Throwable {
        boolean newTransaction = false;

        // Needs an attached action context; getContext throws IllegalStateException otherwise.
        final GovernActionContext.ContextContainer context = GovernActionContext.getContext();
        if (context.transactionStart == null) {
            newTransaction = true;
            context.queuedExecutorContext = new QueuedExecutorContext();
            context.transactionStart = OffsetDateTime.now();
        }

        try {
            Object proceed = pjp.proceed();
            // Reached only on normal return, so an exception from the body skips the queue.
            if (newTransaction && !context.queuedExecutorContext.isEmpty()) {
                queuedExecutionRunner.executeAll(context.queuedExecutorContext);
            }
            return proceed;
        } finally {
            // Clearing both fields lets the next outermost call on this context start with a fresh
            // queue.
            if (newTransaction) {
                context.queuedExecutorContext = null;
                context.transactionStart = null;
            }
        }
    }
}
