/*
 * Orders strings so that runs of digits compare by numeric size instead of character by character,
 * so "a2" sorts before "a10". Each string gets a Cursor, and each move splits off the next text
 * chunk and the digit run after it. The two cursors advance in step and their pairs are compared
 * until one pair differs or either string runs out.
 */
package com.daltetra.dip.graphicsexport.execution;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlphanumComparator implements Comparator<String> {
    @Override
    public int compare(String str1, String str2) {
        // A null sorts before any non-null string, and two nulls are equal.
        if (str1 == null)
            return (str2 == null) ? 0 : -1;
        else if (str2 == null)
            return 1;
        else {
            Cursor cursor1 = new Cursor(str1);
            Cursor cursor2 = new Cursor(str2);
            int compareResult;
            do {
                cursor1.move();
                cursor2.move();
                compareResult = cursor1.compareTo(cursor2);
            } while (compareResult == 0 && cursor1.hasNext() && cursor2.hasNext());

            // If every pair compared was equal, the string that still has pieces left sorts after
            // the other.
            return compareResult != 0 ? compareResult : (cursor1.hasNext() ? 1 : (cursor2.hasNext() ? -1 : 0));
        }
    }

    private static class Cursor {

        private static final Pattern DIGITS = Pattern.compile("\\d+");

        private final String str;
        private final Matcher matcher;
        private int index = 0;
        private String chunk;
        private String digit;

        public Cursor(String str) {
            this.str = str;
            matcher = DIGITS.matcher(this.str);
        }

        private boolean hasNext() {
            // An index of -1 means the text after the last digit run has been taken.
            return index >= 0;
        }

        public void move() {
            // The search starts at index, so the chunk is the text between the previous digit run
            // and this one.
            if (matcher.find(index)) {
                int start = matcher.start();
                int end = matcher.end();
                digit = str.substring(start, end);
                chunk = str.substring(index, start);
                index = end;
            } else {
                // With no digits left, the rest of the string becomes the chunk and the digit run
                // is empty.
                digit = "";
                chunk = str.substring(index);
                index = -1;
            }
        }

        public int compareTo(Cursor other) {
            int chunkCompareResult = chunk.compareTo(other.chunk);
            if (chunkCompareResult != 0) return chunkCompareResult;
            int digitCompareResult = compareDigits(digit, other.digit);
            return digitCompareResult != 0 ? digitCompareResult : 0;
        }

        /**
         * A longer digit run is larger, so "10" beats "9". Runs of equal length compare as text.
         */
        private static int compareDigits(String str1, String str2) {
            int cmpLength = str1.length() - str2.length();
            return cmpLength != 0 ? cmpLength : str1.compareTo(str2);
        }
    }
}
