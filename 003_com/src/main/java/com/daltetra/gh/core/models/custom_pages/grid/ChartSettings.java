/*
 * Describes the chart configuration stored in a chart tile as a closed set of variants, with each
 * concrete variant tied to the type string its TYPE constant carries. One variant holds a single
 * configuration string; the rest share a breakdown id and a measure id through a common abstract
 * base. Each variant routes a visitor to the visit overload for its own exact type, passing along
 * the search settings the enclosing tile received. Equality is value-based, so two separately
 * built settings objects with the same fields and the same variant compare equal.
 */
package com.daltetra.gh.core.models.custom_pages.grid;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.models.custom_pages.ArtifactSearchSettings;
import com.daltetra.gh.core.visitors.IChartSettingsVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Each mapping pairs a subclass with its TYPE constant, so a new chart variant needs both a
 * subclass with a unique TYPE and an entry in this list.
 */
@UIModel
@PolyJSON({@Mapping(value = ChartSettings.CustomChartSettings.class, type = ChartSettings.CustomChartSettings.TYPE),
        @Mapping(value = ChartSettings.BarChartSettings.class, type = ChartSettings.BarChartSettings.TYPE),
        @Mapping(value = ChartSettings.LineChartSettings.class, type = ChartSettings.LineChartSettings.TYPE),
        @Mapping(value = ChartSettings.PieChartSettings.class, type = ChartSettings.PieChartSettings.TYPE),
        @Mapping(value = ChartSettings.AreaChartSettings.class, type = ChartSettings.AreaChartSettings.TYPE),
        @Mapping(value = ChartSettings.MatrixChartSettings.class, type = ChartSettings.MatrixChartSettings.TYPE)})
public abstract class ChartSettings {

    // Double dispatch: the visitor gets the concrete variant along with the search settings that
    // apply to the tile holding this chart.
    public abstract void accept(IChartSettingsVisitor visitor, ArtifactSearchSettings settings);

    public static class CustomChartSettings extends ChartSettings {
        public static final String TYPE = "custom";
        /**
         * Kept as one opaque string; equality and hashing depend only on this field, and a null
         * value is allowed by both.
         */
        public String chartConfiguration;


        @Override
        public void accept(IChartSettingsVisitor visitor, ArtifactSearchSettings artifactSearchSettings) {
            visitor.visit(artifactSearchSettings, this);
        }

        @Override
        public boolean equals(Object o) {
            // The pattern match rejects null and any other variant, because none of the others
            // extends this class.
            if (o instanceof CustomChartSettings that){
                return Objects.equals(chartConfiguration, that.chartConfiguration);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(chartConfiguration);
        }
    }

    // Holds the two ids that every non-custom chart uses; either may be null, and both are
    // compared with null-tolerant checks.
    public abstract static class SingleMeasureChartSettings extends ChartSettings {
        public @Nullable String breakdownId;

        public @Nullable String measureId;

        @Override
        public boolean equals(Object o) {
            // This check accepts any subclass, so at this level a bar and a line chart with the
            // same ids would match; each concrete subclass first checks its own type to keep
            // variants apart.
            if (o instanceof SingleMeasureChartSettings that) {
                return Objects.equals(breakdownId, that.breakdownId) &&
                        Objects.equals(measureId, that.measureId);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(breakdownId, measureId);
        }
    }

    public static class BarChartSettings extends SingleMeasureChartSettings {
        public static final String TYPE = "bar";

        @Override
        public void accept(IChartSettingsVisitor visitor, ArtifactSearchSettings artifactSearchSettings) {
            visitor.visit(artifactSearchSettings, this);
        }

        @Override
        public boolean equals(Object o) {
            // The own-type check comes before the field comparison, so a line chart with identical
            // ids is never equal to a bar chart.
            if (!(o instanceof BarChartSettings)) return false;
            if (!super.equals(o)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Wraps the parent hash, so equal bar settings always give equal hashes; this variant
            // adds no fields.
            return Objects.hash(super.hashCode());
        }
    }

    public static class LineChartSettings extends SingleMeasureChartSettings {
        public static final String TYPE = "line";

        @Override
        public void accept(IChartSettingsVisitor visitor, ArtifactSearchSettings artifactSearchSettings) {
            visitor.visit(artifactSearchSettings, this);
        }

        @Override
        public boolean equals(Object o) {
            // Same pattern as the bar variant: type check first, then the shared id comparison.
            if (!(o instanceof LineChartSettings)) return false;
            if (!super.equals(o)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode());
        }
    }

    public static class PieChartSettings extends SingleMeasureChartSettings {
        public static final String TYPE = "pie";

        @Override
        public void accept(IChartSettingsVisitor visitor, ArtifactSearchSettings artifactSearchSettings) {
            visitor.visit(artifactSearchSettings, this);
        }

        @Override
        public boolean equals(Object o) {
            // Same pattern: only another pie settings object with matching breakdown and measure
            // ids is equal.
            if (!(o instanceof PieChartSettings)) return false;
            if (!super.equals(o)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode());
        }
    }

    public static class AreaChartSettings extends SingleMeasureChartSettings {
        public static final String TYPE = "area";

        @Override
        public void accept(IChartSettingsVisitor visitor, ArtifactSearchSettings artifactSearchSettings) {
            visitor.visit(artifactSearchSettings, this);
        }

        @Override
        public boolean equals(Object o) {
            // Same pattern: an area chart never equals another variant, even when the ids match.
            if (!(o instanceof AreaChartSettings)) return false;
            if (!super.equals(o)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode());
        }
    }

    public static class MatrixChartSettings extends SingleMeasureChartSettings {
        public static final String TYPE = "matrix";

        @Override
        public void accept(IChartSettingsVisitor visitor, ArtifactSearchSettings artifactSearchSettings) {
            visitor.visit(artifactSearchSettings, this);
        }

        @Override
        public boolean equals(Object o) {
            // Same pattern: the matrix variant is equal only to another matrix variant with the
            // same ids.
            if (!(o instanceof MatrixChartSettings)) return false;
            if (!super.equals(o)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode());
        }
    }
}
