/*
 * Builds a data-preparation script that tags each row with the name of a matching filter, along
 * with the schema that script outputs. generateScriptData builds the steps and the schema
 * separately from the same Request. The steps must run in order: create the output column with a
 * default, apply one override per filter, then keep only that column.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.processors.AppliesToProcessor;
import com.daltetra.dip.shaker.processors.expr.CreateColumnWithGREL;
import com.daltetra.dip.shaker.processors.filtering.ColumnsSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OverridesHelper {

    public static class Request {
        List<FilterData> filters;
        String outputColumn;
        String defaultOverrideValue;

        public static class FilterData {
            String name;
            FilterDesc filter;
        }
    }

    public static class Response {
        /**
         * Steps run in list order. Each override step reads the output column that the step before
         * it wrote.
         */
        List<ScriptStep> steps;
        Schema outputSchema;
    }

    public static Response generateScriptData(Request request) {
        Response res = new Response();
        res.steps = generateStepsFromFilters(request);
        res.outputSchema = generateOutputSchemaFromFilters(request);
        return res;
    }

    /**
     * Steps: create the output column with the default value, apply one override per filter,
     * then keep only the output column
     */
    private static List<ScriptStep> generateStepsFromFilters(Request request) {
        List<ScriptStep> steps = new ArrayList<>();

        // This step must come first, because every override expression reads the output column and
        // so needs it to exist already.
        steps.add(getStepOutputColumnWithDefaultValue(request.outputColumn, request.defaultOverrideValue));
        steps.addAll(getStepForOverrides(request.filters, request.outputColumn));
        steps.add(getStepKeepOnlyOutputColumn(request.outputColumn));

        return steps;
    }

    private static ScriptStep getStepOutputColumnWithDefaultValue(String outputColumn, String defaultOverrideValue) {
        final CreateColumnWithGREL.Parameter createColParams = new CreateColumnWithGREL.Parameter();
        createColParams.column = outputColumn;
        // GREL string literal
        createColParams.expression = defaultOverrideValue == null ? "'null'"
                : FilterDescUtils.getGrelQuotedString(defaultOverrideValue);
        return ProcessorScriptStep.ofType(CreateColumnWithGREL.META).withParams(createColParams);
    }

    private static List<ScriptStep> getStepForOverrides(List<Request.FilterData> filters, String outputColumn) {
        List<ScriptStep> steps = new ArrayList<>();
        // Each step rewrites the whole column, so the overrides chain together. A row matching
        // filters A and then B ends up with B's name, and a row matching none keeps the default.
        // The filters list must not be null, and an empty list leaves only the default.
        for (Request.FilterData filterData : filters) {
            final com.daltetra.dip.shaker.processors.expr.CreateColumnWithGREL.Parameter formulaParams = new CreateColumnWithGREL.Parameter();
            formulaParams.column = outputColumn;
            String escapedFilterName = FilterDescUtils.getGrelQuotedString(filterData.name);
            // The output column is put in unquoted as the else branch, so rows that fail this
            // filter keep the value an earlier step gave them.
            formulaParams.expression = "if(" + FilterDescUtils.getFilterRepr(filterData.filter) + ", " + escapedFilterName + ", " + outputColumn + ")";
            steps.add(ProcessorScriptStep.ofType(CreateColumnWithGREL.META).withParams(formulaParams));
        }
        return steps;
    }

    private static ScriptStep getStepKeepOnlyOutputColumn(String outputColumn) {
        ColumnsSelector.Parameter selectorParams = new ColumnsSelector.Parameter();
        // With keep set to true and the scope set to COLUMNS, every column except the output
        // column is dropped.
        selectorParams.keep = true;
        selectorParams.appliesTo = AppliesToProcessor.AppliesTo.COLUMNS;
        selectorParams.columns = Collections.singletonList(outputColumn);
        return ProcessorScriptStep.ofType(ColumnsSelector.META).withParams(selectorParams);
    }

    private static Schema generateOutputSchemaFromFilters(Request request) {
        // STRING holds for every row, because each value written is either the quoted default or a
        // quoted filter name.
        SchemaColumn column = new SchemaColumn(request.outputColumn, Type.STRING);
        Schema schema = new Schema();
        schema.addColumn(column);
        return schema;
    }
}
