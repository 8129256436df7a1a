/*
 * Turns one join-like matching condition into document text. The three concrete placeholders all
 * take a MatchingConditionBase: Left and Right return a single column name, and Description builds
 * a summary. Description picks its wording from the condition's runtime class, which is one of
 * plain join, fuzzy join or geo join. The conditions themselves come from
 * BaseJoinConditionIterable.
 */
package com.daltetra.dip.docgen.flow.placeholders.recipe;

import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.geojoin.GeoJoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.joinlike.MatchingConditionBase;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;

/**
 * Declaring MatchingConditionBase as the input type lets the nested placeholders accept any kind
 * of condition. Each subclass then reads only the fields it needs.
 */
public abstract class BaseConditionPlaceholder implements FlowPlaceholder.TextPlaceholder<MatchingConditionBase> {
    @Override
    public Class<MatchingConditionBase> getInputType() {
        return MatchingConditionBase.class;
    }

    public static class Left extends BaseConditionPlaceholder {
        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, MatchingConditionBase condition) throws PlaceholderExpectedException {
            // Left reads column1 and Right reads column2. Neither adds the dataset name, so
            // templates show it through BaseJoinPlaceholder.
            return new PlaceholderOutput.Text(condition.column1.name);
        }
    }

    public static class Right extends BaseConditionPlaceholder {
        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, MatchingConditionBase condition) throws PlaceholderExpectedException {
            return new PlaceholderOutput.Text(condition.column2.name);
        }
    }

    public static class Description extends BaseConditionPlaceholder {
        @Override
        public PlaceholderOutput.Text resolve(FlowDocumentContext context, MatchingConditionBase condition) throws PlaceholderExpectedException {
            // The instanceof chain checks each of the three known condition classes. Any other
            // subclass falls through to a PlaceholderExpectedException rather than producing empty
            // text.
            if (condition instanceof JoinRecipePayloadParams.MatchingCondition) {
                return describeJoin((JoinRecipePayloadParams.MatchingCondition) condition);
            } else if (condition instanceof FuzzyJoinRecipePayloadParams.MatchingCondition) {
                return describeFuzzyJoin((FuzzyJoinRecipePayloadParams.MatchingCondition) condition);
            } else if (condition instanceof GeoJoinRecipePayloadParams.MatchingCondition) {
                return describeGeoJoin((GeoJoinRecipePayloadParams.MatchingCondition) condition);
            } else {
                throw new PlaceholderExpectedException("Unknown matching condition");
            }
        }

        private PlaceholderOutput.Text describeJoin(JoinRecipePayloadParams.MatchingCondition condition) throws PlaceholderExpectedException {
            // A plain join condition shows only the display name of its comparison type, with no
            // column names.
            return new PlaceholderOutput.Text(condition.type.getDisplayName());
        }

        private PlaceholderOutput.Text describeFuzzyJoin(FuzzyJoinRecipePayloadParams.MatchingCondition condition) throws PlaceholderExpectedException {
            StringBuilder sb = new StringBuilder();
            // The distance type's display name always comes first. A threshold is then added in
            // parentheses depending on the branch below.
            sb.append(condition.fuzzyMatchDesc.distanceType.getDisplayName());
            if (condition.fuzzyMatchDesc.isRelative()) {
                // The relative case is tested before the EXACT check, so a relative threshold is
                // always shown, as a whole percent. For example, 0.8 becomes " (80%)". A non-exact
                // absolute threshold of 0.25 becomes " (0.25)". String.format uses the default
                // locale, so the decimal separator can vary.
                sb.append(String.format(" (%.0f%%)", 100 * condition.fuzzyMatchDesc.threshold));
            } else if (condition.fuzzyMatchDesc.distanceType != FuzzyJoinRecipePayloadParams.DistanceType.EXACT) {
                // Put threshold only for non-exact matches
                sb.append(String.format(" (%.2f)", condition.fuzzyMatchDesc.threshold));
            }
            return new PlaceholderOutput.Text(sb.toString());
        }

        private PlaceholderOutput.Text describeGeoJoin(GeoJoinRecipePayloadParams.MatchingCondition condition) throws PlaceholderExpectedException {
            // The type supplies a format string. Only DWITHIN and BEYOND fill it with the
            // threshold and the unit's display name. Every other type returns that string
            // unchanged as its description.
            String ret = condition.type.getDisplayWithDistanceFormat();
            if (condition.type == GeoJoinRecipePayloadParams.MatchingType.DWITHIN || condition.type == GeoJoinRecipePayloadParams.MatchingType.BEYOND) {
                ret = String.format(ret, condition.threshold, condition.unit.getDisplayName());
            }
            return new PlaceholderOutput.Text(ret);
        }
    }
}
