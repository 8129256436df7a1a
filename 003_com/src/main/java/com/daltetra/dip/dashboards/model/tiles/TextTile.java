/*
 * Builds a text tile: a 6x6 box with the title hidden, whose content sits in TextTileParams that
 * are passed to Tile as its params. The builder starts from default params made by
 * TextTileParams.Builder, and params() replaces them but refuses null. build() hands the common
 * builder to the private constructor, which builds it.
 */
package com.daltetra.dip.dashboards.model.tiles;

import com.daltetra.dip.dashboards.insights.tiles.TextTileParams;
import com.daltetra.dip.dashboards.model.CommonTilePropertiesOverrides;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

@UIModel
public final class TextTile extends Tile {
    public static final class Builder {
        private final CommonTileProperties.Builder commonTileProperties =
                new CommonTileProperties.Builder()
                        .boxBuilder(new Box.Builder().width(6).height(6))
                        .titleOptionsBuilder(new TitleOptions.Builder().showTitle(TitleOptions.DisplayTitleMode.NO));
        private TextTileParams params = new TextTileParams.Builder().build();


        public Builder overrideCommonProperties(CommonTilePropertiesOverrides overrides) {
            this.commonTileProperties.overrideWith(overrides);
            return this;
        }

        public Builder params(TextTileParams params) {
            this.params = Objects.requireNonNull(params, "params");
            return this;
        }

        /**
         * Each call builds fresh common values but reuses the same params object.
         */
        public TextTile build() {
            return new TextTile(commonTileProperties, params);
        }
    }

    private TextTile(CommonTileProperties.Builder tile, TextTileParams params) {
        super(TileType.TEXT, params, tile.build());
    }
}
