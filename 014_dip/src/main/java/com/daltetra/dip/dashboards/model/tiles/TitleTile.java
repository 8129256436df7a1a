/*
 * Builds a heading tile that spans a wide, short box with no border and no title bar, and carries
 * centred text parameters. Callers may override the common properties or replace the text
 * parameters before calling build.
 */
package com.daltetra.dip.dashboards.model.tiles;

import com.daltetra.dip.dashboards.insights.tiles.TextTileParams;
import com.daltetra.dip.dashboards.model.CommonTilePropertiesOverrides;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

@UIModel
public final class TitleTile extends Tile {

    private TitleTile(Tile.CommonTileProperties.Builder tile, TextTileParams params) {
        super(TileType.TITLE, params, tile.build());
    }

    public static final class Builder {

        /**
         * Defaults are a box 36 wide by 2 high, border size 0, the title hidden, and displacing
         * set to true; overrideCommonProperties edits this builder in place.
         */
        private final Tile.CommonTileProperties.Builder commonTileProperties =
                new Tile.CommonTileProperties.Builder().boxBuilder(new Tile.Box.Builder().width(36).height(2))
                        .borderOptionsBuilder(new BorderOptions.Builder().size(0))
                        .titleOptionsBuilder(
                                new Tile.TitleOptions.Builder().showTitle(Tile.TitleOptions.DisplayTitleMode.NO))
                        .isDisplacing(true);

        /**
         * Text is centred both horizontally and vertically unless params replaces it.
         */
        private TextTileParams params = new TextTileParams.Builder().textAlign(TextTileParams.TextAlign.CENTER)
                .verticalAlign(TextTileParams.VerticalAlign.CENTER)
                .build();

        public Builder overrideCommonProperties(CommonTilePropertiesOverrides overrides) {
            commonTileProperties.overrideWith(overrides);
            return this;
        }

        public Builder params(TextTileParams params) {
            this.params = Objects.requireNonNull(params, "params");
            return this;
        }

        public TitleTile build() {
            // Passes the properties builder itself, and the constructor calls build on it.
            return new TitleTile(commonTileProperties, params);
        }
    }
}
