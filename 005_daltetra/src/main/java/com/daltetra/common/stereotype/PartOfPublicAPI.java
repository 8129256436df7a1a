package com.daltetra.common.stereotype;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an element that is part of the public API: external code relies on it, so it must stay compatible.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface PartOfPublicAPI {}
