/*
 * Builds an iframe tile whose settings live in IFrameTileParams, which are passed to Tile as its
 * params. The defaults match group tiles: an 18x12 box with the title hidden. build() hands the
 * common builder and the params to the private constructor.
 */
package com.daltetra.dip.dashboards.model.tiles;

import com.daltetra.dip.dashboards.insights.tiles.IFrameTileParams;
import com.daltetra.dip.dashboards.model.CommonTilePropertiesOverrides;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

@UIModel
public final class IFrameTile extends Tile {
    public static final class Builder {
        private final CommonTileProperties.Builder commonTileProperties =
                new CommonTileProperties.Builder()
                        .boxBuilder(new Box.Builder().width(18).height(12))
                        .titleOptionsBuilder(new TitleOptions.Builder().showTitle(TitleOptions.DisplayTitleMode.NO));
        /**
         * Starts from params built with a null argument; params() replaces them and rejects null.
         */
        private IFrameTileParams params = new IFrameTileParams(null);

        public Builder overrideCommonProperties(CommonTilePropertiesOverrides overrides) {
            this.commonTileProperties.overrideWith(overrides);
            return this;
        }

        public Builder params(IFrameTileParams params) {
            this.params = Objects.requireNonNull(params, "params");
            return this;
        }

        /**
         * Passes the common builder itself, which the constructor builds, so each call gives fresh
         * common values but reuses the same params object.
         */
        public IFrameTile build() {
            return new IFrameTile(commonTileProperties, params);
        }
    }

    private IFrameTile(CommonTileProperties.Builder tile, IFrameTileParams params) {
        super(TileType.IFRAME, params, tile.build());
    }
}
