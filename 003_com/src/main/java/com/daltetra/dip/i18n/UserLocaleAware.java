/*
 * Marker annotation with no attributes, retained at runtime and allowed only on methods.
 */
package com.daltetra.dip.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface UserLocaleAware {
}
