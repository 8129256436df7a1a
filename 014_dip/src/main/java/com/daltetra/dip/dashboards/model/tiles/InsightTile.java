/*
 * Describes a dashboard tile that shows one insight, optionally with an uploaded image, and what
 * happens when the tile is clicked. Callers fill an InsightTileBuilder, and its build passes the
 * builder itself to the private constructor. The constructor copies the plain values, then routes
 * the image and click settings through the same public setters used for later edits, so one set of
 * rules applies both at build time and afterwards. Image state is held as an image id plus a
 * resize mode, and a click target is kept only for OPEN_OTHER_INSIGHT.
 */
package com.daltetra.dip.dashboards.model.tiles;

import com.daltetra.dip.dashboards.model.CommonTilePropertiesOverrides;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Tile that can be used to :
 * <ul>
 * <li>display a insightId configured by the user
 * <li>(OPTIONAL) an image (configurable)
 * </ul>
 *
 */
@UIModel
public final class InsightTile extends Tile {

    // Optional
    public final TileDisplayMode displayMode;
    /**
     * Never null after construction, because setClickAction rejects null and the builder defaults
     * to DO_NOTHING.
     */
    private TileClickAction clickAction;
    @Nullable
    private String targetInsightId;

    // Optional display mode
    @Nullable
    private String imageId;
    /**
     * Only meaningful while imageId is set; it is reset to FIT_SIZE whenever the image properties
     * are cleared.
     */
    private ImageTile.ImageProperties.TileResizeImageMode resizeImageMode = ImageTile.ImageProperties.TileResizeImageMode.FIT_SIZE;

    private InsightTile(InsightTileBuilder builder, String insightType, TileParams tileParams) {
        super(TileType.INSIGHT, tileParams, builder.commonTilePropertiesBuilder.build());
        // insightId must be assigned before setClickAction runs below, because OPEN_OTHER_INSIGHT
        // with no target falls back to it.
        this.insightId = builder.insightId;
        this.insightType = Objects.requireNonNull(insightType, "insightType");
        this.displayMode = builder.displayMode;
        // Skipped when the builder had no image, which leaves imageId null and the resize mode at
        // its FIT_SIZE default.
        if (builder.imageProperties != null) {
            setImageProperties(builder.imageProperties);
        }
        setClickAction(builder.clickAction, builder.targetInsightId);
    }

    public TileClickAction getClickAction() {
        return clickAction;
    }

    @Nullable
    public String getTargetInsightId() {
        return targetInsightId;
    }

    /** Set click action and appropriate target insightId */
    public void setClickAction(TileClickAction clickAction, @Nullable String targetInsightId) {
        this.clickAction = Objects.requireNonNull(clickAction, "clickAction");
        this.targetInsightId = switch (clickAction) {
            // A null target defaults to the tile's own insightId. For example, a builder set to
            // OPEN_OTHER_INSIGHT with no target yields a tile whose target equals its insightId,
            // and both stay null if insightId was never set.
            case OPEN_OTHER_INSIGHT -> Objects.requireNonNullElse(targetInsightId, this.insightId);
            case OPEN_INSIGHT, DO_NOTHING -> null;
        };
    }

    @Nullable
    public ImageTile.ImageProperties getImageProperties() {
        // Builds a new ImageProperties on each call from the two stored fields, so changing the
        // returned object does not alter the tile; returns null when no image id is held.
        return imageId == null ? null : new ImageTile.ImageProperties(imageId, resizeImageMode);
    }

    /**
     * Passing null removes the image and resets the resize mode, so a later getImageProperties
     * returns null.
     */
    public void setImageProperties(@Nullable ImageTile.ImageProperties imageProperties) {
        imageId = imageProperties == null ? null : imageProperties.getImageId();
        resizeImageMode =
                imageProperties == null ? ImageTile.ImageProperties.TileResizeImageMode.FIT_SIZE : imageProperties.getResizeImageMode();
    }

    public enum TileDisplayMode {
        INSIGHT,               // (default) Display the insightId
        INSIGHT_DESC,          // Display the insightId description
        IMAGE_AND_INSIGHT_DESC,// Display a image uploaded by user AND the insightId description
        IMAGE                  // Display only the image uploaded by user
    }

    // On click
    public enum TileClickAction {
        DO_NOTHING,             // No transition (default)
        OPEN_INSIGHT,          // Open the displayed insightId
        OPEN_OTHER_INSIGHT      // Open another insightId configured by user
    }

    public static final class InsightTileBuilder {

        /**
         * The default layout box is 9 by 9; commonPropertiesBuilder replaces this builder
         * wholesale.
         */
        private Tile.CommonTileProperties.Builder commonTilePropertiesBuilder =
                new Tile.CommonTileProperties.Builder().boxBuilder(new Tile.Box.Builder().width(9).height(9));

        // Required properties
        private final String insightType;
        /**
         * Has no default, so build throws if params was never called.
         */
        private TileParams tileParams;

        // Optional properties
        @Nullable
        private String insightId;
        private TileDisplayMode displayMode = TileDisplayMode.INSIGHT;
        private TileClickAction clickAction = TileClickAction.DO_NOTHING;
        @Nullable
        private String targetInsightId;
        @Nullable
        private ImageTile.ImageProperties imageProperties;

        /**
         * @param insightType see {@link TileType#INSIGHT}
         */
        public InsightTileBuilder(String insightType) {
            this.insightType = Objects.requireNonNull(insightType, "insightType");
        }

        public InsightTileBuilder commonPropertiesBuilder(Tile.CommonTileProperties.Builder commonTilePropertiesBuilder) {
            // Replacing the builder drops any overrides applied earlier through
            // overrideCommonProperties, so call this first.
            this.commonTilePropertiesBuilder = Objects.requireNonNull(commonTilePropertiesBuilder, "tile");
            return this;
        }

        public InsightTileBuilder overrideCommonProperties(CommonTilePropertiesOverrides overrides) {
            // Mutates the current properties builder in place.
            commonTilePropertiesBuilder.overrideWith(overrides);
            return this;
        }

        public InsightTileBuilder params(TileParams tileParams) {
            this.tileParams = Objects.requireNonNull(tileParams, "tileParams");
            return this;
        }

        /** @param insightId may be null, to be set later by user */
        public InsightTileBuilder insightId(String insightId) {
            this.insightId = insightId;
            return this;
        }

        public InsightTileBuilder displayMode(TileDisplayMode displayMode) {
            // Null resets the mode to the INSIGHT default instead of failing.
            this.displayMode = Objects.requireNonNullElse(displayMode, TileDisplayMode.INSIGHT);
            return this;
        }

        public InsightTileBuilder imageProperties(ImageTile.ImageProperties imageProperties) {
            this.imageProperties = Objects.requireNonNull(imageProperties, "imageProperties");
            return this;
        }

        /** @param targetInsightId may be null, to be set later by user */
        public InsightTileBuilder clickAction(TileClickAction clickAction, @Nullable String targetInsightId) {
            this.clickAction = Objects.requireNonNullElse(clickAction, TileClickAction.DO_NOTHING);
            // Unlike setClickAction, this keeps a missing target as null; the tile constructor
            // applies the insightId fallback once both values are known.
            this.targetInsightId = switch (this.clickAction) {
                case OPEN_OTHER_INSIGHT -> targetInsightId;
                case OPEN_INSIGHT, DO_NOTHING -> null;
            };
            return this;
        }

        public InsightTile build() {
            // tileParams is checked here, so a builder without params fails at build time, before
            // any tile state is set.
            return new InsightTile(this, insightType, Objects.requireNonNull(tileParams, "tileParams"));
        }
    }
}
