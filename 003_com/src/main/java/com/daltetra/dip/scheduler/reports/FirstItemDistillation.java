/*
 * Keeps one ReportItem that matches an optional item class and an optional outcome, then publishes
 * variables about it under a name prefix. handle receives report items and stores a matching one.
 * getResult reads the stored item and, depending on whether its target is a scenario, a scenario
 * step or a jobs target, adds display-name and related variables to a VariableLookup. Nothing is
 * published if no item matched.
 */
package com.daltetra.dip.scheduler.reports;

import com.daltetra.dip.server.notifications.VariableLookup;

import java.util.HashMap;
import java.util.Map;

public class FirstItemDistillation implements DistillationUnit {
    private final Class<? extends ReportItem> reportItemClazz;
    private final ReportItem.Outcome outcome;
    /**
     * Set by handle and null until a matching item arrives.
     */
    private ReportItem first;
    private String prefix;

    public FirstItemDistillation(Class<? extends ReportItem> reportItemClazz, ReportItem.Outcome outcome, String variablePrefix) {
        this.reportItemClazz = reportItemClazz;
        this.outcome = outcome;
        this.prefix = variablePrefix;
    }

    @Override
    public void getResult(VariableLookup lookup) {
        if (first == null) return;
        ReportTargetItem target = first.getTargetItem();
        // A missing info map is treated as empty, so the lookups below return null instead of
        // throwing.
        Map<String, Object> info = first.info != null ? first.info : new HashMap<>();

        if (target instanceof ReportTargetItem.ScenarioItem){
            ReportTargetItem.ScenarioItem scenarioItem = (ReportTargetItem.ScenarioItem) target;
            // Scenario related variables
            lookup.addVariable(prefix + "ProjectKey", scenarioItem.projectKey);
            lookup.addVariable(prefix + "Id", scenarioItem.scenarioId);

            // Scenario name: display name in case of deleted scenario
            if (info.get("deleted")!=null){
                lookup.addVariable(prefix + "DisplayName", "deleted scenario " + scenarioItem.scenarioId + " in " + scenarioItem.projectKey);
            } else {
                lookup.addVariable(prefix + "Name", info.get("name"));
                lookup.addVariable(prefix + "DisplayName", info.get("name") + " in " + scenarioItem.projectKey);
            }
        } else if (target instanceof ReportTargetItem.ScenarioStepItem) {
            ReportTargetItem.ScenarioStepItem stepItem = (ReportTargetItem.ScenarioStepItem) target;
            // Display name for step
            if (info.get("scenarioDeleted")!=null){
                lookup.addVariable(prefix + "DisplayName", "step from deleted scenario " + stepItem.scenarioId + " in " + stepItem.projectKey);
            } else {
                // Step name, or a placeholder when the step is unnamed
                Object name = info.get("name");
                // For example, a step with no name becomes *unnamed*, giving a DisplayName like
                // "*unnamed* in scenario X in PROJ"; a missing scenarioName is printed as null by
                // string concatenation.
                name = name != null ? name.toString() : "*unnamed*";
                lookup.addVariable(prefix + "Name", name);
                lookup.addVariable(prefix + "DisplayName", name + " in scenario " + info.get("scenarioName") + " in " + stepItem.projectKey);
            }
            // The step and jobs branches also publish the item itself under the bare prefix; the
            // scenario branch does not.
            lookup.addVariable(prefix, first);
        } else if (target instanceof ReportTargetItem.JobsItem) {
            // This branch casts the stored item to ReportItem.JobExecuted and uses its jobId as
            // the display name.
            lookup.addVariable(prefix + "DisplayName", ((ReportItem.JobExecuted) first).jobId);
            lookup.addVariable(prefix, first);
        }
    }

    @Override
    public void handle(ReportItem item) {
        // A null class or a null outcome matches anything; with a non-null outcome, the item's
        // outcome must be the same enum constant.
        boolean itemClazzOk = reportItemClazz == null || reportItemClazz.isInstance(item);
        boolean outcomeOk = outcome == null || outcome == item.getOutcome();
        if (itemClazzOk && outcomeOk) {
            first = item;
        }
    }
}
