package com.daltetra.dip.server.cobuild.utils.validation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated JSON value, when present, must be a JSON array. Checked by
 * JsonArrayNodeValidator; null passes, so combine with NotNull for a mandatory array.
 */
@Documented
@Constraint(validatedBy = JsonArrayNodeValidator.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.RECORD_COMPONENT, ElementType.PARAMETER})
public @interface JsonArrayNode {
    String message() default "must be a JSON array";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
