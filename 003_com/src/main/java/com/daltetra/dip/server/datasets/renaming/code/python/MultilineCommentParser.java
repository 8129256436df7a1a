/*
 * Eats a leading ''' block up to the first closing '''. DOTALL lets it span lines.
 */
package com.daltetra.dip.server.datasets.renaming.code.python;

import com.daltetra.dip.server.datasets.renaming.code.EatParser;

class MultilineCommentParser extends EatParser {

    @Override
    public String getPattern() {
        return "^'''(?:(?!''').)*+'''";
    }
}
