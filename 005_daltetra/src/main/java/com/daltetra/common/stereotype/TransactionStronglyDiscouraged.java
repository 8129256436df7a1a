/*
 * Declares a member-less marker annotation for methods. With CLASS retention it is recorded in
 * class files but not kept by the VM at runtime.
 */
package com.daltetra.common.stereotype;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface TransactionStronglyDiscouraged {}
