package com.daltetra.j2ts.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a model shared with the UI: the TypeScript generator starts from the classes
 * that carry it, and the null checker rejects null fields of such classes unless they are
 * annotated as nullable.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface UIModel {
    /**
     * Whether the generated type is exported from the index of its module.
     */
    boolean index() default true;

    /**
     * Fields added to the generated type.
     */
    UIField[] extraFields() default {};
}
