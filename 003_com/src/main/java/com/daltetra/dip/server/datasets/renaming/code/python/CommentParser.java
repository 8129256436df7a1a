/*
 * Eats a leading # comment to the end of the line, including the newline if one is present.
 */
package com.daltetra.dip.server.datasets.renaming.code.python;

import com.daltetra.dip.server.datasets.renaming.code.EatParser;

class CommentParser extends EatParser {

    @Override
    public String getPattern() {
        return "^\\#[^\\n]*+\\n?";
    }
}
