/*
 * Immutable settings for an embedded-page tile: an optional URL and a load timeout in seconds.
 */
package com.daltetra.dip.dashboards.insights.tiles;

import com.daltetra.dip.dashboards.model.TileParams;

import javax.annotation.Nullable;

public final class IFrameTileParams implements TileParams {

    @Nullable
    public final String url;
    public final int loadTimeoutInSeconds;


    /**
     * The no-argument form leaves url null and the timeout 0; the one-argument form also sets the
     * timeout to 0.
     */
    private IFrameTileParams() {
        this(null);
    }

    public IFrameTileParams(@Nullable String url) {
        this(url, 0);
    }

    public IFrameTileParams(@Nullable String url, int loadTimeoutInSeconds) {
        this.url = url;
        this.loadTimeoutInSeconds = loadTimeoutInSeconds;
    }
}
