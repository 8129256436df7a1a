package com.daltetra.dip.shaker.types;

/**
 * Integers in the range of Java longs, written in plain decimal ("-12", "0042"). The detector
 * remembers whether any value it accepted had leading zeros, which type inference reads to keep
 * such columns (identifiers, codes) as text.
 */
public class LongMeaning extends AbstractLongMeaning {

    private boolean zeroLeadingIntegers;

    @Override
    public String getMeaningId() {
        return "LongMeaning";
    }

    @Override
    public long longValue(String val) {
        if (val == null || val.isEmpty() || val.length() > 20) {
            return Long.MAX_VALUE;
        }
        try {
            return Long.parseLong(val);
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Reads an integer written loosely: surrounding spaces, or a decimal form of an integral
     * value ("12.0", "1e3"). Throws NumberFormatException for anything else.
     */
    public long permissiveLongValue(String val) {
        String v = val.trim();
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            double d = Double.parseDouble(v);
            if (Double.isInfinite(d) || d != Math.rint(d)
                    || d >= (double) Long.MAX_VALUE || d < (double) Long.MIN_VALUE) {
                throw new NumberFormatException("Not an integer: " + val);
            }
            return (long) d;
        }
    }

    /** 0.5 for an integer, with a leading zero ("007", "-01") noted, else 0. */
    @Override
    public double detects(String val) {
        if (longValue(val) == Long.MAX_VALUE) {
            return 0;
        }
        int start = val.charAt(0) == '-' || val.charAt(0) == '+' ? 1 : 0;
        if (val.length() - start > 1 && val.charAt(start) == '0') {
            zeroLeadingIntegers = true;
        }
        return 0.5;
    }

    public boolean hasZeroLeadingIntegers() {
        return zeroLeadingIntegers;
    }
}
