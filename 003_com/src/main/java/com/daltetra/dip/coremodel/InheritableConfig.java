package com.daltetra.dip.coremodel;

/**
 * Configuration that can be merged with the configuration of its parent
 */
public interface InheritableConfig<T> {
    /**
     * Combines this config with parent, with parent serving as the fallback source.
     */
    T mergeWithParent(T parent);
}
