/*
 * Holds a dataset's list of data quality rules, a monitor flag and the displayed-checks state, and
 * offers filtered views of the rules plus a pass that gives every rule an id.
 */
package com.daltetra.dip.dataquality;

import com.daltetra.dip.metrics.DisplayedChecksSet;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

// a set of rules that make up a DQ setup for a dataset
public class DataQualityRuleSet {
    public boolean monitor = false;
    public List<DataQualityRule> checks = Lists.newArrayList();
    public DisplayedChecksSet displayedState = new DisplayedChecksSet();

    /**
     * Walks the rules in list order, so an earlier rule keeps its id and a later duplicate is
     * renamed. With allowDuplicates true the used set stays empty, so only blank ids are filled
     * and existing ids, duplicates included, stay as they are.
     */
    public void ensureRulesIdsUsingCheckLegacyIds(boolean allowDuplicates) {
        Set<String> usedIds = new HashSet<>();
        for(DataQualityRule rule: getRules()) {
            String newId = rule.ensureIdUsingCheckLegacyId(usedIds);
            if (!allowDuplicates) {
                usedIds.add(newId);
            }
        }
    }

    public List<DataQualityRule> getRules() {
        // Returns the live list, so changes to it change this set.
        return checks;
    }

    public List<DataQualityRule> getEnabledRules() {
        return checks.stream().filter(r -> r.enabled).collect(Collectors.toList());
    }

    public List<DataQualityRule> getAutoRunRules() {
        return checks.stream().filter(r -> r.autoRun).collect(Collectors.toList());
    }

    public void addRule(DataQualityRule rule) {
        checks.add(rule);
    }

    public DataQualityRuleSet withRules(List<DataQualityRule> rules) {
        // Copies the list, so later changes to the argument don't reach this set, though the rule
        // objects are shared.
        this.checks = new ArrayList<>(rules);
        return this;
    }

    public DataQualityRuleSet withRules(DataQualityRule... rules) {
        return withRules(Arrays.asList(rules));
    }

    public List<String> getEnabledRuleIds() {
        return getEnabledRules().stream().map(DataQualityRule::getId).collect(Collectors.toList());
    }
}
