/*
 * Defines a fixed set of three enum constants with no fields or methods.
 */
package com.daltetra.dip.server.samples;

public enum SnippetOrigin {
    /**
     * Declaration order sets each constant's ordinal() value and compareTo ordering.
     */
    BUILTIN,
    CUSTOM,
    PLUGIN
}
