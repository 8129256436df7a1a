/*
 * Models a visual if / else-if / else rule as data: an IfThen pairs a FilterDesc condition with a
 * list of Actions, and the outer desc holds one if branch, ordered else-if branches and fallback
 * else actions. Each level has a selfReport that builds a Gson summary, walking from the desc
 * through its branches down to their actions. The summary leaves out the filter's value-bearing
 * fields and the formula text. TransformedVisualIfDesc is a second form in which each filter
 * becomes its string representation and each action is trimmed to the one field its operator uses.
 * The transient fields are skipped by Java serialization, and nothing in this class sets them.
 */
package com.daltetra.dip.shaker.processors.transform.visualif;

import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class VisualIfDesc implements Serializable{

    public enum ActionOperator {
        ASSIGN_VALUE("ASSIGN_VALUE"),
        ASSIGN_COLUMN("ASSIGN_COLUMN"),
        ASSIGN_FORMULA("ASSIGN_FORMULA");

        private final String repr;

        ActionOperator(String _repr) {
            this.repr = _repr;
        }

        /**
         * Searches the constants one by one, comparing repr. An unknown or null repr matches
         * nothing and throws, so callers must handle UnsupportedOperationException.
         */
        static public ActionOperator fromRepr(String repr) throws UnsupportedOperationException{
            for(VisualIfDesc.ActionOperator v : values()) {
                    if(v.repr.equals(repr)) {
                        return v;
                    }
                }
            throw new UnsupportedOperationException("Unknown operator : " + repr);
        }

        public String getRepr() {
            return repr;
        }
    }

    /**
     * The operator decides which one of value, column and formula counts; the other two may keep
     * leftover content until trimAction clears them.
     */
    public static class Action implements Serializable{
        public String outputColumnName;
        public ActionOperator operator;
        public @Nullable String value;
        public @Nullable String column;
        public @Nullable String formula;
        public transient @Nullable Expression expression;
        public transient @Nullable Column outputColumn;
        public transient @Nullable Column inputColumn;

        public Action(String outputColumnName, ActionOperator operator, String value, String column, String formula) {
            this.outputColumnName = outputColumnName;
            this.operator = operator;
            this.value = value;
            this.column = column;
            this.formula = formula;
        }

        /**
         * Reports only the operator and, for ASSIGN_FORMULA, the formula length, so the value,
         * column and formula text never appear. A null operator yields an empty object.
         */
        public JsonObject selfReport() {
            JsonObject report = new JsonObject();

            if (operator != null) {
                report.addProperty("operator", operator.getRepr());
                if (ActionOperator.ASSIGN_FORMULA.equals(operator)) {
                    JsonObject formulaJson = new JsonObject();
                    // A null or blank formula is reported as length 0, so "   " gives 0 rather
                    // than 3.
                    formulaJson.addProperty("formulaLength", StringUtils.defaultIfBlank(formula, "").length());
                    report.add("formula", formulaJson);
                }
            }

            return report;
        }
    }

    public static class IfThen implements Serializable {
        /**
         * Field names dropped from the filter report, so the report shows the filter's shape
         * without the literal values, columns or expressions it compares against.
         */
        private static Set<String> excludedFilterFields = Sets.newHashSet(
            "expression",
            "date","time","date2","time2","col","input","num","string","value"
        );

        public FilterDesc filter;
        public List<Action> actions;

        public IfThen(FilterDesc filter, List<Action> actions) {
            this.filter = filter;
            this.actions = actions;
        }

        /**
         * Requires a non-null actions list; unlike the outer selfReport, it checks neither the
         * list nor its entries for null.
         */
        public JsonObject selfReport() {
            JsonObject report = new JsonObject();
            report.add("filter", JSON.toJsonObjectExceptRecursive(this.filter, excludedFilterFields));

            JsonArray actionsJson = new JsonArray();
            report.add("actions", actionsJson);
            this.actions.forEach(action -> {
                actionsJson.add(action.selfReport());
            });

            return report;
        }
    }

    public IfThen ifThen;
    public List<IfThen> elseIfThens;
    public List<Action> elseActions;

    public transient @Nullable VariablesContext expressionVariablesContext;

    /**
     * Leaves out ifThen when it is null and each list when it is null or empty; null entries
     * inside the lists are skipped rather than reported.
     */
    public JsonObject selfReport() {
        JsonObject report = new JsonObject();

        if (this.ifThen != null) {
            report.add("ifThen", this.ifThen.selfReport());
        }

        if (this.elseIfThens != null && !this.elseIfThens.isEmpty()) {
            JsonArray elseIfThensJson = new JsonArray();
            for (VisualIfDesc.IfThen elseIfThen : this.elseIfThens) {
                if (elseIfThen != null) {
                    elseIfThensJson.add(elseIfThen.selfReport());
                }
            }
            report.add("elseIfThens", elseIfThensJson);
        }

        if (this.elseActions != null && !this.elseActions.isEmpty()) {
            JsonArray elseActionsJson = new JsonArray();
            for (VisualIfDesc.Action elseAction : this.elseActions) {
                if (elseAction != null) {
                    elseActionsJson.add(elseAction.selfReport());
                }
            }
            report.add("elseActions", elseActionsJson);
        }

        return report;
    }

    /**
     * Starts with an enabled, distinct filter that has empty UI data, plus empty action and branch
     * lists, so callers can add to every list without null checks.
     */
    public VisualIfDesc () {
        FilterDesc filter = new FilterDesc();
        filter.uiData = new FilterDesc.FilterUiData();
        filter.distinct = true;
        filter.enabled = true;
        ifThen = new IfThen(filter,new ArrayList<Action>());
        elseIfThens = new ArrayList<IfThen>();
        elseActions = new ArrayList<Action>();
    }


    /**
     * Transformed version of a VisualIf desc. Use to store the filter as a string instead of a FilterDesc object
     */
    public static class TransformedVisualIfDesc implements Serializable{
        public TransformedIfThen ifThen;
        public List<TransformedIfThen> elseIfThens;
        public List<Action> elseActions;

        public static class TransformedIfThen implements Serializable{
            public String filterRepr;
            public List<Action> actions;
            public TransformedIfThen(String filterRepr, List<Action> actions){
                this.filterRepr = filterRepr;
                this.actions = actions;
            }
        }

        /**
         * The action lists and Action objects come from the source desc and are not copied, so
         * trimming them here also clears fields on the source's actions. The source's ifThen,
         * elseIfThens and elseActions must all be non-null.
         */
        public TransformedVisualIfDesc(VisualIfDesc visualIfDesc) {
            this.ifThen = new TransformedIfThen(
                FilterDescUtils.getFilterRepr(visualIfDesc.ifThen.filter),
                visualIfDesc.ifThen.actions
            );
            this.ifThen.actions.forEach(action -> trimAction(action));
            this.elseIfThens = new ArrayList<>();
            visualIfDesc.elseIfThens.forEach(elseIfThen -> {
                TransformedIfThen rep = new TransformedIfThen(
                    FilterDescUtils.getFilterRepr(elseIfThen.filter),
                    elseIfThen.actions
                );
                rep.actions.forEach(action -> trimAction(action));
                this.elseIfThens.add(rep);
            });
            this.elseActions = visualIfDesc.elseActions;
            this.elseActions.forEach(action -> trimAction(action));
        }

        /**
         * Clears the two fields the operator does not use, so an ASSIGN_COLUMN action keeps only
         * column. The operator must be non-null, because switching on a null enum throws
         * NullPointerException.
         */
        public void trimAction(VisualIfDesc.Action action) {
            switch(action.operator) {
                case ASSIGN_COLUMN:
                    action.value = null;
                    action.formula = null;
                    break;
                case ASSIGN_FORMULA:
                    action.value = null;
                    action.column = null;
                    break;
                case ASSIGN_VALUE:
                    action.formula = null;
                    action.column = null;
                    break;
            }
        }
    }

}
