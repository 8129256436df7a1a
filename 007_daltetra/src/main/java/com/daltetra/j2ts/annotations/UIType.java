package com.daltetra.j2ts.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Overrides the TypeScript type generated for a class or a field with the given type expression.
 */
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.RECORD_COMPONENT})
@Retention(RetentionPolicy.RUNTIME)
public @interface UIType {
    /**
     * The TypeScript type expression, written as is in the generated code.
     */
    String value();

    /**
     * Classes whose generated types the expression refers to, and which must therefore be imported.
     */
    Class<?>[] manualImports() default {};
}
