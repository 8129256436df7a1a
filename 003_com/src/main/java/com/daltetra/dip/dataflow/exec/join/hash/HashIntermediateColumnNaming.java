package com.daltetra.dip.dataflow.exec.join.hash;

/** Naming scheme for columns propagated through hash join stages. */
public final class HashIntermediateColumnNaming {
    private HashIntermediateColumnNaming() {
    }

    /**
     * Table index 2 and column "id" give "_dku2__id", so same-named columns of different inputs
     * stay distinct.
     */
    public static String toIntermediateColumnName(int tableIndex, String columnName) {
        return "_dku" + tableIndex + "__" + columnName;
    }
}
