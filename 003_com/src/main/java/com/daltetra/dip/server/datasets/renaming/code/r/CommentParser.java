/*
 * Supplies an anchored regex matching a '#' comment to end of line, including its newline if
 * present.
 */
package com.daltetra.dip.server.datasets.renaming.code.r;

import com.daltetra.dip.server.datasets.renaming.code.EatParser;

class CommentParser extends EatParser {
    @Override
    public String getPattern() {
        return "^\\#[^\\n]*+\\n?";
    }
}
