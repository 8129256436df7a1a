/*
 * Defines the abstract base of every dashboard tile: a fixed tile type, type-specific parameters,
 * and shared layout and appearance settings. Box, BorderOptions and TitleOptions are value objects
 * built through builders that carry defaults. CommonTileProperties bundles all shared settings
 * behind one builder, which holds the nested builders and builds them together. Each overrideWith
 * method merges a partial set of overrides and changes only the fields whose override is non-null.
 * A subclass builds CommonTileProperties, then passes it with its type and params to the protected
 * constructor, which copies each value onto the tile's public fields.
 */
package com.daltetra.dip.dashboards.model;

import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

@UIModel
public abstract class Tile {

    /**
     * TilesGrid finds a page's title tile by checking for TITLE in tileType.
     */
    public static enum TileType {
        INSIGHT, TEXT, IMAGE, IFRAME, GROUP, TITLE
    }

    public String id;
    @JSON.FileTransient
    public @Nullable String cid;
    /**
     * Set once in the constructor and never null, because the constructor rejects a null type.
     */
    public final TileType tileType;
    /**
     * Use for extra details about non-standard tile types: insight type, group tile title, text tile content, etc.
     *
     * This is dynamically typed, please see each tile type constructor for the type.
     */
    public TileParams tileParams;
    /**
     * Box is immutable, so moving a tile means assigning a new Box. TilesGrid does this when it
     * shifts or compacts tiles.
     */
    public Box box;
    public boolean useDashboardSpacing;
    public int tileSpacing;
    public int padding;
    public TitleOptions titleOptions;
    public BorderOptions borderOptions;
    public String backgroundColor;
    public float backgroundOpacity;
    public boolean autoLoad;
    public boolean locked;
    /**
     * When the title tile has this flag, TilesGrid pushes the horizontally overlapping tiles below
     * it down on add, and tries to pull them back up on removal.
     */
    public boolean isDisplacing;


    public @Nullable String insightId;

    public @Nullable String insightType;

    /**
     * Gives tile types with no extra details a non-null value, since the constructor rejects a
     * null tileParams.
     */
    public static class EmptyTileParams implements TileParams {}

    /**
     * Immutable position and size that can only be created through Builder. TilesGrid treats left
     * to left plus width, and top to top plus height, as half-open ranges when it tests overlap.
     */
    public static final class Box {
        public final int left;
        public final int top;
        public final int width;
        public final int height;

        private Box(Builder builder) {
            this.left = builder.left;
            this.top = builder.top;
            this.width = builder.width;
            this.height = builder.height;
        }

        /**
         * Defaults give a one-by-one box at the origin. No setter checks its value, so zero or
         * negative sizes pass through unchanged.
         */
        public static final class Builder {
            private int left = 0;
            private int top = 0;
            private int width = 1;
            private int height = 1;

            public Builder() {
            }

            /**
             * Only non-null overrides replace the current values. For example, a default builder
             * (0, 0, 1, 1) given overrides with only top = 3 becomes (0, 3, 1, 1). A null
             * overrides object throws NullPointerException.
             */
            public Builder overrideWith(BoxOverrides overrides) {
                Objects.requireNonNull(overrides, "overrides");
                if (overrides.left() != null) {
                    this.left(overrides.left());
                }
                if (overrides.top() != null) {
                    this.top(overrides.top());
                }
                if (overrides.width() != null) {
                    this.width(overrides.width());
                }
                if (overrides.height() != null) {
                    this.height(overrides.height());
                }
                return this;
            }

            public Builder left(int left) {
                this.left = left;
                return this;
            }

            public Builder top(int top) {
                this.top = top;
                return this;
            }

            public Builder width(int width) {
                this.width = width;
                return this;
            }

            public Builder height(int height) {
                this.height = height;
                return this;
            }

            /**
             * Each call makes a new Box from the current values, so one builder can be adjusted
             * and built again.
             */
            public Box build() {
                return new Box(this);
            }
        }
    }

