/*
 * Base checked exception with no message or state, extended by IndexNotBuiltException and
 * IndexingDisabledException.
 */
package com.daltetra.dip.server.services.catalog;

public class LuceneIndexException extends Exception {
    private static final long serialVersionUID = 1L;
}
