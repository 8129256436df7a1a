/*
 * Parses Kubernetes quantity strings such as "500m", "1.5Gi" or "2e3" into one BigDecimal in base
 * units. The constructor checks the string against a pattern, splits it into a numeric part and a
 * suffix, and multiplies the number by that suffix's coefficient. Subclasses read the final number
 * field to convert it further.
 */
package com.daltetra.dip.containers.exec.kubernetes;

import com.daltetra.dip.utils.ImmutableValueObject;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class KubernetesMetricQuantityBase extends ImmutableValueObject {

    /**
     * Number can be expressed in a certain magnitude with a specific coefficient.
     * It is the coefficient of a magnitude that the KubernetesMetricQuantityBase is using.
     */
    private static final Map<String, BigDecimal> MAGNITUDE_COEFFICIENT = ImmutableMap.<String, BigDecimal>builder()
            .put("", BigDecimal.ONE)
            .put("n", BigDecimal.ONE.divide(BigDecimal.TEN.pow(9)))
            .put("u", BigDecimal.ONE.divide(BigDecimal.TEN.pow(6)))
            .put("m", BigDecimal.ONE.divide(BigDecimal.TEN.pow(3)))
            .put("k", BigDecimal.TEN.pow(3))
            .put("M", BigDecimal.TEN.pow(6))
            .put("G", BigDecimal.TEN.pow(9))
            .put("T", BigDecimal.TEN.pow(12))
            .put("P", BigDecimal.TEN.pow(15))
            .put("E", BigDecimal.TEN.pow(18))
            .put("Ki", BigDecimal.valueOf(2L).pow(10))
            .put("Mi", BigDecimal.valueOf(2L).pow(20))
            .put("Gi", BigDecimal.valueOf(2L).pow(30))
            .put("Ti", BigDecimal.valueOf(2L).pow(40))
            .put("Pi", BigDecimal.valueOf(2L).pow(50))
            .put("Ei", BigDecimal.valueOf(2L).pow(60))
            .build();

    /**
     * Group 1 holds digits with an optional fraction and an optional lowercase exponent whose
     * digits start with 1 to 9. Group 2 holds the suffix, where empty means no suffix. "1E"
     * therefore reads as exa (10^18), not as an exponent. An empty string matches the pattern but
     * then fails in the BigDecimal constructor with NumberFormatException.
     */
    private static final Pattern VALID_VALUE_PATTERN = Pattern.compile("^([0-9]*(?:\\.[0-9]+)?(?:e(?:-?[1-9]+[0-9]*))?)(|n|u|m|k|M|G|T|P|E|Ki|Mi|Gi|Ti|Pi|Ei)$");

    /**
     * In its base standard form, i.e. without any magnitude.
     */
    protected final BigDecimal number;

    /**
     * Rounds to two decimal places, half up, before converting, so 0.125 becomes 0.13.
     */
    public float getAsFloat() {
        return getAsFloat(2, RoundingMode.HALF_UP);
    }

    /**
     * Rounding is applied to the exact BigDecimal before the float conversion, so the float can
     * still carry binary rounding error.
     */
    public float getAsFloat(int decimalPlacesCount, RoundingMode roundingMode) {
        return number.setScale(decimalPlacesCount, roundingMode).floatValue();
    }

    public KubernetesMetricQuantityBase(final String value) {
        final Matcher matcher = VALID_VALUE_PATTERN.matcher(value);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Bad value format: " + value);
        }

        // Only the numeric part is uppercased; the suffix keeps its case because m (milli) and M
        // (mega) differ.
        final String quantityWithoutUnit = matcher.group(1).toUpperCase();
        final String unit = matcher.group(2);

        final BigDecimal parsedNumberWithoutUnit = new BigDecimal(quantityWithoutUnit);
        // Example: for "1.5Gi" the coefficient is 2^30, so the stored number is 1.5 × 1073741824 =
        // 1610612736.
        final BigDecimal coef = MAGNITUDE_COEFFICIENT.get(unit);

        if (coef == null) {
            throw new RuntimeException("Unreachable code"); // Would have been rejected by matcher earlier on
        }

        // Example: "250m" gives 250 × 0.001 = 0.250.
        this.number = parsedNumberWithoutUnit.multiply(coef);
    }
}
