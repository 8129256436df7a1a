/*
 * Generates a JSON schema for a class with one nullable enum field and checks that the field's
 * enum values include JSON null alongside its constants.
 */
package com.daltetra.dip.server.cobuild.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import javax.annotation.Nullable;

import org.junit.jupiter.api.Test;

class JsonSchemaGeneratorTest {

    enum Color { RED, GREEN }

    static class Paint {
        @Nullable Color color;
    }

    @Test
    void aNullableEnumFieldAcceptsNullInItsValues() {
        JsonObject color = JsonSchemaGenerator.generateSchema(Paint.class)
                .getAsJsonObject("properties").getAsJsonObject("color");

        // The field's schema text is the failure message, so a failing run shows what was
        // generated.
        assertTrue(color.getAsJsonArray("enum").contains(JsonNull.INSTANCE), color.toString());
    }
}
