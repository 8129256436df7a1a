/*
 * Finds and checks date formats for one column of an in-memory table. guess feeds up to 301
 * non-empty values to a DateFormatGuesser and runs validate on each candidate trusted at 1 or
 * more. It keeps the candidates that pass a ratio test and sorts them best first. validate makes
 * two passes over the rows: the first counts parses and detects the month and day language, the
 * second samples good and bad examples and moves partial or short parses out of the OK count.
 * Deleted rows and null or empty values are skipped in every loop, so the counts from both passes
 * line up.
 */
package com.daltetra.dip.shaker.services.smartdate;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.shaker.DateTimeFormatterFix;
import com.daltetra.dip.shaker.processors.time.Language;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.MutableDateTime;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jspecify.annotations.NonNull;

public class SmartDateService {
    public static class InvalidFormatException extends Exception {
        private static final long serialVersionUID = 1L;
        public InvalidFormatException(String string, Throwable e) {
            super(string, e);
        }
    }

    /**
     * One candidate's result. The four example lists are parallel, one index per kept value. Its
     * status is -1 for a failed parse, 0 for a full parse, and otherwise the position where
     * parsing stopped.
     */
    public static class GuessFormat implements Comparable<GuessFormat> {
        public boolean validFormat;
        public String invalidFormatMessage;
        public String format;
        public String example;
        public @NonNull Language language = Language.en_US;

        public int nbOK;
        public int nbNOK;
        public int nbPartial;
        public int trust;
        public List<String> exampleIN = new ArrayList<String>();
        public List<Long> exampleTS = new ArrayList<Long>();
        public List<String> exampleClean = new ArrayList<String>();
        public List<Integer> exampleStatus = new ArrayList<Integer>();

        /**
         * True when year, month and day letters appear and no hour, minute, second or millisecond
         * letters do, e.g. "dd/MM/yyyy" is true but "yyyy-MM" (no d) is false.
         */
        private boolean isDateFormatOnly() {
            if(format.contains("H") || format.contains("m") || format.contains("s") || format.contains("S")) return false;
            return format.contains("y") && format.contains("M") && format.contains("d");
        }

        /**
         * Sorts higher trust first, then higher nbOK, then date-only formats ahead of others, e.g.
         * with equal trust and counts "yyyy-MM-dd" comes before "yyyy-MM-dd HH:mm".
         */
        public int compareTo(GuessFormat o) {
            if (this.trust < o.trust) return 1;
            if (this.trust > o.trust) return -1;
            if (this.nbOK < o.nbOK) return 1;
            if (this.nbOK > o.nbOK) return -1;
            boolean lhsIsDateFormatOnly = this.isDateFormatOnly();
            boolean rhsIsDateFormatOnly = o.isDateFormatOnly();
            if(lhsIsDateFormatOnly && !rhsIsDateFormatOnly) return -1;
            if(!lhsIsDateFormatOnly && rhsIsDateFormatOnly) return 1;
            return 0;
        }
    }

    public static class GuessResponse {
        public List<GuessFormat> formats = new ArrayList<GuessFormat>();
    }