    public static class BorderOptions {
        /**
         * Built from the builder defaults: color #CCCCCC, radius 0, size 1. All fields are final,
         * so one instance can be shared by many tiles.
         */
        public static final BorderOptions DEFAULT = new BorderOptions.Builder().build();

        /**
         * Lets an instance created without the builder get the same defaults as the builder.
         */
        private BorderOptions() {
            this(new Builder());
        }

        private BorderOptions(Builder builder) {
            this.color = builder.color;
            this.radius = builder.radius;
            this.size = builder.size;
        }

        public final String color;
        public final int radius;
        public final int size;

        public static class Builder {
            private String color = "#CCCCCC";
            private int radius = 0;
            private int size = 1;

            public Builder() {
            }

            /**
             * Same merge rule as Box.Builder: a null override leaves that field as it is.
             */
            public Builder overrideWith(BorderOptionsOverrides overrides) {
                Objects.requireNonNull(overrides, "overrides");
                if (overrides.color() != null) {
                    this.color(overrides.color());
                }
                if (overrides.radius() != null) {
                    this.radius(overrides.radius());
                }
                if (overrides.size() != null) {
                    this.size(overrides.size());
                }
                return this;
            }

            public Builder color(String color) {
                this.color = color;
                return this;
            }

            public Builder radius(int radius) {
                this.radius = radius;
                return this;
            }

            public Builder size(int size) {
                this.size = size;
                return this;
            }

            public BorderOptions build() {
                return new BorderOptions(this);
            }
        }
    }

    /**
     * Unlike Box and BorderOptions, its fields are public and not final, so they can be changed
     * after build.
     */
    public static class TitleOptions {
        public enum DisplayTitleMode {
            YES,
            NO,
            MOUSEOVER
        }
        /**
         * Lets an instance created without the builder get the builder defaults: showTitle YES, no
         * title, font color #000000, font size 13.
         */
        private TitleOptions() {
            this(new Builder());
        }

        /**
         * The field initializers run first, and then these assignments overwrite them with the
         * builder's values. showTitle and fontColor must be non-null.
         */
        private TitleOptions(Builder builder) {
            this.showTitle = Objects.requireNonNull(builder.showTitle, "showTitle");
            this.title = builder.title;
            this.fontColor = Objects.requireNonNull(builder.fontColor, "fontColor");
            this.fontSize = builder.fontSize;
        }

        public DisplayTitleMode showTitle;
        public @Nullable String title;
        @JSON.FileTransient
        public @Nullable String displayedTitle;
        public String fontColor = "#000000";
        public int fontSize = 13;

        public static final class Builder {
            private DisplayTitleMode showTitle = DisplayTitleMode.YES;
            private @Nullable String title;
            private String fontColor = "#000000";
            private int fontSize = 13;

            public Builder() {
            }

            /**
             * A title given without a display mode switches the mode to YES, even if the builder
             * held NO. With title "Sales" and showTitle null, the result is YES with title
             * "Sales". With showTitle NO and title "Sales", NO is kept. With both null, the
             * current mode stays.
             */
            public Builder overrideWith(TitleOptionsOverrides overrides) {
                Objects.requireNonNull(overrides, "overrides");
                if (overrides.showTitle() != null) {
                    this.showTitle(overrides.showTitle());
                } else if (overrides.title() != null) {
                    this.showTitle(TitleOptions.DisplayTitleMode.YES);
                }
                if (overrides.title() != null) {
                    this.title(overrides.title());
                }
                if (overrides.fontColor() != null) {
                    this.fontColor(overrides.fontColor());
                }
                if (overrides.fontSize() != null) {
                    this.fontSize(overrides.fontSize());
                }
                return this;
            }

            public Builder showTitle(DisplayTitleMode showTitle) {
                this.showTitle = Objects.requireNonNull(showTitle, "showTitle");
                return this;
            }

            /**
             * Accepts null, so a title can be cleared directly here, though not through
             * overrideWith.
             */
            public Builder title(@Nullable String title) {
                this.title = title;
                return this;
            }

