/*
 * Holds a vault's cache duration in minutes, defaulting to 5. The getter restores the default
 * whenever the value is null, for example after setMaxCachingMinutes(null), so it never returns
 * null.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class DKUVaultCacheSettings {

        public static final int DEFAULT_MAX_CACHING_MINUTES = 5;

    private Integer maxCachingMinutes = DEFAULT_MAX_CACHING_MINUTES;

    public Integer getMaxCachingMinutes() {
        if(maxCachingMinutes == null){
            maxCachingMinutes = DEFAULT_MAX_CACHING_MINUTES;
        }
        return maxCachingMinutes;
    }

    public void setMaxCachingMinutes(Integer maxCachingMinutes) {
        this.maxCachingMinutes = maxCachingMinutes;
    }
}
