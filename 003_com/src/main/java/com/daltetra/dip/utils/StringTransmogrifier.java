package com.daltetra.dip.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Makes names unique: a name already taken gets a suffix (separator and a number), and names can
 * be kept under a maximal length.
 */
public class StringTransmogrifier {
    private static final int DEFAULT_FIRST_INDEX = 1;

    private final Set<String> taken = new HashSet<>();
    private final String separator;
    private final int firstIndex;
    private final int maxLength;
    private final boolean ignoreCase;
    private final boolean keepUnicityWhenShortening;

    public StringTransmogrifier() {
        this("_");
    }

    /** With ignoreCase, names that only differ by case are the same */
    public StringTransmogrifier(boolean ignoreCase) {
        this("_", DEFAULT_FIRST_INDEX, Integer.MAX_VALUE, ignoreCase, false);
    }

    public StringTransmogrifier(String separator) {
        this(separator, DEFAULT_FIRST_INDEX);
    }

    public StringTransmogrifier(String separator, int firstIndex) {
        this(separator, firstIndex, Integer.MAX_VALUE);
    }

    public StringTransmogrifier(String separator, int firstIndex, int maxLength) {
        this(separator, firstIndex, maxLength, false, false);
    }

    /**
     * @param keepUnicityWhenShortening a name too long is shortened with a hash of the full name
     *                                  (see {@link #shortenKeepUnicity}) rather than cut
     */
    public StringTransmogrifier(String separator, int firstIndex, int maxLength, boolean ignoreCase, boolean keepUnicityWhenShortening) {
        this.separator = separator;
        this.firstIndex = firstIndex;
        this.maxLength = maxLength;
        this.ignoreCase = ignoreCase;
        this.keepUnicityWhenShortening = keepUnicityWhenShortening;
    }

    private String key(String s) {
        return ignoreCase ? s.toLowerCase(Locale.ROOT) : s;
    }

    private String fit(String s, int length) {
        if (s.length() <= length) {
            return s;
        }
        return keepUnicityWhenShortening ? shortenKeepUnicity(s, length) : s.substring(0, Math.max(0, length));
    }

    /** Marks the name as taken; it must not be already */
    public void addAlreadyTransmogrified(String name) {
        if (!taken.add(key(name))) {
            throw ErrorContext.iaef("Duplicate name: %s", name);
        }
    }

    /** Marks the name as taken, if it is not null */
    public void addAlreadyTransmogrifiedAcceptDupes(String name) {
        if (name != null) {
            taken.add(key(name));
        }
    }

    public void addAllAlreadyTransmogrifiedAcceptDupes(Collection<String> names) {
        for (String name : names) {
            addAlreadyTransmogrifiedAcceptDupes(name);
        }
    }

    /** The name (within the maximal length) if it is free, else the first free name+separator+N; it is then taken */
    public String transmogrify(String name) {
        String candidate = fit(name, maxLength);
        for (int i = firstIndex; taken.contains(key(candidate)); i++) {
            String suffix = separator + i;
            candidate = fit(name, maxLength - suffix.length()) + suffix;
        }
        taken.add(key(candidate));
        return candidate;
    }

    /**
     * The string cut to maxLength, its end replaced by a hash of the whole string so that two long
     * strings with the same beginning stay different. A string that fits is returned as is.
     */
    public static String shortenKeepUnicity(String s, int maxLength) {
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        String hash = DigestUtils.md5Hex(s);
        int hashLength = Math.min(8, maxLength / 2);
        if (hashLength == 0) {
            return s.substring(0, maxLength);
        }
        return s.substring(0, maxLength - hashLength) + hash.substring(0, hashLength);
    }
}
