package com.daltetra.dip.shaker;

/**
 * Each constant carries a suffix that keeps the cached data of different use cases apart.
 */
public enum CachingUseCase {

    /**
     * Standard caching use case.
     */
    EXPLORE(""),
    /**
     * Separate use case to cache data used for the dataset preview.
     */
    PREVIEW(".preview"),
    /**
     * Use case to cache data used for filtering.
     */
    FOR_FILTERING(".for-filtering");

    private final String suffix;

    private CachingUseCase(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }
}
