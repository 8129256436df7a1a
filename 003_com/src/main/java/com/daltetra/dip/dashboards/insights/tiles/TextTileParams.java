/*
 * Holds the settings of a text tile: optional text, horizontal and vertical alignment, and a
 * displayedText field marked JSON.FileTransient that no constructor sets. Instances come from the
 * Builder or the no-argument constructor, and their fields stay public and mutable afterwards.
 */
package com.daltetra.dip.dashboards.insights.tiles;

import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.utils.JSON;

import java.util.Objects;

import javax.annotation.Nullable;

public class TextTileParams implements TileParams {

    @Nullable
    public String text;

    @JSON.FileTransient
    public String displayedText;

    public TextAlign textAlign;
    public VerticalAlign verticalAlign;

    public enum TextAlign {
        LEFT,
        CENTER,
        RIGHT,
        JUSTIFY
    }

    public enum VerticalAlign {
        TOP,
        CENTER,
        BOTTOM
    }

    /**
     * Same as new Builder().build(): null text, LEFT and TOP.
     */
    public TextTileParams() {
        this(new Builder());
    }

    private TextTileParams(Builder builder) {
        this.text = builder.text;
        // These checks pass for any Builder, because its defaults are non-null and its setters
        // refuse null; later assignments to the public fields are not checked.
        this.textAlign = Objects.requireNonNull(builder.textAlign, "textAlign");
        this.verticalAlign = Objects.requireNonNull(builder.verticalAlign, "verticalAlign");
    }

    public static final class Builder {

        @Nullable
        private String text;
        private TextAlign textAlign = TextAlign.LEFT;
        private VerticalAlign verticalAlign = VerticalAlign.TOP;

        public Builder text(@Nullable String text) {
            this.text = text;
            return this;
        }

        public Builder textAlign(TextAlign textAlign) {
            this.textAlign = Objects.requireNonNull(textAlign, "textAlign");
            return this;
        }

        public Builder verticalAlign(VerticalAlign verticalAlign) {
            this.verticalAlign = Objects.requireNonNull(verticalAlign, "verticalAlign");
            return this;
        }

        public TextTileParams build() {
            return new TextTileParams(this);
        }
    }

}
