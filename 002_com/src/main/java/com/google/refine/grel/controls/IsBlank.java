/*
 * Supplies the test and documentation for a blank check. The inherited IsTest base calls test with
 * one value, and the result is the negation of ExpressionUtils.isNonBlankData, so this control and
 * IsNonBlank always disagree on the same input.
 */
package com.google.refine.grel.controls;

import com.daltetra.dip.i18n.LocalizedString;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;

public class IsBlank extends IsTest {

    @Override
    protected LocalizedString getDescription() {
        return new LocalizedString("GREL.FUNCTION.IsBlank.DOCUMENTATION",
                "Returns whether <code>o</code> is null or an empty string. It returns true when value is null or empty (\"\").<br/>It does not consider a string made of blank spaces as blank; it considers an expression with an error as blank.");
    }

    @Override
    protected boolean test(Object o) {
        return !ExpressionUtils.isNonBlankData(o);
    }

    @Override
    public Documentation getDocumentation() {
        // Extends the inherited documentation with examples; a string of one space is not blank
        // here, while a failing call such as abs("a") is.
        return super.getDocumentation()
                .withExample(Example.with("\"\"").returns("true"))
                .withExample(Example.with("\" \"").returns("false"))
                .withExample(Example.with("abs(\"a\")").returns("true"));
    }

}
