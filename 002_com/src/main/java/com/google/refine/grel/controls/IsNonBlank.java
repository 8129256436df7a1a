/*
 * Defines the non-blank check for the IsTest base. test delegates entirely to
 * ExpressionUtils.isNonBlankData, which makes it the exact complement of IsBlank, and
 * getDocumentation appends examples for the empty string, a single space and a failing call.
 */
package com.google.refine.grel.controls;

import com.daltetra.dip.i18n.LocalizedString;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;

public class IsNonBlank extends IsTest {

    @Override
    protected LocalizedString getDescription() {
        return new LocalizedString("GREL.FUNCTION.IsNonBlank.DOCUMENTATION",
                "Returns whether <code>o</code> is non-null or a not-empty string. "
                        + "It returns false when value is null or empty (\"\").<br/>"
                        + "It considers a string made of blank spaces as NonBlank; it considers an expression with an error as blank");
    }

    @Override
    protected boolean test(Object o) {
        // Nothing is done locally for strings, unlike IsNotNull; strings and non-strings alike are
        // judged by isNonBlankData.
        return ExpressionUtils.isNonBlankData(o);
    }

    @Override
    public Documentation getDocumentation() {
        return super.getDocumentation()
                .withExample(Example.with("\"\"").returns("false"))
                .withExample(Example.with("\" \"").returns("true"))
                .withExample(Example.with("abs(\"a\")").returns("false"));
    }

}
