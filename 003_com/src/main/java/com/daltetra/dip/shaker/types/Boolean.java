/*
 * Recognises boolean-like strings through a shared, case-insensitive table that maps each token to
 * a value and a detection score, and parses them strictly or leniently. Each detects call also
 * records on the instance whether true values, false values or tokens other than "true" and
 * "false" were seen. The two query methods therefore report over every value scanned so far.
 */
package com.daltetra.dip.shaker.types;

import java.util.HashMap;
import java.util.Map;

public class Boolean extends AbstractAnumMeaning {
    static  class ValidBoolean {
        boolean val;
        double score;
        ValidBoolean(boolean val, double score) {
            this.val = val;
            this.score = score;
        }
    }
    /**
     * Keys are lowercase. parse, parseNoFail and detects lowercase their input before the lookup,
     * but opposite does not.
     */
    private static Map<String, ValidBoolean> data = new HashMap<String, ValidBoolean>();
    /**
     * Only detects sets these flags and nothing resets them, so they accumulate for the life of
     * the instance.
     */
    private boolean detectedNeg;
    private boolean detectedPos;
    private boolean detectedNonLiteral;
    static {
        data.put("true", new ValidBoolean(true, 0.7));
        data.put("false", new ValidBoolean(false, 0.7));
        data.put("yes", new ValidBoolean(true, 0.2));
        data.put("no", new ValidBoolean(false, 0.2));
        data.put("1", new ValidBoolean(true, 0.2));
        data.put("0", new ValidBoolean(false, 0.2));
        data.put("y", new ValidBoolean(true, 0.1));
        data.put("n", new ValidBoolean(false, 0.1));
        data.put("t", new ValidBoolean(true, 0.1));
        data.put("f", new ValidBoolean(false, 0.1));
        data.put("o", new ValidBoolean(true, 0.1));
    }

    public static String opposite(String b) {
        ValidBoolean vb = data.get(b);
        if (vb == null) {
            return null;
        } else {
            // Concatenation yields the string "true" or "false"; for example, "yes" gives "false".
            return "" + (! vb.val);
        }
    }

    /**
     * Returns null instead of throwing when the input is null or unknown.
     */
    public java.lang.Boolean parseNoFail(String v) {
        if (v == null) return null;
        ValidBoolean vb = data.get(v.toLowerCase());
        if (vb == null) return null;
        return vb.val;
    }

    public boolean parse(String v) {
        if (v == null) throw new NumberFormatException("Invalid boolean data " + v);
        ValidBoolean vb = data.get(v.toLowerCase());
        if (vb == null) throw new NumberFormatException("Invalid boolean data " + v);
        return vb.val;
    }
    @Override
    public double detects(String v) {
        if(v==null || v.isEmpty()) return 0;
        ValidBoolean vb = data.get(v.toLowerCase());
        if(vb == null) return 0;
        if (vb.val) {
            detectedPos = true;
        } else {
            detectedNeg = true;
        }
        // Example: "Yes" scores 0.2 and sets both detectedPos and detectedNonLiteral, while "TRUE"
        // scores 0.7 and sets only detectedPos.
        if (!"true".equalsIgnoreCase(v) && !"false".equalsIgnoreCase(v)) {
            detectedNonLiteral = true;
        }

        return vb.score;
    }

    public boolean hasBothPositiveAndNegative() {
        return detectedNeg && detectedPos;
    }

    /** Whether a detected value was other than a literal "true" or "false", e.g. "yes" or "1" */
    public boolean hasNonLiteralTrueOrFalseValues() {
        return detectedNonLiteral;
    }
}
