/*
 * Base for the infrastructure-specific validators, giving them a whole-string regex check that
 * treats a null input as the empty string.
 */
package com.daltetra.dip.externalinfras;

import java.util.regex.Pattern;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class ExternalInfrasInputValidator {
    protected ExternalInfrasInputValidator() {
    }

    protected static boolean matches(@NonNull Pattern pattern, @Nullable String input) {
        String nonNullInput = input != null ? input : "";
        return pattern.matcher(nonNullInput).matches();
    }
}
