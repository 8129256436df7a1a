/*
 * Works like the double-quoted case with single quotes, so an unclosed or multi-line string does
 * not match.
 */
package com.daltetra.dip.server.datasets.renaming.code.python;

import com.daltetra.dip.server.datasets.renaming.code.EatParser;

class SingleQuoteParser extends EatParser {

    @Override
    public String getPattern() {
        return "^'(?:\\\\[^\\n]|[^\\n'\\\\])*+'";
    }
}
