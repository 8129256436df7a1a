/*
 * Plain mutable data holder with public fields and no behavior.
 */
package com.daltetra.dip.analysis.model.preprocessing;

public class SentenceEmbeddingModelMeta {
    public String name;
    public String type;
    public boolean compat;
    /**
     * Boxed Integer, so it can be null, unlike primitive compat.
     */
    public Integer maxPositionEmbeddings;
}
