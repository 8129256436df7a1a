/*
 * Decides, for the IsTest base, whether a value is a Number or a string made of digits only.
 */
package com.google.refine.grel.controls;

import com.daltetra.dip.i18n.LocalizedString;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class IsNumeric extends IsTest {

    @Override
    protected LocalizedString getDescription() {
        return new LocalizedString("GREL.FUNCTION.IsNumeric.DOCUMENTATION",
                "Returns whether <code>o</code> can represent a number");
    }

    @Override
    protected boolean test(Object o) {
        if (o instanceof Number) {
            return true;
        }
        // null stays null and fails; other values are checked as text, so "42" passes but "-1" and
        // "1.5" fail for their sign and point.
        String s = Objects.toString(o, null);
        return StringUtils.isNumeric(s);
    }

}
