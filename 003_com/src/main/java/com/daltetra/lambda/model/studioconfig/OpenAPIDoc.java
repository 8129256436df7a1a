/*
 * OpenAPI document attached to an endpoint: title and content declared non-null, an optional
 * description, and flags for enabled and manual.
 */
package com.daltetra.lambda.model.studioconfig;

import org.jspecify.annotations.NonNull;

public class OpenAPIDoc {
    public @NonNull String title;
    public @NonNull String content;
    public String description;
    public boolean enabled;
    public boolean isManual;

    /**
     * description comes last in the parameter order, after the two flags.
     */
    public OpenAPIDoc(String title, String content, boolean enabled, boolean isManual, String description) {
        this.title = title;
        this.content = content;
        this.enabled = enabled;
        this.isManual = isManual;
        this.description = description;
    }
}
