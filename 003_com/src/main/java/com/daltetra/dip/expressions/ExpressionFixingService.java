/*
 * Rewrites GREL expression text by running a named fixup on a parsed Expression bound to a column
 * factory and the project's variables. The short overload uses the UDAF function registry
 * singleton.
 */
package com.daltetra.dip.expressions;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.refine.grel.ControlFunctionRegistry;
import com.google.refine.udaf.UdafControlFunctionRegistry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExpressionFixingService {
    @Autowired
    private VariablesService variablesService;
    
    public String fixExpression(String expression, String fixName, String projectKey,
            ColumnFactory cf) {
        // Defaults to the UDAF registry, so aggregate functions are recognised when the expression
        // is parsed.
        return fixExpression(expression, fixName, projectKey, cf, UdafControlFunctionRegistry.getInstance());
    }

    /**
     * Applies the named fixup to the expression, resolved against the given columns and the project's variables.
     */
    public String fixExpression(String expression, String fixName, String projectKey,
            ColumnFactory cf, ControlFunctionRegistry functionRegistry) {
        // Without a column factory the text is returned unchanged, and project variables are not
        // looked up.
        if (cf == null) {
            return expression;
        }

        VariablesContext vc = variablesService.getForProject(projectKey);

        Expression expr = new Expression(expression, functionRegistry);
        expr.setColumnFactory(cf);
        expr.setVariablesContext(vc);
        // The column factory and variables are set first so the fixup can resolve names against
        // them.
        expr.fixup(fixName);

        return expr.getString();
    }

}
