/*
 * Describes a calculator agent tool that evaluates a GREL formula given by the model. META
 * supplies a long prompt text listing the operators, functions, boolean and date conventions the
 * model may use, an input schema with one required string "formula", and a confirmation text shown
 * before a call. buildRunner hands the evaluation itself to CalculatorToolRunner. Params has no
 * fields, so the tool has no settings beyond those on AgentTool, such as
 * additionalDescriptionForLLM.
 */
package com.daltetra.dip.agents.tools.calculator;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolParams;
import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.agents.tools.utils.JsonSchema;
import com.daltetra.dip.agents.tools.utils.JsonSchemaElement;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CalculatorTool {

    /**
     * Tool type id "GRELCalculator". The instance is shared and keeps no per-tool state.
     */
    public static final AgentToolMeta META = new AgentToolMeta(false) {

        @Override
        public String getType() {
            return "GRELCalculator";
        }

        public Class<? extends AgentToolParams> paramsClass() {
            return Params.class;
        }

        // No dependencies are reported, whatever the settings; each call returns a new empty list.
        public List<SavedModel.AgentDependency> getDependencies(AgentTool tool) {
            return new ArrayList<>();
        }

        // The description is a fixed guide, built up line by line, that tells the model the
        // formula syntax. Its worked examples, such as diff giving 5 for two dates five days
        // apart, show argument order and units.
        public AgentToolMeta.ToolDescriptor getResultingDescriptor(AuthCtx authCtx, String projectKey, AgentTool tool, JsonObject context) throws Exception {
            TransactionContext.assertNoAttachedTransaction();
            AgentToolMeta.ToolDescriptor td = new AgentToolMeta.ToolDescriptor(tool.name);

            td.description = "Computes a GREL (Google Refine Expression Language) formula. In this description you can find information about different types of operators and functions available in the formula language. \n";
            td.description = td.description + "You can use regular math operators: +, -, *, / ; and math functions like: abs(a), ceil(a), floor(a), round(a), mod(a, b), pow(a, b), sqrt(a), sin(a), cos(a), log(a), ln(a), exp(a) which is the exponential of a number with the base 'e', min(a, b, ...), max(a, b, ...), avg(a, b, ...), gcd(a, b), lcm(a, b), degrees(angleInRadians), radians(angleInDegrees), PI(), combin(n, k), fact(n), dec2hex(n), hex2dec(n) \n";
            // This boolean rule matches CalculatorToolRunner, which declares True, true, TRUE,
            // False, false and FALSE as boolean columns when it evaluates a formula.
            td.description = td.description + "You can use “True” and “False”, with quotes, as boolean values for true and false. You can use boolean operators && and ||; and comparison operators like >, <, ==, != ; You MUST use quotes, for example: \"True\" || \"False\" which evaluates to \"True\"\n";
            td.description = td.description + "Use the ISO 8601 format to provide dates to the following date functions: now(), datePart(date d, string part, [timezone]), diff(date d1, date d2, [string unit]), inc(date d, number value, string unit), asDatetimeTz(object o, [format]) \n";
            td.description = td.description + "For example inc('2020-04-15T00:00:00.000Z', -3, 'week') will return 2020-03-25T00:00:00.000Z and the function diff('2020-04-15T00:00:00.000Z', '2020-04-10T00:00:00.000Z', 'days') will return 5 because the first date is 5 days later compared to the second date. \n";
            td.description = td.description + "You can use geometry functions like: geoBuffer(geometry geom, double distance, [int quadrantSegment]) -> string, geoContains(geometry geomA, geometry geomB) -> bool, geoSimplify(geometry geom, double toleranceDistance) -> string, geoDistance(geopoint geoPointA, geopoint geoPointB, string unit) -> number\n";
            td.description = td.description + "For example: geoContains(\"POLYGON((0 0,3 0,0 3,0 0))\", \"POINT(1 1)\") will return \"True\"";

            // User-written extra text is appended after a blank gap, below the built-in guide.
            if (StringUtils.isNotBlank(tool.additionalDescriptionForLLM)) {
                td.description += "\n\n" + tool.additionalDescriptionForLLM;
            }

            td.inputSchema = JsonSchema.newObject("https://daltetra.com/agents/tools/grel/calculator/input", "Calculate a mathematical formula");
            // The single "formula" argument is marked required, and the runner reads it under the
            // same key.
            td.inputSchema.properties.put("formula", JsonSchemaElement.string("The GREL formula to compute"));
            td.inputSchema.withRequired("formula");
            return td;
        }

        @Override
        public AgentToolMeta.ToolCallDescription getToolCallDescription_NT(AuthCtx authCtx, String projectKey, AgentTool tool, LLMClient.FunctionTool descriptor,
                                                                           AgentToolRunner.AgentToolInput input) {
            TransactionContext.assertNoAttachedTransaction();
            final TranslationService ts = SpringUtils.getBean(TranslationService.class);

            String description = ts.translate("AGENT_TOOLS.CALCULATOR.CONFIRM", "I'm about to call the calculator tool to perform the mathematical operation described by the following formula.");
            description += "\n\n";
            description += ts.translate("AGENT_TOOLS.CONFIRM_PROCEED", "Do you want to proceed?");
            return new AgentToolMeta.ToolCallDescription(description);
        }

        @Override
        public AgentToolRunner buildRunner(AuthCtx authCtx, String projectKey, AgentTool tool, boolean devKernel) throws Exception {
            return new CalculatorToolRunner((DSSAuthCtx) authCtx, tool);
        }
    };

    /**
     * Empty settings class; it gives paramsClass and getParamsCopyAs a type to read the tool's
     * params as.
     */
    public static class Params implements AgentToolParams {
    }
}
