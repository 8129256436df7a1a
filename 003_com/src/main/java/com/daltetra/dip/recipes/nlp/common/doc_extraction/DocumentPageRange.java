/*
 * Holds a start and end page number as public fields, printed as start-end.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction;

public class DocumentPageRange {
    public int start;
    public int end;

    public DocumentPageRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public String toString() {
        // For example, start 3 and end 7 give "3-7".
        return start + "-" + end;
    }
}
