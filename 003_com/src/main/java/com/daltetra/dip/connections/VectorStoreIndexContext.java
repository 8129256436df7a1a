/*
 * Groups the knowledge bank ref, catalog, schema and connection-defaults flag that vector store
 * index listing and status calls take together.
 */
package com.daltetra.dip.connections;

import org.jspecify.annotations.Nullable;

public record VectorStoreIndexContext(
    @Nullable String knowledgeBankRef,
    @Nullable String catalog,
    @Nullable String schema,
    boolean useConnectionDefaults
) {
    /**
     * With the flag off and catalog and schema null, VectorStoreConnection.listIndexes takes its
     * knowledge-bank-ref branch, here with a null ref.
     */
    public static VectorStoreIndexContext empty() {
        return new VectorStoreIndexContext(null, null, null, false);
    }
}
