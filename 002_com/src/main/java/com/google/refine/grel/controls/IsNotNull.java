/*
 * Implements a not-null check for the IsTest base that treats strings specially. A string passes
 * only if it holds a non-whitespace character, while any other value passes whenever it is
 * non-null. IsNull returns the opposite answer in each case.
 */
package com.google.refine.grel.controls;

import com.daltetra.dip.i18n.LocalizedString;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;

import org.apache.commons.lang.StringUtils;

public class IsNotNull extends IsTest {

    @Override
    protected LocalizedString getDescription() {
        return new LocalizedString("GREL.FUNCTION.IsNotNull.DOCUMENTATION",
                "Returns whether <code>o</code> is not null. "
                        + "It returns false when value is null or empty (\"\")."
                        + "<br/>"
                        + "It does not consider a string made of blank spaces as not null, "
                        + "and considers an expression with an error as not null."
        );
    }

    @Override
    protected boolean test(Object o) {
        // Strings go through commons-lang isNotBlank, so "" and "  " both give false while " a "
        // gives true.
        if (o instanceof String) {
            return StringUtils.isNotBlank((String) o);
        }
        // For non-strings only the null reference itself fails.
        return o != null;
    }

    @Override
    public Documentation getDocumentation() {
        return super.getDocumentation()
                .withExample(Example.with("\"\"").returns("false"))
                .withExample(Example.with("\" \"").returns("false"))
                .withExample(Example.with("abs(\"a\")").returns("true"));
    }

}