    public GuessFormat validate(MemTable mt, String column, String format, int trust) throws InvalidFormatException {
        Column c = mt.column(column);

        GuessFormat gf = new GuessFormat();
        gf.trust = trust;
        gf.format = format;

        gf.nbOK = 0;

        Set<Language> languages = new HashSet<Language>();

        DateTimeFormatterFix sdf = null;
        // An empty or unparseable pattern leaves sdf null and the format invalid, so pass 1 counts
        // every non-empty value as NOK.
        if (gf.format.length() > 0) {
            try {
                sdf = DateTimeFormatterFix.forPattern(gf.format).withLocale(Locale.US).withZone(DateTimeZone.UTC);
                gf.validFormat = true;
            } catch (IllegalArgumentException e) {
                gf.validFormat = false;
                gf.invalidFormatMessage = e.getMessage();
            }
        } else {
            gf.validFormat = false;
            gf.invalidFormatMessage = "Empty format";
        }

        // example : 28/04/2013 17:12:13"
        DateTime cal = new DateTime(2013, 4, 28, 17, 12, 13, 0, DateTimeZone.UTC);

        if (sdf != null)
            gf.example = sdf.print(cal);

        DateTimeFormatter rfc822 = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss Z").withLocale(Locale.US); // Mon, 15 Apr 2013
                                                                                            // 17:12:13 +0200
        // Pass 1 : Parse everything, decide if OK and detect language
        for (MemRow mr : mt.rows) {
            if (mr.isDeleted())
                continue;

            String v = mr.get(c);
            if (v == null || v.length() == 0)
                continue;

            if (sdf == null) {
                gf.nbNOK++;
                continue;
            }

            try {
                // English translation is tried first, then French on the already translated text.
                // Any non-negative parse position counts as OK even if text remains, and pass 2
                // reclassifies those values.
                v = DateFormatGuesser.translateEnglishMonthAndDay(v);
                MutableDateTime d = new MutableDateTime(0, DateTimeZone.UTC);
                if (sdf.parseInto(d, v, 0) >= 0) {
                    gf.nbOK++;
                    languages.add(Language.en_US);
                } else {
                    v = DateFormatGuesser.translateFrenchMonthAndDay(v);
                    d = new MutableDateTime(0, DateTimeZone.UTC);
                    if (sdf.parseInto(d, v, 0) >= 0) {
                        gf.nbOK++;
                        languages.add(Language.fr_FR);
                    } else {
                        gf.nbNOK++;
                    }
                }
            } catch (Exception e) {
                gf.nbNOK++;
            }
        }

        logger.debug("At end of pass1 ok=" + gf.nbOK + " nok=" + gf.nbNOK + " lang=" + languages
                + " sdf=" + sdf);

        // Exactly one detected language is kept; none or both give auto.
        gf.language = (languages.size() == 1) ? languages.iterator().next() : Language.auto;

        // Pass 2 : Catch examples
        int badExamples = gf.nbNOK < 4 ? gf.nbNOK : 4;
        int goodExamples = gf.nbOK < 6 ? gf.nbOK : 6;

        Random r = new Random();
        int seenGood = 0, seenBad = 0, keptGood = 0, keptBad = 0;
        int foundPartial = 0, foundNOK = 0;

        for (MemRow mr : mt.rows) {
            if (mr.isDeleted())
                continue;

            String v = mr.get(c);
            if (v == null || v.length() == 0)
                continue;

            if (sdf == null) {
                // A value is kept while under quota with a random draw, or forcibly when the
                // unseen ones only just fill it. For example, with nbNOK=10, keptBad=1 and
                // seenBad=7: 1+3 ≤ 4, so it is kept.
                if ((keptBad < badExamples && r.nextInt(gf.nbNOK + 1) <= badExamples)
                        || keptBad + (gf.nbNOK - seenBad) <= badExamples) {
                    gf.exampleIN.add(v);
                    gf.exampleStatus.add(-1);
                    gf.exampleClean.add(null);
                    gf.exampleTS.add(null);
                    keptBad++;
                }
                seenBad++;
                continue;
            }

            try {
                int pr = 0;
                String tv = DateFormatGuesser.translateMonthAndDay(v);
                MutableDateTime d = new MutableDateTime(0, DateTimeZone.UTC);
                pr = sdf.parseInto(d, tv, 0);
                long ts = d.getMillis();

                // Classification is by consumed length. With tv of length 20, pr 20 is a full
                // parse, 17 to 19 is partial, and 0 to 16 is NOK, even though pass 1 counted all
                // of these as OK.
                if (pr >= (tv.length() - 3) && pr < tv.length()) {
                    foundPartial++;
                }
                if (pr >= 0 && pr < (tv.length() - 3)) {
                    foundNOK++;
                }
                if (pr < 0) {
                    // invalid, keep as bad example
                    if ((keptBad < badExamples && r.nextInt(gf.nbNOK) <= badExamples)
                            || keptBad + (gf.nbNOK - seenBad) <= badExamples) {
                        gf.exampleIN.add(v);
                        gf.exampleStatus.add(-1);
                        gf.exampleClean.add(null);
                        gf.exampleTS.add(null);
                        keptBad++;
                    }
                    seenBad++;
                    continue;
                }
                if ((keptGood < goodExamples && r.nextInt(gf.nbOK) <= goodExamples)
                        || keptGood + (gf.nbOK - seenGood) <= goodExamples) {
                    gf.exampleIN.add(v);
                    // A full parse gets status 0; otherwise the stop position is stored, mapped
                    // back onto the untranslated value.
                    if (pr == tv.length()) {
                        gf.exampleStatus.add(0);
                    } else {
                        int index = pr;
                        // When translation changed the length and the prefixes differ, the
                        // difference is added back, e.g. v length 25, tv length 22, pr 18 gives
                        // index 21.
                        if (tv.length() != v.length()) {
                            if (!v.substring(0, index).equals(tv.substring(0, index))) {
                                // index in v is shifted so add the diff back to index
                                index += v.length() - tv.length();
                            }
                        }
                        gf.exampleStatus.add(index); // partially cleaned
                    }
                    gf.exampleClean.add(rfc822.print(d));
                    gf.exampleTS.add(ts);
                    keptGood++;
                }
                seenGood++;
            } catch (Exception e) {
                if ((keptBad < badExamples && r.nextInt(gf.nbNOK) <= badExamples)
                        || keptBad + (gf.nbNOK - seenBad) <= badExamples) {
                    gf.exampleIN.add(v);
                    gf.exampleStatus.add(-1);
                    gf.exampleClean.add(null);
                    gf.exampleTS.add(null);
                    keptBad++;
                }
                seenBad++;
            }
        }

        // final updates
        gf.nbOK -= foundPartial + foundNOK;
        gf.nbPartial = foundPartial;
        gf.nbNOK += foundNOK;
        return gf;
    }

