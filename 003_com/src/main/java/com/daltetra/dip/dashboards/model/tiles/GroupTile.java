/*
 * Builds a group tile that carries its own TilesGrid in place of tile params. It starts as an
 * 18x12 box with the title hidden. CommonTilePropertiesOverrides can patch these defaults, and
 * build() passes EmptyTileParams and the built common properties to Tile.
 */
package com.daltetra.dip.dashboards.model.tiles;

import com.daltetra.dip.dashboards.model.CommonTilePropertiesOverrides;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.TilesGrid;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

@UIModel
public final class GroupTile extends Tile {
    public static final class Builder {
        private final CommonTileProperties.Builder commonTileProperties =
                new CommonTileProperties.Builder()
                        .boxBuilder(new Box.Builder().width(18).height(12))
                        .titleOptionsBuilder(new TitleOptions.Builder().showTitle(TitleOptions.DisplayTitleMode.NO));
        /**
         * Each builder starts with a new empty grid; grid() refuses null.
         */
        private TilesGrid grid = new TilesGrid();

        public Builder overrideCommonProperties(CommonTilePropertiesOverrides overrides) {
            this.commonTileProperties.overrideWith(overrides);
            return this;
        }

        public Builder grid(TilesGrid grid) {
            this.grid = Objects.requireNonNull(grid, "grid");
            return this;
        }

        public GroupTile build() {
            return new GroupTile(this);
        }
    }

    /**
     * The grid is checked for null once more, although grid() already refuses null.
     */
    private GroupTile(Builder builder) {
        super(TileType.GROUP, new EmptyTileParams(), builder.commonTileProperties.build());
        this.grid = Objects.requireNonNull(builder.grid, "grid");
    }

    public TilesGrid grid;
}
