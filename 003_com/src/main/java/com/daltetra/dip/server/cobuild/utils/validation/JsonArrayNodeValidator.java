/*
 * Bean Validation check that accepts a Jackson JsonNode only when it is a JSON array, while a null
 * value always counts as valid.
 */
package com.daltetra.dip.server.cobuild.utils.validation;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public final class JsonArrayNodeValidator implements ConstraintValidator<JsonArrayNode, JsonNode> {

    @Override
    public boolean isValid(JsonNode value, ConstraintValidatorContext context) {
        return value == null || value.isArray();
    }
}
