package com.daltetra.common.stereotype;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an element that extension code routinely uses, so it must stay compatible.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface RoutinelyUsedInExtensionCode {}
