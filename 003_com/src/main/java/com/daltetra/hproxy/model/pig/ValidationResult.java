/*
 * Carries a validation outcome: a success flag, the error position and message, and a list of
 * relation schemas.
 */
package com.daltetra.hproxy.model.pig;

import java.util.ArrayList;
import java.util.List;

public class ValidationResult {
    public boolean ok;

    public int errorLine;
    public int errorOffset;
    public String errorMessage;

    public List<FieldDescription> relationSchemas = new ArrayList<FieldDescription>();
}
