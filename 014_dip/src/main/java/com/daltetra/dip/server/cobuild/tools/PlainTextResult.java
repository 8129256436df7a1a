package com.daltetra.dip.server.cobuild.tools;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates a tool result class as primarily displaying string data (eg. file contents).
 *
 * When the result field {@code contentField} holds a primitive value, it is marked to be sent as plain text;
 * otherwise the result is sent as JSON as usual.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PlainTextResult {
    /**
     * Names a top-level field of the serialized result. If it does not hold a JSON primitive, the
     * result is sent as JSON and a warning is logged.
     */
    String contentField();
}
