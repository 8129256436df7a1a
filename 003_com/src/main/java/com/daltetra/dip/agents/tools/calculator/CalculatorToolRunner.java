/*
 * Evaluates the model's "formula" argument as an expression against a one-row in-memory table and
 * returns the value as a string under "result". The table holds six boolean columns named after
 * common spellings of true and false, so those names have boolean values inside the formula.
 */
package com.daltetra.dip.agents.tools.calculator;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.expressions.ExpressionError;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalculatorToolRunner implements AgentToolRunner {

    private final AuthCtx authCtx;
    private final CalculatorTool.Params params;

    public CalculatorToolRunner(DSSAuthCtx authCtx, AgentTool at) {
        // Only the params are read from the tool, and they have no fields, so a result depends on
        // the input alone.
        this.authCtx = authCtx;
        this.params = at.getParamsCopyAs(CalculatorTool.Params.class);
    }

    @Override
    public void init() throws Exception {
        // do nothing
    }

    /**
     * The expression returns evaluation errors as an ExpressionError value instead of throwing, so
     * they are turned into an IllegalArgumentException with the error's text here. A null value
     * becomes an empty string, and any other value is reported through toString, so "result" is
     * always a string.
     */
    @Override
    public AgentToolOutput run(AgentToolInput input) throws Exception {
        final String formula = safeReadStringArgument(input, "formula");
        final Object result = evaluateWithMappedBooleans(formula);
        JF.ObjectBuilder response = JF.obj();
        AgentToolOutput ret = new AgentToolOutput();
        if (result instanceof ExpressionError) {
            throw new IllegalArgumentException(((ExpressionError) result).toString());
        } else if (result == null) {
            ret.output = response.with("result", "").get();
        } else {
            ret.output = response.with("result", result.toString()).get();
        }

        return ret;
    }

    // Allow "True" and "False" (with quotes) as boolean values
    // Allow lowercase and uppercase 'true' and 'false' (with quotes)
    private static Object evaluateWithMappedBooleans(String formula) {
        // Each name goes into the schema as a BOOLEAN column and into the table as a column
        // holding "True" or "False" in the single row. The schema and the row must therefore list
        // the same names.
        final Schema schema = new Schema();
        final MemTable table = new MemTable();
        MemRow row = new MemRow(table);
        List<String> trueStrings = new ArrayList<>(Arrays.asList("True", "true", "TRUE"));
        for (String trueString : trueStrings) {
            schema.addColumn(new SchemaColumn(trueString, Type.BOOLEAN));
            final MemColumn col = table.column(trueString);
            row.put(col, "True");
        }
        List<String> falseStrings = new ArrayList<>(Arrays.asList("False", "false", "FALSE"));
        for (String falseString : falseStrings) {
            schema.addColumn(new SchemaColumn(falseString, Type.BOOLEAN));
            final MemColumn col = table.column(falseString);
            row.put(col, "False");
        }
        // setColumnFactory ties column lookups to this table, and evaluate runs against the one
        // row built above. A new table is built on every call, so no state carries over between
        // formulas.
        final Expression expression = new Expression(formula, schema);
        expression.setColumnFactory(table);
        return expression.evaluate(row);
    }

    @Override
    public void close() throws Exception {
        // Nothing to close
    }

    private static DKULogger logger = DKULogger.getLogger("dku.genai.agents.tools.calculator");
}
