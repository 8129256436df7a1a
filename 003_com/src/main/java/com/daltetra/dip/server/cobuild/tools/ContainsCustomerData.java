package com.daltetra.dip.server.cobuild.tools;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@link CobuildTool} result type as potentially containing raw customer data.
 * Tool results with this annotation will be flagged as containing customer-supplied data.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ContainsCustomerData {
}
