/*
 * Holds the parameter types sent to the interactive model kernel, deserialized polymorphically
 * from JSON. The PolyJSON mapping on ComputationParams ties each concrete subclass to its TYPE
 * string. Exploration-based computations, counterfactuals and outcome optimization, share a set of
 * feature domains and a target value. Scoring carries only the shared preparation-script flag, and
 * explanations add a count and an optional method.
 */
package com.daltetra.dip.analysis.ml.interactivemodel;

import com.daltetra.dip.analysis.ml.prediction.flow.IndividualExplanationParams;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.dip.utils.ValueObject;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonPrimitive;

import java.util.Set;

import org.jspecify.annotations.Nullable;

public class InteractiveModelParams {

        /**
         * Maps four TYPE strings to concrete classes; ExplorationParams is abstract and has no
         * entry, so it is never produced directly.
         */
        @PolyJSON({
                @Mapping(value = ScoringParams.class,                type = ScoringParams.TYPE),
                @Mapping(value = ExplanationsParams.class,           type = ExplanationsParams.TYPE),
                @Mapping(value = OutcomeOptimizationParams.class,    type = OutcomeOptimizationParams.TYPE),
                @Mapping(value = CounterfactualsParams.class,        type = CounterfactualsParams.TYPE),
        })
        @UIModel
        public static abstract class ComputationParams extends ValueObject {
                // Shared by every computation kind.
                public boolean applyPreparationScript;
        }

        public static abstract class ExplorationParams extends ComputationParams {
                /**
                 * Describes, per feature, whether it is held fixed or how it may vary during
                 * exploration.
                 */
                public Set<FeatureDomain> featureDomains;
                /**
                 * A JSON primitive, so the target can be a number, string or boolean as sent.
                 */
                public JsonPrimitive target;

                public enum EmuType {
                        FROZEN, NUMERICAL, CATEGORICAL
                }

                public static class FeatureDomain extends ImmutableValueObject {
                        public String name;
                        public EmuType type;
                        /**
                         * Bounds and categories sit on every domain regardless of type; when
                         * absent from JSON the bounds stay at their 0.0 default.
                         */
                        public double minValue, maxValue;
                        public Set<String> categories;
                }
        }

        public static class ScoringParams extends ComputationParams {
                public static final String TYPE = "SCORING";
        }

        public static class ExplanationsParams extends ComputationParams {
                public static final String TYPE = "EXPLANATIONS";
                /**
                 * Boxed, so it is null when not provided rather than defaulting to 0.
                 */
                public Integer nExplanations;
                /**
                 * Nullable, so callers must handle an unset explanation method.
                 */
                public IndividualExplanationParams.@Nullable ExplanationsMethod explanationMethod;
        }

        public static class CounterfactualsParams extends ExplorationParams {
                public static final String TYPE = "COUNTERFACTUALS";
        }

        public static class OutcomeOptimizationParams extends ExplorationParams {
                public static final String TYPE = "OUTCOME_OPTIMIZATION";
        }
}
