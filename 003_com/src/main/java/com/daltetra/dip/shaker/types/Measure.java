/*
 * Spots quantities with a weight, length, area, volume or capacity unit and, through normalize,
 * rewrites them in grams, metres or litres. One regex serves both the low detection score and
 * normalize, whose groups feed the number parser and the Unit table.
 */
package com.daltetra.dip.shaker.types;

import com.daltetra.dip.utils.FastSafePatternMatcher;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Measure extends AbstractAnumMeaning {
    /**
     * Group 1 is the number, group 2 the unit, and group 3 a length unit when it may carry an
     * exponent of 2 or 3.
     */
    private static final Pattern MEASURE_REX = Pattern.compile("(\\d*[.,]?\\d+)\\s*(lbs?|oz|mg|g|kg|ton|mm|fl oz|ml|(cm|dm|m|km)[23]?|l|dl|cl)", Pattern.CASE_INSENSITIVE);
    private static final NumberFormat FORMATTER = NumberFormat.getNumberInstance(Locale.FRENCH);
    // TODO: other locales ?

    private static final FastSafePatternMatcher MATCHER = new FastSafePatternMatcher(MEASURE_REX);

    /**
     * Base units have a null target; the others give the factor to their base, e.g. kg is 1000 g.
     */
    enum Unit {
        g(null, 1.),
        mg(g, 0.001),
        kg(g, 1000.),
        ton(g, 1e6),
        lb(g, 453.59237),
        lbs(g, 453.59237),
        oz(g, 28.3495231),
        m(null, 1.),
        mm(m, 0.001),
        cm(m, 0.01),
        dm(m, 0.1),
        km(m, 1000.),
        l(null, 1.),
        floz(l, 0.0295735296),
        dl(l, 0.1),
        cl(l, 0.01),
        ml(l, 0.001),
        ;

        Unit target;
        double multiplier;

        Unit(Unit target, double multiplier) {
            this.target = target;
            this.multiplier = multiplier;
        }
    }

    /** Parse a number as a plain double first, then with the French locale */
    public static double parseDouble(String val) {
        try {
            return Double.parseDouble(val);
        } catch (Exception e) {
            try {
                // "1,5" fails Double.parseDouble but parses as 1.5 with the French format.
                java.lang.Number n = FORMATTER.parse(val);
                return n.doubleValue();
            } catch (Exception ee) {
                return Double.NaN;
            }
        }
    }

    public static String normalize(String val) {
        Matcher m = MEASURE_REX.matcher(val);
        if(!m.find()) return null;
        double v = parseDouble(m.group(1));
        // Lower-casing and dropping spaces turn "fl oz" into the constant floz.
        String unit = m.group(2).toLowerCase().replace(" ", "");
        int pow = 1;
        // For "3 km2": pow is 2, unit becomes km, and the result is 3000000.0m2, from 3 times 1000
        // squared.
        if(m.group(3) != null && unit.length() > m.group(3).length()) {
            // Area and volume units such as "cm2" or "m3" keep their exponent in the result.
            pow = unit.charAt(unit.length() - 1) - '0';
            unit = m.group(3).toLowerCase();
        }
        Unit u = Unit.valueOf(unit);
        String suffix = pow > 1 ? ""+pow : "";
        if(u.target == null) {
            return ""+v+u.toString()+suffix;
        } else {
            return ""+(v * Math.pow(u.multiplier, pow))+u.target.toString()+suffix;
        }
    }

    @Override
    public double detects(String val) {
        if (val == null)    return 0;
        if (val.length() > 100) return 0;
        // A unit found anywhere scores only 0.009.
        if (MATCHER.find(val))  return 0.009;
        return 0;
    }
}
