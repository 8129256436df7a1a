/*
 * Gives a date-likeness score from checks tried in a fixed order, where the first hit decides.
 * Eight-digit strings starting with 19 or 20 are checked first. For values of up to 50 characters,
 * the checks are then a day, month-name, day pattern in English or French, then three separated
 * numbers, then a standalone year. Anything else, including longer strings, falls through to
 * 0.005.
 */
package com.daltetra.dip.shaker.types;

import com.daltetra.dip.utils.FastSafePatternMatcher;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Detects values that look like they contain a date: YYYYMMDD numbers, day-month-day patterns or a plausible year.
 */
public class DateSource extends AbstractAnumMeaning {
  /**
   * Requires a non-digit or a string boundary on each side, so a year never matches inside a
   * longer number: "12019" does not match, but "in 2019" does.
   */
  private FastSafePatternMatcher plausibleYear = new FastSafePatternMatcher(Pattern.compile("(^|[^0-9])((20[0-9]{2})|(19[0-9]{2}))($|[^0-9])"));
  private FastSafePatternMatcher somethingLikeYYMMDD = new FastSafePatternMatcher(Pattern.compile("[^/][0-9]{1,2}[-_:/]+[0-9]{1,2}[-_:/]+[0-9]{1,2}[^/]"));
  private String somethingLikeYYMMMDDRegexp =
      "[0-9]{1,2}[-_:\\/]*((" +
      StringUtils.join(
        new String[] {
            "jan(?>uary|\\.)?",
            "feb(?>ruary|r?\\.?)?",
            "mar(?>ch|\\.)?",
            "apr(?>il|\\.)?",
            "may",
            "jun(?>e|\\.)?",
            "jul(?>y|\\.)?",
            "aug(?>ust|\\.)?",
            "sep(?>tember|t?\\.?)?",
            "oct(?>ober|\\.)?",
            "nov(?>ember|\\.)?",
            "dec(?>ember|\\.)?",

            "janv(?>ier|\\.)?",
            "f[\u00e9e]v(?>rier|\\.|r\\.?)?",
            "mars",
            "avr(?>il|\\.)?",
            "mai",
            "juin",
            "juil(?>let|\\.|l\\.?)?",
            "ao[u\u00fb]t",
            "sept(?>embre|\\.)?",
            "oct(?>obre|\\.)?",
            "nov(?>embre|\\.)?",
            "d[\u00e9e]c(?>embre|\\.)?"
        },
        ")|(") + "))[-_:\\/]*[0-9]{1,2}";
  private FastSafePatternMatcher somethingLikeYYMMMDD = new FastSafePatternMatcher(Pattern.compile(somethingLikeYYMMMDDRegexp, Pattern.CASE_INSENSITIVE));

  @Override
  public double detects(String v) {
    if (v == null) return 0;
    // An eight-digit number starting with 19 or 20 always returns here, so such values never reach
    // the regex checks.
    if ((v.length() == 8) && (v.startsWith("20") || v.startsWith("19")) && (StringUtils.isNumeric(v))) { // check for YYYYMMDD or YYYYDDMM
      int val1 = Integer.parseInt(v.substring(4, 6));
      int val2 = Integer.parseInt(v.substring(6, 8));

      // Either order of the last four digits is accepted: 20231305 gives val1=13 and val2=5, which
      // passes as day 13, month 5.
      if ((val1 >= 1 && val1 <= 12 && val2 >= 1 && val2 <= 31) || (val2 >= 1 && val2 <= 12 && val1 >= 1 && val1 <= 31)) {
        return 0.27; // numerical date
      }

      // not a date
      return 0.0;
    }
    if (v.length() <= 50) {
      if (somethingLikeYYMMMDD.getMatcher(v).find()) {
        return 0.08;
      } else if (somethingLikeYYMMDD.getMatcher(v).find()) {
          return 0.03;
      } else if (plausibleYear.getMatcher(v).find()) {
          return 0.011;
      }
    }
    return 0.005;
  }

}
