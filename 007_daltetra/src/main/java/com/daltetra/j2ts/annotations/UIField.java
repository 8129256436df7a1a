package com.daltetra.j2ts.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field that the generated TypeScript type declares although the Java class has none, with a
 * fixed TypeScript type or literal. Used in UIModel.extraFields.
 */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface UIField {
    String name();

    /** The TypeScript type of the field, written as is */
    String value();
}