            public Builder fontColor(String fontColor) {
                this.fontColor = Objects.requireNonNull(fontColor, "fontColor");
                return this;
            }

            public Builder fontSize(int fontSize) {
                this.fontSize = fontSize;
                return this;
            }

            public TitleOptions build() {
                return new TitleOptions(this);
            }
        }
    }

    /**
     * Holds the settings shared by all tile types. Its fields are private but nested inside Tile,
     * so the Tile constructor reads them directly.
     */
    public static final class CommonTileProperties {
        private final String id;
        private final String cid;
        private final Box box;
        private final TitleOptions titleOptions;
        private final boolean autoLoad;
        private final boolean locked;
        private final String backgroundColor;
        private final float backgroundOpacity;
        private final BorderOptions borderOptions;
        private final boolean isDisplacing;
        private final boolean useDashboardSpacing;
        private final int tileSpacing;
        private final int padding;

        /**
         * The nested Box, TitleOptions and BorderOptions are built here from the builders' state
         * at this moment. Changes made to those builders afterwards do not affect this object.
         */
        private CommonTileProperties(Builder builder) {
            this.id = builder.id;
            this.cid = builder.cid;
            this.box = builder.boxBuilder.build();
            this.titleOptions = builder.titleOptionsBuilder.build();
            this.autoLoad = builder.autoLoad;
            this.locked = builder.locked;
            this.backgroundColor = Objects.requireNonNull(builder.backgroundColor, "backgroundColor");
            this.backgroundOpacity = builder.backgroundOpacity;
            this.borderOptions = builder.borderOptionsBuilder.build();
            this.isDisplacing = builder.isDisplacing;
            this.useDashboardSpacing = builder.useDashboardSpacing;
            this.tileSpacing = builder.tileSpacing;
            this.padding = builder.padding;
        }

        public static final class Builder {
            /**
             * Each Builder draws its own random UUID, so separate builders give distinct ids
             * unless one is set. Two builds from one builder share the same id.
             */
            private String id = UUID.randomUUID().toString();
            /**
             * Starts as null and is copied onto the tile unchecked.
             */
            private String cid;
            private Box.Builder boxBuilder = new Box.Builder();
            private TitleOptions.Builder titleOptionsBuilder = new TitleOptions.Builder();
            private boolean autoLoad = true;
            private boolean locked = false;
            private String backgroundColor = "#ffffff";
            private float backgroundOpacity = 1.0f;
            private BorderOptions.Builder borderOptionsBuilder = new BorderOptions.Builder();
            private boolean isDisplacing = false;
            private boolean useDashboardSpacing = true;
            private int tileSpacing = 8;
            private int padding = 0;


            public Builder() {
            }

            public Builder id(String id) {
                this.id = Objects.requireNonNull(id, "id");
                return this;
            }

            public Builder cid(String cid) {
                this.cid = cid;
                return this;
            }

            /**
             * Replacing a nested builder drops any overrides already merged into the previous one.
             * Call this before overrideWith to keep those overrides.
             */
            public Builder boxBuilder(Box.Builder boxBuilder) {
                this.boxBuilder = Objects.requireNonNull(boxBuilder, "boxBuilder");
                return this;
            }

            public Builder titleOptionsBuilder(TitleOptions.Builder titleOptionsBuilder) {
                this.titleOptionsBuilder = Objects.requireNonNull(titleOptionsBuilder, "titleOptionsBuilder");
                return this;
            }

            public Builder autoLoad(boolean autoLoad) {
                this.autoLoad = autoLoad;
                return this;
            }

            public Builder locked(boolean locked) {
                this.locked = locked;
                return this;
            }

            public Builder backgroundColor(String backgroundColor) {
                // A null argument falls back to #ffffff instead of throwing.
                this.backgroundColor = Objects.requireNonNullElse(backgroundColor, "#ffffff");
                return this;
            }

            public Builder backgroundOpacity(float backgroundOpacity) {
                this.backgroundOpacity = backgroundOpacity;
                return this;
            }

