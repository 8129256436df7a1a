package com.daltetra.dip.shaker.processors.expr;

import com.google.gson.JsonArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the numbers written in a text, in order. A number may have a sign, thousands separators
 * and a decimal separator (comma, dot, or guessed), and with replaceMultipliers a "k" or "m"
 * suffix that multiplies it by 1000 or 1000000.
 */
public class ExtractNumbersAlgorithm {

    public static class Parameter implements Serializable {
        private static final long serialVersionUID = -1L;
        public ExtractNumbers.LabelledDecimalDelimiter delimiter = ExtractNumbers.LabelledDecimalDelimiter.BEST_GUESS;
        public boolean replaceMultipliers = false;
    }

    private static final Pattern NUMBER = Pattern.compile("[-+]?\\d[\\d.,]*(\\s?[kKmM](?![\\p{L}\\d]))?");

    private final Parameter params;

    public ExtractNumbersAlgorithm(Parameter params) {
        this.params = params;
    }

    /** The first number of the text, or null when there is none */
    public Double processForSingleValue(String s) {
        List<Double> values = processForMultipleValues(s);
        return values.isEmpty() ? null : values.get(0);
    }

    /** The numbers of the text as a JSON array, or null when there is none */
    public String processForJSONArray(String s) {
        List<Double> values = processForMultipleValues(s);
        if (values.isEmpty()) {
            return null;
        }
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array.toString();
    }

    public List<Double> processForMultipleValues(String s) {
        List<Double> values = new ArrayList<>();
        if (s == null) {
            return values;
        }
        Matcher m = NUMBER.matcher(s);
        while (m.find()) {
            String token = m.group();
            double multiplier = 1;
            if (m.group(1) != null) {
                if (params.replaceMultipliers) {
                    char unit = Character.toLowerCase(token.charAt(token.length() - 1));
                    multiplier = unit == 'k' ? 1000 : 1000000;
                }
                token = token.substring(0, token.length() - m.group(1).length());
            }
            // A separator that ends the number, such as a sentence's full stop, is not part of it
            while (token.endsWith(".") || token.endsWith(",")) {
                token = token.substring(0, token.length() - 1);
            }
            try {
                values.add(Double.parseDouble(normalize(token)) * multiplier);
            } catch (NumberFormatException e) {
                // not a number after all, e.g. "1.2.3,4,5"
            }
        }
        return values;
    }

    /** Rewrites the separators of the token so that Double.parseDouble reads it */
    private String normalize(String token) {
        char decimal;
        switch (params.delimiter == null ? ExtractNumbers.LabelledDecimalDelimiter.BEST_GUESS : params.delimiter) {
            case COMMA:
                decimal = ',';
                break;
            case DOT:
                decimal = '.';
                break;
            default:
                decimal = guessDecimalSeparator(token);
        }
        char thousands = decimal == '.' ? ',' : '.';
        return token.replace(String.valueOf(thousands), "").replace(decimal, '.');
    }

    /**
     * With both separators, the last one is the decimal one ("1,234.5", "1.234,5"). A separator
     * that appears several times groups thousands. A single comma followed by exactly three digits
     * groups thousands ("1,234"); otherwise a single separator is the decimal one.
     */
    private static char guessDecimalSeparator(String token) {
        int lastDot = token.lastIndexOf('.');
        int lastComma = token.lastIndexOf(',');
        if (lastDot >= 0 && lastComma >= 0) {
            return lastDot > lastComma ? '.' : ',';
        }
        if (lastComma >= 0) {
            boolean once = token.indexOf(',') == lastComma;
            return once && token.length() - lastComma - 1 != 3 ? ',' : '.';
        }
        if (lastDot >= 0 && token.indexOf('.') != lastDot) {
            return ',';
        }
        return '.';
    }
}
