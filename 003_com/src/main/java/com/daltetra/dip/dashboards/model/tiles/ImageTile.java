/*
 * Builds an image tile: a 9x9 box whose title shows only on mouseover, with an image id and resize
 * mode kept in public fields. ImageProperties bundles these two values, both for this builder and
 * for InsightTile. When the builder has no ImageProperties, imageId stays null and the mode keeps
 * its FIT_SIZE default.
 */
package com.daltetra.dip.dashboards.model.tiles;

import com.daltetra.dip.dashboards.model.CommonTilePropertiesOverrides;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

import javax.annotation.Nullable;

@UIModel
public final class ImageTile extends Tile {
    /**
     * Pair of image id and resize mode whose final fields are both non-null.
     */
    public static final class ImageProperties {
        public enum TileResizeImageMode {
            /** Use the full size of the image */
            ORIG_SIZE,
            /** Fit the image inside the tile */
            FIT_SIZE,
            /** Stretch the image to fill the tile entirely*/
            STRETCH_SIZE,
            /** Fill the tile entirely by scaling & cropping */
            FIT_CROP_SIZE
        }

        private final String imageId;
        private final TileResizeImageMode resizeImageMode;

        /**
         * Uses FIT_SIZE as the resize mode.
         */
        public ImageProperties(String imageId) {
            this(imageId, TileResizeImageMode.FIT_SIZE);
        }

        public ImageProperties(String imageId, TileResizeImageMode resizeImageMode) {
            this.imageId = Objects.requireNonNull(imageId, "imageId");
            this.resizeImageMode = Objects.requireNonNull(resizeImageMode, "resizeImageMode");
        }

        public String getImageId() {
            return imageId;
        }

        public TileResizeImageMode getResizeImageMode() {
            return resizeImageMode;
        }
    }

    public static final class Builder {
        private final CommonTileProperties.Builder commonTileProperties =
                new CommonTileProperties.Builder()
                        .boxBuilder(new Box.Builder().width(9).height(9))
                        .titleOptionsBuilder(new TitleOptions.Builder().showTitle(TitleOptions.DisplayTitleMode.MOUSEOVER));
        /**
         * Null until imageProperties() is called, and build() allows it to stay null.
         */
        private @Nullable ImageProperties imageProperties;

        public Builder overrideCommonProperties(CommonTilePropertiesOverrides overrides) {
            this.commonTileProperties.overrideWith(overrides);
            return this;
        }

        public Builder imageProperties(ImageProperties imageProperties) {
            this.imageProperties  = Objects.requireNonNull(imageProperties, "imageProperties");
            return this;
        }

        public ImageTile build() {
            return new ImageTile(this);
        }
    }

    /**
     * The initializers for imageId and resizeImageMode run after super(...) and before this body,
     * so FIT_SIZE is already in place when the check below is skipped.
     */
    private ImageTile(Builder builder) {
        super(TileType.IMAGE, new EmptyTileParams(), builder.commonTileProperties.build());

        if (builder.imageProperties != null) {
            imageId = builder.imageProperties.getImageId();
            resizeImageMode = builder.imageProperties.getResizeImageMode();
        }
    }

    @Nullable
    public String imageId;
    public ImageProperties.TileResizeImageMode resizeImageMode = ImageProperties.TileResizeImageMode.FIT_SIZE;
}
