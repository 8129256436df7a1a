/*
 * Supplies an anchored regex matching a single-quoted string whose backslash escapes may include
 * quotes.
 */
package com.daltetra.dip.server.datasets.renaming.code.r;

import com.daltetra.dip.server.datasets.renaming.code.EatParser;

class SingleQuoteParser extends EatParser {
    @Override
    public String getPattern() {
        return "^'(?:\\\\[\\s\\S]|[^'\\\\])*+'";
    }
}
