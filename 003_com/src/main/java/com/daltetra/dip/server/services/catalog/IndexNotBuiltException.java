/*
 * Subtype of LuceneIndexException with no state, so callers can catch this case separately.
 */
package com.daltetra.dip.server.services.catalog;

public class IndexNotBuiltException extends LuceneIndexException {
    private static final long serialVersionUID = 1L;
}
