package com.daltetra.dip.server.datasets.renaming.code.python;

import com.daltetra.dip.server.datasets.renaming.code.EatParser;

class DocstringParser extends EatParser {

    @Override
    public String getPattern() {
        // A triple double-quoted string, which may span lines. An unclosed one does not match.
        return "^\"\"\"(?:(?!\"\"\").)*+\"\"\"";
    }
}
