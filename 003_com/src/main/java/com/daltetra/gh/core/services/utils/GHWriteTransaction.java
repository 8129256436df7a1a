package com.daltetra.gh.core.services.utils;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs the method in a write transaction on the Govern database: it joins the caller's
 * transaction or opens one, sees only committed data (READ_COMMITTED) and rolls back on any
 * exception. GovernWriteTransactionAspect runs the queued executions once the outermost one
 * returns.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Transactional(propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, readOnly = false, rollbackFor = Exception.class)
public @interface GHWriteTransaction {
}
