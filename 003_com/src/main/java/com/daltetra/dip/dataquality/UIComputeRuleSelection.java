/*
 * Defines the selections a compute request can carry: which partitions to compute on and which
 * data quality rules to run. Both are polymorphic JSON classes whose PolyJSON type names pick the
 * concrete subclass. RuleSelectionSpec.matches filters candidate rules by id.
 */
package com.daltetra.dip.dataquality;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Set;

public interface UIComputeRuleSelection {
    @UIModel
    @PolyJSON({
            @Mapping(type = "PartitionsSpec", value = MultiPartitionSelectionSpec.PartitionsSpec.class),
            @Mapping(type = "AllPartitions", value = MultiPartitionSelectionSpec.AllPartitions.class),
    })
    abstract class MultiPartitionSelectionSpec {
        public boolean fullDataset;

        public static class PartitionsSpec extends MultiPartitionSelectionSpec {
            public String partitionsSpec;
        }

        public static class AllPartitions extends MultiPartitionSelectionSpec {
        }
    }

    @UIModel
    @PolyJSON({
            @Mapping(type = "SingleRule", value = RuleSelectionSpec.SingleRule.class),
            @Mapping(type = "MultipleRules", value = RuleSelectionSpec.MultipleRules.class),
            @Mapping(type = "AllRules", value = RuleSelectionSpec.AllRules.class),
    })
    abstract class RuleSelectionSpec {
        // Matches exactly one rule by id equality, so a null ruleId matches no rule with a
        // non-null id.
        public static class SingleRule extends RuleSelectionSpec {
            public String ruleId;

            @Override
            public boolean matches(DataQualityRule r) {
                return r.getId().equals(ruleId);
            }
        }

        // Matches rules whose id is in the set; ids repeated in the input collapse to one entry.
        public static class MultipleRules extends RuleSelectionSpec {
            Set<String> ruleIds;

            @Override
            public boolean matches(DataQualityRule r) {
                return ruleIds.contains(r.getId());
            }
        }

        // Matches every rule. It is the only subclass that can turn on the auto-run exclusion,
        // which defaults to false in the base class.
        public static class AllRules extends RuleSelectionSpec {
            public boolean excludeAutoRun = false;

            @Override
            public boolean matches(DataQualityRule r) {
                return true;
            }

            @Override
            public boolean excludeAutoRun() {
                return excludeAutoRun;
            }
        }

        // Each subclass implements this to decide whether rule r is included.
        public abstract boolean matches(DataQualityRule r);

        public boolean excludeAutoRun() {
            return false;
        }
    }
}
