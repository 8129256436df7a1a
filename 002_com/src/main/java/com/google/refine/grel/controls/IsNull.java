/*
 * Implements a null check for the IsTest base that also counts empty and whitespace-only strings
 * as null. For every input it returns the exact opposite of IsNotNull, since each branch negates
 * the matching one there.
 */
package com.google.refine.grel.controls;

import com.daltetra.dip.i18n.LocalizedString;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Example;

import org.apache.commons.lang.StringUtils;

public class IsNull extends IsTest {

    @Override
    protected LocalizedString getDescription() {
        return new LocalizedString("GREL.FUNCTION.IsNull.DOCUMENTATION",
                "Returns whether <code>o</code> is null or an empty string. "
                + "It returns true when value is null or empty (\"\")."
                + "<br/>"
                + "It considers a string made of blank spaces as null, "
                + "and does not consider an expression with an error as null."
        );
    }

    @Override
    protected boolean test(Object o) {
        if (o instanceof String) {
            // commons-lang isBlank is true for "", " " and a tab or newline alone, and false as
            // soon as any non-whitespace character appears.
            return StringUtils.isBlank((String) o);
        }
        // Any non-string value is null only when it is the null reference itself.
        return o == null;
    }

    @Override
    public Documentation getDocumentation() {
        return super.getDocumentation()
                .withExample(Example.with("\"\"").returns("true"))
                .withExample(Example.with("\" \"").returns("true"))
                .withExample(Example.with("abs(\"a\")").returns("false"));
    }

}