            public Builder borderOptionsBuilder(BorderOptions.Builder borderOptionsBuilder) {
                this.borderOptionsBuilder = Objects.requireNonNull(borderOptionsBuilder, "borderOptionsBuilder");
                return this;
            }

            public Builder isDisplacing(boolean isDisplacing) {
                this.isDisplacing = isDisplacing;
                return this;
            }

            public Builder useDashboardSpacing(boolean useDashboardSpacing) {
                this.useDashboardSpacing = useDashboardSpacing;
                return this;
            }

            public Builder tileSpacing(int tileSpacing) {
                this.tileSpacing = tileSpacing;
                return this;
            }

            public Builder padding(int padding) {
                this.padding = padding;
                return this;
            }


            /**
             * Scalar fields are replaced when their override is non-null. The nested box,
             * titleOptions and borderOptions overrides are merged field by field into the existing
             * nested builders rather than replacing them. For example, a default builder with a
             * box override of width 4 yields a box (0, 0, 4, 1), and its title options keep their
             * defaults.
             */
            public Builder overrideWith(CommonTilePropertiesOverrides overrides) {
                Objects.requireNonNull(overrides, "overrides");
                if (overrides.cid() != null) {
                    this.cid(overrides.cid());
                }
                if (overrides.id() != null) {
                    this.id(overrides.id());
                }
                if (overrides.box() != null) {
                    this.boxBuilder.overrideWith(overrides.box());
                }
                if (overrides.titleOptions() != null) {
                    this.titleOptionsBuilder.overrideWith(overrides.titleOptions());
                }
                if (overrides.autoLoad() != null) {
                    this.autoLoad(overrides.autoLoad());
                }
                if (overrides.locked() != null) {
                    this.locked(overrides.locked());
                }
                if (overrides.backgroundColor() != null) {
                    this.backgroundColor(overrides.backgroundColor());
                }
                if (overrides.backgroundOpacity() != null) {
                    this.backgroundOpacity(overrides.backgroundOpacity());
                }
                if (overrides.borderOptions() != null) {
                    this.borderOptionsBuilder.overrideWith(overrides.borderOptions());
                }
                if (overrides.isDisplacing() != null) {
                    this.isDisplacing(overrides.isDisplacing());
                }
                if (overrides.useDashboardSpacing() != null){
                    this.useDashboardSpacing(overrides.useDashboardSpacing());
                }
                if (overrides.tileSpacing() != null) {
                    this.tileSpacing(overrides.tileSpacing());
                }

                if (overrides.padding() != null) {
                    this.padding(overrides.padding());
                }
                return this;
            }

            public CommonTileProperties build() {
                return new CommonTileProperties(this);
            }
        }
    }

    /**
     * Box, TitleOptions and BorderOptions are assigned by reference. Tiles built from one
     * CommonTileProperties therefore share one TitleOptions object, whose fields can be changed.
     */
    protected Tile(TileType tileType, TileParams tileParams, CommonTileProperties commonTileProperties) {
        // The id is never null here, because the builder starts with a UUID and its id setter
        // rejects null.
        this.id = Objects.requireNonNull(commonTileProperties.id);
        this.cid = commonTileProperties.cid;
        this.tileType = Objects.requireNonNull(tileType, "tileType");
        this.tileParams = Objects.requireNonNull(tileParams, "tileParams");
        this.box = commonTileProperties.box;
        this.titleOptions = commonTileProperties.titleOptions;
        this.autoLoad = commonTileProperties.autoLoad;
        this.locked = commonTileProperties.locked;
        this.backgroundColor = commonTileProperties.backgroundColor;
        this.backgroundOpacity = commonTileProperties.backgroundOpacity;
        this.borderOptions = commonTileProperties.borderOptions;
        this.isDisplacing =  commonTileProperties.isDisplacing;
        this.useDashboardSpacing = commonTileProperties.useDashboardSpacing;
        this.tileSpacing = commonTileProperties.tileSpacing;
        this.padding = commonTileProperties.padding;
    }
}
