package com.daltetra.dip.fs;

import java.util.regex.Pattern;

/**
 * Shell-style glob patterns on paths: "*" matches any run of characters and "?" any one character,
 * neither crossing the separator, and "[...]" a character class ("[!...]" negated).
 */
public class Globbing {
    private Globbing() {}

    /**
     * Whether the string holds a glob special character, so that it must be matched rather than
     * taken literally.
     */
    public static boolean hasGlobbing(String s) {
        if (s == null) {
            return false;
        }
        return s.indexOf('*') >= 0 || s.indexOf('?') >= 0 || s.indexOf('[') >= 0;
    }

    /**
     * Whether the whole path matches the glob, case-sensitively.
     */
    public static boolean matchPath(String glob, String path, String separator) {
        if (glob == null || path == null) {
            return false;
        }
        return Pattern.compile(toRegex(glob, separator)).matcher(path).matches();
    }

    static String toRegex(String glob, String separator) {
        StringBuilder notSepBuilder = new StringBuilder("[^");
        for (char sepChar : separator.toCharArray()) {
            // Any non-alphanumeric character may be escaped inside a class.
            notSepBuilder.append(Character.isLetterOrDigit(sepChar) ? "" : "\\").append(sepChar);
        }
        String notSep = notSepBuilder.append(']').toString();
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < glob.length()) {
            char c = glob.charAt(i);
            if (c == '*') {
                sb.append(notSep).append('*');
            } else if (c == '?') {
                sb.append(notSep);
            } else if (c == '[') {
                int end = glob.indexOf(']', i + 2);
                if (end < 0) {
                    // No closing bracket: the bracket is literal.
                    sb.append(Pattern.quote("["));
                } else {
                    String cls = glob.substring(i + 1, end);
                    boolean negated = cls.startsWith("!") || cls.startsWith("^");
                    if (negated) {
                        cls = cls.substring(1);
                    }
                    sb.append('[').append(negated ? "^" : "").append(cls.replace("\\", "\\\\").replace("[", "\\[")).append(']');
                    i = end;
                }
            } else {
                sb.append(Pattern.quote(String.valueOf(c)));
            }
            i++;
        }
        return sb.toString();
    }
}
