/*
 * Plugs ExpressionUtils.isError into the IsTest base as a one-value test, adding a description and
 * one example in which a failing call reports true.
 */
package com.google.refine.grel.controls;

import com.daltetra.dip.i18n.LocalizedString;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;

public class IsError extends IsTest {

    @Override
    protected LocalizedString getDescription() {
        return new LocalizedString("GREL.FUNCTION.IsError.DOCUMENTATION", "Returns whether <code>o</code> is an error");
    }

    @Override
    protected boolean test(Object o) {
        // No null check is made here; whatever isError returns for null is the answer.
        return ExpressionUtils.isError(o);
    }

    @Override
    public Documentation getDocumentation() {
        return super.getDocumentation()
                .withExample(Example.with("abs(\"a\")").returns("true"));
    }

}
