package com.daltetra.common.stereotype;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates a method that is supposed to only be called from a restricted set of
 * methods in order to respect some contract of the caller (e.g. calling methodA
 * will screw up calling for methodB unless some other methodC is called)
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface MustOnlyBeCalledBy {
        /**
         * Names of the methods allowed to call the annotated one. Nothing enforces this at
         * runtime, and CLASS retention hides it from reflection.
         */
        String[] value();
}
