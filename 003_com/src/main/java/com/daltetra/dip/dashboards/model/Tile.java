/*
 * Defines the state shared by every dashboard tile and the builders that put it together. Each
 * concrete tile passes a TileType, a TileParams and a built CommonTileProperties to the protected
 * constructor. That constructor copies every common value into public fields that can be changed
 * later. CommonTileProperties.Builder holds nested Box, TitleOptions and BorderOptions builders,
 * so a sparse override record can patch a single field before build() turns each nested builder
 * into its value. Every overrideWith method applies only the components that are non-null and
 * keeps the builder's current values otherwise, so the order of calls decides which value wins.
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
     * Kind tag kept in the final tileType field. The subclasses here pass GROUP, IFRAME, IMAGE,
     * INSIGHT and TEXT to the Tile constructor.
     */
    public enum TileType {
        INSIGHT, TEXT, IMAGE, IFRAME, GROUP, TITLE
    }

    /**
     * Grid rectangle of a tile with final int fields. Only its Builder can create one, and no
     * range checks are made, so a zero or negative width or height is stored as given.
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
         * Starts as a 1x1 box at 0,0. The tile builders below replace the size with their own, for
         * example 18x12 for group tiles and 9x9 for image tiles.
         */
        public static final class Builder {
            private int left = 0;
            private int top = 0;
            private int width = 1;
            private int height = 1;

            /**
             * Copies only the non-null components of overrides, unboxing each Integer through the
             * int setter. For example, overrides (null, 4, null, 6) on a default builder give left
             * 0, top 4, width 1, height 6. A null overrides argument throws NullPointerException.
             */
            public Builder overrideWith(BoxOverrides overrides) {
                Objects.requireNonNull(overrides, "overrides");
                if (overrides.left() != null) {
                    left(overrides.left());
                }
                if (overrides.top() != null) {
                    top(overrides.top());
                }
                if (overrides.width() != null) {
                    width(overrides.width());
                }
                if (overrides.height() != null) {
                    height(overrides.height());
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
             * Reads the builder's current values into a new Box, so the builder can be changed and
             * built again without touching boxes made earlier.
             */
            public Box build() {
                return new Box(this);
            }
        }
    }

    /**
     * Border colour, corner radius and line size of a tile, held in final fields that are set only
     * from a Builder.
     */
    public static class BorderOptions {
        /**
         * Shared instance holding the builder defaults: colour #CCCCCC, radius 0, size 1.
         */
        public static final BorderOptions DEFAULT = new Builder().build();

        private BorderOptions() {
            this(new Builder());
        }

        private BorderOptions(Builder builder) {
            this.color = builder.color;
            this.radius = builder.radius;
            this.size = builder.size;
        }

        public static class Builder {
            private String color = "#CCCCCC";
            private int radius = 0;
            private int size = 1;

            /**
             * Applies only the non-null components of overrides, leaving the other values as they
             * were. A null overrides argument throws NullPointerException.
             */
            public Builder overrideWith(BorderOptionsOverrides overrides) {
                Objects.requireNonNull(overrides, "overrides");
                if (overrides.color() != null) {
                    color(overrides.color());
                }
                if (overrides.radius() != null) {
                    radius(overrides.radius());
                }
                if (overrides.size() != null) {
                    size(overrides.size());
                }
                return this;
            }

            /**
             * Unlike TitleOptions.Builder.fontColor, this setter does not reject null.
             * overrideWith never passes null, so a null colour can arrive only through a direct
             * call.
             */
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
        public final String color;
        public final int radius;
        public final int size;
    }

    /**
     * Title display settings of a tile. Unlike Box and BorderOptions, its fields are public and
     * not final, so they can be changed after build.
     */
    public static class TitleOptions {
        public enum DisplayTitleMode {
            /** Always display the title */
            YES,
            /** Never display the title */
            NO,
            /** Only display the title on mouseover */
            MOUSEOVER
        }


        /**
         * Defaults to always showing the title, with no title text, black text and font size 13.
         */
        public static final class Builder {
            private DisplayTitleMode showTitle = DisplayTitleMode.YES;
            private @Nullable String title;
            private String fontColor = "#000000";
            private int fontSize = 13;

            /**
             * Patches only the non-null components. A null title in overrides leaves an earlier
             * title in place, so overrides cannot clear a title back to null.
             */
            public Builder overrideWith(TitleOptionsOverrides overrides) {
                Objects.requireNonNull(overrides, "overrides");
                if (overrides.showTitle() != null) {
                    showTitle(overrides.showTitle());
                }
                if (overrides.title() != null) {
                    title(overrides.title());
                }
                if (overrides.fontColor() != null) {
                    fontColor(overrides.fontColor());
                }
                if (overrides.fontSize() != null) {
                    fontSize(overrides.fontSize());
                }
                return this;
            }

            /**
             * Rejects null so that a display mode is always set; the constructor checks it again.
             */
            public Builder showTitle(DisplayTitleMode showTitle) {
                this.showTitle = Objects.requireNonNull(showTitle, "showTitle");
                return this;
            }
            /**
             * Accepts null, meaning no title text is held.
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

        private TitleOptions() {
            this(new Builder());
        }

        /**
         * Field initializers run before this body, so the builder's values here replace the
         * initial fontColor and fontSize. displayedTitle is not assigned and stays null.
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
    }

    /**
     * Params with no content, used by the group and image tiles, which keep their own settings in
     * their own fields.
     */
    public static class EmptyTileParams implements TileParams {}

    /**
     * Bundle of the settings shared by all tile kinds. It is built once and then copied field by
     * field into a Tile; its private fields are read only by the enclosing class.
     */
    public static final class CommonTileProperties {
        /**
         * Holds nested builders instead of built values, so overrides can edit single box, title
         * or border fields before build().
         */
        public static final class Builder {

            /**
             * Rejects null, so the id can be replaced but never cleared.
             */
            public Builder id(String id) {
                this.id = Objects.requireNonNull(id, "id");;
                return this;
            }

            /**
             * Accepts null, unlike id.
             */
            public Builder cid(String cid) {
                this.cid = cid;
                return this;
            }

            /**
             * Stores the given builder itself, not a copy. Later overrideWith calls change that
             * same object, so sharing one builder between tile builders lets the overrides of one
             * reach the other.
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

            /**
             * A null colour falls back to #ffffff instead of throwing, which keeps the
             * constructor's null check from failing on this path.
             */
            public Builder backgroundColor(String backgroundColor) {
                this.backgroundColor = Objects.requireNonNullElse(backgroundColor, "#ffffff");
                return this;
            }

            /**
             * No range check; a value outside 0 to 1 is stored as given.
             */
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
             * Applies only the non-null overrides. box, titleOptions and borderOptions are merged
             * field by field into the existing nested builders rather than replacing them. For
             * example, overrides holding only box width 12 turn an insight builder's 9x9 box into
             * 12x9 and leave every other setting as it was. A non-null id goes through id(), so it
             * replaces the random default.
             */
            public Builder overrideWith(CommonTilePropertiesOverrides overrides) {
                Objects.requireNonNull(overrides, "overrides");
                if (overrides.cid() != null) cid(overrides.cid());
                if (overrides.id() != null) id(overrides.id());
                if (overrides.box() != null) boxBuilder.overrideWith(overrides.box());
                if (overrides.titleOptions() != null) titleOptionsBuilder.overrideWith(overrides.titleOptions());
                if (overrides.autoLoad() != null) autoLoad(overrides.autoLoad());
                if (overrides.locked() != null) locked(overrides.locked());
                if (overrides.backgroundColor() != null) backgroundColor(overrides.backgroundColor());
                if (overrides.backgroundOpacity() != null) backgroundOpacity(overrides.backgroundOpacity());
                if (overrides.borderOptions() != null) borderOptionsBuilder.overrideWith(overrides.borderOptions());
                if (overrides.isDisplacing() != null) isDisplacing(overrides.isDisplacing());
                if (overrides.useDashboardSpacing() != null) useDashboardSpacing(overrides.useDashboardSpacing());
                if (overrides.tileSpacing() != null) tileSpacing(overrides.tileSpacing());
                if (overrides.padding() != null) padding(overrides.padding());

                return this;
            }

            /**
             * Builds every nested builder afresh, so each call returns new Box, TitleOptions and
             * BorderOptions instances. This matters because TitleOptions can be changed after
             * build.
             */
            public CommonTileProperties build() {
                return new CommonTileProperties(this);
            }

            /**
             * Generated once for each builder instance, so two tiles built from the same builder
             * share one id unless id() is called in between.
             */
            private String id = UUID.randomUUID().toString();
            private String cid;
            private Box.Builder boxBuilder = new Box.Builder();
            private TitleOptions.Builder titleOptionsBuilder = new TitleOptions.Builder();
            private boolean autoLoad = true;
            private boolean locked = false;
            private String backgroundColor = "#ffffff";
            private float backgroundOpacity = 1f;
            private BorderOptions.Builder borderOptionsBuilder = new BorderOptions.Builder();
            private boolean isDisplacing = false;
            private boolean useDashboardSpacing = true;
            private int tileSpacing = 8;
            private int padding = 0;
        }


        /**
         * Turns each nested builder into its value at this point. backgroundColor must be
         * non-null; the setter's fallback keeps that true.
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

    }

    /**
     * Copies every common property from options into the tile's own fields, keeping the same Box,
     * TitleOptions and BorderOptions objects. tileType and tileParams must be non-null; subclasses
     * without params of their own pass EmptyTileParams.
     */
    protected Tile(TileType tileType, TileParams tileParams, CommonTileProperties options) {
        this.id = Objects.requireNonNull(options.id);
        this.cid = options.cid;
        this.tileType = Objects.requireNonNull(tileType, "tileType");
        this.tileParams = Objects.requireNonNull(tileParams, "tileParams");
        this.box = options.box;
        this.titleOptions = options.titleOptions;
        this.autoLoad = options.autoLoad;
        this.locked = options.locked;
        this.backgroundColor = options.backgroundColor;
        this.backgroundOpacity = options.backgroundOpacity;
        this.borderOptions = options.borderOptions;
        this.isDisplacing = options.isDisplacing;
        this.useDashboardSpacing = options.useDashboardSpacing;
        this.tileSpacing = options.tileSpacing;
        this.padding = options.padding;

    }

    public String id;

    // client Id, not written to file
    @JSON.FileTransient
    public @Nullable String cid;

    /**
     * The only final field here, so a tile never changes kind after construction.
     */
    public final TileType tileType;
    public TileParams tileParams;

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

    public boolean isDisplacing;

    /**
     * Set by the InsightTile constructor; the other tile kinds shown leave both fields null.
     */
    @Nullable
    public String insightId;
    @Nullable
    public String insightType;
}
