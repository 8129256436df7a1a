/*
 * Holds a tool's function name and description as public, mutable fields set once through the
 * constructor.
 */
package com.daltetra.dip.llm.utils;

import org.jspecify.annotations.NonNull;

public class AvailableToolDescriptor {

    public @NonNull String functionName;

    public @NonNull String description;

    public AvailableToolDescriptor(@NonNull String functionName, @NonNull String description) {
        this.functionName = functionName;
        this.description = description;
    }
}