    public GuessResponse guess(MemTable mt, String column) throws InvalidFormatException {
        GuessResponse ret = new GuessResponse();
        Column c = mt.column(column);

        DateFormatGuesser guesser = new DateFormatGuesser();

        int observed = 0;
        for (MemRow mr : mt.rows) {
            if (mr.isDeleted())
                continue;

            String v = mr.get(c);
            if (v == null || v.length() == 0)
                continue;

            guesser.addObservation(v);
            // The check uses the count before incrementing, so values 0 through 300 are added, 301
            // in total.
            if (observed++ == 300) {
                break;
            }
        }

        List<DateFormatGuesser.DetectedFormat> formats = guesser.getResults();

        for (DateFormatGuesser.DetectedFormat inFormat : formats) {
            if (inFormat.trust < 1) {
                logger.debug("not trusted format skipped: " + inFormat.format);
                continue;
            }
            logger.debug("candidate format: " + inFormat.format);
            GuessFormat gf = validate(mt, column, inFormat.format, inFormat.trust);
            // Usable parses must exceed 5% of failures, e.g. 4 OK and 100 NOK gives 0.04 and is
            // dropped. With nbNOK 0 the double division gives Infinity when anything parsed, which
            // passes, or NaN, which fails.
            if ((((double)gf.nbOK + (double)gf.nbPartial) / (double)gf.nbNOK) > 0.05) {
                ret.formats.add(gf);
            }
        }

        // Orders by GuessFormat.compareTo so the best candidate is first.
        Collections.sort(ret.formats);

        return ret;
    }

    private static Logger logger = Logger.getLogger("dku.shaker.dates");
}
