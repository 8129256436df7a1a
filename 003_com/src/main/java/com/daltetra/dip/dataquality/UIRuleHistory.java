/*
 * Plain data holders for the rule history view: the lists of known rules, the filters for one page
 * of history, and the fetched entries with a total count. Fields are public and filled in by
 * callers.
 */
package com.daltetra.dip.dataquality;

import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class UIRuleHistory {

    @UIModel
    public static class RuleList {
        public Map<String, String> existingRules = new HashMap<>();
        public Map<String, String> deletedRules = new HashMap<>();
    }

    @UIModel
    public static class PageFilters {
        public int page;
        public int pageSize;
        public List<AbstractCheckContext.CheckOutcome> outcomes;
        public List<String> rules;
        public List<String> partitions;
        public long startTime;
        public long endTime;

        /**
         * The outcome, rule and partition lists start empty, so callers can add filter values to
         * them without null checks.
         */
        public PageFilters(int page, int pageSize, long startTime, long endTime) {
            this.page = page;
            this.pageSize = pageSize;
            this.startTime = startTime;
            this.endTime = endTime;
            rules = new ArrayList<>();
            partitions = new ArrayList<>();
            outcomes = new ArrayList<>();
        }
    }

    @UIModel
    public static class RuleFetchResult {
        /**
         * Kept separately from the size of ruleHistory, so the two numbers can differ.
         */
        public long totalRules = 0;
        public List<RuleHistoryPoint> ruleHistory = new ArrayList<>();
    }

    @UIModel
    public static class RuleHistoryPoint {
        public String id;
        public String displayName;
        public String message;
        public long computationTime;
        public AbstractCheckContext.CheckOutcome outcome;
        public DataQualityRunOrigin runOrigin;
        public String partition;
        /**
         * The only field marked as possibly null.
         */
        public @Nullable String scenarioName;
    }
}
