/*
 * Builds an insight tile that refers to an insight by id and type and adds a display mode, an
 * optional image and a click action. InsightTileBuilder needs the insight type at creation and
 * tile params before build(). build() hands both to the private constructor, which copies
 * insightId and insightType into the fields inherited from Tile. The click action and target id
 * follow one rule: only OPEN_OTHER_INSIGHT keeps a target, and that target must be non-null. Image
 * properties are stored as a separate id and mode and put back together when read.
 */
package com.daltetra.dip.dashboards.model.tiles;

import com.daltetra.dip.dashboards.model.CommonTilePropertiesOverrides;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

import javax.annotation.Nullable;

@UIModel
public final class InsightTile extends Tile {
    public enum TileDisplayMode {
        INSIGHT,
        INSIGHT_DESC,
        IMAGE_AND_INSIGHT_DESC,
        IMAGE
    }

    /** Click behavior of an insight. */
    public enum TileClickAction {
        /** Do nothing, in other words, clicking on the tile will have no effect */
        DO_NOTHING,
        /** Open the current insight when clicking on a tile */
        OPEN_INSIGHT,
        /** Open another insight when clicking on a tile */
        OPEN_OTHER_INSIGHT
    }

    /**
     * Calls setClickAction, so the builder's pair is checked again under the same rule. Image
     * properties are applied only when present; otherwise the image id stays null and the mode
     * stays FIT_SIZE.
     */
    private InsightTile(InsightTileBuilder builder, String insightType, TileParams tileParams) {
        super(TileType.INSIGHT, tileParams, builder.commonTilePropertiesBuilder.build());
        this.insightId = builder.insightId;
        this.insightType = Objects.requireNonNull(insightType, "insightType");
        this.displayMode = builder.displayMode;
        if (builder.imageProperties != null) {
            setImageProperties(builder.imageProperties);
        }
        setClickAction(builder.clickAction, builder.targetInsightId);
    }

    public static final class InsightTileBuilder {
        public InsightTileBuilder(String insightType) {
            this.insightType = Objects.requireNonNull(insightType, "insightType");
        }

        /**
         * Insight tiles default to a 9x9 box and, unlike the other kinds here, keep the title mode
         * YES from TitleOptions.Builder.
         */
        private CommonTileProperties.Builder commonTilePropertiesBuilder =
                new CommonTileProperties.Builder()
                        .boxBuilder(new Box.Builder().width(9).height(9));

        /**
         * Replaces the whole common builder and drops any overrides applied earlier, so it has to
         * be called before overrideCommonProperties.
         */
        public InsightTileBuilder commonPropertiesBuilder(
                CommonTileProperties.Builder commonTilePropertiesBuilder) {
            this.commonTilePropertiesBuilder = Objects.requireNonNull(commonTilePropertiesBuilder, "tile");
            return this;
        }

        public InsightTileBuilder overrideCommonProperties(CommonTilePropertiesOverrides overrides) {
            this.commonTilePropertiesBuilder.overrideWith(overrides);
            return this;
        }

        public InsightTileBuilder params(TileParams params) {
            this.tileParams = Objects.requireNonNull(params, "tileParams");
            return this;
        }

        public InsightTileBuilder insightId(String insightId) {
            this.insightId = insightId;
            return this;
        }

        /**
         * A null value falls back to INSIGHT instead of throwing.
         */
        public InsightTileBuilder displayMode(TileDisplayMode displayMode) {
            this.displayMode = Objects.requireNonNullElse(displayMode, TileDisplayMode.INSIGHT);
            return this;
        }

        public InsightTileBuilder imageProperties(ImageTile.ImageProperties imageProperties) {
            this.imageProperties = Objects.requireNonNull(imageProperties, "imageProperties");
            return this;
        }

        /**
         * A null action becomes DO_NOTHING. The target id is dropped for DO_NOTHING and
         * OPEN_INSIGHT and required for OPEN_OTHER_INSIGHT. For example, (OPEN_INSIGHT, "x")
         * stores a null target, while (OPEN_OTHER_INSIGHT, null) throws NullPointerException.
         */
        public InsightTileBuilder clickAction(TileClickAction clickAction, @Nullable String targetInsightId) {
            this.clickAction = Objects.requireNonNullElse(clickAction, TileClickAction.DO_NOTHING);
            this.targetInsightId = switch (this.clickAction) {
                case DO_NOTHING, OPEN_INSIGHT -> null;
                case OPEN_OTHER_INSIGHT -> Objects.requireNonNull(targetInsightId, "targetInsightId");
            };
            return this;
        }

        /**
         * Throws NullPointerException when params() was never called.
         */
        public InsightTile build() {
            return new InsightTile(this, insightType, Objects.requireNonNull(tileParams, "tileParams"));
        }

        private final String insightType;
        private TileParams tileParams;
        private @Nullable String insightId;
        private TileDisplayMode displayMode = TileDisplayMode.INSIGHT;
        private TileClickAction clickAction = TileClickAction.DO_NOTHING;
        private @Nullable String targetInsightId;
        private @Nullable ImageTile.ImageProperties imageProperties;
    }



    public TileClickAction getClickAction() {
        return clickAction;
    }

    public @Nullable String getTargetInsightId() {
        return targetInsightId;
    }

    /**
     * Unlike the builder, this throws on a null action instead of using DO_NOTHING.
     */
    public void setClickAction(TileClickAction clickAction, @Nullable String targetInsightId) {
        this.clickAction = Objects.requireNonNull(clickAction, "clickAction");
        this.targetInsightId = switch (clickAction) {
            case DO_NOTHING, OPEN_INSIGHT -> null;
            case OPEN_OTHER_INSIGHT -> Objects.requireNonNull(targetInsightId, "targetInsightId");
        };
    }

    /**
     * Returns a new ImageProperties on each call, made from the stored id and mode, or null when
     * no image id is set.
     */
    public @Nullable ImageTile.ImageProperties getImageProperties() {
        if (imageId == null) {
            return null;
        } else {
            return new ImageTile.ImageProperties(imageId, resizeImageMode);
        }
    }

    /**
     * Passing null clears the image id and resets the mode to FIT_SIZE.
     */
    public void setImageProperties(@Nullable ImageTile.ImageProperties imageProperties) {
        this.imageId = imageProperties == null ? null : imageProperties.getImageId();
        this.resizeImageMode = imageProperties == null
                ? ImageTile.ImageProperties.TileResizeImageMode.FIT_SIZE
                : imageProperties.getResizeImageMode();
    }

    /**
     * Final, so the display mode is fixed once the tile is built.
     */
    public final TileDisplayMode displayMode;

    private ImageTile.ImageProperties.TileResizeImageMode resizeImageMode = ImageTile.ImageProperties.TileResizeImageMode.FIT_SIZE;
    private TileClickAction clickAction;
    private @Nullable String targetInsightId;
    private @Nullable String imageId;
}
