package com.daltetra.dip.recipes.nlp.embed_documents;

/**
 * A page span holding start and end as given; nothing checks that start is at most end.
 */
class DocumentPageRange {
    int start;
    int end;

    public DocumentPageRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

}
