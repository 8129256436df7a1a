/*
 * Immutable display options for dataset table tiles, created through the nested Builder. Each
 * setter changes one option and returns the builder, and build copies every value into final
 * fields. A default-built instance uses the EXPLORE view, shows name, description and custom
 * fields, and hides storage type, meaning and progress bar.
 */
package com.daltetra.dip.dashboards.insights.dataset;

import com.daltetra.dip.dashboards.model.TileParams;

import java.util.Objects;

public final class DatasetTableInsightTileParams implements TileParams {
    public static enum DatasetViewKind {
        EXPLORE, SEARCH
    }

    public final DatasetViewKind viewKind;
    public final boolean showName;
    public final boolean showDescription;
    public final boolean showCustomFields;
    public final boolean showStorageType;
    public final boolean showMeaning;
    public final boolean showProgressBar;

    /**
     * An instance made with no arguments takes exactly the builder's default values.
     */
    private DatasetTableInsightTileParams() {
        this(new Builder());
    }

    private DatasetTableInsightTileParams(Builder builder) {
        // The builder starts viewKind at EXPLORE and its setter rejects null, so a built object
        // always has a view kind; a null here would throw NullPointerException with the message
        // viewKind.
        this.viewKind = Objects.requireNonNull(builder.viewKind, "viewKind");

        this.showName = builder.showName;
        this.showDescription = builder.showDescription;
        this.showCustomFields = builder.showCustomFields;
        this.showStorageType = builder.showStorageType;
        this.showMeaning = builder.showMeaning;
        this.showProgressBar = builder.showProgressBar;
    }

    public static final class Builder {
        private DatasetViewKind viewKind = DatasetViewKind.EXPLORE;

        private boolean showName = true;
        private boolean showDescription = true;
        private boolean showCustomFields = true;
        private boolean showStorageType = false;
        private boolean showMeaning = false;
        private boolean showProgressBar = false;

        public Builder viewKind(DatasetViewKind viewKind) {
            // Passing null throws NullPointerException right away, not later at build time.
            this.viewKind = Objects.requireNonNull(viewKind, "viewKind");
            return this;
        }

        public Builder showName(boolean showName) {
            this.showName = showName;
            return this;
        }

        public Builder showDescription(boolean showDescription) {
            this.showDescription = showDescription;
            return this;
        }

        public Builder showCustomFields(boolean showCustomFields) {
            this.showCustomFields = showCustomFields;
            return this;
        }

        public Builder showStorageType(boolean showStorageType) {
            this.showStorageType = showStorageType;
            return this;
        }

        public Builder showMeaning(boolean showMeaning) {
            this.showMeaning = showMeaning;
            return this;
        }

        public Builder showProgressBar(boolean showProgressBar) {
            this.showProgressBar = showProgressBar;
            return this;
        }

        public DatasetTableInsightTileParams build() {
            return new DatasetTableInsightTileParams(this);
        }
    }
}
