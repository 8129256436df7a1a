/*
 * Shared description text for tool schema fields; the private constructor prevents instantiation.
 */
package com.daltetra.dip.server.cobuild.tools;

public final class CobuildToolSchemaDocs {
    public static final String RFC_6902_JSON_PATCH_ARRAY =
        "RFC 6902 JSON Patch array. Each element has 'op' (add/remove/replace/move/copy/test), 'path' (JSON Pointer, e.g. '/name'), and optionally 'value' or 'from'.";

    private CobuildToolSchemaDocs() {
    }
}
