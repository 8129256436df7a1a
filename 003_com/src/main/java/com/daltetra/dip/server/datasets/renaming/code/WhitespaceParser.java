/*
 * Eats leading whitespace except carriage returns and line feeds, and needs at least one
 * character.
 */
package com.daltetra.dip.server.datasets.renaming.code;

public class WhitespaceParser extends EatParser {

    @Override
    public String getPattern() {
        return "^[^\\S\\r\\n]++";
    }
}
