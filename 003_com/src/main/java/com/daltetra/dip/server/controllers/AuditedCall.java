package com.daltetra.dip.server.controllers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Emits an audit event for each call of the annotated method, whether it succeeds or fails (see
 * AuditedCallAspect).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AuditedCall {
    /**
     * Pairs of key and value template; ${name} in a template stands for the value of the
     * method's parameter of that name.
     */
    String[] value();

    /**
     * Applied to the audit event once its values are filled in.
     */
    Class<? extends AuditTransformer> transformer() default AuditTransformer.NoopTransformer.class;
}
