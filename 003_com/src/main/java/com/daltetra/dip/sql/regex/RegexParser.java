/*
 * Defines the regex features a pattern may need and a database may offer. CapabilityType lists the
 * feature kinds, each with a sample syntax string used in messages. Capability pairs a type with
 * an optional character-class name and has value equality so it can be used in sets. Subclasses
 * implement listCapabilitiesNeeded for the stored pattern.
 */
package com.daltetra.dip.sql.regex;

import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public abstract class RegexParser {

    /**
     * Case-insensitive, so "alpha" and "ALPHA" both match; like the two patterns below, this is an
     * instance field compiled per parser object.
     */
    Pattern POSIX_PREDICATE = Pattern.compile(
            "Alpha|Alnum|Upper|Lower|Digit|XDigit|Space|Punct|Blank|Print|Graph|Cntrl",
            Pattern.CASE_INSENSITIVE);

    /**
     * Case-sensitive Unicode general category codes: a major letter alone or followed by one
     * subcategory letter, for example "L" or "Lu".
     */
    Pattern UNICODE_CATEGORY = Pattern.compile(
            "L[lutmo]?|M[nec]?|Z[lsp]?|S[mcko]?|N[dlo]?|P[dseifc]?|C[cfn]?");

    /**
     * The optional underscores let both "HexDigit" and "Hex_Digit" match.
     */
    Pattern UNICODE_PREDICATE = Pattern.compile(
            "Alphabetic|Assigned|Control|Hex_?Digit|Ideographic|Join_?Control|Letter|Lowercase|Titlecase|Uppercase|Punctuation|Noncharacter_?Code_?Point|White_?Space",
            Pattern.CASE_INSENSITIVE);

    /**
     * In desc, an underscore marks the spot that Capability.desc() fills with the class name.
     */
    public static enum CapabilityType {
        OCTAL_1("\\0."),
        OCTAL_2("\\0.."),
        OCTAL_3("\\0..."),
        HEXADECIMAL_2("\\x.."),
        HEXADECIMAL_4("\\u...."),
        HEXADECIMAL_N("\\x{..}"),
        LEADING_RANGE_FROM_DASH("[--."),
        NONLEADING_RANGE_FROM_DASH("--."),
        RANGE_TO_DASH(".--"),
        ESCAPED_DASH("[...\\-...]"),
        PROPERTY_CLASS("\\p{_}"),
        PROPERTY_POSIX_PREDICATE("\\p{posixPredicate}"),
        PROPERTY_IS_POSIX_PREDICATE("\\p{IsPosixPredicate}"),
        PROPERTY_IS_UNICODE_PREDICATE("\\p{unicodePredicate}"),
        PROPERTY_UNICODE_CATEGORY("\\p{unicodeCategory}"),
        PROPERTY_IS_UNICODE_CATEGORY("\\p{IsUnicodeCategory}"),
        PROPERTY_EQ_UNICODE_CATEGORY("\\p{gc=unicodeCategory}"),
        PROPERTY_IS_UNICODE_SCRIPT("\\p{IsUnicodeScript}"),
        PROPERTY_EQ_UNICODE_SCRIPT("\\p{sc=unicodeScript}"),
        PROPERTY_IN_UNICODE_BLOCK("\\p{InUnicodeBlock}"),
        PROPERTY_EQ_UNICODE_BLOCK("\\p{blk=unicodeBlock}"),
        PREDEF_CLASS("\\_"),
        LEADING_DASH("[-...]"),
        MIDDLE_DASH("[a-z-...]"),
        TRAILING_DASH("[...-]"),
        TRAILING_DOUBLE_DASH("[...--]"),
        CHARGROUP_INTERSECTION("[...&&[...]]"),
        CHARGROUP_UNION("[...[...]]"),
        QUOTE("\\Q..\\E"),
        BOUNDARY("\\b"),
        LINEBREAK("\\n"),
        RELUCTANT_QUANTIFIER(".*?"),
        POSSESSIVE_QUANTIFIER(".*+"),
        FLAG_SWITCH("(?i)"),
        NON_CAPTURING("(?:...)"),
        NON_CAPTURING_SWITCH("(?i:...)"),
        NAMED_GROUP("(?<...>)"),
        POSITIVE_LOOKAHEAD("(?=...)"),
        NEGATIVE_LOOKAHEAD("(?!...)"),
        POSITIVE_LOOKBEHIND("(?<=...)"),
        NEGATIVE_LOOKBEHIND("(?<!...)"),
        BACK_REFERENCE("\\1"),
        NAMED_REFERENCE("\\k<...>");

        private final String desc;

        CapabilityType(String desc) {
            this.desc = desc;
        }
    }

    public static class Capability {
        public final CapabilityType type;
        public final String name; // name of character classes

        Capability(CapabilityType type) {
            this(type, null);
        }

        Capability(CapabilityType type, String name) {
            this.type = type;
            this.name = name;
        }

        /**
         * Equal only when the classes are the same, the types are the same and the names are
         * equal, with null equal only to null; a subclass instance never equals a base Capability.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Capability that = (Capability) o;
            return type == that.type &&
                    Objects.equals(name, that.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, name);
        }

        /**
         * Replaces every underscore with the name, or keeps "_" when the name is null or empty;
         * for example, PROPERTY_CLASS with "Alpha" gives \p{Alpha}, and PREDEF_CLASS with "d"
         * gives \d.
         */
        public String desc() {
            return type.desc.replace("_", StringUtils.defaultIfEmpty(name, "_"));
        }
    }

    protected final String pattern;

    public RegexParser(String pattern) {
        this.pattern = pattern;
    }

    /**
     * isSupported treats any exception thrown here as a pattern that could not be parsed.
     */
    abstract public Set<Capability> listCapabilitiesNeeded();
}
